/*
 * Activity entry point that stores static references, inflates the layout, and gives GameView the
 * activity's handler, the TD view and the FakeEditText input field before hiding the loading
 * indicator. It also picks a random CipherUtil.scale. Every key callback is passed to the game
 * view; key multiple and key up always report the event as handled.
 */
package velnerel.game.td_r_google;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import velnerel.lib.ArmActivity;
import velnerel.lib.GameView;

public class ToyDefender extends ArmActivity {

    public static ToyDefender instance = null;
    public static Context appContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        appContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // TD.purchaseItem posts its messages through GameView.messageHandler, so this assignment
        // has to come first.
        GameView.messageHandler = handler;
        gameView = (TD) findViewById(R.id.SurfaceView01);
        // FakeEditText sends Enter to this same static field.
        GameView.inputField = (FakeEditText) findViewById(R.id.edittext);
        GameView.inputField.setVisibility(View.VISIBLE);
        GameView.setLoadingVisible(false);

        // random factor in the range 36 ~ 98
        CipherUtil.scale = 36 + Math.abs(TD.random.nextInt() % 63);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return gameView.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int multipleCount, KeyEvent event) {
        gameView.onKeyMultiple(keyCode, multipleCount, event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        gameView.onKeyUp(keyCode, event);
        return true;
    }
}
