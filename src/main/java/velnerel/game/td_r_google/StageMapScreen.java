/*
 * Shows one cover card per world in a horizontally scrolling strip, plus fixed back, info and
 * bottom-left buttons, and opens a detail popup for a chosen world. onEnter creates a card for
 * each world whose text and cover both load, and draw and the touch methods then branch on phase.
 * A tap on an open world moves phase from 0 to 1, where the card's slide is started. Phase 2
 * builds and shows the popup, 3 starts the return slide after OK, and 4 waits for that slide to
 * end before scrolling resumes. onPress and onDrag hold scrollPanel.lock while they read and
 * change this state.
 */
package velnerel.game.td_r_google;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;
import velnerel.lib.ResourceReader;
import velnerel.lib.Geometry;

public final class StageMapScreen extends ChildContainer {
    ScrollPanel scrollPanel;
    int homeX = 94; // rest position X of the opened stage card
    int homeY = 90; // rest position Y of the opened stage card
    StageData stageData = new StageData();
    /**
     * Number of worlds found by onEnter; children 0 to stageCount-1 are their cards, and the three
     * buttons follow.
     */
    int stageCount = 0;
    boolean showHint = false;
    ChildContainer popupLayer = new ChildContainer(); // buttons and text of the opened stage
    boolean popupBuilt = false;
    int phase = 0; // 0=scroll, 1=detach, 2=expand, 3=collapse, 4=return
    int selectedIndex = 0;
    int cardOriginX; // card X before it was opened
    int cardOriginY; // card Y before it was opened

