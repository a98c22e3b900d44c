package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the account calls: validate codes, register, password, cellphone, realName, feedback, getUserInfo.
 */
class AccountCalls {
	/** Registers the account calls. */
	static void register(StubServer s) {
	}
}
