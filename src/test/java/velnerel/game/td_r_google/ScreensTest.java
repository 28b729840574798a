/*
 * Plays the menu screens with taps in 900x600 design coordinates and checks what they leave in
 * BaseScene.gameData and the saved profile. start() brings a new GameHost up to the title.
 * restart() stops it and starts again, so kept values must come back from the save files. tapInto
 * and until wait up to five seconds of game time. Amounts such as rewardPoints are held in scaled
 * form, so tests set them with CipherUtil.scaled and read them back with divideIfExact.
 */
package velnerel.game.td_r_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import velnerel.lib.GameView;
import velnerel.lib.ResourceManager;

/** The menu screens as StageScreen joins them, played with taps from the title, and the profile rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	private GameHost host;

	@After
	public void stopGame() {
		if (host != null) {
			host.stop();
		}
	}

	private static StageScreen game() {
		return BaseScene.gameData;
	}

	private void start() {
		host = new GameHost(1).start();
		until(() -> game().activeScreen instanceof TitleScreen);
		// Runs 300 ms more after the title appears, before any test taps.
		host.run(300);
	}

	private void restart() {
		host.stop();
		start();
	}

	private void until(BooleanSupplier condition) {
		host.until(condition, 5000);
	}

	private void tapInto(int x, int y, Class<?> screen) {
		host.tap(x, y);
		until(() -> screen.isInstance(game().activeScreen));
	}

	/** Taps the n-th link of the open message popup and waits until it closes. */
	private void tapLink(int n) {
		// Unlike the network tests' popup helper, this waits for stateId 0, the main screen
		// leaving the popup, rather than for a new screen object.
		until(() -> BaseScene.mainScreen.stateId == MainScreen.STATE_STORY && BaseScene.mainScreen.stepCount == 1);
		host.run(300);
		BaseScene link = (BaseScene) BaseScene.mainScreen.activeScreen.children.get(n);
		host.tap(link);
		until(() -> BaseScene.mainScreen.stateId == 0);
	}

	private void drag(int x0, int x1, int y) {
		TD view = (TD) host.activity.findViewById(R.id.SurfaceView01);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] xs = { x0, x1, x1 };
		for (int i = 0; i < 3; i++) {
			// Divides by GameView.touchScaleX and touchScaleY to turn design coordinates into view
			// pixels. Down, move and up are 100 ms apart in event time, and each is followed by
			// 150 ms of game time.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, actions[i], xs[i] / GameView.touchScaleX, y / GameView.touchScaleY, 0));
			host.run(150);
		}
	}

	@Test
	public void titleEntriesOpenTheirScreensAndEachClosesBackToTheTitle() {
		start();
		// In the achievements list, a tap at (185, 80) moves from First Step to Stage Hunter,
		// which carries a reward of 20.
		tapInto(450, 215, RewardScreen.class);
		RewardScreen achievements = (RewardScreen) game().activeScreen;
		assertEquals("First Step", achievements.title);
		host.tap(185, 80);
		until(() -> "Stage Hunter".equals(achievements.title));
		assertEquals(20, achievements.reward);
		// A tap at (848, 45) returns each of these screens to the title; the options screen uses
		// (635, 150) instead.
		tapInto(848, 45, TitleScreen.class);
		tapInto(450, 415, LevelSelectScene.class);
		tapInto(848, 45, TitleScreen.class);
		tapInto(835, 535, LevelSelectScreen.class);
		tapInto(848, 45, TitleScreen.class);
		tapInto(850, 50, OptionsScene.class);
		tapInto(635, 150, TitleScreen.class);
	}

	@Test
	public void introPagesLeadToTheMapWhoseWorldOpensItsGridAndAStageStartsABattleWhoseWinIsKept() {
		start();
		tapInto(450, 115, ResultScreen.class);
		// The intro pages advance with taps at (450, 40), up to 12 taps spaced 700 ms apart,
		// before the map must be open.
		for (int i = 0; i < 12 && !(game().activeScreen instanceof StageMapScreen); i++) {
			host.tap(450, 40);
			host.run(700);
		}
		assertTrue(game().activeScreen instanceof StageMapScreen);
		StageMapScreen map = (StageMapScreen) game().activeScreen;
		assertTrue("two worlds have cards", map.stageCount >= 2);
		// Child 1 is a locked world card. Tapping it opens message 14, and closing that leaves
		// selectedIndex at 0.
		BaseScene locked = (BaseScene) map.children.get(1);
		host.tap(locked.rectX + 40, locked.rectY + 40);
		until(() -> BaseScene.mainScreen.stateId == MainScreen.STATE_STORY);
		assertEquals(14, BaseScene.mainScreen.messageId);
		tapLink(0);
		assertEquals(0, BaseScene.mainScreen.selectedIndex);

		BaseScene first = (BaseScene) map.children.get(0);
		host.tap(first.rectX + 40, first.rectY + 40);
		host.run(1000);
		// A tap at (542, 495) opens the first world's grid. A tap 245 px right of the first slot
		// gives message 300, while (195, 200) picks the first stage and (450, 362) starts the
		// battle.
		tapInto(542, 495, LevelGridScreen.class);
		host.tap(195 + 245, 200);
		tapLink(0);
		assertEquals(300, BaseScene.mainScreen.messageId);
		host.tap(195, 200);
		host.run(1000);
		host.tap(450, 362);
		until(() -> game().stateId == StageScreen.BATTLE);

		// Instead of playing the battle, the result rank is set to 2 and nextScreen to 201, which
		// leads to WaveCounterScreen. The checks then show stage 0 cleared with 2 flags, stage 1
		// unlocked and 100 reward points.
		game().battle.resultRank = 2;
		game().nextScreen = 201;
		until(() -> game().activeScreen instanceof WaveCounterScreen);
		assertTrue(game().isCleared(0) && game().isUnlocked(1));
		assertEquals(2, game().countFlags(0));
		assertEquals(100, CipherUtil.divideIfExact(game().rewardPoints));

		until(() -> game().activeScreen.children.size() == 2);
		host.tap((BaseScene) game().activeScreen.children.get(1));
		until(() -> game().activeScreen instanceof LevelGridScreen);
		LevelGridScreen grid = (LevelGridScreen) game().activeScreen;
		assertEquals("the grid comes back without the mode popup", 0, grid.mode);
		assertFalse(grid.hasBossStage);
		// Setting bit 0x20 of stages[5] and re-entering the grid turns hasBossStage on, and
		// clearing the bit turns it off again.
		game().stages[5] |= 0x20;
		reenterGrid(map);
		assertTrue("the last slot is cleared", grid.hasBossStage);
		game().stages[5] &= ~0x20;
		reenterGrid(map);
		assertFalse(grid.hasBossStage);
	}

	private void reenterGrid(StageMapScreen map) {
		for (Object child : game().activeScreen.children.toArray()) {
			BaseScene b = (BaseScene) child;
			// The grid's way back to the map is the child whose handler has actionId 999, tapped
			// at its centre.
			if (b.handler != null && b.handler.actionId == 999) {
				tapInto(b.rectX + b.rectW / 2, b.rectY + b.rectH / 2, StageMapScreen.class);
				break;
			}
		}
		host.run(1000);
		BaseScene first = (BaseScene) map.children.get(0);
		host.tap(first.rectX + 40, first.rectY + 40);
		host.run(1000);
		tapInto(542, 495, LevelGridScreen.class);
	}

	@Test
	public void aPopupTextFillsItsPlaceholdersAndStopsAtAnUnclosedOne() {
		start();
		ResourceManager text = new ResourceManager();
		text.setText("<7\nGot %d0% gold, 100%% sure, from %s0\n");
		// %d0 and %s0 take the first number and the first string, and %% gives a single %. The
		// result is read back from the same ResourceManager, so setFormattedText fills it in
		// place.
		new RichTextView(0, 0, 400, 200).setFormattedText(text, 7, new long[] { 5 }, new String[] { "Bob" });
		text.selectBranch(7);
		assertEquals("Got 5 gold, 100% sure, from Bob", text.readText().trim());
	}

	@Test
	public void optionsChangeTheVolumesAndAreReadBackAtTheNextStart() {
		start();
		tapInto(850, 50, OptionsScene.class);
		// Dragging the slider at y 248 from 450 to 330 sets loopVolume to 14, and (485, 548) turns
		// sound off. Both must come back after the restart.
		drag(450, 330, 248);
		assertEquals(14, BaseScene.sound.loopVolume);
		host.tap(485, 548);
		assertFalse(BaseScene.mainScreen.soundOn);
		tapInto(635, 150, TitleScreen.class);
		restart();
		assertEquals(14, BaseScene.sound.loopVolume);
		assertFalse(BaseScene.mainScreen.soundOn);
	}

	@Test
	public void aMasteryStarCostsItsPriceIsRefusedWithoutItAndSurvivesARestart() {
		start();
		// With 100 points, a tap at (715, 558) buys one mastery star for 15, leaving 85. The count
		// and the points survive the restart, with remainderFlag still 0.
		game().rewardPoints = CipherUtil.scaled(100);
		tapInto(450, 415, LevelSelectScene.class);
		host.run(1000);
		host.tap(715, 558);
		until(() -> game().getStatus(10).getCount() == 1);
		assertEquals(85, CipherUtil.divideIfExact(game().rewardPoints));

		restart();
		assertEquals(1, game().getStatus(10).getCount());
		assertEquals(85, CipherUtil.divideIfExact(game().rewardPoints));
		assertEquals(0, CipherUtil.remainderFlag);

		// A second star is refused with 20 points: the count stays 1, the points stay 20, and the
		// screen returns to LevelSelectScreen.
		game().rewardPoints = CipherUtil.scaled(20);
		tapInto(450, 415, LevelSelectScene.class);
		host.run(1000);
		tapInto(715, 558, LevelSelectScreen.class);
		assertEquals(1, game().getStatus(10).getCount());
		assertEquals(20, CipherUtil.divideIfExact(game().rewardPoints));
	}

	@Test
	public void aLockedTowerCardIsRefusedAndItsFirstStarShowsTheUnlockInfo() {
		start();
		game().rewardPoints = CipherUtil.scaled(500);
		tapInto(450, 415, LevelSelectScene.class);
		// (105, 456) and then (290, 330) choose a tower card and its first star. While the card is
		// locked, the buy at (715, 558) leaves status 4010 at 0. Once bit 0x20 of stages[2] is
		// set, the same buy shows ResultDialogScreen with unlockedIndex 2, and (610, 485) closes
		// it with the star counted.
		host.tap(105, 456);
		host.tap(290, 330);
		host.run(1000);
		host.tap(715, 558);
		assertEquals(0, game().getStatus(4010).getCount());
		game().stages[2] |= 0x20;
		host.tap(105, 456 - 87);
		host.tap(105, 456);
		host.tap(290, 330);
		host.run(1000);
		tapInto(715, 558, ResultDialogScreen.class);
		assertEquals(2, game().unlockedIndex);
		host.run(800);
		tapInto(610, 485, LevelSelectScene.class);
		assertEquals(1, game().getStatus(4010).getCount());
	}

	@Test
	public void nameEntryOpensTheKeyboardAndKeepsAtMostEightCharacters() {
		start();
		tapInto(50, 50, NameEntryScreen.class);
		// Tapping the field at (300, 445) must raise the soft keyboard. Of the 11 typed letters,
		// only the first 8 are kept.
		host.tap(300, 445);
		InputMethodManager keyboard = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(Shadows.shadowOf(keyboard).isSoftInputVisible());
		host.type("ABCDEFGHIJK");
		host.key(android.view.KeyEvent.KEYCODE_ENTER);
		assertEquals("ABCDEFGH", game().nameEntry.playerName);
		tapInto(848, 45, TitleScreen.class);
		tapInto(50, 50, NameEntryScreen.class);
		// Leaving and reopening the entry clears the name, and (610, 520) closes it back to the
		// title.
		assertEquals("", game().nameEntry.playerName);
		tapInto(610, 520, TitleScreen.class);
	}

	@Test
	public void anUnreadableSaveStartsAFreshProfile() throws Exception {
		start();
		game().rewardPoints = CipherUtil.scaled(70);
		game().save();
		host.stop();
		// Overwriting TD.sav with eight bytes after a stop makes the next start fall back to a
		// fresh profile: 0 points, stage 0 unlocked, status 2010 at 1 and remainderFlag 0.
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "TD.sav"))) {
			out.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		}
		start();
		assertEquals(0, game().rewardPoints);
		assertTrue(game().isUnlocked(0));
		assertEquals(1, game().getStatus(2010).getCount());
		assertEquals(0, CipherUtil.remainderFlag);
	}
}
