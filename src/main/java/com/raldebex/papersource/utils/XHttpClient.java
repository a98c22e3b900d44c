/*
 * Static helpers that send GET, form POST and JSON POST requests through one shared loopj
 * AsyncHttpClient. Before sending, each helper adds an Accept: application/json header to that
 * shared client, so the header applies to every request. The cookie store is built from Global's
 * context when the class first loads, so Global has to be set before then.
 */
package com.raldebex.papersource.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class XHttpClient {
	/**
	 * This runs at class initialization and reads whatever context Global holds at that moment.
	 */
	private static PersistentCookieStore myCookieStore = new PersistentCookieStore(Global.getApplicationContext());
	public static AsyncHttpClient client = new AsyncHttpClient();

	public static void addHeader() {

		// The header is stored on the shared client rather than on one request.
		client.addHeader("Accept", "application/json");
	}

	public static void get(String url, AsyncHttpResponseHandler res) {
		// A fresh cookie store is made from Global's context on every call to this overload.
		myCookieStore = new PersistentCookieStore(Global.getApplicationContext());
		// This Content-Type goes with this GET only: on the shared client it would stay for all later requests.
		addHeader();
		client.get(Global.getApplicationContext(), url,
				new Header[] { new BasicHeader("Content-Type", "text/html; charset=UTF-8") }, null, res);
	}

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler res) {
		// The client field is public, so it is rebuilt here if it has been set to null.
		if (client == null) {
			client = new AsyncHttpClient();
		}
		addHeader();
		client.get(url, params, res);
	}

	public static void get(String url, RequestParams params, boolean isExitToken, AsyncHttpResponseHandler res) {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		addHeader();
		client.get(url, params, res);
	}

	public static void post(String url, AsyncHttpResponseHandler res) {
		// A POST without parameters sends an empty RequestParams through the overload below.
		post(url, new RequestParams(), res);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler res) {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		addHeader();
		// The handler decodes the response body as UTF-8.
		res.setCharset("UTF-8");
		client.post(url, params, res);
	}

	public static void apiPost(String urlroot, String jsonData,
			AsyncHttpResponseHandler res) {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		addHeader();
		try {
			res.setCharset("UTF-8");
			// The JSON string is sent as the raw body, encoded as UTF-8 and labelled
			// application/json.
			client.post(Global.getApplicationContext(), urlroot, new StringEntity(
					jsonData, "UTF-8"), "application/json", res);
		} catch (Exception e) {
		}
	}
}
