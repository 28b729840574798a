/*
 * A base tower that only changes frameBase to 5.
 */
package velnerel.game.td_r_google;

final class FastBaseTower extends BaseTower {
   public FastBaseTower() {
      this.frameBase = 5;
   }
}
