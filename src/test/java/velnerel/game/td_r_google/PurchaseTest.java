/*
 * Drives in-app purchases and free-video rewards through the running game. buy() posts the message
 * 1 that the shop sends after its check, and the static IabHelper fields paid and payload decide
 * how billing answers. The assertions read TD.purchaseStatus, the purchased flag and the dialogs
 * shown. A new GameHost is started before each test, and the billing fields are reset after it, so
 * one test's answer doesn't carry into the next.
 */
package velnerel.game.td_r_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import billing.iab.util.IabHelper;
import velnerel.lib.GameOptions;
import velnerel.lib.GameView;

/**
 * The shop's purchase (behind the rooted-phone check, which refuses on these machines) and its free video,
 * through the real activity, billing and ad listeners and the stand-in services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
	private GameHost host;

	@Before
	public void startGame() {
		host = new GameHost(1).start();
	}

	@After
	public void stopGame() {
		IabHelper.paid = false;
		IabHelper.payload = null;
		host.stop();
	}

	/** What TD.purchaseItem sends past its rooted-phone check: message 1 with the item's SKU. */
	private void buy(int item) {
		// TD.score carries the item index, and purchaseStatus is cleared so this buy's outcome can
		// be read afterwards: 1 when granted, 2 when refused, as the tests below check.
		TD.score = item;
		TD.purchaseStatus = 0;
		GameOptions op = new GameOptions();
		op.displayName = TD.getResourceName(item);
		GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 1, op));
		host.run(100);
	}

	private void until(BooleanSupplier done) {
		host.until(done, 5000);
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		host.run(100);
	}

	@Test
	public void anUnpaidPurchaseShowsTheFailureDialogAndAPaidOneIsConsumedGrantedAndLogged() throws Exception {
		buy(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The purchase was canceled.", org.robolectric.Shadows.shadowOf(dialog).getMessage());
		assertEquals(2, TD.purchaseStatus);
		assertFalse(BaseScene.gameData.purchased);
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		// The purchase log goes to the port named in td.server.port, so a listening socket is
		// opened and the property set before the paid buy.
		try (ServerSocket server = new ServerSocket(0)) {
			System.setProperty("td.server.port", Integer.toString(server.getLocalPort()));
			IabHelper.paid = true;
			buy(1);
			assertEquals(1, TD.purchaseStatus);
			assertTrue(BaseScene.gameData.purchased);
			// A ten-second accept timeout makes the test fail with an exception instead of hanging
			// when no log connects.
			server.setSoTimeout(10000);
			try (Socket log = server.accept()) {
				DataInputStream in = new DataInputStream(log.getInputStream());
				byte[] head = new byte[16];
				in.readFully(head);
				// The body length comes from header bytes 14 and 15, little-endian, as in the
				// network tests' frames.
				byte[] url = new byte[(head[14] & 0xFF) | (head[15] & 0xFF) << 8];
				in.readFully(url);
				assertTrue("item 1's price is logged", new String(url, "euc-kr").contains("price=3000"));
			}
		}
	}

	@Test
	public void aPurchaseWithAForeignPayloadIsNotGrantedAndStaysOwnedUntilTheNextBuyConsumesIt() {
		// With a payload other than the game's own, the paid purchase is refused (status 2) and
		// stays owned. The next buy, even with paid off, consumes that item and grants it (status
		// 1).
		IabHelper.paid = true;
		IabHelper.payload = "forged";
		buy(0);
		assertEquals(2, TD.purchaseStatus);
		assertFalse(BaseScene.gameData.purchased);

		IabHelper.paid = false;
		buy(0);
		assertEquals(1, TD.purchaseStatus);
		assertTrue(BaseScene.gameData.purchased);
	}

	@Test
	public void eachFreeVideoFromEitherServiceGrantsOneItem() {
		// A tap at (850, 560) on the title opens LevelSelectScreen, and a tap at (760, 150) there
		// brings up the str059 prompt. Accepting the prompt plays a video.
		until(() -> BaseScene.gameData.activeScreen instanceof TitleScreen);
		host.tap(850, 560);
		until(() -> BaseScene.gameData.activeScreen instanceof LevelSelectScreen);
		assertTrue(BaseScene.gameData.activeScreen instanceof LevelSelectScreen);
		// Runs two rounds, each of which must add exactly one potion, counted unscaled through
		// CipherUtil.divideIfExact.
		for (int video = 1; video <= 2; video++) {
			int potions = CipherUtil.divideIfExact(BaseScene.gameData.potionCount);
			host.tap(760, 150);
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(host.activity.getString(R.string.str059), org.robolectric.Shadows.shadowOf(prompt).getMessage());
			press(prompt, DialogInterface.BUTTON_POSITIVE);
			host.run(200);
			assertEquals(potions + 1, CipherUtil.divideIfExact(BaseScene.gameData.potionCount));
		}
	}
}
