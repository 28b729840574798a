/*
 * Sets size, attack range 35 and tier 2 for a walker.
 */
package velnerel.game.td_r_google;

public final class PoisonTower extends Walker {
   public PoisonTower() {
      this.width = 20;
      this.height = 30;
      this.attackRange = 35;
      this.tier = 2;
   }
}
