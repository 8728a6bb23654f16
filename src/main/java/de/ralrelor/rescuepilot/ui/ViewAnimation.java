/*
 * Loads one animation resource for a view id and applies its delay as the animation's start
 * offset. It then plays the animation on the matching child of a root view.
 */
package de.ralrelor.rescuepilot.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

final class ViewAnimation {
	
	final int viewId;
	final int startOffset;
	final Animation animation;
	
	public ViewAnimation(Context context, int viewId, int startOffset, int animationId) {
		this.viewId = viewId;
		this.startOffset = startOffset;
		// The loaded Animation is kept and reused on every start call.
		animation = AnimationUtils.loadAnimation(context, animationId);
		animation.setStartOffset(startOffset);
	}

	public void start(Context context, View view) {
		// Throws NullPointerException if no view with this id is under the root view.
		view.findViewById(viewId).startAnimation(animation);		
	}

}
