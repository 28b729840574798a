/*
 * Sets size, attack range 30 and tier 2 for a guard unit.
 */
package velnerel.game.td_r_google;

public final class CannonTower extends GuardUnit {
   public CannonTower() {
      this.width = 20;
      this.height = 26;
      this.attackRange = 30;
      this.tier = 2;
   }
}
