/*
 * Plays battles end to end through the real activity under Robolectric, with GameHost supplying
 * the surface, taps and waiting. Each test starts the game, grants bought mastery records, then
 * jumps to a stage by setting world, level and state GRID and routing code 10 into BATTLE. Towers
 * are built by tapping a spot and then the menu button with the wanted action id, and HUD buttons
 * are found by action id. Results are checked through gold, lives and StageScreen's saved flags,
 * all read through CipherUtil.divideIfExact where the value is stored scaled.
 */
package velnerel.game.td_r_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import velnerel.lib.GameView;

/** Battles played through the real activity: taps on spots, menus and the HUD, in design coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	// Build spots of the world 0 map with one path, and a point on that path.
	static final int MID_X = 450, MID_Y = 310, LEFT_X = 160, LEFT_Y = 400, BOTTOM_X = 450, BOTTOM_Y = 490, RIGHT_X = 770, RIGHT_Y = 160;
	private GameHost host;
	private StageScreen game;
	private BattleScreen battle;

	@After
	public void stopGame() {
		if (host != null) {
			host.stop();
		}
	}

	/** Starts the game, gives the profile what the mastery screen sells, and picks a stage on the grid (normal mode). */
	private void enter(int stage, int... bought) {
		start(bought);
		pick(stage);
	}

	private void pick(int stage) {
		// Forcing state GRID with code 10 makes route match {GRID, 10, BATTLE, GO}; the wait ends
		// once the HUD has at least 7 buttons.
		game.selectedWorld = stage / 10;
		game.levelIndex = stage % 10;
		BattleScreen.hasBonus = false;
		BattleScreen.isSpecialMode = false;
		game.stateId = StageScreen.GRID;
		game.nextScreen = 10;
		host.until(() -> game.stateId == StageScreen.BATTLE && battle.uiGroup.children.size() >= 7, 5000);
	}

	private void start(int... bought) {
		// The 2.5 seconds cover the 2-second logo, so the title is up before anything is set.
		host = new GameHost(1).start();
		host.run(2500);
		game = BaseScene.gameData;
		battle = game.battle;
		for (int id : bought) {
			// Each id gets a count of one, as a first mastery star would.
			game.getStatus(id).setCountToOne();
		}
	}

	private int gold() {
		return CipherUtil.divideIfExact(battle.gold);
	}

	private AnimatedButton button(int action) {
		// Returns null when no HUD button carries that action id.
		for (Object child : battle.uiGroup.children.toArray()) {
			AnimatedButton b = (AnimatedButton) child;
			if (b.handler != null && b.handler.actionId == action) {
				return b;
			}
		}
		return null;
	}

	private void press(int action) {
		// Waits until the button exists and has stopped sliding, so the tap lands on it.
		host.until(() -> button(action) != null && !button(action).sliding, 3000);
		AnimatedButton b = button(action);
		host.tap(b);
	}

	private Tower towerAt(int x, int y) {
		// Every child of the battle is taken as a Tower and matched by its pivot point.
		for (Object child : battle.children.toArray()) {
			Tower t = (Tower) child;
			if (t.pivotX == x && t.pivotY == y) {
				return t;
			}
		}
		return null;
	}

	/** Taps a spot or tower and picks an entry of the menu that fans out around it. */
	private void menu(int x, int y, int action) {
		// Waits until the tower at the spot is in state 0 or 6 before tapping.
		host.until(() -> towerAt(x, y).towerState == 0 || towerAt(x, y).towerState == 6, 8000);
		host.tap(x, y);
		press(action);
	}

	private int count(Class<?> kind) {
		int n = 0;
		for (Object o : battle.actors.toArray()) {
			// Counts actors of the given class whose state is 6 or below.
			n += kind.isInstance(o) && ((Creep) o).state <= 6 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aStageIsWonWithTowersAnUpgradeAndASpellAndTheNextStageOpens() {
		enter(0, 1010);
		assertNotEquals(null, battle.stageData.getPicture());
		menu(MID_X, MID_Y, 10);
		menu(RIGHT_X, RIGHT_Y, 11);
		// Starting gold of 250 minus builds costing 70 and 90.
		assertEquals(250 - 70 - 90, gold());
		press(6);
		// Two presses of button 1 cycle the speed from 1 through 2 to 4.
		press(1);
		press(1);
		assertEquals(4, GameClock.speedFactor);
		// The quake is cast only once creeps are out, on the path at (450, 400).
		host.until(() -> BattleScreen.actorCount > 0, 5000);
		press(3);
		host.tap(450, 400);
		assertTrue("the quake is cooling down", button(3).dirty);
		host.until(() -> gold() >= 60, 30000);
		menu(MID_X, MID_Y, 100);
		assertEquals(2, towerAt(MID_X, MID_Y).level);
		// 70+90 for the builds plus 60 for the upgrade gives 220.
		assertEquals(70 + 90 + 60, CipherUtil.divideIfExact(battle.spentGold));
		host.until(() -> game.stateId == StageScreen.RESULT, 90000);
		assertTrue("won", battle.resultRank > 0);
		assertTrue(game.isCleared(0));
		host.stop();
		// A fresh host reloads the save, so unlocked and cleared flags must survive.
		host = new GameHost(1).start();
		assertTrue("the next stage stays open after a restart", BaseScene.gameData.isUnlocked(1));
		assertTrue(BaseScene.gameData.isCleared(0));
	}

	@Test
	public void creepsThatReachTheEndCostLivesUntilTheStageIsLost() {
		enter(0);
		press(6);
		press(1);
		press(1);
		// With no towers, creeps leak until all lives are gone.
		host.until(() -> game.leakCount > 0, 30000);
		assertTrue(CipherUtil.divideIfExact(battle.lives) < 10);
		host.until(() -> game.stateId == StageScreen.RESULT, 60000);
		assertEquals(0, battle.lives);
		assertEquals(0, battle.resultRank);
		assertFalse(game.isCleared(0));
	}

	@Test
	public void aTowerIsRefusedWithoutGoldThenBuiltUpgradedBranchedAimedAndSold() {
		enter(0, 2050);
		battle.gold = CipherUtil.scaled(50);
		// 50 is below the 70 build cost, so the spot stays empty with tier -1 and the gold is
		// unchanged.
		menu(MID_X, MID_Y, 10);
		assertEquals(-1, towerAt(MID_X, MID_Y).tier);
		assertEquals(50, gold());
		battle.gold = CipherUtil.scaled(1000);
		menu(MID_X, MID_Y, 10);
		host.until(() -> towerAt(MID_X, MID_Y) instanceof MultiShotTower, 2000);
		host.until(() -> towerAt(MID_X, MID_Y).towerState == 6, 8000);
		host.run(2000);
		assertTrue("with nothing in range the tower stays ready to fire", towerAt(MID_X, MID_Y).nextFireTime <= GameClock.elapsedTime());
		menu(MID_X, MID_Y, 100);
		menu(MID_X, MID_Y, 100);
		assertEquals(3, towerAt(MID_X, MID_Y).level);
		// Two upgrades cost 60 and 90, leaving 1000-70-60-90 = 780.
		assertEquals(1000 - 70 - 60 - 90, gold());
		menu(MID_X, MID_Y, 200);
		host.until(() -> towerAt(MID_X, MID_Y) instanceof TowerPlacer, 2000);
		assertEquals(1000 - 70 - 60 - 90 - 150, gold());
		menu(MID_X, MID_Y, 1001);
		assertEquals(1, towerAt(MID_X, MID_Y).targetMode);
		menu(MID_X, MID_Y, 110);
		host.until(() -> towerAt(MID_X, MID_Y).tier == -1, 2000);
		// Selling refunds half of the 370 spent: 1000-370+185 = 815.
		assertEquals(1000 - 370 + 370 / 2, gold());
	}

	@Test
	public void barracksSoldiersMoveToARallyPointInsideTheRangeAndTheShrineCallsItsHero() {
		enter(0, 4010, 5010, 5050);
		menu(LEFT_X, LEFT_Y, 12);
		host.until(() -> count(ChainTower.class) == 2, 15000);
		Tower barracks = towerAt(LEFT_X, LEFT_Y);
		menu(LEFT_X, LEFT_Y, 102);
		// A tap at (700, 400) leaves the rally point 80 to the right of the barracks, while the
		// tap at (250, 380) moves it there.
		host.tap(700, 400);
		assertEquals(barracks.pivotX, barracks.rallyX - 80);
		menu(LEFT_X, LEFT_Y, 102);
		host.tap(250, 380);
		assertEquals(250, barracks.rallyX);
		assertEquals(380, barracks.rallyY);
		menu(BOTTOM_X, BOTTOM_Y, 13);
		host.until(() -> count(ArcherTower.class) == 1, 15000);
		battle.gold = CipherUtil.scaled(1000);
		menu(BOTTOM_X, BOTTOM_Y, 100);
		menu(BOTTOM_X, BOTTOM_Y, 100);
		menu(BOTTOM_X, BOTTOM_Y, 200);
		// After two upgrades and branch 200, the shrine has one SkillUnit beside its archer.
		host.until(() -> count(SkillUnit.class) == 1 && count(ArcherTower.class) == 1, 15000);
	}

	@Test
	public void theChallengeIsSetUpPlayedAndItsScoreSaved() {
		start();
		game.selectedWorld = 0;
		game.stateId = StageScreen.GRID;
		// Code 400 from GRID opens CHALLENGE, whose eighth child is the start button.
		game.nextScreen = 400;
		host.until(() -> game.activeScreen instanceof UpgradeScreen && game.activeScreen.children.size() > 8, 3000);
		UpgradeScreen setup = (UpgradeScreen) game.activeScreen;
		BaseScene start = (BaseScene) setup.children.get(8);
		host.tap(start);
		host.until(() -> game.stateId == StageScreen.BATTLE && battle.uiGroup.children.size() >= 7, 5000);
		assertTrue(BattleScreen.isSpecialMode);
		assertEquals(300, gold());
		press(6);
		press(1);
		press(1);
		// In special mode the result shows on the score screen, as show redirects it.
		host.until(() -> game.stateId == StageScreen.SCORE, 90000);
		assertTrue(battle.totalScore > 0);
		assertEquals(battle.totalScore, BattleScreen.createProfile().amount);
	}

	@Test
	public void theBonusBoxDropsInIsTappedAndKilledAndGrantsItsSkill() {
		enter(0);
		// A chance of 100 makes the bonus box appear.
		battle.bonusCreepChance = 100;
		menu(MID_X, MID_Y, 10);
		// The box walks on once it lands; a first-level archer may not kill it before it leaves range.
		menu(MID_X, MID_Y, 100);
		press(6);
		host.until(() -> battle.bonusCreep != null && battle.bonusCreep.state <= 4, 15000);
		// The game thread places the landed box on its path when it next draws it.
		host.run(100);
		Charger box = battle.bonusCreep;
		host.tap(box.posX, box.posY);
		assertTrue("the tapped box is marked for the towers", box.marked);
		host.until(() -> BattleScreen.activeSkill > 0, 40000);
		assertEquals(null, battle.bonusCreep);
	}

	@Test
	public void pauseStopsTheClockUntilTheOptionsCloseAndSpeedCyclesOneTwoFour() {
		enter(0, 1010);
		press(6);
		press(1);
		// Speed cycles 1, 2, 4 and back to 1.
		assertEquals(2, GameClock.speedFactor);
		press(1);
		press(1);
		assertEquals(1, GameClock.speedFactor);
		press(0);
		host.until(() -> game.stateId == StageScreen.OPTIONS && game.activeScreen.children.size() > 2, 3000);
		long stopped = GameClock.elapsedTime();
		host.run(1000);
		// Opening options stops the clock, and the back button (999) starts it again.
		assertEquals(stopped, GameClock.elapsedTime());
		for (Object child : game.activeScreen.children.toArray()) {
			BaseScene b = (BaseScene) child;
			if (b.handler != null && b.handler.actionId == 999) {
				host.tap(b);
			}
		}
		host.until(() -> game.stateId == StageScreen.BATTLE, 3000);
		host.run(500);
		assertTrue(GameClock.elapsedTime() > stopped + 300);
	}

	@Test
	public void theItemSpellUsesAPotionAndEachSpellWaitsForItsCooldown() {
		start(1010);
		game.potionCount = CipherUtil.scaled(2);
		pick(0);
		press(6);
		host.until(() -> !button(7).dirty, 3000);
		press(7);
		// The item button uses one of the two potions.
		assertEquals(1, CipherUtil.divideIfExact(game.potionCount));
		assertTrue("the item waits for its cooldown", button(7).dirty);
		press(3);
		host.tap(600, 100);
		// A tap off the path leaves the quake aiming (slot 1); a tap on the path casts it, and
		// while it cools down a press doesn't aim again.
		assertEquals("a quake is aimed on the path only", 1, battle.pendingSlot);
		host.tap(450, 400);
		assertEquals(0, battle.pendingSlot);
		press(3);
		assertEquals("no second quake while cooling down", 0, battle.pendingSlot);
	}

	@Test
	public void armourTakesOffDamageBeforeCritsDoubleIt() {
		enter(0);
		Creep creep = new Scout();
		creep.battle = battle;
		creep.health = creep.maxHealth = 100;
		creep.armorPhys = 3;
		creep.armorMagic = 5;
		creep.takeDamage(1, 10, false);
		// Type 1 takes 3 armour off 10, leaving 7; type 2 crit takes 5 off 10 and doubles the rest
		// to 10.
		assertEquals(93, creep.health);
		creep.takeDamage(2, 10, true);
		assertEquals(83, creep.health);
		creep.takeDamage(3, 4, false);
		assertEquals("a blocked hit still deals 1", 82, creep.health);
		creep.takeDamage(1, 2, true, true);
		assertEquals(78, creep.health);
	}

	@Test
	public void anAreaHitGivesEachCreepTheSameBonusAndARootedCreepWalksOnWhenTheRootEnds() throws Exception {
		enter(0);
		// The activity is paused so only this test moves the creeps, with the clock started by
		// hand.
		host.controller.pause();
		GameClock.start();
		Creep[] creeps = new Creep[3];
		for (int i = 0; i < creeps.length; i++) {
			creeps[i] = battle.spawnCreep(1, 0, null, false);
			creeps[i].health = creeps[i].maxHealth = 100;
			creeps[i].posX = 300;
			creeps[i].posY = 300;
		}
		assertEquals(3, battle.damageArea(1, 300, 300, 50, 10, 5, true, false));
		for (Creep creep : creeps) {
			// Each creep takes 10 plus the bonus of 5, so 100 falls to 85.
			assertEquals(85, creep.health);
		}
		Creep walker = creeps[0];
		walker.root(100);
		// The 100 ms root has ended by the next update, which clears paused.
		Thread.sleep(200);
		walker.update();
		assertFalse("the clock runs again once the root ends", walker.paused);
		host.controller.resume();
	}

	/** The unit a summoning tower calls, as the tower calls it, set to leave. */
	private Creep leaving(ArcherSummonTower tower) {
		tower.setup();
		tower.spawnSummon();
		Creep unit = (Creep) battle.actors.get(battle.actors.size() - 1);
		// State 9 is the leaving state the test waits on.
		unit.state = 9;
		return unit;
	}

	@Test
	public void upgradedSummonsLeaveWithTheirUpgradedClipAndExplodeOnce() throws Exception {
		enter(0, 4080, 4081);
		host.controller.pause();
		GameClock.start();
		Creep mage = leaving(new MageSummonTower(battle));
		mage.draw(GameView.canvas);
		assertEquals("the upgraded exit clip", 8, mage.image.animId);

		Creep archer = leaving(new ArcherSummonTower(battle));
		int effects = battle.pendingEntries.size();
		// Draws up to 200 frames, 20 ms apart, until the archer unit leaves state 9.
		for (int i = 0; i < 200 && archer.state == 9; i++) {
			archer.draw(GameView.canvas);
			Thread.sleep(20);
		}
		assertEquals("one explosion as the exit reaches frame 5", effects + 1, battle.pendingEntries.size());
		host.controller.resume();
	}

	@Test
	public void starsFollowTheLivesLeftAndAnEarlyWavePaysForTheTimeSaved() {
		enter(0);
		press(6);
		// Waits for the first wave to be queued with more than 3 seconds left, so an early call
		// pays a bonus.
		host.until(() -> battle.waveWaiting && battle.currentWave == 0 && battle.nextWaveTime > GameClock.elapsedTime() + 3000, 15000);
		int before = gold();
		long left = 0;
		for (int i = 0; i < 5 && battle.waveWaiting; i++) {
			host.until(() -> button(6) != null && !button(6).sliding, 3000);
			left = battle.nextWaveTime - GameClock.elapsedTime();
			press(6);
		}
		int bonus = gold() - before;
		// The bonus is about one gold per 500 ms saved; with 4000 ms left it falls between 4 and
		// 8.
		assertTrue(bonus > 0 && bonus <= left / 500 && bonus >= (left - 2000) / 500);
		battle.lives = CipherUtil.scaled(6);
		// Six lives left out of ten, with every wave spawned and no actors, end the stage.
		BattleScreen.allWavesSpawned = true;
		BattleScreen.actorCount = 0;
		host.until(() -> game.stateId == StageScreen.RESULT, 3000);
		assertEquals("more than half the lives give two stars", 2, battle.resultRank);
	}

	@Test
	public void theFourBranchTowersShootTheirOwnProjectilesAndClearTheStage() {
		enter(0, 2050, 2051, 3050, 3051);
		battle.gold = CipherUtil.scaled(5000);
		// Each row is {x, y, build action, branch action}, covering all four build spots.
		int[][] builds = { { MID_X, MID_Y, 10, 200 }, { LEFT_X, LEFT_Y, 10, 201 }, { BOTTOM_X, BOTTOM_Y, 11, 200 }, { RIGHT_X, RIGHT_Y, 11, 201 } };
		for (int[] b : builds) {
			menu(b[0], b[1], b[2]);
			menu(b[0], b[1], 100);
			menu(b[0], b[1], 100);
			menu(b[0], b[1], b[3]);
		}
		for (int[] b : builds) {
			host.until(() -> towerAt(b[0], b[1]) instanceof TowerPlacer, 3000);
		}
		press(6);
		press(1);
		press(1);
		host.until(() -> game.stateId == StageScreen.RESULT, 90000);
		assertTrue("won", battle.resultRank > 0);
	}
}
