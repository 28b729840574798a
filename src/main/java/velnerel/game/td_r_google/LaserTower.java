/*
 * Sets size, attack range 34 and tier 2 for a guard unit.
 */
package velnerel.game.td_r_google;

public final class LaserTower extends GuardUnit {
   public LaserTower() {
      this.width = 20;
      this.height = 30;
      this.attackRange = 34;
      this.tier = 2;
   }
}
