package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

/**
 * Level-select screen with a 5x5 grid of level buttons, a close button and a sliding panel showing
 * the selected level's title, subtitle and reward.
 */
public final class RewardScreen extends ChildContainer {
   String title, subtitle;
   final int panelWidth = 320;
   final int layoutStep = 1;
   int reward = 0;
   boolean needsReload = false;
   BaseScene currentLevelSprite = null;
   long startMillis = 0;
   int previousLevel = -1;

   /**
    * Reads the text and reward for the level held in touchState, so touchState must be set before
    * this runs.
    */
   private void loadProgress() {
      fontLoader.loadIndexed(0, 3);
      fontLoader.selectBranch(touchState);
      this.title = fontLoader.readLine();
      this.subtitle = fontLoader.readText();
      this.reward = fontLoader.getValue(0);
   }

	// Draws the screen
   @Override
   public final void draw(GameCanvas canvas) {
      // A new selection only sets a flag; the data is reloaded here on the next frame and the
      // panel's slide-in timer restarts.
      if(this.needsReload) {
         this.loadProgress();
         this.startMillis = System.currentTimeMillis();
         this.needsReload = false;
      }

      painter.drawImage(canvas, 16, 7, 0, 0);

      for(int childIndex1 = 0; childIndex1 < this.children.size(); ++childIndex1) {
         BaseScene childSprite1 = (BaseScene)this.children.get(childIndex1);
         // Modal children, here the close button, are drawn without scroll offset, clipping or the
         // locked-level grey filter.
         if(childSprite1.modal) {
            childSprite1.draw(canvas);
         } else {
            canvas.saveClip();
            int childX = childSprite1.rectX - this.scrollX;
            int childY = childSprite1.rectY - this.scrollY;
            // Locked levels are drawn greyed; the filter is cleared right after so it does not
            // leak into later draws.
            if(!childSprite1.modal && !gameData.hasAchievement(childSprite1.handler.actionId)) {
               canvas.setGrayscale();
            }

            childSprite1.drawAt(canvas, childX, childY);
            canvas.clearColorFilter();
            // Remembers the button of the selected level so the highlight can be drawn over it
            // after the grid.
            if(childSprite1.handler.actionId == this.touchState) {
               this.currentLevelSprite = childSprite1;
            }

            canvas.restoreClip();
         }
      }

      // The highlight is anchored to the centre of the selected button, with the same scroll
      // offset the grid uses.
      if(this.currentLevelSprite != null) {
         painter.drawImageAnchored(canvas, 16, 6, this.currentLevelSprite.rectX - this.scrollX + this.currentLevelSprite.rectW / 2, this.currentLevelSprite.rectY - this.scrollY + this.currentLevelSprite.rectH / 2, 3);
      }

      for(int childIndex1 = 0; childIndex1 < this.children.size(); ++childIndex1) {
         BaseScene childSprite2 = (BaseScene)this.children.get(childIndex1);
         if(!childSprite2.modal && gameData.hasAchievement(childSprite2.handler.actionId)) {
            painter.drawImageAnchored(canvas, 16, 4, childSprite2.rectX + 100 - 30, childSprite2.rectY + 26, 36);
         }
      }

      // childIndex here is the panel's slide offset; the panel and all its text are drawn at
      // designWidth minus it.
      int childIndex = pingPong(500, this.startMillis, 320);
      painter.drawImage(canvas, 10, 104, GameView.designWidth - childIndex, 135);
	 	canvas.setTextColor(0x00ffff00);
      int subtitleY;
      // A title wider than 300 is wrapped and the subtitle is pushed down to match; the 32
      // subtracted is taken back from the wrapped height.
      if(canvas.measureText(this.title) > 300.0F) {
         subtitleY = audio.drawWrappedText(canvas, this.title, GameView.designWidth - childIndex + 20, 220) - 32;
      } else {
         canvas.drawStyledText(this.title, GameView.designWidth - childIndex + 20, 220.0F);
      	subtitleY = 0;
		}

	 	canvas.setTextColor(0x00ffffff);
      int subtitleHeight = audio.drawWrappedText(canvas, this.subtitle, GameView.designWidth - childIndex + 20, subtitleY + 135 + 125);
      canvas.setTextColor(0x00ff0000);
      // The reward line sits just below the wrapped subtitle, using the height drawWrappedText
      // returned.
      canvas.drawStyledText("Reward:" + this.reward, GameView.designWidth - childIndex + 20, (float)(subtitleHeight + (subtitleY + 135 + 125)));
      this.onTick();
   }

