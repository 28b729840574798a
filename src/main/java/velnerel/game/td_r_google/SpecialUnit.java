package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

// ============================================================
// SpecialUnit - 召喚單位
//   攻擊中每 5 秒發動一次技能；升級後退場時觸發 spawnGold
// ============================================================
public final class SpecialUnit extends ChainTower {
    int effectStrength=0;

    int auxCounter=0;
    int previousState=0;   // 進入技能前的狀態
    long lastSkillTime=0;  // 上次發動技能的時間 (毫秒)

    public SpecialUnit(Tower trs, BattleScreen c) {
            super(trs,c);
            height=40;
    }

    // 攻擊中超過 5 秒且動畫播完時進入技能狀態 5
    private boolean scheduleNextTime(){
        // The skill fires at most once per 5000 ms of game time, and only from state 4, so the
        // call in state 6 changes nothing.
        if(state==4 && (GameClock.elapsedTime()-lastSkillTime > 5000) && animator.wrapped){
            previousState = state;
            state = 5; // 技能狀態
            lastSkillTime = GameClock.elapsedTime();
        }
        return false;
    }

    @Override
    final void initSprite() {
        try{
            if (animator != null) {
                    animator = null;
            }
            animator = new AnimationPlayer();
            animator.setAnimSet(game.images.get(25));
            animator.playIfChanged(0, animSpeed);
        }catch(Exception e){}
        animStride = 5;
        physArmor += game.gameData.get(4061).value();
        // effectStrength is the sum of the two values and is passed to spawnGold on exit.
        effectStrength = (game.gameData.get(4080).value()+game.gameData.get(4090).value());
    }

    @Override
    final void draw(GameCanvas g){
        // The default facing points toward the home grid x.
        boolean mirror=true;
        if(gridPos[0]>x)
            mirror=true;
        else
            mirror=false;
        switch(state){
            case 0:
                findTarget();
            case 1:
                if(retargetHome()){
                    state = state==1 ? 4 : 6;
                }
                animator.playIfChanged(tower.hasUpgrade*animStride+1, animSpeed);
                break;
            case 4: // 攻擊
                if(target==null){
                    advancePath();
                }else{
                    // 目標在左側時翻轉水平
                    mirror = target.x<x;
                    if(target.state<=4){
                        target.target = this;
                        target.state=4;
                    }else{// 目標已死亡
                        target=null;
                    }
                    findTarget();

                    animator.playIfChanged(tower.hasUpgrade*animStride+2, 200);
                    fireAt(1, true);

                    scheduleNextTime();
                }
                break;
            case 5:
                // 技能
                mirror = target!=null && target.x < x;
                findTarget();
                animator.playIfChanged(tower.hasUpgrade*animStride+4, animSpeed);
                animator.looping = false;
                // The skill clip is non-looping; state returns to previousState when it wraps.
                fireAt(5, false);
                if(animator.wrapped){
                    state = previousState;
                }
                break;
            case 6:
                findTarget();
                animator.playIfChanged(tower.hasUpgrade*animStride, animSpeed);
                {
                    scheduleNextTime();
                }
                break;
            case 9:
                // 退場
                animator.playIfChanged(tower.hasUpgrade*animStride+3, 200);
                animator.looping = false;
                // 升級後在退場動畫第 5 幀觸發
                if(tower.hasUpgrade==1 && animator.frameIndex==5){
                    battle.spawnGold(x, y, effectStrength);
                }
                if(animator.wrapped){
                    if(target!=null && target.state<=4)
                        target.target=null;
                    target=null;
                    ((SummonTower)tower).lastSpawn[unitId] = GameClock.elapsedTime();
                    state = 10;
                    return;
                }
                break;
        }
        if(mirror){
            animator.drawTinted(g, x, y);
        }else{
            animator.draw(g, x, y);
        }
        drawAt(g, 32768);
        afterDraw();
        sortY = y;

    }
}
