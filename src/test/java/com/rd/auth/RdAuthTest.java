/*
 * Runs RdAuth under Robolectric against the stub auth server. That server is started once for the
 * class, and tests read the request lines it prints from serverLog; it refuses every key, so
 * nothing ever becomes enabled.
 */
package com.rd.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RdAuthTest {

	private static Process server;
	/**
	 * Shared by all tests; each read takes the lines the server has printed since the last read.
	 */
	private static BufferedReader serverLog;
	private Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is the part of RDAUTH_SERVER after the colon, the same host:port that LiveUtils
		// posts to.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AuthServer.java",
				System.getenv("RDAUTH_SERVER").split(":")[1]).start();
		serverLog = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its listening line; if the process exits first, readLine
		// returns null and this throws.
		while (!serverLog.readLine().contains("listening")) {
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void refusedOrIncompleteInitEnablesNothing() throws Exception {
		RdAuth.init(context, "key1", "secret");
		String log = "";
		// ready() does not block, so only lines the server has already printed are collected.
		while (serverLog.ready()) {
			log += serverLog.readLine() + "\n";
		}
		// Only a prefix is compared; whatever follows Nonce: is not checked.
		assertTrue(log.contains("/auth appkey=key1 package=org.robolectric.default auth=Appkey:key1_Nonce:"));
		assertFalse(RdAuth.inited());
		assertFalse(RdAuth.enableLiveBase() || RdAuth.enableLiveYun() || RdAuth.enableYunYun()
				|| RdAuth.enableEditorBase() || RdAuth.enableEditorAdv() || RdAuth.enableScreenBase()
				|| RdAuth.enableScreenAdv());

		RdAuth.init(null, "key1", "secret");
		assertFalse(RdAuth.enableLiveBase());
		RdAuth.init(context, "key1", "");
		assertFalse(RdAuth.enableLiveBase());
		// two refused inits, two flags asked uninitialized
		assertEquals(4, ShadowLog.getLogsForTag("RdAuth").size());
	}

	@Test
	public void refusedRtmpIsBroadcastAndEndsTheLastLive() throws Exception {
		RdAuth.init(context, "key", "secret");
		SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		data.edit().putString("lastLiveId", "live7").commit();

		RdAuth.getUidRtmp("uid1");
		// Advances the main looper clock by 600 ms so that callbacks posted to it by then run
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("thisrdjnirtmp推流地址", intent.getAction());
		assertEquals(context.getPackageName(), intent.getPackage());
		assertEquals(403, new JSONObject(intent.getStringExtra("pushrtmpdata")).getInt("code"));
		assertEquals("", data.getString("lastLiveId", null));
	}
}
