/*
 * Runs the game's screen state machine and keeps the player's progress. Each frame, render builds
 * everything on first use, settles a finished purchase, routes the pending code through the routes
 * table, ticks the state and draws the active screen. GO replaces the whole screen stack, OPEN
 * pushes a screen over the current one, BACK pops it, and ACT runs an action in act. Stage flags,
 * status records and the currencies are read in start through load and written by save to the same
 * record store in the same order. Touch input goes to whichever screen is active.
 */
package velnerel.game.td_r_google;

import android.graphics.Canvas;

import java.util.Arrays;

import com.chartboost.sdk.Chartboost;
import com.unity3d.ads.android.UnityAds;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameView;
import velnerel.lib.LogoAnimation;

public class StageScreen extends StatefulScreen {
	/**
	 * Screen ids index the screens array built in start; slot 11 holds null, so no id 11 is used.
	 */
	static final int LOGO = 0, TITLE = 1, PAGES = 2, SHOP = 3, MAP = 4, GRID = 5, MASTERY = 6, BATTLE = 7, OPTIONS = 8, RESULT = 9, UNLOCK = 10, CHALLENGE = 12, SCORE = 13, RANK = 14, NAME = 15, ACHIEVE = 16;
	static final int ANY = -1, GO = 0, OPEN = 1, BACK = 2, ACT = 3;
	/**
	 * Action ids, found in column 2 of an ACT route and passed to act.
	 */
	static final int BUY_ITEM = 1, VIDEO = 2, BUY_STAR = 3, KEYBOARD = 4, POPUP = 5, CHALLENGE_BATTLE = 6, BATTLE_END = 7;
	/**
	 * Each row is {from state or ANY, code, target screen or action, kind}; route takes the first
	 * match, so state-specific rows win over the ANY rows at the end: in MAP, code 999 goes to
	 * TITLE and never reaches {ANY, 999, BACK}.
	 */
	static final int[][] routes = {
		{ LOGO, 1, TITLE, GO }, { TITLE, 10, PAGES, GO }, { TITLE, 110, SHOP, OPEN }, { TITLE, 120, OPTIONS, OPEN }, { PAGES, 101, MAP, GO },
		{ TITLE, 20, ACHIEVE, OPEN }, { TITLE, 30, RANK, OPEN }, { TITLE, 40, MASTERY, OPEN }, { TITLE, 130, NAME, OPEN },
		{ SHOP, 100, BUY_ITEM, ACT }, { SHOP, 777, VIDEO, ACT }, { MASTERY, 20, BUY_STAR, ACT }, { NAME, 900, KEYBOARD, ACT },
		{ GRID, 300, POPUP, ACT }, { GRID, 401, POPUP, ACT }, { GRID, 402, POPUP, ACT }, { CHALLENGE, 100, CHALLENGE_BATTLE, ACT },
		{ BATTLE, 200, BATTLE_END, ACT }, { BATTLE, 201, BATTLE_END, ACT }, { RANK, 998, NAME, OPEN },
		{ MAP, 10, GRID, GO }, { MAP, 999, TITLE, GO }, { MAP, 1001, MASTERY, OPEN },
		{ GRID, 10, BATTLE, GO }, { GRID, 400, CHALLENGE, OPEN }, { GRID, 999, MAP, GO }, { GRID, 1001, MASTERY, OPEN },
		{ BATTLE, 10, OPTIONS, OPEN },
		{ RESULT, 10, BATTLE, GO }, { RESULT, 11, GRID, GO }, { SCORE, 10, GRID, GO }, { SCORE, 20, RANK, OPEN },
		{ CHALLENGE, 200, RANK, OPEN }, { RANK, 100, NAME, OPEN }, { NAME, 10, 0, BACK }, { NAME, 20, 0, BACK },
		{ ANY, 5000, SHOP, OPEN }, { ANY, 999, 0, BACK } };
	/**
	 * start picks a table per mode: mode 0 uses table 0, mode 1 table 1, modes 2–3 table 2, modes
	 * 4–5 table 3. Only the first half of each row is read; each nonzero entry e becomes status id
	 * mode*1000+e, so mode 2 with e 10 gives 2010.
	 */
	static final int[][][] layouts = {
		{ { 10, 20, 30, 40, 13, 17, 21, 23 }, { 11, 21, 31, 0, 14, 18, 22, 0 }, { 12, 22, 0, 0, 15, 19, 0, 0 }, { 13, 23, 0, 0, 16, 20, 0, 0 } },
		{ { 10, 20, 30, 40, 50, 24, 27, 30, 33, 36 }, { 11, 21, 31, 41, 51, 25, 28, 31, 34, 37 }, { 12, 22, 32, 42, 52, 26, 29, 32, 35, 38 } },
		{ { 0, 20, 0, 50, 60, 70, 80, 0, 0, 39, 0, 40, 41, 42, 43, 0 }, { 0, 0, 0, 0, 62, 0, 0, 0, 0, 0, 0, 0, 44, 0, 0, 0 }, { 10, 21, 30, 0, 0, 0, 0, 90, 45, 46, 47, 0, 0, 0, 0, 48 },
			{ 0, 0, 0, 0, 63, 0, 0, 0, 0, 0, 0, 0, 49, 0, 0, 0 }, { 0, 22, 0, 51, 61, 71, 81, 0, 0, 50, 0, 51, 52, 53, 54, 0 } },
		{ { 0, 20, 0, 50, 60, 70, 80, 90, 0, 67, 0, 68, 69, 70, 71, 72 }, { 0, 0, 0, 0, 62, 0, 0, 0, 0, 0, 0, 0, 73, 0, 0, 0 }, { 10, 21, 30, 0, 0, 0, 0, 99, 74, 75, 76, 0, 0, 0, 0, 77 },
			{ 0, 0, 0, 0, 63, 0, 0, 0, 0, 0, 0, 0, 78, 0, 0, 0 }, { 0, 0, 0, 51, 61, 71, 81, 91, 0, 0, 0, 79, 80, 81, 82, 83 } } };
	BaseScene[] screens;
	LogoAnimation logo;
	ResultScreen pages;
	LevelSelectScene mastery;
	BattleScreen battle;
	NameEntryScreen nameEntry;
	long logoEnd;
	/**
	 * Built in layout order, which is also the order the records take in the save file.
	 */
	StatusRecord[] statuses;
	int[] modeOffsets = new int[6];
	/**
	 * Returned by getStatus when no record matches, so callers never get null.
	 */
	StatusRecord none = new StatusRecord();
	/**
	 * Per-stage bits indexed by world*10+level: bits 0–3 hold the star and bonus flags, 0x10 means
	 * unlocked and 0x20 means cleared.
	 */
	int[] stages = new int[100];
	int flagStage;
	int achievements;
	int nextScreen;
	int rewardPoints;
	int potionCount;
	int rightValue;
	int stageReward;
	int selectedLevel;
	int selectedMode;
	int selectedWorld;
	int levelIndex;
	int stageNumber;
	int maxStage = 5;
	int unlockedIndex;
	int rankMode;
	String userId = "";
	boolean inBattle;
	int adRotation;
	int profileSlot;
	int bestScore;
	int leakCount;
	int earlyBonusTotal;
	int killCount;
	int loadProgress;
	int loadDelay;
	public boolean purchased;
	boolean buying;
	/**
	 * The code of the last matched route; show reads it to choose the name screen's tab.
	 */
	int routeCode;

