/*
 * Blocking HTTP GET helpers built on Apache HttpClient. Both public methods build an HttpGet and
 * pass it to the private doGet. doGet logs the URI, returns the body decoded with the given
 * encoding only on status 200, and logs and returns null on any other status or exception.
 * doGet4WasuService first adds the box's identity headers.
 */
package com.eltavan.wasu;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRequestProxy {
	private static final String TAG = "HttpRequestProxy";

	/**
	 * GETs url and answers the body decoded with encoding, or null when the request fails.
	 */
	public static String doGet(String url, String encoding) {
		return doGet(new HttpGet(url), encoding);
	}

	/**
	 * GETs url as the box: its tv id and device id in the User-Agent, its user key in X-User-Key.
	 */
	public static String doGet4WasuService(String url, String userKey, String tvId,
			String deviceId, String encoding) {
		HttpGet request = new HttpGet(url);
		// The ids travel inside a browser-style User-Agent string. Portal reads the tv id back
		// with the pattern "X-Tv-Id: ([^;)]*)", so a tv id containing ';' or ')' would arrive cut
		// short.
		request.addHeader("User-Agent", "Mozilla/4.0   (compatible;MSIE 6.0; X-Tv-Id: " + tvId
				+ "; X-Device-Id: " + deviceId + ")");
		// With a null user key the X-User-Key header is left out entirely, not sent empty.
		if (userKey != null)
			request.addHeader("X-User-Key", userKey);
		return doGet(request, encoding);
	}

	private static String doGet(HttpGet request, String encoding) {
		Log.d(TAG, "doGet:" + request.getURI());
		try {
			// Every call creates its own DefaultHttpClient, so no connections or cookies carry
			// over from one request to the next.
			HttpResponse response = new DefaultHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return EntityUtils.toString(response.getEntity(), encoding);
			// Any status other than 200 falls through to the null at the end.
			Log.d(TAG, "doGet status " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			// Network failures and body-decoding failures alike end here and give null.
			Log.d(TAG, "doGet err:" + e);
		}
		return null;
	}
}
