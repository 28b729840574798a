/*
 * Implements a touch button drawn either as a filled rounded rectangle with a centered label or as
 * an image with optional overlays, and it can slide into place. onPress marks the button as
 * pressed and claims ChildContainer.dragTarget. On release, onDrag either fires the handler at
 * once or, when animateOnPress is 1, claims ChildContainer.grabbedView and lets drawAt play a 300
 * ms pulse that fires the handler when it ends. While grabbedView is held, no button of this class
 * accepts a new press. draw picks the position and drawAt does all the painting.
 */
package velnerel.game.td_r_google;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.Geometry;

public final class AnimatedButton extends BaseScene {
   /**
    * targetX/targetY are the point a slide starts from; the button travels from there to its own
    * rectX/rectY over slideDuration ms.
    */
   int targetX, targetY, slideDuration;
   long slideStart;
	int currentX;
	int currentY;
	GameImage icon = null;
	GameImage pressedIcon = null;
	GameImage overlayIcon = null;
	GameImage altIcon = null;
	public int fillColor = 0;
	/**
	 * Color as 0xRRGGBB, white by default; the pressed look XORs it and fillColor with 0xFFFFFF to
	 * invert both.
	 */
	public int textColor = 16777215;
	public int outlineColor = 0;
	public String label = "";
	/**
	 * When 1, the handler waits for the end of the press pulse in drawAt instead of firing on
	 * release.
	 */
	int animateOnPress = 0;
	boolean sliding = false;
	boolean hidden = false;
	boolean clipped = false;
	public boolean highlighted = false;
	long pressStartMillis = 0;
	
	
   public AnimatedButton(int buttonX, int buttonY) {
      this.setBounds(buttonX, buttonY, 400, 50);
   }

   public AnimatedButton(int buttonX, int buttonY, int width, int height, int fillColor, int textColor) {
      this.fillColor = fillColor;
      this.textColor = textColor;
      this.setBounds(buttonX, buttonY, width, height);
   }

   public AnimatedButton(int buttonX, int buttonY, GameImage icon) {
      this.setBounds(buttonX, buttonY, (int)icon.getWidth(), (int)icon.getHeight());
      this.icon = icon;
   }

   /**
    * The current position begins at the start point, so the first frame after this call draws
    * there.
    */
   final void startSlide(int targetX, int targetY, int duration) {
      this.sliding = true;
      this.targetX = targetX;
      this.currentX = targetX;
      this.targetY = targetY;
      this.currentY = targetY;
      this.slideStart = System.currentTimeMillis();
      this.slideDuration = duration;
   }

	// Draws the button, sliding it while a slide is running
   @Override
   public final void draw(GameCanvas canvas) {
      if(this.sliding) {
         long elapsed = System.currentTimeMillis() - this.slideStart;
         // Each frame measures the distance from the start point to the bounds and scales it by
         // elapsed/slideDuration; the sign points from the start toward the bounds.
         int dx = Math.abs(this.targetX - this.rectX);
         int dy = Math.abs(this.targetY - this.rectY);
         if(elapsed >= this.slideDuration) {
            elapsed = this.slideDuration;
            this.sliding = false;
         }

         int signX = this.targetX > this.rectX? -1:1;
         int signY = this.targetY <= this.rectY? 1:-1;
         // Example: rectX 100, targetX 500, duration 400 ms gives dx 400 and signX -1, so at 200
         // ms currentX is 300, and at 400 ms elapsed is clamped, currentX is 100 and sliding ends.
         this.currentX = this.targetX + (int)(elapsed * dx / this.slideDuration * signX);
         this.currentY = this.targetY + (int)(elapsed * dy / this.slideDuration * signY);
         this.drawAt(canvas, this.currentX, this.currentY);
      } else {
         this.drawAt(canvas, this.rectX, this.rectY);
      }
   }