	/**
	 * Screens are built before any show, and statuses before load, since load reads into the
	 * existing records. A status is filled from resources only when loadGame succeeded and the
	 * branch for its id is found; otherwise it starts at zeros.
	 */
	final void start() {
		battle = new BattleScreen();
		nameEntry = new NameEntryScreen();
		screens = new BaseScene[] { logo = new LogoAnimation(), new TitleScreen(), pages = new ResultScreen(), new LevelSelectScreen(), new StageMapScreen(), new LevelGridScreen(), mastery = new LevelSelectScene(), battle,
			new OptionsScene(), new WaveCounterScreen(), new ResultDialogScreen(), null, new UpgradeScreen(), new IntroScene(), new FriendRankScreen(), nameEntry, new RewardScreen() };
		int n = 0;
		StatusRecord[] list = new StatusRecord[256];
		boolean loaded = BattleScreen.loadGame(1001);
		for (int mode = 0; mode < 6; mode++) {
			modeOffsets[mode] = n;
			int[][] table = layouts[mode < 2 ? mode : mode / 2 + 1];
			for (int row = 0; row < table.length; row++) {
				for (int col = 0; col < table[row].length / 2; col++) {
					if (table[row][col] == 0) continue;
					int id = mode * 1000 + (table[row][col] & 0xFFFF);
					boolean found = loaded && resources.selectBranch(id);
					list[n] = new StatusRecord();
					list[n++].init(id, found ? resources.getValue(1) : 0, found ? resources.getValue(2) : 0);
				}
			}
		}
		// Trims the 256-slot scratch array to the records actually made.
		statuses = Arrays.copyOf(list, n);
		load();
		if (stateId == LOGO) show(LOGO, false);
	}

