/*
 * Holds an animation set's path and frames; release drops the frames.
 */
package velnerel.lib.anim;

public final class AnimSet {

	public String path;

	public AnimFrames[] animations;

	public final void release() {
		animations = null;
	}
}
