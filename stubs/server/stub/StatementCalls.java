package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the statement calls: checksheets, disableFile, messages.
 */
class StatementCalls {
	/** Registers the statement calls. */
	static void register(StubServer s) {
	}
}