    @Override
    public final void draw(GameCanvas canvas) {
        painter.drawImage(canvas, 8, 0, 0, 0);
        textRenderer.drawValueBadge(canvas, this, CipherUtil.divideIfExact(gameData.rewardPoints),
                GameView.centerX, GameView.designHeight - 15, 33);

        // When the return slide began, rectX was set to the on-screen origin. Adding the scroll
        // offset back once sliding stops gives the content position, which phase 0 draws with
        // -offset.
        if (phase == 4) {
            AnimatedButton card = (AnimatedButton) children.get(selectedIndex);
            if (!card.sliding) {
                card.rectX += scrollPanel.offset;
                phase = 0;
                popupLayer.clearChildren();
            }
        }
        if (phase == 0) {
            scrollPanel.update();
            applyScroll(scrollPanel);

            for (int i = 0; i < children.size(); ++i) {
                BaseScene stageCard = children.get(i);
                int offsetX = -scrollPanel.offset;
                // modal children are the fixed buttons, drawn without the scroll offset.
                if (stageCard.modal) { offsetX = 0; }

                // params[1] of 1 marks a locked world, drawn in grayscale; params[0] holds 100 or
                // 200 from onEnter and picks the badge image.
                if (stageCard.params[1] == 1) { canvas.setGrayscale(); }
                stageCard.drawAt(canvas, stageCard.rectX + offsetX, stageCard.rectY);
                canvas.clearColorFilter();

                if (stageCard.params[0] == 100) {
                    painter.drawImage(canvas, 8, 27, stageCard.rectX + offsetX, stageCard.rectY);
                } else if (stageCard.params[0] == 200) {
                    painter.drawImage(canvas, 8, 28, stageCard.rectX + offsetX, stageCard.rectY);
                }
                if (grabbedView == null && stageCard.modal && showHint && stageCard.handler.actionId == 1001) {
                    if (System.currentTimeMillis() % 1000L > 500L) {
                        painter.drawImage(canvas, 8, 26, stageCard.rectX, stageCard.rectY);
                    }
                }
            }
            drawOverlay(canvas);
            scrollPanel.draw(canvas);
        } else { // a stage card is opened
            AnimatedButton card = (AnimatedButton) children.get(selectedIndex);
            if (phase == 1) {
                // The card is put at its home position and a 300 ms slide is started with its
                // former on-screen position; phase becomes 2 in the same frame.
                card.rectX = homeX;
                card.rectY = homeY;
                card.startSlide(cardOriginX - scrollX, cardOriginY, 300);
                phase = 2;
            }
            // The clip is saved before clipping to this screen, and restored at the end of this
            // branch after the opened card is drawn over the faded background.
            canvas.saveClip();
            canvas.clipToEntity(this);

            for (int i = 0; i < children.size(); ++i) {
                // The opened card is skipped here and drawn last, above the fade.
                if (selectedIndex == i) continue;
                BaseScene stageCard = children.get(i);
                int offsetX = -scrollPanel.offset;
                if (stageCard.modal) { offsetX = 0; }

                if (stageCard.params[1] == 1) { canvas.setGrayscale(); }
                stageCard.drawAt(canvas, stageCard.rectX + offsetX, stageCard.rectY);
                canvas.clearColorFilter();

                if (stageCard.params[0] == 100) {
                    painter.drawImage(canvas, 8, 27, stageCard.rectX + offsetX, stageCard.rectY);
                } else if (stageCard.params[0] == 200) {
                    painter.drawImage(canvas, 8, 28, stageCard.rectX + offsetX, stageCard.rectY);
                }
                if (grabbedView == null && stageCard.modal && showHint && stageCard.handler.actionId == 1001) {
                    if (System.currentTimeMillis() % 1000L > 500L) {
                        painter.drawImage(canvas, 8, 26, stageCard.rectX, stageCard.rectY);
                    }
                }
            }
            drawOverlay(canvas);
            scrollPanel.draw(canvas);
            MainScreen.drawFade(canvas, 50);

            if (phase == 2) {
                // expandT grows from 80 at slide start to 140 at its end and keeps rising after
                // that; for a 300 ms slide, 150 ms in gives 80 + 150*60/300 = 110.
                int expandT = 80 + (int)((System.currentTimeMillis() - card.slideStart) * 60L / card.slideDuration);
                textRenderer.drawEffect(canvas, GameView.centerX + 120, GameView.centerY, 0, 0, expandT, 2);

                // popupBuilt makes the popup children get built only once each time a card is
                // opened; it is reset when the next card is opened.
                if (!popupBuilt && expandT > 140) {
                    BaseScene okBtn = new AnimatedButton(GameView.centerX + 240, 80,
                            painter.loadImage(8, 1));
                    okBtn.handler = new ClickAction(this, 10000);
                    popupLayer.addChild(okBtn);

                    BaseScene selectBtn = new AnimatedButton(
                            GameView.centerX - 8, GameView.centerY + 160,
                            painter.loadImage(8, 5));
                    selectBtn.handler = new ClickAction(this, 10001);
                    popupLayer.addChild(selectBtn);

                    popupBuilt = true;
                    canvas.setTextEffect(-1);
                    // Stage text is looked up by world index times ten. The RichTextView's second
                    // argument is 0 for Korean, 2 for Japanese and 1 otherwise.
                    resources.setText(StageData.getStageText(selectedIndex * 10));
                    RichTextView stageText;
                    if (GameView.isKorean()) {
                        stageText = new RichTextView(resources, 0,
                                GameView.centerX - 65, GameView.centerY - 100, 380, 240);} else
                    if (GameView.isJapanese()) {
                        stageText = new RichTextView(resources, 2,
                                GameView.centerX - 65, GameView.centerY - 100, 380, 240);} else {
                        stageText = new RichTextView(resources, 1,
                                GameView.centerX - 65, GameView.centerY - 100, 380, 240);
                    }
                    stageText.scrollBar.barColor = 16777215;
                    stageText.showHint = true;
                    popupLayer.addChild(stageText);
                }
                popupLayer.draw(canvas);
            } else if (phase == 3) {
                // After OK, the card is placed at its origin in screen terms and a slide is
                // started with the home position; phase 4 finishes the return.
                card.rectX = cardOriginX - scrollPanel.offset;
                card.rectY = cardOriginY;
                card.startSlide(homeX, homeY, 300);
                phase = 4;
            }

            if (card.params[1] == 1) { canvas.setGrayscale(); }
            card.draw(canvas);
            canvas.clearColorFilter();
            canvas.restoreClip();
        }
        onTick();
    }

    @Override
    public final boolean onPress(int x, int y) {
        synchronized (scrollPanel.lock) {
            // In phase 0, the first child whose own onPress accepts the scroll-adjusted x becomes
            // activeIndex; phases 1, 3 and 4 ignore presses.
            if (phase == 0) {
                activeIndex = -1;
                if (contains(x, y)) {
                    for (int i = 0; i < children.size(); ++i) {
                        BaseScene stageCard = children.get(i);
                        if (stageCard.onPress(offsetFor(stageCard, x, scrollX), y)) {
                            activeIndex = i;
                            break;
                        }
                    }
                }
                scrollPanel.onPress(x, y); // the scroll panel always registers the press
            } else if (phase == 2) {
                return popupLayer.onPress(x, y);
            }
            return false;
        }
    }

