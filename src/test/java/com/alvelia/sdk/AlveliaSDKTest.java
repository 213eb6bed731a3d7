/*
 * Checks the SDK's public calls against the local help-desk server that HelpDeskTest starts. Each
 * test builds an AlveliaSDK, makes a call, and either takes the answer its callback puts on a
 * Results queue or polls for the chat link. Expected numbers follow from the server's data for
 * game 1001, server s1 and role r100.
 */
package com.alvelia.sdk;

import static com.alvelia.sdk.HelpDeskTest.Results.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import com.alvelia.sdk.utils.MakeLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.Test;

public class AlveliaSDKTest extends HelpDeskTest {
	private final Results results = new Results();

	@Test
	public void startFetchesTheGamesServiceNumber() throws Exception {
		Activity game = gameActivity();
		awaitChatLink(sdk("1001", results, game), game, WEB_LINK_1001);
	}

	@Test
	public void enterServerReportsTheRolesStatus() throws Exception {
		// Entering a server makes the SDK send both a message-count check and an SVIP check, so
		// one call fills two queues.
		sdk("1001", results, gameActivity()).onEnterServer("u1", "r100", "Hero", "30", "s1", "2", "cp1");
		Bundle messages = take(results.messages);
		assertEquals(1, messages.getInt("code"));
		assertEquals(3, messages.getBundle("data").getInt("amount"));
		Bundle svip = take(results.svip);
		assertEquals(1, svip.getInt("code"));
		assertEquals(1, svip.getBundle("data").getInt("svip"));
	}

	@Test
	public void checksOnDemandCarryEmptyRoleAfterLogout() throws Exception {
		AlveliaSDK sdk = sdk("1001", results, gameActivity());
		sdk.onEnterServer("u1", "r100", "Hero", "30", "s1", "2", "cp1");
		// Drains the answers to onEnterServer so the takes below read only the answers sent after
		// logout.
		take(results.messages);
		take(results.svip);
		sdk.onLogout();
		sdk.checkSvipStatus();
		sdk.checkMessageAmount();
		Bundle svip = take(results.svip);
		assertEquals(1, svip.getInt("code"));
		// After logout the role fields are empty, so the server's game/server/role key matches no
		// entry, and its default {"0","0"} answers svip 0 and amount 0.
		assertEquals(0, svip.getBundle("data").getInt("svip"));
		assertEquals(0, take(results.messages).getBundle("data").getInt("amount"));
	}

	@Test
	public void statusCheckAnswersTheSwitchAndRefusesAWrongKey() throws Exception {
		sdk("1001", results, gameActivity()).checkAlveliaStatus();
		Bundle status = take(results.status);
		assertEquals(1, status.getInt("code"));
		assertEquals(1, status.getBundle("data").getInt("status"));

		// Any key but "alvelia-key-1001" gives a sign that differs from the one the server
		// computes with its stored key, so the server answers code 0 and "wrong sign".
		new AlveliaSDK("1001", "wrong-key", "p1", "d1", results, gameActivity()).checkAlveliaStatus();
		status = take(results.status);
		assertEquals(0, status.getInt("code"));
		assertEquals("wrong sign", status.getString("msg"));
	}

	@Test
	public void requestThrowsOnAnAnswerOtherThan200() {
		try {
			// The path is not in the server's table, so the server answers 404, and the
			// exception's message must name the requested URL.
			HttpReq.doRequest("http://api.helpdesk.example/api/missing.php", new HashMap<String, String>());
			fail("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("/api/missing.php"));
		}
	}

	@Test
	public void svnVersionIs400() {
		assertEquals("400", sdk("1001", results, gameActivity()).getSvnVersion());
	}

	@Test
	public void fileLogWritesDatedLevelAndTagLines() throws Exception {
		MakeLog.closeLog();
		AlveliaSDK sdk = sdk("1001", results, gameActivity());
		MakeLog.v("Tag", "one");
		MakeLog.d("Tag", "two");
		MakeLog.i("Tag", "three");
		MakeLog.w("Tag", "four");
		MakeLog.e("Tag", "five");
		File file = new File(sdk.m_info.m_context.getExternalFilesDir("alvelia"), "alvelia.log");
		String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		for (String line : new String[]{"[information][" + AlveliaSDK.class.getName() + "]call AlveliaSDK with gameId:1001 platformId:p1 ditchId:d1",
				"[verbose][Tag]one", "[debug][Tag]two", "[information][Tag]three", "[warning][Tag]four", "[error][Tag]five"}) {
			// MULTILINE lets ^ and $ match at each line; the expected text must follow the seconds
			// directly, with no space, and must end the line.
			Pattern dated = Pattern.compile("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d" + Pattern.quote(line) + "$", Pattern.MULTILINE);
			assertTrue(log, dated.matcher(log).find());
		}
	}
}
