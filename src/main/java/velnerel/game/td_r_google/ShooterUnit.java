package velnerel.game.td_r_google;

// ============================================================
// ShooterUnit - 連射單位
// ============================================================
public final class ShooterUnit extends MeleeTower {
    BattleScreen world = null;
    int maxShots = 6;

    public ShooterUnit(BattleScreen trs){
        world = trs;
        width = 32;
        height = 46;
        radius = 12;
        skillEnabled = true;
        tier = 3;
    }


    // 連射：最多發射 burst 次，累計不超過 maxShots
    @Override
    final void onComplete(){
        resumeTimer();
        int tx = x;
        int ty = y;
        for(int i=0; i<burst; i++){
            if(maxShots>shotsFired){
                world.spawn(99,eventId, this, false);
                shotsFired++;
            }else{
                break;
            }

        }
        pauseTimer();
        // 回復保存的狀態
        state = nextState;
        resumeTimer();
    }

}
