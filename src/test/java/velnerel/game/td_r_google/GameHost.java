package velnerel.game.td_r_google;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import velnerel.lib.GameView;

/**
 * The host's part of running the game under Robolectric, shared by the start (Play) and the tests:
 * permissions granted as at install, sounds the media shadow can play, the game server setting pointed
 * at this machine, a surface that draws into a screen bitmap, touch and key input, and the main looper
 * idled so that the messages the game thread posts run.
 */
public class GameHost implements SurfaceHolder {
	public ActivityController<ToyDefender> controller;
	public ToyDefender activity;
	public Bitmap screen;
	private int toastsSeen;
	private AlertDialog dialogSeen;

	public GameHost(int serverPort) {
		// The game reads its server from these properties; the port is the one given to the host.
		System.setProperty("td.server.host", "127.0.0.1");
		System.setProperty("td.server.port", Integer.toString(serverPort));
		Application app = RuntimeEnvironment.getApplication();
		org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
		// Every media source reports 600000 ms, so sounds load and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	/** Creates the activity, gives GameView this surface, resumes it and runs until the first frames. */
	public GameHost start() {
		controller = Robolectric.buildActivity(ToyDefender.class).create().start();
		activity = controller.get();
		// Set before resume, so the game thread's first frames already draw here.
		GameView.holder = this;
		controller.resume().visible();
		run(300);
		return this;
	}

	/**
	 * Lets the game thread draw for ms milliseconds of real time, moving Robolectric's clock along with
	 * it, while the main looper runs what it posts.
	 */
	public void run(long ms) {
		// 15 ms steps of real sleep, each followed by as much looper time.
		for (long t = 0; t < ms; t += 15) {
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				return;
			}
			ShadowLooper.idleMainLooper(15, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * A finger down and up at (x, y) in the game's 900x600 design coordinates. Each event waits for the
	 * frame being drawn, as the game thread shows a screen and builds its buttons within one frame.
	 */
	public void tap(int x, int y) {
		// Design coordinates divided by the view's touch scale give view pixels.
		float sx = x / GameView.touchScaleX, sy = y / GameView.touchScaleY;
		long t = SystemClock.uptimeMillis();
		TD view = (TD) activity.findViewById(R.id.SurfaceView01);
		// Shares the host's monitor with lockCanvas and saveScreen.
		synchronized (this) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		}
		run(100);
		synchronized (this) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, sx, sy, 0));
		}
		run(400);
	}

	/** A tap on the middle of a button or other scene. */
	public void tap(BaseScene scene) {
		tap(scene.rectX + scene.rectW / 2, scene.rectY + scene.rectH / 2);
	}

	/** Lets the game run until the condition holds, failing once ms milliseconds pass without it. */
	public void until(BooleanSupplier condition, long ms) {
		// The condition is checked before any running, so one that already holds returns at once;
		// otherwise it is polled every 50 ms.
		for (long t = 0; !condition.getAsBoolean(); t += 50) {
			assertTrue("timed out", t < ms);
			run(50);
		}
	}

	public void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(300);
	}

	public void type(String text) {
		GameView.inputField.setText(text);
		run(100);
	}

	/** Toast and dialog texts shown since the last call. */
	public String messages() {
		StringBuilder out = new StringBuilder();
		for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Each dialog is reported once, and only while it is showing.
		if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
			dialogSeen = dialog;
			ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
			out.append("dialog: ").append(shadow.getTitle()).append(" / ").append(shadow.getMessage()).append('\n');
		}
		return out.toString();
	}

	public void saveScreen(File file) throws IOException {
		file.getParentFile().mkdirs();
		synchronized (this) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	public void stop() {
		// Runs the full teardown, then idles the looper so messages posted during it run.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	@Override
	public synchronized Canvas lockCanvas(Rect dirty) {
		Bitmap buffer = ((TD) activity.findViewById(R.id.SurfaceView01)).buffer;
		// Recreated whenever the game's buffer changes size.
		if (screen == null || screen.getWidth() != buffer.getWidth() || screen.getHeight() != buffer.getHeight()) {
			screen = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
		}
		return new Canvas(screen);
	}

	@Override
	public Canvas lockCanvas() {
		return lockCanvas(null);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Rect getSurfaceFrame() {
		// Empty until the first frame is locked.
		return new Rect(0, 0, screen == null ? 0 : screen.getWidth(), screen == null ? 0 : screen.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