	// Touch press handler. Passed event coordinates
   @Override
   public final boolean onPress(int eventX, int eventY) {
      // activeIndex records which child took the press, so the release handler knows which level
      // to select.
      this.activeIndex = -1;
      if(this.contains(eventX, eventY)) {
         for(int childIndex = 0; childIndex < this.children.size(); ++childIndex) {
            BaseScene childSprite = (BaseScene)this.children.get(childIndex);
            if(childSprite.onPress(this.offsetFor(childSprite, eventX, this.scrollX), eventY)) {
               this.activeIndex = childSprite.handler.actionId;
               break;
            }
         }

         // The touch is consumed on both branches, so no touch ever passes to views behind this
         // screen.
         return true;
      } else {
         return true;
      }
   }

	// Touch release handler; selects the pressed level. Passed event coordinates
   @Override
   public final boolean onDrag(int eventX, int eventY) {
      for(int childIndex = 0; childIndex < this.children.size(); ++childIndex) {
         BaseScene childSprite = (BaseScene)this.children.get(childIndex);
         if(childSprite.onDrag(this.offsetFor(childSprite, eventX, this.scrollX), eventY)) {
            if(this.handler != null) {
               this.handler.fire();
            }

            // 999 is the close button; any other button selects the level that was pressed.
            if(childSprite.handler.actionId == 999) {
               this.activeIndex = -1;
            } else {
               // The reload is flagged only when the selection really changed, so tapping the
               // current level again does not restart the slide-in.
               this.previousLevel = this.touchState;
               this.touchState = this.activeIndex;
               if(this.previousLevel != this.touchState) {
                  this.needsReload = true;
               }
            }

            this.activeIndex = -1;
            return true;
         }
      }

      this.activeIndex = -1;
      return true;
   }

	 // Builds the close button and the 5x5 level grid
   @Override
   final void onEnter() {
      this.clearChildren();
      // The close button goes in first and is modal, so it ignores scrolling and greying.
      AnimatedButton s = new AnimatedButton(GameView.designWidth - 88, 15, painter.loadImage(18, 3));
      s.modal = true;
      s.handler = new ClickAction(this, 999);
      s.animateOnPress = 1;
      this.addChild(s);
      GameImage u1 = painter.loadImage(16, 1);
      int sy = 30;

      for(int miniY = 0; miniY < 5; ++miniY) {
         int mx = 20;

         for(int miniX = 0; miniX < 5; ++miniX) {
            // Row-major index from 0 to 24; it is used both as the overlay image frame and as the
            // level id.
            int mpIndex = miniY * 5 + miniX;
            AnimatedButton s2 = new AnimatedButton(mx, sy, u1);
            s2.overlayIcon = painter.loadImage(17, mpIndex);
            s2.handler = new ClickAction(this, mpIndex);
            this.addChild(s2);
            // Cells step by the image size plus a 10 px gap; for example a 100 px wide image gives
            // x = 20, 130, 240, and so on.
            mx = mx + (int)((float)u1.getWidth() + 10.0F);
         }

         sy += (int)((float)u1.getHeight() + 10.0F);
      }

      this.setBounds(0, 0, GameView.designWidth, GameView.designHeight);
      // onEnter always starts on level 0, with previousLevel equal to it so no extra reload is
      // flagged.
      this.touchState = 0;
      this.previousLevel = this.touchState;
      this.startMillis = System.currentTimeMillis();
      this.loadProgress();
   }

	// Processes the pending button result
   @Override
   public final void onTick() {
      if(this.layer != -1) {
         sound.playSound(3, false);
         // Only 900 and 999 change screens; every other result just plays the click sound.
         if(this.layer == 900 || this.layer == 999) {
            gameData.nextScreen = this.layer;
         }

         this.layer = -1;
      }
   }
}
