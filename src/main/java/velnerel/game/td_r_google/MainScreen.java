/*
 * Runs the game's top screen. loadGame reads settings from TD.cfg and counters from TD.prt, and
 * writes defaults back when either file can't be opened; saveGame and pause write the settings
 * again. Each render frame calls tickState, then either draws stageScreen (state 0) or steps a
 * story panel (STATE_STORY). Step 0 builds a RichTextView and grows it in with
 * textRenderer.drawEffect, step 1 shows it until it is closed or its deadline passes, and step 2
 * or 999 records the choice and pops back to the stage. Touch events go to activeScreen, and while
 * CipherUtil.pendingCount is positive a fixed notice replaces everything.
 */
package velnerel.game.td_r_google;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameView;
import velnerel.lib.PurchaseLogger;
import velnerel.lib.RecordStore;

public final class MainScreen extends StatefulScreen {
	static final int STATE_STORY = 1;
	/**
	 * Resource branch that the story panel selects and formats; 0 also stops GameClock on every
	 * frame the panel is shown.
	 */
	int messageId;
	int selectedIndex;
	/**
	 * Absolute time in System.currentTimeMillis milliseconds after which the panel closes by
	 * itself; -1 means no timeout.
	 */
	long deadline;
	int panelWidth;
	int panelHeight;
	/**
	 * Copied from resource value 1: it picks the drawEffect style, and 3 enlarges the panel and
	 * keeps the scroll bar's default colour.
	 */
	int variant;
	/**
	 * Link to show as pressed when the panel opens, if it is 0 or more; -1 falls back to resource
	 * value 0.
	 */
	int preferredSlot;
	int pendingSlot;
	StageScreen stageScreen;
	boolean soundOn;
	int flags;
	long[] slotIds;
	/**
	 * Passed with slotIds into the panel text; step 2 clears every entry, while slotIds is kept.
	 */
	String[] friendIds;
	boolean started;
	FileSyncClient bannerAd;
	/**
	 * 0 starts the banner client, 1 polls it, 2 follows client state 3, and 99 follows state -1;
	 * the switch ignores 2 and 99, so the client is started only once.
	 */
	int bannerStep;
	int pendingCount;

	public MainScreen() {
		stageScreen = new StageScreen();
		soundOn = true;
		slotIds = new long[10];
		friendIds = new String[10];
		started = false;
		bannerAd = null;
		bannerStep = 0;

		pendingCount = 0;
	}

	/**
	 * The early return leaves every setting unread when TD.cfg exists but can't be opened. The
	 * reads must keep the order in which saveGame writes.
	 */
	public final void loadGame() {
		started = true;
		// Set only when nothing is active yet, so a screen opened earlier is kept.
		if (activeScreen == null) activeScreen = stageScreen;

		if (RecordStore.fileExists("TD.cfg")) {
			if (recordStore.open("TD.cfg", false)) {
				recordStore.close();
			} else {
				stageScreen.stateId = 11;
				return;
			}
		}

		boolean cfgOk = false;
		if (recordStore.open("TD.cfg", false)) {
			CipherUtil.selectedIndex = recordStore.readInt();
			this.flags = recordStore.readInt();
			sound.setVolume(recordStore.readInt());
			sound.loopVolume = recordStore.readInt();
			sound.sfxVolume = recordStore.readInt();
			// The sound flag is last, so a file that ends before it still loads and keeps the
			// current value.
			if (!recordStore.isAtEnd()) this.soundOn = recordStore.readBoolean();
			recordStore.close();
			cfgOk = true;
		} else {
			resetConfig();
		}
		// After resetConfig fills in defaults, saveGame writes them so the next launch finds a
		// complete file.
		if (!cfgOk) saveGame();

		boolean prtOk = false;
		if (recordStore.open("TD.prt", false)) {
			CipherUtil.tickCounter = recordStore.readInt();
			CipherUtil.pendingCount = recordStore.readInt();
			recordStore.close();
			prtOk = true;
		} else {
			// Both counters restart at zero and are written straight to a new TD.prt.
			resetProgress();
		}
		if (!prtOk) saveProgress();
	}

	/**
	 * Writes in the same order loadGame reads, and returns false without writing when the file
	 * can't be opened.
	 */
	final boolean saveGame() {
		if (recordStore.open("TD.cfg", true)) {
			recordStore.writeInt(CipherUtil.selectedIndex);
			recordStore.writeInt(this.flags);
			recordStore.writeInt(sound.volume);
			recordStore.writeInt(sound.loopVolume);
			recordStore.writeInt(sound.sfxVolume);
			recordStore.writeBoolean(this.soundOn);
			recordStore.close();
			return true;
		}
		return false;
	}