	final void load() {
		if (recordStore.open("TD.chg", false)) {
			userId = recordStore.readString();
			recordStore.close();
		}
		// Opens stage 0 for a fresh profile; when a save exists, the stored flags read below
		// replace it.
		unlockStage(0);
		if (!recordStore.open("TD.sav", false)) {
			// Without a save, these two status records start with a count of one.
			getStatus(2010).setCountToOne();
			getStatus(3010).setCountToOne();
			return;
		}
		// Fields must be read in exactly the order save writes them. The currencies are stored
		// through divideIfExact and turned back with scaled.
		rewardPoints = CipherUtil.scaled(recordStore.readInt());
		potionCount = CipherUtil.scaled(recordStore.readInt());
		rightValue = CipherUtil.scaled(recordStore.readInt());
		achievements = recordStore.readInt();
		rankMode = recordStore.readInt();
		for (int i = 0; i < stages.length; i++) stages[i] = recordStore.readInt();
		for (int i = 0; i < statuses.length; i++) statuses[i].read(recordStore);
		recordStore.close();
	}

	final void save() {
		// Skipped until start has built statuses, so the file always holds the full record list
		// that load expects.
		if (statuses == null || !recordStore.open("TD.sav", true)) return;
		recordStore.writeInt(CipherUtil.divideIfExact(rewardPoints));
		recordStore.writeInt(CipherUtil.divideIfExact(potionCount));
		recordStore.writeInt(CipherUtil.divideIfExact(rightValue));
		recordStore.writeInt(achievements);
		recordStore.writeInt(rankMode);
		for (int i = 0; i < stages.length; i++) recordStore.writeInt(stages[i]);
		for (int i = 0; i < statuses.length; i++) statuses[i].write(recordStore);
		recordStore.close();
	}

	final void route(int code) {
		// Both sources are cleared first so a code is handled once; a code of 0 matches no route.
		nextScreen = 0;
		stepCount = 0;
		for (int i = 0; code != 0 && i < routes.length; i++) {
			int[] r = routes[i];
			if ((r[0] == stateId || r[0] == ANY) && r[1] == code) {
				routeCode = code;
				if (r[3] == ACT) {
					act(r[2], code);
				} else if (r[3] != BACK) {
					show(r[2], r[3] == OPEN);
				} else if (!stateStack.isEmpty()) {
					int from = stateId;
					close(activeScreen);
					popState();
					activeScreen = screens[stateId];
					if (stateId == BATTLE) GameClock.start();
					if (from == OPTIONS) mainScreen.saveGame();
				}
				return;
			}
		}
	}

