package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

// ============================================================
// AttackerUnit - 召喚單位
//   未升級：在目標位置產生效果並直接攻擊
//   升級後：發射追蹤彈
// ============================================================
public final class AttackerUnit extends ChainTower {
    int extraDamage=0;
    int baseDamage=0;

    public AttackerUnit(Tower trs, BattleScreen c) {
        super(trs,c);
    }

    @Override
    final void initSprite() {
        try{
            if (animator != null) {
                    animator = null;
            }
            animator = new AnimationPlayer();
            animator.setAnimSet(game.images.get(26));
            animator.playIfChanged(0, animSpeed);
        }catch(Exception e){}
        // With animStride 5, the upgraded clips start at index 5.
        animStride = 5;
        physArmor += game.gameData.get(4062).value();
        range += game.gameData.get(4063).value();
        baseDamage = game.gameData.get(4081).value();
        extraDamage = game.gameData.get(4091).value();
    }

    @Override
    final void draw(GameCanvas g){
        switch(state){
            case 0:
                findTarget();
            case 1:
                // While walking, the sprite faces toward its home grid x.
                flipped = gridPos[0] > x;
                if(retargetHome()){
                    state = state==1 ? 4 : 6;
                }
                animator.playIfChanged(tower.hasUpgrade*animStride+1, animSpeed);
                break;
            case 2: // 遠程攻擊
                findTarget();
                flipped = target!=null && target.x < x;
                // 目標離開兩倍射程或死亡時放棄
                if(state == 2 && target != null
                   && Geometry.distance(target.x, target.y, x, y) <= range*2
                   && target.state <= 4){
                    animator.playIfChanged(tower.hasUpgrade*animStride+2, animSpeed*2);
                    // 第 1 幀為攻擊判定
                    if(animator.frameIndex == 1){
                        if(!attackDone){
                            if(target != null){
                                if(tower.hasUpgrade==0){
                                    // 在目標位置產生效果並直接攻擊
                                    battle.spawnEffect(target.x + (game.rand.randomOffset()),
                                             target.y - target.height/2 + (game.rand.randomOffset()),
                                             5,150);
                                    // attackWith returning true clears the target and sends the
                                    // unit to idle.
                                    if(target.attackWith(this)){
                                        target=null;
                                        state = 6;
                                    }
                                    game.sound.play(30,false);
                                } else if(tower.hasUpgrade==1){
                                    // 發射追蹤彈
                                    target.resetClock();
                                    HomingShot missile = new HomingShot(battle,
                                        x, y-height/2, target);
                                    missile.launch(tower, baseDamage + extraDamage);
                                    missile.layer = 6;
                                    missile.sortY = 10000;
                                    // The missile is added and the sound played only if launch
                                    // left it in state 1.
                                    if(missile.state == 1){
                                        battle.addActor(missile);
                                        game.sound.play(29,false);
                                    }
                                }
                            }
                            attackDone = true;
                        }
                    }else{
                        attackDone = false;
                    }
                }else{
                    target=null;
                    advancePath();
                }
                break;
            case 4:
                // 近戰攻擊
                if(target==null){
                    advancePath();
                }else{
                    // 目標在左側時翻轉水平
                    if(target.x<x)flipped = true;
                    else flipped = false;
                    if(target.state<=4){
                        target.target = this;
                        target.state=4;
                    }else{// 目標已死亡
                        target=null;
                    }
                    findTarget();
                    animator.playIfChanged(tower.hasUpgrade*animStride+4, animSpeed);
                    fireAt(1, true);
                }
                break;
            case 6: // 待機
                flipped = gridPos[0] > x;
                findTarget();
                animator.playIfChanged(tower.hasUpgrade*animStride, animSpeed);
                {
                    // 搜尋兩倍射程內可攻擊的敵人，轉入遠程攻擊
                    if(state == 6){
                        for(int i=0;i<battle.actors.size();i++){
                            TimedSprite q = (TimedSprite)battle.actors.get(i);
                            if(q.layer != 3) continue;
                            Creep enemy = (Creep)q;
                            if(Geometry.distance(enemy.x,enemy.y,x,y)
                               < (range * 2)
                               && enemy.state <= 4
                               && (enemy.kind != 777
                                   || (enemy.kind == 777 && enemy.canTarget))){
                                target=enemy;
                                state=2;
                                break;
                            }
                        }
                    }
                }
                break;
            case 9:
                // 退場
                animator.playIfChanged(tower.hasUpgrade*4+3, animSpeed);
                animator.looping = false;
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
        if(flipped){
            animator.drawTinted(g, x, y);
        }else{
            animator.draw(g, x, y);
        }
        drawAt(g, 32768);
        afterDraw();
        sortY = y;

    }

    // 在塔的範圍內時：追擊現有目標，否則在所屬集合位置附近找敵人並移動到其身旁
    @Override
    final void findTarget(){
        // Outside the tower's range the unit neither chases nor searches, and keeps whatever
        // target it has.
        if(tower == null || Geometry.distance(tower.x,tower.y,x,y)>tower.range){
            return;
        }else{
            if(state!=2 && target != null){
                chainFrom(target);
            }else{
                // slotOffsets holds x,y pairs per unitId. The search is centred on this unit's
                // slot, not on its current position.
                int unitcenterPointX = tower.rallyX + SummonTower.slotOffsets[unitId*2];
                int unitcenterPointY = tower.rallyY + SummonTower.slotOffsets[unitId*2+1];
                Creep bestTarget=null;
                for(int i=0;i<battle.actors.size();i++){
                    TimedSprite p = (TimedSprite)battle.actors.get(i);
                    if (p.layer==3) {
                        Creep tempBadObj = (Creep)p;
                        if(tempBadObj.state<=4 && tempBadObj.kind<200 &&
                           Geometry.distance(tempBadObj.x,tempBadObj.y,unitcenterPointX,unitcenterPointY)
                           <= range){
                            // The first match in actor order is taken, not the nearest.
                            bestTarget=tempBadObj;
                            break;
                        }
                    }
                }
                if(bestTarget!=null){
                    // 站到目標靠近自己的一側
                    int sideSign = bestTarget.x>x?-1:1;
                    int standX = bestTarget.x + sideSign*bestTarget.width;
                    chainTo(bestTarget, standX, bestTarget.y);
                }
            }
        }
    }
}
