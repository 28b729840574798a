package velnerel.game.td_r_google;

import velnerel.lib.anim.AnimationPlayer;

// ============================================================
// AdvancedSkillUnit - 與 SkillUnit 共用戰鬥邏輯，
// 差異在動畫與加成參數
// ============================================================
public final class AdvancedSkillUnit extends SkillUnit{
    public AdvancedSkillUnit(Tower trs, BattleScreen c) {
        super(trs,c);
    }

    @Override
    final void initSprite() {
        levelOffset = 8;
        width = 40;
        height = 55;
        try{
            if (animator != null) {
                    animator = null;
            }
            animator = new AnimationPlayer();
            animator.setAnimSet(game.images.get(23));
            animator.playIfChanged(0, animSpeed);
        }catch(Exception e){}
        skillEnabled = true;
        physArmor = game.gameData.get(5062).value();
        // The cooldown is shortened by a flat amount: 10 s minus 2000 gives 8000 ms.
        cooldownMs = (cooldownSeconds * 1000)-game.gameData.get(5063).value();
        bonusDamage = game.gameData.get(5071).value();
        // Heal range grows with bonusDamage; a bonusDamage of 20 gives 90.
        rangeLimit = bonusDamage + 70;
        triggerChance = game.gameData.get(5081).value();
        burstCountBonus = game.gameData.get(5091).value();
    }
}
