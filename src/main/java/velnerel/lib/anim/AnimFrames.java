/*
 * Per-frame parallel arrays of part ids and x/y offsets for one group.
 */
package velnerel.lib.anim;

public final class AnimFrames {
	byte frameCount;

	short[][] partIds;

	short[][] offsetX;

	short[][] offsetY;
}
