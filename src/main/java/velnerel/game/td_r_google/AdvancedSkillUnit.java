/*
 * Variant of SkillUnit that keeps its whole state machine and drawing, and differs only in
 * loadAnimation: it loads animation set 23, uses a shorter body height, and fills the skill fields
 * from a different group of status totals.
 */
package velnerel.game.td_r_google;

import velnerel.lib.anim.AnimationPlayer;

// ============================================================
// AdvancedSkillUnit - 與 SkillUnit 共用戰鬥邏輯，
// 差異在動畫與加成參數
// ============================================================
public final class AdvancedSkillUnit extends SkillUnit{
    public AdvancedSkillUnit(Tower tower, BattleScreen battle) {
        super(tower,battle);
    }

    @Override
    final void loadAnimation() {
        levelOffset = 8;
        width = 40;
        height = 55;
        try{
            if (image != null) {
                    image = null;
            }
            image = new AnimationPlayer();
            image.setAnimSet(BaseScene.animationCache.getAnimation(23));
            image.playIfChanged(0, animSpeed);
        }catch(Exception e){}
        hasAbility = true;
        extraLevel = BaseScene.gameData.getStatus(5062).getTotal();
        // Unlike SkillUnit, status 5063's total is subtracted from the cooldown: an
        // abilityCooldown of 10 and a total of 2000 give 8000 ms.
        cooldownMs = (abilityCooldown * 1000)-BaseScene.gameData.getStatus(5063).getTotal();
        bonusDamage = BaseScene.gameData.getStatus(5071).getTotal();
        // The heal range grows with bonusDamage: a bonusDamage of 10 gives a range of 80.
        rangeLimit = bonusDamage + 70;
        triggerChance = BaseScene.gameData.getStatus(5081).getTotal();
        bonusPercent = BaseScene.gameData.getStatus(5091).getTotal();
    }
}
