package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.ResourceReader;

/*
 * 이미지 팩파일의 이미지를 캐쉬해서 관리하는 객체이다.
 * 키값은 (팩파일 인덱스 또는 팩파일 이름의 hashCode) << 16 | 이미지 인덱스 로 구성된다.
 */
public final class TextureCache {
	
	/* *****************************
	 *  Texture Cache 정보 
	 * 
	 */
	// 이미지 팩파일 이름 
	public static final String imageNames[] = {
		"imgTitle",		"imgGame",		"imgGameBG",	"imgUI",		"imgCmdUI",		"imgSkillUI",	"imgMonInfo",	"imgEffect",
		"imgArea",		"imgCmdUI2",	"imgMastery",	"imgResult",	"imgTowerInfo",	"imgMenu",		"imgIntro",		"imgLoading",
		"imgAchieve",	"imgAchieveIcons",		"imgItemShop",	"imgIntro2", "imgEncyclopedia",	"imgMonsters",	"imgGift",		"imgBanner",
		"imgBuffText",	"imgEnding",	"imgChallenge"
    };

	/* **************************************************
	 *  
	 *  TextureCache 상수 				Start 
	 * 
	 */
	
	// Entry Array 의 초기 크기
	static int initialCapacity = 50;

	// Entry 수가 이보다 적으면 선형 검색을 한다.
	private static final int SCANLIMIT 				= 8;
	
	/* **************************************************
	 *  
	 *  TextureCache 의존성 변수 			Start 
	 * 
	 */
	
	// 이미지 Resource Loader 
	public  ResourceReader loader;

	// Texture Entry Array
	CacheEntry entries[];
	
	// Array 의 빈공간에 대한 Index Number
	// 따라서 Entry 의 사용시작은 0 양의 정수 
	int count;
	
	// Entry 의 키값에 대한 정렬이 필요한지 여부
	boolean needsSort;
	
	/* **************************************************
	 *  
	 *  TextureCache 메소드 				Start 
	 * 
	 */
	
	/**
	 * TextureCache 생성자    
	 * - 초기 EntryArray 의 초기 설정을 하도록 한다. 
	 * 
	 */
	public TextureCache() {
		// 기본 Entry 의 초기 할당 숫자 만큼 Array 를 잡는다.
		 entries = new CacheEntry[ initialCapacity ];
		 needsSort = false;
		 count = 0;
	}

	// 해당 위치의 Entry 를 해제하고 배열에서 뺀다. (음수이면 무시)
	private void removeEntry(int index) {
		// A negative index (the -1 from indexOf on a miss) is ignored, so removing an uncached key
		// is a no-op.
		if (index >= 0) {
			// The entry releases its image before it leaves the array; the shift below then closes
			// the gap.
			entries[index].dispose();

			// 저장배열을 이동한다.
			System.arraycopy(entries, index + 1, entries, index, entries.length - index - 1);

			// count is decremented before clearing so the now-duplicated last slot is nulled,
			// keeping slots at or past count empty.
			count--;
			entries[count] = null;
		}
	}
	
	// 키값에 따른 내림차순 정렬  
	private void sortEntries(int p_left, int p_right){
		
		int left = p_left;
		int right = p_right;
		CacheEntry temp;
		int j;

		// Descending quicksort on key: each pass splits into a part greater than mid, a part equal
		// and a part less, recurses into the greater part and loops on the rest.
		for (; left < right; left = j + 1) {
			int mid = entries[(left + right) >> 1].key;
			int lt = left;
			j = right;
			int i = left;

			while (i <= j) {
				// Entries smaller than the pivot stay at the right end.
				if (entries[j].key < mid) {
					j--;
					continue;
				}

				temp = entries[i];
				entries[i] = entries[j];
				entries[j] = temp;

				// Entries larger than the pivot are moved to the front block ending before lt.
				if (entries[i].key > mid) {
					temp = entries[lt];
					entries[lt] = entries[i];
					entries[i] = temp;
					lt++;
				}
				i++;
			}

			// Only the greater-than block is recursed; the loop continues from j + 1, skipping the
			// equal block.
			sortEntries(left, lt - 1);
		}
	}
	
	/*
	 * 캐쉬에 로드된 이미지를 그린다.             
	 * 
	 * @param key (팩파일 << 16) | 이미지 인덱스
	 * @param x	 화면 x 좌표
	 * @param y  화면 y 좌표
	 * @param align Align 값
	 * @return 캐쉬에 있어서 그렸으면 true
	 */
	private boolean drawCached( GameCanvas p_canvas, int key, int x , int y, int align ) {
		int index = indexOf( key);
        if ( index >= 0) {	// 캐쉬에 로드된 애이면...
            p_canvas.drawImageAligned( entries[index].acquire(), x, y, align);
            return true;
        }
        return false;
    }
	
