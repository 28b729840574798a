/*
 * Shows a ranking list fetched by RankClient, in global or friend mode, ten rows per page below
 * the player's own entry, and lets the player add or delete friends. On each frame, draw first
 * advances the request state machine. An even state starts a request with a 30 second deadline,
 * and the odd state after it polls that request until it succeeds, fails or times out. It then
 * stores the rows or routes to a result screen through mainScreen and gameData.nextScreen. Once
 * idle, draw paints the list and children and calls onTick, which turns button codes left in layer
 * into page moves, mode switches that restart a fetch, or a next screen; gameData.rankMode,
 * nameEntry and mainScreen.friendIds carry state shared with other screens.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;
import velnerel.lib.RecordStore;

/**
 * Rank screen driven by requestState: each request state (0, 10, 20, 30) starts a RankClient and moves
 * to its odd waiting state; 100 and above means idle, showing the list and taking input.
 */
public final class FriendRankScreen extends ChildContainer
{
    /**
     * Client for the request being awaited; created by the even request states and set back to
     * null once its reply is handled or it fails.
     */
    RankClient request = null;
    int requestState = 0;
    /**
     * Name taken from gameData.nameEntry in draw and sent as friendId by the add-friend request.
     */
    String pendingName = "";
    /**
     * Last fetched ranking: index 0 is the player's own entry, and indexes 1 onward are listed ten
     * per page; null until a fetch completes.
     */
    ConfigRecord[] rows;
    /**
     * Zero-based page; page p shows rows p*10+1 through p*10+10.
     */
    int page = 0;
    /**
     * Hit boxes for the ten visible rows, created and placed by state 10 and read by onDrag in
     * friend mode.
     */
    FriendSlot[] slots = new FriendSlot[10];
    /**
     * Index into rows picked by onDrag; states 1000 and 30 read it, so it must point at an
     * existing row before they run.
     */
    int selectedRow = -1;
    /**
     * Time in milliseconds after which the waiting states force the request to fail.
     */
    long deadline;

    /**
     * Enables the arrows (children 0 and 1, the left and right arrows onEnter adds first) so that
     * page stays between 0 and the last page. With 21 rows, entries 1..20 fill two pages: 20/10 =
     * 2, minus 1 for the exact multiple, gives last page 1. With 25 rows, 24/10 = 2 with no
     * correction, so pages 0..2. Lists of 11 rows or fewer fit one page and leave the arrows as
     * the loading overlay in draw left them, disabled.
     */
    private void updatePageButtons()
    {
        if (this.rows.length > 11) {
            getChild(0).enabled = (this.page > 0);
            getChild(1).enabled = (this.page < (this.rows.length-1) / 10 - (((this.rows.length-1) % 10 == 0) ? 1 : 0));
        }
    }

    /**
     * Draws one ranking row as six columns at fixed offsets from x; each numeric field goes
     * through CipherUtil.divideIfExact before display.
     */
    private static void drawRow(GameCanvas canvas, ConfigRecord row, int x, int y)
    {
        canvas.drawAlignedText(String.valueOf(CipherUtil.divideIfExact(row.typeId)), x, y, 17);
        int textWidth = (int)canvas.measureText(row.label);
        if (textWidth > 155) {
            // long names scroll inside a clipped column
            canvas.saveClip();
            // The clip spans x+48 to x+203, between the number column and the next one.
            canvas.setClipRect(x + 122 - 74, y - 50, 155, 100);
            // The text starts at x+200, near the clip's right edge, and slides left by its full
            // width over 2500 ms, restarting every 3000 ms; a 310 px name at 1250 ms is drawn from
            // x+200-155 = x+45.
            canvas.drawStyledText(row.label, x + 122 + 78 - (System.currentTimeMillis() % 3000) * textWidth / 2500, y);
            canvas.restoreClip();
        } else {
            canvas.drawAlignedText(row.label, x + 122, y, 17);
        }
        canvas.drawAlignedText(String.valueOf(CipherUtil.divideIfExact(row.range)), x + 260, y, 17);
        canvas.drawAlignedText(String.valueOf(CipherUtil.divideIfExact(row.power)), x + 360, y, 17);
        canvas.drawAlignedText(String.valueOf(CipherUtil.divideIfExact(row.cooldown)), x + 465, y, 17);
        canvas.drawAlignedText(String.valueOf(CipherUtil.divideIfExact(row.amount)), x + 625, y, 17);
    }

