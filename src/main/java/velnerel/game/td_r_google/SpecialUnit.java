/*
 * Summoned melee unit driven by draw each frame. States 0 and 1 walk, 4 attacks, 6 is idle, and 9
 * exits and then goes to state 10. While attacking, every 5 seconds after a clip wraps it enters
 * skill state 5, which calls fireAt(5, false) until the non-looping skill clip ends and then
 * restores the saved state. With the owner upgraded, the exit clip triggers one explosion of
 * explosionDamage. On exit the time is recorded in the owning SummonTower's lastSpawn slot.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

// ============================================================
// SpecialUnit - 召喚單位
//   攻擊中每 5 秒發動一次技能；升級後退場時觸發 addExplosion
// ============================================================
public final class SpecialUnit extends ChainTower {
    /**
     * Filled in loadAnimation and passed to addExplosion during the exit clip.
     */
    int explosionDamage=0;

    /**
     * Counts how often frame 5 of the exit clip is reached, so the explosion fires only on the
     * first time.
     */
    int explosionCount=0;
    int previousState=0;   // 進入技能前的狀態
    /**
     * Starts at 0, unlike SkillUnit, so the first skill is possible once the game clock passes
     * 5000 ms.
     */
    long lastSkillTime=0;  // 上次發動技能的時間 (毫秒)

    public SpecialUnit(Tower tower, BattleScreen battle) {
            super(tower,battle);
            height=40;
    }

    // 攻擊中超過 5 秒且動畫播完時進入技能狀態 5
    private boolean tryStartSkill(){
        // Only state 4 can start the skill. When called from idle, this check leaves the state
        // unchanged.
        if(state==4 && (GameClock.elapsedTime()-lastSkillTime > 5000) && image.wrapped){
            previousState = state;
            state = 5; // 技能狀態
            lastSkillTime = GameClock.elapsedTime();
        }
        return false;
    }

    @Override
    final void loadAnimation() {
        try{
            if (image != null) {
                    image = null;
            }
            image = new AnimationPlayer();
            image.setAnimSet(BaseScene.animationCache.getAnimation(25));
            image.playIfChanged(0, animSpeed);
        }catch(Exception e){}
        // With animStep 5, hasUpgrade selects clip block 0 or 5.
        animStep = 5;
        armorPhys += BaseScene.gameData.getStatus(4061).getTotal();
        // explosionDamage is the sum of the two values and is passed to addExplosion on exit.
        explosionDamage = (BaseScene.gameData.getStatus(4080).getTotal()+BaseScene.gameData.getStatus(4090).getTotal());
    }

    @Override
    final void draw(GameCanvas g){
        boolean mirror=true;
        if(gridPos[0]>posX)
            mirror=true;
        else
            mirror=false;
        switch(state){
            case 0:
                findTarget();
            case 1:
                if(advancePath()){
                    // Arrival from state 1 goes to attack (4). Arrival from state 0 goes to idle
                    // (6).
                    state = state==1 ? 4 : 6;
                }
                image.playIfChanged(ownerView.hasUpgrade*animStep+1, animSpeed);
                break;
            case 4: // 攻擊
                if(target==null){
                    retargetHome();
                }else{
                    // 目標在左側時翻轉水平
                    mirror = target.posX<posX;
                    // A living target is made to fight this unit. A dead one is dropped.
                    if(target.state<=4){
                        target.target = this;
                        target.state=4;
                    }else{// 目標已死亡
                        target=null;
                    }
                    findTarget();

                    // The attack clip uses a fixed speed of 200.
                    image.playIfChanged(ownerView.hasUpgrade*animStep+2, 200);
                    fireAt(1, true);

                    tryStartSkill();
                }
                break;
            case 5:
                // 技能
                mirror = target!=null && target.posX < posX;
                findTarget();
                image.playIfChanged(ownerView.hasUpgrade*animStep+4, animSpeed);
                image.looping = false;
                // fireAt is called on every frame of the skill, not only on one frame.
                fireAt(5, false);
                if(image.wrapped){
                    state = previousState;
                }
                break;
            case 6:
                findTarget();
                image.playIfChanged(ownerView.hasUpgrade*animStep, animSpeed);
                {
                    tryStartSkill();
                }
                break;
            case 9:
                // 退場
                image.playIfChanged(ownerView.hasUpgrade*animStep+3, 200);
                image.looping = false;
                // 升級後在退場動畫第 5 幀觸發 (once: explosionCount counts the triggers)
                if(ownerView.hasUpgrade==1 && image.frameIndex==5 && explosionCount++==0){
                    battle.addExplosion(posX, posY, explosionDamage);
                }
                if(image.wrapped){
                    if(target!=null && target.state<=4)
                        target.target=null;
                    target=null;
                    ((SummonTower)ownerView).lastSpawn[typeId] = GameClock.elapsedTime();
                    state = 10;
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
