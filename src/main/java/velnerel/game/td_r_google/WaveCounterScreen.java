/*
 * A result screen that advances phase inside draw, timed from phaseStart. Phase 0 starts the
 * clock, and phase 1 grows the panel for about 500 ms and then adds two buttons. It then moves to
 * phase 10 when BattleScreen.hasBonus is set, or to phase 2, which waits 100 ms before counting in
 * phase 3. Phases 2, 3 and 10 draw the children and the stage reward counter and call onTick,
 * which turns a pressed button's id, 10 or 11, into gameData.nextScreen.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

/**
 * Result screen that pops up a panel, then either shows a bonus state or fills up to three slots,
 * one per point of the battle's result rank.
 */
public final class WaveCounterScreen extends ChildContainer {
   long phaseStart;
   int shownCount = 0;
   int lastShownCount = -1;
   int phase = 0;
	
   /**
    * The digits are placed 250 pixels right of the counter background's corner.
    */
   static void drawCounter(GameCanvas canvas, int topX, int topY, int value) {
      painter.drawImage(canvas, 11, 6, topX, topY);
      textRenderer.drawDigits(canvas, painter.loadImage(11, 8), topX + 250, topY + 2, 35, 44, value, 20);
   }

   static void drawStatus(GameCanvas canvas, int topX, int topY) {
      drawCounter(canvas, topX, topY, gameData.stageReward);
   }

	// Draws the screen for the current phase
   @Override
   public final void draw(GameCanvas canvas) {
	 	switch(this.phase) {
      case 0:
         // Phase 0 only starts the clock, so nothing is drawn on this frame.
         this.phaseStart = System.currentTimeMillis();
         this.phase = 1;
         break;
      case 1:
        GameImage panel = painter.loadImage(11, 0);
         int width = panel.bitmap.getWidth();
         int pulsedWidth = pingPong(300, this.phaseStart, width);
         // The width follows pingPong but never drops below half the bitmap width.
         panel.setWidth(pulsedWidth < width / 2?width / 2:pulsedWidth);
         panel.drawAligned(canvas, GameView.centerX, GameView.centerY, 3);
			long elapsed = System.currentTimeMillis() - this.phaseStart;
			// The buttons are created once, on the frame that leaves phase 1, and appear only
			// later because phase 1 never draws the children.
			if(elapsed > 500L) {
				// Create the two buttons
				for(int i = 0; i < 2; ++i) {
					AnimatedButton btn = new AnimatedButton(GameView.centerX - 180 + i * 230, GameView.centerY + 120, painter.loadImage(11, i + 3));
					btn.handler = new ClickAction(this, i + 10);
					this.addChild(btn);
				}

				this.phaseStart = System.currentTimeMillis();
				if(BattleScreen.hasBonus) {
					this.phase = 10;
					sound.playSound(33, false);
				} else {
					this.phase = 2;
				}
			}
			break;
		case 2:
         if(System.currentTimeMillis() - this.phaseStart > 100L) {
            this.phase = 3;
            this.phaseStart = System.currentTimeMillis();
         }

         painter.drawImageAnchored(canvas, 11, 0, GameView.centerX, GameView.centerY, 3);
         painter.drawImageAnchored(canvas, 11, 12, GameView.centerX, GameView.centerY - 160, 17);

			// Draw the three slots
         for(int slot = 0; slot < 3; ++slot) {
            painter.drawImageAnchored(canvas, 11, 2, slot * 120 + (GameView.centerX - 120), GameView.centerY, 3);
         }

         super.draw(canvas);
			drawStatus(canvas, GameView.centerX - 150, GameView.centerY + 65);
         this.onTick();
         break;
      case 3:
         int labelX = GameView.centerX - 120;
         int labelY = GameView.centerY;
         painter.drawImageAnchored(canvas, 11, 0, GameView.centerX, GameView.centerY, 3);
         painter.drawImageAnchored(canvas, 11, 12, GameView.centerX, GameView.centerY - 160, 17);

			// Draw the three slots
			for(int i = 0; i < 3; ++i) {
				painter.drawImageAnchored(canvas, 11, 2, labelX + i * 120, labelY, 3);
			}

         elapsed = System.currentTimeMillis() - this.phaseStart;

         int rank = gameData.battle.resultRank;
         // Every 300 ms one more slot is counted, capped at the result rank; slots beyond 3 are never
         // drawn.
         if(elapsed > 300L) {
            // With rank 2 the count goes 0, 1, 2 at 300 ms steps and then stays at 2, because the
            // cap undoes further increments.
            ++this.shownCount;
            if(this.shownCount > rank) {
               this.shownCount = rank;
            }

            this.phaseStart = System.currentTimeMillis();
         } else if(this.shownCount < rank) {
            // The slot being counted animates with a framed draw for the first 200 ms, then the
            // full image, over which overlay 9, 10 or 11 is drawn for elapsed 0–99, 100–199 and
            // 200–299 ms.
            int frameIndex = (int)(elapsed / 100L);
            if(elapsed < 200L) {
               painter.drawImageFrame(canvas, 11, 1, labelX + this.shownCount * 120, labelY, 180, 160, 3);
            } else {
               painter.drawImageAnchored(canvas, 11, 1, labelX + this.shownCount * 120, labelY, 3);
            }

            painter.drawImageAnchored(canvas, 11, frameIndex + 9, labelX + this.shownCount * 120, GameView.centerY, 3);
         }

			// Fill the slots counted so far
         for(int i = 0; i < 3; ++i) {
            if(this.shownCount > i) {
               painter.drawImageAnchored(canvas, 11, 1, labelX + i * 120, labelY, 3);
            }
         }

         super.draw(canvas);
			drawStatus(canvas, GameView.centerX - 150, GameView.centerY + 65);
         // With rank 2, sound 22 plays on entering phase 3 (count 0 differs from the initial -1)
         // and sound 23 at count 1, with none at 2.
         if(this.shownCount != this.lastShownCount && this.shownCount < rank) {
            sound.playSound(this.shownCount + 22, false);
         }

         this.lastShownCount = this.shownCount;
         this.onTick();
         break;
      case 10:
         painter.drawImageAnchored(canvas, 11, 0, GameView.centerX, GameView.centerY, 3);
         painter.drawImageAnchored(canvas, 11, 15, GameView.centerX, GameView.centerY - 160, 17);
         super.draw(canvas);
			drawStatus(canvas, GameView.centerX - 150, GameView.centerY + 65);
         this.onTick();
      }
   }
	
   @Override
   final void onEnter() {
		// Delete the buttons we created previously, if any
      this.clearChildren();
   }

	// Processes the pending button result
   @Override
   public final void onTick() {
      if(this.layer != -1) {
         // The id is passed on unchanged, so buttons 10 and 11 lead to screens 10 and 11.
         gameData.nextScreen = this.layer;
         this.layer = -1;
      }
   }
}