	// Draw button at slide onscreen or final position
   @Override
   public final void drawAt(GameCanvas canvas, int buttonX, int buttonY) {
      // A hidden button draws nothing, but onPress does not check hidden, so it still takes
      // touches.
      if(this.enabled && !this.hidden) {
         if(this.clipped) {
            canvas.setGrayscale();
         }

         if(this.paused) {
            if(this.pressedIcon == null) {
               if(this.icon == null) {
                  canvas.fillRoundRect(buttonX, buttonY, this.rectW, this.rectH, 5, this.fillColor ^ 16777215);
                  if(this.label != "") {
                     canvas.setTextColorAndEffect(this.textColor ^ 16777215, -1);
                     canvas.drawAlignedText(this.label, buttonX + this.rectW / 2, buttonY + this.rectH / 2, 3);
                  }
               } else {
                  // A pressed icon without a pressedIcon is drawn at half alpha, and alpha is set
                  // back to 255 so later draws are unaffected.
                  canvas.setAlpha(128);
                  canvas.drawImage(this.icon, buttonX, buttonY);
                  if(this.overlayIcon != null) {
                     GameImage overlay = this.dirty? this.altIcon != null?this.altIcon:this.overlayIcon:this.overlayIcon;
                     canvas.drawImage(overlay, buttonX, buttonY);
                  }
               	canvas.setAlpha(255);
					}
            } else {
               canvas.drawImage(this.pressedIcon, buttonX, buttonY);
            }
         } else if(this.icon == null) {
            canvas.fillRoundRect(buttonX, buttonY, this.rectW, this.rectH, 5, this.fillColor);
            if(this.label != "") {
               canvas.setTextColorAndEffect(this.textColor, -1);
               canvas.drawAlignedText(this.label, buttonX + this.rectW / 2, buttonY + this.rectH / 2, 3);
            }
         } else if(this.dirty) {
            if(this.altIcon == null) {
               // With no altIcon, the dirty state tints the icon with half-transparent black; the
               // filter is removed right after so other images draw normally.
               canvas.imagePaint.setColorFilter(new PorterDuffColorFilter(-2147483648, PorterDuff.Mode.SRC_ATOP));
            }

            canvas.drawImage(this.icon, buttonX, buttonY);
            if(this.overlayIcon != null) {
               GameImage overlay = this.altIcon != null?this.altIcon:this.overlayIcon;
               canvas.drawImage(overlay, buttonX, buttonY);
            }

            canvas.imagePaint.setColorFilter(null);
         } else if(this.animateOnPress == 0) {
            canvas.drawImage(this.icon, buttonX, buttonY);
            if(this.overlayIcon != null) {
               canvas.drawImage(this.overlayIcon, buttonX, buttonY);
            }
         } else {
            long pressElapsed = System.currentTimeMillis() - this.pressStartMillis;
            if(pressElapsed > 300L) {
               pressElapsed = 300L;
            }

            // Press animation: scale swells up to 10% and back over 300 ms
            double scale = (Geometry.headingCos(180L * pressElapsed / 300L) * 10.0D + 100.0D) / 100.0D;
            // When the pulse ends, the width changed by setWidth is restored to the bitmap width.
            // Only the button holding grabbedView then releases it and fires the handler, so it
            // fires once.
            if(pressElapsed == 300L) {
               this.icon.setWidth(this.icon.bitmap.getWidth());
               canvas.drawImage(this.icon, buttonX, buttonY);
               if(ChildContainer.grabbedView == this) {
                  ChildContainer.grabbedView = null;
                  if(this.handler != null) {
                     this.handler.fire();
                  }
               }
            } else {
               // During the pulse the icon is drawn centered on the button, so it grows around its
               // middle.
               this.icon.setWidth((int)(this.icon.bitmap.getWidth() * scale));
               this.icon.drawAligned(canvas, buttonX + this.icon.bitmap.getWidth() / 2, buttonY + this.icon.bitmap.getHeight() / 2, 3);
            }

            if(this.overlayIcon != null) {
               canvas.drawImage(this.overlayIcon, buttonX, buttonY);
            }
         }

			canvas.clearColorFilter();
      }
   }

	// Touch press handler. Passed event coordinates
   @Override
   public final boolean onPress(int touchX, int touchY) {
      boolean handled = false;
      // A press counts only when no animated press is pending, the button is neither dirty nor
      // sliding, and the point lies inside the bounds.
      if(this.enabled && ChildContainer.grabbedView == null && !this.dirty && !this.sliding && this.contains(touchX, touchY)) {
         this.paused = true;
         ChildContainer.dragTarget = this;
         handled = true;
      }

      return handled;
   }

	// Touch release handler; fires the handler when released over the pressed button
   @Override
   public final boolean onDrag(int touchX, int touchY) {
      boolean handled = false;
      // paused is cleared on every release, even outside the button, so the pressed look never
      // sticks.
      this.paused = false;
      if(ChildContainer.grabbedView == null && ChildContainer.dragTarget == this && this.contains(touchX, touchY)) {
         if(!this.enabled) {
            ChildContainer.dragTarget = null;
         } else {
            if(this.animateOnPress == 1) {
               ChildContainer.grabbedView = this;
               this.pressStartMillis = System.currentTimeMillis();
            } else if(this.handler != null) {
               this.handler.fire();
            }

            ChildContainer.dragTarget = null;
            handled = true;
         }
      }

      return handled;
   }
}