    @Override
    public final boolean onRelease(int x, int y) {
        // Release is forwarded only in phases 0 and 2; opening a card happens in onDrag.
        if (phase == 0) {
            scrollPanel.onRelease(x, y);
        } else if (phase == 2) {
            popupLayer.onRelease(x, y);
        }
        return false;
    }

    @Override
    public final boolean onDrag(int x, int y) {
        synchronized (scrollPanel.lock) {
            if (phase == 0) {
                // The scroll panel sees every drag first. A card's onDrag returning true is what
                // opens, rejects or forwards it.
                scrollPanel.onDrag(x, y);

                for (int i = 0; i < children.size(); ++i) {
                    AnimatedButton stageCard = (AnimatedButton) children.get(i);
                    int dragY = y; // moved past the scroll threshold: no card is hit
                    if (scrollPanel.isPastThreshold(x)) { dragY = -100; }

                    if (stageCard.onDrag(offsetFor(stageCard, x, scrollX), dragY)) {
                        if (handler != null) { handler.fire(); }

                        // Ids below 900 are the world cards, whose ids are their indices; the
                        // fixed buttons use 999, 1000 and 1001 and only fire the handler here.
                        if (stageCard.handler.actionId < 900) {
                            try {
                                // maxStage comes from the app's private file enableDownload.txt,
                                // read whole and parsed as an integer; a missing file or
                                // unparsable text falls back to 5.
                                Context context = new ContextWrapper(GameView.context);
                                FileInputStream stream = context.openFileInput("enableDownload.txt");
                                byte[] val = new byte[stream.available()];
                                stream.read(val);
                                stream.close();
                                gameData.maxStage = Integer.valueOf(new String(val));
                            } catch (Exception e) {
                                gameData.maxStage = 5;
                            }
                            // For example, with maxStage 5, cards 0 to 5 may open and card 6 goes
                            // to screen 13; a locked card within range goes to screen 14.
                            if (activeIndex > gameData.maxStage) {
                                mainScreen.goToScreen(13);
                                gameData.nextScreen = 1;
                            } else if (stageCard.params[1] == 1) {
                                mainScreen.goToScreen(14);
                                gameData.nextScreen = 1;
                            } else {
                                // The card's position before opening is kept so phase 3 can send
                                // it back. popupBuilt is cleared so phase 2 builds the popup again
                                // for this world.
                                cardOriginX = stageCard.rectX;
                                cardOriginY = stageCard.rectY;
                                selectedIndex = activeIndex;
                                phase = 1;
                                popupBuilt = false;
                            }
                        }
                        // After the first card that handles the drag, activeIndex is cleared and
                        // true is returned, so at most one card acts per release.
                        activeIndex = -1;
                        return true;
                    }
                }
                activeIndex = -1;
            } else if (phase == 2) {
                return popupLayer.onDrag(x, y);
            }
            return false;
        }
    }

    private void drawOverlay(GameCanvas canvas) {
        // The scroll arrows appear only with more than three worlds. Their alpha follows the
        // absolute headingSin of an angle that runs from 0 to 180 over each 2000 ms. The left
        // arrow shows only when scrolled away from the start, the right one only before maxOffset.
        if (stageCount > 3) {
            canvas.setAlpha((int)(Math.abs(Geometry.headingSin(
                    (System.currentTimeMillis() % 2000L) * 180L / 2000L)) * 255.0));

            if (scrollPanel.offset > 0) {
                painter.drawImageAnchored(canvas, 8, 3, 10, GameView.centerY, 6);
            }
            if (scrollPanel.offset < scrollPanel.maxOffset) {
                painter.drawImageAnchored(canvas, 8, 4, GameView.designWidth - 10, GameView.centerY, 10);
            }

            canvas.setAlpha(255);
        }

        painter.drawImageAnchored(canvas, 8, 15, GameView.centerX, 0, 17);
    }

