/*
 * An EditText that turns a hardware Enter key press into a done editor action and passes every
 * other key to the normal EditText handling.
 */
package velnerel.game.td_r_google;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import velnerel.lib.GameView;

public class FakeEditText extends EditText {

	public FakeEditText(Context context) {
		super(context);
	}

	public FakeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FakeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			// Enter is consumed here instead of being typed, and the action goes to the static
			// GameView.inputField rather than necessarily to this instance.
			GameView.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
}
