/*
 * Soldier creep whose draw calls update and then acts by state. State 9 plays a one-shot exit
 * clip, then switches to 10. State 4 fights, with the hit landing on frame 3 of the attack clip.
 * Other states first play a one-shot intro with the timer paused, then walk using a clip chosen
 * from the facing angle. introDone makes the intro run only once per unit, and frameBase shifts
 * all clip indexes.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

// 士兵單位：先播放入場動畫，之後依朝向行進，有目標時近戰攻擊
public class SoldierUnit extends Creep {

    BattleScreen world = null;
    int frameBase = 0;

    // 入場動畫是否已播完
    boolean introDone;

    public SoldierUnit(BattleScreen world) {
        this.world = world;

        width = 30; height = 35;
        attackRange = 13;

        introDone = false;
    }

    @Override
    final void draw(GameCanvas g) {
        boolean mirror = false;

        update();

        switch (state){
            case 9:
                // Facing above 180 draws mirrored.
                mirror = true;
                if(facing<=180){
                    mirror = false;
                }
                // 退場動畫 (4)，播完後移除
                image.looping = false;
                image.playIfChanged(frameBase+4, animSpeed);
                if(image.wrapped){
                    state = 10;
                    return;
                }
                break;
            case 4:
                // 有目標
                if(target == null){
                    // 回到狀態 0
                    state = 0;
                    resumeTimer();
                }else{
                    // The movement timer is paused while engaged, so the unit stays in place until
                    // the target is gone and state 0 resumes it.
                    pauseTimer();

                    // 目標在左側時翻轉水平
                    if(target.posX<posX)mirror = true;
                    if(!stunned){
                        // 戰鬥動畫 (3)
                        image.playIfChanged(frameBase+3, 100);
                        // The hit lands once per attack cycle. fired latches on frame 3 and
                        // clears on any other frame, so several draws on frame 3 still hit only
                        // once.
                        if(image.frameIndex==3){
                            if(!fired){
                                // 攻擊命中判定
                                if(target!=null)
                                    if(target.hitBy(this))
                                        target = null;
                                fired = true;
                            }
                        }else{
                            fired=false;
                        }
                    }
                }
                break;
            default:
                // 首次進場播放入場動畫 (5)
                if(!introDone){
                    // The timer stays paused for the whole intro, so the unit does not move until
                    // the clip wraps.
                    pauseTimer();
                    mirror = true;
                    if(facing<=180){
                        mirror = false;
                    }
                    image.playIfChanged(frameBase+5, 100);
                    // With looping off, wrapped marks the end of the intro.
                    image.looping = false;
                    if(image.wrapped){
                        introDone = true;
                        // The intro always ends in state 0, whatever state the unit held before.
                        state = 0;
                        resumeTimer();
                    }
                }else{
                    // 依照朝向角播放行進動畫
                    if(facing>=45 && facing<=315){
                        if(facing<135){
                            // facing 45~135
                            image.playIfChanged(frameBase+2, animSpeed);
                        }else if(facing<225){
                            // facing 135~225
                            image.playIfChanged(frameBase+0, animSpeed);
                        }else if(facing<=315){
                            // facing 225~315
                            image.playIfChanged(frameBase+2, animSpeed);
                            mirror = true;
                        }
                    }else{
                        image.playIfChanged(frameBase+1, animSpeed);
                    }

                    // The timer resumes only while walking in state 0 with no target.
                    if(state == 0 && target==null){
                        // 恢復移動計時
                        resumeTimer();
                    }
                }

                break;

        }

        if(mirror){
            image.drawTinted(g, posX, posY);
        }else{
            image.draw(g, posX, posY);
        }
        drawHealthBar(g);
        y = posY;

    }
}
