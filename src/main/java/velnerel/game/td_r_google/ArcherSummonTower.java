/*
 * A summon tower that keeps up to maxSlots units alive, each a SpecialUnit loaded with stat set
 * 910. setup builds the sprite and reads status totals into range, slot count and the upgrade
 * flag. draw plays the spawn animation whenever tryReady finds a free, rested slot, and
 * spawnSummon adds the unit when that animation ends.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

public class ArcherSummonTower extends SummonTower {
	public ArcherSummonTower(BattleScreen battle) {
		super(battle);
		level = 4;
		hasUpgrade = 0;
	}


	@Override
	void setup() {
		loadStats();
		spriteBase = 30;

		try {
			if (sprite != null) sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimSet(animationCache.getAnimation(21));
			sprite.start(spriteBase, 100);
		}
		catch (Exception e) {}
		range += gameData.getStatus(4060).getTotal();
		// Two base slots plus the status total; slotUsed and lastSpawn hold ten entries, so this
		// must stay at ten or fewer.
		maxSlots = gameData.getStatus(4070).getTotal() + 2;
		hasUpgrade = gameData.getStatus(4080).getCount() > 0 ? 1 : 0;
		// A large negative seed lets tryReady treat each slot as off cooldown from the start.
		for (int i = 0; i < maxSlots; i++) lastSpawn[i] = -999999;
	}


	@Override
	public final void draw(GameCanvas c) {

		switch (towerState) {
			case 2:
				if (sprite.wrapped) {
					sprite.start(spriteBase + 2, 100);
					sprite.looping = false;
					setState(5);
				}
				break;
			case 5:
				if (sprite.wrapped) {
					spawnSummon();
					sprite.start(spriteBase + 1, 100);
					setState(6);
					BattleScreen.skipFlag = false;
				}
				break;
		}
		drawSelection(c);

		if (towerState >= 6 && (summonCount < maxSlots) && tryReady()) {
			sprite.start(spriteBase + 2, 100);
			sprite.looping = false;
			setState(5);
		}
		else if (towerState == 8) drawRange(c);
	}


	@Override
	final void nextLevel() {
	}


	@Override
	final boolean findTarget() {
		return false;
	}


	@Override
	final void fire() {
	}


	void spawnSummon() {

		for (int i = 0; i < maxSlots; i++) {
			if (slotUsed[i] != 0) continue;

			SpecialUnit summon = new SpecialUnit(this, battle);
			summon.loadStats(910);
			summon.loadAnimation();

			addSummon(summon);
			break;
		}
	}
}
