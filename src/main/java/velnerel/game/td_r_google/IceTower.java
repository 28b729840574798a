/*
 * Sets size, attack range 29 and tier 2 for a guard unit.
 */
package velnerel.game.td_r_google;

public final class IceTower extends GuardUnit {
   public IceTower() {
      this.width = 34;
      this.height = 40;
      this.attackRange = 29;
      this.tier = 2;
   }
}
