package velnerel.game.td_r_google;

import velnerel.lib.GameImage;

/**
 * Cache Entry for Texture Cache  
 *
 */
final class CacheEntry {
	
	//게임에서의 이미지 객체.
	private GameImage texture;
	
	// Entry 키값...
	public int key;
	
	// acquire 호출 횟수 
	int refCount; 
	
	final TextureCache owner;

	CacheEntry( TextureCache owner, int key, GameImage texture) {
        this.owner = owner;
        this.texture = texture;
        this.key = key;
        this.refCount = 0;
    }

    /**
     * Each lookup hit counts one use; nothing in this class reads or decrements the count.
     */
    final GameImage acquire() {
        refCount++;
        return texture;
    }

    final void dispose() {
        
    	// The image is released only when isLoaded is false; the reference is always dropped.
    	if ( !texture.isLoaded) {
    		texture.release();
    	}
        texture = null;
    }
}
