/*
 * Holds one list row's hit box and the rank screen it belongs to.
 */
package velnerel.game.td_r_google;

final class FriendSlot
{
  int x;
  int y;
  int width;
  int height;
  final FriendRankScreen owner;
  
  FriendSlot(FriendRankScreen owner)
  {
    this.owner = owner;
  }
}
