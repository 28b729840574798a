/*
 * Sets size, attack range 6 and tier 3 for a guard unit.
 */
package velnerel.game.td_r_google;

public final class SplashTower extends GuardUnit {
   public SplashTower() {
      this.width = 30;
      this.height = 36;
      this.attackRange = 6;
      this.tier = 3;
   }
}
