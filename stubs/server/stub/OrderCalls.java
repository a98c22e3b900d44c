package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the my-orders calls: order list and detail, entrust list and detail.
 */
class OrderCalls {
	/** Registers the my-orders calls. */
	static void register(StubServer s) {
	}
}
