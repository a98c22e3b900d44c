package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the entrust calls: text and voice entrust page and submit.
 */
class EntrustCalls {
	/** Registers the entrust calls. */
	static void register(StubServer s) {
	}
}
