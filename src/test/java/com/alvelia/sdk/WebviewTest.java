/*
 * Checks the Webview screen the SDK opens from the game Activity: the question page, the SVIP and
 * chat pages, the page's file chooser and its JavaScript bridge. Each test asks the SDK for a
 * page, builds the started Webview under Robolectric, and inspects its WebView through the shadow.
 * The load helper fetches the page's URL through the local server, whose 200 answer shows that the
 * SDK's sign matched.
 */
package com.alvelia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.alvelia.sdk.utils.ResUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WebviewTest extends HelpDeskTest {
	/**
	 * Both fields are built anew for each test, so every test gets its own game Activity and its
	 * own list of started intents.
	 */
	private final Activity game = gameActivity();
	private final AlveliaSDK sdk = sdk("1001", new Results(), game);

	private Webview open() {
		// Takes and consumes the game's next started intent, so each page request must be followed
		// by exactly one open.
		Intent screen = shadowOf(game).getNextStartedActivity();
		assertEquals(Webview.class.getName(), screen.getComponent().getClassName());
		return Robolectric.buildActivity(Webview.class, screen).setup().get();
	}

	private static <T extends View> T view(Activity page, String name) {
		return page.findViewById(ResUtil.getId(page, name));
	}

	/** Loads the URL as the screen's WebView would, so the stand-in checks its sign. */
	private static int load(String url) throws Exception {
		// The server answers 200 for a GET with the right sign, and 403 with "unknown game" or
		// "wrong sign" otherwise.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void questionPageLoadsSignedUrlWithLiveButtonsAndErrorPanel() throws Exception {
		// Entering the server first gives the page URL a role, which is checked as role_id r100
		// below.
		sdk.onEnterServer("u1", "r100", "Hero", "30", "s1", "2", "cp1");
		sdk.callQuesPage("Hero", "30", "2");
		Webview page = open();
		WebView web = view(page, "alvelia_webview_page");
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://api.helpdesk.example/api/index_v2.0.php?"));
		assertEquals("r100", Uri.parse(url).getQueryParameter("role_id"));
		assertEquals(200, load(url));

		Button back = view(page, "alvelia_btn_back");
		Button forward = view(page, "alvelia_btn_forward");
		assertTrue(back.isClickable() && forward.isClickable());
		shadowOf(web).setCanGoBack(true);
		back.performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		view(page, "alvelia_btn_reload").performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// A link on the help-desk host loads in the same WebView, while an outside link is handed
		// to another activity and leaves the last loaded URL unchanged.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.helpdesk.example/api/index_v2.0.php?page=2");
		assertEquals("http://api.helpdesk.example/api/index_v2.0.php?page=2", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/story");
		assertEquals("http://api.helpdesk.example/api/index_v2.0.php?page=2", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://news.example/story", shadowOf(page).getNextStartedActivity().getDataString());

		View error = view(page, "alvelia_webview_error");
		assertEquals(View.GONE, error.getVisibility());
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the error panel shows on a failed load and hides
		// again when the next page starts.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", url);
		assertEquals(View.VISIBLE, error.getVisibility());
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertEquals(View.GONE, error.getVisibility());

		view(page, "alvelia_btn_close").performClick();
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		assertTrue(page.isFinishing());
	}

	@Test
	public void singlePagesLoadSignedUrlsWithGreyedButtons() throws Exception {
		sdk.onEnterServer("u1", "r100", "Hero", "30", "s1", "2", "cp1");
		// Each path is the page its call should load; both pages must be signed and must show
		// their back and forward buttons greyed and unclickable.
		for (String path : new String[]{"/api/svip_v2.0.php", "/api/get_qq_v2.0.php"}) {
			if (path.contains("svip")) {
				sdk.callSVIPPage("Hero", "30", "2");
			} else {
				sdk.callChatPage();
			}
			Webview page = open();
			String url = shadowOf((WebView) view(page, "alvelia_webview_page")).getLastLoadedUrl();
			assertEquals(path, Uri.parse(url).getPath());
			assertEquals(200, load(url));
			for (String button : new String[]{"alvelia_btn_back", "alvelia_btn_forward"}) {
				Button greyed = view(page, button);
				assertFalse(greyed.isClickable());
				String drawable = button.equals("alvelia_btn_back") ? "alvelia_backward_gray" : "alvelia_forward_gray";
				// The shadow drawable records which resource it came from, so this checks that the
				// grey image was set.
				assertEquals(ResUtil.getDrawableId(page, drawable), shadowOf(greyed.getBackground()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void fileChooserHandsThePickedOrTakenPictureToThePage() throws Exception {
		sdk.callQuesPage("Hero", "30", "2");
		Webview page = open();
		WebView web = view(page, "alvelia_webview_page");
		// A one-element array lets the lambda store what the page receives.
		Uri[][] picked = new Uri[1][];
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, new ImageChooserParams());

		IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser wraps an intent that holds the album pick as EXTRA_INTENT and the camera
		// capture as its first EXTRA_INITIAL_INTENTS entry.
		Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		Intent album = inner.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		assertEquals("image/*", album.getType());
		Intent camera = (Intent) inner.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		Uri picture = Uri.parse("content://media/external/images/media/7");
		// A picked picture comes back as the result's data URI and is handed to the page as a
		// one-element array.
		shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(picture, picked[0][0]);

		// With RESULT_OK and no data URI, the page gets the camera output file the chooser
		// offered.
		assertEquals(answer(page, web, picked, Activity.RESULT_OK, null), picked[0][0]);
		assertEquals(answer(page, web, picked, Activity.RESULT_OK, new Intent()), picked[0][0]);
		Uri second = Uri.parse("content://media/external/images/media/8");
		Intent several = new Intent();
		several.setClipData(new ClipData("images", new String[]{"image/*"}, new ClipData.Item(picture)));
		several.getClipData().addItem(new ClipData.Item(second));
		// Several picked pictures arrive as ClipData and reach the page in the same order.
		answer(page, web, picked, Activity.RESULT_OK, several);
		assertArrayEquals(new Uri[]{picture, second}, picked[0]);
		answer(page, web, picked, Activity.RESULT_CANCELED, null);
		// A cancelled pick still answers the page's callback, with null.
		assertNull(picked[0]);

		// A plain file named "unmounted", with external storage pointed beneath it, leaves no
		// directory for a camera file. No output URI is then offered, and an OK with no data gives
		// Uri.EMPTY.
		File unmounted = new File(Environment.getExternalStorageDirectory(), "unmounted");
		assertTrue(unmounted.createNewFile());
		ShadowEnvironment.setExternalStorageDirectory(unmounted.toPath().resolve("sdcard"));
		assertNull(answer(page, web, picked, Activity.RESULT_OK, null));
		assertEquals(Uri.EMPTY, picked[0][0]);
	}

	/** Opens the page's file chooser and answers it; returns the camera file it offered. */
	private static Uri answer(Webview page, WebView web, Uri[][] picked, int resultCode, Intent data) {
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, new ImageChooserParams());
		Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(chooser, resultCode, data);
		// Follows the same nesting as the test above: the outer EXTRA_INTENT, then the camera
		// intent at EXTRA_INITIAL_INTENTS[0], then its EXTRA_OUTPUT file URI.
		return ((Intent) chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
				.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	@Test
	public void pageBridgeRunsTheInstructs() {
		sdk.callQuesPage("Hero", "30", "2");
		Webview page = open();
		// The page registers its bridge under the JavaScript name "QdazzleClientService"; calls
		// here go straight to the Java object, as page scripts would.
		JSLinker bridge = (JSLinker) shadowOf((WebView) view(page, "alvelia_webview_page")).getJavascriptInterface("QdazzleClientService");

		// Each instruct name takes its argument as the next string, and the call answers "SUCCESS"
		// or "FAIL".
		assertEquals("SUCCESS", bridge.QdazzleJSLinker("toastMessage", "hello"));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		bridge.QdazzleJSLinker("makeCall", "10086");
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(page.getPackageManager()).installPackage(qq);
		bridge.QdazzleJSLinker("startDialog", QQ_1001);
		// Once the QQ package is installed, startDialog and mkqqDialog open the two QQ chat links
		// for the given number.
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + QQ_1001, shadowOf(page).getNextStartedActivity().getDataString());
		bridge.QdazzleJSLinker("mkqqDialog", QQ_1001);
		assertEquals("http://wpa.b.qq.com/cgi/wpa.php?ln=2&uin=" + QQ_1001, shadowOf(page).getNextStartedActivity().getDataString());
		bridge.QdazzleJSLinker("openBrowser", "http://help.example/faq");
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://help.example/faq", browser.getDataString());
		// A market link is refused with "FAIL" and starts no activity, unlike the http link above.
		assertEquals("FAIL", bridge.QdazzleJSLinker("openBrowser", "market://details?id=com.example.game"));
		assertNull(shadowOf(page).getNextStartedActivity());

		// getLogFiles succeeds with or without an argument, while a missing argument to
		// toastMessage, an unknown instruct or no arguments at all give "FAIL".
		assertEquals("SUCCESS", bridge.QdazzleJSLinker("getLogFiles"));
		assertEquals("SUCCESS", bridge.QdazzleJSLinker("getLogFiles", ""));
		assertEquals("FAIL", bridge.QdazzleJSLinker("toastMessage"));
		assertEquals("FAIL", bridge.QdazzleJSLinker("unknown", "x"));
		assertEquals("FAIL", bridge.QdazzleJSLinker());
	}

	/** What a page's file input asks for: one picture. */
	private static class ImageChooserParams extends WebChromeClient.FileChooserParams {
		@Override
		public int getMode() {
			return MODE_OPEN;
		}

		@Override
		public String[] getAcceptTypes() {
			return new String[]{"image/*"};
		}

		@Override
		public boolean isCaptureEnabled() {
			return false;
		}

		@Override
		public CharSequence getTitle() {
			return null;
		}

		@Override
		public String getFilenameHint() {
			return null;
		}

		@Override
		public Intent createIntent() {
			return null;
		}
	}
}
