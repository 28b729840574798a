/*
 * Base node for the scene tree. It holds static references to the shared services every scene
 * reaches, a bounding rectangle with hit testing, and a child list whose members point back to
 * their parent. Drawing, input and lifecycle hooks are empty defaults for subclasses to override,
 * and the input hooks return false to report an event as unhandled.
 */
package velnerel.game.td_r_google;

import java.util.ArrayList;

import velnerel.lib.GameCanvas;
import velnerel.lib.RecordStore;
import velnerel.lib.ResourceManager;
import velnerel.lib.SoundManager;
import velnerel.lib.anim.AnimationCache;

public class BaseScene extends TimedSprite {

	public static TextureCache painter;
	public static TextRenderer textRenderer;
	public static SoundManager sound;
	public static AnimationCache animationCache;
	public static ResourceManager resources;
	public static RecordStore recordStore;
	public static MainScreen mainScreen;
	public static StageScreen gameData;
	
	public int rectX;
	public int rectY;
	public int rectW;
	public int rectH;
	public int pivotX;
	public int pivotY;
	public int frameCounter = 0;

	protected int touchState = 0;
	protected int activeIndex = -1;

	boolean paused = false;
	boolean dirty = false;
	boolean enabled = true;
	boolean modal = false;
	public BaseScene parent = null;

	protected ArrayList<BaseScene> children = new ArrayList<BaseScene>();
	
	public int layer = -1;
	public ClickAction handler = null; 
	
	/**
	 * Returns a value that grows to 130% of size and settles back to 100% over rate milliseconds.
	 * x runs from 0 to 160, and values above 130 are mirrored as 260 - x. With rate 300 and size
	 * 50, t=150 gives x=80 and a result of 40; t=300 gives x=160, then 100, then 50.
	 */
	static int pingPong(int rate, long startMs, int size) {
		int t = (int)(System.currentTimeMillis() - startMs);
		// Times past rate are clamped, so the result stays at size once the animation ends.
		if (t > rate) t = rate;
		int x = (t * 160 / rate);
		if (x > 130) x = 100 - (x - 160);
		x = (x * size / 100);
		return x;
	}
	
	public void setBounds(int x, int y, int w, int h) {
		rectX = x;
		rectY = y;
		rectW = w;
		rectH = h;
	}
	
	/**
	 * A null argument is ignored; otherwise the child gets this scene as parent and is appended to
	 * the end of the list.
	 */
	protected final void addChild(BaseScene s) {
		if (s != null) {
			s.parent = this;
			children.add(s);
		}
	}
	
	/**
	 * Unlike addChild, this does no null check, so s must be non-null and i must be in 0..size().
	 */
	final void addChildAt(BaseScene s, int i) {
		s.parent = this;
		children.add(i,s);
	}
	
	public void setLayer(int n) {
		layer = n;
	}
	
	public void onTick() {}

	@Override
	public void draw(GameCanvas g) {}
	
	public void drawAt(GameCanvas g, int x, int y) {}
	
	public boolean onPress(int x, int y) { return false; }
	
	public boolean onRelease(int x, int y) { return false; }
	
	public boolean onDrag(int x, int y) { return false; }
	
	/**
	 * Left and top edges are inside, right and bottom edges are not, so a rectangle 10 wide at x=0
	 * contains x from 0 to 9.
	 */
	public boolean contains(int x, int y) {
		return x >= rectX && x < rectX + rectW && y >= rectY && y < rectY + rectH;
	}
	
	void onEnter() {}
	
	void onExit() {}
	
	final void clearChildren() {
		if (children.size() > 0) children.clear();
	}
}
