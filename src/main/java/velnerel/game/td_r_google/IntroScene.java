/*
 * Shows a timed sequence driven entirely from draw, using phase as a small state machine. Phase 0
 * records the start time. Phase 1 animates an image and, after 500 ms, adds two buttons whose
 * ClickActions carry ids 10 and 20. Phase 2 draws five score parts, the total and the children.
 * The ids reach setLayer; onTick, called at the end of each phase-2 draw, copies any layer other
 * than -1 into gameData.nextScreen and then resets it to -1.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class IntroScene extends ChildContainer {
    long startTimeMs;
    int introState;
    int pendingIndex;
    int phase;
    
    public IntroScene() {
        this.introState = 0;
        this.pendingIndex = -1;
        this.phase = 0;
    }
    
    @Override
    public final void draw(GameCanvas canvas) {
        switch (this.phase) {
            case 0: {
                this.startTimeMs = System.currentTimeMillis();
                this.phase = 1;
                break;
            }
            case 1: {
                GameImage logoImage = IntroScene.painter.loadImage(26, 10);
                final int imageW = logoImage.bitmap.getWidth();
                // The animated width is kept at no less than half the bitmap width, so the image
                // never shrinks below half size; for example, a 400 px image is drawn between 200
                // and 400 px wide.
                final int animW = this.pingPong(300, this.startTimeMs, imageW);
                logoImage.setWidth(animW < imageW / 2 ? (imageW / 2) : animW);
                logoImage.drawAligned(canvas, GameView.centerX, GameView.centerY, 3);
                // The buttons are added only once, because switching to phase 2 means this branch
                // never runs again.
                if (System.currentTimeMillis() - this.startTimeMs > 500L) {
                    AnimatedButton leftButton = new AnimatedButton(GameView.centerX - 220, GameView.centerY + 202, IntroScene.painter.loadImage(12, 1));
                    leftButton.animateOnPress = 1;
                    leftButton.handler = new ClickAction(this, 10);
                    this.addChild(leftButton);
                    AnimatedButton rightButton = new AnimatedButton(GameView.centerX - 60, GameView.centerY + 202, IntroScene.painter.loadImage(26, 31));
                    rightButton.animateOnPress = 1;
                    rightButton.handler = new ClickAction(this, 20);
                    this.addChild(rightButton);
                    this.startTimeMs = System.currentTimeMillis();
                    this.phase = 2;
                }
                break;
            }
            case 2: {
                IntroScene.painter.drawImageAnchored(canvas, 26, 10, GameView.centerX, GameView.centerY, 3);
                canvas.setFillColor(0);
                // The parts sit in rows 47 px apart, starting 125 px above centre, so five rows
                // span offsets 0 to 188.
                for (int k = 0; k < 5; ++k) {
                    TextRenderer.drawDigits(canvas, IntroScene.painter.loadImage(26, 11), GameView.centerX + 210, GameView.centerY - 125 + k * 47, 14, 20, CipherUtil.divideIfExact(IntroScene.gameData.battle.scoreParts[k]), 24);
                }
                // The offset 235 equals 5 × 47, which puts the total on the row directly below the
                // fifth part.
                TextRenderer.drawDigits(canvas, IntroScene.painter.loadImage(26, 11), GameView.centerX + 210, GameView.centerY - 125 + 235, 14, 20, CipherUtil.divideIfExact(IntroScene.gameData.battle.totalScore), 24);
                WaveCounterScreen.drawCounter(canvas, GameView.centerX - 170, GameView.centerY + 150, IntroScene.gameData.battle.totalScore / BattleScreen.statTable[13]);
                super.draw(canvas);
                this.onTick();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Starts with no children, so the buttons come only from draw in phase 1; clipChildren is
     * turned off so they are drawn without clipping.
     */
    @Override
    final void onEnter() {
        this.clearChildren();
        this.clipChildren = false;
    }
    
    @Override
    public final void onTick() {
        if (this.layer != -1) {
            IntroScene.gameData.nextScreen = this.layer;
            this.layer = -1;
        }
    }
}
