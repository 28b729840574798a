/*
 * Sets size, attack range 27 and tier 4 for a guard unit.
 */
package velnerel.game.td_r_google;

public final class MagicTower extends GuardUnit {
   public MagicTower() {
      this.width = 20;
      this.height = 33;
      this.attackRange = 27;
      this.tier = 4;
   }
}
