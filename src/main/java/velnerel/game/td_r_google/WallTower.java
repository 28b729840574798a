/*
 * A guard unit that only sets attack range 32.
 */
package velnerel.game.td_r_google;

public final class WallTower extends GuardUnit {
   public WallTower() {
      this.attackRange = 32;
   }
}