    @Override
    public final void draw(GameCanvas canvas)
    {
        // A non-empty name from the name-entry screen is consumed once, cleared at its source, and
        // switches straight to the add-friend request whatever state was current.
        if (gameData.nameEntry.playerName.length() > 0) {
            this.pendingName = gameData.nameEntry.playerName;
            gameData.nameEntry.playerName = "";
            this.requestState = 20;
        }
        painter.drawImage(canvas, 26, 14, 0, 0);
        // One timestamp serves both the deadline checks and the progress bar for this frame.
        long now_ms = System.currentTimeMillis();
        // states: 0/1 global rank, 10/11 friend rank, 20/21 add friend,
        // 30/31 delete friend, 1000/1001 confirm delete
        switch (this.requestState) {
            // Global ranking request (type 0) sends the player profile and returns to page 0.
            case 0:
                this.request = new RankClient();
                this.request.setRequest(gameData.userId, BattleScreen.createProfile(), 0, CipherUtil.selectedIndex);
                this.request.start();
                this.requestState = 1;
                this.page = 0;
                this.deadline = System.currentTimeMillis() + 30000;
                break;
            case 1:
                // Past the deadline the request is marked failed, so the -1 branch handles a
                // timeout like any other failure.
                if (now_ms > this.deadline) {
                    this.request.state = -1;
                }
                // Any other client state means the request is still running; the overlay keeps
                // drawing until it reaches 3 or -1.
                switch (this.request.state) {
                    case -1:
                        this.request.disconnect();
                        this.request = null;
                        mainScreen.goToScreen(999);
                        gameData.nextScreen = 999;
                        break;
                    case 3:
                        this.requestState = 100;
                        // Reply "NoUser" deletes the stored "TD.chg" file and routes to screen 130
                        // with nextScreen 998 rather than showing a list.
                        if (this.request.responseText.compareTo("NoUser") != 0) {
                            if (this.rows != null) {
                                this.rows = null;
                            }
                            this.rows = this.request.rankEntries;
                            updatePageButtons();
                        } else {
                            RecordStore.deleteFile("TD.chg");
                            mainScreen.goToScreen(130);
                            gameData.nextScreen = 998;
                        }
                        this.request.disconnect();
                        this.request = null;
                        break;
                }
                break;
            // Friend ranking request (type 1) sends no profile; it also places the ten row hit
            // boxes.
            case 10:
                this.request = new RankClient();
                this.request.setRequest(gameData.userId, null, 1, CipherUtil.selectedIndex);
                this.request.start();
                this.requestState = 11;
                this.deadline = System.currentTimeMillis() + 30000;
                this.page = 0;
                // Slots are created on first use and then reused; each sits 45 px left of and 5 px
                // above its drawn row, with the list's 36 px pitch, so a press on row k's text
                // lands in slot k.
                for (int slot_index = 0; slot_index < 10; slot_index++) {
                    if (this.slots[slot_index] == null) {
                        this.slots[slot_index] = new FriendSlot(this);
                    }
                    this.slots[slot_index].x = GameView.centerX - 340 - 45;
                    this.slots[slot_index].y = (GameView.centerY - 129 - 5) + slot_index * 36;
                    this.slots[slot_index].width = 770;
                    this.slots[slot_index].height = 35;
                }
                break;
            case 11:
                if (now_ms > this.deadline) {
                    this.request.state = -1;
                }
                switch (this.request.state) {
                    case -1:
                        this.request.disconnect();
                        this.request = null;
                        mainScreen.goToScreen(999);
                        gameData.nextScreen = 999;
                        break;
                    case 3:
                        if (this.rows != null) {
                            this.rows = null;
                        }
                        this.rows = this.request.rankEntries;
                        this.requestState = 100;
                        this.request.disconnect();
                        this.request = null;
                        updatePageButtons();
                        break;
                }
                break;
            // Add-friend request (type 2) carries pendingName as friendId and keeps the current
            // page.
            case 20:
                this.request = new RankClient();
                this.request.setRequest(gameData.userId, null, 2, CipherUtil.selectedIndex);
                this.request.friendId = this.pendingName;
                this.request.start();
                this.requestState = 21;
                this.deadline = System.currentTimeMillis() + 30000;
                break;
            case 21:
                if (now_ms > this.deadline) {
                    this.request.state = -1;
                }
                switch (this.request.state) {
                    case -1:
                        this.request.disconnect();
                        this.request = null;
                        mainScreen.goToScreen(999);
                        // On failure this request sets nextScreen 0, where the other requests set
                        // 999.
                        gameData.nextScreen = 0;
                        break;
                    case 3:
                        // Each known reply opens its own message screen, 110 to 113; the three
                        // about a named friend first put its id in friendIds[0], and any other
                        // reply goes to screen 999.
                        if (this.request.responseText.compareTo("UID_ERROR") == 0) {
                            mainScreen.goToScreen(110);
                        } else if (this.request.responseText.compareTo("AlreadyFriend") == 0) {
                            mainScreen.friendIds[0] = this.request.friendId;
                            mainScreen.goToScreen(111);
                        } else if (this.request.responseText.compareTo("OK") == 0) {
                            mainScreen.friendIds[0] = this.request.friendId;
                            mainScreen.goToScreen(112);
                        } else if (this.request.responseText.compareTo("UnregisteredFriend") == 0) {
                            mainScreen.friendIds[0] = this.request.friendId;
                            mainScreen.goToScreen(113);
                        } else {
                            mainScreen.goToScreen(999);
                        }
                        if (this.rows != null) {
                            this.rows = null;
                        }
                        // Whatever the reply, the list is dropped and fetched again in the current
                        // mode: rankMode 0 restarts the global request, any other value the friend
                        // request.
                        this.requestState = (gameData.rankMode == 0) ? 0 : 10;
                        this.request.disconnect();
                        this.request = null;
                        break;
                }
                break;
            // Delete-friend request (type 3) names the friend by the selected row's label, so
            // selectedRow must be valid here.
            case 30:
                this.request = new RankClient();
                this.request.setRequest(gameData.userId, null, 3, CipherUtil.selectedIndex);
                this.request.friendId = this.rows[this.selectedRow].label;
                this.request.start();
                this.requestState = 31;
                this.deadline = System.currentTimeMillis() + 30000;
                this.page = 0;
                break;
            case 31:
                if (now_ms > this.deadline) {
                    this.request.state = -1;
                }
                switch (this.request.state) {
                    case -1:
                        this.request.disconnect();
                        this.request = null;
                        mainScreen.goToScreen(999);
                        gameData.nextScreen = 999;
                        break;
                    case 3:
                        if (this.request.responseText.compareTo("OK") == 0) {
                            mainScreen.friendIds[0] = this.request.friendId;
                            mainScreen.goToScreen(132);
                        } else {
                            mainScreen.goToScreen(999);
                        }
                        // After a delete reply, the friend list is fetched again whether or not it
                        // was "OK".
                        this.requestState = 10;
                        this.request.disconnect();
                        this.request = null;
                        break;
                }
                break;
            // Selecting the player's own entry does nothing; any other row puts its label in
            // friendIds[0], opens confirm screen 131 and moves on to 1001.
            case 1000:
                if (this.rows[this.selectedRow].label.compareTo(gameData.userId) != 0) {
                    mainScreen.friendIds[0] = this.rows[this.selectedRow].label;
                    mainScreen.goToScreen(131);
                    this.requestState++;
                } else {
                    this.requestState = 100;
                }
                break;
            case 1001:
                // On the next draw, mainScreen.selectedIndex 1 starts the delete, and any other
                // value returns to idle; the return skips this frame's drawing, so state 30 runs
                // on the next frame.
                if (mainScreen.selectedIndex == 1) {
                    this.requestState = 30;
                    return;
                } else {
                    this.requestState = 100;
                }
                break;
            default:
                break;
        }

        // Below 100 a request is pending: the arrows are disabled, onPress and onDrag ignore
        // input, and a fade with a message and a looping bar is drawn instead of the list.
        if (this.requestState < 100) {
            getChild(0).enabled = false;
            getChild(1).enabled = false;
            MainScreen.drawFade(canvas, 100);
            canvas.setTextColor(16777215);
            if (this.requestState == 21) {
                canvas.drawAlignedText("add friend...", GameView.centerX, GameView.centerY - 20, 3);
            } else {
                if (this.requestState == 31) {
                    canvas.drawAlignedText("delete friend...", GameView.centerX, GameView.centerY - 20, 3);
                } else {
                    canvas.drawAlignedText("Receive rank data...", GameView.centerX, GameView.centerY - 20, 3);
                }
            }
            canvas.setFillColor(0);
            canvas.drawBox(GameView.centerX - 120, GameView.centerY + 30, 240, 30);
            canvas.setFillColor(16711680);
            // The bar refills once a second; at now_ms % 1000 = 500 it is 120 of 240 px wide.
            canvas.drawBox(GameView.centerX - 120, GameView.centerY + 30, (int)(now_ms % 1000) * 240 / 1000, 30);
        } else {
            int ranklist_x = GameView.centerX - 340;
            int ranklist_y = GameView.centerY - 129;
            if (this.rows != null) {
                canvas.setTextColorAndEffect(16777215, -2);
                // row 0 is the player's own entry, the list starts at row 1
                int row_index = this.page * 10 + 1;
                int slot_y = 0;
                // At most ten rows are drawn, and the loop stops early at the end of rows, so the
                // last page may be short: page 1 of a 15-row list shows rows 11 to 14.
                while (slot_y < 10) {
                    if (this.rows.length <= row_index) {
                        break;
                    }
                    drawRow(canvas, this.rows[row_index], ranklist_x, ranklist_y + slot_y * 36);
                    row_index++;
                    slot_y++;
                }
                // The player's own row sits 12 px below the ten row slots (10 × 36 = 360).
                int self_row_y = ranklist_y + 360 + 12;
                // A typeId of zero or less shows the rank_none text in place of the player's row.
                if (this.rows[0].typeId <= 0) {
                    canvas.drawAlignedText(GameView.context.getString(R.string.rank_none), GameView.centerX, self_row_y, 17);
                } else {
                    drawRow(canvas, this.rows[0], ranklist_x, self_row_y);
                }
            }
            // onTick is called only from here, so button actions are handled only while
            // requestState is 100 or more.
            super.draw(canvas);

            onTick();
        }
    }

