/*
 * Runs one tower-defence battle. loadStage clears all state, reads the stage's waves, prices,
 * cooldowns and saved towers through the shared resources reader, and turns the map's anchors into
 * build spots; createHud then adds the seven fixed buttons. Each frame, update calls draw, which
 * applies queued place, sell and upgrade actions, removes dead and leaked creeps, draws actors in
 * depth order, menus, HUD and skill banners; update then spawns creeps on the wave clock and
 * decides defeat or victory. Input reaches the class through onPress, onDrag and setLayer, which
 * mostly set dirty, pendingSlot, pendingAction or the pending unit fields for the next draw or
 * update to act on. Static fields hold the selection, menu phase and skill state that other
 * classes share.
 */
package velnerel.game.td_r_google;

import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimData;
import velnerel.lib.anim.AnimLoader;
import velnerel.lib.anim.AnimationPlayer;
import velnerel.lib.anim.Point;

// Gold, lives and item counts are kept encoded through CipherUtil.
public final class BattleScreen extends ChildContainer {
	/**
	 * Index of the next entry of the current wave for update to spawn. startNextWave resets it to
	 * 0, and finishedSpawns takes its value once the wave's last entry has spawned.
	 */
	static int spawnIndex;
	static int finishedSpawns;
	static int skillIndex;
	/**
	 * Unit whose circular menu is open or being built. draw builds menus only while it is
	 * non-null, and an unforced closeMenu clears it.
	 */
	public static Tower selectedUnit;
	/**
	 * Set by input handlers to request a menu close. The next draw's closeMenu(false) sees it,
	 * removes the menu buttons, deselects the unit and clears the flag.
	 */
	static boolean dirty = false;
	/**
	 * Frame counter for building a menu: at 1 draw fills entryList, and each later frame
	 * increments it while animateMenu fans the icons out, until selectOption resets it to 0.
	 */
	static int phaseStep = 0;
	/**
	 * When set, status bonuses, branch flags, early-wave totals and potion use are skipped, every
	 * build slot, branch and skill is unlocked in loadStage, locked menu entries show as usable,
	 * the item button is disabled and id 0 in setLayer does nothing.
	 */
	public static boolean cheatMode = false;
	static boolean hasBonus = false;
	static boolean isSpecialMode = false;
	/**
	 * Special-mode settings: loadStage takes index 0 as lives, 1 as gold and 2 as the potion
	 * count, and the decoded value at index 12 plus 8 selects the entry copied into
	 * creepStatPercents[0]; saveResults reads indices 3 to 8 and 13 for the score.
	 */
	static int[] statTable = new int[16];
	/**
	 * Per-slot percentages filled by loadStage, all four from branch 2 of the stage data when
	 * hasBonus is set, or only slot 0 in special mode.
	 */
	static int[] creepStatPercents = new int[4];
	static int pickCount = 0;
	/**
	 * Set by update once the last wave has no entries left to spawn; together with actorCount
	 * reaching 0 it ends the battle as a win.
	 */
	static boolean allWavesSpawned = false;
	/**
	 * Number of enemy creeps alive: spawnCreep and the bonus creep in startNextWave raise it,
	 * removeActor lowers it, and update treats zero with allWavesSpawned as victory.
	 */
	public static int actorCount = 0;
	static int bonusValue = 0;
	/**
	 * Effect shown in the skill banner, taken from skillIndex when the bonus creep dies; 0 means
	 * none, and while it is non-zero startNextWave spawns no new bonus creep.
	 */
	static int activeSkill = 0;
	/**
	 * Length in milliseconds of the banner's countdown bar for the current activeSkill, set per
	 * skill in draw, for example 30000 for skill 1.
	 */
	static int skillDelayMs = 10000;
	/**
	 * Clock time at which the banner bar empties, set to now plus skillDelayMs once the banner has
	 * slid in.
	 */
	static long skillEndTime = 0L;
	public static int phaseMode = 0;
	public static long menuOpenTime = 0L;
	static boolean skipFlag = false;
	static int armorReduction = 0;
	/**
	 * Clock time the first wave started; saveResults turns the time since then into whole seconds
	 * for the score.
	 */
	long startTime;
	StageData stageData;
	/**
	 * Number of TargetingSpell entries to keep on the paths. It is fixed at the first wave from
	 * status values 12 and 31, and startNextWave tops spawnedCount up to it before every wave.
	 */
	int startUnits;
	/**
	 * Cap for lives: loadStage adds status 11 to it, the heal between waves stops at it, and the
	 * result rank compares against it.
	 */
	int maxLives;
	/**
	 * Four skill scenes indexed by slot. Slots 0 to 2 belong to the skill buttons (uiGroup
	 * children 2 to 4) and slot 3 to the item button; cooldowns, slotValues and slotEnabled use
	 * the same index.
	 */
	SceneBase[] skillScenes;
	int buildCount;
	int skillUseCount;
	int upgradeCount;
	/**
	 * One bit per upgrade branch type built, bit number = stage, so types 10 to 17 set bits 0 to
	 * 7; countFlags counts them for achievement 23.
	 */
	int flagMask;
	long skillAnimStart;
	/**
	 * draw subtracts scaled leak damage from it and decodes it with divideIfExact for the HUD;
	 * update ends the battle as a loss once it is 0 or below.
	 */
	int lives;
	/**
	 * Number of enemy routes; random routes for scouts and the bonus creep are drawn below it.
	 */
	int pathCount;
	int stageParam;
	int stageId;
	int gold;
	int totalWavesCount;
	/**
	 * Index of the wave in progress, -1 before the first wave; startNextWave uses -1 to record
	 * startTime and reset cooldowns, and canUseSkill refuses every skill until it is 0 or more.
	 */
	int currentWave;
	public AnimData mapLayout = null;
	/**
	 * HUD and menu buttons. The first uiStart children are the fixed buttons from createHud, and
	 * every later child belongs to the open unit menu.
	 */
	ChildContainer uiGroup = new ChildContainer();
	/**
	 * Number of tier 3 units placed: createUnit raises it for type 3, selling types 3, 16 or 17
	 * lowers it, and while it is above zero the build menu greys out slot 3 and updateLocks keeps
	 * that button locked.
	 */
	int unitsPlaced = 0;
	/**
	 * Which skill slots may be used at all; slot 3 follows the remaining potion count.
	 */
	boolean[] slotEnabled = new boolean[4];
	boolean[] slotUnlocked = new boolean[4];
	boolean[] specialUnlocked = new boolean[8];
	/**
	 * Prices in plain gold, indexed by build slot and by tier * 2 + branch; they are scaled before
	 * being subtracted from gold.
	 */
	int[] unitCosts = new int[4];
	int[] upgradeCosts = new int[8];
	/**
	 * Count of fixed HUD buttons in uiGroup, set to 7 by createHud; closeMenu, updateLocks and
	 * draw treat children from this index on as menu buttons.
	 */
	int uiStart = 0;
	AnimationPlayer portrait = null;
	int bonusCreepChance = 0;
	int bonusCreepHealth = 0;
	int bruteHealth = 0;
	int totalEntries = 0;
	int specialPotionCount = 0;
	final int gridSize = 32;
	final int fullPercent = 100;
	/**
	 * One Lookup per wave built in loadStage, holding spawn times, types and paths plus the
	 * distinct types and paths for the preview.
	 */
	Lookup[] waves = null;
	/**
	 * Clock time each wave started; update measures the wave's spawn times against it.
	 */
	long[] waveStartTimes = null;
	/**
	 * Time at which update starts the next wave by itself while waveWaiting is set; the wave
	 * button shows the seconds left, and an early start pays one gold per 500 ms remaining.
	 */
	long nextWaveTime = 0L;
	/**
	 * Wave start requested by the timer (1) or by the wave button (2, an early start); update runs
	 * startNextWave with it and clears it.
	 */
	int pendingAction = 0;
	/**
	 * Set by an early start and cleared at the end of the next draw's actor loop, so it lasts
	 * exactly one pass.
	 */
	boolean calledEarly = false;
	boolean healDisabled = false;
	/**
	 * Number of TargetingSpell entries alive; startNextWave adds them and draw subtracts one when
	 * an entry reaches state 2.
	 */
	int spawnedCount = 0;
	/**
	 * The live bonus creep (kind 777), or null; its death applies skillIndex as activeSkill, and
	 * while it is set no other bonus creep spawns.
	 */
	Charger bonusCreep = null;
	GameImage waveInfoImage = null;
	int markerCount = 0;
	/**
	 * Positions of the next wave's spawn markers, one per distinct path, at most five, filled by
	 * prepareWave.
	 */
	int[] markerX = new int[5];
	int[] markerY = new int[5];
	/**
	 * True between waves: prepareWave sets it and startNextWave clears it. While set, draw shows
	 * the wave banner and markers and the wave button is enabled.
	 */
	boolean waveWaiting = false;
	long bannerStart = 0L;
	double[] distanceTable = null;
	int[][][] rankTable = null;
	int spentGold = 0;
	int bonusGold = 0;
	/**
	 * Units that setLayer has already paid for and marked; draw applies the matching change and
	 * sets the field back to null.
	 */
	public Tower pendingPlace = null;
	public Tower pendingSell = null;
	public Tower pendingUpgrade = null;
	int menuIndex = 0;
	int menuCount = 0;
	/**
	 * Step of the skill banner animation: 0 records the start, 1 slides it in, 2 runs the
	 * countdown bar, 3 slides it out.
	 */
	int skillAnimStep = 0;
	/**
	 * One-based slot of the skill being aimed, or 0. Slots 1 and 2 wait for a drag target, while
	 * slot 3 and the item fire at once.
	 */
	int pendingSlot = 0;
	/**
	 * Skill cooldowns in milliseconds per slot, read from stage branch 200 in seconds less the
	 * status bonuses.
	 */
	int[] cooldowns = new int[4];
	int[] slotValues = new int[4];
	int extraTime = 0;
	/**
	 * Everything drawn on the field, re-sorted by y every frame. The z of an entry decides how
	 * draw handles it: 1 unit entries, 2 allied summons, 3 enemy creeps, other values timed
	 * effects and markers.
	 */
	ArrayList<TimedSprite> actors = new ArrayList<TimedSprite>();
	/**
	 * Short-lived floating effects (z 100) drawn after the actors; their depth picks the
	 * animation.
	 */
	ArrayList<TimedSprite> pendingEntries = new ArrayList<TimedSprite>();
	int menuOffsetY = 0;
	int startAngle = 0;
	int menuRadius = 100;
	/**
	 * Time in milliseconds for a menu to fan out.
	 */
	int moveDuration = 300;
	/**
	 * Action order of the upgrade menu below level 3, without and with autoFire; draw turns the
	 * values into setLayer ids 100, 110 and 102.
	 */
	int[][] tierTableA = new int[][] {{0, 1}, {0, 2, 1}};
	int[][] tierTableB = new int[][] {{0, 1, 2}, {0, 1, 10, 2}};
	/**
	 * Offsets of the price digits from an icon's corner, indexed by the entry's frame index (0 for
	 * build entries, 1 for the others).
	 */
	int[] iconOffsetX = new int[] {40, 36};
	int[] iconOffsetY = new int[] {55, 48};
	/**
	 * Angle between menu entries in the units Geometry.headingCos takes; draw sets it to 50 before
	 * each menu is built.
	 */
	int angleStep = 0;
	/**
	 * Menu entries waiting for animateMenu. Each PathNode uses left as frame icon, top as symbol
	 * icon, right as price and bottom as the setLayer id; active means greyed out and done means
	 * locked.
	 */
	ArrayList<PathNode> entryList = new ArrayList<PathNode>();
	int spareC = 0;
	boolean resultSaved = false;
	int resultRank = 0;
	int totalScore = 0;
	/**
	 * Five score parts that saveResults sums in special mode.
	 */
	int[] scoreParts = new int[10];
	/**
	 * Allied summon pressed last; draw shows its attack range, and every drag clears it.
	 */
	Creep hoveredActor = null;
	/**
	 * Enemy creep marked by the last press on it.
	 */
	Creep selectedActor = null;
	int[] speedSteps = new int[] {1, 2, 4};

	public BattleScreen() {
		this.clipChildren = false;
	}

	/**
	 * Builds the unit for a type id (0 to 3 base towers, 10 to 13 TowerPlacer, 14 to 17 summon and
	 * hero upgrades) and appends it as the last child, with a depth entry so it sorts among the
	 * creeps. A branch other than -1 marks an upgrade: stage becomes type - 10 (15 gives 5) and
	 * that bit is set in flagMask. Unknown types return null and add nothing.
	 */
	private Tower createUnit(int type, int x, int y, int cellX, int cellY, int branch, int invested) {
		Tower unit = null;
		switch (type) {
		case 0:
			unit = new MultiShotTower(this);
			break;
		case 1:
			unit = new BoltTower(this);
			break;
		case 2:
			unit = new SummonTower(this);
			break;
		case 3:
			unit = new KnightShrine(this);
			++this.unitsPlaced;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			unit = new TowerPlacer(this);
			break;
		case 14:
			unit = new ArcherSummonTower(this);
			break;
		case 15:
			unit = new MageSummonTower(this);
			break;
		case 16:
			unit = new HeroStage(this);
			break;
		case 17:
			unit = new AdvancedHeroStage(this);
			break;
		default:
			break;
		}

		if (unit != null) {
			// Only base towers start at level 1; types 10 and up keep the level their constructor
			// gives.
			if (type < 10) {
				unit.level = 1;
			}

			if (branch != -1) {
				unit.stage = type - 10;
				this.addFlag(unit);
				// All of bits 0 to 7 set means each of the eight branch types has been built at
				// least once.
				if (this.countFlags() >= 8) {
					gameData.grantAchievement(23, true);
				}
			}

			unit.investedGold = invested;
			unit.place(x, y, -1, cellX, cellY, type);
			this.addChild(unit);
			TimedSprite sprite = new TimedSprite();
			// The entry sits 30 px below the pivot so sortByDepth orders the unit by its base;
			// draw's case 1 draws the unit through entry.target.
			sprite.place(0, unit.pivotY + 30, 1, 0, 0);
			sprite.target = unit;
			this.addEntry(sprite);
			applyUnitStats(unit, type);
		}
		return unit;
	}