	final void show(int to, boolean open) {
		int from = stateId;
		// In special (challenge) mode the result is shown on the score screen instead.
		if (to == RESULT && BattleScreen.isSpecialMode) to = SCORE;
		if (open) {
			pushState(to);
		} else {
			close(activeScreen);
			while (!stateStack.isEmpty()) close(screens[stateStack.pop()]);
			stateId = to;
		}
		activeScreen = screens[to];
		// Also runs when OPTIONS is opened over BATTLE, so the battle clock pauses until route
		// pops back.
		if (from == BATTLE) GameClock.stop();
		switch (to) {
		case LOGO:
			logo.setBounds(0, 0, 900, 600);
			logo.resetTimer();
			logoEnd = System.currentTimeMillis() + 2000;
			break;
		case PAGES:
			pages.imagePack = 14;
			pages.maxAttempts = 6;
			pages.attempts = 0;
			break;
		case MASTERY:
			mastery.setupStage(selectedMode);
			break;
		case GRID:
			BattleScreen.isSpecialMode = false;
			break;
		case OPTIONS:
			inBattle = from == BATTLE;
			break;
		case NAME:
			// Tab 0 when coming from RANK by code 998, 1 for code 100, 2 for anything else.
			nameEntry.tab = routeCode == 998 ? 0 : routeCode == 100 ? 1 : 2;
			nameEntry.dialogShown = false;
			break;
		case RESULT:
			((WaveCounterScreen) screens[RESULT]).phase = 0;
			((WaveCounterScreen) screens[RESULT]).shownCount = 0;
			((WaveCounterScreen) screens[RESULT]).lastShownCount = -1;
			break;
		case UNLOCK:
			((ResultDialogScreen) screens[UNLOCK]).phase = 0;
			break;
		case SCORE:
			((IntroScene) screens[SCORE]).phase = 0;
			break;
		case BATTLE:
			// For example, world 1 and level 3 give stage 13.
			stageNumber = selectedWorld * 10 + levelIndex;
			if (!battle.loadStage(stageNumber)) {
				// A stage that fails to load falls back to the grid, and returns here so BATTLE's
				// onEnter is not called.
				show(GRID, false);
				return;
			}
			battle.createHud();
			battle.prepareWave();
			GameClock.reset();
			GameClock.start();
			break;
		}
		activeScreen.onEnter();
	}

	final void act(int action, int code) {
		switch (action) {
		case BUY_ITEM:
			// Sets buying so that render watches TD.purchaseStatus for the result.
			TD.score = selectedLevel;
			TD.purchaseItem(selectedLevel);
			buying = true;
			break;
		case VIDEO:
			GameView.messageHandler.post(new ExitPromptRunnable(this));
			break;
		case BUY_STAR:
			buyStar();
			break;
		case KEYBOARD:
			GameView.showSoftKeyboard(nameEntry.playerName);
			break;
		case POPUP:
			mainScreen.goToScreen(code);
			break;
		case CHALLENGE_BATTLE:
			BattleScreen.isSpecialMode = true;
			BattleScreen.hasBonus = false;
			// Challenge battles always use level slot 5 of the selected world.
			levelIndex = 5;
			show(BATTLE, false);
			break;
		case BATTLE_END:
			// Code 201 is a win and 200 a loss.
			endBattle(code == 201);
			break;
		}
	}

	/** Mastery "go": a star on the selected card for nextCost of the currency; a locked card or too little currency is refused. */
	final void buyStar() {
		BaseScene card = mastery.selectedCard;
		StatusRecord rec = getStatus(card.params[2]);
		// A card with params[3] at 0, or a record already at its limit, is ignored.
		if (card.params[3] == 0 || rec.getCount() >= rec.getLimit()) return;
		if (rewardPoints < mastery.nextCost) {
			// Too little currency opens the shop over the mastery screen.
			show(SHOP, true);
			return;
		}
		rewardPoints -= mastery.nextCost;
		rec.advance();
		card.params[0] = rec.getCount();
		mastery.needsRefresh = true;
		save();
		// The status id splits into mode and cell: 3051 gives mode 3 and cell 51.
		int cell = rec.getValue() % 1000, mode = rec.getValue() / 1000;
		if (mode >= 2 && rec.getCount() == 1 && (cell == 10 || cell == 50 || cell == 51)) {
			// Only the first star on cells 10, 50 or 51 of mode 2 or higher shows the unlock
			// screen. Cell 10 gives index mode-2; cells 50 and 51 give 4+(mode-2)*2+cell-50, so
			// 3051 gives 7.
			unlockedIndex = cell == 10 ? mode - 2 : 4 + (mode - 2) * 2 + cell - 50;
			((ResultDialogScreen) screens[UNLOCK]).resultType = 1;
			show(UNLOCK, true);
		}
	}

