package velnerel.game.td_r_google;

import android.content.ContextWrapper;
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
	static int spawnIndex;
	static int finishedSpawns;
	static int skillIndex;
	public static Tower selectedUnit;
	static boolean dirty = false;
	static int phaseStep = 0;
	public static boolean cheatMode = false;
	static boolean hasBonus = false;
	static boolean isSpecialMode = false;
	static int[] statTable = new int[16];
	static int[] slotCosts = new int[4];
	static int pickCount = 0;
	static boolean allWavesSpawned = false;
	public static int actorCount = 0;
	static int bonusValue = 0;
	static int activeSkill = 0;
	static int skillDelayMs = 10000;
	static long skillEndTime = 0L;
	public static int phaseMode = 0;
	public static long menuOpenTime = 0L;
	static boolean skipFlag = false;
	long startTime;
	StageData stageData;
	int startUnits;
	int baseGold;
	SceneBase[] lanes;
	int spareA;
	int pendingCount;
	int spareB;
	int flagMask;
	long skillAnimStart;
	int lives;
	int pathCount;
	int stageParam;
	int stageId;
	int gold;
	int totalWavesCount;
	int currentWave;
	public AnimData gameView = null;
	ChildContainer uiGroup = new ChildContainer();
	int unitsPlaced = 0;
	boolean[] slotEnabled = new boolean[4];
	boolean[] slotUnlocked = new boolean[4];
	boolean[] specialUnlocked = new boolean[8];
	int[] unitCosts = new int[4];
	int[] upgradeCosts = new int[8];
	int uiStart = 0;
	AnimationPlayer messageImage = null;
	int enemyChance = 0;
	int enemyBonus = 0;
	int enemyLevel = 0;
	int totalEntries = 0;
	int savedGold = 0;
	final int gridSize = 32;
	final int fullPercent = 100;
	Wave[] waves = null;
	long[] waveStartTimes = null;
	long nextWaveTime = 0L;
	int pendingAction = 0;
	boolean calledEarly = false;
	boolean healDisabled = false;
	int spawnedCount = 0;
	Charger bonusCreep = null;
	GameImage waveInfoImage = null;
	int markerCount = 0;
	int[] markerX = new int[5];
	int[] markerY = new int[5];
	boolean waveWaiting = false;
	long bannerStart = 0L;
	double[] distanceTable = null;
	int[][][] rankTable = null;
	int spentGold = 0;
	int bonusGold = 0;
	public Tower pendingPlace = null;
	public Tower pendingSell = null;
	public Tower pendingUpgrade = null;
	int menuIndex = 0;
	int menuCount = 0;
	int skillAnimStep = 0;
	int pendingSlot = 0;
	int[] cooldowns = new int[4];
	int[] slotValues = new int[4];
	int extraTime = 0;
	ArrayList actors = new ArrayList();
	ArrayList pendingEntries = new ArrayList();
	int offsetX = 0;
	int listStart = 0;
	int menuRadius = 100;
	int moveDuration = 300;
	int[][] tierTableA = new int[][] {{0, 1}, {0, 2, 1}};
	int[][] tierTableB = new int[][] {{0, 1, 2}, {0, 1, 10, 2}};
	int[] iconOffsetX = new int[] {40, 36};
	int[] iconOffsetY = new int[] {55, 48};
	int rowSpacing = 0;
	ArrayList entryList = new ArrayList();
	int spareC = 0;
	boolean resultSaved = false;
	int resultRank = 0;
	int totalScore = 0;
	int[] scoreParts = new int[10];
	Creep hoveredActor = null;
	Creep selectedActor = null;
	int[] speedSteps = new int[] {1, 2, 4};

	public BattleScreen() {
		this.interactive = false;
	}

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
			// Only base types 0 to 3 start at level 1. Branch types 10 and up keep whatever level
			// the class sets.
			if (type < 10) {
				unit.level = 1;
			}

			if (branch != -1) {
				// Branch units store stage as type - 10, so types 10 to 17 give stages 0 to 7 for
				// flagMask.
				unit.stage = type - 10;
				this.addFlag(unit);
				// This path and createUnitInSlot use different thresholds (8 and 7) for the same
				// achievement.
				if (this.countFlags() >= 8) {
					GameState.unlockAchievement(23, true);
				}
			}

			// waveBonus holds the total gold invested in the unit; selling refunds half of it.
			unit.waveBonus = invested;
			unit.place(x, y, -1, cellX, cellY, type);
			this.addChild(unit);
			TimedSprite sprite = new TimedSprite();
			sprite.init(0, unit.centerY + 30, 1, 0, 0);
			sprite.tower = unit;
			this.addEntry(sprite);
			applyUnitStats(unit, type);
		}
		return unit;
	}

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
					GameState.unlockAchievement(23, true);
				}
			}

			unit.waveBonus = invested;
			unit.place(x, y, -1, cellX, cellY, type);
			this.addChild(unit, slot);
			TimedSprite sprite = new TimedSprite();
			sprite.init(0, unit.centerY + 30, 1, 0, 0);
			sprite.tower = unit;
			this.addEntry(sprite);
			applyUnitStats(unit, type);
		}
		return unit;
	}

	private void addFlag(Tower unit) {
		if (!cheatMode) {
			// Each branch stage sets one bit; countFlags counts only bits 0 to 7. No bits are set
			// in cheat mode.
			flagMask |= 1 << (unit.stage & 0x1f);
		}
	}

	private static void applyUnitStats(Tower unit, int type) {
		// Shop upgrades are not applied in cheat mode.
		if (!cheatMode) {
			int bonusGroup = 0;
			switch (type) {
			case 0:
				unit.cooldownBonus = GameState.getUpgrade(2020).value();
				unit.power += GameState.getUpgrade(2021).value();
				unit.speed += GameState.getUpgrade(2021).value();
				unit.range += GameState.getUpgrade(2022).value();
				unit.hitChance += GameState.getUpgrade(2030).value();
				bonusGroup = 1;
				break;
			case 1:
				unit.power += GameState.getUpgrade(3021).value();
				unit.speed += GameState.getUpgrade(3021).value();
				unit.range += GameState.getUpgrade(3022).value();
				unit.hitChance += GameState.getUpgrade(3030).value();
				bonusGroup = 2;
				break;
			case 10:
				unit.cooldownBonus = GameState.getUpgrade(2060).value();
				unit.range += GameState.getUpgrade(2061).value();
				bonusGroup = 1;
				break;
			case 11:
				unit.cooldownBonus = GameState.getUpgrade(2062).value();
				unit.power += GameState.getUpgrade(2063).value();
				unit.speed += GameState.getUpgrade(2063).value();
				bonusGroup = 1;
				break;
			case 12:
				unit.range += GameState.getUpgrade(3060).value();
				unit.power += GameState.getUpgrade(3061).value();
				unit.speed += GameState.getUpgrade(3061).value();
				bonusGroup = 2;
				break;
			case 13:
				unit.range += GameState.getUpgrade(3062).value();
				unit.power += GameState.getUpgrade(3063).value();
				unit.speed += GameState.getUpgrade(3063).value();
				bonusGroup = 2;
				break;
			default:
				break;
			}

			// Group 1 units take upgrade 13 as primaryBonus, and group 2 units take upgrade 23 as
			// secondaryBonus.
			if (bonusGroup == 1) {
				unit.primaryBonus = GameState.getUpgrade(13).value();
			} else if (bonusGroup == 2) {
				unit.secondaryBonus = GameState.getUpgrade(23).value();
			}
		}
	}

	private void removeActor(Creep creep, boolean killed) {
		// A dying type 107 clears itself as a target from all other creeps, so none keeps a
		// reference to a removed creep.
		if (creep.typeCode == 107) {
			for (int index = 0; index < this.actors.size(); ++index) {
				TimedSprite sprite = (TimedSprite) this.actors.get(index);
				if (sprite.category == 3) {
					Creep other = (Creep) sprite;
					if (other.target == creep) {
						other.target = null;
					}
				}
			}
		} else if (creep.typeCode == 199) {
			// A type 199 follower releases its link on its leader.
			if (creep.target != null) {
				--creep.target.linkCount;
			}
		} else if (killed && creep.typeCode == 121) {
			GameState.unlockAchievement(18, true);
		}

		if (this.selectedActor == creep) {
			this.selectedActor = null;
		}

		creep.selected = false;
		// actorCount must drop exactly once per creep, because the stage ends when it reaches zero
		// with all waves spawned.
		--actorCount;
		// The bonus creep (777) is not counted as a kill.
		if (killed && creep.typeCode != 777) {
			GameState.recordKill(creep);
		}
	}

	// Fans the pending menu entries out around the selected unit; returns true once the buttons are placed.
	private boolean animateMenu(GameCanvas g, int step) {
		int size = this.entryList.size();
		if (size > 0) {
			int duration = this.moveDuration;
			int elapsed = (int) (GameClock.elapsedTime() - menuOpenTime);
			int iconHalf;
			if (((Entry) this.entryList.get(0)).frame == 0) {
				iconHalf = 35;
			} else {
				iconHalf = 25;
			}

			if (step == 1) {
				this.offsetX = 0;
				// If the fan would reach above y = 62, the whole menu is pushed down by the
				// overflow.
				if (selectedUnit.centerY - (iconHalf + 100) < 62) {
					this.offsetX = 62 - (selectedUnit.centerY - (iconHalf + 100));
				}

				// Centres the fan on angle 0. For example 4 entries with 50 spacing start at -75.
				this.listStart = -((size - 1) * this.rowSpacing) / 2;
				// Turns the fan 10 degrees at a time until both end icons fit horizontally on the
				// screen.
				while (true) {
					if (selectedUnit.centerX + (int) (Geometry.headingCos(this.listStart + this.rowSpacing * (size - 1)) * 100.0) + iconHalf > GameView.width) {
						this.listStart -= 10;
						continue;
					}
					if (selectedUnit.centerX + (int) (Geometry.headingCos(this.listStart) * 100.0) - iconHalf >= 0) {
						break;
					}
					this.listStart += 10;
				}

				// Levelled base types 0 and 1 and branch types 10 to 13 get two extra targeting
				// toggle entries (frame 1000).
				if (selectedUnit.level > 0 && (selectedUnit.unitType < 2 || selectedUnit.unitType >= 10 && selectedUnit.unitType <= 13)) {
					for (int toggle = 0; toggle < 2; ++toggle) {
						Entry entry = new Entry(this);
						entry.frame = 1000;
						entry.actionId = toggle + 1000;
						this.entryList.add(entry);
					}
				}
			}

			int centerX = selectedUnit.centerX;
			int centerY = selectedUnit.centerY + this.offsetX;
			GameImage digits = painter.getImage(4, 9);
			// The fan opens linearly over moveDuration ms. Halfway through, icons spread to half
			// the total spread.
			int progress = this.rowSpacing * size * elapsed / duration;
			int limit = this.listStart + progress;
			int count = this.entryList.size();
			// Once the animation ends, the drawn icons are replaced by real buttons and the entry
			// list is emptied.
			if (elapsed >= duration) {
				int toggleIndex = 0;
				int toggleX = 0;
				for (int index = 0; index < count; ++index) {
					Entry entry = (Entry) this.entryList.get(index);
					if (entry.frame == 1000) {
						if (toggleIndex == 0) {
							toggleX = centerX - 100;
							// The two toggles are 100 apart, 200 wide in all, and are kept inside
							// the screen.
							if (toggleX < 0) {
								toggleX = 0;
							} else if (toggleX + 200 > GameView.width) {
								toggleX -= toggleX + 200 - GameView.width;
							}
						}

						// Image frame + 2 is used for the mode that is not active.
						int frameOffset = selectedUnit.targetMode == toggleIndex ? 0 : 2;
						GameImage image = painter.getImage(4, frameOffset + (toggleIndex + 20));
						AnimatedButton toggleButton = new AnimatedButton(toggleIndex * 100 + toggleX, centerY + 20, image);
						toggleButton.action = new ClickAction(this, entry.actionId);
						// params[1] = 8 marks a toggle, so no price is drawn over it.
						toggleButton.params[1] = 8;
						this.uiGroup.addChild(toggleButton);
						++toggleIndex;
					} else {
						AnimatedButton button = new AnimatedButton(
								(int) (Geometry.headingCos(this.listStart + this.rowSpacing * index) * 100.0) + centerX - iconHalf,
								(int) (Geometry.headingSin(this.listStart + this.rowSpacing * index) * 100.0) + centerY - iconHalf,
								painter.getImage(4, entry.frame));
						button.iconImage = painter.getImage(4, entry.icon);
						button.action = new ClickAction(this, entry.actionId);
						button.params[0] = entry.frame;
						button.params[1] = entry.icon;
						// A price of -1 hides the cost on items that are both locked and disabled.
						button.params[2] = entry.locked && entry.disabled ? -1 : entry.cost;
						// For frame 6 the unit type is kept, so updateLocks can check slotUnlocked
						// for it.
						button.params[3] = button.params[0] == 6 ? selectedUnit.unitType : 0;
						button.params[4] = entry.locked ? 1 : 0;
						button.disabled = entry.disabled;
						this.uiGroup.addChild(button);
					}
				}

				this.entryList.clear();
				return true;
			}

			for (int index = 0; index < count; ++index) {
				Entry entry = (Entry) this.entryList.get(index);
				// Toggles are only shown after the animation, so drawing stops at the first one.
				if (entry.frame == 1000) {
					break;
				}

				int angle;
				// Each icon travels until it reaches its final angle, then stays there.
				if (this.listStart + this.rowSpacing * index < limit) {
					angle = this.listStart + this.rowSpacing * index;
				} else {
					angle = limit;
				}

				int x = (int) (Geometry.headingCos(angle) * 100.0) + centerX - iconHalf;
				int y = (int) (Geometry.headingSin(angle) * 100.0) + centerY - iconHalf;
				if (entry.disabled) {
					// Disabled entries are drawn darkened through a semi-transparent black
					// SRC_ATOP filter.
					g.paint.setColorFilter(new PorterDuffColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.SRC_ATOP));
				}

				painter.draw(g, 4, entry.frame, x, y);
				painter.draw(g, 4, entry.icon, x, y);
				g.paint.setColorFilter(null);
				if (entry.locked) {
					painter.draw(g, 4, 19, x, y);
				}

				if (entry.frame < 2 && !entry.locked) {
					TextRenderer.drawNumberSpaced(g, digits, x + this.iconOffsetX[entry.frame], y + this.iconOffsetY[entry.frame], 8, 9, entry.cost, 8, 3);
				}
			}
			return false;
		}
		return false;
	}

	private void addUnitAt(int x, int y, int spotId, int cellX, int cellY) {
		Tower spot = new Tower(this);
		spot.place(x, y, spotId, cellX, cellY, -1);
		this.addChild(spot);
		TimedSprite sprite = new TimedSprite();
		sprite.init(0, spot.centerY + 30, 1, 0, 0);
		sprite.tower = spot;
		this.addEntry(sprite);
	}

	private void removeUnitEntry(Tower unit) {
		for (int index = 0; index < this.actors.size(); ++index) {
			if (unit == ((TimedSprite) this.actors.get(index)).tower) {
				this.actors.remove(index);
				break;
			}
		}
	}

	private void disposeActor(Creep unit) {
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = (TimedSprite) this.actors.get(index);
			if (sprite.category == 3) {
				Creep other = (Creep) sprite;
				// Every type 106 creep loses its partner link, whichever unit is disposed.
				if (other.typeCode == 106) {
					other.partner = null;
				}
			}
		}

		if (unit.partner != null) {
			unit.partner.detach();
			unit.partner.partner = null;
		}

		// Slots below 1000 belong to a SummonTower, which marks the slot empty and starts its
		// respawn timer. Hero units use slots 1001 and 1002.
		if (unit.slot < 1000) {
			SummonTower owner = (SummonTower) unit.owner;
			owner.unitAlive[unit.slot] = 0;
			owner.respawnTimes[unit.slot] = GameClock.elapsedTime();
		}

		--unit.owner.unitCount;
	}

	private void resetBattle(boolean force) {
		if (dirty || force) {
			// A forced reset keeps the selection, so a new menu can be built for the same unit.
			if (!force) {
				selectedUnit = null;
				phaseStep = 0;
			}

			// index does not advance because each removal shifts the next button into place. Only
			// the menu buttons past uiStart are cleared.
			for (int index = this.uiStart; index < this.uiGroup.children.size(); ) {
				this.uiGroup.children.remove(index);
			}

			for (int index = 0; index < this.children.size(); ++index) {
				Tower unit = (Tower) this.children.get(index);
				// Units leave menu states 1 and 7 for their idle states 0 and 6.
				switch (unit.state) {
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

	static void switchBgm() {
		// Stages whose number ends in 5 use track 2; all others use track 7.
		if (GameState.stageNumber % 10 == 5) {
			SoundPlayer.stop(7);
			SoundPlayer.play(2, true);
		} else {
			SoundPlayer.stop(2);
			SoundPlayer.play(7, true);
		}
	}

	private void removeTowersOf(Tower unit) {
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = (TimedSprite) this.actors.get(index);
			if (sprite.category == 2) {
				Creep member = (Creep) sprite;
				if (member.owner == unit) {
					this.disposeActor(member);
					// The decrement offsets the removal so the next actor is not skipped.
					this.actors.remove(index);
					--index;
				}
			}
		}
	}

	public static boolean loadGame(int id) {
		boolean loaded = true;
		try {
			FileInputStream stream = new ContextWrapper(GameView.context)
					.openFileInput(new StringBuilder(String.valueOf(id)).append(".mtx").toString());
			// Reads the whole file in one go, sized by available().
			byte[] data = new byte[stream.available()];
			stream.read(data);
			stream.close();
			CipherUtil.decrypt(data, data.length);
			SaveData.load(data);
		} catch (Exception exception) {
			// If the saved file is missing or cannot be read, the built-in resource for the id is
			// loaded instead.
			loaded = SaveData.loadResource(1, id);
		}
		return loaded;
	}

	private Tower upgradeUnit(int index, int branch) {
		Tower old = (Tower) this.children.get(index);
		++old.level;
		// Upgrade costs are laid out two per base type: index type * 2 + branch.
		old.waveBonus += this.upgradeCosts[old.unitType * 2 + branch];
		old.stage = branch;
		int base = old.unitType * 2 + 10;
		// The new type is 10 + type * 2 + branch. For example base 2 with branch 1 gives 15.
		int newType = old.stage + base;
		Tower upgraded;
		// Types 14 to 17 come from summoning towers; their live units are converted in place to
		// the new unit kind.
		if (newType >= 14 && newType <= 17) {
			upgraded = this.createUnitInSlot(newType, old.centerX, old.centerY, old.cellX, old.cellY, old.stage, old.waveBonus, index);
			for (int actorIndex = 0; actorIndex < this.actors.size(); ++actorIndex) {
				TimedSprite sprite = (TimedSprite) this.actors.get(actorIndex);
				if (sprite.category == 2) {
					Creep member = (Creep) sprite;
					if (member.owner == old) {
						switch (old.unitType) {
						case 2: {
							KnightUnit knight;
							if (newType == 14) {
								knight = new ShrineKnight(upgraded, this);
								knight.setKind(910);
							} else {
								knight = new ShrineKnightB(upgraded, this);
								knight.setKind(920);
							}

							knight.reset();
							member.transferTo(knight);
							((ArcherSummonTower) upgraded).unitAlive[member.slot] = 1;
							this.disposeActor(member);
							this.actors.remove(actorIndex);
							knight.category = 2;
							this.actors.add(actorIndex, knight);
							++upgraded.unitCount;
							break;
						}
						case 3: {
							HeroUnit hero;
							if (newType == 16) {
								hero = new SpecialShrine(upgraded, this);
								hero.setKind(960);
								member.transferTo(hero);
								hero.slot = 1001;
							} else {
								hero = new SpecialShrineB(upgraded, this);
								hero.setKind(970);
								member.transferTo(hero);
								hero.slot = 1002;
							}

							hero.reset();
							this.disposeActor(member);
							this.actors.remove(actorIndex);
							hero.category = 2;
							this.actors.add(actorIndex, hero);
							++upgraded.unitCount;
							break;
						}
						default:
							break;
						}
					}
				}
			}

			this.removeUnitEntry(old);
			// createUnitInSlot inserted the replacement at the same index, which pushed the old
			// unit to index + 1, so that is the entry removed here.
			this.children.remove(index + 1);
		} else {
			upgraded = this.createUnitInSlot(newType, old.centerX, old.centerY, old.cellX, old.cellY, old.stage, old.waveBonus, index);
			this.removeUnitEntry(old);
			this.children.remove(index + 1);
		}

		upgraded.spotId = old.spotId;
		upgraded.targetMode = old.targetMode;
		upgraded.setState(6);
		return upgraded;
	}

	private boolean canUseSkill(int slot) {
		// Slot 3 is the item and needs stock left, outside cheat mode. Every slot also needs a
		// wave to have started, the slot enabled, and its cooldown passed.
		return (slot != 3 || (isSpecialMode ? CipherUtil.decode(this.savedGold) > 0 && !cheatMode : CipherUtil.decode(GameState.potionCount) > 0 && !cheatMode))
				&& this.currentWave >= 0
				&& this.slotEnabled[slot]
				&& this.lanes[slot].lastUseTime < GameClock.elapsedTime() - this.cooldowns[slot];
	}

	private static void selectOption(int state) {
		if (selectedUnit != null) {
			selectedUnit.setState(state);
			phaseMode = 0;
			phaseStep = 0;
		}
	}

	private void endSkillAim(int x, int y) {
		// pendingSlot is the slot number + 1, so 0 means no skill is being aimed.
		int slot = this.pendingSlot - 1;
		SceneBase lane = this.lanes[slot];
		long now = GameClock.elapsedTime();
		int power = this.slotValues[slot];
		lane.reset();
		lane.targetX = x;
		lane.targetY = y;
		lane.progress = 0;
		lane.power = power;
		lane.startTime = now;
		lane.lastUseTime = now;
		lane.phase = 1;
		this.pendingSlot = 0;
		// The achievement counts skill uses in this stage.
		if (++this.pendingCount >= 30) {
			GameState.unlockAchievement(4, true);
		}

		dirty = true;
	}

	// Quicksort of the actor list by sprite y, so lower sprites draw on top.
	private void sortByDepth(int low, int high) {
		// The pivot is the y of the middle element; both halves are then sorted recursively.
		int pivot = ((TimedSprite) this.actors.get(low + (high - low) / 2)).y;
		int left = low;
		int right = high;

		while (left <= right) {
			while (((TimedSprite) this.actors.get(left)).y < pivot) {
				++left;
			}

			while (((TimedSprite) this.actors.get(right)).y > pivot) {
				--right;
			}

			if (left <= right) {
				if (left != right) {
					TimedSprite first = (TimedSprite) this.actors.get(left);
					TimedSprite second = (TimedSprite) this.actors.get(right);
					// Items with equal y are not swapped, which avoids needless removal and
					// reinsertion.
					if (first.y != second.y) {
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

	static Profile createProfile() {
		Profile profile = new Profile();
		if (Prefs.open("TD.rnk" + GameState.profileSlot, false)) {
			profile.score = CipherUtil.encode(Prefs.readInt());
			profile.wave = CipherUtil.encode(Prefs.readInt());
			profile.lives = CipherUtil.encode(Prefs.readInt());
			profile.seconds = CipherUtil.encode(Prefs.readInt());
			Prefs.close();
		}
		return profile;
	}

	private int countFlags() {
		int count = 0;
		for (int bit = 0; bit < 8; ++bit) {
			if ((flagMask & 1 << bit) != 0) {
				++count;
			}
		}
		return count;
	}

	private synchronized void updateLocks() {
		if (this.uiGroup.children.size() > this.uiStart) {
			for (int index = this.uiStart; index < this.uiGroup.children.size(); ++index) {
				AnimatedButton button = (AnimatedButton) this.uiGroup.children.get(index);
				if (button.disabled && button.params[2] <= CipherUtil.decode(this.gold)) {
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

					button.disabled = !unlocked;
				}
			}
		}
	}

	private void saveResults() {
		int part = 0;
		if (isSpecialMode) {
			int seconds = (int) (GameClock.elapsedTime() - this.startTime) / 1000;
			// In special mode the score is 1000 per wave reached minus a per-second charge taken
			// from statTable[3]. It is floored at 0.
			this.scoreParts[0] = (this.currentWave + 1) * 1000 - CipherUtil.decode(statTable[3]) * seconds;
			if (this.scoreParts[0] < 0) {
				this.scoreParts[0] = 0;
			} else {
				this.scoreParts[0] = CipherUtil.encode(this.scoreParts[0]);
			}

			int spent = this.spentGold;
			// The divisor is at least encoded 100, so a small spend cannot inflate the gold ratio.
			int divisor = spent < CipherUtil.encode(100) ? CipherUtil.encode(100) : spent;
			this.scoreParts[1] = CipherUtil.encode(this.bonusGold * 1000 / CipherUtil.decode(divisor));
			this.scoreParts[2] = CipherUtil.decode(this.lives) * statTable[5];
			this.scoreParts[3] = this.lives > 0 ? statTable[4] : 0;
			this.scoreParts[4] = this.lives > 0 ? statTable[6] + statTable[7] + statTable[8] : 0;
			this.totalScore = 0;
			for (; part < 5; ++part) {
				this.totalScore += this.scoreParts[part];
			}

			// Reward points are the total divided by statTable[13], only when both are positive.
			if (this.totalScore > 0 && statTable[13] > 0) {
				GameState.rewardPoints += CipherUtil.encode(this.totalScore / statTable[13]);
				GameState.save();
			}

			if (GameState.bestScore < this.totalScore && Prefs.open("TD.rnk" + GameState.profileSlot, true)) {
				Prefs.writeInt(CipherUtil.decode(this.totalScore));
				Prefs.writeInt(this.currentWave + 1);
				Prefs.writeInt(CipherUtil.decode(this.lives));
				Prefs.writeInt(seconds);
				Prefs.close();
			}
		}

		this.resultSaved = true;
	}

	final int damageArea(int damageType, int x, int y, int radius, int damage, int bonus, boolean fullDamage, boolean ignoreArmor) {
		int hits = 0;
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = (TimedSprite) this.actors.get(index);
			if (sprite.category == 3) {
				Creep creep = (Creep) sprite;
				if (creep.state <= 4) {
					// Distance is truncated to an int before the radius check.
					int distance = (int) Geometry.distance(x, y, creep.centerX, creep.centerY);
					if (distance <= radius) {
						if (bonus > 0 && !creep.isResistant()) {
							damage += bonus;
						}

						// Without fullDamage, damage falls off linearly. For radius 50, distance
						// 20 and damage 100, the creep takes 60.
						creep.takeDamage(damageType, fullDamage ? damage : (radius - distance) * damage / radius, ignoreArmor, fullDamage);
						++hits;
						if (bonus < 0 && creep.state <= 4) {
							// A negative bonus means a slow of |bonus| applied with a 50% chance.
							if (MainScreen.random(100) < Math.abs(50)) {
								creep.applySlow(Math.abs(bonus), 1);
							}
						}
					}
				}
			}
		}
		return hits;
	}

	final Creep spawnCreep(int kind, int path, Creep target, boolean useTarget) {
		Creep creep = null;
		int boss;
		switch (kind) {
		case 0:
			creep = new Walker2();
			boss = 0;
			break;
		case 1:
			creep = new Shooter();
			boss = 0;
			break;
		case 2:
			creep = new Scout();
			boss = 0;
			break;
		case 3:
			creep = new Walker3();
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
			creep = new ChainTower();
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
			creep = new ChargerBoss(this);
			boss = 1;
			break;
		case 24:
			creep = new BuffTower();
			boss = 0;
			break;
		case 25:
			creep = new MeleeTower2();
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
			creep = new SoldierUnit2(this);
			creep.target = target;
		default:
			boss = 0;
			break;
		}

		creep.category = 3;
		creep.kindIndex = kind;
		if (kind > 30) {
			// Kinds 97 to 99 are mapped onto indices 26 to 28, so they follow straight after kinds
			// 0 to 25.
			creep.kindIndex = kind - 97 + 26;
		}

		// Type codes are kind + 100, plus another 100 for bosses. For example kind 23 (boss)
		// becomes 223, kind 98 becomes 198 and kind 99 becomes 199; the switch below and
		// removeActor match on these codes.
		creep.typeCode = kind + 100;
		if (boss != 0) {
			creep.typeCode += 100;
		}

		creep.reset();
		creep.spawn(this, path, useTarget ? target : null);
		creep.setKind(kind);
		switch (creep.typeCode) {
		// Type 118 falls through into the 119 case, so it also gets the jump-in setup after its
		// optional hp override.
		case 118:
			if (this.enemyLevel > 0) {
				creep.hp = creep.maxHp = this.enemyLevel;
			}
		case 119: {
			Charger charger = (Charger) creep;
			int[] position = new int[2];
			creep.computePath();
			int middle = (int) (charger.pathLength() / 2.0);
			// Drops the creep in near the middle of its path, within ±7000 path units of it.
			creep.positionAt(charger.jumpDistance = middle + MainScreen.randomRange(-7000, 7000), position);
			charger.state = 7;
			charger.landX = position[0];
			charger.altitude = -100;
			charger.landY = position[1];
			charger.jumpStart = GameClock.elapsedTime();
			charger.startJump();
			break;
		}
		case 121:
		case 223:
			if (cheatMode) {
				creep.hp = 999999;
				creep.maxHp = 999999;
			}
			break;
		case 198: {
			int roll = MainScreen.random(4) + 1;
			// roll is 1 to 4: 1 gives 30, 2 gives -30, 3 gives 100 and 4 gives -100.
			creep.orbit(target, roll > 2 ? roll % 2 == 0 ? -100 : 100 : roll % 2 == 0 ? -30 : 30);
			break;
		}
		case 199:
			creep.followAfter(target, 60L);
			break;
		default:
			break;
		}

		this.actors.add(creep);
		++actorCount;
		return creep;
	}

	final void createHud() {
		GameImage speedImage = painter.getImage(3, 2);
		speedImage.anchored = true;
		// Counts down, so child 0 gets action 1 (speed) and child 1 gets action 0 (pause).
		for (int index = 1; index >= 0; --index) {
			AnimatedButton button = new AnimatedButton(GameView.width - ((int) speedImage.width() + 25) * (index + 1), 5, speedImage);
			button.action = new ClickAction(this, index);
			button.slideFrom(GameView.width, 5, 1000);
			this.uiGroup.addChild(button);
		}

		GameImage skillImage = painter.getImage(5, 0);
		skillImage.anchored = true;
		for (int index = 2; index >= 0; --index) {
			AnimatedButton button = new AnimatedButton(GameView.width - ((int) skillImage.width() + 3) * (index + 1),
					GameView.height - ((int) skillImage.height() + 2) + 20, skillImage);
			GameImage icon = painter.getImage(5, (2 - index) * 2 + 1);
			icon.anchored = true;
			button.iconImage = icon;
			GameImage disabledIcon = painter.getImage(5, (2 - index) * 2 + 2);
			disabledIcon.anchored = true;
			button.disabledIconImage = disabledIcon;
			// Skill buttons end up as children 2 to 4 with actions 3 to 5, in that order.
			button.action = new ClickAction(this, 2 - index + 3);
			button.slideFrom(GameView.width, GameView.height - ((int) skillImage.height() + 2), 1000);
			button.disabled = true;
			this.uiGroup.addChild(button);
		}

		GameImage waveImage = painter.getImage(5, 7);
		waveImage.anchored = true;
		AnimatedButton waveButton = new AnimatedButton(0, GameView.height - ((int) waveImage.height() + 2), waveImage);
		waveButton.action = new ClickAction(this, 6);
		GameImage waveIcon = painter.getImage(5, 8);
		waveIcon.anchored = true;
		waveButton.iconImage = waveIcon;
		GameImage waveDisabledIcon = painter.getImage(5, 9);
		waveDisabledIcon.anchored = true;
		waveButton.disabledIconImage = waveDisabledIcon;
		waveButton.slideFrom(-(int) waveImage.width(), GameView.height - ((int) waveImage.height() + 2), 500);
		waveButton.disabled = true;
		this.uiGroup.addChild(waveButton);

		GameImage itemImage = painter.getImage(5, 13);
		itemImage.anchored = true;
		AnimatedButton itemButton = new AnimatedButton(GameView.width - 410, GameView.height - (int) itemImage.height(), itemImage);
		itemButton.action = new ClickAction(this, 7);
		GameImage itemIcon = painter.getImage(5, 14);
		itemIcon.anchored = true;
		itemButton.iconImage = itemIcon;
		itemButton.disabledIconImage = itemImage;
		itemButton.slideFrom(GameView.width, GameView.height - ((int) itemImage.height() + 2), 1000);
		itemButton.disabled = true;
		this.uiGroup.addChild(itemButton);
		this.uiGroup.interactive = false;
		// Children 0 to 6 are the fixed HUD: speed, pause, three skills, wave and item. Everything
		// after them is a unit menu.
		this.uiStart = 7;
	}

	final void addMarker(int x, int y, int category) {
		TimedSprite sprite = new TimedSprite();
		sprite.init(x, y, category, 0, 1000);
		this.addEntry(sprite);
	}

	final void addEntry(TimedSprite sprite) {
		this.actors.add(sprite);
	}

	final void addUnit(Creep unit) {
		unit.category = 2;
		this.actors.add(unit);
	}

	@Override
	public final void draw(GameCanvas g) {
		g.drawImage(this.stageData.getBackground(), 0, 0);
		this.resetBattle(false);
		// Placing, selling and upgrading only mark a unit in onAction. The swap of children and
		// actors happens here, during drawing, so the lists never change while a menu action is
		// being handled.
		if (this.pendingPlace != null || this.pendingSell != null || this.pendingUpgrade != null) {
			for (int index = 0; index < this.children.size(); ++index) {
				Tower unit = (Tower) this.children.get(index);
				if (unit == this.pendingPlace) {
					this.pendingPlace = null;
					// createUnit appends at the end of children, so the old unit stays at index
					// and is removed there.
					this.createUnit(unit.unitType, unit.centerX, unit.centerY, unit.cellX, unit.cellY, -1, unit.waveBonus).spotId = unit.spotId;
					this.removeUnitEntry(unit);
					this.children.remove(index);
					if (++this.spareA >= 20) {
						GameState.unlockAchievement(3, true);
					}
					break;
				}

				if (unit == this.pendingSell) {
					this.pendingSell = null;
					if (unit.unitType == 3 || unit.unitType == 16 || unit.unitType == 17) {
						--this.unitsPlaced;
					}

					this.addUnitAt(unit.centerX, unit.centerY, unit.spotId, unit.cellX, unit.cellY);
					this.removeTowersOf(unit);
					this.removeUnitEntry(unit);
					this.children.remove(index);
					break;
				}

				if (unit == this.pendingUpgrade) {
					++this.pendingUpgrade.level;
					this.pendingUpgrade = null;
					int base = unit.unitType * 2 + 10;
					int newType = unit.stage + base;
					Tower upgraded;
					if (newType >= 14 && newType <= 17) {
						upgraded = this.createUnit(newType, unit.centerX, unit.centerY, unit.cellX, unit.cellY, unit.stage, unit.waveBonus);
						this.removeTowersOf(unit);
						this.removeUnitEntry(unit);
					} else {
						upgraded = this.createUnit(newType, unit.centerX, unit.centerY, unit.cellX, unit.cellY, unit.stage, unit.waveBonus);
						this.removeUnitEntry(unit);
					}

					upgraded.spotId = unit.spotId;
					upgraded.targetMode = unit.targetMode;
					++this.spareB;
					// createUnit appended the upgraded unit, so the old one is still at index.
					this.children.remove(index);
					break;
				}
			}
		}

		if (selectedUnit != null) {
			selectedUnit.drawRange(g);
			if (selectedUnit.level > 0 && selectedUnit.level < 3) {
				selectedUnit.drawRadius(g, selectedUnit.attackRadius, 4210752);
			}
		}

		// The actors are re-sorted every frame because creeps move. Sprites with a larger y come
		// later and so are drawn over the others.
		this.sortByDepth(0, this.actors.size() - 1);

		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = (TimedSprite) this.actors.get(index);
			switch (sprite.category) {
			case 1:
				sprite.tower.draw(g);
				break;
			case 2:
			case 3: {
				Creep creep = (Creep) this.actors.get(index);
				if (creep.state == 11) {
					this.removeActor(creep, false);
					if (creep.typeCode != 777) {
						++GameState.leakCount;
						this.lives -= CipherUtil.encode(creep.leakDamage);
						// Picks the portrait frame from the share of lives left: 90% or more gives
						// 0, 70% gives 1, 50% gives 2, 30% gives 3, and less gives 4. For example
						// 75 gives frame 1.
						int percent = this.lives * 100 / this.baseGold;
						int face = percent >= 90 ? 0 : percent >= 70 ? 1 : percent >= 50 ? 2 : percent >= 30 ? 3 : 4;
						this.messageImage.setAnimation(face, 500);
					} else {
						this.bonusCreep = null;
					}

					// The decrement makes the loop revisit this index, which now holds the next
					// sprite after the removal.
					this.actors.remove(index--);
					break;
				}

				if (creep.state == 10) {
					if (creep.category == 3) {
						if (creep.typeCode == 777) {
							this.skillAnimStep = 0;
							// Each skill sets how long its banner stays up (skillDelayMs). Skills
							// 1 and 9 set bonusValue instead of acting at once.
							switch (activeSkill = skillIndex) {
							case 1:
								bonusValue = 30;
								skillDelayMs = 30000;
								break;
							case 2:
								skillDelayMs = 500;
								this.addGold(MainScreen.randomRange(1, 5) * 100, 0, this.bonusCreep.centerX, this.bonusCreep.centerY);
								break;
							case 3:
								this.lives += CipherUtil.encode(1);
								skillDelayMs = 500;
								break;
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
								for (int other = 0; other < this.actors.size(); ++other) {
									TimedSprite target = (TimedSprite) this.actors.get(other);
									if (target.category == 3) {
										Creep enemy = (Creep) target;
										if (enemy.state <= 4) {
											if (activeSkill == 8) {
												skillDelayMs = 30000;
												enemy.stun(30000);
											} else if (activeSkill == 4) {
												skillDelayMs = 10000;
												enemy.slow(10000);
											} else if (activeSkill == 5) {
												skillDelayMs = 500;
												// Skill 5 takes 20% of max hp from each live enemy;
												// 500 hp gives 100.
												enemy.hit(0, enemy.maxHp * 20 / 100, false);
											} else if (activeSkill == 7) {
												skillDelayMs = 500;
												enemy.buff(10);
											}
										}
									} else if (target.category == 2) {
										Creep ally = (Creep) target;
										if (activeSkill == 6) {
											skillDelayMs = 500;
											ally.buff(100);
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

				// The per-creep counter only advances on frames after the wave was called early,
				// because calledEarly is cleared below.
				if (this.calledEarly && creep.slot < 100 && ++creep.rushCount >= 10) {
					GameState.unlockAchievement(21, true);
				}

				creep.draw(g);
				break;
			}
			case 4:
			case 5:
			case 6: {
				TimedSprite effect = (TimedSprite) this.actors.get(index);
				if (effect.state == 2 && effect.endTime < GameClock.elapsedTime()) {
					this.actors.remove(index--);
					break;
				}

				effect.draw(g);
				break;
			}
			case 7:
			case 8:
				if (sprite.endTime < GameClock.elapsedTime()) {
					this.actors.remove(index--);
					break;
				}

				// Alpha fades from 255 to 128 as the marker's lifetime runs out.
				g.setAlpha((int) (sprite.endTime - GameClock.elapsedTime()) * 127 / sprite.duration + 128);
				painter.drawAligned(g, 1, sprite.category == 7 ? 3 : 4, sprite.x, sprite.y, 33);
				g.setAlpha(255);
				break;
			case 9:
			case 11: {
				TimedSprite effect = (TimedSprite) this.actors.get(index);
				if (effect.state == 2) {
					this.actors.remove(index--);
					break;
				}

				effect.draw(g);
				break;
			}
			case 10: {
				TimedSprite effect = (TimedSprite) this.actors.get(index);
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
		for (int index = 0; index < this.pendingEntries.size(); ++index) {
			TimedSprite entry = (TimedSprite) this.pendingEntries.get(index);
			switch (entry.category) {
			case 100:
				if (entry.endTime <= now) {
					this.pendingEntries.remove(index--);
					break;
				}

				switch (entry.effect) {
				case 0: {
					// rise goes from 0 to 50 over the lifetime. After 15 the alpha drops from 60
					// to 25.
					int rise = (int) ((entry.duration - (entry.endTime - now)) * 50L / entry.duration);
					if (rise > 15) {
						g.setAlpha(75 - rise);
					}

					if (rise < 3) {
						TextRenderer.drawNumber(g, painter.getImage(7, 18), entry.x, entry.y - rise, 27, 34, entry.params[0], 33);
					} else {
						TextRenderer.drawNumber(g, painter.getImage(7, 2), entry.x, entry.y - rise, 18, 24, entry.params[0], 33);
					}

					g.setAlpha(255);
					break;
				}
				case 1: {
					// The duration is split into 4 equal frames.
					int frame = (int) (entry.duration - (entry.endTime - now)) / (entry.duration / 4);
					painter.drawAligned(g, 7, frame + 6, entry.x, entry.y, 3);
					break;
				}
				case 2: {
					int frame = (int) (entry.duration - (entry.endTime - now)) / (entry.duration / 4);
					painter.drawAligned(g, 7, frame + 10, entry.x, entry.y, 3);
					break;
				}
				case 3: {
					int frame = (int) (entry.duration - (entry.endTime - now)) / (entry.duration / 3);
					painter.drawAligned(g, 7, frame + 14, entry.x, entry.y, 3);
					break;
				}
				case 4: {
					int rise = (int) ((entry.duration - (entry.endTime - now)) * 50L / entry.duration);
					if (rise > 15) {
						g.setAlpha(75 - rise);
					}

					painter.drawAligned(g, 7, 0, entry.x, entry.y - 15 - rise, 3);
					if (rise < 3) {
						TextRenderer.drawNumber(g, painter.getImage(7, 17), entry.x, entry.y - rise, 31, 42, entry.params[0], 33);
					} else {
						TextRenderer.drawNumber(g, painter.getImage(7, 1), entry.x, entry.y - rise, 21, 28, entry.params[0], 33);
					}

					g.setAlpha(255);
					break;
				}
				case 5: {
					int frame = (int) (entry.duration - (entry.endTime - now)) / (entry.duration / 3);
					painter.drawAligned(g, 7, frame + 19, entry.x, entry.y, 3);
					break;
				}
				case 6: {
					int frame = (int) (entry.duration - (entry.endTime - now)) / (entry.duration / 4);
					painter.drawAligned(g, 7, frame + 25, entry.x, entry.y, 3);
					break;
				}
				case 7: {
					int frame = (int) (entry.duration - (entry.endTime - now)) / (entry.duration / 3);
					painter.drawAligned(g, 7, frame + 29, entry.x, entry.y, 3);
					break;
				}
				case 8: {
					int frame = (int) (entry.duration - (entry.endTime - now)) / (entry.duration / 2);
					painter.drawAligned(g, 1, frame + 13, entry.x, entry.y, 3);
					break;
				}
				// The explosion is drawn at half alpha and then falls through to the shared
				// animation code.
				case 1000:
					g.setAlpha(128);
				case 1001:
				case 1002:
					entry.anim.setAnimation(entry.params[0], 10);
					entry.anim.draw(g, entry.x, entry.y);
					if (entry.anim.finished) {
						if (entry.effect == 1000) {
							// An explosion deals its damage once, within radius 50, when its
							// animation finishes. endTime = 0 then removes it on the next pass.
							this.damageArea(2, entry.x, entry.y, 50, entry.params[1], 0, false, false);
						}

						entry.endTime = 0L;
						entry.anim = null;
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

		if (this.currentWave >= 0) {
			if (this.messageImage == null) {
				try {
					if (this.messageImage != null) {
						this.messageImage = null;
					}

					this.messageImage = new AnimationPlayer();
					this.messageImage.load(BaseScene.images.get(37));
					this.messageImage.setAnimation(0, 500);
				} catch (Exception exception) {
				}
			} else {
				this.messageImage.draw(g, this.gameView.castleX - 25, this.gameView.castleY + 30);
			}
		}

		if (this.waveWaiting) {
			// pulse swings between -20 and 20. The scale is clamped to at least 10/20, so markers
			// never shrink below half size.
			int pulse = (int) (Geometry.headingCos(GameClock.elapsedTime() / 10L % 180L + 1L) * 20.0);
			GameImage marker = painter.getImage(3, 14);
			for (int index = 0; index < this.markerCount; ++index) {
				int scale;
				if (pulse < 10) {
					scale = 10;
				} else {
					scale = pulse;
				}

				TextureCache.drawScaled(g, marker, this.markerX[index] - 5, this.markerY[index],
						marker.bitmap.getWidth() * scale / 20, scale * marker.bitmap.getHeight() / 20);
				painter.drawAligned(g, 3, 13, this.markerX[index], this.markerY[index] - 30 - pulse, 3);
			}
		}

		if (selectedUnit != null) {
			if (phaseMode == 1) {
				if (phaseStep == 1) {
					this.resetBattle(true);
					this.rowSpacing = 50;
					// The build menu has one entry per base type. Slot 3 is blocked while any slot
					// 3 unit is placed.
					for (int slot = 0; slot < 4; ++slot) {
						Entry entry = new Entry(this);
						entry.frame = 0;
						entry.icon = slot + 2;
						entry.cost = this.unitCosts[slot];
						if (!this.slotUnlocked[slot]) {
							entry.disabled = true;
							entry.locked = true;
						} else if (CipherUtil.decode(this.gold) < entry.cost || slot == 3 && this.unitsPlaced > 0) {
							entry.disabled = true;
						}

						entry.actionId = slot + 10;
						if (cheatMode) {
							if (slot == 3 && entry.disabled) {
								entry.locked = false;
							} else {
								entry.disabled = false;
								entry.locked = false;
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
					this.resetBattle(true);
					int optionCount = 2;
					this.rowSpacing = 50;
					if (selectedUnit.level < 3) {
						if (selectedUnit.extended) {
							optionCount = 3;
						}

						for (int option = 0; option < optionCount; ++option) {
							int action = this.tierTableA[selectedUnit.extended ? 1 : 0][option];
							Entry entry = new Entry(this);
							// The first and last options use frame 1; any middle option uses frame
							// 10.
							entry.frame = option != 0 && option != optionCount - 1 ? 10 : 1;
							entry.icon = action + 6;
							if (option == 0) {
								entry.cost = CipherUtil.decode(selectedUnit.upgradeCost);
								if (CipherUtil.decode(this.gold) < entry.cost) {
									entry.disabled = true;
								}
							} else if (option == optionCount - 1) {
								entry.cost = selectedUnit.waveBonus / 2;
							}

							// tierTableA action 1 is remapped to 10, so the ids become 100
							// (upgrade), 110 (sell) and 102.
							if (action == 1) {
								action = 10;
							}

							action += 100;
							entry.actionId = action;
							if (cheatMode) {
								entry.disabled = false;
								entry.locked = false;
							}

							this.entryList.add(entry);
						}
					} else {
						int branchCount = 3;
						if (selectedUnit.extended) {
							branchCount = 4;
						}

						this.rowSpacing = 50;
						for (int option = 0; option < branchCount; ++option) {
							Entry entry = new Entry(this);
							if (option < 2) {
								entry.frame = 0;
								// Branch icons are 11 + type * 2 + branch, which matches the
								// specialUnlocked index icon - 11.
								entry.icon = selectedUnit.unitType * 2 + 11 + option;
								entry.cost = this.upgradeCosts[selectedUnit.unitType * 2 + option];
								if (!this.specialUnlocked[entry.icon - 11]) {
									entry.disabled = true;
									entry.locked = true;
								} else if (CipherUtil.decode(this.gold) < entry.cost) {
									entry.disabled = true;
								}

								entry.actionId = option + 200;
							} else if (option == branchCount - 1) {
								entry.frame = 1;
								entry.icon = 7;
								entry.cost = selectedUnit.waveBonus / 2;
								entry.actionId = 110;
							} else {
								entry.frame = 10;
								entry.icon = 8;
								entry.actionId = 102;
							}

							if (cheatMode) {
								entry.disabled = false;
								entry.locked = false;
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
					this.resetBattle(true);
					int option = 1;
					this.rowSpacing = 50;
					if (selectedUnit.extended) {
						option = 2;
					}

					// Builds from option 1 down to 0, so sell (110) is added last.
					--option;
					for (; option >= 0; --option) {
						Entry entry = new Entry(this);
						entry.frame = option == 1 ? 10 : 1;
						entry.icon = option + 7;
						if (option == 0) {
							entry.cost = selectedUnit.waveBonus / 2;
						}

						entry.actionId = option == 0 ? 110 : 102;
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
			// Child 6 is the item button.
			this.uiGroup.getChild(6).visible = false;
		}

		this.uiGroup.draw(g);
		if (selectedUnit != null) {
			GameImage menuDigits = painter.getImage(4, 9);
			for (int index = this.uiStart; index < this.uiGroup.children.size(); ++index) {
				AnimatedButton button = (AnimatedButton) this.uiGroup.children.get(index);
				// Toggles (icon 8) and hidden prices (-1) show no number.
				if (button.params[1] != 8 && button.params[2] != -1) {
					TextRenderer.drawNumberSpaced(g, menuDigits, this.iconOffsetX[button.params[0]] + button.left,
							this.iconOffsetY[button.params[0]] + button.top, 8, 9, button.params[2], 8, 3);
				}

				if (button.params[4] == 1) {
					painter.draw(g, 4, 19, button.left, button.top);
				}
			}
		}

		long elapsed = GameClock.elapsedTime();
		// The HUD slides down 22 px during the first second. At 500 ms the offset is 11.
		int slide = elapsed < 1000L ? 22 - (int) (22L * elapsed / 1000L) : 0;
		int hudX = GameView.centerX - 420;
		int hudY = 22 - slide;
		painter.draw(g, 3, 1, hudX, hudY - 22);
		GameImage hudDigits = painter.getImage(3, 11);
		// Lives are clamped at zero, so the HUD never shows a negative count.
		if (this.lives <= 0) {
			this.lives = 0;
		}

		TextRenderer.drawNumber(g, hudDigits, hudX + 70, hudY, 14, 20, CipherUtil.decode(this.lives), 20);
		TextRenderer.drawNumber(g, hudDigits, hudX + 160, hudY, 14, 20, CipherUtil.decode(this.gold), 20);
		TextRenderer.drawNumber(g, hudDigits, hudX + 375, hudY, 14, 20, this.currentWave + 1, 24);
		TextRenderer.drawNumber(g, hudDigits, hudX + 394, hudY, 14, 20, this.totalWavesCount, 20);
		// Children 0 and 1 are the speed and pause buttons; their overlays wait until the slide-in
		// ends.
		if (!((AnimatedButton) this.uiGroup.getChild(0)).animating) {
			if (((AnimatedButton) this.uiGroup.getChild(0)).pressed) {
				g.setAlpha(128);
			}

			painter.drawAligned(g, 3, GameClock.speedFactor + 4, GameView.width - 161, 32, 3);
			g.setAlpha(255);
			if (((AnimatedButton) this.uiGroup.getChild(1)).pressed) {
				g.setAlpha(128);
			}

			painter.drawAligned(g, 3, (GameClock.paused ? 1 : 0) + 3, GameView.width - 62, 32, 3);
			g.setAlpha(255);
		}

		if (!((AnimatedButton) this.uiGroup.getChild(2)).animating) {
			for (int slot = 0; slot < 3; ++slot) {
				AnimatedButton skillButton = (AnimatedButton) this.uiGroup.getChild(slot + 2);
				skillButton.disabled = !this.canUseSkill(slot);
				if (skillButton.disabled) {
					if (this.slotEnabled[slot]) {
						if (this.currentWave >= 0) {
							g.setAlpha(128);
							g.setColor(16777215);
							int cooled = (int) (GameClock.elapsedTime() - this.lanes[slot].lastUseTime);
							if (cooled > this.cooldowns[slot]) {
								cooled = this.cooldowns[slot];
							}

							// The ring shows the remaining cooldown in degrees. Half cooled gives
							// 180.
							GameCanvas.drawProgressRing(g, skillButton.left + 49, skillButton.top + 49, 360 - cooled * 360 / this.cooldowns[slot]);
							g.setAlpha(255);
						}
					} else {
						painter.draw(g, 5, 11, skillButton.left, skillButton.top);
					}
				}

				if (this.pendingSlot - 1 == slot) {
					painter.draw(g, 5, 10, skillButton.left - 10, skillButton.top - 10);
				}
			}
		} else {
			for (int slot = 0; slot < 3; ++slot) {
				AnimatedButton skillButton = (AnimatedButton) this.uiGroup.getChild(slot + 2);
				skillButton.disabled = !this.canUseSkill(slot);
				if (skillButton.disabled && !this.slotEnabled[slot]) {
					painter.draw(g, 5, 11, skillButton.slideX, skillButton.slideY);
				}
			}
		}

		if (!((AnimatedButton) this.uiGroup.getChild(6)).animating && !cheatMode) {
			AnimatedButton itemButton = (AnimatedButton) this.uiGroup.getChild(6);
			itemButton.disabled = !this.canUseSkill(3);
			if (itemButton.disabled && this.slotEnabled[3] && this.currentWave >= 0) {
				int cooled = (int) (GameClock.elapsedTime() - this.lanes[3].lastUseTime);
				int clamped = cooled > this.cooldowns[3] ? this.cooldowns[3] : cooled;
				TextRenderer.drawNumberSpaced(g, painter.getImage(5, 15), itemButton.left + 54, itemButton.top + 40, 23, 29,
						(this.cooldowns[3] - clamped) / 1000, 23, 3);
			}

			painter.drawAligned(g, 5, 17, itemButton.left + 50, itemButton.height + itemButton.top, 40);
			if (isSpecialMode) {
				TextRenderer.drawNumberSpaced(g, painter.getImage(5, 16), itemButton.left + 51, itemButton.height + itemButton.top, 24, 31,
						CipherUtil.decode(this.savedGold), 23, 36);
			} else {
				TextRenderer.drawNumberSpaced(g, painter.getImage(5, 16), itemButton.left + 51, itemButton.height + itemButton.top, 24, 31,
						CipherUtil.decode(GameState.potionCount), 23, 36);
			}
		}

		AnimatedButton waveButton = (AnimatedButton) this.uiGroup.getChild(5);
		waveButton.disabled = !this.waveWaiting;
		if (this.waveWaiting && this.currentWave >= 0) {
			// The + 1 rounds up, so 4200 ms left shows as 5.
			int seconds = (int) (this.nextWaveTime - GameClock.elapsedTime()) / 1000 + 1;
			TextRenderer.drawNumber(g, painter.getImage(5, 12), waveButton.left + 94, waveButton.top + 68, 12, 20, seconds, 33);
		}

		if (activeSkill > 0) {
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

				// The banner drops from -50 to 0 over 500 ms.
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

				// On the way out, the banner rises from 0 back to -50 over 500 ms.
				bannerY = 50 - (int) passed * 50 / 500 - 50;
				break;
			}
			default:
				break;
			}

			if (this.skillAnimStep > 0) {
				painter.draw(g, 1, 19, bannerX, bannerY);
				if (this.skillAnimStep < 2) {
					painter.draw(g, 1, 20, bannerX, bannerY);
				} else if (this.skillAnimStep == 2) {
					g.save();
					long remaining = skillEndTime - GameClock.elapsedTime();
					if (remaining < 0L) {
						remaining = 0L;
						this.skillAnimStart = GameClock.elapsedTime();
						++this.skillAnimStep;
					}

					// The bar shrinks in step with the time left. Half the time left gives 106 px.
					int barWidth = (int) remaining * 212 / skillDelayMs;
					g.clipRect(212 - barWidth + bannerX, bannerY, barWidth, 42);
					painter.draw(g, 1, 20, bannerX, bannerY);
					g.restore();
				}

				g.setAlpha(192);
				painter.draw(g, 1, 24, bannerX + 5, bannerY + 32);
				g.setAlpha(255);
				painter.draw(g, 24, activeSkill - 1, bannerX + 5, bannerY + 32);
				painter.draw(g, 1, activeSkill > 6 ? 23 : 22, bannerX, bannerY);
			}
		}

		if (this.waveWaiting) {
			long time = GameClock.elapsedTime();
			long passed = time - this.bannerStart;
			// The wave banner rises 60 px over its first second.
			int rise = passed < 1000L ? (int) (60L * passed / 1000L) : 60;
			int bannerY = GameView.height - rise;
			g.setAlpha(192);
			painter.draw(g, 6, 0, 125, bannerY);
			g.setAlpha(255);
			g.save();
			g.clipRect(145, bannerY + 8, 320, 46);
			g.drawImage(this.waveInfoImage, 145, bannerY + 8);
			g.restore();
			int bob = (int) (Geometry.headingCos(time / 5L % 180L) * 10.0);
			if (!cheatMode) {
				painter.draw(g, 3, 15, 10, GameView.height - 120 - bob);
			}
		}

		if (this.hoveredActor != null) {
			g.setAlpha(32);
			g.setColor(65280);
			int left = this.hoveredActor.centerX - this.hoveredActor.radius;
			int top = this.hoveredActor.centerY - this.hoveredActor.radius;
			int width = this.hoveredActor.radius * 2;
			int height = this.hoveredActor.radius * 2;
			g.fillArc(left, top, width, height, 0, 360);
			g.setAlpha(255);
			g.drawOval((float) left, (float) top, (float) width, (float) height);
		}

		for (int index = 0; index < this.lanes.length; ++index) {
			this.lanes[index].draw(g);
		}
	}

	final void startNextWave(boolean early) {
		if (this.waveWaiting) {
			this.waveWaiting = false;
			// Nothing starts once every wave has begun.
			if (this.currentWave + 1 <= this.totalWavesCount) {
				switchBgm();
				if (this.currentWave == -1) {
					this.startTime = GameClock.elapsedTime();
					this.resetCooldowns();
					this.startUnits = GameState.getUpgrade(12).level() + GameState.getUpgrade(31).value();
				} else if (!this.healDisabled && this.lives < this.baseGold) {
					// The heal between waves is capped at baseGold, which is the starting value
					// for lives.
					this.lives += CipherUtil.encode(GameState.getUpgrade(21).value());
					if (this.baseGold < this.lives) {
						this.lives = this.baseGold;
					}
				}

				if (early && this.currentWave >= 0) {
					// One gold for each 500 ms cut from the wait. Calling the wave with 4200 ms
					// left pays 8.
					int bonus = (int) (this.nextWaveTime - GameClock.elapsedTime()) / 500;
					if (bonus > 0) {
						if (!cheatMode) {
							GameState.earlyBonusTotal += bonus;
						}

						AnimatedButton waveButton = (AnimatedButton) this.uiGroup.getChild(5);
						this.addGold(bonus, 0, waveButton.left + 90, waveButton.top + 10);
					}

					this.calledEarly = true;
				}

				// Extra starting units are spawned only up to startUnits. spawnedCount drops again
				// as these effects end (category 10 in draw).
				if (this.spawnedCount < this.startUnits) {
					for (int index = this.spawnedCount; index < this.startUnits; ++index) {
						Creep scout = new Walker2();
						scout.spawn(this, MainScreen.random(this.pathCount), null);
						scout.setKind(0);
						int[] position = new int[2];
						scout.computePath();
						scout.positionAt(MainScreen.random(10000) + 5000, position);
						ChargeSpell spell = new ChargeSpell(this);
						spell.init(position[0], position[1], 10, 0, 0);
						this.addEntry(spell);
						++this.spawnedCount;
					}
				}

				if (this.bonusCreep == null && activeSkill == 0) {
					// enemyChance is a percentage. Only one bonus creep can exist at a time, and
					// none spawns while a skill effect is still shown.
					if (MainScreen.random(100) < this.enemyChance) {
						Charger charger = new Charger();
						charger.reset();
						charger.spawn(this, MainScreen.random(this.pathCount), null);
						charger.setKind(90);
						if (this.enemyBonus > 0) {
							charger.hp = charger.maxHp = this.enemyBonus;
						}

						int[] position = new int[2];
						charger.computePath();
						// The bonus creep lands between 5000 and 9999 path units along its path.
						charger.positionAt(charger.jumpDistance = MainScreen.random(5000) + 5000, position);
						charger.state = 7;
						charger.category = 3;
						// Type code 777 marks the bonus creep. Its leak costs no lives, and its
						// death triggers a skill in draw.
						charger.typeCode = 777;
						charger.landX = position[0];
						charger.altitude = -100;
						charger.landY = position[1];
						charger.jumpStart = GameClock.elapsedTime();
						charger.startJump();
						++actorCount;
						this.actors.add(charger);
						this.bonusCreep = charger;
					}
				}

				spawnIndex = 0;
				// This pre-increment moves currentWave from -1 to 0 on the first call, so
				// waveStartTimes needs one slot per wave.
				this.waveStartTimes[++this.currentWave] = GameClock.elapsedTime();
				SoundPlayer.play(5, false);
			}
		}
	}

	final boolean loadStage(int stageId) {
		this.clear();
		this.stageId = stageId;
		if (this.stageData != null) {
			this.stageData.release();
		}

		this.stageData = null;
		this.stageData = new StageData();
		int loaded;
		if (this.stageData.load(stageId)) {
			SaveData.load(this.stageData.getData());
			SaveData.seek(0);
			this.totalWavesCount = SaveData.getInt(0);
			if (isSpecialMode) {
				this.gold = statTable[1];
				this.baseGold = this.lives = statTable[0];
				this.savedGold = statTable[2];
				this.pathCount = SaveData.getInt(3);
				this.stageParam = 0;
				this.enemyChance = 0;
				this.enemyBonus = 10;
				this.enemyLevel = 10;
				if (statTable[12] > 0) {
					// Reads statTable[n + 8], where n is the decoded value of statTable[12].
					slotCosts[0] = CipherUtil.decode(statTable[CipherUtil.decode(statTable[12]) + 9 - 1]);
				} else {
					slotCosts[0] = 100;
				}
			} else {
				this.gold = CipherUtil.encode(SaveData.getInt(1));
				this.baseGold = this.lives = CipherUtil.encode(SaveData.getInt(2));
				this.pathCount = SaveData.getInt(3);
				this.stageParam = SaveData.getInt(4);
				SaveData.seek(1);
				this.enemyChance = SaveData.getInt(0);
				this.enemyBonus = SaveData.getInt(1);
				this.enemyLevel = SaveData.getInt(2);
				if (hasBonus) {
					SaveData.seek(2);
					for (int slot = 0; slot < 4; ++slot) {
						slotCosts[slot] = SaveData.getInt(slot);
					}
				}
			}

			GameState.loadProgress = 10;
			try {
				Thread.sleep(GameState.loadDelay);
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
			this.waves = new Wave[this.totalWavesCount];
			this.totalEntries = 0;
			int waveIndex = 0;
			while (waveIndex < this.totalWavesCount) {
				this.waves[waveIndex] = new Wave(this);
				int entryIndex = 0;
				while (true) {
					// Entry e of wave w is stored in record (w + 1) * 100 + e. A spawn time of 0
					// ends the wave, and that record carries the delay before the next wave.
					SaveData.seek((waveIndex + 1) * 100 + entryIndex);
					int spawnTime = SaveData.getInt(0);
					if (spawnTime == 0) {
						this.waves[waveIndex].nextDelay = SaveData.getInt(2);
						this.waves[waveIndex].entryCount = entryIndex;
						Wave wave = this.waves[waveIndex];
						// Collects the distinct creep types (stored +1) with their counts.
						for (int entry = 0; entry < wave.entryCount; ++entry) {
							int type = wave.creepTypes[entry];
							for (int other = 0; other < wave.entryCount; ++other) {
								// typeList stores type + 1 so that 0 can mark an empty slot.
								// typeCounts counts only repeats, so a type seen three times has a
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
						for (int entry = 0; entry < wave.entryCount; ++entry) {
							int path = wave.pathIds[entry];
							// The loop stops early when the path (stored + 1) is already listed,
							// so each path appears once.
							for (int other = 0; other < wave.entryCount && wave.pathList[other] != path + 1; ++other) {
								if (wave.pathList[other] == 0) {
									wave.pathList[other] = path + 1;
									break;
								}
							}
						}

						if (waveIndex == this.totalWavesCount / 2) {
							GameState.loadProgress = 20;
							try {
								Thread.sleep(GameState.loadDelay);
							} catch (Exception exception) {
							}
						}

						++waveIndex;
						break;
					}

					this.waves[waveIndex].spawnTimes[entryIndex] = spawnTime;
					// The creep type is chosen at random within the stored min/max range each time
					// the stage loads.
					int creepType = MainScreen.randomRange(SaveData.getInt(1), SaveData.getInt(2));
					this.waves[waveIndex].creepTypes[entryIndex] = creepType;
					this.waves[waveIndex].pathIds[entryIndex] = SaveData.getInt(3);
					++entryIndex;
					++this.totalEntries;
				}
			}

			GameState.loadProgress = 30;
			try {
				Thread.sleep(GameState.loadDelay);
			} catch (Exception exception) {
			}

			try {
				if (this.gameView != null) {
					this.gameView.release();
					this.gameView = null;
				}

				new AnimLoader();
				byte[] mapData = this.stageData.getMapData();
				this.gameView = AnimLoader.load(new ByteArrayInputStream(mapData));
				for (int index = 0; index < this.gameView.points.size(); ++index) {
					Point point = (Point) this.gameView.points.get(index);
					this.addUnitAt(point.x, point.y, this.gameView.spotIds[index], 0, 0);
				}
			} catch (Exception exception) {
			}

			if (SaveData.seek(10)) {
				int savedCount = SaveData.getInt(0);
				if (savedCount > 0) {
					TowerSave[] saves = new TowerSave[savedCount];
					for (int index = 0; index < savedCount; ++index) {
						saves[index] = new TowerSave(this);
						SaveData.seek(index + 11);
						saves[index].slot = SaveData.getInt(0);
						saves[index].type = SaveData.getInt(1);
						saves[index].levels = SaveData.getInt(2);
						saves[index].branch = SaveData.getInt(3);
					}

					for (int index = 0; index < savedCount; ++index) {
						int slot = saves[index].slot;
						int type = saves[index].type;
						// Saved slots index children, which hold the build spots in map order.
						Tower spot = (Tower) this.children.get(slot);
						spot.waveBonus = this.unitCosts[type];
						spot.unitType = type;
						this.removeUnitEntry(spot);
						Tower placed = this.createUnitInSlot(spot.unitType, spot.centerX, spot.centerY, spot.cellX, spot.cellY, -1, spot.waveBonus, slot);
						// The new unit was inserted at slot, so the spot it replaces now sits one
						// place later.
						this.children.remove(slot + 1);
						placed.setState(6);
						for (int level = 0; level < saves[index].levels; ++level) {
							Tower unit = (Tower) this.children.get(saves[index].slot);
							unit.waveBonus += CipherUtil.decode(unit.upgradeCost);
							unit.levelUp();
							unit.updateStats();
							applyUnitStats(unit, unit.unitType);
						}

						if (saves[index].branch > 0) {
							// The branch is saved + 1, so 0 means no branch.
							placed = this.upgradeUnit(saves[index].slot, saves[index].branch - 1);
						}

						if (placed.unitType == 0) {
							MultiShotTower multiShot = (MultiShotTower) placed;
							multiShot.anim.setAnimation(multiShot.baseAnim + 2 + (multiShot.level - 1) * 2, 100);
							multiShot.barrels[0].setAnimation((multiShot.level - 1) * 16, multiShot.frameDelay);
							multiShot.barrels[1].setAnimation((multiShot.level - 1) * 16 + 8, multiShot.frameDelay);
						} else if (placed.unitType == 1) {
							placed.anim.setAnimation((placed.level - 1) * 4 + placed.baseAnim + 2, 100);
						} else if (placed.unitType != 2 && placed.unitType != 3) {
							if (placed.unitType >= 10 || placed.unitType <= 13) {
								placed.anim.setAnimation(placed.baseAnim + 1, 10000);
							}
						} else {
							placed.anim.setAnimation((placed.level - 1) * 3 + placed.baseAnim + 2, 100);
						}
					}
				}
			}

			GameState.loadProgress = 40;
			try {
				Thread.sleep(GameState.loadDelay);
			} catch (Exception exception) {
			}

			loadGame(1000);
			int discount = GameState.getUpgrade(30).value();
			for (int slot = 0; slot < 4; ++slot) {
				// Unit costs are read from records 1000 to 4000 and branch costs from 5000 to
				// 5007.
				SaveData.seek((slot + 1) * 1000);
				this.unitCosts[slot] = SaveData.getInt(0);
				if (discount > 0) {
					// The discount is a percentage; a cost of 200 with 15 off becomes 170.
					this.unitCosts[slot] -= this.unitCosts[slot] * discount / 100;
				}

				for (int branch = 0; branch < 2; ++branch) {
					int index = slot * 2 + branch;
					SaveData.seek(index + 5000);
					this.upgradeCosts[index] = SaveData.getInt(0);
					if (discount > 0) {
						this.upgradeCosts[index] -= this.upgradeCosts[index] * discount / 100;
					}
				}
			}

			SaveData.seek(200);
			int length = this.cooldowns.length;
			for (int slot = 0; slot < length; ++slot) {
				// Cooldowns are stored in seconds. Shop upgrades take ms off the first three: 20 s
				// minus 3000 gives 17000.
				this.cooldowns[slot] = SaveData.getInt(slot) * 1000 - (slot < 3 ? GameState.getUpgrade(slot + 1030).value() : 0);
				this.slotValues[slot] = SaveData.getInt(length + slot);
				if (slot == 0) {
					this.slotValues[slot] += GameState.getUpgrade(1040).value();
					this.extraTime = GameState.getUpgrade(1050).value();
				} else if (slot == 2) {
					this.slotValues[slot] += GameState.getUpgrade(1022).value();
				}
			}

			for (int slot = 0; slot < 3; ++slot) {
				this.slotEnabled[slot] = GameState.getUpgrade(slot + 1010).level() > 0;
				if (cheatMode) {
					this.slotEnabled[slot] = true;
				}
			}

			if (isSpecialMode) {
				this.slotEnabled[3] = CipherUtil.decode(this.savedGold) > 0;
			} else {
				this.slotEnabled[3] = CipherUtil.decode(GameState.potionCount) > 0;
			}

			for (int slot = 0; slot < 4; ++slot) {
				// Checks upgrade ids 2010, 3010, 4010 and 5010.
				this.slotUnlocked[slot] = GameState.getUpgrade(slot * 1000 + 2000 + 10).level() > 0;
				if (cheatMode) {
					this.slotUnlocked[slot] = true;
				}
			}

			for (int index = 0; index < 8; ++index) {
				// Index i checks upgrade (i / 2) * 1000 + 2050 + i % 2. Index 3 gives 3051.
				this.specialUnlocked[index] = GameState.getUpgrade(index / 2 * 1000 + 2050 + index % 2).level() > 0;
				if (cheatMode) {
					this.specialUnlocked[index] = true;
				}
			}

			this.gold += CipherUtil.encode(GameState.getUpgrade(10).value());
			this.baseGold += CipherUtil.encode(GameState.getUpgrade(11).value());
			// Lives restart at the boosted base value.
			this.lives = this.baseGold;
			loaded = 1;
		} else {
			loaded = 0;
		}

		boolean result;
		if (loaded == 0) {
			result = false;
		} else {
			this.createLanes();
			result = true;
		}
		return result;
	}

	@Override
	public final boolean onPress(int x, int y) {
		// While aiming, a press on the skill buttons (children 2 to 4) cancels the aim. Any other
		// press is consumed here.
		if (this.pendingSlot != 0 && this.pendingSlot < 10) {
			int expected = this.pendingSlot + 1;
			int index;
			for (index = 2; index < 5; ++index) {
				if (this.uiGroup.getChild(index).contains(x, y)) {
					this.uiGroup.selectedIndex = -1;
					ChildContainer.focusedItem = null;
					this.pendingSlot = 0;
					break;
				}
			}

			if (this.pendingSlot != 0 || index == expected) {
				return true;
			}
		}

		if (!this.uiGroup.onPress(x, y) && !super.onPress(x, y)) {
			// The bonus creep is hit-tested first so it can be selected over others.
			if (this.bonusCreep != null && this.bonusCreep.isTouched(x, y) && this.bonusCreep.state <= 4) {
				for (int index = 0; index < this.actors.size(); ++index) {
					TimedSprite sprite = (TimedSprite) this.actors.get(index);
					if (sprite.category == 3) {
						((Creep) sprite).selected = false;
					}
				}

				this.bonusCreep.selected = true;
				this.selectedActor = this.bonusCreep;
				return true;
			}

			for (int index = 0; index < this.actors.size(); ++index) {
				TimedSprite sprite = (TimedSprite) this.actors.get(index);
				if (sprite.category == 2) {
					Creep unit = (Creep) sprite;
					if (unit.hitTest(x, y) && unit.state < 9) {
						this.hoveredActor = unit;
						return true;
					}
				} else if (sprite.category == 3) {
					Creep creep = (Creep) sprite;
					if (creep.hitTest(x, y) && creep.state <= 4) {
						for (int other = 0; other < this.actors.size(); ++other) {
							TimedSprite otherSprite = (TimedSprite) this.actors.get(other);
							if (otherSprite.category == 3) {
								((Creep) otherSprite).selected = false;
							}
						}

						creep.selected = true;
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
			// Setting the last use 500 s in the past makes every skill ready at once.
			this.lanes[slot].lastUseTime = GameClock.elapsedTime() - 500000L;
		}
	}

	final void addExplosion(int x, int y, int damage) {
		this.spawnEffect(x, y, 1000, 10000).params[1] = damage;
	}

	final void addGold(int amount, int kind, int x, int y) {
		if (activeSkill == 10) {
			// While skill 10 is active, each gold gain is one smaller.
			--amount;
		}

		if (amount > 0) {
			switch (kind) {
			case 0:
				this.spawnEffect(x, y, 1001, 100000);
				break;
			case 1:
				this.spawnEffect(x, y, 1002, 100000);
				amount += GameState.getUpgrade(20).value();
				this.bonusGold += amount;
				break;
			default:
				break;
			}

			int current = this.gold;
			// Gold is kept encoded, so the amount is encoded before it is added.
			this.gold = CipherUtil.encode(amount) + current;
			if (CipherUtil.decode(this.gold) >= 3000) {
				GameState.unlockAchievement(2, true);
			}

			this.updateLocks();
		}
	}

	final void addPendingEntry(TimedSprite sprite) {
		this.pendingEntries.add(sprite);
	}

	final void update(GameCanvas g) {
		this.draw(g);
		if (this.pendingAction > 0) {
			this.startNextWave(this.pendingAction == 2);
			this.pendingAction = 0;
		}

		if (this.currentWave >= 0 && this.totalWavesCount >= this.currentWave + 1) {
			Wave wave = this.waves[this.currentWave];
			if (wave.entryCount > spawnIndex) {
				// Spawn times are in tenths of a second. For example 25 means the creep spawns
				// 2500 ms after the wave starts.
				if ((int) (GameClock.elapsedTime() - this.waveStartTimes[this.currentWave]) > wave.spawnTimes[spawnIndex] * 100) {
					this.spawnCreep(wave.creepTypes[spawnIndex], wave.pathIds[spawnIndex], null, false);
					// finishedSpawns is only written when the last entry of the wave has spawned.
					if (++spawnIndex == wave.entryCount) {
						finishedSpawns = spawnIndex;
					}
				}
			} else if (this.currentWave + 1 < this.totalWavesCount) {
				if (!this.waveWaiting) {
					this.prepareWave();
					// nextDelay is also in tenths of a second; 150 gives a 15 s pause before the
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
				mainScreen.game.nextScreen = 200;
				this.saveResults();
			} else if (allWavesSpawned && actorCount == 0) {
				GameClock.tick = 0;
				this.resultRank = 1;
				if (!hasBonus) {
					// Three stars need full lives and two need more than half; bonus stages always
					// give one.
					if (this.lives >= this.baseGold) {
						this.resultRank = 3;
					} else if (this.lives > this.baseGold / 2) {
						this.resultRank = 2;
					}
				}

				mainScreen.game.nextScreen = 201;
				this.saveResults();
			}
		}
	}

	@Override
	public final boolean onDrag(int x, int y) {
		return false;
	}

	final TimedSprite spawnEffect(int x, int y, int effect, int duration) {
		TimedSprite sprite = new TimedSprite();
		sprite.init(x, y, 100, effect, duration);
		this.addPendingEntry(sprite);
		try {
			if (effect >= 1000) {
				sprite.anim = new AnimationPlayer();
				int resource;
				switch (effect) {
				case 1000:
					sprite.params[0] = 1;
					resource = 16;
					break;
				case 1002:
					// Effect 1002 bumps params[0] and falls through, sharing resource 24 with
					// 1001.
					++sprite.params[0];
				case 1001:
					resource = 24;
					break;
				default:
					resource = 0;
					break;
				}

				sprite.anim.load(BaseScene.images.get(resource));
			}
		} catch (Exception exception) {
		}

		return sprite;
	}

	@Override
	public final boolean onRelease(int x, int y) {
		boolean handled = true;
		this.hoveredActor = null;
		if (this.pendingSlot != 0 && this.pendingSlot < 10) {
			// Skills 1 and 2 can only be aimed on mask pixels of that exact colour. Elsewhere a
			// marker is shown and aiming continues.
			if (this.pendingSlot < 3 && -65281 != this.stageData.getMask().bitmap.getPixel(x, y)) {
				this.addMarker(x, y, 8);
			} else {
				this.endSkillAim(x, y);
			}
		} else if (!this.uiGroup.onRelease(x, y) && !super.onRelease(x, y)) {
			if (selectedUnit != null) {
				dirty = true;
			}

			handled = false;
		}

		return handled;
	}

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
			// The wave marker sits at the third point of each path.
			int pointX = ((Point) this.gameView.paths[path - 1].get(2)).x;
			int pointY = ((Point) this.gameView.paths[path - 1].get(2)).y;
			this.markerX[index] = pointX;
			this.markerY[index] = pointY;
		}

		GameCanvas screenCanvas = GameView.canvas;
		if (this.waveInfoImage != null) {
			this.waveInfoImage = null;
		}

		int width = 0;
		for (int index = 0; index < this.waves[this.currentWave + 1].typeList.length && this.waves[this.currentWave + 1].typeList[index] != 0; ++index) {
			width += 35;
			// Each type takes 35 px of icon, 16 px of gap and 15 px per digit of its count.
			width = width + 16 + String.valueOf(this.waves[this.currentWave + 1].typeCounts[index] + 1).length() * 15;
		}

		this.waveInfoImage = GameImage.create(width, 35);
		GameCanvas canvas = this.waveInfoImage.getCanvas();
		int x = 0;
		for (int index = 0; index < this.waves[this.currentWave + 1].typeList.length; ++index) {
			int type = this.waves[this.currentWave + 1].typeList[index];
			if (type == 0) {
				break;
			}

			int count = this.waves[this.currentWave + 1].typeCounts[index] + 1;
			canvas.drawImage(painter.getImage(6, type - 1 + 4), x, 0);
			x += 35;
			canvas.drawImage(painter.getImage(6, 3), x, 15);
			int digitsX = x + 16;
			TextRenderer.drawNumber(canvas, painter.getImage(6, 2), digitsX, 11, 14, 20, count, 20);
			x = digitsX + String.valueOf(count).length() * 15;
		}
	}

	final void clear() {
		images.release();
		GameClock.speedFactor = 1;
		this.unitsPlaced = 0;
		phaseStep = 0;
		actorCount = 0;
		this.pendingSlot = 0;
		this.waveWaiting = false;
		this.distanceTable = null;
		allWavesSpawned = false;
		HeroUnit.activeCount = 0;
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
		if (this.lanes != null) {
			for (int slot = 0; slot < 4; ++slot) {
				this.lanes[slot] = null;
			}
		}

		this.lanes = null;
		if (this.gameView != null) {
			this.gameView.release();
			this.gameView = null;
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

		this.messageImage = null;
		this.spareB = 0;
		this.pendingCount = 0;
		this.spareA = 0;
		this.flagMask = 0;
		skipFlag = false;
		this.pendingAction = 0;
	}

	@Override
	public final void onAction(int id) {
		boolean enabled = true;
		if (id < 10) {
			switch (id) {
			case 0:
				if (!cheatMode) {
					GameClock.pause();
					mainScreen.game.nextScreen = 10;
				}
				return;
			case 1:
				// Steps the speed through 1, 2 and 4, then back to 1; 3 is skipped.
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
				this.pendingSlot = 4;
				this.endSkillAim(GameView.centerX - 30, GameView.centerY + 40);
				if (isSpecialMode) {
					// The encoded item count is decremented by encoded one. The slot is disabled
					// at zero.
					this.slotEnabled[3] = CipherUtil.decode(this.savedGold -= CipherUtil.encodedOne) <= 0 ? false : enabled;
				} else {
					this.slotEnabled[3] = CipherUtil.decode(GameState.potionCount -= CipherUtil.encodedOne) <= 0 ? false : enabled;
				}

				GameState.save();
				return;
			default:
				break;
			}
		}

		if (selectedUnit != null) {
			switch (selectedUnit.state) {
			case 1: {
				int slot = id - 10;
				if (CipherUtil.decode(this.gold) < this.unitCosts[slot]) {
					dirty = true;
					break;
				}

				int cost = CipherUtil.encode(this.unitCosts[slot]);
				this.gold -= cost;
				this.spentGold = cost + this.spentGold;
				selectedUnit.waveBonus = this.unitCosts[slot];
				selectedUnit.unitType = slot;
				this.pendingPlace = selectedUnit;
				selectedUnit.removing = true;
				SoundPlayer.play(17, false);
				break;
			}
			case 7:
				switch (id) {
				case 100:
					// Both values are held encoded and are compared as they are.
					if (selectedUnit.upgradeCost <= this.gold) {
						++this.spareB;
						int cost = selectedUnit.upgradeCost;
						this.gold -= cost;
						this.spentGold = cost + this.spentGold;
						// waveBonus grows by the plain cost, keeping the sell refund at half the
						// total spent.
						selectedUnit.waveBonus += CipherUtil.decode(selectedUnit.upgradeCost);
						selectedUnit.levelUp();
						selectedUnit.updateStats();
						applyUnitStats(selectedUnit, selectedUnit.unitType);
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
					this.addGold(selectedUnit.waveBonus / 2, 0, selectedUnit.centerX, selectedUnit.centerY - 20);
					this.pendingSell = selectedUnit;
					selectedUnit.removing = true;
					break;
				case 200:
				case 201:
					if (this.upgradeCosts[selectedUnit.unitType * 2 + (id - 200)] <= CipherUtil.decode(this.gold)) {
						int price = this.upgradeCosts[selectedUnit.unitType * 2 + (id - 200)];
						int cost = CipherUtil.encode(price);
						this.gold -= cost;
						this.spentGold = cost + this.spentGold;
						selectedUnit.waveBonus = price + selectedUnit.waveBonus;
						selectedUnit.stage = id - 200;
						this.pendingUpgrade = selectedUnit;
						selectedUnit.removing = true;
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

	final void clearActors() {
		for (int index = 0; index < this.actors.size(); ++index) {
			TimedSprite sprite = (TimedSprite) this.actors.get(index);
			switch (sprite.category) {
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

	final void createLanes() {
		if (this.lanes != null) {
			for (int slot = 0; slot < 4; ++slot) {
				this.lanes[slot] = null;
			}
		}

		this.lanes = null;
		this.lanes = new SceneBase[4];
		this.lanes[0] = new QuakeScene(this);
		this.lanes[1] = new BlastScene(this);
		this.lanes[2] = new BonusScene(this);
		this.lanes[3] = new FlashScene(this);
	}
}