	/**
	 * Only during a battle does it set nextScreen to 10 and stop the clock; settings are saved in
	 * every state.
	 */
	public final void pause() {
		if (stageScreen.stateId == StageScreen.BATTLE) {
			stageScreen.nextScreen = 10;
			GameClock.stop();
		}
		saveGame();
	}

	/**
	 * selectedIndex is drawn from 1001 to 1599. Flag bits 0, 1 and 2 are ORed onto whatever flags
	 * already holds, so the value is not cleared first.
	 */
	final void resetConfig() {
		this.soundOn = true;
		CipherUtil.selectedIndex = randomRange(1001, 1599);
		setFlag(0);
		setFlag(1);
		setFlag(2);
		sound.setVolume(30);
		this.stageScreen.unlockStage(0);
	}

	static void resetProgress() {
		CipherUtil.tickCounter = 0;
		CipherUtil.pendingCount = 0;
	}

	static boolean saveProgress() {
		if (recordStore.open("TD.prt", true)) {
			recordStore.writeInt(CipherUtil.tickCounter);
			recordStore.writeInt(CipherUtil.pendingCount);
			recordStore.close();
			return true;
		}
		return false;
	}

	/**
	 * Unlike enterStage, this first resets resource index 0. Both set prevStateId to -1, so
	 * tickState restarts step and tick counts even when STATE_STORY was already current.
	 */
	final void goToScreen(int messageId) {
		resources.loadIndexed(0, 0);
		resources.setValue(0, 0);
		this.messageId = messageId;
		this.pushState(STATE_STORY);
		this.prevStateId = -1;
		this.deadline = -1;
		this.preferredSlot = -1;
		this.pendingSlot = -1;
	}

	final void enterStage(int messageId) {
		this.messageId = messageId;
		this.pushState(STATE_STORY);
		this.prevStateId = -1;
		this.deadline = -1;
		this.preferredSlot = -1;
		this.pendingSlot = -1;
	}

	/**
	 * Masking keeps the shift within 0 to 31; for example setFlag(2) ORs in 4.
	 */
	private void setFlag(int bit) {
		this.flags |= 1 << (bit & 0x1F);
	}

	@Override
	public final void setLayer(int step) { switch (this.stateId) {
	case STATE_STORY:
		this.stepCount += 1;
		break;
	}
	}

