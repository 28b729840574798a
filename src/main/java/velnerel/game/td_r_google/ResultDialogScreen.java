/*
 * Shows a result dialog in three phases driven by draw. The first call only records startTime. The
 * next calls widen the dialog image for 500 ms, then add the text view and OK button, and phase 2
 * draws the finished dialog each frame. resultType 2 selects a different text set and icon sheet,
 * and onTick forwards any clicked id to gameData.nextScreen.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class ResultDialogScreen extends ChildContainer {
    int resultType = 0;
    int unusedFlag = 0;
    long startTime;
    int phase = 0; // 0=init 1=expand 2=shown

    @Override
    public final void draw(GameCanvas canvas) {
        switch (phase) {
        case 0:
            startTime = System.currentTimeMillis();
            phase = 1;
            break;
        case 1: {
            GameImage dialog = painter.loadImage(12, 0); {
                int maxWidth = dialog.bitmap.getWidth();
                int width = pingPong(300, startTime, maxWidth);
                // Width follows pingPong over 300 ms but is held at half the bitmap width or more,
                // the same opening effect as the stage grid popup.
                if (width < maxWidth / 2) { width = maxWidth / 2; }
                dialog.setWidth(width);
                dialog.drawAligned(canvas, GameView.centerX, GameView.centerY, 3);}

            if (System.currentTimeMillis() - startTime > 500L) {
                canvas.setTextEffect(-1);
                if (resultType == 2) {
                    resources.loadIndexed(0, 12);
                } else {
                    resources.loadIndexed(0, 11);
				}

			RichTextView result = new RichTextView(resources, gameData.unlockedIndex,
					GameView.centerX + 10, GameView.centerY - 100, 240, 240);
				result.showHint = true;

                result.scrollBar.barColor = 0;

                addChild(result);

                BaseScene okBtn = new AnimatedButton(GameView.centerX + 100, GameView.centerY + 155,
						painter.loadImage(12, 1));
                // Id 999 reaches onTick and becomes the next screen.
                okBtn.handler = new ClickAction(this, 999);
                addChild(okBtn);

                phase = 2;
            }
            break;
        }
        case 2:
            painter.drawImageAnchored(canvas, 12, 0, GameView.centerX, GameView.centerY, 3);
            // The title image is picked by resultType plus 15, and the icon by
            // gameData.unlockedIndex, offset by 3 when it comes from sheet 12.
            painter.drawImageAnchored(canvas, 12, resultType + 15, GameView.centerX, GameView.centerY - 140, 3);
            if (resultType == 2) {
                painter.drawImageAnchored(canvas, 21, gameData.unlockedIndex, GameView.centerX - 125, GameView.centerY + 10, 3);
            } else {
                painter.drawImageAnchored(canvas, 12, gameData.unlockedIndex + 3, GameView.centerX - 125, GameView.centerY + 10, 3);
            }
            super.draw(canvas);
            onTick();
            break;
        default:
            break;
        }
    }

    @Override
    final void onEnter() {
        clearChildren();
    }

    @Override
    public final void onTick() {
        if (layer != -1) {
            gameData.nextScreen = layer;
            layer = -1;
        }
    }
}
