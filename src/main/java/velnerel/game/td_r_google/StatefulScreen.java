/*
 * Base for screens driven by a state stack: pushState saves the current state before switching,
 * and popState restores it. tickState must run once per frame; it counts frames in stateTicks and
 * resets the tick and step counters whenever the state or stepCount changes.
 */
package velnerel.game.td_r_google;

import java.util.Stack;

public class StatefulScreen extends BaseScene {
	static int NO_STATE = -1;
	protected int stateId;
	protected int prevStateId;
	protected int stepCount;
	protected int prevStepCount;
	protected int stateTicks;
	Stack<Integer> stateStack = new Stack<Integer>();
	BaseScene activeScreen = null;
	StatefulScreen parentScreen = null;

	final void enterScreen(ChildContainer screen) {
		screen.onEnter();
		this.activeScreen = screen;
	}

	final void releaseScreen() {
		this.activeScreen.clearChildren();
		this.activeScreen.onExit();
		this.activeScreen = null;

	}

	protected final void pushState(int newState) {
		stateStack.push(new Integer(this.stateId));
		this.stateId = newState;
	}

	protected final void popState() {
		this.stateId = stateStack.pop();
		// Popping NO_STATE passes the pop to the parent, drops the parent link and pops once more,
		// so the stack must hold an entry below it.
		if (stateId == NO_STATE && this.parentScreen != null) {
			this.parentScreen.popState();
			this.parentScreen = null;
			this.stateId = stateStack.pop();
		}
		// Forces the next tickState to treat the restored state as new and reset its counters.
		this.prevStateId = -1;
	}

	protected final void tickState() {
		this.stateTicks += 1;
		if (this.stateId != this.prevStateId) {
			this.prevStepCount = 0;
			this.stepCount = 0;
			this.stateTicks = 0;
			this.prevStateId = this.stateId;
		} else {
			if (this.stepCount != this.prevStepCount) {
				this.stateTicks = 0;
				this.prevStepCount = this.stepCount;
			}
		}
	}
}
