/*
 * Sets size, attack range 31 and tier 1 for a guard unit.
 */
package velnerel.game.td_r_google;

public final class SniperTower extends GuardUnit {
   public SniperTower() {
      this.width = 20;
      this.height = 35;
      this.attackRange = 31;
      this.tier = 1;
   }
}
