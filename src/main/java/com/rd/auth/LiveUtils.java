/*
 * Reports the end of a live to the auth server as an HTTP POST on a new thread, logging the
 * response code or the failure. The call returns before the request is sent, and the caller never
 * gets a result.
 */
package com.rd.auth;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class LiveUtils {

	// Tells the auth server named by RDAUTH_SERVER (host:port) that the live has ended
	public static void setLiveEnd(final String liveid) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL("http://" + System.getenv("RDAUTH_SERVER") + "/liveend");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(true);
					conn.getOutputStream().write(("liveid=" + liveid + "\n").getBytes("UTF-8"));
					// getResponseCode is what sends the request and waits for the server's reply.
					Log.i("LiveUtils", "setLiveEnd " + liveid + ": " + conn.getResponseCode());
					conn.disconnect();
				} catch (Exception ex) {
					Log.e("LiveUtils", "setLiveEnd failed", ex);
				}
			}
		}).start();
	}
}
