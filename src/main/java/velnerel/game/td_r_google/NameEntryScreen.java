/*
 * Lets the player type a name into the shared GameView.inputField. onEnter hooks the field's
 * editor actions, limits input to 8 characters and adds three buttons; the first draw adds a hint
 * dialog above them. The typed text reaches playerName only when the IME done action arrives.
 * onTick turns the recorded button id into gameData.nextScreen, and the confirm button's target
 * depends on whether a name was entered.
 */
package velnerel.game.td_r_google;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import velnerel.lib.GameCanvas;
import velnerel.lib.GameView;

public final class NameEntryScreen extends ChildContainer implements TextView.OnEditorActionListener {
    FakeEditText nameInput = null;
    String playerName = "";
    boolean dialogShown = false;
    int tab = 0;
    int inputY = GameView.centerY - 30;

    @Override
    public final void draw(GameCanvas canvas) {
        // The dialog is built on the first draw, after the buttons from onEnter, so it is the last
        // child and draws and takes touches above them.
        if(!this.dialogShown) {
        	resources.loadIndexed(0, 0);
        	RichTextView dialog = new RichTextView(resources, tab + 120, GameView.centerX - 250, GameView.centerY - 120, 500, 220);
        	dialog.showHint = true;
        	this.addChild(dialog);
			this.dialogShown = true;
        }

        painter.drawImage(canvas, 22, 4, 0, 0);
		painter.drawImage(canvas, 20, 0, 0, 0);
        painter.drawImageAnchored(canvas, 22, 5, GameView.centerX, GameView.centerY + 30, 3);
        painter.drawImageAnchored(canvas, 26, this.tab == 0?15:29, GameView.centerX, 28, 17);
        canvas.setTextColorAndEffect(0x00ffffff, 0);
        int drawY = GameView.centerY - 10;

        canvas.fillRoundRect(GameView.centerX - 206, drawY + 124, 412, 62, 10, 9857356);
        // Child 1 is the hidden button over the name field; this box gives it a look and turns
        // black (0) while it is pressed.
        canvas.fillRoundRect(GameView.centerX - 200, drawY + 130, 400, 50, 10, this.children.get(1).paused?0:3415822);
        canvas.setTextColorAndEffect(0x00ffffff, -2);
        canvas.drawStyledText(this.playerName, GameView.centerX - 185, drawY + 137);
        super.draw(canvas);
        this.onTick();
    }

	// Touch release; the topmost child that handles it wins
    @Override
    public final boolean onDrag(int touchX, int touchY) {
    	boolean handled = false;
        // Children are tried from last to first, so the dialog, added last, gets the release
        // before the buttons.
        for(int loopIndex = this.children.size() - 1; loopIndex >= 0; --loopIndex) {
        	if (this.children.get(loopIndex).onDrag(touchX, touchY)) {
				handled = true;
				break;
			}
        }

        return handled;
    }

	// Sets up the input field and builds the buttons
    @Override
    final void onEnter() {
        this.clearChildren();
        // The name is emptied on each entry; only onEditorAction sets it again.
        this.playerName = "";
        this.nameInput = GameView.inputField;
		// We want to handle IME actions in onEditorAction()
        this.nameInput.setOnEditorActionListener(this);
        // The value combines the IME flag bits with the done action, matching IME_ACTION_DONE in
        // onEditorAction.
        this.nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_DONE);
        this.nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        AnimatedButton button = new AnimatedButton(GameView.designWidth - 88, 15, painter.loadImage(20, 2));
        button.handler = new ClickAction(this, 0);
        button.animateOnPress = 1;
        this.addChild(button);
        // This button has no image and is hidden, so it draws nothing but still catches taps over
        // the name box drawn in draw.
        button = new AnimatedButton(GameView.centerX - 200, GameView.centerY - 10 + 130);
        button.handler = new ClickAction(this, 1);
        button.hidden = true;
        this.addChild(button);
        button = new AnimatedButton(GameView.centerX + 100, GameView.centerY + 175 + 15, painter.loadImage(12, 1));
        button.animateOnPress = 1;
        button.handler = new ClickAction(this, 3);
        this.addChild(button);
        this.setBounds(0, 0, GameView.designWidth, GameView.designHeight);
        this.clipChildren = false;
    }

	// Processes the pending button result
    @Override
    public final void onTick() {
        // When CreateIdClient.confirm returns true, the pending id is kept for a later tick.
        if (CreateIdClient.confirm(this)) return;
        if(this.layer != -1) {
            switch(this.layer) {
            case 0:
                gameData.nextScreen = 999;
                break;
            case 1:
                gameData.nextScreen = 900;
                break;
            case 3:
                // With an empty playerName the confirm goes to 20, which also happens when text
                // was typed but done was never pressed.
                if(this.playerName.length() > 0) {
                	gameData.nextScreen = 10;
                } else {
                	gameData.nextScreen = 20;
                }
            }

            this.layer = -1;
        }
    }

	// Called when IME done button (return key) is hit
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch(view.getId()) {
        case R.id.edittext:
            switch(actionId) {
            case EditorInfo.IME_ACTION_DONE:
                this.playerName = GameView.inputField.getText().toString().trim();
                // Returning false leaves the action unconsumed, so the IME still does its default
                // handling.
                return false;
            }
        }

        return false;
    }
}
