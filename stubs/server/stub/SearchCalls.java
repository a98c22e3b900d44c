package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the product calls: categories, brands, grams, product list and detail, addToCart, follows.
 */
class SearchCalls {
	/** Registers the product calls. */
	static void register(StubServer s) {
	}
}
