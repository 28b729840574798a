/*
 * Builds and draws a scrollable grid of selectable cards with a sliding info panel. setupStage
 * keeps four fixed controls at child indices 0 to 3 (a vertical tab group, two corner buttons and
 * an initially disabled button with id 6000) and rebuilds the cards from gameData.layouts for the
 * chosen mode. draw applies any queued mode change, reloads the panel text when needsRefresh is
 * set, then draws the cards clipped to scrollPanel. onPress and onDrag run under scrollPanel.lock.
 * A tab hit queues layer 1000 + mode and a card hit moves touchState; onTick turns the queued
 * layer into a sound plus a pending mode, a screen id or a start request.
 */
package velnerel.game.td_r_google;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;

public final class LevelSelectScene extends ChildContainer {
	int mode;
	final int padding;
	final int smallGap;
	final int rowSpacing;
	final int rowHeight;
	final int slotCount;
	final int panelWidth;
	String description;
	int baseCost;
	int nextCost;
	String detailText;
	final int visibleCount;
	int[] statValues;
	ScrollPanel scrollPanel;
	int lockLevel;
	int pendingMode;
	boolean needsRefresh;
	BaseScene selectedCard;
	long selectTimeMs;
	int previousSelection;

	public LevelSelectScene() {
		this.mode = 0;
		this.padding = 20;
		this.smallGap = 10;
		this.rowSpacing = 125;
		this.rowHeight = 115;
		this.slotCount = 6;
		this.panelWidth = 320;
		this.visibleCount = 4;
		this.scrollPanel = new ScrollPanel(true);
		this.statValues = new int[3];
		this.lockLevel = 0;
		this.pendingMode = -1;
		this.needsRefresh = false;
		this.selectedCard = null;
		this.selectTimeMs = 0L;
		this.previousSelection = -1;
	}

