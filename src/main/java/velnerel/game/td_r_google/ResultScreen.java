/*
 * Paged result screen. draw shows page attempts of imagePack plus a caption image, and a tap in
 * the main area or on the single button advances the page. The button's dirty flag acts as a
 * one-second lockout: onEnter and each advance set it together with cooldownEnd, and draw clears
 * it once that time has passed. Area taps are not taken while the flag is set. When attempts
 * already exceeds maxAttempts, a further advance sets stepCount 101.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class ResultScreen extends ChildContainer {
    int imagePack = 0, maxAttempts = 0, attempts;
    long cooldownEnd = 0L, lastPressTime = 0L;

    @Override
    public final void draw(GameCanvas canvas) {
        painter.drawImage(canvas, 14, 18, 0, 0);
        painter.drawImage(canvas, imagePack, attempts, 215, 50);
        // Caption images come after the page images. For example, with maxAttempts 3, page 0 uses
        // caption index 5.
        painter.drawImage(canvas, imagePack, attempts + maxAttempts + 2, 205, 432);
        super.draw(canvas);
        if (children.get(0).dirty && cooldownEnd < System.currentTimeMillis())
            children.get(0).dirty = false;
        onTick();
    }

    @Override
    public final boolean onPress(int x, int y) {
        boolean result;
        // The area from x 178 to 711 and y 19 to 409 acts like the button, but only while its
        // lockout is off. Otherwise the tap goes to the children.
        if (x >= 178 && x < 712 && y >= 19 && y < 410 && !children.get(0)
                .dirty) {
            layer = 100;
            result = true;
        } else {
            result = super.onPress(x, y);
        }
        return result;
    }

    @Override
    final void onEnter() {
        clearChildren();
        GameImage buttonImage = painter.loadImage(14, 16);
        AnimatedButton button = new AnimatedButton(GameView.centerX + 235,
                GameView.designHeight - 65, buttonImage);
        button.handler = new ClickAction(this, 100);
        button.animateOnPress = 1;
        button.dirty = true;
        addChild(button);
        setBounds(0, 0, GameView.designWidth, GameView.designHeight);
        clipChildren = false;
        cooldownEnd = System.currentTimeMillis() + 1000L;
    }

    @Override
    public final void onTick() {
        if (layer != -1) {
            BaseScene.sound.playSound(3, false);
            if (layer == 100) {
                lastPressTime = System.currentTimeMillis();
                // With maxAttempts 2, attempts steps through 0, 1, 2 and 3, and the press after
                // that sets stepCount 101.
                if (attempts > maxAttempts) {
                    BaseScene.gameData.stepCount = 101;
                } else {
                    attempts += 1;
                }
                // Every press re-arms the one-second lockout, including the press that requests
                // step 101.
                children.get(0).dirty = true;
                cooldownEnd = System.currentTimeMillis() + 1000L;
            } else if (layer == 101) {
                BaseScene.gameData.stepCount = layer;
            }
            layer = -1;
        }
    }
}
