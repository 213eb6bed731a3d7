/*
 * Shared setup for the SDK tests. One local server per test class answers the SDK's requests.
 * Helpers build the game Activity and an AlveliaSDK, poll for the chat link, and queue each
 * callback answer so tests can wait for it across threads.
 */
package com.alvelia.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import helpdesk.HelpDeskServer;

import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the help-desk stand-in and lets the SDK reach it through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class HelpDeskTest {
	/**
	 * These numbers and the link must match what the server's data file gives games 1001 and 1002.
	 */
	static final String QQ_1001 = "800012345";
	static final String QQ_1002 = "800067890";
	static final String WEB_LINK_1001 = "http://crm2.qq.com/page/portalpage/wpa.php?aty=1&a=0&curl=&ty=1&uin=" + QQ_1001;
	private static HelpDeskServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reads back for the proxy
		// setting.
		server = new HelpDeskServer(0, Paths.get("stubs/helpdesk.data"));
		// HttpURLConnection honours these properties for http URLs, so requests to
		// api.helpdesk.example go to the local server without that host being resolved here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The game's Activity, as the SDK's context. */
	static Activity gameActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static AlveliaSDK sdk(String gameId, Results results, Context context) {
		// The key is "alvelia-key-" plus the game id, and it must equal the key the server stores
		// for that game or every sign check fails.
		return new AlveliaSDK(gameId, "alvelia-key-" + gameId, "p1", "d1", results, context);
	}

	/**
	 * Opens the chat at once until its link is the given one, since the service number and link
	 * mode arrive on a background thread.
	 */
	static void awaitChatLink(AlveliaSDK sdk, Activity game, String link) throws InterruptedException {
		// 500 tries 20 ms apart give the background fetch about 10 seconds; each
		// getNextStartedActivity call consumes the intent it returns.
		for (int i = 0; i < 500; i++) {
			sdk.callIMQQService(false);
			Intent intent = shadowOf(game).getNextStartedActivity();
			if (intent != null && intent.getDataString().equals(link)) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no chat link " + link);
	}

	static class Results extends AlveliaSDKCallback {
		final BlockingQueue<Bundle> status = new LinkedBlockingQueue<>();
		final BlockingQueue<Bundle> svip = new LinkedBlockingQueue<>();
		final BlockingQueue<Bundle> messages = new LinkedBlockingQueue<>();

		@Override
		public void checkAlveliaStatusResult(Bundle bundle) {
			status.add(bundle);
		}

		@Override
		public void checkSvipStatusResult(Bundle bundle) {
			svip.add(bundle);
		}

		@Override
		public void checkMessageAmountResult(Bundle bundle) {
			messages.add(bundle);
		}

		static Bundle take(BlockingQueue<Bundle> queue) throws InterruptedException {
			// Waits up to 10 seconds and turns a missing answer into an assertion failure.
			Bundle bundle = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("no callback", bundle);
			return bundle;
		}
	}
}
