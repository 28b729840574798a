/*
 * Runs the game's online jobs against a GameServer on loopback: creating an id, ranking pages,
 * adding and deleting friends, gift codes, start-up downloads, purchase logs, and the failure
 * cases of no server, a silent server and a reply cut off midway. Each test starts a server and a
 * GameHost pointed at its port. It then drives the real screens with taps and typed text, polling
 * game fields through host.until. Popups are identified by their message id and closed by tapping
 * a link, so the helpers must be called in the order the game opens its dialogs. Host and server
 * are both stopped after every test.
 */
package velnerel.game.td_r_google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.view.inputmethod.EditorInfo;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import velnerel.lib.GameView;
import velnerel.lib.RecordStore;
import velnerel.lib.PurchaseLogger;
import velnerel.server.GameServer;

/** The online jobs through the game's own clients and screens, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {
	private GameHost host;
	private GameServer server;

	@After
	public void stopGame() throws Exception {
		if (host != null) {
			host.stop();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Arguments come in name/content pairs, each written as a file into a fresh temporary folder
	 * that the server serves. Port 0 lets the server pick any free port, which is then handed to
	 * the host.
	 */
	private void start(String... files) throws Exception {
		File folder = Files.createTempDirectory("served").toFile();
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(folder, files[i]).toPath(), files[i + 1].getBytes());
		}
		// With this gift list, GIFT1 grants 50 reward points and POT, after the 3: prefix, grants
		// two potions, as the gift test below checks.
		server = new GameServer(0, folder, "GIFT1=50,3:POT=2");
		host = new GameHost(server.port()).start();
		// Gives the launch 2.5 s of game time before a test starts tapping.
		host.run(2500);
	}

	private void until(BooleanSupplier condition) {
		// Waits up to ten seconds of game time, twice the limit the other test classes use, since
		// each wait here may span a network round trip.
		host.until(condition, 10000);
	}

	/** Waits for the popup the game opens, taps its n-th link and returns the popup's text id. */
	private int popup(int link) {
		// A popup counts as open once the main screen is in STATE_STORY at step 1. The extra 300
		// ms passes before its link is tapped.
		until(() -> BaseScene.mainScreen.stateId == MainScreen.STATE_STORY && BaseScene.mainScreen.stepCount == 1);
		host.run(300);
		// The id is read before the tap, because closing this popup can open the next one at once.
		int id = BaseScene.mainScreen.messageId;
		Object shown = BaseScene.mainScreen.activeScreen;
		host.tap((BaseScene) BaseScene.mainScreen.activeScreen.children.get(link));
		// Waits for the active screen object to change rather than for a state, so a popup
		// followed straight away by another still ends the wait.
		until(() -> BaseScene.mainScreen.activeScreen != shown);
		return id;
	}

	private int popup() {
		return popup(0);
	}

	/** Types into the open name entry, ends it with the keyboard's done key and taps OK. */
	private void enter(String text) {
		until(() -> BaseScene.gameData.activeScreen == BaseScene.gameData.nameEntry);
		host.type(text);
		GameView.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.tap(BaseScene.gameData.nameEntry.getChild(2));
	}

	private FriendRankScreen rankScreen() {
		return (FriendRankScreen) BaseScene.gameData.screens[StageScreen.RANK];
	}

	private void openRanking() {
		// A tap at (450, 315) in design coordinates on the title opens the ranking screen.
		host.tap(450, 315);
		until(() -> BaseScene.gameData.activeScreen == rankScreen());
	}

	private void rankingFetched(int rows) {
		// A requestState of 100 marks a finished fetch. The wait also needs the expected row
		// count, so a stale list from an earlier fetch doesn't end it.
		until(() -> rankScreen().requestState == 100 && rankScreen().rows != null && rankScreen().rows.length == rows);
	}

	@Test
	public void anIdIsCreatedAndTheChallengeScoreIsRankedFirstWithPages() throws Exception {
		start();
		// Amy is taken on the server so the first typed id is refused. P1 to P12 add twelve more
		// scores, making 14 entries once Amy1 exists.
		server.scores.put("Amy", new int[4]);
		for (int i = 1; i <= 12; i++) {
			server.scores.put("P" + i, new int[] { i, 1, 1, 1 });
		}
		// Writes under the host's lock, like the other direct field writes in these tests. The
		// file TD.rnk plus the profile slot gets four ints, and the server must hold the same four
		// for the new id afterwards.
		synchronized (host) {
			BaseScene.recordStore.open("TD.rnk" + BaseScene.gameData.profileSlot, true);
			for (int v : new int[] { 99, 7, 3, 61 }) {
				BaseScene.recordStore.writeInt(v);
			}
			BaseScene.recordStore.close();
		}
		openRanking();
		// The popups follow the server's answers in turn: no id yet, Amy taken, Amy! refused with
		// a suggestion, and then success (114).
		assertEquals("no id yet: the server answers NoUser", 130, popup());
		enter("Amy");
		assertEquals("an id already taken", 115, popup());
		enter("Amy!");
		assertEquals("an illegal id, with a suggestion", 116, popup());
		// Tapping OK without typing keeps the suggested name in the entry; the checks below show
		// it is Amy1.
		host.tap(BaseScene.gameData.nameEntry.getChild(2));
		assertEquals(114, popup());

		rankingFetched(14);
		assertEquals("Amy1", BaseScene.gameData.userId);
		assertTrue(RecordStore.fileExists("TD.chg"));
		assertArrayEquals(new int[] { 99, 7, 3, 61 }, server.scores.get("Amy1"));
		ConfigRecord[] rows = rankScreen().rows;
		assertEquals("Amy1", rows[0].label);
		// Both of the first rows carry Amy1. Values in rows are compared in CipherUtil.scaled
		// form, so scaled(99) matches the first of the four uploaded ints.
		assertEquals(CipherUtil.scaled(1), rows[0].typeId);
		assertEquals("Amy1", rows[1].label);
		assertEquals(CipherUtil.scaled(99), rows[1].amount);
		host.tap(rankScreen().getChild(1));
		assertEquals("the second page", 1, rankScreen().page);

		// Making every scored name a friend of Amy1 lets the list behind child 3 grow past 11
		// rows, so it also has a second page to step to.
		server.friends.put("Amy1", new HashSet<String>(server.scores.keySet()));
		host.tap(rankScreen().getChild(3));
		until(() -> rankScreen().requestState == 100 && rankScreen().rows.length > 11);
		host.tap(rankScreen().getChild(1));
		assertEquals("the friends' second page", 1, rankScreen().page);
		// Child 2 goes back to the 14-row list, which reopens at page 0 instead of keeping page 1.
		host.tap(rankScreen().getChild(2));
		rankingFetched(14);
		assertEquals("the top list opens at its first page", 0, rankScreen().page);
	}

	@Test
	public void aFriendIsAddedThenDeletedAndTheListFetchedAgain() throws Exception {
		start();
		server.scores.put("Amy", new int[4]);
		server.scores.put("Bob", new int[4]);
		synchronized (host) {
			// Setting the id directly skips the id-creation popups.
			BaseScene.gameData.userId = "Amy";
		}
		openRanking();
		rankingFetched(1);
		host.tap(rankScreen().getChild(3));
		rankingFetched(2);

		// Child 4 opens the name entry for adding a friend. An unknown name gives popup 113 and
		// leaves the list at 2 rows, while Bob raises it to 3.
		host.tap(rankScreen().getChild(4));
		enter("Zed");
		assertEquals("an unknown friend", 113, popup());
		rankingFetched(2);
		host.tap(rankScreen().getChild(4));
		enter("Bob");
		assertEquals(112, popup());
		rankingFetched(3);
		assertTrue(server.friends.get("Amy").contains("Bob"));

		// Finds Bob's slot from the row labels: if rows[1] is Bob, the slot is 0, otherwise 1. The
		// tap lands in the middle of that 36-pixel row, below the list top at centerY - 134; for
		// slot 0 that is centerY - 117.
		int slot = "Bob".equals(rankScreen().rows[1].label) ? 0 : 1;
		host.tap(GameView.centerX, GameView.centerY - 134 + slot * 36 + 17);
		// popup(1) taps the confirm popup's second link, and the deletion result follows as popup
		// 132.
		assertEquals("the confirm popup", 131, popup(1));
		assertEquals(132, popup());
		rankingFetched(2);
		assertTrue(server.friends.get("Amy").isEmpty());
	}

	@Test
	public void aGiftCodeIsGrantedOnceThenRefused() throws Exception {
		start();
		// Both values are kept in scaled form, so the expected totals add CipherUtil.scaled
		// amounts.
		int gold = BaseScene.gameData.rewardPoints, potions = BaseScene.gameData.potionCount;
		// A tap at (50, 50) on the title opens the code entry.
		host.tap(50, 50);
		enter("GIFT1");
		assertEquals(123, popup());
		host.tap(50, 50);
		enter("GIFT1");
		assertEquals("used", 124, popup());
		// After a refused code the entry is open again without another tap, so NOPE and then POT
		// are typed straight in.
		enter("NOPE");
		assertEquals("unknown after the three keys", 125, popup());
		enter("POT");
		assertEquals(123, popup());
		assertEquals(gold + CipherUtil.scaled(50), BaseScene.gameData.rewardPoints);
		assertEquals(potions + CipherUtil.scaled(2), BaseScene.gameData.potionCount);
	}

	@Test
	public void newerFilesAreDownloadedAtStartAndCurrentOnesNotAgain() throws Exception {
		// The served list names enableDownload.txt at version 2 and missing.mtx at version 0, and
		// the folder also holds enableDownload.txt with the content 7.
		start("list.txt", "enableDownload.txt/2\nmissing.mtx/0\n", "enableDownload.txt", "7");
		// Here bannerStep reaches 2 once the start-up sync ends; the failure tests below wait for
		// 99 instead.
		until(() -> BaseScene.mainScreen.bannerStep == 2);
		File saved = GameView.context.getFileStreamPath("enableDownload.txt");
		assertEquals("7", new String(Files.readAllBytes(saved.toPath())));
		// The version of a downloaded file is kept in a record file named with a leading
		// underscore.
		RecordStore versions = new RecordStore();
		assertTrue(versions.open("_enableDownload.txt", false));
		assertEquals(2, versions.readInt());
		versions.close();

		// With version 2 stored, a second FileSyncClient must request only list.txt: one request
		// by the time its state is 3.
		server.requests.clear();
		FileSyncClient again = new FileSyncClient();
		again.start();
		until(() -> again.state == 3);
		assertEquals(1, server.requests.size());
		assertTrue(server.requests.get(0).endsWith("list.txt"));
	}

	@Test
	public void purchasesAndTheTamperReportAreLogged() throws Exception {
		start();
		// Logging item 0 sends one RECORD line built from its delay, the game's tag and the item's
		// resource name.
		new PurchaseLogger().sendPurchaseLog(0);
		until(() -> server.records.size() == 1);
		assertTrue(server.records.get(0).startsWith("RECORD" + TD.getDelay(0) + "@TD_R_Google@" + TD.getResourceName(0) + "@"));
		synchronized (host) {
			// A remainderFlag of 1 leads the game to send a second record, tagged
			// Illegal_TD_R_Google. The flag is cleared under the lock once that record arrives.
			CipherUtil.remainderFlag = 1;
		}
		until(() -> server.records.size() == 2);
		synchronized (host) {
			CipherUtil.remainderFlag = 0;
		}
		assertTrue(server.records.get(1).startsWith("RECORD0@Illegal_TD_R_Google@illegal@"));
	}

	@Test
	public void withNoServerEachJobEndsInTheGamesFailure() throws Exception {
		// Binding and then closing a ServerSocket yields a local port that nothing listens on, so
		// every connection is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		host = new GameHost(free.getLocalPort()).start();
		host.run(2500);
		// A bannerStep of 99 ends the failed start-up sync. Ranking and gift entry then both end
		// in popup 999, and no CreateIdClient request is left pending.
		until(() -> BaseScene.mainScreen.bannerStep == 99);
		openRanking();
		assertEquals(999, popup());
		host.tap(50, 50);
		enter("GIFT1");
		assertEquals(999, popup());
		assertNull(CreateIdClient.pending);
	}

	@Test
	public void aSilentServerEndsAtTheRankScreensDeadline() throws Exception {
		// This socket queues connections but is never read or answered, so only the rank screen's
		// own deadline can end the request. The deadline is forced to 0 once requestState is 1, so
		// the test doesn't wait out the full time.
		try (ServerSocket silent = new ServerSocket(0)) {
			host = new GameHost(silent.getLocalPort()).start();
			host.run(2500);
			openRanking();
			until(() -> rankScreen().requestState == 1);
			synchronized (host) {
				rankScreen().deadline = 0;
			}
			assertEquals(999, popup());
		}
	}

	@Test
	public void aDownloadCutOffMidReplyEndsInTheGamesFailure() throws Exception {
		try (ServerSocket raw = new ServerSocket(0)) {
			host = new GameHost(raw.getLocalPort()).start();
			// Reads one request frame: a 16-byte header, then a body whose length is taken from
			// header byte 14 alone, so the body is assumed to be under 256 bytes.
			try (Socket s = raw.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] head = new byte[16];
				in.readFully(head);
				in.readFully(new byte[head[14] & 0xFF]);
				s.getOutputStream().write(new byte[] { 1, 1 }); // half a header, then the connection drops
			}
			until(() -> BaseScene.mainScreen.bannerStep == 99);
		}
	}

	@Test
	public void framesAreLaidOutAndEncodedAsTheServerDecodesThem() throws Exception {
		try (ServerSocket raw = new ServerSocket(0)) {
			host = new GameHost(raw.getLocalPort()).start();
			RankClient client = new RankClient();
			client.setRequest("Amy", null, 1, 1000);
			client.start();
			byte[] head = new byte[16], id;
			String url;
			Socket s, download = null;
			do { // the start's file download connects too; it is left unanswered
				s = raw.accept();
				DataInputStream in = new DataInputStream(s.getInputStream());
				in.readFully(head);
				// The body length is little-endian in header bytes 14 and 15; for example, bytes
				// 16 and 1 give 16 + 256 = 272.
				byte[] body = new byte[(head[14] & 0xFF) | (head[15] & 0xFF) << 8];
				in.readFully(body);
				// Header bytes 2 to 13 hold a 12-byte id. The id and the body are each decrypted
				// in place with CipherUtil, and the body is read as EUC-KR text.
				id = java.util.Arrays.copyOfRange(head, 2, 14);
				CipherUtil.decrypt(id, 12);
				CipherUtil.decrypt(body, body.length);
				url = new String(body, "euc-kr");
			} while (url.endsWith("list.txt") && (download = s) != null);
			// The loop above skips any connection whose URL ends with list.txt, keeping it open in
			// download until the end. The assignment in the condition is never null, so it only
			// stores the socket.
			assertEquals((byte) 0x85, head[0]);
			assertEquals(1, head[1]);
			assertEquals('i', id[0]);
			assertTrue(url, url.startsWith("http://203.0.113.10/ToyDefender/TD_Rank_Friends.asp?key=1001&id=416D79&pNum="));

			// The reply is sent in two writes 200 ms apart, so the client must keep reading across
			// a partial body. A 5-byte header with length bytes 16 and 0 gives 16, and the body
			// arrives as 10 bytes, then 6.
			s.getOutputStream().write(new byte[] { '~', 1, 1, 16, 0 });
			s.getOutputStream().write("1|3,Amy,5,".getBytes());
			host.run(200);
			s.getOutputStream().write("1,2,3|".getBytes());
			until(() -> client.state == 3);
			s.close();
			if (download != null) {
				download.close();
			}
			// The parsed entry is Amy, with its typeId in scaled form, scaled(3).
			assertEquals("Amy", client.rankEntries[0].label);
			assertEquals(CipherUtil.scaled(3), client.rankEntries[0].typeId);
		}
	}
}