	public final void render(GameCanvas gc) {
		int drawY = 0;
		int sliceY = 0;
		int offsetY = 0;
		RichTextView storyView = null;

		if (!started) return;

		// While this notice is up, tickState is skipped, so every state and step stays frozen.
		if (CipherUtil.pendingCount > 0) {
			gc.setFillColor(0x808080);
			gc.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
			gc.fillRoundRect(GameView.centerX - 424, GameView.centerY - 154, 848, 308, 8, 0xFFFFFF);
			gc.fillRoundRect(GameView.centerX - 420, GameView.centerY - 150, 840, 300, 8, 0);
			int tx = GameView.centerX - 0;
			int ty = GameView.centerY - 40;
			gc.setTextColorAndEffect(0xFF0000, -2);
			gc.drawAlignedText("<<<< Notice >>>>", tx, ty, 3);
			ty += 60;
			gc.drawAlignedText("An illegal crack application has been found. Sorry!", tx, ty, 3);
			return;
		}

		// Ticked before the switch, so a step changed on the last frame starts with stateTicks 0
		// and step 0 builds its view on that first tick.
		this.tickState();

		switch (this.stateId) {
		default:
			break;

		case 0:
			this.stageScreen.render(gc);
			break;

		case STATE_STORY:
			// Step 0 builds and grows the panel; any step outside 0, 2 and 999 (normally 1) just
			// draws it; 2 closes it with the pressed link; 999 closes it with -1.
			switch (this.stepCount) {
			default:
				if (this.messageId == 0) GameClock.stop();
				textRenderer.drawEffect(gc, GameView.centerX - (this.panelWidth >> 1), GameView.centerY - (this.panelHeight >> 1), this.panelWidth, this.panelHeight, 100, this.variant);
				storyView = ((RichTextView) this.activeScreen);
				storyView.draw(gc);
				// A passed deadline acts like a close: step 2 still takes the current pressedLink.
				if (this.deadline != -1 && System.currentTimeMillis() > this.deadline) {
					this.stepCount = 2;
				}
				break;
			case 0:
				// stateTicks is 0 only on the first frame of step 0, so the view is built once per
				// opening.
				if (this.stateTicks == 0) {
					clearScreen(gc);
					resources.selectBranch(this.messageId);
					// Variant 3 widens the panel by 80 and makes it 100 taller than the base
					// screen size.
					if (resources.getValue(1) == 3) {
						this.panelWidth = 80 + CipherUtil.screenWidth;
						this.panelHeight = 100 + CipherUtil.screenHeight;
					} else {
						this.panelWidth = CipherUtil.screenWidth;
						this.panelHeight = CipherUtil.screenHeight;
					}
					storyView = new RichTextView(GameView.centerX - (this.panelWidth >> 1), GameView.centerY - (( this.panelHeight >> 1) + 5), this.panelWidth, this.panelHeight);
					storyView.setFormattedText(resources, this.messageId, slotIds, friendIds);
					storyView.handler = new ClickAction(this, 1);
					this.activeScreen = storyView;
					if (this.preferredSlot >= 0) { storyView.pressedLink = this.preferredSlot; } else { storyView.pressedLink = resources.getValue(0); }
					storyView.enabled2 = true;
					this.variant = resources.getValue(1);
					if (this.variant != 3) { storyView.scrollBar.barColor = 0xFFFFFF; }
					// Short content shrinks the panel to its height plus 40; for example, a 400
					// panel holding 200 of content becomes 240 and is re-centred.
					if (storyView.getContentHeight() < this.panelHeight - 40) {
						storyView.updateHeight();
						this.panelHeight = storyView.getContentHeight() + 40;
						storyView.rectY = GameView.centerY - (storyView.getContentHeight() >> 1);
					}
					if (resources.getValue(2) != 0) storyView.addEndMarker();
				}
				// stateTicks is the effect frame, so styles 0, 1 and 3 finish on tick 4 and move
				// to step 1, while style 2 needs tick 100.
				if (textRenderer.drawEffect(gc, GameView.centerX - (this.panelWidth >> 1), GameView.centerY - (this.panelHeight >> 1), this.panelWidth, this.panelHeight, this.stateTicks, this.variant)) {
					this.stepCount += 1;
					gc.setTextColorAndEffect(0xFFFFFF, -1);
				}
				break;
			case 2:
				// Read before activeScreen is swapped back to stageScreen, since the pressed link
				// lives on the story view.
				this.selectedIndex = ((RichTextView) this.activeScreen).pressedLink;
				int index = 0;
				while (index < this.friendIds.length) { this.friendIds[index] = null; index += 1; }
				this.activeScreen.clearChildren();
				this.activeScreen = this.stageScreen;
				this.popState();
				clearScreen(gc);
				break;
			case 999:
				this.selectedIndex = -1;
				this.activeScreen.clearChildren();
				this.activeScreen = this.stageScreen;
				this.popState();
				clearScreen(gc);
				break;
			}
			gc.reset();
			break;
		}

		offsetY = 13;

		int bar = 0;
		// remainderFlag counts frames once it is positive. Frame 1 sends a PurchaseLogger report
		// whose gameName gets an "Illegal_" prefix, frames up to 100 draw a numbered notice, and
		// past 100 tickCounter is raised and saved before the view is asked to close. Reaching 2
		// sets pendingCount to 707, which then blocks every screen.
		if (CipherUtil.remainderFlag > 0) {
			if (CipherUtil.remainderFlag == 1) {
				try {
					PurchaseLogger purchaseLogger = new PurchaseLogger();
					// Any exception from building or sending the report is swallowed, so drawing
					// goes on.
					purchaseLogger.gameName = new StringBuilder( "Illegal_").append(purchaseLogger.gameName).toString();
					purchaseLogger.sendPurchaseLog(-1);
				} catch (Exception e) { }
			}

			CipherUtil.remainderFlag += 1;

			if (CipherUtil.remainderFlag > 100) {
				CipherUtil.tickCounter += 1;

				if (CipherUtil.tickCounter == 2) {
					CipherUtil.pendingCount = 707;
				}

				MainScreen.saveProgress();

				CipherUtil.remainderFlag = 0;

				GameView.requestDestroy();
			} else {
				gc.fillRoundRect(GameView.centerX - 424, GameView.centerY - 154, 848, 308, 8, 0xFFFFFF);
				gc.fillRoundRect(GameView.centerX - 420, GameView.centerY - 150, 840, 300, 8, bar);
				drawY = GameView.centerX - 0;
				sliceY = GameView.centerY - 60;
				gc.setTextColorAndEffect(0xFF0000, -2);
				gc.drawAlignedText("<<<< Notice >>>>", drawY, sliceY, 3);
				int lineY = sliceY + (offsetY + 27);
				gc.drawAlignedText(new StringBuilder("An illegal crack application has been found.(").append(CipherUtil.remainderFlag).append(")").toString(), drawY, lineY, 3);
				lineY += (offsetY + 27);
				gc.drawAlignedText("If you keep trying and you will not be able to enjoy the game.", drawY, lineY , 3);
			}
		}

		switch (this.bannerStep) {
		case 0:
			this.bannerAd = new FileSyncClient();
			// Appends "Banner\1\" to the client's default remote directory before it starts.
			this.bannerAd.remoteDir = new StringBuilder(String.valueOf(this.bannerAd.remoteDir)).append("Banner\\").append("1\\").toString();
			this.bannerAd.start();
			this.bannerStep += 1;
			break;
		case 1:
			// Any other client state leaves bannerStep at 1, so it is polled again next frame.
			switch (this.bannerAd.state) {
			case -1:
				this.bannerAd.disconnect();
				this.bannerStep = 99;
				this.bannerAd = null;
				break;
			case 3:
				this.bannerAd.disconnect();
				this.bannerStep = 2;
				this.bannerAd = null;
				break;
			}
			break;
		}
	}

