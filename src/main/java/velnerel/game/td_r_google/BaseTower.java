/*
 * Sets size, attack range 7 and tier 2 for a guard unit.
 */
package velnerel.game.td_r_google;

public class BaseTower extends GuardUnit {
   public BaseTower() {
      this.width = 20;
      this.height = 30;
      this.attackRange = 7;
      this.tier = 2;
   }
}
