/*
 * Base class for battle effects that override enter and draw. The constructor sets state to 0,
 * which the effect draws treat as idle.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

public class SceneBase{

	// Animation Class Data
	velnerel.lib.anim.AnimationPlayer animation;
	long startTime;
	long lastTime;
	int x, y;
	int step;

	// scene
	BattleScreen scene = null;
	
	// scene state 
	int state = 0;		
	int subState = 0;
	
	public SceneBase(BattleScreen scene) {

		this.scene = scene;
		this.state = 0;
	}
	
	void enter() {}
	
	void draw(GameCanvas g){}
	
}
