/*
 * Draws a horizontal slider: a background image, a fill image clipped to percent of the
 * background's width, and a thumb centred at the fill's edge. draw computes fillX and fillY, which
 * contains uses to hit-test the thumb, so hit-testing follows the last draw. A press on the thumb
 * stores the slider in ChildContainer.dragTarget; the next drag or release then sets percent from
 * x, and a drag also fires the handler and clears the target. A non-null grabbedView blocks
 * presses and drags.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;

public final class Slider
  extends BaseScene
{
  int percent = 100;
  GameImage background;
  GameImage fill;
  int fillX = 0;
  int fillY = 0;
  GameImage thumb;
  
  public Slider(GameImage fill, GameImage background, GameImage thumb, int percent)
  {
    this.background = background;
    this.fill = fill;
    this.thumb = thumb;
    this.percent = percent;
  }
  
  /**
   * Clamps x to the track and maps it to 0 to 100: with rectX 50 and rectW 200, an x of 150 gives
   * 50.
   */
  private void setValueFromX(int x)
  {
    if (x < this.rectX) {
      x = this.rectX;
    } else if (x > this.rectX + this.rectW) {
      x = this.rectX + this.rectW;
    }
    this.percent = ((this.rectW - (this.rectX + this.rectW - x)) * 100 / this.rectW);
  }
  
  @Override
  public final void draw(GameCanvas canvas)
  {
    // Uses the background image's width rather than rectW: 120 px at 25 percent gives 30.
    int fillWidth = (int)this.background.getWidth() * this.percent / 100;
    this.fillX = (this.rectX + fillWidth);
    this.fillY = (this.rectY + (int)this.background.getHeight() / 2);
    canvas.drawImage(this.background, this.rectX, this.rectY);
    canvas.saveClip();
    canvas.setClipRect(this.rectX, this.rectY, fillWidth, (int)this.background.getHeight());
    canvas.drawImage(this.fill, this.rectX, this.rectY);
    canvas.restoreClip();
    canvas.drawImageAligned(this.thumb, this.fillX, this.fillY, 3);
  }
  
  @Override
  public final boolean onPress(int x, int y)
  {
    if ((ChildContainer.grabbedView == null) && (!this.dirty) && (contains(x, y)))
    {
      ChildContainer.dragTarget = this;
      return true;
    }
    return false;
  }
  
  @Override
  public final boolean onRelease(int x, int y)
  {
    if (ChildContainer.dragTarget == this) {
      setValueFromX(x);
    }
    return false;
  }
  
  @Override
  public final boolean onDrag(int x, int y)
  {
    if ((ChildContainer.grabbedView == null) && (ChildContainer.dragTarget == this))
    {
      setValueFromX(x);
      if (this.handler != null) {
        this.handler.fire();
      }
      ChildContainer.dragTarget = null;
      return true;
    }
    return false;
  }
  
  @Override
  public final boolean contains(int x, int y)
  {
    int left = this.fillX - (int)this.thumb.getWidth() / 2;
    int top = this.fillY - (int)this.thumb.getHeight() / 2;
    return (x >= left) && (x < left + this.thumb.getWidth()) && (y >= top) && (y < top + this.thumb.getHeight());
  }
}