    @Override
    public final boolean onPress(int x, int y)
    {
        return (this.requestState < 100) ? false : super.onPress(x, y);
    }

    @Override
    public final boolean onDrag(int x, int y)
    {
        if (this.requestState < 100) {
            return false;
        }
        // In friend mode a drag inside a slot selects the row shown there: page 2, slot 3 gives
        // row 24. A slot past the end of rows falls through to the children.
        if (gameData.rankMode == 1) {
            for (int slot_index = 0; slot_index < 10; slot_index = slot_index + 1) {
                int slot_x = this.slots[slot_index].x;
                int slot_y = this.slots[slot_index].y;
                int slot_width = this.slots[slot_index].width;
                int slot_height = this.slots[slot_index].height;
                if (x >= slot_x && x < slot_x + slot_width && y >= slot_y && y < slot_y + slot_height) {
                    int row_index = this.page * 10 + slot_index + 1;
                    if (this.rows.length > row_index) {
                        this.selectedRow = row_index;
                        this.requestState = 1000;
                        return true;
                    }
                }
            }
        }
        return super.onDrag(x, y);
    }

    @Override
    final void onEnter()
    {
        // Buttons are rebuilt on every entry, and their order matters: draw and updatePageButtons
        // address the two arrows as children 0 and 1.
        clearChildren();

        int y = GameView.centerY;
        GameImage arrow_left = painter.loadImage(26, 4);
        BaseScene btn1 = new AnimatedButton(25, y, arrow_left);
        // Each ClickAction code matches a layer value in onTick: 10 and 20 move the page, and 999
        // from the close button reaches the default branch as nextScreen.
        btn1.handler = new ClickAction(this, 10);
        addChild(btn1);

        int btn2_x = GameView.designWidth - 25 - 27;
        int btn2_y = GameView.centerY;
        GameImage arrow_right = painter.loadImage(26, 5);
        BaseScene btn2 = new AnimatedButton(btn2_x, btn2_y, arrow_right);
        btn2.handler = new ClickAction(this, 20);
        addChild(btn2);

        int btn3_y = 20;
        GameImage icon_idx1 = painter.loadImage(26, 26);
        AnimatedButton btn3 = new AnimatedButton(20, btn3_y, icon_idx1);
        btn3.animateOnPress = 1;
        // The codes 30, 40 and 50 are the layer codes that onTick handles.
        btn3.handler = new ClickAction(this, 30);
        addChild(btn3);

        // The top icons are placed left to right from the previous button's bounds, with a 20 px
        // gap and then a 250 px gap.
        int btn4_x = btn3.rectX + btn3.rectW + 20;
        int btn4_y = 20;
        GameImage icon_idx2 = painter.loadImage(26, 27);
        AnimatedButton btn4 = new AnimatedButton(btn4_x, btn4_y, icon_idx2);
        btn4.animateOnPress = 1;
        btn4.handler = new ClickAction(this, 40);
        addChild(btn4);

        int btn5_x = btn4.rectX + btn4.rectW + 250;
        int btn5_y = 20;
        GameImage icon_idx3 = painter.loadImage(26, 28);
        AnimatedButton btn5 = new AnimatedButton(btn5_x, btn5_y, icon_idx3);
        btn5.animateOnPress = 1;
        btn5.handler = new ClickAction(this, 50);
        addChild(btn5);

        int btn6_x = GameView.designWidth - 88;
        int btn6_y = 15;
        GameImage close_icon = painter.loadImage(20, 2);
        AnimatedButton btn6 = new AnimatedButton(btn6_x, btn6_y, close_icon);
        btn6.handler = new ClickAction(this, 999);
        btn6.animateOnPress = 1;
        addChild(btn6);

        this.clipChildren = false;
        // Friend mode starts its fetch at once. Global mode keeps whatever requestState already held,
        // which is 0 (a fetch) on a fresh screen.
        if (gameData.rankMode == 1) {
            this.requestState = 10;
        }
    }

