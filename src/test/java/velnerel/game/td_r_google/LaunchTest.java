/*
 * Boots the game on a 900x600 landscape screen and checks the launch order: the host is advanced
 * in 50 ms steps until a LogoAnimation is the active screen, then until a TitleScreen replaces it.
 * After that, the centre pixel must differ from opaque black, and the back key must open a dialog
 * titled with the local_version_title string. The host is stopped after the test whether or not it
 * passed.
 */
package velnerel.game.td_r_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import velnerel.lib.LogoAnimation;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	private GameHost host;

	@After
	public void stopGame() {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void startsAtTheLogoThenShowsTheTitleMenuAndBackAsksToQuit() {
		host = new GameHost(1).start();
		// Allows at most 100 steps of 50 ms, about five seconds of game time, for the first screen
		// to be set. The loop stops as soon as one is.
		for (int i = 0; i < 100 && BaseScene.gameData.activeScreen == null; i++) {
			host.run(50);
		}
		assertTrue(BaseScene.gameData.activeScreen instanceof LogoAnimation);
		// Allows up to 200 more steps, ten seconds, for the logo to hand over to the title.
		for (int i = 0; i < 200 && !(BaseScene.gameData.activeScreen instanceof TitleScreen); i++) {
			host.run(50);
		}
		assertTrue(BaseScene.gameData.activeScreen instanceof TitleScreen);
		// Runs 200 ms more before reading the pixel at the centre of the 900x600 design screen.
		host.run(200);
		int centre = host.screen.getPixel(450, 300);
		assertNotEquals("the title menu is drawn on the surface", 0xFF000000, centre);

		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(host.activity.getString(R.string.local_version_title),
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
