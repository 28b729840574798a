/*
 * Summoned fighter whose behaviour runs inside draw, called once per frame, as a state machine.
 * States 0 and 1 walk, 2 is ranged attack, 4 is melee, 6 is idle, and 9 plays the exit clip before
 * state 10 removes it. findTarget is used by several states. It acts only while the unit stands
 * inside its owner tower's range, and either chains to the current target or picks an enemy near
 * the unit's rally slot. The owner's hasUpgrade value switches between direct hits and homing
 * shots, and selects the block of animation clips. On exit the time is recorded in the owning
 * SummonTower's lastSpawn slot.
 */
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
    /**
     * extraDamage and baseDamage are filled from status totals in loadAnimation, and only their
     * sum is used, as the damage of an upgraded homing shot.
     */
    int extraDamage=0;
    int baseDamage=0;

    public AttackerUnit(Tower owner, BattleScreen battle) {
        super(owner,battle);
    }

    @Override
    final void loadAnimation() {
        try{
            if (image != null) {
                    image = null;
            }
            image = new AnimationPlayer();
            image.setAnimSet(BaseScene.animationCache.getAnimation(26));
            image.playIfChanged(0, animSpeed);
        }catch(Exception e){}
        // With animStep 5, the upgraded clips start at index 5.
        animStep = 5;
        // These status totals add to the armour and range already set, so the doubled range used
        // for ranged engagement grows twice as fast.
        armorPhys += BaseScene.gameData.getStatus(4062).getTotal();
        attackRange += BaseScene.gameData.getStatus(4063).getTotal();
        baseDamage = BaseScene.gameData.getStatus(4081).getTotal();
        extraDamage = BaseScene.gameData.getStatus(4091).getTotal();
    }

    @Override
    final void draw(GameCanvas g){
        switch(state){
            // Case 0 has no break, so it searches for a target and then walks exactly like state
            // 1.
            case 0:
                findTarget();
            case 1:
                flipped = gridPos[0] > posX;
                if(advancePath()){
                    // Arrival from state 1 goes straight to melee (4). Arrival from state 0 goes
                    // to idle (6), unless findTarget has already changed the state.
                    state = state==1 ? 4 : 6;
                }
                // Clip index is hasUpgrade*animStep+offset: the walk clip is 1 without the upgrade
                // and 6 with it.
                image.playIfChanged(ownerView.hasUpgrade*animStep+1, animSpeed);
                break;
            case 2: // 遠程攻擊
                findTarget();
                // With no target, flipped becomes false.
                flipped = target!=null && target.posX < posX;
                // 目標離開兩倍射程或死亡時放棄
                if(state == 2 && target != null
                   && Geometry.distance(target.posX, target.posY, posX, posY) <= attackRange*2
                   && target.state <= 4){
                    image.playIfChanged(ownerView.hasUpgrade*animStep+2, animSpeed*2);
                    // 第 1 幀為攻擊判定
                    if(image.frameIndex == 1){
                        // fired latches once frame 1 has been handled and is cleared on any other
                        // frame, so one attack cycle hits or fires only once, even if frame 1 is
                        // drawn several times.
                        if(!fired){
                            if(target != null){
                                if(ownerView.hasUpgrade==0){
                                    // 在目標位置產生效果並直接攻擊
                                    battle.spawnEffect(target.posX + (BaseScene.mainScreen.randomOffset()),
                                             target.posY - target.height/2 + (BaseScene.mainScreen.randomOffset()),
                                             5,150);
                                    // hitBy returning true clears the target and sends the
                                    // unit to idle.
                                    if(target.hitBy(this)){
                                        target=null;
                                        state = 6;
                                    }
                                    BaseScene.sound.playSound(30,false);
                                } else if(ownerView.hasUpgrade==1){
                                    // 發射追蹤彈
                                    target.resetClock();
                                    HomingShot missile = new HomingShot(battle,
                                        posX, posY-height/2, target);
                                    // The shot carries the damage summed from the two status
                                    // totals.
                                    missile.enter(ownerView, baseDamage + extraDamage);
                                    missile.z = 6;
                                    missile.y = 10000;
                                    // A shot whose state is not 1 after enter is never added to
                                    // the battle, and no sound plays.
                                    if(missile.state == 1){
                                        battle.addEntry(missile);
                                        BaseScene.sound.playSound(29,false);
                                    }
                                }
                            }
                            fired = true;
                        }
                    }else{
                        fired = false;
                    }
                }else{
                    // Reached when the target is missing, dead (state above 4) or farther than
                    // twice attackRange. The unit drops it and heads back.
                    target=null;
                    retargetHome();
                }
                break;
            case 4:
                // 近戰攻擊
                if(target==null){
                    retargetHome();
                }else{
                    // 目標在左側時翻轉水平
                    if(target.posX<posX)flipped = true;
                    else flipped = false;
                    // A living target is forced to fight this unit by pointing its target here and
                    // setting it to melee state 4.
                    if(target.state<=4){
                        target.target = this;
                        target.state=4;
                    }else{// 目標已死亡
                        target=null;
                    }
                    findTarget();
                    image.playIfChanged(ownerView.hasUpgrade*animStep+4, animSpeed);
                    fireAt(1, true);
                }
                break;
            case 6: // 待機
                flipped = gridPos[0] > posX;
                findTarget();
                image.playIfChanged(ownerView.hasUpgrade*animStep, animSpeed);
                {
                    // 搜尋兩倍射程內可攻擊的敵人，轉入遠程攻擊
                    if(state == 6){
                        // The first matching enemy in list order is taken, not the nearest one.
                        // Only actors with z 3 are treated as Creeps.
                        for(int i=0;i<battle.actors.size();i++){
                            TimedSprite actor = (TimedSprite)battle.actors.get(i);
                            if(actor.z != 3) continue;
                            Creep enemy = (Creep)actor;
                            if(Geometry.distance(enemy.posX,enemy.posY,posX,posY)
                               < (attackRange * 2)
                               && enemy.state <= 4
                               && (enemy.kind != 777
                                   || (enemy.kind == 777 && enemy.marked))){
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
                image.playIfChanged(ownerView.hasUpgrade*animStep+3, animSpeed);
                // Turning looping off makes wrapped mark the end of the exit clip.
                image.looping = false;
                if(image.wrapped){
                    if(target!=null && target.state<=4)
                        target.target=null;
                    target=null;
                    ((SummonTower)ownerView).lastSpawn[typeId] = GameClock.elapsedTime();
                    state = 10;
                    // Returning here skips drawing on the frame the unit is removed.
                    return;
                }
                break;
        }
        if(flipped){
            image.drawTinted(g, posX, posY);
        }else{
            image.draw(g, posX, posY);
        }
        // The health bar and regeneration run for every state that reaches this point, after the
        // sprite is drawn.
        drawBar(g, 32768);
        regenerateIfDue();
        y = posY;

    }

    // 在塔的範圍內時：追擊現有目標，否則在所屬集合位置附近找敵人並移動到其身旁
    @Override
    final void findTarget(){
        // Outside the owner's range the current target and movement are left untouched.
        if(ownerView == null || Geometry.distance(ownerView.pivotX,ownerView.pivotY,posX,posY)>ownerView.range){
            return;
        }else{
            // In every state except ranged, an existing target is followed through chainFrom. In
            // state 2, or with no target, a new search is made.
            if(state!=2 && target != null){
                chainFrom(target);
            }else{
                // slotOffsets holds x,y pairs per slot (typeId). The search is centred on this unit's
                // slot, not on its current position.
                int slotX = ownerView.rallyX + SummonTower.slotOffsets[typeId*2];
                int slotY = ownerView.rallyY + SummonTower.slotOffsets[typeId*2+1];
                Creep bestTarget=null;
                for(int i=0;i<battle.actors.size();i++){
                    TimedSprite actor = (TimedSprite)battle.actors.get(i);
                    if (actor.z==3) {
                        Creep enemy = (Creep)actor;
                        // Unlike the idle scan in draw, this search also requires kind below 200
                        // and uses plain attackRange around the slot.
                        if(enemy.state<=4 && enemy.kind<200 &&
                           Geometry.distance(enemy.posX,enemy.posY,slotX,slotY)
                           <= attackRange){
                            bestTarget=enemy;
                            break;
                        }
                    }
                }
                if(bestTarget!=null){
                    // 站到目標靠近自己的一側
                    int sideSign = bestTarget.posX>posX?-1:1;
                    int standX = bestTarget.posX + sideSign*bestTarget.width;
                    chainTo(bestTarget, standX, bestTarget.posY);
                }
            }
        }
    }
}
