/*
 * Checks the chat screens after the SDK has fetched game 1001's service number. It covers the
 * confirm dialog's number and buttons, and the direct chat link, which depends on whether the QQ
 * app is installed and on the link mode the server gave the game.
 */
package com.alvelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.alvelia.sdk.utils.ResUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChatDialogTest extends HelpDeskTest {
	private final Results results = new Results();

	@Test
	public void confirmScreenShowsTheNumberAndOpensTheChat() throws Exception {
		Activity game = gameActivity();
		AlveliaSDK sdk = sdk("1001", results, game);
		awaitChatLink(sdk, game, WEB_LINK_1001);
		// Each click finishes the dialog, so every button gets a freshly opened dialog.
		for (String view : new String[]{"alvelia_dialog_confirm", "alvelia_chat_number", "alvelia_dialog_cancel"}) {
			sdk.callIMQQService(true);
			Intent screen = shadowOf(game).getNextStartedActivity();
			assertEquals(ChatDialog.class.getName(), screen.getComponent().getClassName());
			ChatDialog dialog = Robolectric.buildActivity(ChatDialog.class, screen).setup().get();
			TextView number = dialog.findViewById(ResUtil.getId(dialog, "alvelia_chat_number"));
			assertEquals(QQ_1001, number.getText().toString());

			dialog.findViewById(ResUtil.getId(dialog, view)).performClick();
			Intent chat = shadowOf(game).getNextStartedActivity();
			// Cancel starts no activity, while both the confirm button and the number open the web
			// chat link.
			if (view.equals("alvelia_dialog_cancel")) {
				assertNull(chat);
			} else {
				assertEquals(WEB_LINK_1001, chat.getDataString());
			}
			assertTrue(dialog.isFinishing());
		}
	}

	@Test
	public void chatAtOnceFollowsTheQQAppAndTheLinkMode() throws Exception {
		Activity game = gameActivity();
		AlveliaSDK sdk = sdk("1001", results, game);
		awaitChatLink(sdk, game, WEB_LINK_1001);
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// With the QQ package installed, chatting at once for game 1001 opens the wpa.b.qq.com
		// link instead of the web link.
		shadowOf(game.getPackageManager()).installPackage(qq);
		sdk.callIMQQService(false);
		assertEquals("http://wpa.b.qq.com/cgi/wpa.php?ln=2&uin=" + QQ_1001, shadowOf(game).getNextStartedActivity().getDataString());
		// The application-context SDK's own fetch moves the shared link to 1002's mode; waiting for
		// it keeps a late reply from changing the link under the steps below.
		Application app = RuntimeEnvironment.getApplication();
		AlveliaSDK appSdk = sdk("1002", results, app);
		String appLink = "mqqwpa://im/chat?chat_type=wpa&uin=" + QQ_1002;
		awaitChatLink(appSdk, game, appLink);
		appSdk.callIMQQService(false);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(appLink, chat.getDataString());
		// The application context is not an Activity, so the chat intent must carry
		// FLAG_ACTIVITY_NEW_TASK; the mask checks that bit whatever other flags are set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		shadowOf(game.getPackageManager()).deletePackage(qq.packageName);
		appSdk.callIMQQService(false);
		// Without QQ, this link mode starts nothing and only shows a toast saying QQ is not
		// installed.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("未安装手机QQ，无法打开会话", ShadowToast.getTextOfLatestToast());
	}
}
