package stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * one call's form, from the query string and an urlencoded or multipart/form-data body.
 * Field names keep their literal brackets, e.g. image[0] or checksheetList[0].date.
 */
public class Request {
	private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

	/** "module/action", e.g. "user/userLogin". */
	public final String action;
	private final Store store;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	/** Fields the reply carries beside state, code, codeInfo and data. */
	final Map<String, Object> top = new LinkedHashMap<String, Object>();

	Request(Store store, String action, String rawQuery, String contentType, byte[] body) {
		this.store = store;
		this.action = action;
		form(rawQuery);
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("multipart/form-data")) {
			multipart(body, boundary(contentType));
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The field's value, null if absent. */
	public String param(String name) {
		return params.get(name);
	}

	/** The field's value, or def when it is absent or empty. */
	public String param(String name, String def) {
		String v = params.get(name);
		return v == null || v.isEmpty() ? def : v;
	}

	/** The field as an int, or def when it is absent or not a number. */
	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** pageIndex, 1 when absent. */
	public int pageIndex() {
		return Math.max(1, intParam("pageIndex", 1));
	}

	/** The file part sent under this field name, null if none. */
	public Upload file(String name) {
		return files.get(name);
	}

	/** Every file part by field name, in the order sent. */
	public Map<String, Upload> files() {
		return Collections.unmodifiableMap(files);
	}

	/** The user whose loginToken was sent; refuses with code "1" when it is missing or unknown. */
	public JSONObject user() {
		JSONObject u = userOrNull();
		if (u == null) {
			throw Refused.login();
		}
		return u;
	}

	/** The user whose loginToken was sent, or null: for calls that also work logged out. */
	public JSONObject userOrNull() {
		return store.userByToken(param("loginToken"));
	}

	/** Puts a field at the top level of the reply, next to data (getValidateCode's validateToken). */
	public void top(String key, Object value) {
		top.put(key, value);
	}

	@Override
	public String toString() {
		return action + " " + params + (files.isEmpty() ? "" : " files " + files.keySet());
	}

	private void form(String text) {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring(9);
				return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
			}
		}
		throw new Refused("multipart body without a boundary");
	}

	/** Splits the body on --boundary; each part is headers, a blank line, then its bytes. */
	private void multipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
			if (end < 0) {
				return;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = new byte[end - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			part(headers, content);
			at = end + 2;
		}
	}

	private void part(String headers, byte[] content) {
		String disposition = "";
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				disposition = line.substring(20).trim();
			}
		}
		Matcher name = NAME.matcher(disposition);
		if (!name.find()) {
			return;
		}
		Matcher filename = FILENAME.matcher(disposition);
		if (filename.find()) {
			files.put(name.group(1), new Upload(name.group(1), filename.group(1), content));
		} else {
			params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
