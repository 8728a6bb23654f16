// Stand-in for the legacy AdMob SDK's ad view, which cannot be had here:
// it fetches nothing and shows a plain placeholder banner.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Banner placeholder: one solid colour with the word "Ad", the size's height and, unless the
 * layout gives it more or less, its width.
 */
public class AdView extends View {

	private final AdSize size;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * adUnitId is ignored and no ad is ever requested, whereas the legacy AdMob SDK's AdView
	 * fetches ads for that unit over the network.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(size.width * density), widthMeasureSpec),
				resolveSize(Math.round(size.height * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() * 0.5f);
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}

	/**
	 * Loads nothing: there is no ad network here, and the placeholder is already shown.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Destroys the view's ad; the placeholder holds nothing to release.
	 */
	public void destroy() {
	}
}
