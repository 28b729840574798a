/*
 * Holds a list of child scenes and passes drawing and pointer input on to them. Drawing walks the
 * children from index 0 upward, so later children paint over earlier ones. Press, release and drag
 * walk from the last index down, so the topmost child gets the first chance, and the first child
 * that returns true ends the search. The static grabbedView and dragTarget are shared by every
 * instance; Slider stores itself in dragTarget on a press and clears it on a drag.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

public class ChildContainer
  extends BaseScene
{
  static Object grabbedView = null;
  static Object dragTarget = null;
  int scrollX;
  int scrollY;
  int lastIndex = 0;
  boolean clipChildren = true;
  
  /**
   * Modal scenes ignore the parent offset: a value of 30 with an offset of -50 gives 30 for a
   * modal scene and -20 for any other.
   */
  static int offsetFor(BaseScene scene, int value, int offset)
  {
    if (scene.modal) {
      offset = 0;
    }
    return value + offset;
  }
  
  public final void applyScroll(ScrollPanel scrollPanel)
  {
    if (scrollPanel != null)
    {
      // A horizontal panel's offset goes into scrollX and a vertical one's into scrollY; draw
      // applies both negated.
      if (scrollPanel.horizontal)
      {
        this.scrollX = scrollPanel.offset;
        return;
      }
      this.scrollY = scrollPanel.offset;
    }
  }
  
  @Override
  public void draw(GameCanvas canvas)
  {
    drawAt(canvas, -this.scrollX, -this.scrollY);
  }
  
  @Override
  public void drawAt(GameCanvas canvas, int x, int y)
  {
    int i = 0;
    while (i < this.children.size())
    {
      BaseScene child = this.children.get(i);
      // a modal child is drawn without the offset; later children keep it
      int childX = offsetFor(child, child.rectX, x);
      int childY = offsetFor(child, child.rectY, y);
      if (this.clipChildren)
      {
        // The clip is saved before and restored after each child's draw, so one child's clip
        // rectangle does not limit the next child.
        canvas.saveClip();
        canvas.setClipRect(childX, childY, child.rectW, child.rectH);
        child.drawAt(canvas, childX, childY);
        canvas.restoreClip();
      }
      else
      {
        child.draw(canvas);
      }
      i += 1;
    }
  }
  
  @Override
  public boolean onPress(int x, int y)
  {
    this.activeIndex = -1;
    int i = this.children.size() - 1;
    while (i >= 0)
    {
      if (this.children.get(i).onPress(x, y)) {
        return true;
      }
      i -= 1;
    }
    return false;
  }
  
  final BaseScene getChild(int index)
  {
    return this.children.get(index);
  }
  
  @Override
  public boolean onRelease(int x, int y)
  {
    int i = this.children.size() - 1;
    while (i >= 0)
    {
      if (this.children.get(i).onRelease(x, y)) {
        return true;
      }
      i -= 1;
    }
    return false;
  }
  
  /**
   * Matches on frameCounter, not on list position, and returns the first match or null;
   * RichTextView finds its link buttons and the 999 end marker this way.
   */
  protected final BaseScene findChildById(int id)
  {
    int i = 0;
    while (i < this.children.size())
    {
      if (id == this.children.get(i).frameCounter) {
        return this.children.get(i);
      }
      i += 1;
    }
    return null;
  }
  
  @Override
  public boolean onDrag(int x, int y)
  {
    int i = this.children.size() - 1;
    while (i >= 0)
    {
      if (this.children.get(i).onDrag(x, y)) {
        return true;
      }
      i -= 1;
    }
    return false;
  }
}
