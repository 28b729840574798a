/*
 * A SurfaceView that holds the shared render state: an RGB_565 off-screen bitmap drawn through a
 * GameCanvas, and scale factors that map a 900x600 design space onto the landscape screen. Static
 * request methods post numbered messages to messageHandler, which must be assigned before any of
 * them runs, so code on any thread can ask the UI thread for toasts, store pages, the keyboard or
 * the loading panel. Touches are scaled into design units before they reach beginTouch, moveTouch
 * and endTouch, and touchCount, shared with key events, admits one press at a time. startThread
 * and stopThread create and join the GameThread and pause or resume looping sound and GameClock
 * with it.
 */
package velnerel.lib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

import velnerel.game.td_r_google.FakeEditText;
import velnerel.game.td_r_google.GameClock;
import velnerel.game.td_r_google.TextRenderer;
import velnerel.game.td_r_google.TextureCache;
import velnerel.lib.anim.AnimationCache;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	public static SurfaceHolder holder;
	public static Context context;
	public static FakeEditText inputField = null;
	/**
	 * Fixed logical resolution: drawing is scaled up from it and touch coordinates are scaled back
	 * down into it.
	 */
	public static int designWidth = 900;
	public static int designHeight = 600;
	/**
	 * Glyph metric defaults that updateSize replaces with the canvas's values.
	 */
	public static int cjkCharWidth = 11;
	public static int latinCharWidth = 6;
	public static int centerX;
	public static int centerY;
	/**
	 * Set by stopThread: 0 means GameClock was running and startThread must restart it; 1 means it
	 * was already stopped and stays stopped.
	 */
	int clockState;
	public static int lineHeight;
	/**
	 * Inverse of scaleX and scaleY, so screen pixels multiplied by these give design units.
	 */
	public static float touchScaleX = 1.0F;
	public static float touchScaleY = 1.0F;
	public static float scaleX = 1.0F;
	public static float scaleY = 1.0F;
	public float zoomX = 1.0F;
	public float zoomY = 1.0F;
	public static boolean enabled = false;
	public static KeyguardManager keyguardManager = null;

	public static GameCanvas canvas;
	public Bitmap buffer;

	public ResourceReader resourceReader = new ResourceReader();
	public TextureCache textureCache = new TextureCache();
	public ResourceManager resources = new ResourceManager();
	public TextRenderer textRenderer = new TextRenderer();
	public SoundManager sound = new SoundManager();
	public AnimationCache animationCache = new AnimationCache();
	public Rect designRect = null;
	public Rect screenRect = null;
	public GameThread gameThread;
	public long lastTick = 0L;

	public static boolean ready = false;
	public static Handler messageHandler;
	/**
	 * Set to the whole screen by resetDirtyRect.
	 */
	Rect dirtyRect = new Rect();
	public RecordStore recordStore;
	/**
	 * Number of presses held, shared by the touch and key handlers and clamped at zero.
	 */
	public int touchCount = 0;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		GameView.context = context;
		GameView.holder = getHolder();
		// Kept static so startThread and SoundManager.playSound can check whether the lock screen
		// restricts input.
		GameView.keyguardManager = (KeyguardManager) GameView.context.getSystemService(Context.KEYGUARD_SERVICE);
		Display display = ((WindowManager) GameView.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The full display size is used before layout, and updateSize swaps it to landscape if
		// needed.
		updateSize(display.getWidth(), display.getHeight());
		GameView.holder.addCallback(this);
	}

	public void onCanvasReady(GameCanvas canvas) {
	}

	/**
	 * Posted as what=0, which MessageHandler shows as a short toast at the bottom of the screen;
	 * the Handler does the UI work, so the caller can be on any thread.
	 */
	public static void showToast(CharSequence text) {
		GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 0, text));
	}

	public static void openStoreProduct(String id) {
		GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 9, id));
	}

	/**
	 * Code 150 makes the loadingPanel view visible and 151 sets it to GONE.
	 */
	public static void setLoadingVisible(boolean visible) {
		if (visible) {
			GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 150, null));
		} else {
			GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 151, null));
		}
	}

	/**
	 * Posted as what=300: MessageHandler puts a non-null text into inputField, then shows the soft
	 * keyboard for it.
	 */
	public static void showSoftKeyboard(String text) {
		GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 300, text));
	}

	public static void resumeState() {
	}

	public static boolean isKorean() {
		// compareTo returning 0 is plain string equality on the language code.
		return Locale.getDefault().getLanguage().compareTo("ko") == 0;
	}

	public static boolean isJapanese() {
		return Locale.getDefault().getLanguage().compareTo("ja") == 0;
	}

	// Always treats the longer side as the width (landscape).
	private void updateSize(int width, int height) {
		if (height > width) {
			int temp = width;
			width = height;
			height = temp;
		}

		// Rebuilds only when the size really changes, so a repeat call with the same size keeps
		// the current buffer and canvas.
		if (screenRect == null || screenRect.width() != width || screenRect.height() != height) {
			screenRect = new Rect(0, 0, width, height);
			designRect = new Rect(0, 0, GameView.designWidth, GameView.designHeight);
			// The bitmap has the screen's pixel size, not the design size; the canvas scale does
			// the mapping.
			buffer = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			canvas = new GameCanvas(buffer);
			canvas.drawRGB(0, 0, 0);
			// Example: a 1280x720 screen gives scaleX 1280/900 ≈ 1.422 and scaleY 720/600 = 1.2,
			// so touchScale is about 0.703 and 0.833, and a tap at (640,360) maps to design
			// (450,300), the centre.
			GameView.scaleX = (width / (float)GameView.designWidth);
			GameView.scaleY = (height / (float)GameView.designHeight);
			canvas.setScale(GameView.scaleX, GameView.scaleY);
			GameView.cjkCharWidth = canvas.cjkCharWidth;
			GameView.latinCharWidth = canvas.latinCharWidth;
			GameView.lineHeight = canvas.lineHeight;
			GameView.touchScaleX = GameView.designWidth / (float)width;
			GameView.touchScaleY = GameView.designHeight / (float)height;
			GameView.centerX = GameView.designWidth / 2;
			GameView.centerY = GameView.designHeight / 2;
		}

	}

	/**
	 * Returns the manifest versionName, or the text "not Found" if the package lookup fails.
	 */
	public static String getVersionName() {
		PackageInfo pInfo = null;

		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "not Found";
		}
		return pInfo.versionName;
	}

	/**
	 * Returns versionCode as decimal text, with the same "not Found" fallback.
	 */
	public static String getVersionCode() {
		PackageInfo pInfo = null;

		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "not Found";
		}
		return Integer.toString(pInfo.versionCode);
	}

	/**
	 * Default handling: the first press is counted and reported as not handled (false); any press
	 * while one is already held returns true. Subclasses can override it.
	 */
	public boolean beginTouch(int x, int y) {
		boolean result;
		if (this.touchCount > 0) {
			result = true;
		} else {
			this.touchCount++;
			result = false;
		}
		return result;
	}

	public boolean moveTouch(int x, int y) {
		return false;
	}

	public static void resetState() {
	}

	/**
	 * Lowers the held count, clamped at zero, so an up event with no matching down cannot make it
	 * negative.
	 */
	public boolean endTouch(int x, int y) {
		--touchCount;
		if (touchCount < 0) {
			touchCount = 0;
		}
		return false;
	}
	
	/**
	 * Starts su and pipes it a shell command, then an exit. It returns true when su exits with any
	 * value other than 255. An IOException (for example, no su binary) or an interruption returns
	 * false.
	 */
	public static boolean isRooted() {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("echo \"Do I have root?\" >/system/sd/temporary.txt\n");
			os.writeBytes("exit\n");
			os.flush();
			
			try {
				// Blocks until su ends; the piped exit command closes its shell.
				process.waitFor();
				// An exit value of 255 means su was refused.
				return process.exitValue() != 255;
			} catch (InterruptedException e) {
			}
		} catch (IOException e) {
		}
		return false;
	}
	
	/**
	 * Pauses looping sounds and tells the game thread to stop, then joins it. If GameClock was
	 * running, it is stopped and that fact is kept in clockState for startThread.
	 */
	public final void stopThread() {
		boolean joining = true;
		sound.pauseAll(true);
		if (gameThread != null) {
			gameThread.running = false;
		}

		// Retry until the game thread has really finished.
		while (joining) {
			try {
				if (gameThread != null) {
					gameThread.join();
				}
				joining = false;
			} catch (InterruptedException e) {
			}
		}
		gameThread = null;

		// clockState becomes 0 only when the clock was running, which is the case where
		// startThread starts it again.
		clockState = !GameClock.running ? 1 : 0;
		if (clockState == 0) {
			GameClock.stop();
		}
	}

    /**
     * Does nothing while the keyguard restricts input or while a thread already exists, so
     * repeated calls never start a second loop. Otherwise it starts a new GameThread, resumes the
     * current looping sound and, when clockState is 0, GameClock.
     */
    public final void startThread() {
		if(!keyguardManager.inKeyguardRestrictedInputMode()) {
			if(gameThread == null) {
				gameThread = new GameThread(this);
				gameThread.running = true;
				gameThread.start();
				sound.pauseAll(false);
				if (clockState == 0) {
					GameClock.start();
				}
			}
		} 
	}

	public void releaseSound() {
		this.sound.release();
	}

	/**
	 * Posted as what=402, so the activity releases sound on the handler's thread.
	 */
	public static void requestReleaseSound() {
		GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 402, null));
	}

	/**
	 * Posted as what=403, which calls the activity's clearPendingPurchase.
	 */
	public static void requestGameStart() {
		GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 403, null));
	}

	/**
	 * Marks the whole screen dirty; screenRect is set in the constructor, so it exists by the time
	 * this is called.
	 */
	public final void resetDirtyRect() {
		this.dirtyRect.set(this.screenRect);
	}

	/**
	 * Posted as what=1000, which calls the activity's onDestroy directly.
	 */
	public static void requestDestroy() {
		GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 1000, null));
	}

	public void onGameStart() {
	}

	public void onGamePause() {
	}

	/**
	 * Back posts what=103, which runs an UpdatePromptTask on the UI thread. Other keys share
	 * touchCount with touches, so a key pressed while a finger is down is reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = true;
			if(keyCode == KeyEvent.KEYCODE_BACK) { 
				GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 103, null));
			} else if (this.touchCount > 0) {
				result = true;
			} else {
				this.touchCount++;
				result = false;
			}
			return result;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return true;
	}

	/**
	 * Always returns true. It also lowers the count after Back, which never raised it; the clamp
	 * at zero absorbs that.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		--this.touchCount;
		if (this.touchCount < 0) {
			this.touchCount = 0;
		}
		return true;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reached on layout changes; updateSize itself ignores a size that matches the current
		// buffer.
		if (w != oldw || h != oldh) {
			updateSize(w, h);
		}
	}

	/**
	 * Scales the event into design units, then dispatches it. The result starts true and is ORed
	 * with each handler's value, so every event is consumed. Actions other than down, up and move
	 * reach no handler.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		int x = (int)(event.getX() * GameView.touchScaleX);
		int y = (int) (event.getY() * GameView.touchScaleY);
		boolean isTouchEventHandled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			isTouchEventHandled = isTouchEventHandled | beginTouch(x, y);
			break;
		}
		case MotionEvent.ACTION_UP:
			isTouchEventHandled = isTouchEventHandled | endTouch(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			isTouchEventHandled = isTouchEventHandled | moveTouch(x, y);
			break;
		}

		return isTouchEventHandled;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// An existing game thread is asked to redraw so the new surface gets filled.
		if (this.gameThread != null) {
			this.gameThread.requestRedraw();
		}
		setFocusable(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setFocusable(true);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
