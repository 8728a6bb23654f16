/*
 * Custom view that draws a background bitmap with a centred label and a row of three medals below
 * it, each chosen from a packed score. Bitmaps come from a BitmapCache held weakly; when it is
 * gone onDraw skips drawing and onMeasure falls back to the default. configure must run before
 * drawing so the background id, score, text colour and size are set, and onMeasure sizes the view
 * with the same gap and medal size that onDraw uses.
 */
package de.ralrelor.rescuepilot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import de.ralrelor.rescuepilot.ui.BitmapCache;

import java.lang.ref.WeakReference;

public class MedalRatingView extends View {
	private final Paint paint = new Paint();
	private final Rect textBounds = new Rect();
	private int backgroundResId;
	private WeakReference<BitmapCache> cacheRef;
	private int score;
	private String label;
	
	/**
	 * Desired size when unconstrained, capped by the spec under AT_MOST, the spec's size under
	 * EXACTLY.
	 */
	private static int resolveMeasure(int spec, int desired) {
        int result = 0;
        int specSize = MeasureSpec.getSize(spec);
        switch (MeasureSpec.getMode(spec)) {
        case MeasureSpec.UNSPECIFIED:
            result = desired;
            break;
        case MeasureSpec.AT_MOST:
            result = Math.min(desired, specSize);
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        return result;
    }
	
	/**
	 * Slot thresholds run 1 to 3: gold when the high part of the score reaches it, else bronze
	 * when the low part does, else the empty medal; e.g. high 1 and low 3 draw gold, bronze,
	 * bronze.
	 */
	private Bitmap medalBitmap(BitmapCache cache, int threshold) {
		int progress = ScorePacker.high(score);
		int traineeProgress = ScorePacker.low(score);
		return progress >= threshold ? cache.getBitmap(R.drawable.gold_medal) : (traineeProgress >= threshold ? cache.getBitmap(R.drawable.bronze_medal) : cache.getBitmap(R.drawable.unset_medal));
	}
	
	public MedalRatingView(Context context, BitmapCache cache) {
		super(context);
		this.cacheRef = new WeakReference<BitmapCache>(cache);
	}

	public void configure(int backgroundResId, int score, int labelColor, String labelText) {
		if(cacheRef != null) {
			BitmapCache cache = cacheRef.get();
			if(cache != null) {
				this.backgroundResId = backgroundResId;
				this.score = score;
				paint.setColor(labelColor);
				paint.setTextAlign(Paint.Align.CENTER);
				this.label = labelText;
				
				Bitmap bitmap = cache.getBitmap(backgroundResId);
				// Text height is half the background bitmap height.
				paint.setTextSize(bitmap.getHeight() / 2);
			}
		}
	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	if(cacheRef == null)
    		return;
    	
    	BitmapCache cache = cacheRef.get();
    	if(cache == null)
    		return;
    	
    	Bitmap bitmap = cache.getBitmap(backgroundResId);
    	int bitmapWidth = bitmap.getWidth();
    	int bitmapHeight = bitmap.getHeight();
    	
    	canvas.drawBitmap(bitmap, 0, 0, paint);
    	
    	paint.getTextBounds(label, 0, label.length(), textBounds);
    	int medalSize = (int)(bitmapWidth / 3.5);
		
    	// Text bounds are relative to the baseline, so subtracting their midpoint centres the text
    	// vertically and +0.5 rounds; e.g. height 100 and bounds -30 to 0 put the baseline at 65.
    	int verticalOffset = (int)((bitmapHeight / 2.0f - (textBounds.top + textBounds.bottom) / 2.0f) + 0.5f);
    	canvas.drawText(label, bitmapWidth / 2, verticalOffset, paint);
    	// Example with width 210: medals are 60 wide, this margin is 5, and the three slots start
    	// at x 5, 75 and 145.
    	int horizontalOffset = (int)(bitmapWidth * 0.047619047619047616 / 2.0);
    	int xoffset = horizontalOffset;
    	// Medals sit below the background with a gap of an eighth of its height.
    	int yoffset = bitmap.getHeight() / 8 + bitmapHeight;
		
		// textBounds is reused as the destination rectangle, so drawing allocates no Rect.
		textBounds.set(xoffset, yoffset, xoffset + medalSize, yoffset + medalSize);
		canvas.drawBitmap(medalBitmap(cache, 1), null, textBounds, paint);
		xoffset += bitmapWidth / 3;
		textBounds.set(xoffset, yoffset, xoffset + medalSize, yoffset + medalSize);
		canvas.drawBitmap(medalBitmap(cache, 2), null, textBounds, paint);
		xoffset = bitmapWidth * 2 / 3 + horizontalOffset;
		textBounds.set(xoffset, yoffset, xoffset + medalSize, yoffset + medalSize);
		canvas.drawBitmap(medalBitmap(cache, 3), null, textBounds, paint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if(cacheRef == null) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}
    	
    	BitmapCache cache = cacheRef.get();
    	if(cache == null) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}
    	
    	Bitmap b = cache.getBitmap(backgroundResId);
    	if(b != null) {
			int medalSize = (int)(b.getWidth() / 3.5);
			int span = b.getHeight() / 8;
    		// Height matches onDraw's layout: background, the eighth-height gap, then one medal
    		// row.
    		setMeasuredDimension(resolveMeasure(widthMeasureSpec, b.getWidth()), resolveMeasure(heightMeasureSpec, b.getHeight() + span + medalSize));
    	} else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
