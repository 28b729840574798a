/*
 * Sets size, attack range 10 and tier 3 for a guard unit.
 */
package velnerel.game.td_r_google;

public final class BombTower extends GuardUnit {
   public BombTower() {
      this.width = 30;
      this.height = 48;
      this.attackRange = 10;
      this.tier = 3;
   }
}