    /**
     * A closed rank screen starts afresh, as a new one would: the next visit fetches again from
     * page 0.
     */
    @Override
    final void onExit()
    {
        this.requestState = 0;
        this.page = 0;
    }

    /**
     * A layer of -1 means no pending action; it is reset after handling, so each press acts once.
     * Page moves depend on updatePageButtons having disabled the arrow at either end.
     */
    @Override
    public final void onTick()
    {
        if (this.layer != -1) {
            switch (this.layer) {
                case 10:
                    this.page = this.page - 1;
                    updatePageButtons();
                    break;
                case 20:
                    this.page = this.page + 1;
                    updatePageButtons();
                    break;
                // Choosing the mode already shown does nothing; switching modes starts that mode's
                // fetch.
                case 30:
                    if (gameData.rankMode != 0) {
                        gameData.rankMode = 0;
                        this.requestState = 0;
                    }
                    break;
                case 40:
                    if (gameData.rankMode != 1) {
                        gameData.rankMode = 1;
                        this.requestState = 10;
                    }
                    break;
                // Code 50 asks for screen 100; every other code, such as 999 from the close
                // button, passes through as nextScreen.
                case 50:
                    gameData.nextScreen = 100;
                    break;
                default:
                    gameData.nextScreen = this.layer;
                    break;
            }
            this.layer = -1;
        }
    }
}
