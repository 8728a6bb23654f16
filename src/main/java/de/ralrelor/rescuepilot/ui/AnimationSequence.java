/*
 * Collects view animations for one screen and plays them together, each delayed by its own start
 * offset. The context and root view are held weakly, so once either is collected, adding or
 * starting does nothing and timing returns 0. Animations are built in addAnimation and later
 * started or measured, with an optional list of view ids to skip.
 */
package de.ralrelor.rescuepilot.ui;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnimationSequence {
	
	private final List animations;
	private final WeakReference contextRef;
	private final WeakReference viewRef;
	
	public AnimationSequence(Context context, View view) {
		this.animations = new ArrayList();
		this.contextRef = new WeakReference(context);
		this.viewRef = new WeakReference(view);
	}
	
	public void addAnimation(int viewId, int delay, int animationId) {
		Context context = (Context)contextRef.get();
		if (context != null) {
			ViewAnimation animation = new ViewAnimation(context, viewId, delay, animationId);
			animations.add(animation);
		}
	}
	
	public void startAnimations(List exclude) {
		Context context = (Context)contextRef.get();
		View view = (View)viewRef.get();
		if (view == null || context == null)
			return;
		Iterator it = animations.iterator();
		while (it.hasNext()) {
			ViewAnimation animation = (ViewAnimation)it.next();
			// The exclude list holds boxed view ids, and contains is called with an autoboxed int,
			// so a list of Integer values matches.
			if (exclude == null || !exclude.contains(animation.viewId))
				animation.start(context, view);
		}
	}
	
	public long totalDuration(List exclude) {
		long result = 0;
		Context context = (Context)contextRef.get();
		if (context == null)
			return result;
		Iterator it = animations.iterator();
		while (it.hasNext()) {
			ViewAnimation animation = (ViewAnimation)it.next();
			if (exclude == null || !exclude.contains(animation.viewId))
				result = Math.max(animation.startOffset + animation.animation.getDuration(), result);
		}
		return result;
	}

}