	/** Win/loss bookkeeping: cleared mark, flags (0 for the bonus mode, 1..stars otherwise), next stage unlocked, reward. */
	final void endBattle(boolean won) {
		stageReward = 0;
		// A loss always reports rank 0.
		if (!won) battle.resultRank = 0;
		if (won && !BattleScreen.isSpecialMode) {
			int stage = stageNumber;
			// Bits are ORed in, so earlier results are kept. In bonus mode bit 0 is set; otherwise
			// (2<<rank)-2 sets bits 1..rank, so rank 3 gives 14 (bits 1–3) and rank 1 gives 2.
			stages[stage] |= 0x20 | (BattleScreen.hasBonus ? 1 : (2 << battle.resultRank) - 2);
			// Slots 0–4 open the next slot; slot 5 and up jump 5 ahead, so 4 opens 5 and 5 opens
			// 10.
			int next = stage % 10 < 5 ? stage + 1 : stage + 5;
			if (next < stages.length) unlockStage(next);
			// 50 per star, so 3 stars give 150.
			stageReward = 50 * battle.resultRank;
			rewardPoints += CipherUtil.scaled(stageReward);
			save();
		}
		// Pushed over the battle, so show also stops the clock.
		show(RESULT, true);
	}

	final void close(BaseScene s) {
		if (s == null) return;
		s.clearChildren();
		s.onExit();
	}

	public final void render(GameCanvas g) {
		// Screens and saved data are built lazily on the first frame.
		if (screens == null) start();
		// Any nonzero status ends the wait; only status 1 credits TD.getDelay for the chosen item
		// and saves.
		if (buying && TD.purchaseStatus != 0) {
			buying = false;
			if (TD.purchaseStatus == 1) {
				rewardPoints += CipherUtil.scaled(TD.getDelay(selectedLevel));
				save();
			}
		}
		// A code set in nextScreen takes precedence over the step counter.
		route(nextScreen != 0 ? nextScreen : stepCount);
		tickState();
		// After 2 seconds of logo, code 1 routes to TITLE on the next frame.
		if (stateId == LOGO && System.currentTimeMillis() > logoEnd) nextScreen = 1;
		// Result, score and challenge screens draw over the battle or grid beneath them.
		if (stateId == RESULT || stateId == SCORE) battle.draw(g);
		if (stateId == CHALLENGE) screens[GRID].draw(g);
		if (stateId == BATTLE) {
			battle.update(g);
		} else if (activeScreen != null) {
			activeScreen.draw(g);
		}
	}

	public void draw(Canvas canvas) {
	}

	@Override
	public boolean onPress(int x, int y) {
		return activeScreen != null && activeScreen.onPress(x, y);
	}

	@Override
	public boolean onRelease(int x, int y) {
		return activeScreen != null && activeScreen.onRelease(x, y);
	}

	@Override
	public boolean onDrag(int x, int y) {
		return activeScreen != null && activeScreen.onDrag(x, y);
	}

	final StatusRecord getStatus(int id) {
		// A linear search by id; before start has run it finds nothing and returns none.
		for (int i = 0; statuses != null && i < statuses.length; i++) {
			if (statuses[i].getValue() == id) return statuses[i];
		}
		return none;
	}

	final boolean isCleared(int stage) {
		return (stages[stage] & 0x20) != 0;
	}

	final boolean isUnlocked(int stage) {
		return (stages[stage] & 0x10) != 0;
	}

	final void unlockStage(int stage) {
		stages[stage] |= 0x10;
	}

	final void setFlag(int stage) {
		flagStage = stage;
	}

	final boolean hasFlag(int flag) {
		// Tests bit flag of the stage chosen earlier by setFlag.
		return (stages[flagStage] >> flag & 1) != 0;
	}

	final int countFlags(int stage) {
		// Counts only the low four bits: 0x2E gives 3.
		return Integer.bitCount(stages[stage] & 15);
	}

	final boolean hasAchievement(int id) {
		return (achievements >> id & 1) != 0;
	}

	final void grantAchievement(int id, boolean on) {
		int bits = on ? achievements | 1 << id : achievements & ~(1 << id);
		// Saves only when a bit actually changes.
		if (bits != achievements) {
			achievements = bits;
			save();
		}
	}

	final void recordKill(Creep creep) {
		killCount++;
	}

	static boolean canShowAd() {
		return UnityAds.canShow() || Chartboost.hasRewardedVideo("IAP Store");
	}

	final void showRewardedAd() {
		GameView.messageHandler.post(new RewardAdRunnable(this));
	}

	public void grantVideoReward() {
		// Adds one potion in its scaled form and saves at once.
		potionCount += CipherUtil.scaled(1);
		save();
	}

	public void refresh() {
		save();
	}
}
