/*
 * Point data parsed by AnimLoader: one point list per layer, anchor points with a parallel int
 * each, and overall width and height.
 */
package velnerel.lib.anim;

import java.util.ArrayList;

public final class AnimData {
    public int layerCount;

    public ArrayList<Point>[] groups;

    public ArrayList<Point> anchors;

    public int[] anchorValues;

    public int width;

    public int height;

    AnimData() {
        layerCount = 0;
        groups = null;
        anchors = null;
        anchorValues = null;
    }

    /**
     * Needs groups and anchors as built by AnimLoader; a null anchors list would throw here.
     */
    public final void release() {
        for (int i = 0; i < layerCount; i++) {
            groups[i].clear();
            groups[i] = null;
        }
        groups = null;
        anchors.clear();
        anchors = null;
        anchorValues = null;
    }
}