	final void setupStage(int mode) {
		this.mode = mode;
		// The fixed controls are created only on the first call, and their order matters: draw and
		// onDrag treat index 0 as the tab group, indices below 4 as fixed controls, and index 3 as
		// the button enabled by draw.
		if (this.children.size() == 0) {
			ButtonFrameGroup btnGroup = new ButtonFrameGroup();
			GameImage[] normalFrames = new GameImage[6];
			GameImage[] pressedFrames = new GameImage[6];
			for (int i = 0; i < 6; ++i) {
				normalFrames[i] = LevelSelectScene.painter.loadImage(10, i * 2);
				pressedFrames[i] = LevelSelectScene.painter.loadImage(10, i * 2 + 1);
			}
			btnGroup.frameCount = 6;
			btnGroup.frameWidth = 210;
			btnGroup.frameHeight = 87;
			btnGroup.labels = new String[6];
			btnGroup.normalFrames = null;
			btnGroup.pressedFrames = null;
			btnGroup.vertical = true;
			btnGroup.setBounds(0, 65, 210, btnGroup.frameCount * 87);
			btnGroup.pressTime = 0L;
			btnGroup.normalFrames = normalFrames;
			btnGroup.pressedFrames = pressedFrames;
			btnGroup.modal = true;
			// The tab group's touchState holds the current mode; onDrag compares it with this.mode
			// to decide whether a tab hit means a mode change.
			btnGroup.touchState = this.mode;
			this.addChild(btnGroup);
			GameImage backIcon = LevelSelectScene.painter.loadImage(18, 3);
			AnimatedButton backBtn = new AnimatedButton(GameView.designWidth - 88, 15, backIcon);
			backBtn.modal = true;
			backBtn.animateOnPress = 1;
			backBtn.handler = new ClickAction(this, 999);
			this.addChild(backBtn);
			GameImage optIcon = LevelSelectScene.painter.loadImage(10, 106);
			AnimatedButton optBtn = new AnimatedButton(GameView.designWidth - 88 - (int) (optIcon.getWidth() + 70.0f),
					25, optIcon);
			optBtn.modal = true;
			optBtn.animateOnPress = 1;
			optBtn.handler = new ClickAction(this, 900);
			this.addChild(optBtn);
			GameImage goImg = LevelSelectScene.painter.loadImage(10, 103);
			AnimatedButton goBtn = new AnimatedButton(GameView.designWidth - 320 + 35, 526, goImg);
			goBtn.frameCounter = 2000;
			goBtn.modal = true;
			// The button starts disabled; draw enables it 600 ms after a selection, but only while
			// the selected card's count is below its limit.
			goBtn.enabled = false;
			goBtn.animateOnPress = 1;
			goBtn.handler = new ClickAction(this, 6000);
			this.addChild(goBtn);
		}
		this.clipChildren = false;
		// keep only the four fixed controls, the stage cards are rebuilt below
		while (this.children.size() > 4) {
			this.children.remove(this.children.size() - 1);
		}
		final int[] yOffsets = { 15, 93, -45, -45 };
		// Modes map onto four layout tables: modes 0 and 1 use their own index, modes 2 and 3
		// share table 2, and modes 4 and 5 share table 3; for example, mode 5 reads
		// gameData.layouts[3].
		int tableIdx = this.mode;
		if (tableIdx == 2 || tableIdx == 3)
			tableIdx = 2;
		else if (tableIdx == 4 || tableIdx == 5)
			tableIdx = 3;
		gameData.battle.loadGame(1001);
		int totalWidth = 0;
		for (int row = 0; row < gameData.layouts[tableIdx].length; ++row) {
			// Each layout row holds colCount cell values followed by colCount image indices; a row
			// of length 8 has 4 columns, and the image for column 1 is at index 5.
			int colCount = gameData.layouts[tableIdx][row].length / 2;
			for (int col = 0; col < colCount; ++col) {
				if (gameData.layouts[tableIdx][row][col] != 0) {
					// Worked position: in table 0, column 2 of row 1 gives x = 2 × 145 + 230 = 520
					// and y = 125 + 70 + 15 = 210.
					int btnX = col * 145 + 230;
					int btnY = row * 125 + 70 + yOffsets[tableIdx];
					int cell = gameData.layouts[tableIdx][row][col];
					// high flag bits shift the card down or up by 60
					if ((0x10000000 & cell) != 0) {
						btnY += 60;
					} else if ((0x20000000 & cell) != 0) {
						btnY -= 60;
					}
					int iconOffset = 0;
					if (this.mode == 3) {
						iconOffset = 16;
					} else if (this.mode == 5) {
						iconOffset = 17;
					}
					GameImage btnImg = LevelSelectScene.painter.loadImage(10,
							gameData.layouts[tableIdx][row][colCount + col] + iconOffset);
					AnimatedButton cardBtn = new AnimatedButton(btnX, btnY, btnImg);
					// params[2] is the status key: mode times 1000 plus the low 16 bits of the
					// cell, so mode 2 with cell value 7 gives 2007. The flag bits are masked off.
					cardBtn.params[2] = this.mode * 1000 + (0xFFFF & cell);
					StatusRecord rec = gameData.getStatus(cardBtn.params[2]);
					cardBtn.params[0] = rec.getCount();
					cardBtn.params[1] = rec.getLimit();
					resources.selectBranch(rec.getValue());
					// params[3] marks the card unlocked (1) when resource value 3 is zero, when
					// stage value − 11 is cleared, or when the record's extra is positive.
					cardBtn.params[3] = (resources.getValue(3) == 0) ? 1
							: ((gameData.isCleared(resources.getValue(3) - 11) || rec.getExtra() > 0) ? 1 : 0);
					if (cardBtn.params[3] == 1) {
						cardBtn.params[4] = rec.getExtra();
						// An extra of 100 means the unlock animation already finished; any other
						// value restarts the animation at frame 0.
						if (cardBtn.params[4] != 100) {
							cardBtn.params[4] = 0;
						}
					}
					// Card ids are below 1000, so a card click only plays sound 3 in onTick;
					// selection itself happens in onDrag.
					cardBtn.handler = new ClickAction(this, 0xFFFF & cell);
					this.addChild(cardBtn);
					// totalWidth tracks the right edge of the farthest card; a card at x 520
					// extends it to 645.
					if (totalWidth < btnX + 125) {
						totalWidth = btnX + 125;
					}
				}
			}
		}
		// The content width adds room for the 320 px info panel past the last card; a totalWidth
		// of 645 gives 645 − 220 + 320 = 745.
		this.scrollPanel.reset(220, 0, GameView.designWidth - 220, GameView.designHeight, totalWidth - 220 + 320, true);
		this.scrollPanel.hasScrolled = true;
		this.scrollPanel.showScrollbar = true;
		this.scrollPanel.barColor = 16777215;
		this.setBounds(0, 0, GameView.designWidth, GameView.designHeight);
		// The first card is child 4, right after the four fixed controls; tables 2 and 3 start the
		// selection at child 10 and 11 instead.
		this.touchState = 4;
		if (tableIdx == 2)
			this.touchState = 10;
		else if (tableIdx == 3)
			this.touchState = 11;
		this.previousSelection = this.touchState;
		this.needsRefresh = true;
	}

