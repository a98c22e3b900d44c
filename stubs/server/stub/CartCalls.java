package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the cart calls: cart lines, ship addresses and vehicles, getAreaList, submitCart and submitOrder.
 */
class CartCalls {
	/** Registers the cart calls. */
	static void register(StubServer s) {
	}
}
