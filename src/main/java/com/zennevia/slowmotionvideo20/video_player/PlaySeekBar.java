/*
 * A SeekBar drawn from three bitmaps: a track background, a progress fill and a thumb. init
 * decodes the three bitmaps and removes the default background and progress drawables, and onDraw
 * draws all three by hand. MySeekBar_Free recycles the bitmaps and sets them to null. Nothing is
 * drawn until init has run, and nothing is drawn again after MySeekBar_Free.
 */
package com.zennevia.slowmotionvideo20.video_player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class PlaySeekBar extends SeekBar {
	Bitmap 		m_bmpSelProgress = null;
	Bitmap 		m_bmpThumb		 = null;
	Bitmap		m_bmpSelBack	 = null;
	
	public PlaySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlaySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * After this runs, m_bmpSelBack is null, so onDraw draws nothing until init is called again.
	 */
	public void MySeekBar_Free() {
		if (m_bmpSelProgress != null) {
			m_bmpSelProgress.recycle();
			m_bmpSelProgress = null;
		}
		
		if (m_bmpThumb != null) {
			m_bmpThumb.recycle();
			m_bmpThumb = null;
		}
		
		if (m_bmpSelBack != null) {
			m_bmpSelBack.recycle();
			m_bmpSelBack = null;
		}
	}
	
	public void init(int sel, int selback, int thumb) {
		m_bmpSelBack    = BitmapFactory.decodeResource(getContext().getResources(), selback);
		m_bmpSelProgress = BitmapFactory.decodeResource(getContext().getResources(), sel);
		m_bmpThumb		 = BitmapFactory.decodeResource(getContext().getResources(), thumb);
		
		this.setBackgroundDrawable(null);
		this.setProgressDrawable(null);
		// The thumb drawable is still set on the SeekBar, even though onDraw paints the decoded
		// thumb bitmap itself.
		this.setThumb(getContext().getResources().getDrawable(thumb));
		this.setThumbOffset(0);
	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	Rect  rcDst = new Rect();
    	Rect  rcSrc = new Rect();
    	Paint pnt	= new Paint();
    	
    	if (m_bmpSelBack != null) {
    		// Half the thumb width is kept clear at each end so the thumb never runs past the
    		// view's edges. This uses m_bmpThumb without checking it for null.
    		int nMargin = m_bmpThumb.getWidth() / 2;
    		
	        rcSrc.left   = 0;
			rcSrc.top    = 0;
			rcSrc.right  = m_bmpSelBack.getWidth();
			rcSrc.bottom = m_bmpSelBack.getHeight();
			
			rcDst.left   = nMargin;
			rcDst.top    = (getHeight() - m_bmpSelBack.getHeight()) / 2;
			rcDst.right  = getWidth() - nMargin;
			rcDst.bottom = rcDst.top + m_bmpSelBack.getHeight();
			
			canvas.drawBitmap(m_bmpSelBack, rcSrc, rcDst, pnt);
			
	        rcDst.left   = nMargin;
			rcDst.top    = (getHeight() - m_bmpSelBack.getHeight()) / 2;
			// Worked example: a width of 300 and a thumb 40 wide give a margin of 20. At progress
			// 50 of 100 the fill spans 20 to 150.
			rcDst.right  = (int) ((float) (getWidth() - nMargin * 2) * this.getProgress() / this.getMax()) + nMargin;
			rcDst.bottom = rcDst.top + m_bmpSelProgress.getHeight();
	       
	        rcSrc.left   = 0;
			rcSrc.top    = 0;
			rcSrc.right  = m_bmpSelProgress.getWidth();
			rcSrc.bottom = m_bmpSelProgress.getHeight();
			
			canvas.drawBitmap(m_bmpSelProgress, rcSrc, rcDst, pnt);
			
			// In the same example the thumb spans 130 to 170, so its centre sits on the fill's end
			// at 150.
			rcDst.left   = (int) ((float) (getWidth() - nMargin * 2) * this.getProgress() / this.getMax());
			rcDst.top    = (getHeight() - m_bmpThumb.getHeight()) / 2;
			rcDst.right  = (int) ((float) (getWidth() - nMargin * 2) * this.getProgress() / this.getMax()) + nMargin * 2;
			rcDst.bottom = rcDst.top + m_bmpThumb.getHeight();
			
			rcSrc.left   = 0;
			rcSrc.top    = 0;
			rcSrc.right  = m_bmpThumb.getWidth();
			rcSrc.bottom = m_bmpThumb.getHeight();
			
			canvas.drawBitmap(m_bmpThumb, rcSrc, rcDst, pnt);
    	}
    	
    }
}
