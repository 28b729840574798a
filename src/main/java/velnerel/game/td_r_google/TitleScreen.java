/*
 * Title menu screen. onEnter stacks four menu buttons down from centerY - 230 and adds three
 * corner buttons, giving codes 0-3 and 10-12. draw paints the background, a fade and the logo,
 * then the children, a blinking highlight over child 4, the version text and a bobbing icon, and
 * ends with onTick. onTick turns a pending code into stepCount = (code + 1) * 10, so code 2 gives
 * 30 and code 11 gives 120.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;
import velnerel.lib.Geometry;

public final class TitleScreen extends ChildContainer {
    long blinkTimer = 0L;

    @Override
    public final void draw(GameCanvas canvas) {
        painter.drawImageAnchored(canvas, 0, 0, 0, 0, 20);
        mainScreen.drawFade(canvas, 50);
        painter
                .drawImageAnchored(canvas, 13, 0, GameView.centerX + 3, GameView.centerY - 10, 3);
        super.draw(canvas);
        long time = System.currentTimeMillis();
        // Child 4 is the fifth child added, the bottom-right button. The cast depends on onEnter
        // having added the children in that order.
        AnimatedButton button = (AnimatedButton) getChild(4);
        if (!button.paused && grabbedView == null) {
            // The highlight shows during the first 500 of every 1000 ms of wall-clock time, and
            // only while the button is not paused and no view is grabbed.
            long blinkDelta = time % 1000L;
            if (blinkDelta < 500L)
                painter.drawImage(canvas, 18, 1,
                        button.rectX, button.rectY);
        }
        canvas.setTextColorAndEffect(16777215, -2);
        canvas.setFontSize(18.0F);
        canvas.drawAlignedText("version " + GameView.getVersionName()
                        + ", build " + GameView.getVersionCode(), 155.0F, GameView.designHeight - 35,
                33);
        canvas.drawAlignedText("copyright(c)2015 VelneRel,Inc.", 155.0F,
                GameView.designHeight - 15, 33);
        // time / 10 % 180 repeats every 1800 ms. Its headingCos value scaled by 10 moves the icon
        // around designHeight - 220.
        int iconY = GameView.designHeight
                - 220
                - (int) (10.0 * Geometry
                .headingCos(time / 10 % 180));
        painter.drawImageAnchored(canvas, 18, 25, GameView.designWidth - 25,
                iconY, 40);
        onTick();
    }

    @Override
    final void onEnter() {
        clearChildren();
        int menu_y = GameView.centerY - 230;
        for (int index = 0; index < 4; index++) {
            GameImage menu = painter.loadImage(13, 1 + index);
            AnimatedButton button = new AnimatedButton(
                    GameView.centerX - (int) (menu.getWidth() / 2),
                    menu_y, menu);
            // Each image's height plus 10 sets the gap to the next button, so spacing follows the
            // image sizes.
            menu_y += menu.getHeight() + 10;
            button.handler = new ClickAction(this, index);
            button.animateOnPress = 1;
            addChild(button);
        }
        // This button is placed 10 pixels in from the bottom-right corner, measured by its own
        // image size.
        GameImage bottomRightImage = painter.loadImage(18, 0);
        AnimatedButton btn = new AnimatedButton(GameView.designWidth
                - ((int) bottomRightImage.getWidth() + 10), GameView.designHeight
                - ((int) bottomRightImage.getHeight() + 10), bottomRightImage);
        btn.handler = new ClickAction(this, 10);
        btn.animateOnPress = 1;
        addChild(btn);
        GameImage topRightImage = painter.loadImage(13, 11);
        AnimatedButton btn2 = new AnimatedButton(GameView.designWidth
                - ((int) topRightImage.getWidth() + 10), 10, topRightImage);
        btn2.handler = new ClickAction(this, 11);
        btn2.animateOnPress = 1;
        addChild(btn2);
        GameImage topLeftImage = painter.loadImage(18, 27);
        AnimatedButton btn3 = new AnimatedButton(10, 10, topLeftImage);
        btn3.handler = new ClickAction(this, 12);
        btn3.animateOnPress = 1;
        addChild(btn3);
        clipChildren = false;
    }

    @Override
    public final void setLayer(int layer) {
        // setLayer only stores the code; onTick consumes it during the next draw.
        this.layer = layer;
    }

    @Override
    public final void onTick() {
        if (layer != -1) {
            int stage = layer;
            mainScreen.stageScreen.stepCount = (stage + 1) * 10;
            layer = -1;
        }
    }
}
