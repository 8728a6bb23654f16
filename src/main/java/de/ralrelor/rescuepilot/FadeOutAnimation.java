/*
 * Fades a view from opaque to transparent over a given duration and, by listening to its own end
 * event, removes that view from layout once the fade is done.
 */
package de.ralrelor.rescuepilot;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeOutAnimation extends AlphaAnimation implements Animation.AnimationListener {
	final IngameMenuController controller;
	private final View splashView;
	
	public FadeOutAnimation(IngameMenuController controller, View splashView, long duration) {
		super(1.0f, 0.0f);
		this.controller = controller;
		setDuration(duration);
		
		this.splashView = splashView;
		setAnimationListener(this);
	}
	
	@Override
	public void onAnimationEnd(Animation anim) {
		// An alpha animation without fill-after returns to opaque when it ends, so hiding the view
		// here keeps the faded splash from reappearing.
		splashView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
	}

	@Override
	public void onAnimationStart(Animation anim) {
	}
}
