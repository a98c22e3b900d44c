package stub;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * one file part of a multipart/form-data request.
 */
public class Upload {
	/** The form field name, brackets kept literal, e.g. "image[0]". */
	public final String name;
	/** The file name the client gave. */
	public final String filename;
	public final byte[] bytes;

	public Upload(String name, String filename, byte[] bytes) {
		this.name = name;
		this.filename = filename;
		this.bytes = bytes;
	}
}
