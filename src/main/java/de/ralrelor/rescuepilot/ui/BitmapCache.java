/*
 * Decodes drawable resources into bitmaps once and hands back the same instance on later requests,
 * keyed by resource id. The resources are held weakly, so getBitmap returns null once they are
 * gone. clear recycles each cached bitmap and empties the cache.
 */
package de.ralrelor.rescuepilot.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class BitmapCache {
	
	private boolean enabled = true;
	private final SparseArray<Bitmap> bitmaps;
	private final SparseArray unused;
	private final WeakReference resourcesRef;

	public BitmapCache(Resources resources) {
		this.bitmaps = new SparseArray<Bitmap>();
		this.unused = new SparseArray();
		this.resourcesRef = new WeakReference(resources);
	}
	
	public Bitmap getBitmap(int resId) {
		Resources resources = (Resources)resourcesRef.get();
		if (!enabled || resources == null)
			return null;
		// A failed decode stores null, so the next call decodes again.
		if (bitmaps.get(resId) == null)
			bitmaps.put(resId, BitmapFactory.decodeResource(resources, resId));
		return bitmaps.get(resId);
	}
	
	public void clear() {
		int size = bitmaps.size();
		for (int i = 0; i < size; i++) {
		    Bitmap b = bitmaps.valueAt(i);
		    // Recycled bitmaps can no longer be drawn, so callers should drop any bitmap they got
		    // from getBitmap before clear.
		    b.recycle();
		}
		bitmaps.clear();
	}

}
