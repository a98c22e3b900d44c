package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the server's state, in memory, seeded from stubs/server/data.json (one top-level key per collection).
 * Rows are org.json objects whose ids are digit strings; the calls change them in place.
 * The server runs each call holding this object's lock.
 */
public class Store {
	/** The folder holding data.json and files/, relative to the working directory (the project root). */
	public static final File DIR = new File(System.getProperty("stub.server.dir", "stubs/server"));
	/** Where kept files are served: GET /files/&lt;name&gt; on any of the app's hosts. */
	public static final String FILES_URL = "http://b2b.example/files/";
	/** Rows per page of every paged list. */
	public static final int PAGE_SIZE = 10;
	private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

	/** The whole state: the data file's top-level object. */
	public final JSONObject data;
	/** loginToken → userID. */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** cellphone → the last validate code "sent" to it, for tests. */
	public final Map<String, String> sentCodes = new ConcurrentHashMap<String, String>();
	/** Uploaded files by the name they are served under. */
	public final Map<String, Upload> files = new ConcurrentHashMap<String, Upload>();
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	private final Random random = new Random();
	private int lastId;

	Store(JSONObject data) {
		this.data = data;
		lastId = maxId(data);
	}

	/** A fresh store from DIR/data.json. */
	public static Store load() {
		try {
			byte[] text = Files.readAllBytes(new File(DIR, "data.json").toPath());
			return new Store(new JSONObject(new String(text, StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read " + new File(DIR, "data.json").getAbsolutePath(), e);
		}
	}

	/** The collection under key, created empty if the data file has none. */
	public synchronized JSONArray list(String key) {
		JSONArray a = data.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			put(data, key, a);
		}
		return a;
	}

	/** The object under key (e.g. "appVersion"), created empty if the data file has none. */
	public synchronized JSONObject object(String key) {
		JSONObject o = data.optJSONObject(key);
		if (o == null) {
			o = new JSONObject();
			put(data, key, o);
		}
		return o;
	}

	/** The first row of the collection whose field equals value (compared as text), or null. */
	public synchronized JSONObject find(String key, String field, String value) {
		JSONArray a = list(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject row = a.optJSONObject(i);
			if (row != null && row.optString(field).equals(value)) {
				return row;
			}
		}
		return null;
	}

	/** Every row of the collection whose field equals value (compared as text); the rows themselves, not copies. */
	public synchronized JSONArray where(String key, String field, String value) {
		JSONArray a = list(key);
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			JSONObject row = a.optJSONObject(i);
			if (row != null && row.optString(field).equals(value)) {
				out.put(row);
			}
		}
		return out;
	}

	/** Removes the rows of the collection whose field equals value; true if any was removed. */
	public synchronized boolean remove(String key, String field, String value) {
		JSONArray a = list(key);
		boolean removed = false;
		for (int i = a.length() - 1; i >= 0; i--) {
			JSONObject row = a.optJSONObject(i);
			if (row != null && row.optString(field).equals(value)) {
				a.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	/** A new id, above every numeric id of the data file; use String.valueOf for a digit-string id. */
	public synchronized int nextId() {
		return ++lastId;
	}

	/** Issues a new loginToken for the user. */
	public String login(JSONObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.optString("userID"));
		return token;
	}

	public synchronized JSONObject userById(long userID) {
		JSONArray users = list("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			if (u != null && u.optLong("userID") == userID) {
				return u;
			}
		}
		return null;
	}

	/** The user the token was issued for, or null when the token is null or unknown. */
	public JSONObject userByToken(String token) {
		String id = token == null ? null : tokens.get(token);
		return id == null ? null : userById(Long.parseLong(id));
	}

	/** "Sends" a new validate code: logs it, keeps it in sentCodes and returns the validateToken to check it with. */
	public synchronized String issueCode(String cellphone, String type) {
		String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		String token = UUID.randomUUID().toString().replace("-", "");
		codes.put(token, new String[] {cellphone, type, code, String.valueOf(new Date().getTime() + CODE_LIFETIME_MS)});
		sentCodes.put(cellphone, code);
		System.out.println("validate code " + code + " sent to " + cellphone);
		return token;
	}

	/** True if the code was issued under this token for this cellphone and type, and is unexpired; it is used up then. */
	public synchronized boolean checkCode(String token, String cellphone, String type, String code) {
		String[] c = token == null ? null : codes.get(token);
		if (c == null || !c[0].equals(cellphone) || !c[1].equals(type) || !c[2].equals(code)
				|| new Date().getTime() > Long.parseLong(c[3])) {
			return false;
		}
		codes.remove(token);
		return true;
	}

	/** Keeps an uploaded file under a new unique name and returns the URL it is served at. */
	public String keep(Upload u) {
		String ext = "";
		int dot = u.filename == null ? -1 : u.filename.lastIndexOf('.');
		if (dot >= 0 && u.filename.substring(dot).matches("\\.[A-Za-z0-9]{1,8}")) {
			ext = u.filename.substring(dot).toLowerCase(Locale.ROOT);
		}
		String name = "up" + nextId() + ext;
		files.put(name, u);
		return FILES_URL + name;
	}

	/** One page of rows: {listKey: [...], page: {pageCount, pageIndex, totalCount, limit, start}}. */
	public JSONObject page(JSONArray all, int pageIndex, String listKey) {
		int total = all.length();
		int index = Math.max(1, pageIndex);
		int start = (index - 1) * PAGE_SIZE;
		JSONArray rows = new JSONArray();
		for (int i = start; i < Math.min(total, start + PAGE_SIZE); i++) {
			rows.put(all.opt(i));
		}
		JSONObject page = new JSONObject();
		put(page, "pageCount", Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE));
		put(page, "pageIndex", index);
		put(page, "totalCount", total);
		put(page, "limit", PAGE_SIZE);
		put(page, "start", start);
		JSONObject out = new JSONObject();
		put(out, listKey, rows);
		put(out, "page", page);
		return out;
	}

	/** A new object with these fields of the row, "" for those it lacks. */
	public static JSONObject pick(JSONObject row, String... fields) {
		JSONObject out = new JSONObject();
		for (String f : fields) {
			put(out, f, row.has(f) ? row.opt(f) : "");
		}
		return out;
	}

	/** org.json's put without its checked exception (android's org.json declares one). */
	public static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Now as "yyyy-MM-dd HH:mm:ss", the server's date-time format. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	private static int maxId(Object value) {
		int max = 0;
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
				String k = keys.next();
				String v = o.optString(k);
				if (k.endsWith("ID") && v.matches("\\d{1,9}")) {
					max = Math.max(max, Integer.parseInt(v));
				}
				max = Math.max(max, maxId(o.opt(k)));
			}
		} else if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			for (int i = 0; i < a.length(); i++) {
				max = Math.max(max, maxId(a.opt(i)));
			}
		}
		return max;
	}
}
