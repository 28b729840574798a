/*
 * Shows the six stage cards of gameData.selectedWorld in a 2x3 grid, with three fixed buttons, and
 * opens a popup when an unlocked card is tapped. onEnter builds all children and the per-slot
 * thumbnail and lock arrays. draw paints them and then calls onTick, which reads layer, whose
 * values match the ids given to each ClickAction. mode goes from 0 to 1 on a card tap, from 1 to 2
 * once drawOpening adds the popup buttons, and back to 0 on any popup choice.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class LevelGridScreen extends ChildContainer { // stage grid of the selected world
    int page = 0;
    GameImage[] thumbnails = new GameImage[6]; // per-slot preview thumbnails
    boolean[] locked = new boolean[6];
    ChildContainer popupLayer = new ChildContainer(); // mode select popup
    boolean hasBossStage = false; // slot 5 of this world is cleared
    boolean hasPendingPopup = false;
    long transitionStart = 0L; // start of the popup opening animation
    int mode = 0; // 0=grid 1=opening popup 2=popup shown
    /**
     * The bar is stretched by pingPong over 300 ms but never drawn below half its bitmap width.
     * After 500 ms the popup buttons are added and mode becomes 2, so this block runs once per
     * opening: draw stops calling this method in mode 2.
     */
    private void drawOpening(GameCanvas canvas) {
        GameImage bar = painter.loadImage(8, 33);
        int maxWidth = bar.bitmap.getWidth();
        int t = pingPong(300, transitionStart, maxWidth);
        if (t < maxWidth / 2) { t = maxWidth / 2; }
        bar.setWidth(t);
        bar.drawAligned(canvas, GameView.centerX, GameView.centerY, 3);

        if (System.currentTimeMillis() - transitionStart > 500L) {
            // Choice buttons start 78 px above centre and stand 100 px apart. Their ids 200 and
            // 201 map to cases 0 and 1 in onTick, and the close button's 210 maps to case 10.
            int baseY = GameView.centerY - 118 + 40;
            for (int i = 0; i < 2; i++) {
                GameImage btnImg = painter.loadImage(8, i + 29);
                AnimatedButton btn = new AnimatedButton(
                        GameView.centerX - (int) btnImg.getWidth() / 2,
                        i * 100 + baseY, btnImg);
                btn.handler = new ClickAction(this, i + 200);
                btn.animateOnPress = 1;
                popupLayer.addChild(btn);
            }
            AnimatedButton closeBtn = new AnimatedButton(GameView.centerX + 155, GameView.centerY - 150,
                    painter.loadImage(18, 3));
            closeBtn.handler = new ClickAction(this, 210);
            closeBtn.animateOnPress = 1;
            popupLayer.addChild(closeBtn);

            popupLayer.clipChildren = false;
            mode = 2;
        }
    }

    @Override
    public final void draw(GameCanvas canvas) {
        painter.drawImage(canvas, 8, 0, 0, 0);
        painter.drawImageAnchored(canvas, 8, 16, GameView.centerX, 10, 17);
        textRenderer.drawValueBadge(canvas, this, CipherUtil.divideIfExact(gameData.rewardPoints),
                GameView.centerX, GameView.designHeight - 15, 33);

        for (int i = 0; i < children.size(); ++i) {
            BaseScene stageCard = (BaseScene) children.get(i);
            // Cards whose thumbnail failed to load were marked dirty in onEnter and are not drawn
            // at all.
            if (stageCard.dirty) continue;

            stageCard.draw(canvas);
            // Children 0 to 5 are the grid cards, because onEnter adds them before the three
            // buttons, so i < 6 limits the thumbnail work to them.
            if (i < 6 && thumbnails[i] != null) {
                if (stageCard.paused) {
                    canvas.setAlpha(128);
                }

                // Dot j sits at rectX + 45 + 38j, so the fourth dot lands at +159; dot 0 uses a
                // different image from the other three.
                for (int j = 0; j < 4; j++) { // up to 4 flag dots
                    if (stageCard.params[j] == 1) {
                        painter.drawImage(canvas, 8, (j == 0) ? 32 : 10,
                                stageCard.rectX + 45 + j * 38,
                                stageCard.rectY + 159);
                    }
                }
                canvas.drawImage(thumbnails[i], stageCard.rectX + 11, stageCard.rectY + 12);
                if (locked[i]) {
                    painter.drawImage(canvas, 8, 18, stageCard.rectX, stageCard.rectY + 10);
                }
                canvas.setAlpha(255);
            } else if (grabbedView == null && stageCard.modal && hasPendingPopup && stageCard.handler.actionId == 1001) {
                painter.drawImage(canvas, 8, 26, stageCard.rectX, stageCard.rectY);

                if (System.currentTimeMillis() % 1000L > 500L) {
                    painter.drawImage(canvas, 8, 13, stageCard.rectX, stageCard.rectY);
                }
            }
        }

        switch (mode) {
            case 2: // popup visible
                painter.drawImageAnchored(canvas, 8, 33, GameView.centerX, GameView.centerY, 3);
                popupLayer.draw(canvas);
                break;
            case 1: // popup opening
                drawOpening(canvas);
                break;
            default:break;
        }
        onTick();
    }

    @Override
    public final boolean onPress(int x, int y) {
        // The grid's own press result is dropped, so this method returns true only for a hit on
        // the popup.
        if (popupLayer.children.size() > 0) { // popup open: route touches to popup only
            return popupLayer.onPress(x, y);
        }
        super.onPress(x, y);
        return false;
    }

    @Override
    public final boolean onDrag(int x, int y) {
        if (popupLayer.children.size() > 0) {
            return popupLayer.onDrag(x, y);
        }
        super.onDrag(x, y);
        return false;
    }

    @Override
    final void onEnter() {
        clearChildren();
        GameImage cardBg = painter.loadImage(8, 17);
        new StageData();
        page = 0;
        mode = 0;
        hasBossStage = false;

        // Cards are spaced by the card image size plus a gap. For example, with a 150 x 180 card,
        // columns start at x 80, 245 and 410, and rows at y 100 and 290.
        int rowStep = (int) cardBg.getHeight() + 10;
        int colStep = (int) cardBg.getWidth() + 15;

        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 3; ++col) {
                int slot = row * 3 + col;
                // Each world owns a block of ten stage indices, so world 2 slot 4 is stage 24.
                int stageIndex = gameData.selectedWorld * 10 + slot;
                thumbnails[slot] = StageData.loadSmallPicture(stageIndex);
                locked[slot] = !gameData.isUnlocked(stageIndex);

                AnimatedButton card = new AnimatedButton(80 + colStep * col, 100 + rowStep * row, cardBg);
                card.handler = new ClickAction(this, slot);
                if (thumbnails[slot] == null) {
                    card.dirty = true;
                } else {
                    gameData.setFlag(stageIndex);
                    for (int f = 0; f < 4; ++f) {
                        card.params[f] = gameData.hasFlag(f) ? 1 : 0;
                    }
                }
                addChild(card);

                // hasBossStage also picks the bottom-left button's image below and how far onTick
                // advances id 400.
                if (slot == 5 && gameData.isCleared(stageIndex)) {
                    hasBossStage = true;
                }
            }
        }

        // bottom-right button
        GameImage infoImg = painter.loadImage(8, 13);
        AnimatedButton infoBtn = new AnimatedButton(GameView.designWidth - (int) infoImg.getWidth() - 10,
                GameView.designHeight - (int) infoImg.getHeight() - 3, infoImg);
        infoBtn.modal = true;
        infoBtn.handler = new ClickAction(this, 1001);
        infoBtn.animateOnPress = 1;
        addChild(infoBtn);

        // top-right button
        GameImage backImg = painter.loadImage(8, 2);
        AnimatedButton backBtn = new AnimatedButton(GameView.designWidth - (int) backImg.getWidth() - 20, 10, backImg);
        backBtn.modal = true;
        backBtn.handler = new ClickAction(this, 999);
        backBtn.animateOnPress = 1;
        addChild(backBtn);

        // bottom-left button: image 0 when slot 5 is cleared, else 30
        GameImage bossImg = painter.loadImage(26, hasBossStage ? 0 : 30);
        AnimatedButton bossBtn = new AnimatedButton(20, GameView.designHeight - (int) bossImg.getHeight() - 10, bossImg);
        bossBtn.modal = true;
        bossBtn.handler = new ClickAction(this, 400);
        bossBtn.animateOnPress = 1;
        addChild(bossBtn);

        hasPendingPopup = false;
        BattleScreen.loadGame(1001);
        // The loop stops at the first status that is unlocked and whose extra value is not 100. A
        // status counts as unlocked when branch value 3 is zero, when stage (value 3 minus 11) is
        // cleared, or when its extra value is positive.
        for (int i = 0; i < gameData.statuses.length; ++i) {
            StatusRecord status = gameData.statuses[i];
            resources.selectBranch(status.getValue());
            boolean unlocked = (resources.getValue(3) == 0) ||
                    gameData.isCleared(resources.getValue(3) - 11) ||
                    status.getExtra() > 0;
            if (unlocked && status.getExtra() != 100) {
                hasPendingPopup = true; break;
            }
        }
        clipChildren = false;
    }

    @Override
    final void onExit() {
        for (int i = 0; i < thumbnails.length; ++i) {
            thumbnails[i] = null;
        }
    }

    @Override
    public final void onTick() {
        // -1 means no click is waiting; layer is reset at the end, so each click is handled once.
        if (layer == -1) return;
        sound.playSound(3, false);
        if (layer < 100) {
            // grid card pressed
            if (!locked[layer]) {
                // A tap on an unlocked card stores the slot in levelIndex and starts the popup
                // opening; a locked card sends the game to screen 300 instead.
                gameData.levelIndex = layer;
                mode = 1;
                transitionStart = System.currentTimeMillis();
            } else {
                gameData.nextScreen = 300;
            }
        } else if (layer < 300) {
            // popup choice buttons
            BattleScreen.isSpecialMode = false;
            // The popup is emptied for every id in this range, so both choices and the close
            // button close it. The two choices then go to screen 10, with hasBonus set by the
            // button pressed.
            popupLayer.clearChildren();
            switch (layer - 200) {
                case 0:
                    BattleScreen.hasBonus = true;
                    gameData.nextScreen = 10;
                    break;
                case 1:
                    BattleScreen.hasBonus = false;
                    gameData.nextScreen = 10;
                    break;
                case 2:
				case 10: // close popup
                    mode = 0;
                    break;
            }
        } else {
            if (layer == 400) { // one step further when the next world's save is missing, two when slot 5 is not cleared
                if (hasBossStage) {
                    // For example, in world 1 the next world's save block is 20000; when
                    // hasBossStage is set and that load fails, 400 becomes 401.
                    int nextWorldBlock = (gameData.selectedWorld + 1) * 10000;
                    if (!BattleScreen.loadGame(nextWorldBlock)) {
                        ++layer;
                    }
                } else {
                    layer += 2;
                }
            }
            gameData.nextScreen = layer;
        }
        layer = -1;
    }

}