	/**
	 * Returns the array index of key, or -1. Below SCANLIMIT entries it scans linearly, so no sort
	 * is needed for small caches.
	 */
	private int indexOf( int key) {
        if ( count == 0) return -1;
        int index;
        if ( count < SCANLIMIT) {
            for (index = 0; index < count; index++) {
                if ( entries[index].key == key) return index;
            }
            return -1;
        }
        // addEntry only sets needsSort, so the sort cost is paid lazily on the first lookup after
        // additions.
        if ( needsSort) {
            sortEntries( 0, count - 1);
            needsSort = false;
        }
        index = 0;
        int end = count - 1;
        do {
            int mid = (index + end) >> 1, entryKey = entries[mid].key;
            if (entryKey == key) {
                    return mid;
            }
            
            // The array is sorted descending, so a smaller entry key means the target lies to the
            // left.
            if ( entryKey < key) end = mid - 1;
            else index = mid + 1;
        } while ( index <= end);
        return -1;
    }
	
	private GameImage findCached( int key) {
        int index = indexOf( key);
        return index >= 0
                ? entries[index].acquire()
                : null;
    }
	
    /**
     * Image Pack File 을 Texture Cache 에서 로드하여 Return 한다.
     * TextureCache Entry Array 에 없으면 로드후에 Entry 에 등록하고,
     * 이미 로드된 이미지라면 이미 로드된 이미지 객체를 가져온다.
     *
     * @param sheetIndex Image Pack File Name index of image Names array
     * @param imgIndex   Image Index 번호
     * @return entryImage   Entry Cache 를 뒤진 후 로드된 이미지 객체
     */
    public final  GameImage loadImage( int sheetIndex, int imgIndex ) {

    	// key-값 계산 
        int key = sheetIndex << 16 | imgIndex;
        
        // Texture Cache 에 이미 있다면 가져오고, 
        // 그렇지 않다면 새로 로드한다. 
        GameImage entryImage = findCached( key);
        // On a miss the pack is reopened and the image is loaded and cached; later calls with the
        // same key reuse it.
        if ( entryImage == null) {
        	
            loader.open( imageNames[sheetIndex]);		// 이미지 팩파일을 오픈하고...
            entryImage = addEntry( loader, imgIndex, key);	// 엔트리에 추가한다.
            
        }
        return entryImage;
    }
    
    private GameImage addEntry( ResourceReader loader, int imgIndex, int key) {
        // Pack 파일에 있는 이미지를 로드한다.
        GameImage imgToCache = loader.loadImage( imgIndex);
        // Entry 를 생성한다.
        CacheEntry newEntry = new CacheEntry( this, key, imgToCache);
        // Array 가 거의 찼을 경우 Array copy 함수로 원본 크기의 Array 보다
        // 조금더 큰 Array Buffer 를 생성한다.
        if ( count == entries.length - 1) {
            
        	CacheEntry moreEntries[]  = new CacheEntry[count + 50];
            
        	System.arraycopy( entries, 0, moreEntries, 0, count);
            entries = moreEntries;
        }
        
        // Entry 에 등록하고...
        entries[count++] = newEntry;
        
        // 정렬이 필요함을 표시한다.
        needsSort = true;
        
        return imgToCache;
    }
    
    // 이미지를 리사이즈 후 그린다. (null 이면 무시)
    public static void drawResized( GameCanvas g, GameImage img, int x, int y, int width, int height) {
        if ( img != null) {
            img.resize(width, height);
            img.drawAligned(g, x, y, 3);
        }
    }
    
    /**
     * Texture Cache Entry Array 를 초기화 한다.
     *  
     */
    public final void clear() {

    	// Entry 객체와 객체가 사용한 메모리 영역 할당을 해제한다. 
    	for ( int i = 0 ; i <  entries.length ; i++ ) {
    		if ( entries[i] != null) {
    			entries[i].dispose();
    		}
    	}
    	
    	//	Entry 초기 할당 객체 수 만큼의 Entry Array 를 새로 할당한다.
        entries = new CacheEntry[ initialCapacity ];
        count = 0;
    }

    /**
     * Pack index 15 is forced into the high 16 bits, so this only finds images keyed under that
     * pack.
     */
    final void removeById(int imgIndex) {
        removeEntry(indexOf(imgIndex | (15 << 16)));
    }

    final void removeByName(String imgName, int index) {
        // Must use the same key formula as drawNamedImage and getNamedImage, or the entry is not
        // found.
        removeEntry(indexOf(imgName.hashCode() << 16 | index));
    }

