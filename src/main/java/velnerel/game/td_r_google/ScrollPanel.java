package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

/**
 * 스크롤 가능한 객체이다. 
 *
 */
public final class ScrollPanel extends BaseScene {
	
	// 스크롤에 관련된 변수 
	public int  pressPos;		 // Scroll 을 누른 좌표 , 스크롤 변산량을 검증하기 위한 멤버 변수
	public int  dragStart;		// 스크롤 드레그 시작 지점...
	public int  offset;			// 스크롤 거리...
	public int  maxOffset = 0;		// 최대 스크롤 거리
	public Object lock = new Object();		// 드래그 처리시 동기화에 쓰는 객체

	boolean moved = false;
	boolean overscrolling = false; // 스크롤에 탄성이 작용하는 상태...
	boolean flinging = false;	
	boolean active = false; // 스크롤이 활성화 되면...
	boolean hasScrolled = false;	// 스크롤을 한번이라도 되면... 
	boolean showScrollbar = false;
	
	long pressTime  = 0;  // 눌려지는 시간... 
	double velocity = 0;  // 스크롤이 되는 속도... 
	boolean  horizontal = false; // true 이면 x 좌표 축으로 스크롤한다.
	double overshoot = 0.0;

	public int barColor = 0;	// 스크롤바 색상
	boolean pressed = false; // 스크롤 눌려졌는지 판정...
	int scrollMode = 0;

	public ScrollPanel(int width, int height, int contentSize) {
		this.reset(10, 10, width, height, contentSize, true);
	}
	
	/**
	 * 
	 * @param horizontal
	 */
	public ScrollPanel(boolean horizontal) {
		this.reset(0, 0, 10, 10, 0, horizontal);
	}
	
	/**
     * 현재 스크롤한 여백을 제한한다. 제한된 값을 초과하면 탄성여백을 준다.
     */
    private void clampOffset() {
        // Offset past either end starts the elastic state: overshoot keeps the excess (negative
        // above the top) and fling speed stops.
        if (this.offset < 0 ) {
            this.overscrolling = true;
            this.overshoot = this.offset;
            this.velocity = 0.0;
        } else if (this.offset > this.maxOffset ) {
            this.overscrolling = true;
            this.overshoot = (this.offset - this.maxOffset);
            this.velocity = 0.0;
        }
    }
	
    /**
     * 스크롤 변위값을 0 으로 초기화 한다.
     */
    private void resetMotion ()
    {
    	this.overshoot = 0.0;
    	this.velocity = 0.0;
    }
    
    private int pickAxis( int x, int y ) {
    	// horizontal true means the x axis is scrolled, as the field comment says.
    	return horizontal ? x : y;
    }
    
    /* *******************************************
     *   
     * 		Basic 인터페이스 구현
     * 
     */
    
    public final void update() {
    	
        // Speed decays by 1/1.25 per frame until it is at most 1, then snaps to 0.
        if ( Math.abs( this.velocity ) > 1.0 ) {    
            this.overscrolling = true;
            clampOffset();
            this.velocity /= 1.25;
        } else {
            this.overscrolling = false;
            this.velocity = 0.0;
        }
        
        this.offset += this.velocity;

        // Overshoot shrinks by 1/1.2 per frame, pulling offset back toward 0 or maxOffset; below 1
        // the bounce ends.
        if ( Math.abs( this.overshoot ) > 1.0 ) {
        	
            if ( this.offset < 0 ) {
                this.offset = ( int )( this.overshoot /= 1.2 );
            } else {
                this.offset = this.maxOffset + ( int )( this.overshoot /= 1.2 );
            }
            
            this.flinging = true;
        } else {
            this.flinging = false;
            this.overshoot = 0.0;
        }
    }

    public final boolean isPastThreshold(int value) {
        // Movement counts only when more than 40 pixels from the press point along the scroll
        // axis.
        return this.active && Math.abs(this.pressPos - value) > 40;
    }
    
    /**
     *	스크롤 해당 속성 초기화하고, 전체 높이가 페이지보다 크면 스크롤 객체를 활성화 상태로 한다... 
     * @param x	위치
     * @param y	위치
     * @param pageWidth 서브페이지 너비
     * @param pageHeight 서브페이지 높이
     * @param contentSize 스크롤 전체 높이
     * @param horizontal true 이면 x 좌표 축 스크롤, false 이면 y 좌표 축 스크롤 
     */
    public final void reset(int x , int y , int pageWidth ,int pageHeight,  int contentSize, boolean horizontal) {
    	
    	// 스크롤의 위치와 영역을 재세팅 한다.. 
    	setBounds(x, y, pageWidth, pageHeight );
    	
    	// 스크롤이 되는 변위 값을 초기화 한다.. 
    	resetMotion();
    	
    	pressed = false;
    	this.horizontal = horizontal;
    	offset = 0;
    	pressTime = 0;
    	
    	// 스크롤 축 방향의 페이지 크기
    	int size = horizontal ? pageWidth : pageHeight;
    	// Scrolling is active only if content is larger than the page; e.g. contentSize 500, page
    	// 300 gives maxOffset 200.
    	active = contentSize > size;
    	maxOffset = active ? contentSize - size : 0;
    }