	@Override
	public final void draw(GameCanvas canvas) {
		final int cardWidth = 120;
		// Mode changes queued by onTick are applied here, so the children are rebuilt at the start
		// of a draw pass rather than while input loops iterate them.
		if (this.pendingMode >= 0) {
			gameData.selectedMode = this.pendingMode;
			this.setupStage(this.pendingMode);
			this.pendingMode = -1;
		}

		if (this.needsRefresh) {
			// The text branch is offset by locale: +20000 for Japanese, +0 for Korean and +10000
			// otherwise.
			final int localeOffset = (GameView.isJapanese()) ? 20000 : ((GameView.isKorean()) ? 0 : 10000);
			gameData.battle.loadGame(1001);
			// Card children start at index 4, so touchState − 4 is the card's position within this
			// mode's block of statuses; touchState 6 reads the third status.
			StatusRecord record = gameData.statuses[gameData.modeOffsets[this.mode] + this.touchState - 4];
			resources.selectBranch(localeOffset + record.getValue());
			this.description = resources.readLine();
			this.detailText = resources.readText();
			this.baseCost = CipherUtil.scaled(resources.getValue(0));
			// lockLevel is −11 once the record has any extra value; otherwise it is resource value
			// 3 − 11.
			this.lockLevel = (record.getExtra() == 0) ? (resources.getValue(3) - 11) : -11;
			for (int i = 0; i < 3; ++i) {
				this.statValues[i] = resources.getValue(i + 4);
			}
			int bonus = 0;
			// Value 40 shows amounts measured against 10000 + stride, and value 31 adds 1 to both
			// numbers when status 12 has a count.
			switch (record.getValue()) {
				case 40: {
					final int base = (record.getCount() > 0) ? (10000 + record.getStride()) : 0;
					textRenderer.setFormattedText(this.detailText, base - record.getTotal(),
							10000 + record.getStride() - record.getMaxTotal());
					break;
				}
				case 31: {
					if (gameData.getStatus(12).getCount() > 0) {
						bonus = 1;
					}
					textRenderer.setFormattedText(this.detailText, record.getTotal() + bonus,
							record.getMaxTotal() + bonus);
					break;
				}
				default: {
					textRenderer.setFormattedText(this.detailText, record.getTotal(), record.getMaxTotal());
					break;
				}
			}
			// Resetting selectTimeMs restarts the panel slide and the 600 ms delay before the
			// button at child 3 is enabled again.
			this.selectTimeMs = System.currentTimeMillis();
			this.children.get(3).enabled = false;
			this.needsRefresh = false;
		}
		LevelSelectScene.painter.drawImage(canvas, 10, 12, 0, 0);
		textRenderer.drawValueBadge(canvas, this, CipherUtil.divideIfExact(gameData.rewardPoints), GameView.centerX - 230, 8, 20);
		this.scrollPanel.update();
		this.applyScroll(this.scrollPanel);
		for (int k = 0; k < this.children.size(); ++k) {
			BaseScene child = this.children.get(k);
			// Child 3 is skipped here and drawn after the info panel, so it appears on top of it.
			if (k == 3) {
				continue;
			}
			// Non-modal children are the cards: they are shifted by the scroll offset and clipped
			// to the scroll panel, while modal controls draw at fixed positions.
			if (!child.modal) {
				canvas.saveClip();
				canvas.clipToEntity(this.scrollPanel);
				int childX = child.rectX - this.scrollX;
				final int childY = child.rectY - this.scrollY;
				// Cards with a count of 0 are dimmed by a half-black SRC_ATOP filter; the filter
				// is cleared again before the lock overlay is drawn.
				if (child.params[0] == 0) {
					canvas.imagePaint.setColorFilter(new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP));
				}
				child.drawAt(canvas, childX, childY);
				// The limit stars are centred in the 120 px card; a limit of 3 gives an offset of
				// (120 − 96) / 2 = 12.
				final int starOffset = (cardWidth - child.params[1] * 32) / 2;
				for (int j = 0; j < child.params[1]; ++j) {
					LevelSelectScene.painter.drawImage(canvas, 10, 101, childX + starOffset + j * 32, childY + 82);
					if (j < child.params[0]) {
						LevelSelectScene.painter.drawImage(canvas, 10, 102, childX + starOffset + j * 32, childY + 82);
					}
				}
				canvas.imagePaint.setColorFilter(null);
				// Locked cards show the lock frame. Unlocked cards inside the visible band step
				// through frames 15 to 18 every 200 ms; once the frame index passes 3, it is set
				// to 100 and saved with setExtra so the animation does not run again.
				if (child.params[3] == 0) {
					LevelSelectScene.painter.drawImage(canvas, 1, 15, childX, childY);
				} else if (childX + cardWidth > this.scrollPanel.rectX && childX < GameView.designWidth - 320 - 50) {
					// unlock animation frames, 100 marks it as finished
					if (child.params[4] != 100) {
						LevelSelectScene.painter.drawImage(canvas, 1, 15 + child.params[4], childX, childY);
						if (child.expireTime < System.currentTimeMillis()) {
							child.expireTime = System.currentTimeMillis() + 200L;
							if (++child.params[4] > 3) {
								child.params[4] = 100;
								gameData.getStatus(child.params[2]).setExtra(100);
							}
						}
					}
				} else if (child.params[4] == 0) {
					LevelSelectScene.painter.drawImage(canvas, 1, 15, childX, childY);
				}
				if (k == this.touchState) {
					this.selectedCard = child;
				}
				canvas.restoreClip();
			} else {
				child.draw(canvas);
			}
		}
		// The selection marker is drawn after every card so no neighbour covers it; it is centred
		// on the selected card's rectangle.
		if (this.selectedCard != null) {
			canvas.saveClip();
			canvas.clipToEntity(this.scrollPanel);
			LevelSelectScene.painter.drawImageAnchored(canvas, 10, 105,
					this.selectedCard.rectX - this.scrollX + this.selectedCard.rectW / 2,
					this.selectedCard.rectY - this.scrollY + this.selectedCard.rectH / 2, 3);
			canvas.restoreClip();
		}
		final int slideX = pingPong(500, this.selectTimeMs, 320);
		LevelSelectScene.painter.drawImage(canvas, 10, 104, GameView.designWidth - slideX, 110);
		canvas.setDisabledText(16776960);
		int descY = 0;
		// Descriptions wider than 300 px are wrapped, and descY moves the detail text below the
		// wrapped lines.
		if (canvas.measureText(this.description) > 300.0f) {
			descY = textRenderer.drawWrappedText(canvas, this.description, GameView.designWidth - slideX + this.padding, 195)
					- 32;
		} else {
			canvas.drawStyledText(this.description, GameView.designWidth - (float) slideX + this.padding, 195.0f);
		}
		canvas.setDisabledText(16777215);
		int detailY = textRenderer.drawWrappedText(canvas, textRenderer.text, GameView.designWidth - slideX + this.padding,
				descY + 235);
		// The cost doubles for each unit of count: baseCost is converted with divideIfExact,
		// multiplied by 2 to the power of the count, and converted back with scaled. A plain value
		// of 50 with count 2 gives 200.
		if (this.selectedCard.params[0] < this.selectedCard.params[1]) {
			this.nextCost = CipherUtil
					.scaled(CipherUtil.divideIfExact(this.baseCost) * (1 << this.selectedCard.params[0]));
			canvas.setDisabledText(16711680);
			String costStr = "[" + GameView.context.getString(R.string.text_use_cash) + ":"
					+ CipherUtil.divideIfExact(this.nextCost) + "]";
			canvas.drawStyledText(costStr, GameView.designWidth - (float) slideX + this.padding,
					descY + detailY + 110 + 130);
		}
		if (this.selectTimeMs + 600L < System.currentTimeMillis() && this.selectedCard != null
				&& this.selectedCard.params[0] < this.selectedCard.params[1]) {
			this.children.get(3).enabled = true;
		}
		this.children.get(3).draw(canvas);
		this.scrollPanel.draw(canvas);
		this.onTick();
	}

	@Override
	public final boolean onPress(final int x, final int y) {
		// Child 0 receives the raw x and the other children receive x adjusted for scroll; the
		// press is always forwarded to scrollPanel and always reported as handled.
		synchronized (this.scrollPanel.lock) {
			this.activeIndex = -1;
			if (this.contains(x, y)) {
				for (int i = 0; i < this.children.size(); ++i) {
					BaseScene child = this.children.get(i);
					if (child.onPress((i == 0) ? x : this.offsetFor(child, x, this.scrollX), y)) {
						this.activeIndex = i;
						break;
					}
				}
			}
			this.scrollPanel.onPress(x, y);
			return true;
		}
	}

	@Override
	public final boolean onRelease(final int x, final int y) {
		this.scrollPanel.onRelease(x, y);
		return false;
	}

	@Override
	public final boolean onDrag(int x, int y) {
		synchronized (this.scrollPanel.lock) {
			for (int i = 0; i < this.children.size(); ++i) {
				final BaseScene child = this.children.get(i);
				boolean hit = child.onDrag(this.offsetFor(child, x, this.scrollX),
						(i == 0 || !this.scrollPanel.isPastThreshold(x)) ? y : -100);
				if (hit) {
					if (this.handler != null) {
						this.handler.fire();
					}
					if (i < 4) {
						// A different tab queues action 1000 + mode, which onTick turns into
						// pendingMode.
						if (i == 0 && this.pendingMode == -1 && this.mode != child.touchState) {
							this.layer = 1000 + child.touchState;
						}
						this.activeIndex = -1;
					} else {
						// A card hit makes the index saved by onPress the selection, and the panel
						// reloads only when that index actually changed.
						this.previousSelection = this.touchState;
						this.touchState = this.activeIndex;
						if (this.previousSelection != this.touchState) {
							this.needsRefresh = true;
						}
					}
					break;
				}
			}
			// activeIndex is cleared after every drag, so each selection needs a fresh press.
			this.activeIndex = -1;
			this.scrollPanel.onDrag(x, y);
			return true;
		}
	}

	@Override
	public final void onTick() {
		if (this.layer != -1) {
			if (this.layer == 6000) {
				sound.playSound(32, false);
			} else {
				sound.playSound(3, false);
			}
			// The button with id 6000 requests screen 20 only while the selected card's count is
			// below its limit.
			if (this.layer == 6000) {
				if (this.selectedCard != null && this.selectedCard.params[0] < this.selectedCard.params[1]) {
					mainScreen.stageScreen.nextScreen = 20;
				}
			} else if (this.layer == 900 || this.layer == 999 || this.layer == 5000) {
				gameData.nextScreen = this.layer;
			} else if (this.layer >= 1000) {
				this.pendingMode = this.layer - 1000;
			}
			this.layer = -1;
		}
	}
}
