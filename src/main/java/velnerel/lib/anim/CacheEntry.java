/*
 * Pairs an animation id with its loaded AnimSet for AnimationCache lookups.
 */
package velnerel.lib.anim;

final class CacheEntry {

    public int id;

    AnimSet anim;

    CacheEntry(int id, AnimSet anim) {
        this.anim = anim;
        this.id = id;
    }
}