	/**
	 * Same as createUnit but inserts the unit at child index slot, which pushes the unit already
	 * there to slot + 1; callers remove that index afterwards to finish the swap.
	 */
	private Tower createUnitInSlot(int type, int x, int y, int cellX, int cellY, int branch, int invested, int slot) {
		Tower unit = null;
		switch (type) {
		case 0:
			unit = new MultiShotTower(this);
			break;
		case 1:
			unit = new BoltTower(this);
			break;
		case 2:
			unit = new SummonTower(this);
			break;
		case 3:
			unit = new KnightShrine(this);
			++this.unitsPlaced;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			unit = new TowerPlacer(this);
			break;
		case 14:
			unit = new ArcherSummonTower(this);
			break;
		case 15:
			unit = new MageSummonTower(this);
			break;
		case 16:
			unit = new HeroStage(this);
			break;
		case 17:
			unit = new AdvancedHeroStage(this);
			break;
		default:
			break;
		}

		if (unit != null) {
			if (type < 10) {
				unit.level = 1;
			}

			if (branch != -1) {
				unit.stage = type - 10;
				this.addFlag(unit);
				if (this.countFlags() >= 7) {
					gameData.grantAchievement(23, true);
				}
			}

			unit.investedGold = invested;
			unit.place(x, y, -1, cellX, cellY, type);
			this.addChildAt(unit, slot);
			TimedSprite sprite = new TimedSprite();
			sprite.place(0, unit.pivotY + 30, 1, 0, 0);
			sprite.target = unit;
			this.addEntry(sprite);
			applyUnitStats(unit, type);
		}
		return unit;
	}

	private void addFlag(Tower unit) {
		if (!cheatMode) {
			// Masking with 0x1f keeps the shift distance within the 32 bits of an int.
			flagMask |= 1 << (unit.stage & 0x1f);
		}
	}

	/**
	 * Adds status totals to a new or levelled unit: types 0, 1 and 10 to 13 read their own status
	 * ids, power and speed take the same total, and any other type gets nothing. It runs after
	 * loadStats in the level-up paths, so the bonuses land on freshly loaded stats; cooldownBonus
	 * is assigned, not added.
	 */
	private static void applyUnitStats(Tower unit, int type) {
		if (!cheatMode) {
			int bonusGroup = 0;
			switch (type) {
			case 0:
				unit.cooldownBonus = gameData.getStatus(2020).getTotal();
				unit.power += gameData.getStatus(2021).getTotal();
				unit.speed += gameData.getStatus(2021).getTotal();
				unit.range += gameData.getStatus(2022).getTotal();
				unit.hitChance += gameData.getStatus(2030).getTotal();
				bonusGroup = 1;
				break;
			case 1:
				unit.power += gameData.getStatus(3021).getTotal();
				unit.speed += gameData.getStatus(3021).getTotal();
				unit.range += gameData.getStatus(3022).getTotal();
				unit.hitChance += gameData.getStatus(3030).getTotal();
				bonusGroup = 2;
				break;
			case 10:
				unit.cooldownBonus = gameData.getStatus(2060).getTotal();
				unit.range += gameData.getStatus(2061).getTotal();
				bonusGroup = 1;
				break;
			case 11:
				unit.cooldownBonus = gameData.getStatus(2062).getTotal();
				unit.power += gameData.getStatus(2063).getTotal();
				unit.speed += gameData.getStatus(2063).getTotal();
				bonusGroup = 1;
				break;
			case 12:
				unit.range += gameData.getStatus(3060).getTotal();
				unit.power += gameData.getStatus(3061).getTotal();
				unit.speed += gameData.getStatus(3061).getTotal();
				bonusGroup = 2;
				break;
			case 13:
				unit.range += gameData.getStatus(3062).getTotal();
				unit.power += gameData.getStatus(3063).getTotal();
				unit.speed += gameData.getStatus(3063).getTotal();
				bonusGroup = 2;
				break;
			default:
				break;
			}

			// Group 1 units take upgrade 13 into shotsFired, and group 2 units take upgrade 23 into
			// shotsHit.
			if (bonusGroup == 1) {
				unit.eliteDamageBonus = gameData.getStatus(13).getTotal();
			} else if (bonusGroup == 2) {
				unit.damageBonus = gameData.getStatus(23).getTotal();
			}
		}
	}

	/**
	 * Bookkeeping for an enemy leaving the field, killed or leaked; the caller removes it from
	 * actors. Kind 107 (type 7) clears every creep that targets it, kind 199 (type 99) releases
	 * its link on its target, and a killed kind 121 (type 21) grants achievement 18.
	 */
	private void removeActor(Creep creep, boolean killed) {
		if (creep.kind == 107) {
			for (int index = 0; index < this.actors.size(); ++index) {
				TimedSprite sprite = this.actors.get(index);
				if (sprite.z == 3) {
					Creep other = (Creep) sprite;
					if (other.target == creep) {
						other.target = null;
					}
				}
			}
		} else if (creep.kind == 199) {
			if (creep.target != null) {
				--creep.target.linkCount;
			}
		} else if (killed && creep.kind == 121) {
			gameData.grantAchievement(18, true);
		}

		if (this.selectedActor == creep) {
			this.selectedActor = null;
		}

		creep.marked = false;
		--actorCount;
		// The bonus creep is never recorded as a kill.
		if (killed && creep.kind != 777) {
			gameData.recordKill(creep);
		}
	}

