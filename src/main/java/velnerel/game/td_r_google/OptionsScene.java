/*
 * Shows a settings panel with two volume sliders and a close button; outside battle it also adds a
 * second button and a sound toggle. onEnter rebuilds the children and shifts the panel by
 * panelOffsetY (0 in battle, −30 otherwise). draw paints the backdrop, copies each slider's
 * percent into the loop and effect volumes on every frame, then calls onTick. Clicks reach
 * setLayer through ClickAction, which stores the id for onTick: ids 0 and 1 refresh the volumes,
 * 777 flips the toggle and mainScreen.soundOn, and any other id becomes stageScreen.nextScreen.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class OptionsScene extends ChildContainer {
    int panelOffsetY;
    int labelWidth;
    AnimatedButton toggleButton;
    
    public OptionsScene() {
        this.panelOffsetY = -30;
        this.labelWidth = 0;
        this.toggleButton = null;
    }
    
    @Override
    public final void draw(GameCanvas canvas) {
        // Outside battle a static backdrop is drawn; in battle the battle itself is drawn
        // underneath, and both cases are faded before the panel is drawn.
        if (!OptionsScene.gameData.inBattle) {
            OptionsScene.painter.drawImageAnchored(canvas, 0, 0, 0, 0, 20);
            OptionsScene.mainScreen.drawFade(canvas, 50);
        } else {
            OptionsScene.gameData.battle.draw(canvas);
            OptionsScene.mainScreen.drawFade(canvas, 50);
        }
        OptionsScene.painter.drawImageAnchored(canvas, 13, 8, GameView.centerX, GameView.centerY + this.panelOffsetY, 3);
        super.draw(canvas);
        // The casts rely on onEnter adding the two sliders first, at child indices 0 and 1.
        for (int i = 0; i < 2; ++i) {
            Slider slider = (Slider)this.getChild(i);
            if (i == 0) {
                OptionsScene.sound.loopVolume = slider.percent;
            } else {
                OptionsScene.sound.sfxVolume = slider.percent;
            }
        }
        if (this.toggleButton != null) {
            // The toggle's indicator uses frame 13 while it is highlighted and frame 12 otherwise,
            // drawn 10 px left of the button.
            OptionsScene.painter.drawImageAnchored(canvas, 13, this.toggleButton.highlighted ? 13 : 12, this.toggleButton.rectX - 10, GameView.centerY + 220 + 28, 10);
        }
        this.onTick();
    }
    
    @Override
    final void onEnter() {
        this.clearChildren();
        this.toggleButton = null;
        if (OptionsScene.gameData.inBattle) {
            this.panelOffsetY = 0;
        } else {
            this.panelOffsetY = -30;
        }
        // The two sliders are placed 145 px apart, at y and y + 145, below the panel centre.
        int y = GameView.centerY - 40 + this.panelOffsetY;
        for (int i = 0; i < 2; ++i) {
            GameImage fillImage = OptionsScene.painter.loadImage(13, 6);
            GameImage trackImage = OptionsScene.painter.loadImage(13, 5);
            GameImage thumbImage = OptionsScene.painter.loadImage(13, 7);
            Slider slider = new Slider(fillImage, trackImage, thumbImage, (i == 0) ? OptionsScene.sound.loopVolume : OptionsScene.sound.sfxVolume);
            slider.setBounds(GameView.centerX - 170, i * 145 + y, (int)fillImage.getWidth(), (int)fillImage.getHeight());
            slider.handler = new ClickAction(this, i);
            this.addChild(slider);
        }
        AnimatedButton button = new AnimatedButton(GameView.centerX + 155, GameView.centerY - 150 + this.panelOffsetY, OptionsScene.painter.loadImage(13, 9));
        button.handler = new ClickAction(this, 999);
        button.animateOnPress = 1;
        this.addChild(button);
        if (!OptionsScene.gameData.inBattle) {
            AnimatedButton button2 = new AnimatedButton(GameView.centerX - 155, GameView.centerY + 160 + this.panelOffsetY, OptionsScene.painter.loadImage(13, 10));
            button2.handler = new ClickAction(this, 900);
            button2.animateOnPress = 1;
            this.addChild(button2);
            String label = GameView.context.getString(R.string.text_sound);
            this.labelWidth = (int)GameView.canvas.measureText(label) + 20;
            // The toggle is 20 px wider than its label and roughly centred 35 px right of centre;
            // a 100 px label gives a width of 120 and x = centerX − 60 + 35.
            this.toggleButton = new AnimatedButton(GameView.centerX - this.labelWidth / 2 + 35, GameView.centerY + 220, this.labelWidth, 56, 6902337, 16777215);
            // The text label is used only when the button has no icon.
            if (this.toggleButton.icon == null) {
                this.toggleButton.label = label;
            }
            this.toggleButton.handler = new ClickAction(this, 777);
            this.toggleButton.highlighted = OptionsScene.mainScreen.soundOn;
            this.addChild(this.toggleButton);
        }
        this.clipChildren = false;
    }
    
    @Override
    public final void setLayer(int layer) {
        this.layer = layer;
    }
    
    @Override
    public final void onTick() {
        if (this.layer != -1) {
            // Ids 0 and 1 come from the sliders, whose percent values draw has already copied into
            // the volumes.
            if (this.layer < 2) {
                OptionsScene.sound.updateVolumes();
            } else if (this.layer == 777) {
                if (this.toggleButton != null) {
                    this.toggleButton.highlighted = !this.toggleButton.highlighted;
                    OptionsScene.mainScreen.soundOn = this.toggleButton.highlighted;
                }
            } else {
                // The remaining ids, 999 from the close button and 900 from the second button, are
                // handed on as the next screen.
                OptionsScene.mainScreen.stageScreen.nextScreen = this.layer;
            }
            this.layer = -1;
        }
    }
}
