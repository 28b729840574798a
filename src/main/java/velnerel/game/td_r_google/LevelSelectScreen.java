/*
 * Level selection screen built as a container of animated buttons. onEnter rebuilds the child list
 * with a 3x3 stage grid and three extra buttons, each given a ClickAction with this screen and a
 * code. draw paints the background, two counter panels and a reward badge, then the children, and
 * ends by calling onTick. onTick treats a layer value other than -1 as a pending choice: it plays
 * a sound, writes the choice into the shared game data and resets layer.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameView;

public final class LevelSelectScreen extends ChildContainer {
    /**
     * rowY anchors the vertical layout: the stage grid starts 102 below it, and the two right-hand
     * buttons sit at rowY and rowY + 80.
     */
    int leftMargin = 25, rowY = 175 - 60;
    BaseScene target3 = null;

    @Override
    public final void draw(GameCanvas canvas) {
        painter.drawImage(canvas, 18, 4, 0, 0);
        for (int row = 0; row < 2; row++) {
            // panelX is 10 for row 0 and 190 for row 1, and the first panel's icon and digits are
            // shifted a further 10 pixels right.
            int rowShift = row == 0 ? 10 : 0;
            int panelX = row * 180 + 10;
            painter.drawImage(canvas, 18, 9 - row, panelX, 40 - 30);
            painter.drawImage(canvas, 18, 10, panelX + 42 + 1 + rowShift, 30);
            // Row 0 shows gameData.potionCount and row 1 shows rightValue, each passed through
            // CipherUtil.divideIfExact before drawing.
            textRenderer.drawDigits(canvas,
                    painter.loadImage(18, 7), panelX + 42 + 1 + 21 + 1
                            + rowShift, 22, 32, 41, CipherUtil.divideIfExact(row == 0 ? BaseScene.gameData.potionCount
                            : BaseScene.gameData.rightValue), 30, 20);
        }
        textRenderer.drawValueBadge(canvas, null, CipherUtil.divideIfExact(BaseScene.gameData.rewardPoints), GameView.centerX - 50, 5, 20);
        super.draw(canvas);
        // Calling onTick from draw means a pending choice is handled in the same frame in which it
        // is drawn.
        onTick();
    }

    @Override
    final void onEnter() {
        clearChildren();
        AnimatedButton button = new AnimatedButton(
                GameView.designWidth - 88, 15,
                painter.loadImage(18, 3));
        button.handler = new ClickAction(this, 999);
        button.animateOnPress = 1;
        addChild(button);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // i picks the column (x = 87 + 192*i) and j the row (120 apart). For example,
                // stage 5 is i 1, j 2, so it sits at x 279 and rowY + 342 and uses image 18.
                int stage = i * 3 + j;
                AnimatedButton stageButton = new AnimatedButton(i * 192
                        + 87, rowY + 102 + j * 120,
                        painter.loadImage(18, 13 + stage));
                stageButton.handler = new ClickAction(this, stage);
                stageButton.animateOnPress = 1;
                addChild(stageButton);
            }
        }
        AnimatedButton topButton = new AnimatedButton(652, rowY, painter.loadImage(18, 28));
        topButton.handler = new ClickAction(this, 777);
        topButton.animateOnPress = 1;
        addChild(topButton);
        AnimatedButton bottomButton = new AnimatedButton(652, rowY + 80, painter.loadImage(18, 11));
        bottomButton.handler = new ClickAction(this, 9);
        bottomButton.animateOnPress = 1;
        addChild(bottomButton);
        setBounds(0, 0, GameView.designWidth, GameView.designHeight);
        clipChildren = false;
    }

    @Override
    public final void onTick() {
        if (layer != -1) {
            BaseScene.sound.playSound(3, false);
            // Codes below 100 select a level and request step 100. For example, code 4 sets
            // selectedLevel 4 and stepCount 100, while codes 777 and 999 only set stepCount to the
            // code itself.
            if (layer < 100) {
                BaseScene.gameData.selectedLevel = layer;
                BaseScene.gameData.stepCount = 100;
            } else {
                BaseScene.gameData.stepCount = layer;
            }
            // Resetting layer to -1 makes each choice take effect once.
            layer = -1;
        }
    }
}
