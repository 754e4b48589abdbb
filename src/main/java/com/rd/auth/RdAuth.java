/*
 * Authorizes the app through a native library and exposes feature flags and live-stream push
 * address lookup. init checks its arguments, marks the class initialized and stores the context,
 * then passes a signed auth string to native checkAppkey together with a stored or given secret.
 * Feature queries split the flag string returned by native enable. Push requests first end any
 * recorded live session, and getJniRtmp handles results by recording or clearing the last live id
 * in the "data" preferences and then broadcasting the raw info to the app's own package. All state
 * is static and shared, so init must run before the other calls.
 */
package com.rd.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.rd.net.SHA1;

import org.json.JSONException;
import org.json.JSONObject;

public class RdAuth {

	private static Context appContext;
	/**
	 * Set true only after init's null and empty checks pass; isFeatureEnabled answers false while
	 * it is unset.
	 */
	private static boolean initialized;
	static {
		System.loadLibrary("RdAuth");
		initialized = false;
	}

	/**
	 * @param _context
	 *            应用程序上下文
	 *            The application context
	 * @param appKey
	 *            应用识别码
	 *            The app key
	 * @param appSecret
	 *            应用密钥 原始
	 *            The original app secret
	 */
	public static void init(Context _context, String appKey, String appSecret) {
		if (_context == null) {
			Log.e("RdAuth", "init failed _context is null");
			initialized = false;
			return;
		}

		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
			Log.e("RdAuth", "init failed appKey or AppSecret is null");
			initialized = false;
			return;
		}
		initialized = true;
		appContext = _context;
		// A secret already saved in preferences takes priority as pass; the given secret is used
		// only when none is stored, and it keeps its full length.
		String pass = getAppSecret();
		if (TextUtils.isEmpty(pass)) {
			pass = appSecret;
		}
		// Only the signing secret is capped: a 40-character secret keeps its first 32 characters
		// here, while pass still holds all 40.
		if (appSecret.length() > 32) {
			appSecret = appSecret.substring(0, 32);
		}
		String authString = buildAuthString(appKey, appSecret);
		checkAppkey(appKey, appSecret, appContext.getPackageName(), authString, pass);
	}

	/**
	 * Yields "Appkey:<key>_Nonce:<nonce>_Timestamp:<ms>_Signature:<sha1>", where the signature is
	 * SHA-1 of secret + nonce + timestamp, so the same timestamp string is both hashed and sent.
	 */
	private static String buildAuthString(String appKey, String appSecret) {
		long currentTime = System.currentTimeMillis();
		String strCurrentTime = Long.toString(currentTime);
		String strInt = "1234566";
		String strTem = appSecret + strInt + strCurrentTime;
		String signature = SHA1.toSHA1(strTem);
		StringBuilder builder = new StringBuilder();
		StringBuilder builder2 = new StringBuilder();
		builder2.append("Appkey");
		builder2.append(":");
		builder2.append(appKey);
		builder2.append("_");
		builder.append(builder2.toString());

		StringBuilder builder3 = new StringBuilder();
		builder3.append("Nonce");
		builder3.append(":");
		builder3.append(strInt);
		builder3.append("_");
		builder.append(builder3.toString());

		StringBuilder builder4 = new StringBuilder();
		builder4.append("Timestamp");
		builder4.append(":");
		builder4.append(strCurrentTime);
		builder4.append("_");
		builder.append(builder4.toString());

		StringBuilder builder5 = new StringBuilder();
		builder5.append("Signature");
		builder5.append(":");
		builder5.append(signature);
		builder.append(builder5.toString());

		return builder.toString();
	}

	/**
	 * commit writes synchronously and replaces any earlier stored secret.
	 */
	private static void saveData(String keyValue) {
		SharedPreferences mSP = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSP.edit();
		editor.putString("appSecret", keyValue);
		editor.commit();
		mSP = null;
		editor = null;
	}

	private static String getAppSecret() {
		String value = "";
		SharedPreferences mSP = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		value = mSP.getString("appSecret", "");
		mSP = null;
		return value;
	}

	private static String getLastLiveId() {
		SharedPreferences mSP = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		return mSP.getString("lastLiveId", "");
	}

	private static void setLastLiveId(String id) {
		if (appContext != null) {
			SharedPreferences mSP = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSP.edit();
			editor.putString("lastLiveId", id);
			editor.commit();
		}
	}
	
	private static native void checkAppkey(String appKey, String appSecret, String packageName, String authString, String pass);

	private static native String enable();

	public static native boolean inited();

	// The native flag string holds seven "-" separated values, "1" meaning enabled
	private static boolean isFeatureEnabled(int index) {
		if (!initialized) {
			Log.e("RdAuth", "尚未授权init failed _context or appkey is null");
			return false;
		}

		String[] enableType = null;
		try {
			enableType = enable().split("-");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A thrown enable call or a count other than seven gives false, which also keeps index
		// within the array.
		if (enableType == null || enableType.length != 7) {
			return false;
		}
		// index must be 0 to 6; each public enable method passes a fixed position.
		return enableType[index].equals("1");
	}

	// 直播云
	public static boolean enableLiveBase() {
		return isFeatureEnabled(0);
	}

	// 直播云
	public static boolean enableLiveYun() {
		return isFeatureEnabled(1);
	}

	// 云云对接
	public static boolean enableYunYun() {
		return isFeatureEnabled(2);
	}

	// 编辑
	public static boolean enableEditorBase() {
		return isFeatureEnabled(3);
	}

	// 编辑
	public static boolean enableEditorAdv() {
		return isFeatureEnabled(4);
	}

	// 录屏
	public static boolean enableScreenBase() {
		return isFeatureEnabled(5);
	}

	// 录屏
	public static boolean enableScreenAdv() {
		return isFeatureEnabled(6);
	}

	public static void getUidRtmp(final String uid) {
		if (appContext == null) {
			return;
		}
		final String liveid = getLastLiveId();
		// A previous session is ended first and the new request is delayed 500 ms; new Handler()
		// binds to the calling thread's Looper, so the caller needs one.
		if (!TextUtils.isEmpty(liveid)) {
			LiveUtils.setLiveEnd(liveid);
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					getLiveRtmp(uid);
				}
			}, 500);
		} else {
			getLiveRtmp(uid);
		}
	}

	private static native void getLiveRtmp(String uid);

	private static void getJniRtmp(String info) {
		if (!TextUtils.isEmpty(info)) {
			try {
				JSONObject resultData = new JSONObject(info);
				int code = resultData.getInt("code");
				// Code 200 stores the returned liveid, or an empty id if it is absent; any other
				// code ends and forgets the stored session.
				if (code == 200) {
					JSONObject data = resultData.getJSONObject("data");
					String liveid = data.optString("liveid", "");
					setLastLiveId(liveid);
				} else {
					String liveid = getLastLiveId();
					if (!TextUtils.isEmpty(liveid)) {
						LiveUtils.setLiveEnd(liveid);
						setLastLiveId("");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The broadcast is sent even when info is empty or fails to parse, and it is limited to
		// this app's package; appContext must already be set.
		Intent mIntent = new Intent("thisrdjnirtmp推流地址");
		mIntent.putExtra("pushrtmpdata", info);
		mIntent.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(mIntent);
	}
	
	/**
	 * Only forgets the stored live id; unlike the failure path, it does not end that session.
	 */
	public static void clear() {
		setLastLiveId("");
	}
}
