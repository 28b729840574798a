/*
 * Unit whose onComplete spawns kind 99 creeps on its path, up to spawnChance per call, while
 * keeping linkCount no higher than maxShots. It then restores savedState.
 */
package velnerel.game.td_r_google;

// ============================================================
// ShooterUnit - 連射單位
// ============================================================
public final class ShooterUnit extends MeleeTower {
    BattleScreen world = null;
    int maxShots = 6;

    public ShooterUnit(BattleScreen world){
        this.world = world;
        width = 32;
        height = 46;
        attackRange = 12;
        hasAbility = true;
        tier = 3;
    }


    // 連射：最多發射 burst 次，累計不超過 maxShots
    @Override
    final void onComplete(){
        resumeTimer();
        for(int i=0; i<spawnChance; i++){
            // With linkCount at 5 and spawnChance 3, one creep is spawned and the loop stops.
            if(maxShots>linkCount){
                world.spawnCreep(99,pathIndex, this, false);
                linkCount++;
            }else{
                break;
            }

        }
        pauseTimer();
        // 回復保存的狀態
        state = savedState;
        resumeTimer();
    }

}
