/*
 * Base class for summoned melee units. draw first calls update, then picks behaviour by state.
 * State 9 plays an exit clip, then draws greyed and fades until expireTime passes. State 4 fights
 * through onHit. All other states play a walking clip chosen from the facing angle. frameBase
 * shifts every clip index, and tier picks the animation frame on which a hit lands.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

// ============================================================
// GuardUnit - 召喚單位基類：移動、近戰攻擊與到期退場
// ============================================================
public class GuardUnit extends Creep {
    // 動畫幀基偏移
    int frameBase = 0;

    /**
     * tier 1 makes onHit strike on animation frame 1.
     */
    public GuardUnit() {
        width = 35;
        height = 30;
        attackRange = 5;
        tier = 1;
    }

    @Override
    void draw(GameCanvas g){
        update();

        switch (state){
            case 9:
                // 到期後移除
                if(expireTime<GameClock.elapsedTime()){
                    state = 10;
                    return;
                }
                // Facing above 180 draws mirrored.
                flipped = true;
                if(facing<=180){
                    flipped = false;
                }
                // 退場動畫 (4)
                image.looping = false;
                image.playIfChanged(frameBase+4, animSpeed);
                // Until the exit clip has played once, this case breaks and the unit is drawn
                // normally at the bottom.
                if(image.wrapped){
                    // 剩餘不到 1 秒時淡出，並以灰階繪製
                    long remaining=expireTime-GameClock.elapsedTime();
                    if(remaining>0 && remaining<1000){
                        // 0~255
                        g.setAlpha((int)(remaining * 255 / 1000));
                    }
                    g.setGrayscale();
                    if(flipped){
                        image.drawTinted(g, posX, posY);
                    }else{
                        image.draw(g, posX, posY);
                    }
                    y = posY;
                    // Filter and alpha are reset before returning, so sprites drawn after this one
                    // on the same canvas are not greyed or faded.
                    g.clearColorFilter();
                    g.setAlpha(255);
                    return;
                }

                break;
            case 4:
                // 戰鬥中
                if(target==null){
                    fired = false;
                    // The unit waits until the current clip wraps before walking again, so an
                    // attack swing is not cut off.
                    if(image.wrapped){
                        state = 0;
                        resumeTimer();
                    }
                }else if(target.health<=0){
                    // 目標已無生命
                    fired = false;
                    if(image.wrapped){
                        state = 0;
                        resumeTimer();
                    }
                }else{
                    // The movement timer stays paused while fighting and resumes only when the
                    // unit returns to state 0.
                    pauseTimer();
                    // 目標在左側時翻轉水平
                    flipped = target.posX<posX;
                    onHit();
                }
                break;
            default:
                // 一般移動 - 依朝向角播放方向動畫
                flipped=false;
                // Facing from 45 to below 135 uses clip 2, from 135 to below 225 uses clip 0, from
                // 225 to 315 uses clip 2 mirrored, and anything else uses clip 1. For example,
                // facing 270 plays clip 2 flipped.
                if(facing>=45 && facing<=315){
                    if(facing<135){
                        // facing 45~135
                        image.playIfChanged(frameBase + 2, animSpeed);
                    }else if(facing<225){
                        // facing 135~225
                        image.playIfChanged(frameBase+0, animSpeed);
                    }else if(facing<=315){
                        // facing 225~315
                        flipped = true;
                        image.playIfChanged(frameBase+2, animSpeed);
                    }
                }else{
                    image.playIfChanged(frameBase+1, animSpeed);
                }
                // 恢復移動計時
                if(state == 0 && target==null){
                    resumeTimer();
                }

                break;

        }

        if(flipped){
            image.drawTinted(g, posX, posY);
        }else{
            image.draw(g, posX, posY);
        }
        drawHealthBar(g);
        y = posY;
    }

    // 近戰攻擊判定（在第 tier 幀命中）
    @Override
    final void onHit(){
        // A stunned unit neither switches to the attack clip nor strikes.
        if(!stunned){
            // 戰鬥動畫 (3)
            image.playIfChanged(frameBase+3, animSpeed);
            // fired latches on the tier frame and is cleared on every other frame, so each attack
            // cycle hits once.
            if(image.frameIndex==tier){
                if(!fired){
                    fired=true;
                    // 攻擊成功時清除目標
                    if(target!=null)
                        if(target.hitBy(this))
                            target=null;
                }
            }else{
                fired=false;
            }
        }

    }
}