    @Override
    final void onEnter() {
        clearChildren();
        if (scrollPanel != null) { scrollPanel = null; }

        int maxX = 20;
        stageCount = 0;
        // World n exists while text id n*10 opens from storage or from the asset path txtStage/
        // plus that id, and its big picture loads. The first failure ends the loop, so a gap in
        // the numbering hides all later worlds.
        while (true) {
            // a stage exists while its text can be found
            int textId = stageCount * 10;
            ResourceReader reader = new ResourceReader();
            boolean hasText;
            if (reader.openFromStorage(String.valueOf(textId))) {
                reader.close();
                hasText = true;
            } else if (reader.open("txtStage/" + textId)) {
                reader.close();
                hasText = true;
            } else {
                hasText = false;
            }
            if (!hasText) break;

            GameImage cover = StageData.loadBigPicture(stageCount * 10);
            if (cover == null) break;
            // Cards are centred vertically and laid left to right from x 20 with a 20 px gap; with
            // two 300 px covers, maxX ends at 660 and the scroll panel gets 640.
            AnimatedButton stageCard = new AnimatedButton(maxX, GameView.centerY - (int) (cover.getHeight() / 2.0f), cover);
            stageCard.handler = new ClickAction(this, stageCount);
            stageCard.params[1] = 0;
            // World 0 is never locked; world n stays locked until stage (n-1)*10+5, slot 5 of the
            // previous world, is cleared.
            if (stageCount > 0 && !gameData.isCleared((stageCount - 1) * 10 + 5)) { // locked
                stageCard.params[1] = 1;
            }
            addChild(stageCard);

            maxX += (int)(cover.getWidth() + 20.0f);

            int total = 0;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 3; col++) {
                    int localIndex = row * 3 + col;
                    int globalIndex = stageCount * 10 + localIndex;
                    if (localIndex == 5 && gameData.isCleared(globalIndex)) {
                        stageCard.params[0] = 100;
                    }
                    total += gameData.countFlags(globalIndex);
                }
            }
            // 200 is set after the loop, so it replaces 100 when the flag counts of the six stages
            // add up to 24.
            if (total == 24) { stageCard.params[0] = 200; }
            stageCount++;
        }

        // top-right button
        GameImage backImg = painter.loadImage(8, 2);
        AnimatedButton backBtn = new AnimatedButton(GameView.designWidth - (int) backImg.getWidth() - 20, 10, backImg);
        backBtn.modal = true;
        backBtn.handler = new ClickAction(this, 999);
        backBtn.animateOnPress = 1;
        addChild(backBtn);

        // bottom-right button
        GameImage infoImg = painter.loadImage(8, 13);
        AnimatedButton infoBtn = new AnimatedButton(GameView.designWidth - (int) infoImg.getWidth() - 10,
                GameView.designHeight - (int) infoImg.getHeight() - 3, infoImg);
        infoBtn.modal = true;
        infoBtn.handler = new ClickAction(this, 1001);
        infoBtn.animateOnPress = 1;
        addChild(infoBtn);

        // bottom-left button
        GameImage manualImg = painter.loadImage(8, 14);
        AnimatedButton manualBtn = new AnimatedButton(20,
                GameView.designHeight - (int) manualImg.getHeight() - 10, manualImg);
        manualBtn.modal = true;
        manualBtn.handler = new ClickAction(this, 1000);
        manualBtn.animateOnPress = 1;
        addChild(manualBtn);

        setBounds(0, 0, GameView.designWidth, GameView.designHeight);
        scrollPanel = new ScrollPanel(GameView.designWidth - 20, GameView.designHeight - 10, maxX - 20);
        phase = 0;
        showHint = false;

        // This is the same pending-item check as the stage grid: the loop stops at the first
        // unlocked status whose extra value is not 100, and showHint makes the info button blink.
        BattleScreen.loadGame(1001);
        for (int i = 0; i < gameData.statuses.length; ++i) {
            StatusRecord status = gameData.statuses[i];
            resources.selectBranch(status.getValue());
            boolean unlocked;
            if (resources.getValue(3) == 0) { unlocked = true; } else {
                unlocked = gameData.isCleared(resources.getValue(3) - 11) || status.getExtra() > 0;
            }
            if (unlocked && status.getExtra() != 100) { showHint = true; break; }
        }
        clipChildren = false;
    }

    @Override
    final void onExit() {
        popupLayer.clearChildren();
    }

    @Override
    public final void onTick() {
        if (layer == -1) return;
        sound.playSound(3, false);
        if (layer >= 900) {
            // 10000 acts only in phase 2, so a second OK cannot start the return slide again.
            // 10001 sets selectedWorld to the opened card and moves to screen 10, and 999, 1000
            // and 1001 become the next screen unchanged.
            if (layer == 10000) {
                if (phase == 2) { phase = 3; }
            } else if (layer == 10001) {
                gameData.selectedWorld = selectedIndex;
                gameData.nextScreen = 10;
            } else {
                gameData.nextScreen = layer;
            }
        }
        layer = -1;
    }
}