	// Fans the pending menu entries out around the selected unit; returns true once the buttons are placed.
	private boolean animateMenu(GameCanvas g, int step) {
		int size = this.entryList.size();
		if (size > 0) {
			int duration = this.moveDuration;
			// Time since menuOpenTime, which is set outside this class when a menu opens; it
			// drives the fan-out below.
			int elapsed = (int) (GameClock.elapsedTime() - menuOpenTime);
			int iconHalf;
			// Build menus, whose first entry has frame 0, use 35 px as half an icon; the others
			// use 25.
			if (this.entryList.get(0).left == 0) {
				iconHalf = 35;
			} else {
				iconHalf = 25;
			}

			if (step == 1) {
				this.menuOffsetY = 0;
				// Keeps the top of the menu at least 62 px from the screen top: a pivotY of 150
				// with iconHalf 35 gives 150 - 135 = 15, so the menu moves down by 47.
				if (selectedUnit.pivotY - (iconHalf + 100) < 62) {
					this.menuOffsetY = 62 - (selectedUnit.pivotY - (iconHalf + 100));
				}

				// Centres the fan on angle 0: four entries 50 apart start at -75 and sit at -75,
				// -25, 25 and 75.
				this.startAngle = -((size - 1) * this.angleStep) / 2;
				// Shifts the whole fan by 10 until the last icon ends before the right edge and
				// the first starts at or after the left edge, both on a 100 px radius.
				while (true) {
					if (selectedUnit.pivotX + (int) (Geometry.headingCos(this.startAngle + this.angleStep * (size - 1)) * 100.0) + iconHalf > GameView.designWidth) {
						this.startAngle -= 10;
						continue;
					}
					if (selectedUnit.pivotX + (int) (Geometry.headingCos(this.startAngle) * 100.0) - iconHalf >= 0) {
						break;
					}
					this.startAngle += 10;
				}

				// Units with a level and tier 0, 1 or 10 to 13 get two target-mode toggles,
				// appended as entries with frame 1000 and ids 1000 and 1001.
				if (selectedUnit.level > 0 && (selectedUnit.tier < 2 || selectedUnit.tier >= 10 && selectedUnit.tier <= 13)) {
					for (int toggle = 0; toggle < 2; ++toggle) {
						PathNode entry = new PathNode(this);
						entry.left = 1000;
						entry.bottom = toggle + 1000;
						this.entryList.add(entry);
					}
				}
			}

			int centerX = selectedUnit.pivotX;
			int centerY = selectedUnit.pivotY + this.menuOffsetY;
			GameImage digits = painter.loadImage(4, 9);
			// Fan-out progress as an angle: with four entries, step 50 and 300 ms, 150 ms gives
			// 100, so limit is startAngle + 100.
			int progress = this.angleStep * size * elapsed / duration;
			int limit = this.startAngle + progress;
			int count = this.entryList.size();
			// Once the fan-out time has passed, each entry becomes a real button in uiGroup and
			// the list empties; returning true tells draw the menu is open.
			if (elapsed >= duration) {
				int toggleIndex = 0;
				int toggleX = 0;
				for (int index = 0; index < count; ++index) {
					PathNode entry = this.entryList.get(index);
					if (entry.left == 1000) {
						if (toggleIndex == 0) {
							// The two toggles sit 100 px apart in a 200 px row centred on the
							// unit, pushed back inside the screen when it would overhang.
							toggleX = centerX - 100;
							if (toggleX < 0) {
								toggleX = 0;
							} else if (toggleX + 200 > GameView.designWidth) {
								toggleX -= toggleX + 200 - GameView.designWidth;
							}
						}

						// The toggle that matches the current target mode uses the first frame,
						// the other the frame two further on.
						int frameOffset = selectedUnit.targetMode == toggleIndex ? 0 : 2;
						GameImage image = painter.loadImage(4, frameOffset + (toggleIndex + 20));
						AnimatedButton toggleButton = new AnimatedButton(toggleIndex * 100 + toggleX, centerY + 20, image);
						toggleButton.handler = new ClickAction(this, entry.bottom);
						toggleButton.params[1] = 8;
						this.uiGroup.addChild(toggleButton);
						++toggleIndex;
					} else {
						AnimatedButton button = new AnimatedButton(
								(int) (Geometry.headingCos(this.startAngle + this.angleStep * index) * 100.0) + centerX - iconHalf,
								(int) (Geometry.headingSin(this.startAngle + this.angleStep * index) * 100.0) + centerY - iconHalf,
								painter.loadImage(4, entry.left));
						button.overlayIcon = painter.loadImage(4, entry.top);
						button.handler = new ClickAction(this, entry.bottom);
						button.params[0] = entry.left;
						button.params[1] = entry.top;
						// Locked entries store -1 as price so draw shows no digits for them.
						button.params[2] = entry.done && entry.active ? -1 : entry.right;
						button.params[3] = button.params[0] == 6 ? selectedUnit.tier : 0;
						button.params[4] = entry.done ? 1 : 0;
						// A greyed entry starts as a disabled button; updateLocks may enable it
						// later.
						button.dirty = entry.active;
						this.uiGroup.addChild(button);
					}
				}

				this.entryList.clear();
				return true;
			}

			// During the fan-out, entries whose final angle lies past the limit are drawn at the
			// limit, so the icons seem to slide out of the first one; toggles are not drawn until
			// the end.
			for (int index = 0; index < count; ++index) {
				PathNode entry = this.entryList.get(index);
				if (entry.left == 1000) {
					break;
				}

				int angle;
				if (this.startAngle + this.angleStep * index < limit) {
					angle = this.startAngle + this.angleStep * index;
				} else {
					angle = limit;
				}

				int x = (int) (Geometry.headingCos(angle) * 100.0) + centerX - iconHalf;
				int y = (int) (Geometry.headingSin(angle) * 100.0) + centerY - iconHalf;
				if (entry.active) {
					// Greyed entries draw through a SRC_ATOP filter whose colour,
					// Integer.MIN_VALUE, is black at half alpha as ARGB.
					g.imagePaint.setColorFilter(new PorterDuffColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.SRC_ATOP));
				}

				painter.drawImage(g, 4, entry.left, x, y);
				painter.drawImage(g, 4, entry.top, x, y);
				g.imagePaint.setColorFilter(null);
				if (entry.done) {
					painter.drawImage(g, 4, 19, x, y);
				}

				// Prices appear only on entries with frame 0 or 1 that are not locked.
				if (entry.left < 2 && !entry.done) {
					TextRenderer.drawDigits(g, digits, x + this.iconOffsetX[entry.left], y + this.iconOffsetY[entry.left], 8, 9, entry.right, 8, 3);
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Adds an empty Tower as a build spot (type -1, spotId from the map) with its depth entry;
	 * loadStage and selling both place one.
	 */
	private void addBuildSpot(int x, int y, int spotId, int cellX, int cellY) {
		Tower spot = new Tower(this);
		spot.place(x, y, spotId, cellX, cellY, -1);
		this.addChild(spot);
		TimedSprite sprite = new TimedSprite();
		sprite.place(0, spot.pivotY + 30, 1, 0, 0);
		sprite.target = spot;
		this.addEntry(sprite);
	}

	/**
	 * Removes the first depth entry that points at the unit; each unit gets one from createUnit or
	 * addBuildSpot, so this must run whenever a unit leaves children, or draw's case 1 would keep
	 * drawing it.
	 */
	private void removeUnitEntry(Tower unit) {
		for (int index = 0; index < this.actors.size(); ++index) {
			if (unit == this.actors.get(index).target) {
				this.actors.remove(index);
				break;
			}
		}
	}

	/**
	 * Releases an allied summon that is leaving; the caller removes it from actors. It clears
	 * partner links in both directions, frees its summon slot and stamps lastSpawn, and lowers its
	 * owner's summonCount.
	 */
	private void disposeActor(Creep unit) {
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = this.actors.get(index);
			if (sprite.z == 3) {
				Creep other = (Creep) sprite;
				// A type 106 creep bound to the disposed unit loses its partner link.
				if (other.kind == 106 && other.prev == unit) {
					other.prev = null;
				}
			}
		}

		if (unit.prev != null) {
			unit.prev.resumeTimer();
			unit.prev.prev = null;
		}

		// Only typeIds below 1000 index the owner's slot arrays; the hero units get 1001 and 1002
		// in upgradeUnit and skip this step.
		if (unit.typeId < 1000) {
			SummonTower owner = (SummonTower) unit.ownerView;
			owner.slotUsed[unit.typeId] = 0;
			owner.lastSpawn[unit.typeId] = GameClock.elapsedTime();
		}

		--unit.ownerView.summonCount;
	}

	/**
	 * Removes the menu buttons past uiStart and returns units in menu states 1 and 7 to 0 and 6. A
	 * forced close keeps selectedUnit and phaseStep so draw can build a new menu for the same unit
	 * at once; an unforced one runs only when dirty is set. Every child is cast to Tower, so
	 * children may hold only Towers.
	 */
	private void closeMenu(boolean force) {
		if (dirty || force) {
			if (!force) {
				selectedUnit = null;
				phaseStep = 0;
			}

			// No increment here: each removal shifts the next button into the same index.
			for (int index = this.uiStart; index < this.uiGroup.children.size(); ) {
				this.uiGroup.children.remove(index);
			}

			for (int index = 0; index < this.children.size(); ++index) {
				Tower unit = (Tower) this.children.get(index);
				switch (unit.towerState) {
				case 1:
					unit.setState(0);
					break;
				case 7:
					unit.setState(6);
					break;
				default:
					break;
				}
			}

			this.entryList.clear();
			dirty = false;
		}
	}

	/**
	 * Stages whose number ends in 5 loop sound 2, all others loop sound 7, each first stopping the
	 * other.
	 */
	static void switchBgm() {
		if (gameData.stageNumber % 10 == 5) {
			sound.stopSound(7);
			sound.playSound(2, true);
		} else {
			sound.stopSound(2);
			sound.playSound(7, true);
		}
	}

	/**
	 * Removes every allied summon owned by the unit; the index steps back after each removal so
	 * the following entry is not skipped.
	 */
	private void removeSummonsOf(Tower unit) {
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = this.actors.get(index);
			if (sprite.z == 2) {
				Creep member = (Creep) sprite;
				if (member.ownerView == unit) {
					this.disposeActor(member);
					this.actors.remove(index);
					--index;
				}
			}
		}
	}

	/**
	 * Reads the file id + ".mtx" from the app's private files, decrypts it in place and hands the
	 * bytes to resources. If opening or reading throws, it falls back to resources.loadIndexed(1,
	 * id) and returns that result; a readable file always gives true.
	 */
	public static boolean loadGame(int id) {
		boolean loaded = true;
		try {
			FileInputStream stream = new ContextWrapper(GameView.context)
					.openFileInput(id + ".mtx");
			byte[] data = new byte[stream.available()];
			stream.read(data);
			stream.close();
			CipherUtil.decrypt(data, data.length);
			resources.setBytes(data);
		} catch (Exception exception) {
			loaded = resources.loadIndexed(1, id);
		}
		return loaded;
	}

	/**
	 * Applies a stored branch upgrade during loadStage: it raises the level, adds the branch price
	 * to investedGold, and replaces child index with the new type, removing the old unit at index
	 * + 1. For types 14 to 17 it also converts each summon of the old unit in place, so the new
	 * unit keeps them, whereas draw's upgrade path removes them.
	 */
	private Tower upgradeUnit(int index, int branch) {
		Tower old = (Tower) this.children.get(index);
		++old.level;
		old.investedGold += this.upgradeCosts[old.tier * 2 + branch];
		old.stage = branch;
		// New type = tier * 2 + 10 + branch: tier 1 with branch 1 gives 13, tier 3 with branch 0
		// gives 16.
		int base = old.tier * 2 + 10;
		int newType = old.stage + base;
		Tower upgraded;
		if (newType >= 14 && newType <= 17) {
			upgraded = this.createUnitInSlot(newType, old.pivotX, old.pivotY, old.rallyX, old.rallyY, old.stage, old.investedGold, index);
			for (int actorIndex = 0; actorIndex < this.actors.size(); ++actorIndex) {
				TimedSprite sprite = this.actors.get(actorIndex);
				if (sprite.z == 2) {
					Creep member = (Creep) sprite;
					if (member.ownerView == old) {
						// Tier 2 summons become SpecialUnit or AttackerUnit, keep their state and
						// claim the same slot on the new owner; disposeActor then frees that slot
						// on the old one.
						switch (old.tier) {
						case 2: {
							ChainTower knight;
							if (newType == 14) {
								knight = new SpecialUnit(upgraded, this);
								knight.loadStats(910);
							} else {
								knight = new AttackerUnit(upgraded, this);
								knight.loadStats(920);
							}

							knight.loadAnimation();
							member.copyStateTo(knight);
							((ArcherSummonTower) upgraded).slotUsed[member.typeId] = 1;
							this.disposeActor(member);
							this.actors.remove(actorIndex);
							knight.z = 2;
							// Inserting at the same index puts the replacement where the loop
							// stands; its owner is the new unit, so it is not matched again.
							this.actors.add(actorIndex, knight);
							++upgraded.summonCount;
							break;
						}
						case 3: {
							ArcherTower hero;
							if (newType == 16) {
								hero = new SkillUnit(upgraded, this);
								hero.loadStats(960);
								member.copyStateTo(hero);
								hero.typeId = 1001;
							} else {
								hero = new AdvancedSkillUnit(upgraded, this);
								hero.loadStats(970);
								member.copyStateTo(hero);
								hero.typeId = 1002;
							}

							hero.loadAnimation();
							this.disposeActor(member);
							this.actors.remove(actorIndex);
							hero.z = 2;
							this.actors.add(actorIndex, hero);
							++upgraded.summonCount;
							break;
						}
						default:
							break;
						}
					}
				}
			}

			this.removeUnitEntry(old);
			this.children.remove(index + 1);
		} else {
			upgraded = this.createUnitInSlot(newType, old.pivotX, old.pivotY, old.rallyX, old.rallyY, old.stage, old.investedGold, index);
			this.removeUnitEntry(old);
			this.children.remove(index + 1);
		}

		// Keeps the spot's direction and targeting; state 6 is also where closeMenu returns units
		// from menu state 7.
		upgraded.angleIndex = old.angleIndex;
		upgraded.targetMode = old.targetMode;
		upgraded.setState(6);
		return upgraded;
	}

	/**
	 * The item slot (3) needs a potion left and no cheatMode; every slot needs a started wave,
	 * slotEnabled and a lastTime older than its cooldown. With a 20000 ms cooldown and a last use
	 * 15 s ago it returns false.
	 */
	private boolean canUseSkill(int slot) {
		return (slot != 3 || (isSpecialMode ? CipherUtil.divideIfExact(this.specialPotionCount) > 0 && !cheatMode : CipherUtil.divideIfExact(gameData.potionCount) > 0 && !cheatMode))
				&& this.currentWave >= 0
				&& this.slotEnabled[slot]
				&& this.skillScenes[slot].lastTime < GameClock.elapsedTime() - this.cooldowns[slot];
	}

	/**
	 * Called once the menu buttons are placed: the unit enters state 1 (build menu) or 7 (upgrade
	 * menu), which setLayer reads to interpret ids, and the menu phase resets.
	 */
	private static void selectOption(int state) {
		if (selectedUnit != null) {
			selectedUnit.setState(state);
			phaseMode = 0;
			phaseStep = 0;
		}
	}

	/**
	 * Starts the pending slot's scene at (x, y) with that slot's power; setting lastTime to now
	 * starts its cooldown.
	 */
	private void endSkillAim(int x, int y) {
		int slot = this.pendingSlot - 1;
		SceneBase scene = this.skillScenes[slot];
		long now = GameClock.elapsedTime();
		int power = this.slotValues[slot];
		scene.enter();
		scene.x = x;
		scene.y = y;
		scene.step = 0;
		scene.subState = power;
		scene.startTime = now;
		scene.lastTime = now;
		scene.state = 1;
		this.pendingSlot = 0;
		if (++this.skillUseCount >= 30) {
			gameData.grantAchievement(4, true);
		}

		// Closes any open unit menu on the next draw.
		dirty = true;
	}

	// Quicksort of the actor list by sprite y, so lower sprites draw on top.
	private void sortByDepth(int low, int high) {
		// The middle element's y is the pivot; the inner loops stop on it, which keeps them inside
		// low..high.
		int pivot = this.actors.get(low + (high - low) / 2).y;
		int left = low;
		int right = high;

		while (left <= right) {
			while (this.actors.get(left).y < pivot) {
				++left;
			}

			while (this.actors.get(right).y > pivot) {
				--right;
			}

			if (left <= right) {
				if (left != right) {
					TimedSprite first = this.actors.get(left);
					TimedSprite second = this.actors.get(right);
					if (first.y != second.y) {
						// Swaps by removing and re-adding at the same indices; entries of equal y
						// stay where they are.
						this.actors.remove(left);
						this.actors.add(left, second);
						this.actors.remove(right);
						this.actors.add(right, first);
					}
				}

				++left;
				--right;
			}
		}

		if (low < right) {
			this.sortByDepth(low, right);
		}

		if (left < high) {
			this.sortByDepth(left, high);
		}
	}

	/**
	 * Reads four ints from the record "TD.rnk" + profileSlot in the order saveResults writes them,
	 * passing each through CipherUtil.scaled; if the record cannot be opened the fields keep their
	 * defaults.
	 */
	static ConfigRecord createProfile() {
		ConfigRecord profile = new ConfigRecord();
		if (recordStore.open("TD.rnk" + gameData.profileSlot, false)) {
			profile.amount = CipherUtil.scaled(recordStore.readInt());
			profile.range = CipherUtil.scaled(recordStore.readInt());
			profile.power = CipherUtil.scaled(recordStore.readInt());
			profile.cooldown = CipherUtil.scaled(recordStore.readInt());
			recordStore.close();
		}
		return profile;
	}

	/**
	 * Counts the set bits among bits 0 to 7 of flagMask.
	 */
	private int countFlags() {
		int count = 0;
		for (int bit = 0; bit < 8; ++bit) {
			if ((flagMask & 1 << bit) != 0) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Enables menu buttons that were disabled but are now affordable and unlocked; it only clears
	 * dirty, never sets it. params[1] holds the symbol icon: 2 to 5 map to build slots 0 to 3
	 * (slot 3 stays locked while unitsPlaced is above 0), 6 uses params[3] as the tier, and values
	 * above 10 map to specialUnlocked[icon - 11].
	 */
	private synchronized void updateLocks() {
		if (this.uiGroup.children.size() > this.uiStart) {
			for (int index = this.uiStart; index < this.uiGroup.children.size(); ++index) {
				AnimatedButton button = (AnimatedButton) this.uiGroup.children.get(index);
				if (button.dirty && button.params[2] <= CipherUtil.divideIfExact(this.gold)) {
					int icon = button.params[1];
					boolean unlocked;
					if (icon >= 2 && icon <= 5) {
						unlocked = this.slotUnlocked[icon - 2];
						if (icon == 5 && this.unitsPlaced > 0) {
							unlocked = false;
						}
					} else if (icon == 6) {
						unlocked = this.slotUnlocked[button.params[3]];
					} else if (icon > 10) {
						unlocked = this.specialUnlocked[icon - 11];
					} else {
						unlocked = false;
					}

					button.dirty = !unlocked;
				}
			}
		}
	}

	/**
	 * In special mode it computes five score parts and their total, adds reward points and stores
	 * a new best in the ranking record; in every mode it sets resultSaved so update runs it only
	 * once.
	 */
	private void saveResults() {
		if (isSpecialMode) {
			int seconds = (int) (GameClock.elapsedTime() - this.startTime) / 1000;
			// Part 0 is 1000 per wave reached less a per-second penalty, floored at 0: reaching
			// wave 5 in 120 s with a penalty of 5 gives 5000 - 600 = 4400.
			this.scoreParts[0] = (this.currentWave + 1) * 1000 - CipherUtil.divideIfExact(statTable[3]) * seconds;
			if (this.scoreParts[0] < 0) {
				this.scoreParts[0] = 0;
			} else {
				this.scoreParts[0] = CipherUtil.scaled(this.scoreParts[0]);
			}

			int spent = this.spentGold;
			// Part 1 relates bonus gold to gold spent, with spending counted as at least 100 so a
			// tiny spend cannot inflate it.
			int divisor = spent < CipherUtil.scaled(100) ? CipherUtil.scaled(100) : spent;
			this.scoreParts[1] = CipherUtil.scaled(this.bonusGold * 1000 / CipherUtil.divideIfExact(divisor));
			this.scoreParts[2] = CipherUtil.divideIfExact(this.lives) * statTable[5];
			// Parts 3 and 4 are paid only when lives remain.
			this.scoreParts[3] = this.lives > 0 ? statTable[4] : 0;
			this.scoreParts[4] = this.lives > 0 ? statTable[6] + statTable[7] + statTable[8] : 0;
			this.totalScore = 0;
			for (int part = 0; part < 5; ++part) {
				this.totalScore += this.scoreParts[part];
			}

			if (this.totalScore > 0 && statTable[13] > 0) {
				gameData.rewardPoints += CipherUtil.scaled(this.totalScore / statTable[13]);
				gameData.save();
			}

			// Writes score, waves reached, lives and seconds, in that order, only when the total
			// beats the stored best.
			if (gameData.bestScore < this.totalScore && recordStore.open("TD.rnk" + gameData.profileSlot, true)) {
				recordStore.writeInt(CipherUtil.divideIfExact(this.totalScore));
				recordStore.writeInt(this.currentWave + 1);
				recordStore.writeInt(CipherUtil.divideIfExact(this.lives));
				recordStore.writeInt(seconds);
				recordStore.close();
			}
		}

		this.resultSaved = true;
	}

	/**
	 * Hits every live enemy (state 4 or lower) within radius and returns how many it hit. Without
	 * fullDamage the damage falls off linearly: radius 50, distance 20 and damage 100 give 60. A
	 * positive bonus adds damage against non-elite creeps; a negative one instead gives each
	 * surviving hit creep a 50% chance of a slow of its absolute value.
	 */
	final int damageArea(int damageType, int x, int y, int radius, int damage, int bonus, boolean fullDamage, boolean ignoreArmor) {
		int hits = 0;
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = this.actors.get(index);
			if (sprite.z == 3) {
				Creep creep = (Creep) sprite;
				if (creep.state <= 4) {
					int distance = (int) Geometry.distance(x, y, creep.posX, creep.posY);
					if (distance <= radius) {
						int hitDamage = damage;
						if (bonus > 0 && !creep.isElite()) {
							hitDamage += bonus;
						}

						creep.takeDamage(damageType, fullDamage ? hitDamage : (radius - distance) * hitDamage / radius, ignoreArmor, fullDamage);
						++hits;
						if (bonus < 0 && creep.state <= 4) {
							if (MainScreen.randomBelow(100) < 50) {
								creep.applySlow(Math.abs(bonus), 1);
							}
						}
					}
				}
			}
		}
		return hits;
	}

	/**
	 * Creates the enemy for a wave type and adds it to actors with z 3. kind becomes type + 100,
	 * plus another 100 for the types flagged as boss (4, 5, 16, 23 and 97), so type 4 is kind 204.
	 * Types 98 and 99 take target as their own target, and useTarget also passes it to setPath.
	 */
	final Creep spawnCreep(int kind, int path, Creep target, boolean useTarget) {
		Creep creep = null;
		int boss;
		switch (kind) {
		case 0:
			creep = new PoisonTower();
			boss = 0;
			break;
		case 1:
			creep = new Shooter(this);
			boss = 0;
			break;
		case 2:
			creep = new Scout();
			boss = 0;
			break;
		case 3:
			creep = new BaseTower();
			boss = 0;
			break;
		case 4:
			creep = new Walker();
			boss = 1;
			break;
		case 5:
			creep = new FastWalker();
			boss = 1;
			break;
		case 6:
			creep = new Summoner(this);
			boss = 0;
			break;
		case 7:
			creep = new SoldierUnit(this);
			boss = 0;
			break;
		case 8:
			creep = new MagicTower();
			boss = 0;
			break;
		case 9:
			creep = new GoldTower();
			boss = 0;
			break;
		case 10:
			creep = new IceTower();
			boss = 0;
			break;
		case 11:
			creep = new CannonTower();
			boss = 0;
			break;
		case 12:
			creep = new SplashTower();
			boss = 0;
			break;
		case 13:
			creep = new WallTower();
			boss = 0;
			break;
		case 14:
			creep = new FastBaseTower();
			boss = 0;
			break;
		case 15:
			creep = new LaserTower();
			boss = 0;
			break;
		case 16:
			creep = new HealthBarTower();
			boss = 1;
			break;
		case 17:
			creep = new BombTower();
			boss = 0;
			break;
		case 18:
			creep = new Brute();
			boss = 0;
			break;
		case 19:
			creep = new HeavyCharger();
			boss = 0;
			break;
		case 20:
			creep = new MeleeTower();
			boss = 0;
			break;
		case 21:
			creep = new SummonerTower(this);
			boss = 0;
			break;
		case 22:
			creep = new SlowdownTower();
			boss = 0;
			break;
		case 23:
			creep = new ShooterUnit(this);
			boss = 1;
			break;
		case 24:
			creep = new BuffTower();
			boss = 0;
			break;
		case 25:
			creep = new MeleeTower();
			boss = 0;
			break;
		case 97:
			creep = new FastWalker();
			boss = 1;
			break;
		case 98:
			creep = new RangeTower(this);
			creep.target = target;
			boss = 0;
			break;
		case 99:
			creep = new SoldierUnit(this);
			creep.target = target;
		default:
			boss = 0;
			break;
		}

		creep.z = 3;
		creep.variant = kind;
		if (kind > 30) {
			// Types 97, 98 and 99 map to variants 26, 27 and 28.
			creep.variant = kind - 97 + 26;
		}

		creep.kind = kind + 100;
		if (boss != 0) {
			creep.kind += 100;
		}

		creep.loadAnimation();
		creep.setPath(this, path, useTarget ? target : null);
		creep.loadStats(kind);
		switch (creep.kind) {
		// Type 118 (the brute) takes its hp from bruteHealth when that is set.
		case 118:
			if (this.bruteHealth > 0) {
				creep.health = creep.maxHealth = this.bruteHealth;
			}
			break;
		case 119: {
			// Kind 119 (type 19) starts paused in state 7: its charge point is half the route's
			// time to end plus a random offset of up to 7000 either way.
			Charger charger = (Charger) creep;
			int[] position = new int[2];
			creep.resetClock();
			int middle = (int) (charger.getTimeToEnd() / 2.0);
			creep.getPointAt(charger.chargeCost = middle + MainScreen.randomRange(-7000, 7000), position);
			charger.state = 7;
			charger.barY = position[0];
			charger.startOffset = -100;
			charger.maxDistance = position[1];
			charger.chargeStart = GameClock.elapsedTime();
			charger.pauseTimer();
			break;
		}
		case 121:
		case 223:
			if (cheatMode) {
				creep.health = 999999;
				creep.maxHealth = 999999;
			}
			break;
		case 198: {
			int roll = MainScreen.randomBelow(4) + 1;
			// A roll of 1 to 4 picks the offset from the target: 1 gives 30, 2 gives -30, 3 gives
			// 100 and 4 gives -100.
			creep.syncProgress(target, roll > 2 ? roll % 2 == 0 ? -100 : 100 : roll % 2 == 0 ? -30 : 30);
			break;
		}
		case 199:
			creep.syncProgress(target, 60L);
			break;
		default:
			break;
		}

		this.actors.add(creep);
		++actorCount;
		return creep;
	}

	/**
	 * Adds the seven fixed buttons in this child order: 0 speed (id 1), 1 id 0, 2 to 4 skill slots
	 * 0 to 2 (ids 3 to 5, slot 0 leftmost), 5 wave (id 6) and 6 item (id 7), each sliding in. draw
	 * reads them by these indices, so this must run after loadStage, whose clear empties uiGroup,
	 * and before the first draw.
	 */
	final void createHud() {
		GameImage speedImage = painter.loadImage(3, 2);
		speedImage.isLoaded = true;
		for (int index = 1; index >= 0; --index) {
			// The x uses index + 1, so the first button added (index 1) lands further left.
			AnimatedButton button = new AnimatedButton(GameView.designWidth - ((int) speedImage.getWidth() + 25) * (index + 1), 5, speedImage);
			button.handler = new ClickAction(this, index);
			button.startSlide(GameView.designWidth, 5, 1000);
			this.uiGroup.addChild(button);
		}

		GameImage skillImage = painter.loadImage(5, 0);
		skillImage.isLoaded = true;
		for (int index = 2; index >= 0; --index) {
			AnimatedButton button = new AnimatedButton(GameView.designWidth - ((int) skillImage.getWidth() + 3) * (index + 1),
					GameView.designHeight - ((int) skillImage.getHeight() + 2) + 20, skillImage);
			GameImage icon = painter.loadImage(5, (2 - index) * 2 + 1);
			icon.isLoaded = true;
			button.overlayIcon = icon;
			GameImage disabledIcon = painter.loadImage(5, (2 - index) * 2 + 2);
			disabledIcon.isLoaded = true;
			button.altIcon = disabledIcon;
			button.handler = new ClickAction(this, 2 - index + 3);
			button.startSlide(GameView.designWidth, GameView.designHeight - ((int) skillImage.getHeight() + 2), 1000);
			button.dirty = true;
			this.uiGroup.addChild(button);
		}

		GameImage waveImage = painter.loadImage(5, 7);
		waveImage.isLoaded = true;
		AnimatedButton waveButton = new AnimatedButton(0, GameView.designHeight - ((int) waveImage.getHeight() + 2), waveImage);
		waveButton.handler = new ClickAction(this, 6);
		GameImage waveIcon = painter.loadImage(5, 8);
		waveIcon.isLoaded = true;
		waveButton.overlayIcon = waveIcon;
		GameImage waveDisabledIcon = painter.loadImage(5, 9);
		waveDisabledIcon.isLoaded = true;
		waveButton.altIcon = waveDisabledIcon;
		waveButton.startSlide(-(int) waveImage.getWidth(), GameView.designHeight - ((int) waveImage.getHeight() + 2), 500);
		waveButton.dirty = true;
		this.uiGroup.addChild(waveButton);

		GameImage itemImage = painter.loadImage(5, 13);
		itemImage.isLoaded = true;
		AnimatedButton itemButton = new AnimatedButton(GameView.designWidth - 410, GameView.designHeight - (int) itemImage.getHeight(), itemImage);
		itemButton.handler = new ClickAction(this, 7);
		GameImage itemIcon = painter.loadImage(5, 14);
		itemIcon.isLoaded = true;
		itemButton.overlayIcon = itemIcon;
		itemButton.altIcon = itemImage;
		itemButton.startSlide(GameView.designWidth, GameView.designHeight - ((int) itemImage.getHeight() + 2), 1000);
		itemButton.dirty = true;
		this.uiGroup.addChild(itemButton);
		this.uiGroup.clipChildren = false;
		this.uiStart = 7;
	}

	/**
	 * Adds a fading marker whose category is its z; draw fades categories 7 and 8 and removes them
	 * at expireTime.
	 */
	final void addMarker(int x, int y, int category) {
		TimedSprite sprite = new TimedSprite();
		sprite.place(x, y, category, 0, 1000);
		this.addEntry(sprite);
	}

	final void addEntry(TimedSprite sprite) {
		this.actors.add(sprite);
	}

	final void addUnit(Creep unit) {
		unit.z = 2;
		this.actors.add(unit);
	}

	/**
	 * Draws one frame and also advances game state: it applies queued place, sell and upgrade
	 * actions, removes leaked and dead creeps (charging lives and applying bonus effects), expires
	 * effects, builds menus and draws the HUD. update calls it before spawning, so the order of
	 * these steps within a frame is fixed.
	 */
	@Override
	public final void draw(GameCanvas g) {
		g.drawImage(this.stageData.getPicture(), 0, 0);
		// A dirty flag left by the last input closes the menu before anything is drawn.
		this.closeMenu(false);
		// Placing, selling and upgrading only mark a unit in setLayer. The swap of children and
		// actors happens here, during drawing, so the lists never change while a menu action is
		// being handled.
		if (this.pendingPlace != null || this.pendingSell != null || this.pendingUpgrade != null) {
			for (int index = 0; index < this.children.size(); ++index) {
				Tower unit = (Tower) this.children.get(index);
				if (unit == this.pendingPlace) {
					this.pendingPlace = null;
					// createUnit appends the new unit, so index still points at the spot being
					// replaced.
					this.createUnit(unit.tier, unit.pivotX, unit.pivotY, unit.rallyX, unit.rallyY, -1, unit.investedGold).angleIndex = unit.angleIndex;
					this.removeUnitEntry(unit);
					this.children.remove(index);
					if (++this.buildCount >= 20) {
						gameData.grantAchievement(3, true);
					}
					break;
				}

				if (unit == this.pendingSell) {
					this.pendingSell = null;
					// Selling a tier 3 unit or its upgrades 16 and 17 lowers unitsPlaced, which
					// lifts the slot 3 block once it reaches 0.
					if (unit.tier == 3 || unit.tier == 16 || unit.tier == 17) {
						--this.unitsPlaced;
					}

					// The sold unit's place becomes a build spot again with the same direction and
					// rally cell.
					this.addBuildSpot(unit.pivotX, unit.pivotY, unit.angleIndex, unit.rallyX, unit.rallyY);
					this.removeSummonsOf(unit);
					this.removeUnitEntry(unit);
					this.children.remove(index);
					break;
				}

				if (unit == this.pendingUpgrade) {
					// The level rises only now, after setLayer paid; the unit built from tier * 2
					// + 10 + stage replaces it, and for types 14 to 17 the old summons are
					// removed, not carried over.
					++this.pendingUpgrade.level;
					this.pendingUpgrade = null;
					int base = unit.tier * 2 + 10;
					int newType = unit.stage + base;
					Tower upgraded;
					if (newType >= 14 && newType <= 17) {
						upgraded = this.createUnit(newType, unit.pivotX, unit.pivotY, unit.rallyX, unit.rallyY, unit.stage, unit.investedGold);
						this.removeSummonsOf(unit);
						this.removeUnitEntry(unit);
					} else {
						upgraded = this.createUnit(newType, unit.pivotX, unit.pivotY, unit.rallyX, unit.rallyY, unit.stage, unit.investedGold);
						this.removeUnitEntry(unit);
					}

					upgraded.angleIndex = unit.angleIndex;
					upgraded.targetMode = unit.targetMode;
					++this.upgradeCount;
					this.children.remove(index);
					break;
				}
			}
		}

		if (selectedUnit != null) {
			selectedUnit.drawRange(g);
			// Levels 1 and 2 also show a second circle drawn from extraDamage.
			if (selectedUnit.level > 0 && selectedUnit.level < 3) {
				selectedUnit.drawCircle(g, selectedUnit.extraDamage, 4210752);
			}
		}

		// Sorting every frame makes lower sprites draw later, so they cover those above them.
		this.sortByDepth(0, this.actors.size() - 1);

		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = this.actors.get(index);
			switch (sprite.z) {
			case 1:
				sprite.target.draw(g);
				break;
			case 2:
			case 3: {
				Creep creep = (Creep) this.actors.get(index);
				// State 11 is a creep that got through: it costs its leakDamage in lives and
				// updates the portrait face; the bonus creep instead just disappears.
				if (creep.state == 11) {
					this.removeActor(creep, false);
					if (creep.kind != 777) {
						++gameData.leakCount;
						this.lives -= CipherUtil.scaled(creep.leakDamage);
						int percent = this.lives * 100 / this.maxLives;
						// Face 0 at 90% and up down to 4 below 30%: 15 of 20 lives is 75%, face 1.
						int face = percent >= 90 ? 0 : percent >= 70 ? 1 : percent >= 50 ? 2 : percent >= 30 ? 3 : 4;
						this.portrait.playIfChanged(face, 500);
					} else {
						this.bonusCreep = null;
					}

					// Stepping the index back keeps the loop on the entry that moved into this
					// place.
					this.actors.remove(index--);
					break;
				}

				// State 10 removes a dead actor: an enemy goes through removeActor as a kill, an
				// ally through disposeActor. The bonus creep's death first applies skillIndex.
				if (creep.state == 10) {
					if (creep.z == 3) {
						if (creep.kind == 777) {
							this.skillAnimStep = 0;
							// Effects by skill: 1 and 9 set bonusValue, 2 drops 100 to 500 gold at
							// the creep, 3 adds a life, 4 to 8 act on every actor (8 freezes
							// enemies, 4 slows them, 5 deals 20% of max health, 7 calls heal(10)
							// on enemies, 6 heal(100) on allies), and 10 makes addGold pay one
							// less.
							switch (activeSkill = skillIndex) {
							case 1:
								bonusValue = 30;
								skillDelayMs = 30000;
								break;
							case 2:
								skillDelayMs = 500;
								this.addGold(MainScreen.randomRange(1, 5) * 100, 0, this.bonusCreep.posX, this.bonusCreep.posY);
								break;
							case 3:
								this.lives += CipherUtil.scaled(1);
								skillDelayMs = 500;
								break;
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
								for (int other = 0; other < this.actors.size(); ++other) {
									TimedSprite target = this.actors.get(other);
									if (target.z == 3) {
										Creep enemy = (Creep) target;
										if (enemy.state <= 4) {
											if (activeSkill == 8) {
												skillDelayMs = 30000;
												enemy.freeze(30000);
											} else if (activeSkill == 4) {
												skillDelayMs = 10000;
												enemy.applySlow(10000, 1);
											} else if (activeSkill == 5) {
												skillDelayMs = 500;
												enemy.takeDamage(0, enemy.maxHealth * 20 / 100, false);
											} else if (activeSkill == 7) {
												skillDelayMs = 500;
												enemy.heal(10);
											}
										}
									} else if (target.z == 2) {
										Creep ally = (Creep) target;
										if (activeSkill == 6) {
											skillDelayMs = 500;
											ally.heal(100);
										}
									}
								}
								break;
							case 9:
								bonusValue = 10;
								skillDelayMs = 30000;
								break;
							case 10:
								skillDelayMs = 30000;
								break;
							default:
								break;
							}

							this.bonusCreep = null;
						}

						this.removeActor(creep, true);
					} else {
						this.disposeActor(creep);
					}

					this.actors.remove(index--);
					break;
				}

				// In the pass after an early start, each actor with typeId below 100 counts one
				// rush; ten for one actor grant achievement 21.
				if (this.calledEarly && creep.typeId < 100 && ++creep.rushCount >= 10) {
					gameData.grantAchievement(21, true);
				}

				creep.draw(g);
				break;
			}
			case 4:
			case 5:
			case 6: {
				TimedSprite effect = this.actors.get(index);
				// Effects with z 4 to 6 leave once they reach state 2 after their expireTime.
				if (effect.state == 2 && effect.expireTime < GameClock.elapsedTime()) {
					this.actors.remove(index--);
					break;
				}

				effect.draw(g);
				break;
			}
			case 7:
			case 8:
				if (sprite.expireTime < GameClock.elapsedTime()) {
					this.actors.remove(index--);
					break;
				}

				// Alpha fades from 255 when the marker is new down to 128 at expiry.
				g.setAlpha((int) (sprite.expireTime - GameClock.elapsedTime()) * 127 / sprite.delay + 128);
				painter.drawImageAnchored(g, 1, sprite.z == 7 ? 3 : 4, sprite.x, sprite.y, 33);
				g.setAlpha(255);
				break;
			case 9:
			case 11: {
				TimedSprite effect = this.actors.get(index);
				if (effect.state == 2) {
					this.actors.remove(index--);
					break;
				}

				effect.draw(g);
				break;
			}
			// z 10 entries are the TargetingSpells from startNextWave; removing one frees a place
			// in spawnedCount.
			case 10: {
				TimedSprite effect = this.actors.get(index);
				if (effect.state == 2) {
					this.actors.remove(index--);
					--this.spawnedCount;
					break;
				}

				effect.draw(g);
			}
			default:
				break;
			}
		}

		if (this.calledEarly) {
			this.calledEarly = false;
		}

		long now = GameClock.elapsedTime();
		// Floating effects from spawnEffect; depth picks the animation and expireTime ends it.
		for (int index = 0; index < this.pendingEntries.size(); ++index) {
			TimedSprite entry = this.pendingEntries.get(index);
			switch (entry.z) {
			case 100:
				if (entry.expireTime <= now) {
					this.pendingEntries.remove(index--);
					break;
				}

				switch (entry.depth) {
				case 0: {
					// rise grows from 0 to 50 px over the lifetime; above 15 px the alpha drops
					// from 59 to 25, and the first 3 px use the larger digit font.
					int rise = (int) ((entry.delay - (entry.expireTime - now)) * 50L / entry.delay);
					if (rise > 15) {
						g.setAlpha(75 - rise);
					}

					if (rise < 3) {
						TextRenderer.drawDigits(g, painter.loadImage(7, 18), entry.x, entry.y - rise, 27, 34, entry.params[0], 33);
					} else {
						TextRenderer.drawDigits(g, painter.loadImage(7, 2), entry.x, entry.y - rise, 18, 24, entry.params[0], 33);
					}

					g.setAlpha(255);
					break;
				}
				case 1: {
					// Frame = elapsed / (delay / 4), so 0 to 3 over the lifetime: a 2400 ms delay
					// with 1300 ms elapsed gives frame 2.
					int frame = (int) (entry.delay - (entry.expireTime - now)) / (entry.delay / 4);
					painter.drawImageAnchored(g, 7, frame + 6, entry.x, entry.y, 3);
					break;
				}
				case 2: {
					int frame = (int) (entry.delay - (entry.expireTime - now)) / (entry.delay / 4);
					painter.drawImageAnchored(g, 7, frame + 10, entry.x, entry.y, 3);
					break;
				}
				case 3: {
					int frame = (int) (entry.delay - (entry.expireTime - now)) / (entry.delay / 3);
					painter.drawImageAnchored(g, 7, frame + 14, entry.x, entry.y, 3);
					break;
				}
				case 4: {
					int rise = (int) ((entry.delay - (entry.expireTime - now)) * 50L / entry.delay);
					if (rise > 15) {
						g.setAlpha(75 - rise);
					}

					painter.drawImageAnchored(g, 7, 0, entry.x, entry.y - 15 - rise, 3);
					if (rise < 3) {
						TextRenderer.drawDigits(g, painter.loadImage(7, 17), entry.x, entry.y - rise, 31, 42, entry.params[0], 33);
					} else {
						TextRenderer.drawDigits(g, painter.loadImage(7, 1), entry.x, entry.y - rise, 21, 28, entry.params[0], 33);
					}

					g.setAlpha(255);
					break;
				}
				case 5: {
					int frame = (int) (entry.delay - (entry.expireTime - now)) / (entry.delay / 3);
					painter.drawImageAnchored(g, 7, frame + 19, entry.x, entry.y, 3);
					break;
				}
				case 6: {
					int frame = (int) (entry.delay - (entry.expireTime - now)) / (entry.delay / 4);
					painter.drawImageAnchored(g, 7, frame + 25, entry.x, entry.y, 3);
					break;
				}
				case 7: {
					int frame = (int) (entry.delay - (entry.expireTime - now)) / (entry.delay / 3);
					painter.drawImageAnchored(g, 7, frame + 29, entry.x, entry.y, 3);
					break;
				}
				case 8: {
					int frame = (int) (entry.delay - (entry.expireTime - now)) / (entry.delay / 2);
					painter.drawImageAnchored(g, 1, frame + 13, entry.x, entry.y, 3);
					break;
				}
				// 1000 draws at half alpha and falls through to the animation code shared with
				// 1001 and 1002.
				case 1000:
					g.setAlpha(128);
				case 1001:
				case 1002:
					entry.image.playIfChanged(entry.params[0], 10);
					entry.image.draw(g, entry.x, entry.y);
					if (entry.image.finished) {
						if (entry.depth == 1000) {
							// An explosion deals its damage once, within radius 50, when its
							// animation finishes. expireTime = 0 then removes it on the next pass.
							this.damageArea(2, entry.x, entry.y, 50, entry.params[1], 0, false, false);
						}

						// expireTime 0 makes the next pass remove the entry.
						entry.expireTime = 0L;
						entry.image = null;
					}

					g.setAlpha(255);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		// The portrait is created on the first frame after the first wave starts and drawn from
		// the next frame on; if loading throws it stays null and the next frame tries again.
		if (this.currentWave >= 0) {
			if (this.portrait == null) {
				try {
					if (this.portrait != null) {
						this.portrait = null;
					}

					this.portrait = new AnimationPlayer();
					this.portrait.setAnimSet(BaseScene.animationCache.getAnimation(37));
					this.portrait.playIfChanged(0, 500);
				} catch (Exception exception) {
				}
			} else {
				this.portrait.draw(g, this.mapLayout.width - 25, this.mapLayout.height + 30);
			}
		}

		if (this.waveWaiting) {
			// pulse swings between -20 and 20; scale stays at least 10, so markers draw between
			// half and full size.
			int pulse = (int) (Geometry.headingCos(GameClock.elapsedTime() / 10L % 180L + 1L) * 20.0);
			GameImage marker = painter.loadImage(3, 14);
			for (int index = 0; index < this.markerCount; ++index) {
				int scale;
				if (pulse < 10) {
					scale = 10;
				} else {
					scale = pulse;
				}

				TextureCache.drawResized(g, marker, this.markerX[index] - 5, this.markerY[index],
						marker.bitmap.getWidth() * scale / 20, scale * marker.bitmap.getHeight() / 20);
				painter.drawImageAnchored(g, 3, 13, this.markerX[index], this.markerY[index] - 30 - pulse, 3);
			}
		}

		if (selectedUnit != null) {
			if (phaseMode == 1) {
				// Step 1 builds the four build entries; later steps only animate them.
				if (phaseStep == 1) {
					this.closeMenu(true);
					this.angleStep = 50;
					for (int slot = 0; slot < 4; ++slot) {
						PathNode entry = new PathNode(this);
						entry.left = 0;
						entry.top = slot + 2;
						entry.right = this.unitCosts[slot];
						// Locked slots grey out and show a lock; unaffordable slots, and slot 3
						// while unitsPlaced is above 0, only grey out. In cheatMode a greyed slot
						// 3 is the only entry left greyed.
						if (!this.slotUnlocked[slot]) {
							entry.active = true;
							entry.done = true;
						} else if (CipherUtil.divideIfExact(this.gold) < entry.right || slot == 3 && this.unitsPlaced > 0) {
							entry.active = true;
						}

						entry.bottom = slot + 10;
						if (cheatMode) {
							if (slot == 3 && entry.active) {
								entry.done = false;
							} else {
								entry.active = false;
								entry.done = false;
							}
						}

						this.entryList.add(entry);
					}
				}

				if (this.animateMenu(g, phaseStep)) {
					this.updateLocks();
					selectOption(1);
				} else {
					++phaseStep;
				}
			} else if (phaseMode == 2) {
				if (phaseStep == 1) {
					this.closeMenu(true);
					int optionCount = 2;
					this.angleStep = 50;
					if (selectedUnit.level < 3) {
						if (selectedUnit.autoFire) {
							optionCount = 3;
						}

						for (int option = 0; option < optionCount; ++option) {
							// Action 0 becomes id 100 (level up), 1 becomes 110 (sell for half of
							// investedGold) and 2 becomes 102; the first and last entries use
							// frame 1, a middle one frame 10.
							int action = this.tierTableA[selectedUnit.autoFire ? 1 : 0][option];
							PathNode entry = new PathNode(this);
							entry.left = option != 0 && option != optionCount - 1 ? 10 : 1;
							entry.top = action + 6;
							if (option == 0) {
								entry.right = CipherUtil.divideIfExact(selectedUnit.cost);
								if (CipherUtil.divideIfExact(this.gold) < entry.right) {
									entry.active = true;
								}
							} else if (option == optionCount - 1) {
								entry.right = selectedUnit.investedGold / 2;
							}

							if (action == 1) {
								action = 10;
							}

							action += 100;
							entry.bottom = action;
							if (cheatMode) {
								entry.active = false;
								entry.done = false;
							}

							this.entryList.add(entry);
						}
					} else {
						// At level 3 the menu offers the two branch upgrades (ids 200 and 201,
						// priced from upgradeCosts), id 102 when autoFire is set, and selling as
						// id 110.
						int branchCount = 3;
						if (selectedUnit.autoFire) {
							branchCount = 4;
						}

						this.angleStep = 50;
						for (int option = 0; option < branchCount; ++option) {
							PathNode entry = new PathNode(this);
							if (option < 2) {
								entry.left = 0;
								entry.top = selectedUnit.tier * 2 + 11 + option;
								entry.right = this.upgradeCosts[selectedUnit.tier * 2 + option];
								if (!this.specialUnlocked[entry.top - 11]) {
									entry.active = true;
									entry.done = true;
								} else if (CipherUtil.divideIfExact(this.gold) < entry.right) {
									entry.active = true;
								}

								entry.bottom = option + 200;
							} else if (option == branchCount - 1) {
								entry.left = 1;
								entry.top = 7;
								entry.right = selectedUnit.investedGold / 2;
								entry.bottom = 110;
							} else {
								entry.left = 10;
								entry.top = 8;
								entry.bottom = 102;
							}

							if (cheatMode) {
								entry.active = false;
								entry.done = false;
							}

							this.entryList.add(entry);
						}
					}
				}

				if (this.animateMenu(g, phaseStep)) {
					this.updateLocks();
					selectOption(7);
				} else {
					++phaseStep;
				}
			} else if (phaseMode == 3) {
				if (phaseStep == 1) {
					this.closeMenu(true);
					int option = 1;
					this.angleStep = 50;
					if (selectedUnit.autoFire) {
						option = 2;
					}

					// Counting down puts the 102 entry before the sell entry when autoFire is set.
					--option;
					for (; option >= 0; --option) {
						PathNode entry = new PathNode(this);
						entry.left = option == 1 ? 10 : 1;
						entry.top = option + 7;
						if (option == 0) {
							entry.right = selectedUnit.investedGold / 2;
						}

						entry.bottom = option == 0 ? 110 : 102;
						this.entryList.add(entry);
					}
				}

				if (this.animateMenu(g, phaseStep)) {
					this.updateLocks();
					selectOption(7);
				} else {
					++phaseStep;
				}
			} else {
				++phaseStep;
			}
		}

		if (cheatMode) {
			this.uiGroup.getChild(6).enabled = false;
		}

		this.uiGroup.draw(g);
		if (selectedUnit != null) {
			GameImage menuDigits = painter.loadImage(4, 9);
			for (int index = this.uiStart; index < this.uiGroup.children.size(); ++index) {
				AnimatedButton button = (AnimatedButton) this.uiGroup.children.get(index);
				// Prices are drawn beside each menu button except the target toggles (params[1] 8)
				// and locked entries (price -1).
				if (button.params[1] != 8 && button.params[2] != -1) {
					TextRenderer.drawDigits(g, menuDigits, this.iconOffsetX[button.params[0]] + button.rectX,
							this.iconOffsetY[button.params[0]] + button.rectY, 8, 9, button.params[2], 8, 3);
				}

				if (button.params[4] == 1) {
					painter.drawImage(g, 4, 19, button.rectX, button.rectY);
				}
			}
		}

		long elapsed = GameClock.elapsedTime();
		// The HUD slides down 22 px over the first second of clock time.
		int slide = elapsed < 1000L ? 22 - (int) (22L * elapsed / 1000L) : 0;
		int hudX = GameView.centerX - 420;
		int hudY = 22 - slide;
		painter.drawImage(g, 3, 1, hudX, hudY - 22);
		GameImage hudDigits = painter.loadImage(3, 11);
		if (this.lives <= 0) {
			this.lives = 0;
		}

		TextRenderer.drawDigits(g, hudDigits, hudX + 70, hudY, 14, 20, CipherUtil.divideIfExact(this.lives), 20);
		TextRenderer.drawDigits(g, hudDigits, hudX + 160, hudY, 14, 20, CipherUtil.divideIfExact(this.gold), 20);
		TextRenderer.drawDigits(g, hudDigits, hudX + 375, hudY, 14, 20, this.currentWave + 1, 24);
		TextRenderer.drawDigits(g, hudDigits, hudX + 394, hudY, 14, 20, this.totalWavesCount, 20);
		if (!((AnimatedButton) this.uiGroup.getChild(0)).sliding) {
			if (((AnimatedButton) this.uiGroup.getChild(0)).paused) {
				g.setAlpha(128);
			}

			painter.drawImageAnchored(g, 3, GameClock.speedFactor + 4, GameView.designWidth - 161, 32, 3);
			g.setAlpha(255);
			if (((AnimatedButton) this.uiGroup.getChild(1)).paused) {
				g.setAlpha(128);
			}

			painter.drawImageAnchored(g, 3, (GameClock.running ? 1 : 0) + 3, GameView.designWidth - 62, 32, 3);
			g.setAlpha(255);
		}

		if (!((AnimatedButton) this.uiGroup.getChild(2)).sliding) {
			for (int slot = 0; slot < 3; ++slot) {
				AnimatedButton skillButton = (AnimatedButton) this.uiGroup.getChild(slot + 2);
				skillButton.dirty = !this.canUseSkill(slot);
				if (skillButton.dirty) {
					if (this.slotEnabled[slot]) {
						if (this.currentWave >= 0) {
							g.setAlpha(128);
							g.setFillColor(16777215);
							// The ring shows the cooldown left: halfway through a 20000 ms
							// cooldown gives 360 - 180 = 180 degrees.
							int cooled = (int) (GameClock.elapsedTime() - this.skillScenes[slot].lastTime);
							if (cooled > this.cooldowns[slot]) {
								cooled = this.cooldowns[slot];
							}

							GameCanvas.drawProgressRing(g, skillButton.rectX + 49, skillButton.rectY + 49, 360 - cooled * 360 / this.cooldowns[slot]);
							g.setAlpha(255);
						}
					} else {
						painter.drawImage(g, 5, 11, skillButton.rectX, skillButton.rectY);
					}
				}

				if (this.pendingSlot - 1 == slot) {
					painter.drawImage(g, 5, 10, skillButton.rectX - 10, skillButton.rectY - 10);
				}
			}
		} else {
			for (int slot = 0; slot < 3; ++slot) {
				AnimatedButton skillButton = (AnimatedButton) this.uiGroup.getChild(slot + 2);
				skillButton.dirty = !this.canUseSkill(slot);
				if (skillButton.dirty && !this.slotEnabled[slot]) {
					painter.drawImage(g, 5, 11, skillButton.currentX, skillButton.currentY);
				}
			}
		}

		if (!((AnimatedButton) this.uiGroup.getChild(6)).sliding && !cheatMode) {
			AnimatedButton itemButton = (AnimatedButton) this.uiGroup.getChild(6);
			itemButton.dirty = !this.canUseSkill(3);
			if (itemButton.dirty && this.slotEnabled[3] && this.currentWave >= 0) {
				int cooled = (int) (GameClock.elapsedTime() - this.skillScenes[3].lastTime);
				int clamped = cooled > this.cooldowns[3] ? this.cooldowns[3] : cooled;
				TextRenderer.drawDigits(g, painter.loadImage(5, 15), itemButton.rectX + 54, itemButton.rectY + 40, 23, 29,
						(this.cooldowns[3] - clamped) / 1000, 23, 3);
			}

			painter.drawImageAnchored(g, 5, 17, itemButton.rectX + 50, itemButton.rectH + itemButton.rectY, 40);
			if (isSpecialMode) {
				TextRenderer.drawDigits(g, painter.loadImage(5, 16), itemButton.rectX + 51, itemButton.rectH + itemButton.rectY, 24, 31,
						CipherUtil.divideIfExact(this.specialPotionCount), 23, 36);
			} else {
				TextRenderer.drawDigits(g, painter.loadImage(5, 16), itemButton.rectX + 51, itemButton.rectH + itemButton.rectY, 24, 31,
						CipherUtil.divideIfExact(gameData.potionCount), 23, 36);
			}
		}

		AnimatedButton waveButton = (AnimatedButton) this.uiGroup.getChild(5);
		waveButton.dirty = !this.waveWaiting;
		if (this.waveWaiting && this.currentWave >= 0) {
			// The + 1 rounds up, so 4500 ms left shows 5.
			int seconds = (int) (this.nextWaveTime - GameClock.elapsedTime()) / 1000 + 1;
			TextRenderer.drawDigits(g, painter.loadImage(5, 12), waveButton.rectX + 94, waveButton.rectY + 68, 12, 20, seconds, 33);
		}

		if (activeSkill > 0) {
			// The banner slides down 50 px over 500 ms, shows a bar that empties over
			// skillDelayMs, then slides back up and clears activeSkill.
			int bannerX = GameView.centerX + 40;
			int bannerY = -50;
			switch (this.skillAnimStep) {
			case 0:
				this.skillAnimStart = GameClock.elapsedTime();
				++this.skillAnimStep;
				break;
			case 1: {
				long passed = GameClock.elapsedTime() - this.skillAnimStart;
				if (passed > 500L) {
					skillEndTime = GameClock.elapsedTime() + skillDelayMs;
					++this.skillAnimStep;
					passed = 500L;
				}

				bannerY = (int) passed * 50 / 500 - 50;
				break;
			}
			case 2:
				bannerY = 0;
				break;
			case 3: {
				long passed = GameClock.elapsedTime() - this.skillAnimStart;
				if (passed > 500L) {
					this.skillAnimStep = 0;
					activeSkill = 0;
					passed = 500L;
				}

				bannerY = -((int) passed * 50 / 500);
				break;
			}
			default:
				break;
			}

			if (this.skillAnimStep > 0) {
				painter.drawImage(g, 1, 19, bannerX, bannerY);
				if (this.skillAnimStep < 2) {
					painter.drawImage(g, 1, 20, bannerX, bannerY);
				} else if (this.skillAnimStep == 2) {
					g.save();
					long remaining = skillEndTime - GameClock.elapsedTime();
					if (remaining < 0L) {
						remaining = 0L;
						this.skillAnimStart = GameClock.elapsedTime();
						++this.skillAnimStep;
					}

					// The bar keeps its right part: with 15000 of 30000 ms left it is 106 of 212
					// px wide, clipped from offset 106.
					int barWidth = (int) remaining * 212 / skillDelayMs;
					g.clipRect(212 - barWidth + bannerX, bannerY, barWidth, 42);
					painter.drawImage(g, 1, 20, bannerX, bannerY);
					g.restore();
				}

				g.setAlpha(192);
				painter.drawImage(g, 1, 24, bannerX + 5, bannerY + 32);
				g.setAlpha(255);
				painter.drawImage(g, 24, activeSkill - 1, bannerX + 5, bannerY + 32);
				painter.drawImage(g, 1, activeSkill > 6 ? 23 : 22, bannerX, bannerY);
			}
		}

		if (this.waveWaiting) {
			long time = GameClock.elapsedTime();
			long passed = time - this.bannerStart;
			// The wave banner rises 60 px over the first second after bannerStart.
			int rise = passed < 1000L ? (int) (60L * passed / 1000L) : 60;
			int bannerY = GameView.designHeight - rise;
			g.setAlpha(192);
			painter.drawImage(g, 6, 0, 125, bannerY);
			g.setAlpha(255);
			g.save();
			g.clipRect(145, bannerY + 8, 320, 46);
			g.drawImage(this.waveInfoImage, 145, bannerY + 8);
			g.restore();
			int bob = (int) (Geometry.headingCos(time / 5L % 180L) * 10.0);
			if (!cheatMode) {
				painter.drawImage(g, 3, 15, 10, GameView.designHeight - 120 - bob);
			}
		}

		// The hovered ally's attack range is drawn as a green circle.
		if (this.hoveredActor != null) {
			g.setAlpha(32);
			g.setFillColor(65280);
			int left = this.hoveredActor.posX - this.hoveredActor.attackRange;
			int top = this.hoveredActor.posY - this.hoveredActor.attackRange;
			int width = this.hoveredActor.attackRange * 2;
			int height = this.hoveredActor.attackRange * 2;
			g.fillArc(left, top, width, height, 0, 360);
			g.setAlpha(255);
			g.fillEllipse(left, top, width, height);
		}

		for (int index = 0; index < this.skillScenes.length; ++index) {
			this.skillScenes[index].draw(g);
		}
	}

	/**
	 * Starts the next wave if one is waiting. At the first wave it records startTime, resets
	 * cooldowns and fixes startUnits; later waves heal unless healDisabled. An early call pays its
	 * bonus, then scouts are topped up, a bonus creep may spawn, and currentWave advances with its
	 * start time.
	 */
	final void startNextWave(boolean early) {
		if (this.waveWaiting) {
			this.waveWaiting = false;
			if (this.currentWave + 1 <= this.totalWavesCount) {
				switchBgm();
				if (this.currentWave == -1) {
					this.startTime = GameClock.elapsedTime();
					this.resetCooldowns();
					this.startUnits = gameData.getStatus(12).getCount() + gameData.getStatus(31).getTotal();
				} else if (!this.healDisabled && this.lives < this.maxLives) {
					// The heal between waves is capped at maxLives, which is the starting value
					// for lives.
					this.lives += CipherUtil.scaled(gameData.getStatus(21).getTotal());
					if (this.maxLives < this.lives) {
						this.lives = this.maxLives;
					}
				}

				if (early && this.currentWave >= 0) {
					// One gold per 500 ms left: starting 6000 ms early pays 12.
					int bonus = (int) (this.nextWaveTime - GameClock.elapsedTime()) / 500;
					if (bonus > 0) {
						if (!cheatMode) {
							gameData.earlyBonusTotal += bonus;
						}

						AnimatedButton waveButton = (AnimatedButton) this.uiGroup.getChild(5);
						this.addGold(bonus, 0, waveButton.rectX + 90, waveButton.rectY + 10);
					}

					this.calledEarly = true;
				}

				if (this.spawnedCount < this.startUnits) {
					// Each TargetingSpell is placed at a random point 5000 to 15000 along a random
					// path; the PoisonTower only serves to find that point and is never added to
					// actors.
					for (int index = this.spawnedCount; index < this.startUnits; ++index) {
						Creep scout = new PoisonTower();
						scout.setPath(this, MainScreen.randomBelow(this.pathCount), null);
						scout.loadStats(0);
						int[] position = new int[2];
						scout.resetClock();
						scout.getPointAt(MainScreen.randomBelow(10000) + 5000, position);
						TargetingSpell spell = new TargetingSpell(this);
						spell.place(position[0], position[1], 10, 0, 0);
						this.addEntry(spell);
						++this.spawnedCount;
					}
				}

				if (this.bonusCreep == null && activeSkill == 0) {
					// bonusCreepChance is a percentage. Only one bonus creep can exist at a time,
					// and none spawns while a skill effect is still shown.
					if (MainScreen.randomBelow(100) < this.bonusCreepChance) {
						Charger charger = new Charger();
						charger.loadAnimation();
						charger.setPath(this, MainScreen.randomBelow(this.pathCount), null);
						charger.loadStats(90);
						if (this.bonusCreepHealth > 0) {
							charger.health = charger.maxHealth = this.bonusCreepHealth;
						}

						int[] position = new int[2];
						charger.resetClock();
						charger.getPointAt(charger.chargeCost = MainScreen.randomBelow(5000) + 5000, position);
						charger.state = 7;
						charger.z = 3;
						charger.kind = 777;
						charger.barY = position[0];
						charger.startOffset = -100;
						charger.maxDistance = position[1];
						charger.chargeStart = GameClock.elapsedTime();
						charger.pauseTimer();
						++actorCount;
						this.actors.add(charger);
						this.bonusCreep = charger;
					}
				}

				// spawnIndex restarts and the new wave's start time is stored for update's spawn
				// timing.
				spawnIndex = 0;
				this.waveStartTimes[++this.currentWave] = GameClock.elapsedTime();
				sound.playSound(5, false);
			}
		}
	}

	/**
	 * Clears all battle state, then loads stage stageId and returns false if its data cannot be
	 * loaded. Order matters: stage values are read from resources after setBytes, and
	 * loadGame(1000) later replaces resources with the price table, so all stage reads come first.
	 * loadProgress steps through 10, 20, 30 and 40 with sleeps between.
	 */
	final boolean loadStage(int stageId) {
		this.clear();
		this.stageId = stageId;
		if (this.stageData != null) {
			this.stageData.dispose();
		}

		this.stageData = null;
		this.stageData = new StageData();
		int loaded;
		if (this.stageData.load(stageId)) {
			resources.setBytes(this.stageData.getData());
			resources.selectBranch(0);
			// Branch 0 holds wave count, gold, lives, path count and a stage parameter in values 0
			// to 4.
			this.totalWavesCount = resources.getValue(0);
			if (isSpecialMode) {
				this.gold = statTable[1];
				// Special mode takes gold, lives and potions from statTable without scaling them
				// again and fixes the bonus creep settings.
				this.maxLives = this.lives = statTable[0];
				this.specialPotionCount = statTable[2];
				this.pathCount = resources.getValue(3);
				this.stageParam = 0;
				this.bonusCreepChance = 0;
				this.bonusCreepHealth = 10;
				this.bruteHealth = 10;
				if (statTable[12] > 0) {
					creepStatPercents[0] = CipherUtil.divideIfExact(statTable[CipherUtil.divideIfExact(statTable[12]) + 8]);
				} else {
					creepStatPercents[0] = 100;
				}
			} else {
				this.gold = CipherUtil.scaled(resources.getValue(1));
				this.maxLives = this.lives = CipherUtil.scaled(resources.getValue(2));
				this.pathCount = resources.getValue(3);
				this.stageParam = resources.getValue(4);
				resources.selectBranch(1);
				this.bonusCreepChance = resources.getValue(0);
				this.bonusCreepHealth = resources.getValue(1);
				this.bruteHealth = resources.getValue(2);
				if (hasBonus) {
					resources.selectBranch(2);
					for (int slot = 0; slot < 4; ++slot) {
						creepStatPercents[slot] = resources.getValue(slot);
					}
				}
			}

			gameData.loadProgress = 10;
			try {
				Thread.sleep(gameData.loadDelay);
			} catch (Exception exception) {
			}

			if (this.waves != null) {
				for (int index = 0; index < this.waves.length; ++index) {
					this.waves[index] = null;
				}

				this.waves = null;
			}

			if (this.waveStartTimes != null) {
				this.waveStartTimes = null;
			}

			this.waveStartTimes = new long[this.totalWavesCount];
			this.waves = new Lookup[this.totalWavesCount];
			this.totalEntries = 0;
			int waveIndex = 0;
			while (waveIndex < this.totalWavesCount) {
				this.waves[waveIndex] = new Lookup(this);
				int entryIndex = 0;
				while (true) {
					// Entry e of wave w is branch (w + 1) * 100 + e, so wave 0 uses 100, 101 and
					// so on and wave 2 starts at 300; a record with spawn time 0 ends the wave,
					// and its value 2 is the pause before the next wave.
					resources.selectBranch((waveIndex + 1) * 100 + entryIndex);
					int spawnTime = resources.getValue(0);
					if (spawnTime == 0) {
						this.waves[waveIndex].nextDelay = resources.getValue(2);
						this.waves[waveIndex].count = entryIndex;
						Lookup wave = this.waves[waveIndex];
						// Collects the distinct creep types (stored +1) with their counts.
						for (int entry = 0; entry < wave.count; ++entry) {
							int type = wave.creepTypes[entry];
							for (int other = 0; other < wave.count; ++other) {
								// slotKeys stores type + 1 so that 0 can mark an empty slot.
								// slotValues counts only repeats, so a type seen three times has a
								// count of 2.
								if (wave.typeList[other] == type + 1) {
									++wave.typeCounts[other];
									break;
								}

								if (wave.typeList[other] == 0) {
									wave.typeList[other] = type + 1;
									break;
								}
							}
						}

						// Collects the distinct paths (stored +1).
						for (int entry = 0; entry < wave.count; ++entry) {
							int path = wave.creepPaths[entry];
							// Stops at the first slot already holding this path + 1, or fills the
							// first empty slot.
							for (int other = 0; other < wave.count && wave.pathList[other] != path + 1; ++other) {
								if (wave.pathList[other] == 0) {
									wave.pathList[other] = path + 1;
									break;
								}
							}
						}

						if (waveIndex == this.totalWavesCount / 2) {
							gameData.loadProgress = 20;
							try {
								Thread.sleep(gameData.loadDelay);
							} catch (Exception exception) {
							}
						}

						++waveIndex;
						break;
					}

					this.waves[waveIndex].spawnTimes[entryIndex] = spawnTime;
					// Each entry picks its creep type at random between values 1 and 2, so the
					// same stage can differ between plays.
					int creepType = MainScreen.randomRange(resources.getValue(1), resources.getValue(2));
					this.waves[waveIndex].creepTypes[entryIndex] = creepType;
					this.waves[waveIndex].creepPaths[entryIndex] = resources.getValue(3);
					++entryIndex;
					++this.totalEntries;
				}
			}

			gameData.loadProgress = 30;
			try {
				Thread.sleep(gameData.loadDelay);
			} catch (Exception exception) {
			}

			try {
				if (this.mapLayout != null) {
					this.mapLayout.release();
					this.mapLayout = null;
				}

				new AnimLoader();
				byte[] mapData = this.stageData.getMapData();
				this.mapLayout = AnimLoader.readAnimData(new ByteArrayInputStream(mapData));
				// Each map anchor becomes an empty build spot in anchor order; the saved towers
				// below index children by this order.
				for (int index = 0; index < this.mapLayout.anchors.size(); ++index) {
					Point point = (Point) this.mapLayout.anchors.get(index);
					this.addBuildSpot(point.x, point.y, this.mapLayout.anchorValues[index], 0, 0);
				}
			} catch (Exception exception) {
			}

			// Branch 10 counts pre-placed towers; branch 11 + i gives slot, type, extra levels and
			// branch + 1 (0 for none).
			if (resources.selectBranch(10)) {
				int savedCount = resources.getValue(0);
				if (savedCount > 0) {
					Cell[] saves = new Cell[savedCount];
					for (int index = 0; index < savedCount; ++index) {
						saves[index] = new Cell(this);
						resources.selectBranch(index + 11);
						saves[index].left = resources.getValue(0);
						saves[index].top = resources.getValue(1);
						saves[index].right = resources.getValue(2);
						saves[index].bottom = resources.getValue(3);
					}

					for (int index = 0; index < savedCount; ++index) {
						int slot = saves[index].left;
						int type = saves[index].top;
						Tower spot = (Tower) this.children.get(slot);
						spot.investedGold = this.unitCosts[type];
						spot.tier = type;
						this.removeUnitEntry(spot);
						// Inserting at slot pushes the spot to slot + 1, which the next line
						// removes.
						Tower placed = this.createUnitInSlot(spot.tier, spot.pivotX, spot.pivotY, spot.rallyX, spot.rallyY, -1, spot.investedGold, slot);
						this.children.remove(slot + 1);
						placed.setState(6);
						// Each extra level adds the decoded cost, levels up, reloads stats and
						// reapplies the status bonuses, as a level-up in play does.
						for (int level = 0; level < saves[index].right; ++level) {
							Tower unit = (Tower) this.children.get(saves[index].left);
							unit.investedGold += CipherUtil.divideIfExact(unit.cost);
							unit.nextLevel();
							unit.loadStats();
							applyUnitStats(unit, unit.tier);
						}

						if (saves[index].bottom > 0) {
							placed = this.upgradeUnit(saves[index].left, saves[index].bottom - 1);
						}

						// Sets the sprite frames for the level reached; tiers 0, 1 and 2 or 3 use
						// different frame strides.
						if (placed.tier == 0) {
							MultiShotTower multiShot = (MultiShotTower) placed;
							multiShot.sprite.playIfChanged(multiShot.spriteBase + 2 + (multiShot.level - 1) * 2, 100);
							multiShot.slots[0].playIfChanged((multiShot.level - 1) * 16, multiShot.animSpeed);
							multiShot.slots[1].playIfChanged((multiShot.level - 1) * 16 + 8, multiShot.animSpeed);
						} else if (placed.tier == 1) {
							placed.sprite.playIfChanged((placed.level - 1) * 4 + placed.spriteBase + 2, 100);
						} else if (placed.tier != 2 && placed.tier != 3) {
							if (placed.tier >= 10 || placed.tier <= 13) {
								placed.sprite.playIfChanged(placed.spriteBase + 1, 10000);
							}
						} else {
							placed.sprite.playIfChanged((placed.level - 1) * 3 + placed.spriteBase + 2, 100);
						}
					}
				}
			}

			gameData.loadProgress = 40;
			try {
				Thread.sleep(gameData.loadDelay);
			} catch (Exception exception) {
			}

			// Switches resources to the price table: slot s costs at branch (s + 1) * 1000 and
			// branch upgrades at 5000 + s * 2 + b.
			loadGame(1000);
			int discount = gameData.getStatus(30).getTotal();
			for (int slot = 0; slot < 4; ++slot) {
				resources.selectBranch((slot + 1) * 1000);
				this.unitCosts[slot] = resources.getValue(0);
				if (discount > 0) {
					// Percent discount from status 30: a price of 200 with 10 becomes 180.
					this.unitCosts[slot] -= this.unitCosts[slot] * discount / 100;
				}

				for (int branch = 0; branch < 2; ++branch) {
					int index = slot * 2 + branch;
					resources.selectBranch(index + 5000);
					this.upgradeCosts[index] = resources.getValue(0);
					if (discount > 0) {
						this.upgradeCosts[index] -= this.upgradeCosts[index] * discount / 100;
					}
				}
			}

			resources.selectBranch(200);
			int length = this.cooldowns.length;
			for (int slot = 0; slot < length; ++slot) {
				// Values 0 to 3 are cooldowns in seconds and values 4 to 7 slot powers: 30 with a
				// status total of 2000 gives 28000 ms.
				this.cooldowns[slot] = resources.getValue(slot) * 1000 - (slot < 3 ? gameData.getStatus(slot + 1030).getTotal() : 0);
				this.slotValues[slot] = resources.getValue(length + slot);
				if (slot == 0) {
					this.slotValues[slot] += gameData.getStatus(1040).getTotal();
					this.extraTime = gameData.getStatus(1050).getTotal();
				} else if (slot == 2) {
					this.slotValues[slot] += gameData.getStatus(1022).getTotal();
				}
			}

			for (int slot = 0; slot < 3; ++slot) {
				this.slotEnabled[slot] = gameData.getStatus(slot + 1010).getCount() > 0;
				if (cheatMode || isSpecialMode) {
					this.slotEnabled[slot] = true;
				}
			}

			if (isSpecialMode) {
				this.slotEnabled[3] = CipherUtil.divideIfExact(this.specialPotionCount) > 0;
			} else {
				this.slotEnabled[3] = CipherUtil.divideIfExact(gameData.potionCount) > 0;
			}

			for (int slot = 0; slot < 4; ++slot) {
				this.slotUnlocked[slot] = gameData.getStatus(slot * 1000 + 2010).getCount() > 0;
				if (cheatMode || isSpecialMode) {
					this.slotUnlocked[slot] = true;
				}
			}

			for (int index = 0; index < 8; ++index) {
				// Branch index i reads status (i / 2) * 1000 + 2050 + i % 2, so 2050, 2051, 3050,
				// 3051 and so on.
				this.specialUnlocked[index] = gameData.getStatus(index / 2 * 1000 + 2050 + index % 2).getCount() > 0;
				if (cheatMode || isSpecialMode) {
					this.specialUnlocked[index] = true;
				}
			}

			this.gold += CipherUtil.scaled(gameData.getStatus(10).getTotal());
			this.maxLives += CipherUtil.scaled(gameData.getStatus(11).getTotal());
			// lives restarts at the raised maxLives.
			this.lives = this.maxLives;
			loaded = 1;
		} else {
			loaded = 0;
		}

		boolean result;
		if (loaded == 0) {
			result = false;
		} else {
			// Skill scenes are created last, after clear dropped the old ones.
			this.createSkillScenes();
			result = true;
		}
		return result;
	}

	/**
	 * While aiming, a press on the aimed slot's own button cancels the aim, a press on another
	 * skill button cancels it and passes through so that button can start its own, and any other
	 * press is consumed. Otherwise the HUD and menus get the press first, then units; a press on
	 * the bonus creep, an ally or an enemy selects or marks it. It always returns true.
	 */
	@Override
	public final boolean onPress(int x, int y) {
		if (this.pendingSlot != 0 && this.pendingSlot < 10) {
			// Aimed slot s has pendingSlot s + 1 and its button is child s + 2, so expected is
			// pendingSlot + 1.
			int expected = this.pendingSlot + 1;
			int index;
			for (index = 2; index < 5; ++index) {
				if (this.uiGroup.getChild(index).contains(x, y)) {
					this.uiGroup.activeIndex = -1;
					ChildContainer.dragTarget = null;
					this.pendingSlot = 0;
					break;
				}
			}

			if (this.pendingSlot != 0 || index == expected) {
				return true;
			}
		}

		if (!this.uiGroup.onPress(x, y) && !super.onPress(x, y)) {
			// The bonus creep is tested first and with a margin, so it is easier to hit.
			if (this.bonusCreep != null && this.bonusCreep.containsPointWithMargin(x, y) && this.bonusCreep.state <= 4) {
				for (int index = 0; index < this.actors.size(); ++index) {
					TimedSprite sprite = this.actors.get(index);
					if (sprite.z == 3) {
						((Creep) sprite).marked = false;
					}
				}

				this.bonusCreep.marked = true;
				this.selectedActor = this.bonusCreep;
				return true;
			}

			for (int index = 0; index < this.actors.size(); ++index) {
				TimedSprite sprite = this.actors.get(index);
				if (sprite.z == 2) {
					Creep unit = (Creep) sprite;
					if (unit.containsPoint(x, y) && unit.state < 9) {
						this.hoveredActor = unit;
						return true;
					}
				} else if (sprite.z == 3) {
					Creep creep = (Creep) sprite;
					if (creep.containsPoint(x, y) && creep.state <= 4) {
						for (int other = 0; other < this.actors.size(); ++other) {
							TimedSprite otherSprite = this.actors.get(other);
							if (otherSprite.z == 3) {
								((Creep) otherSprite).marked = false;
							}
						}

						creep.marked = true;
						this.selectedActor = creep;
						return true;
					}
				}
			}
		}

		return true;
	}

	final void resetCooldowns() {
		for (int slot = 0; slot < 4; ++slot) {
			// Puts lastTime 500000 ms in the past so each slot with a shorter cooldown is ready
			// when the first wave starts.
			this.skillScenes[slot].lastTime = GameClock.elapsedTime() - 500000L;
		}
	}

	/**
	 * The explosion deals its damage through draw when its animation ends.
	 */
	final void addExplosion(int x, int y, int damage) {
		this.spawnEffect(x, y, 1000, 10000).params[1] = damage;
	}

	/**
	 * Adds gold with a coin effect: kind 0 is a plain payment (effect 1001), kind 1 a kill reward
	 * that adds status 20 and counts into bonusGold for the score. An amount of 0 or less adds
	 * nothing. Afterwards it refreshes menu locks so newly affordable buttons enable.
	 */
	final void addGold(int amount, int kind, int x, int y) {
		if (activeSkill == 10) {
			--amount;
		}

		if (amount > 0) {
			switch (kind) {
			case 0:
				this.spawnEffect(x, y, 1001, 100000);
				break;
			case 1:
				this.spawnEffect(x, y, 1002, 100000);
				amount += gameData.getStatus(20).getTotal();
				this.bonusGold += amount;
				break;
			default:
				break;
			}

			this.gold += CipherUtil.scaled(amount);
			if (CipherUtil.divideIfExact(this.gold) >= 3000) {
				gameData.grantAchievement(2, true);
			}

			this.updateLocks();
		}
	}

	final void addPendingEntry(TimedSprite sprite) {
		this.pendingEntries.add(sprite);
	}

	/**
	 * One game step: it draws (which also applies queued actions), starts a requested wave, spawns
	 * at most one creep of the current wave once its time has come, schedules the next wave, and
	 * checks once for defeat or victory.
	 */
	final void update(GameCanvas g) {
		this.draw(g);
		if (this.pendingAction > 0) {
			this.startNextWave(this.pendingAction == 2);
			this.pendingAction = 0;
		}

		if (this.currentWave >= 0 && this.totalWavesCount >= this.currentWave + 1) {
			Lookup wave = this.waves[this.currentWave];
			if (wave.count > spawnIndex) {
				// Spawn times are in tenths of a second: an entry time of 35 spawns 3.5 s after
				// the wave start.
				if ((int) (GameClock.elapsedTime() - this.waveStartTimes[this.currentWave]) > wave.spawnTimes[spawnIndex] * 100) {
					this.spawnCreep(wave.creepTypes[spawnIndex], wave.creepPaths[spawnIndex], null, false);
					if (++spawnIndex == wave.count) {
						finishedSpawns = spawnIndex;
					}
				}
			} else if (this.currentWave + 1 < this.totalWavesCount) {
				if (!this.waveWaiting) {
					// prepareWave sets waveWaiting, so this branch runs once per gap; after that
					// the timer requests a normal start.
					this.prepareWave();
					// wave.size is also in tenths of a second; 150 gives a 15 s pause before the
					// next wave.
					this.nextWaveTime = GameClock.elapsedTime() + wave.nextDelay * 100;
				} else if (this.nextWaveTime < GameClock.elapsedTime()) {
					this.pendingAction = 1;
				}
			} else {
				allWavesSpawned = true;
			}
		}

		if (!this.resultSaved) {
			if (this.lives <= 0) {
				gameData.nextScreen = 200;
				this.saveResults();
			} else if (allWavesSpawned && actorCount == 0) {
				GameClock.slowMotionDivisor = 0;
				// Rank is at least 1; without hasBonus full lives give 3 and more than half give
				// 2: with 20 max, 20 gives 3, 11 gives 2 and 10 gives 1.
				this.resultRank = 1;
				if (!hasBonus) {
					if (this.lives >= this.maxLives) {
						this.resultRank = 3;
					} else if (this.lives > this.maxLives / 2) {
						this.resultRank = 2;
					}
				}

				gameData.nextScreen = 201;
				this.saveResults();
			}
		}
	}

	/**
	 * Returns false, so releases are not consumed here.
	 */
	@Override
	public final boolean onRelease(int x, int y) {
		return false;
	}

	/**
	 * Queues a floating effect (z 100) whose depth is the effect id. Ids 1000 and up also get an
	 * animation player: 1000 uses animation 16 with clip 1, 1001 and 1002 use animation 24, with
	 * 1002 one clip further on.
	 */
	final TimedSprite spawnEffect(int x, int y, int effect, int duration) {
		TimedSprite sprite = new TimedSprite();
		sprite.place(x, y, 100, effect, duration);
		this.addPendingEntry(sprite);
		try {
			if (effect >= 1000) {
				sprite.image = new AnimationPlayer();
				int resource;
				switch (effect) {
				case 1000:
					sprite.params[0] = 1;
					resource = 16;
					break;
				case 1002:
					++sprite.params[0];
				case 1001:
					resource = 24;
					break;
				default:
					resource = 0;
					break;
				}

				sprite.image.setAnimSet(BaseScene.animationCache.getAnimation(resource));
			}
		} catch (Exception exception) {
		}

		return sprite;
	}

	/**
	 * Each drag first clears hoveredActor. While aiming, the drag picks the skill's target;
	 * otherwise it goes to the HUD and menus, then the units.
	 */
	@Override
	public final boolean onDrag(int x, int y) {
		boolean handled = true;
		this.hoveredActor = null;
		if (this.pendingSlot != 0 && this.pendingSlot < 10) {
			// Skills 1 and 2 can only be aimed on magenta mask pixels. Elsewhere a marker is shown
			// and aiming continues.
			if (this.pendingSlot < 3 && Color.MAGENTA != this.stageData.getThumbnail().bitmap.getPixel(x, y)) {
				this.addMarker(x, y, 8);
			} else {
				this.endSkillAim(x, y);
			}
		} else if (!this.uiGroup.onDrag(x, y) && !super.onDrag(x, y)) {
			if (selectedUnit != null) {
				// A drag that nothing handled closes the open unit menu on the next draw.
				dirty = true;
			}

			handled = false;
		}

		return handled;
	}

	/**
	 * Marks the gap before the next wave and builds its preview: a marker at the third point of
	 * each path the wave uses, and an image listing each creep type with its count.
	 */
	final void prepareWave() {
		this.waveWaiting = true;
		int next = this.currentWave + 1;
		this.markerCount = 0;
		for (int index = 0; index < this.waves[next].pathList.length; ++index) {
			int path = this.waves[next].pathList[index];
			if (path == 0) {
				break;
			}

			++this.markerCount;
			int pointX = ((Point) this.mapLayout.groups[path - 1].get(2)).x;
			int pointY = ((Point) this.mapLayout.groups[path - 1].get(2)).y;
			this.markerX[index] = pointX;
			this.markerY[index] = pointY;
		}

		if (this.waveInfoImage != null) {
			this.waveInfoImage = null;
		}

		int width = 0;
		// Width must match the drawing loop below: a 35 px icon, a 16 px gap and 15 px per digit,
		// so a type with count 12 takes 35 + 16 + 30 = 81 px.
		for (int index = 0; index < this.waves[this.currentWave + 1].typeList.length && this.waves[this.currentWave + 1].typeList[index] != 0; ++index) {
			width += 35;
			width = width + 16 + String.valueOf(this.waves[this.currentWave + 1].typeCounts[index] + 1).length() * 15;
		}

		this.waveInfoImage = GameImage.createBlank(width, 35);
		GameCanvas canvas = this.waveInfoImage.toCanvas();
		int x = 0;
		for (int index = 0; index < this.waves[this.currentWave + 1].typeList.length; ++index) {
			int type = this.waves[this.currentWave + 1].typeList[index];
			if (type == 0) {
				break;
			}

			// typeCounts holds repeats, so + 1 gives the real count.
			int count = this.waves[this.currentWave + 1].typeCounts[index] + 1;
			canvas.drawImage(painter.loadImage(6, type - 1 + 4), x, 0);
			x += 35;
			canvas.drawImage(painter.loadImage(6, 3), x, 15);
			int digitsX = x + 16;
			TextRenderer.drawDigits(canvas, painter.loadImage(6, 2), digitsX, 11, 14, 20, count, 20);
			x = digitsX + String.valueOf(count).length() * 15;
		}
	}

	/**
	 * Resets per-battle state; loadStage calls it first. currentWave -1 marks the time before the
	 * first wave, and the HUD buttons are removed, so createHud must run again afterwards.
	 */
	final void clear() {
		animationCache.clear();
		GameClock.speedFactor = 1;
		this.unitsPlaced = 0;
		phaseStep = 0;
		actorCount = 0;
		this.pendingSlot = 0;
		this.waveWaiting = false;
		this.distanceTable = null;
		allWavesSpawned = false;
		ArcherTower.killCount = 0;
		this.clearChildren();
		this.actors.clear();
		this.pendingEntries.clear();
		this.uiGroup.clearChildren();
		this.currentWave = -1;
		selectedUnit = null;
		this.healDisabled = false;
		this.spawnedCount = 0;
		this.bonusGold = 0;
		this.spentGold = 0;
		this.hoveredActor = null;
		this.calledEarly = false;
		this.skillAnimStep = 0;
		activeSkill = 0;
		this.bonusCreep = null;
		pickCount = 0;
		this.resultSaved = false;
		if (this.skillScenes != null) {
			for (int slot = 0; slot < 4; ++slot) {
				this.skillScenes[slot] = null;
			}
		}

		this.skillScenes = null;
		if (this.mapLayout != null) {
			this.mapLayout.release();
			this.mapLayout = null;
		}

		if (this.waves != null) {
			for (int index = 0; index < this.waves.length; ++index) {
				this.waves[index] = null;
			}

			this.waves = null;
		}

		if (this.waveStartTimes != null) {
			this.waveStartTimes = null;
		}

		this.portrait = null;
		this.upgradeCount = 0;
		this.skillUseCount = 0;
		this.buildCount = 0;
		this.flagMask = 0;
		skipFlag = false;
		this.pendingAction = 0;
	}

	/**
	 * Handles ClickAction ids: ids below 10 are the fixed HUD buttons, and other ids act on
	 * selectedUnit according to its towerState (1 build menu, 7 upgrade menu). Paid actions only
	 * queue the unit in pendingPlace, pendingSell or pendingUpgrade for draw. Any id handled with
	 * a selection ends with dirty set, so the menu closes on the next draw.
	 */
	@Override
	public final void setLayer(int id) {
		if (id < 10) {
			switch (id) {
			case 0:
				if (!cheatMode) {
					GameClock.start();
					gameData.nextScreen = 10;
				}
				return;
			case 1:
				// Speed cycles 1, 2, 4, 1: a factor of 2 is bumped to 3 before the increment.
				if (GameClock.speedFactor == 2) {
					++GameClock.speedFactor;
				}

				if (++GameClock.speedFactor > 4) {
					GameClock.speedFactor = 1;
				}
				return;
			case 3:
			case 4:
			case 5:
				// A skill button starts aiming if its slot is ready; slot 2 needs no target and
				// fires at once below the centre. A press while any skill is pending cancels it.
				if (this.pendingSlot == 0) {
					int slot = id - 3;
					if (this.canUseSkill(slot)) {
						this.pendingSlot = slot + 1;
						if (slot == 2) {
							this.endSkillAim(GameView.centerX, GameView.centerY + 100);
							return;
						}
					}
					return;
				}

				this.pendingSlot = 0;
				return;
			case 6:
				this.pendingAction = 2;
				return;
			case 7:
				// The item fires at once near the centre and uses one potion; slotEnabled[3] turns
				// off with the last one, and the count is saved right away.
				this.pendingSlot = 4;
				this.endSkillAim(GameView.centerX - 30, GameView.centerY + 40);
				if (isSpecialMode) {
					this.slotEnabled[3] = CipherUtil.divideIfExact(this.specialPotionCount -= CipherUtil.scaled(1)) > 0;
				} else {
					this.slotEnabled[3] = CipherUtil.divideIfExact(gameData.potionCount -= CipherUtil.scaled(1)) > 0;
				}

				gameData.save();
				return;
			default:
				break;
			}
		}

		if (selectedUnit != null) {
			switch (selectedUnit.towerState) {
			case 1: {
				int slot = id - 10;
				// Prices are plain values, so gold is decoded to compare and the price scaled to
				// subtract.
				if (CipherUtil.divideIfExact(this.gold) < this.unitCosts[slot]) {
					dirty = true;
					break;
				}

				int cost = CipherUtil.scaled(this.unitCosts[slot]);
				this.gold -= cost;
				this.spentGold += cost;
				selectedUnit.investedGold = this.unitCosts[slot];
				selectedUnit.tier = slot;
				this.pendingPlace = selectedUnit;
				selectedUnit.dirty = true;
				sound.playSound(17, false);
				break;
			}
			case 7:
				switch (id) {
				case 100:
					// selectedUnit.cost is kept in the same encoded form as gold, so it is
					// compared and subtracted as stored, while investedGold adds the decoded
					// value.
					if (selectedUnit.cost <= this.gold) {
						++this.upgradeCount;
						int cost = selectedUnit.cost;
						this.gold -= cost;
						this.spentGold += cost;
						selectedUnit.investedGold += CipherUtil.divideIfExact(selectedUnit.cost);
						selectedUnit.nextLevel();
						selectedUnit.loadStats();
						applyUnitStats(selectedUnit, selectedUnit.tier);
						selectedUnit.setState(3);
						break;
					}

					dirty = true;
					break;
				case 102:
					skipFlag = true;
					selectedUnit.setState(8);
					break;
				case 110:
					// Selling refunds half of investedGold; draw then turns the unit back into a
					// build spot.
					this.addGold(selectedUnit.investedGold / 2, 0, selectedUnit.pivotX, selectedUnit.pivotY - 20);
					this.pendingSell = selectedUnit;
					selectedUnit.dirty = true;
					break;
				case 200:
				case 201:
					if (this.upgradeCosts[selectedUnit.tier * 2 + (id - 200)] <= CipherUtil.divideIfExact(this.gold)) {
						int price = this.upgradeCosts[selectedUnit.tier * 2 + (id - 200)];
						int cost = CipherUtil.scaled(price);
						this.gold -= cost;
						this.spentGold += cost;
						selectedUnit.investedGold += price;
						// stage records the chosen branch; draw builds the new type from it.
						selectedUnit.stage = id - 200;
						this.pendingUpgrade = selectedUnit;
						selectedUnit.dirty = true;
						break;
					}

					dirty = true;
					break;
				case 1000:
				case 1001:
					selectedUnit.targetMode = id - 1000;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			dirty = true;
		}
	}

	final void clearPendingEntries() {
		this.pendingEntries.clear();
	}

	/**
	 * Empties actors except unit entries (z 1): summons go through disposeActor and enemies
	 * through removeActor without counting a kill, which keeps owners' summon counts and
	 * actorCount in step.
	 */
	final void clearActors() {
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = this.actors.get(index);
			switch (sprite.z) {
			case 1:
				break;
			case 2:
				this.disposeActor((Creep) sprite);
				this.actors.remove(index);
				--index;
				break;
			case 3:
				this.removeActor((Creep) sprite, false);
				this.actors.remove(index);
				--index;
				break;
			default:
				this.actors.remove(index);
				--index;
				break;
			}
		}
	}

	/**
	 * Creates the four scenes in slot order: QuakeScene for slot 0, BlastScene for 1, BonusScene
	 * for 2 and FlashScene for the item slot 3.
	 */
	final void createSkillScenes() {
		if (this.skillScenes != null) {
			for (int slot = 0; slot < 4; ++slot) {
				this.skillScenes[slot] = null;
			}
		}

		this.skillScenes = null;
		this.skillScenes = new SceneBase[4];
		this.skillScenes[0] = new QuakeScene(this);
		this.skillScenes[1] = new BlastScene(this);
		this.skillScenes[2] = new BonusScene(this);
		this.skillScenes[3] = new FlashScene(this);
	}
}
