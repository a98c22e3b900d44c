package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * thrown by a call to refuse the request; the server answers the envelope with this code and codeInfo.
 */
public class Refused extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/** "1" makes the app log in again; any other code shows codeInfo as a toast. */
	public final String code;

	/** A refusal with code "2" and the message as codeInfo. */
	public Refused(String message) {
		this("2", message);
	}

	public Refused(String code, String message) {
		super(message);
		this.code = code;
	}

	/** Code "1": the loginToken is missing or unknown. */
	public static Refused login() {
		return new Refused("1", "登录超时，请重新登录");
	}
}
