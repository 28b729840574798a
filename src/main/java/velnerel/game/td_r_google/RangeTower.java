/*
 * A soldier unit with frameBase 6 and attack range 38.
 */
package velnerel.game.td_r_google;

public final class RangeTower extends SoldierUnit {
   public RangeTower(BattleScreen battle) {
      super(battle);
      this.frameBase = 6;
      this.attackRange = 38;
   }
}
