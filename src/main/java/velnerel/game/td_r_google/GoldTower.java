package velnerel.game.td_r_google;

/**
 * Sets size, attack range 28 and tier 1 for a guard unit.
 */
public final class GoldTower extends GuardUnit {
   public GoldTower() {
      this.width = 33;
      this.height = 27;
      this.attackRange = 28;
      this.tier = 1;
   }
}
