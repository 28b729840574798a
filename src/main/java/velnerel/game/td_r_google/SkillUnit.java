/*
 * Ranged summoned unit with a timed skill, driven by draw each frame. States 0 and 1 walk, 4
 * attacks, 5 runs the skill, 6 is idle, 8 snaps to the rally point, and 9 exits.
 * scheduleNextTrigger moves the unit into state 5 once cooldownMs has passed and the current clip
 * has wrapped. It saves previousState so that state 5 can return to it. loadAnimation fills
 * damage, range, cooldown and chance fields from status totals, and subclasses replace it to
 * change these.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

// ============================================================
// SkillUnit - 帶技能的遠程單位
//   typeId 1001：攻擊中依機率發動技能射擊
//   typeId 1002：冷卻結束後發動技能，治療範圍內的友軍
// ============================================================
public class SkillUnit extends ArcherTower{
    /**
     * bonusDamage is added to bonusPercent to form the heal percentage in skill 1002.
     */
    int bonusDamage;  // 技能加成
    int animSpeedBonus;    // 攻擊動畫速度加成
    int rangeLimit = 70;              // 技能 1002 的治療範圍
    /**
     * The default is replaced by abilityCooldown*1000 in loadAnimation.
     */
    int cooldownMs = 10000;           // 技能冷卻 (毫秒)
    int triggerChance=0; // 技能觸發機率 (%)
    int previousState=0;   // 進入技能前的狀態
    long lastSkillTime=0;  // 上次發動技能的時間 (毫秒)
    boolean soundPlayed=false;

    public SkillUnit(Tower owner, BattleScreen battle) {
        super(owner, battle);
        // The cooldown counts from construction, so the first skill cannot start before cooldownMs
        // after spawning.
        lastSkillTime = GameClock.elapsedTime();
    }

    // 冷卻結束且動畫播完時進入技能狀態 5
    private boolean scheduleNextTrigger(){
        // For any other typeId the state is left unchanged, so the skill never starts.
        switch(typeId){
            case 1001:
                // 僅在攻擊中，並依機率觸發
                if(state == 4 && image.wrapped
                   && (GameClock.elapsedTime()-lastSkillTime > cooldownMs)){
                    // A failed roll leaves lastSkillTime unchanged, so the next wrapped attack
                    // cycle rolls again.
                    if(BaseScene.mainScreen.randomBelow(100) < triggerChance){
                        previousState = state;
                        state = 5; // 進入技能狀態
                        lastSkillTime = GameClock.elapsedTime();
                    }
                }
                break;
            case 1002:
                // Type 1002 triggers from whichever state calls this, whether attack or idle.
                if((GameClock.elapsedTime()-lastSkillTime > cooldownMs) && image.wrapped){
                    previousState = state;
                    state = 5; // 進入技能狀態
                    lastSkillTime = GameClock.elapsedTime();
                }
                break;
        }
        return false;
    }

    @Override
    void loadAnimation() {
        levelOffset = 8;
        width = 40;
        height = 65;
        try{
            if (image != null) {
                    image = null;
            }
            image = new AnimationPlayer();
            image.setAnimSet(BaseScene.animationCache.getAnimation(22));
            image.playIfChanged(0, animSpeed);
        }catch(Exception e){}
        hasAbility = true;
        // The total divided by 10 is subtracted from animSpeed for the attack and skill clips. A
        // total of 50 gives 5.
        animSpeedBonus = BaseScene.gameData.getStatus(5060).getTotal()/10;
        attackRange+=BaseScene.gameData.getStatus(5061).getTotal();
        // The same status total is added to both ends of the damage range.
        minDamage += BaseScene.gameData.getStatus(5070).getTotal();
        maxDamage += BaseScene.gameData.getStatus(5070).getTotal();
        // An abilityCooldown of 10 gives 10000 ms.
        cooldownMs = abilityCooldown * 1000;
        triggerChance = BaseScene.gameData.getStatus(5080).getTotal();
        bonusPercent = BaseScene.gameData.getStatus(5090).getTotal();
    }

    @Override
    final void draw(GameCanvas g){
        boolean mirror=false;
        // The default facing mirrors when the unit is right of its grid position. Attack and skill
        // states replace it based on the target.
        if(gridPos[0]>posX) mirror=true;
        switch (state){
            // Case 0 has no break, so it searches and then walks like state 1.
            case 0:
                findTarget();
            case 1:
                if(advancePath()){
                    // Arrival from state 1 always goes to attack (4). Arrival from 0 goes to idle
                    // (6) only when there is no target.
                    state =  (state!=1 && target == null)?6:4;
                }
                image.playIfChanged(ownerView.hasUpgrade*levelOffset+ 4, animSpeed);
                break;
            case 4:
                // 有目標：週期攻擊
                if(target==null){
                    retargetHome();
                }else{
                    // 目標在左側時翻轉水平
                    mirror = target.posX<posX;

                    // Only targets with kind below 200 are made to fight back or are dropped here.
                    // Higher kinds are released after a full attack clip, further down.
                    if(target.state<=4){
                        if(target.kind<200){
                            target.target = this;
                            target.state=4;
                        }
                    }else{
                        if(target.kind<200){
                            target=null;
                        }
                    }
                    // 射擊動畫 (6)
                    image.playIfChanged(ownerView.hasUpgrade*levelOffset+ 6, animSpeed-animSpeedBonus);
                    // typeId 1001 passes 3 and every other typeId passes 1.
                    fireFree(typeId==1001?3:1,-1000);

                    // A kind 200 or higher target is kept for one clip and then let go. Otherwise
                    // the skill trigger is checked on each attack frame.
                    if(image.wrapped && target!=null && target.kind>=200){
                        target = null;
                        retargetHome();
                    } else scheduleNextTrigger();
                }
                break;
            case 5: // 技能狀態
                mirror = (target!=null && target.posX < posX);
                // 技能動畫 (7)，不循環
                image.playIfChanged(ownerView.hasUpgrade*levelOffset +7, animSpeed-animSpeedBonus);
                // With looping off, wrapped marks the end of the skill clip and ends the skill.
                image.looping = false;
                switch(typeId){
                    case 1001:
                        fire(3, -10, maxDamage,true);
                        if(image.wrapped)
                            state = previousState;
                        break;
                    case 1002:
                        // 動畫第 0 幀播放一次技能音效
                        if(image.frameIndex == 0 && !soundPlayed){
                            BaseScene.sound.playSound(14, false);
                            soundPlayed = true;
                        }
                        if(image.wrapped){
                            soundPlayed=false;
                            // The crit roll is made once per cast and applies to every ally.
                            int roll = BaseScene.mainScreen.randomBelow(100);
                            boolean crit=false;
                            if(roll<triggerChance) crit=true;
                            // 治療範圍內的友軍；觸發 crit 時不限距離
                            for(int i=0;i<battle.actors.size();i++){
                                TimedSprite actor = (TimedSprite)battle.actors.get(i);
                                // Actors with z 2 are treated as allies. Only those with state up
                                // to 6 are healed.
                                if (actor.z==2) {
                                    Creep ally = (Creep)actor;
                                    if(ally.state<=6){
                                        int distance =(int)Geometry.distance(posX, posY,ally.posX, ally.posY);
                                        if(crit || distance <= rangeLimit){
                                            // The heal scales with current health: health 200,
                                            // bonusPercent 5 and bonusDamage 10 give 30. The minimum is
                                            // 1, and the result is capped at maxHealth.
                                            int heal = ally.health * (bonusPercent+bonusDamage)/100;
                                            if(heal<=0)heal = 1;
                                            ally.health+=heal;
                                            if(ally.health>ally.maxHealth)
                                                ally.health = ally.maxHealth;
                                        }
                                    }
                                }
                            }
                            // After healing, the unit returns to the state it was in when the
                            // skill started.
                            state = previousState;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:// 待機狀態
                findTarget();

                // 待機動畫 (5)
                image.playIfChanged(ownerView.hasUpgrade*levelOffset +5, animSpeed);

                {
                    scheduleNextTrigger();
                }
                break;
            case 8: // 移動到集合點
                // The position is set to the rally point at once, with no walking.
                posX = ownerView.rallyX;
                posY = ownerView.rallyY;
                // 集合動畫 (0)
                image.playIfChanged(ownerView.hasUpgrade*levelOffset, animSpeed);
                image.looping = false;
                // 播完後回到待機
                if(image.wrapped){
                    state = 6;
                }
                mirror = false;
                break;
            case 9: // 退場
                // 退場動畫 (1)
                image.playIfChanged(ownerView.hasUpgrade*levelOffset+1, 200);
                image.looping = false;
                if(image.wrapped){
                    // The owner's cooldown is reset before the unit is removed in state 10.
                    ownerView.resetCooldown();
                    state=10;
                    // Returning skips drawing on the removal frame.
                    return;
                }
                break;
        }
        if(mirror){
            image.drawTinted(g, posX, posY);
        }else{
            image.draw(g, posX, posY);
        }
        drawBar(g, 32768);
        regenerateIfDue();
        y = posY;

    }
}
