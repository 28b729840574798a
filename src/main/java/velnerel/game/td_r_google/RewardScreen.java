/*
 * Level-select screen with a 5 by 5 grid of level buttons, a close button and a panel that slides
 * in from the right with the selected level's title, description and reward. touchState holds the
 * selected level, and loadProgress reads its text from resource branch touchState. A press records
 * the child's id in activeIndex; the release copies it into touchState and sets needsReload, and
 * the next draw reloads and replays the slide. Levels without a matching achievement are drawn in
 * grayscale but can still be selected.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class RewardScreen extends ChildContainer {
   String title, subtitle;
   final int panelWidth = 320;
   final int layoutStep = 1;
   int reward = 0;
   boolean needsReload = false;
   BaseScene selectedButton = null;
   long startMillis = 0;
   int previousLevel = -1;

   /**
    * touchState must be set first, since the branch decides which level's title, description and
    * reward are read.
    */
   private void loadProgress() {
      resources.loadIndexed(0, 3);
      resources.selectBranch(touchState);
      this.title = resources.readLine();
      this.subtitle = resources.readText();
      this.reward = resources.getValue(0);
   }

	// Draws the screen
   @Override
   public final void draw(GameCanvas canvas) {
      // The reload is deferred from onDrag to the next frame; resetting startMillis replays the
      // panel slide.
      if(this.needsReload) {
         this.loadProgress();
         this.startMillis = System.currentTimeMillis();
         this.needsReload = false;
      }

      painter.drawImage(canvas, 16, 7, 0, 0);

      for(int i = 0; i < this.children.size(); ++i) {
         BaseScene child = (BaseScene)this.children.get(i);
         // Modal children such as the close button ignore scrolling; the grid is shifted by
         // scrollX/scrollY inside a saved clip.
         if(child.modal) {
            child.draw(canvas);
         } else {
            canvas.saveClip();
            int childX = child.rectX - this.scrollX;
            int childY = child.rectY - this.scrollY;
            if(!child.modal && !gameData.hasAchievement(child.handler.actionId)) {
               canvas.setGrayscale();
            }

            child.drawAt(canvas, childX, childY);
            canvas.clearColorFilter();
            // The child whose id equals touchState is remembered so the selection marker is drawn
            // on it after all children.
            if(child.handler.actionId == this.touchState) {
               this.selectedButton = child;
            }

            canvas.restoreClip();
         }
      }

      if(this.selectedButton != null) {
         painter.drawImageAnchored(canvas, 16, 6, this.selectedButton.rectX - this.scrollX + this.selectedButton.rectW / 2, this.selectedButton.rectY - this.scrollY + this.selectedButton.rectH / 2, 3);
      }

      for(int i = 0; i < this.children.size(); ++i) {
         BaseScene child = (BaseScene)this.children.get(i);
         if(!child.modal && gameData.hasAchievement(child.handler.actionId)) {
            painter.drawImageAnchored(canvas, 16, 4, child.rectX + 100 - 30, child.rectY + 26, 36);
         }
      }

      // The panel and all its text are drawn at designWidth minus the slide offset.
      int slideOffset = pingPong(500, this.startMillis, this.panelWidth);
      painter.drawImage(canvas, 10, 104, GameView.designWidth - slideOffset, 135);
	 	canvas.setTextColor(0x00ffff00);
      int subtitleY;
      // A title wider than 300 pixels is wrapped and pushes the description down: a
      // drawWrappedText return of 96 gives subtitleY 64, so the description starts at 324 instead
      // of 260.
      if(canvas.measureText(this.title) > 300.0F) {
         subtitleY = textRenderer.drawWrappedText(canvas, this.title, GameView.designWidth - slideOffset + 20, 220) - 32;
      } else {
         canvas.drawStyledText(this.title, GameView.designWidth - slideOffset + 20, 220.0F);
      	subtitleY = 0;
		}

	 	canvas.setTextColor(0x00ffffff);
      int subtitleHeight = textRenderer.drawWrappedText(canvas, this.subtitle, GameView.designWidth - slideOffset + 20, subtitleY + 135 + 125);
      canvas.setTextColor(0x00ff0000);
      canvas.drawStyledText("Reward:" + this.reward, GameView.designWidth - slideOffset + 20, subtitleHeight + (subtitleY + 135 + 125));
      this.onTick();
   }

	// Touch press handler. Passed event coordinates
   @Override
   public final boolean onPress(int eventX, int eventY) {
      // Both paths return true, so every press counts as handled; activeIndex ends as the id of
      // the first child that took the press, or -1.
      this.activeIndex = -1;
      if(this.contains(eventX, eventY)) {
         for(int childIndex = 0; childIndex < this.children.size(); ++childIndex) {
            BaseScene childSprite = (BaseScene)this.children.get(childIndex);
            if(childSprite.onPress(this.offsetFor(childSprite, eventX, this.scrollX), eventY)) {
               this.activeIndex = childSprite.handler.actionId;
               break;
            }
         }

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

            // The close button only clears the pending press; a grid button makes the pressed id
            // the new touchState and flags a reload when it changed.
            if(childSprite.handler.actionId == 999) {
               this.activeIndex = -1;
            } else {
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
      AnimatedButton closeButton = new AnimatedButton(GameView.designWidth - 88, 15, painter.loadImage(18, 3));
      closeButton.modal = true;
      closeButton.handler = new ClickAction(this, 999);
      closeButton.animateOnPress = 1;
      this.addChild(closeButton);
      GameImage cellImage = painter.loadImage(16, 1);
      int cellY = 30;

      for(int row = 0; row < 5; ++row) {
         int cellX = 20;

         for(int col = 0; col < 5; ++col) {
            // Level ids run 0 to 24 row by row, and the same id picks the overlay image, the
            // ClickAction id, touchState and the hasAchievement check.
            int level = row * 5 + col;
            AnimatedButton button = new AnimatedButton(cellX, cellY, cellImage);
            button.overlayIcon = painter.loadImage(17, level);
            button.handler = new ClickAction(this, level);
            this.addChild(button);
            // A 100-pixel cell puts columns at 20, 130, 240, 350 and 460.
            cellX = cellX + (int)(cellImage.getWidth() + 10.0F);
         }

         cellY += (int)(cellImage.getHeight() + 10.0F);
      }

      this.setBounds(0, 0, GameView.designWidth, GameView.designHeight);
      // loadProgress is called directly because needsReload is still false here.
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
         // Every button id plays sound 3; only 900 and 999 change the screen, while level ids just
         // clear the pending value.
         if(this.layer == 900 || this.layer == 999) {
            gameData.nextScreen = this.layer;
         }

         this.layer = -1;
      }
   }
}