	// 스크롤 뷰를 그린다.. 
	@Override
    public final void draw(GameCanvas p_canvas) {
    	drawAt(p_canvas, 0, 0);
    }
	
	/**
     * 스크롤 패널을 그린다.
     * @param g  canvas context
     * @param x 위치
     * @param y 위치
     */
	@Override
    public final void drawAt( GameCanvas g, int x, int y) {
    	
    	// 스크롤 실제 위치...
        x += rectX;
        y += rectY;

        // The bar is drawn only while the panel is active and has scrolled, is dragged, or is
        // moving.
        if ( !active 
        		|| 	(!hasScrolled 		// 변화가 없거나...
        			&&	!moved			// 드래그 중이 아니거나...
        			&&	!overscrolling 	
        			&&	!flinging) )
            return;

        int size = horizontal 
        			? rectW 
        			: rectH;  
        
        int max = size - 10;
        // The slider is scaled to the visible ratio; e.g. size 300, max 290, maxOffset 300 gives a
        // ratio of about 2.07 and a slider of about 140.
        int sliderSize = (int)(max / (((size + maxOffset) / (double) max)));
        int sliderPosition = (int) (offset / ((size + maxOffset) / (double) max));
        
        if (showScrollbar) {
            if ( horizontal ) {
            	// 스크롤바의 괘도 선 ... 
                g.fillRoundRect(x + 5, rectH + (y - 12), max, 8, 4, 0);
            } else {
                g.fillRoundRect(rectW + (x - 12), y + 5, 8, max, 4, 0);
            }
        }
        
        int overflow = 0;
        // A negative position from overshoot shrinks the slider instead of moving it past the
        // start.
        if ( sliderPosition < 0 ) {
            overflow = sliderPosition;
            sliderPosition = 0;
        }
        
        // Past the end the slider is pinned with a minimum length of 8, drawn below.
        if ( sliderPosition > max - 8 ) {
            sliderSize = 0;
            sliderPosition = max - 8;
        } else if ( max < sliderPosition + sliderSize ) {
            sliderSize -= (sliderPosition + sliderSize) - max;
        }

        g.setAlpha( 128 );
        if (horizontal) {
        	
            g.fillRoundRect(x + 5 + sliderPosition, rectH + (y - 12), Math.max(8, sliderSize + overflow), 8, 4, barColor );	// 스크롤의 칼라바...
        } else {
        	
            g.fillRoundRect(rectW + (x - 12), (5 + (y + sliderPosition)), 8, Math.max(8, sliderSize + overflow), 4, barColor );
        }
        g.setAlpha( 255 );

    }
    
    /* *******************************************
     *   
     *   	터치 이벤트 
     * 
     */
    
    /**
     * 스크롤 Press Event
     */
    @Override
    public final boolean onPress(int x, int y ) {
        if ( !active ) return false;
        
        pressTime = System.currentTimeMillis();
        
        // onPress 포인트가 스크롤객체 범위에 있다면...
        if ( contains(x, y) ) {
        	
        	pressed = true;
        	pressPos = pickAxis(x, y); // 눌려진 분판을 뽑아낸다... 
        	
        	// 변위값을 초기화 
        	resetMotion();
        	
        	/* 실제 유저가 선택한 좌표 */
        	this.dragStart = pressPos + offset;	
        }
        return false;
    }
    
    /**
     * ScrollPanel 이동 처리 (영역을 벗어나면 onDrag 처리 후 true)
     */
    @Override
    public final boolean onRelease( int x, int y ) {
    	
    	// 누른적이 없다면 친 아웃 
        if ( !pressed) return false;
        
        synchronized(lock) {
	        if ( isPastThreshold( pickAxis( x, y))) {	// 누른 위치에서 충분히 움직였다면
	            if ( y >= rectY && y <= rectY + rectH && x >= rectX && x <= rectX + rectW ) { 
	               moved = true;
	               offset = dragStart - pickAxis(x, y);
	            } else {
	                // Moving pressTime 200 ms later shortens the elapsed time onDrag measures,
	                // which makes a fling more likely.
	                pressTime += 200;
	                onDrag( x, y);
	                return true;
	            }
	        }
        }
        return false;
    }
    
    /**
     * 누름이 끝났을 때 빠르게 움직였다면 관성 속도를 준다.
     */
    @Override
    public final boolean onDrag( int x, int y ) {

    	// ScrollPanel 이 활성화 되어 있지 않거나 눌려있지 않다면... 함수 탈출
        if ( !active || !pressed )	return false;
        
        // Clearing pressed first makes a second call a no-op.
        pressed =false;
        
        int time = (int)(System.currentTimeMillis( ) - pressTime );
        int pos = pickAxis( x, y);
        int dim = horizontal ? rectW : rectH;

        if ( time < 300 && isPastThreshold( pos)) {
            // A release within 300 ms flings against the drag direction; e.g. dim 300, time 100
            // gives a speed of 85.
            velocity = ( pressPos <= pos ? -dim : dim ) * (300 - time) / 700;
            flinging = true;
        }
        clampOffset();
        moved = false;

        return false;
    }
}
