/*
 * Sets up a challenge battle: four rows of values the player lowers or raises, each with a cost, a
 * start button (id 100) and buttons with ids 200 and 999 that become the next screen. onEnter
 * loads the world through BattleScreen.loadGame and reads bounds, start values and tables from
 * resource branches 0 to 4, each passed through CipherUtil.scaled. draw recomputes every row cost
 * into rowCosts and then calls onTick. onTick applies the pending id: even row ids lower a value,
 * odd ones raise it, and 100 pays rowCosts[3] from reward points and fills BattleScreen.statTable.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class UpgradeScreen extends ChildContainer {
   int baseSpeed, maxRank, leftValue, rightValue, rankLevel;
	int[] costTable = new int[10];
  	int[] growthTable = new int[10];
  	int[] leftBase = new int[4];
  	int[] rightBase = new int[4];
	int centerX = GameView.centerX;
	int topY = GameView.centerY - 250;
	int rowSpacing = 67;
	int extraRank = 0;
  	int[] rowCosts = new int[4];
	// Draws the screen
   @Override
   public final void draw(GameCanvas canvas) {
      painter.drawImageAnchored(canvas, 26, 17, this.centerX, this.topY, 17);
      painter.drawImageAnchored(canvas, 26, 1, this.centerX, this.topY + 55, 17);
      painter.drawImage(canvas, 26, 6, this.centerX + 50, this.topY + 50 + 83);
		int rowValue = 0;

      for(int row = 0; row < 4; ++row) {
         painter.drawImage(canvas, 26, row + 18, this.centerX - 250, this.topY + 160 + row * this.rowSpacing);
         int rowY = this.topY + 190 + row * this.rowSpacing;
         switch(row) {
         case 0:
            // The cost is how far the value sits below its maximum times
            // divideIfExact(leftBase[3]), so the top setting costs 0.
            this.rowCosts[0] = (this.leftBase[1] - this.leftValue) * CipherUtil.divideIfExact(this.leftBase[3]);
            rowValue = CipherUtil.divideIfExact(this.leftValue);
            break;
         case 1:
            this.rowCosts[1] = (this.rightBase[1] - this.rightValue) * CipherUtil.divideIfExact(this.rightBase[3]);
            rowValue = CipherUtil.divideIfExact(this.rightValue);
            break;
         case 2:
            // The shift binds after the subtraction, so the cost doubles per level: with
            // divideIfExact(extraRank) at 1, 2 and 3 it is growthTable[3] times 1, 2 and 4, and 0
            // at level 0.
            this.rowCosts[2] = this.extraRank > 0?this.growthTable[3] << CipherUtil.divideIfExact(this.extraRank) - 1:0;
            break;
         default:
            // Same doubling from baseSpeed: baseSpeed 5 at rank 3 gives 20. This row's cost is
            // charged in reward points on start.
            this.rowCosts[3] = this.rankLevel > 0?this.baseSpeed << CipherUtil.divideIfExact(this.rankLevel) - 1:0;
            rowValue = CipherUtil.divideIfExact(this.rankLevel);
         }

         // Row 2 shows its level as image 22 plus divideIfExact(extraRank) instead of digits, so
         // rowValue is not used for it.
         if(row == 2) {
            painter.drawImageAnchored(canvas, 26, 22 + CipherUtil.divideIfExact(this.extraRank), this.centerX - 75, rowY, 3);
         } else {
            textRenderer.drawDigits(canvas, painter.loadImage(26, 8), this.centerX - 75, rowY, 28, 40, rowValue, 3);
     	 	}

         // The value drawDigits returns sets the x of the icon beside the cost; row 3 uses a
         // different icon from rows 0 to 2.
         rowValue = textRenderer.drawDigits(canvas, painter.loadImage(26, 8), this.centerX + 160, rowY, 28, 40, CipherUtil.divideIfExact(this.rowCosts[row]), 3);
         if(row < 3) {
            painter.drawImageAnchored(canvas, 26, 9, rowValue - 5, rowY, 10);
         } else {
            painter.drawImageAnchored(canvas, 26, 7, rowValue - 10, rowY, 10);
         }
      }

      super.draw(canvas);
		// onTick runs after the loop, so a start press is checked against the costs computed this
		// frame.
		this.onTick();
   }

	// Loads the upgrade tables and builds the buttons
   @Override
   final void onEnter() {
      this.clearChildren();
      // World n loads id (n + 1) * 10000; world 0 loads 10000.
      BattleScreen.loadGame((gameData.selectedWorld + 1) * 10000);
      resources.selectBranch(0);
      int readIndex;

      for(readIndex = 0; readIndex < 4; ++readIndex) {
         this.leftBase[readIndex] = CipherUtil.scaled(resources.getValue(readIndex));
      }

      resources.selectBranch(1);

      for(readIndex = 0; readIndex < 4; ++readIndex) {
         this.rightBase[readIndex] = CipherUtil.scaled(resources.getValue(readIndex));
      }

      // By their use in draw and onTick, indexes 0 to 3 hold lower bound, upper bound, start value
      // and cost factor.
      this.leftValue = this.leftBase[2];
      this.rightValue = this.rightBase[2];
      resources.selectBranch(2);

      for(readIndex = 0; readIndex < 4; ++readIndex) {
         this.costTable[readIndex] = CipherUtil.scaled(resources.getValue(readIndex));
      }

      resources.selectBranch(3);
      this.baseSpeed = CipherUtil.scaled(resources.getValue(0));
      this.maxRank = CipherUtil.scaled(resources.getValue(1));
      resources.selectBranch(4);

      for(readIndex = 0; readIndex < 4; ++readIndex) {
         this.growthTable[readIndex] = CipherUtil.scaled(resources.getValue(readIndex));
      }

      int buttonX;
      // The first four buttons lower a row (ids 0, 10, 20, 30); the next four raise it (ids 1, 11,
      // 21, 31).
      for(readIndex = 0; readIndex < 4; ++readIndex) {
         int panelX = this.centerX - 175;
         int buttonY = this.topY + 170 + readIndex * this.rowSpacing;
         GameImage img = painter.loadImage(26, 4);
         BaseScene button = new AnimatedButton(panelX, buttonY, img);
         button.handler = new ClickAction(this, readIndex * 10);
         this.addChild(button);
      }

      for(readIndex = 0; readIndex < 4; ++readIndex) {
         buttonX = this.centerX - 10;
         int buttonY = this.topY + 170 + readIndex * this.rowSpacing;
         GameImage img = painter.loadImage(26, 5);
         BaseScene button = new AnimatedButton(buttonX, buttonY, img);
         button.handler = new ClickAction(this, readIndex * 10 + 1);
         this.addChild(button);
      }

      buttonX = this.centerX - 198;
      int buttonY = this.topY + 430;
      GameImage img = painter.loadImage(26, 2);
      AnimatedButton button = new AnimatedButton(buttonX, buttonY, img);
      button.animateOnPress = 1;
      button.handler = new ClickAction(this, 100);
      this.addChild(button);
      // The second bottom button sits 40 pixels right of the first, so its x follows the first
      // image's width.
      buttonX = button.rectX + button.rectW + 40;
      buttonY = this.topY + 430;
      img = painter.loadImage(26, 3);
      button = new AnimatedButton(buttonX, buttonY, img);
      button.animateOnPress = 1;
      button.handler = new ClickAction(this, 200);
      this.addChild(button);
      buttonX = this.centerX + 195;
      buttonY = this.topY + 50;
      img = painter.loadImage(18, 3);
      button = new AnimatedButton(buttonX, buttonY, img);
      button.handler = new ClickAction(this, 999);
      button.animateOnPress = 1;
      this.addChild(button);
      this.clipChildren = false;
   }

	// Processes the pending button result
   @Override
   public final void onTick() {
      if(this.layer != -1) {
         int step;
         switch(this.layer) {
         case 0:
            // A change happens only while the value is inside its bound; right values move by
            // scaled(100) per press and the others by scaled(1), and extraRank stays between 0 and
            // scaled(3).
            if(this.leftValue > this.leftBase[0]) {
               step = CipherUtil.scaled(1);
               this.leftValue -= step;
            }
            break;
        case 1:
            if(this.leftValue < this.leftBase[1]) {
               step = CipherUtil.scaled(1);
               this.leftValue += step;
            }
            break;
         case 10:
            if(this.rightValue > this.rightBase[0]) {
               step = CipherUtil.scaled(100);
               this.rightValue -= step;
            }
            break;
         case 11:
            if(this.rightValue < this.rightBase[1]) {
               step = CipherUtil.scaled(100);
               this.rightValue += step;
            }
            break;
         case 20:
            if(this.extraRank > 0) {
               step = CipherUtil.scaled(1);
               this.extraRank -= step;
            }
            break;
         case 21:
            if(this.extraRank < CipherUtil.scaled(3)) {
               step = CipherUtil.scaled(1);
               this.extraRank += step;
            }
            break;
         case 30:
            if(this.rankLevel > 0) {
               step = CipherUtil.scaled(1);
               this.rankLevel -= step;
            }
            break;
         case 31:
            if(this.rankLevel < this.maxRank) {
               step = CipherUtil.scaled(1);
               this.rankLevel += step;
            }
            break;
         case 100:
            // The challenge starts with the chosen values: lives, gold, items (bought with reward
            // points), the score rules and the creep hp percent of the chosen rank.
            if(gameData.rewardPoints < this.rowCosts[3]) {
               // Without enough points, the screen switches to 5000 and nothing is deducted or
               // written.
               gameData.nextScreen = 5000;
               break;
            }
            gameData.rewardPoints -= this.rowCosts[3];
            // Values are copied as stored, without divideIfExact.
            int[] table = BattleScreen.statTable;
            table[0] = this.leftValue;
            table[1] = this.rightValue;
            table[2] = this.rankLevel;
            table[3] = this.costTable[0];
            table[4] = this.rowCosts[0];
            table[5] = this.costTable[1];
            table[6] = this.rowCosts[1];
            table[7] = this.rowCosts[2];
            System.arraycopy(this.growthTable, 0, table, 9, 3);
            table[12] = this.extraRank;
            table[13] = this.costTable[2];
            // The profile slot is set to the selected world before createProfile runs, and its
            // amount becomes bestScore.
            gameData.profileSlot = gameData.selectedWorld;
            gameData.bestScore = BattleScreen.createProfile().amount;
            gameData.nextScreen = this.layer;
            break;
         // Any other id (200, 999) is passed on as the next screen.
         default:
            gameData.nextScreen = this.layer;
         }

         this.layer = -1;
      }
   }
}