	/**
	 * Needs max >= min; the remainder of nextInt by the span size is made non-negative and
	 * shifted. For example, 1001..1599 gives a span of 599, so the offset is 0 to 598 and the
	 * result is 1001 to 1599.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(TD.random.nextInt() % (max - min + 1)) + min;
	}

	public static int randomOffset() {
		// The remainder by 21 becomes 0 to 20 after abs, so the result runs from -10 to 10.
		return Math.abs(TD.random.nextInt() % 21) - 10;
	}

	/**
	 * Returns 0 to max-1; a max of 0 throws ArithmeticException from the remainder.
	 */
	public static int randomBelow(int max) {
		return Math.abs(TD.random.nextInt() % max);
	}

	@Override
	public final boolean onPress(int x, int y) {
		// While the notice is up, a press asks the view to close, and drags and releases are
		// consumed without reaching any screen.
		if (CipherUtil.pendingCount > 0) {
			GameView.requestDestroy();
		} else {
			return this.activeScreen.onPress(x, y);
		}
		return true;
	}

	@Override
	public final boolean onDrag(int x, int y) {
		if (CipherUtil.pendingCount > 0) {		
		} else {
			return this.activeScreen.onDrag(x, y);
		}
		return true;
	}

	@Override
	public final boolean onRelease(int x, int y) {
		if (CipherUtil.pendingCount > 0) {
		} else {
			return this.activeScreen.onRelease(x, y);
		}
		return true;
	}

	/**
	 * Compares the stored y, m and d from the "<package>.banner" preferences with today's date.
	 * The month is Calendar's zero-based value, so the stored value must use the same base.
	 * Missing keys read as 0 and never match a real year.
	 */
	public static boolean isBannerShownToday() {
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

		int prefsMonth = 0;
		int prefsDay = 0;
		int prefsYear = 0;

		String prefName = new StringBuilder(TD.context.getPackageName()).append(".banner").toString();

		SharedPreferences prefs = TD.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

		try {
			prefsYear = prefs.getInt("y", 0);
			prefsMonth = prefs.getInt("m", 0);
			prefsDay = prefs.getInt("d", 0);
		} catch (Exception e) {
			// Year -1 can't equal the current year, so any read failure returns false.
			prefsYear = -1;
			prefsDay = 0;
		};

		if (prefsYear == currentYear && prefsMonth == currentMonth && prefsDay == currentDay) {
			return true;
		} else {
			return false;
		}
	}

	static void drawFade(GameCanvas canvas, int level) {
		// level is a percentage: 100 gives 255, and 50 gives 50*255/100 = 127. Alpha goes back to
		// 255 after the fill, so later drawing is opaque.
		canvas.setAlpha(level * 0xFF / 100);
		canvas.setFillColor(0);
		canvas.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
		canvas.setAlpha(0xFF);
	}

	private static void clearScreen(GameCanvas gc) {
		// Only resets the clip to the whole design area; nothing is painted.
		gc.setClipRect(0, 0, GameView.designWidth, GameView.designHeight);
	}
}