    // UI 팩파일의 17번 이미지를 그린다.
    // 캐쉬에 없으면 로드해서 캐쉬에 저장한 후 그린다. 
    public final void drawUI(GameCanvas g, int x, int y) {
        
    	// Pack 3 ("imgUI") image 17; the same key as loadImage(3, 17).
    	int key = (3 << 16) | 17;

        boolean drawn = false;
        int index = indexOf(key);
        if ( index >= 0) {
            g.drawImageFlippedV(entries[index].acquire(), x, y);
            drawn = true;
        }
        if ( !drawn) {
            loader.open(imageNames[3]);
            g.drawImageMirrored(addEntry(loader, 17, key), x, y, 17);
        }
        
    }
	
    /**
     * Image Cache 에 Image 를 archive 한다. 
     * Cache 된 image 에 대한 draw 를 수행한다.
     * 
     * @param p_canvas 대상 GameCanvas
     * @param imgPackIndex Image Pack File의 index  
     * @param imgIndex   Image Pack File 중 특정 Image 의 index 
     * @param x			 대상캔버스로의 X 좌표 
     * @param y			 대상캔버스로의 Y 좌표
     */
    public final void drawImage( GameCanvas p_canvas, int imgPackIndex, int imgIndex, int x, int y) {
    	drawImageAnchored(p_canvas, imgPackIndex, imgIndex, x, y, 20);
    }
    
    public final void drawImageAnchored( GameCanvas p_canvas, int imgPackIndex, int imgIndex, int x, int y, int anchor) {
    	// 리소스 팩파일과 이미지 인덱스로 키값을 구성... 
    	int key = (imgPackIndex << 16) | imgIndex;
        
        boolean drawn = drawCached( p_canvas, key, x, y, anchor);
        if (!drawn) {
            loader.open( imageNames[imgPackIndex]);
            GameImage img = addEntry( loader, imgIndex, key);
            p_canvas.drawImageAligned( img, x, y, anchor);
        }
    }
    
    /**
     * 이미지를 width, height 로 리사이즈해서 그린다.
     */
    public final void drawImageFrame( GameCanvas p_canvas, int imgPackIndex, int imgIndex, int x, int y, int width, int height, int anchor) {
    	
    	// 리소스 팩파일과 이미지 인덱스로 키값을 구성... 
    	int key = (imgPackIndex << 16) | imgIndex;

    	// 이미. Texture Cache 에 캐쉬됐었는지 검사해 보고... 
        int index  = indexOf(key);
        if (index >= 0) {	// 캐쉬 되어 있으면...
        	
        	// 이미지 리사이즈 후 draw
        	GameImage selectedImage = entries[index].acquire();
        	selectedImage.resize(width, height);
        	selectedImage.drawAligned(p_canvas, x, y, anchor);
        	
        } else {

        	loader.open( imageNames[imgPackIndex]);
            
            // 이미지 리사이즈 후 draw
            GameImage img = addEntry( loader, imgIndex, key);
            img.resize(width, height);
            img.drawAligned(p_canvas, x, y, anchor );
        }
    	
    }
    
    public final void drawNamedImage( GameCanvas g, String name, int index, int x, int y) {
        // The name hash is shifted left, so its upper 16 bits are lost and different names can
        // share a key with an indexed pack; e.g. a hash of 3 gives the same key as pack 3.
        int key = name.hashCode() << 16 | index;

        boolean drawn = drawCached( g, key, x, y, 20);
        if ( !drawn) {
            loader.open( name);
            GameImage img = addEntry( loader, index, key);
            g.drawImageAligned(img, x, y, 20);
        }
    }   
    
	final void setLoader( ResourceReader loader) {
        this.loader = loader;
    }
	
    /**
     * Image to Cache => Texture Cache 에 등록된 Image 를 겟으로 가져온다.
     *
     * Entry Cache 에 없으면 => 새로 로드후에 Entry 에 등록하고,
     *               이미 로드된 이미지라면 이미 로드된 이미지 객체를 가져온다.
     *
     * @return entryImage   로드된 이미지 객체
     */
    public final  GameImage getNamedImage( String name, int index ) {
        
        int key = name.hashCode() << 16 | index;
        GameImage entryImage = findCached(key);
        if (entryImage == null) {
            loader.open( name);
            entryImage = addEntry( loader, index, key);
        }
        
        return entryImage;
    }   
    
    /**
     * Image Pack File 의 Stream 을 끊고, Texture Cache 모두 삭제
     * 
     *  
     */
    public final  void release() {
    	// Entries are disposed before the reader is closed.
    	clear();
    	loader.close();
    	System.gc();
    }

    public final  void drawFloatImage( GameCanvas g,int sheetIndex, int imgIndex, int x, int y, int angle) {
        int key = sheetIndex << 16 | imgIndex;
        int index = indexOf( key);
        if ( index >= 0) {
        	entries[index].acquire().drawRotated( g, x, y, angle);
        } else {
            loader.open( imageNames[sheetIndex]);
            GameImage img = addEntry( loader, imgIndex, key);
        
            img.drawRotated( g, x, y, angle);
        }
    }
}
