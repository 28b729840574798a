/*
 * An ArcherSummonTower variant with its own sprite base and status ids. It spawns AttackerUnit
 * summons with stat set 920. Unlike the parent's setup, no status bonus is added to range.
 */
package velnerel.game.td_r_google;

import velnerel.lib.anim.AnimationPlayer;

public final class MageSummonTower extends ArcherSummonTower {

	public MageSummonTower(BattleScreen battle) {
		super(battle);
	}


	@Override
	final void setup() {
		loadStats();
		spriteBase = 33;

		try {
			if (sprite != null) sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimSet(animationCache.getAnimation(21));
			sprite.start(spriteBase, 100);
		}
		catch (Exception e) {}
		maxSlots = gameData.getStatus(4071).getTotal() + 2;
		hasUpgrade = gameData.getStatus(4081).getCount() > 0 ? 1 : 0;
		for (int i = 0; i < maxSlots; i++) lastSpawn[i] = -999999;
	}


	@Override
	final void spawnSummon() {

		for (int i = 0; i < maxSlots; i++) {
			if (slotUsed[i] != 0) continue;

			AttackerUnit summon = new AttackerUnit(this, battle);
			summon.loadStats(920);
			summon.loadAnimation();

			addSummon(summon);
			break;
		}
	}
}
