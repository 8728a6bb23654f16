/*
 * Holds one AnimationSequence for each TransitionType, all bound to the same context and root
 * view. runTransition plays a sequence and posts a task to the handler for when its longest
 * animation ends, so finishing or starting an activity waits for the exit animation. After one
 * transition it stays locked until reset is called.
 */
package de.ralrelor.rescuepilot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import java.util.EnumMap;
import java.util.List;

public class TransitionManager {
	
	private Handler handler;
	private boolean ready;
	private final EnumMap sequences;
	
	public TransitionManager(Context context, View view) {
		// The handler is bound to the looper of the constructing thread, so the manager must be
		// built on the UI thread for its tasks to run there.
		this.handler = new Handler();
		this.sequences = new EnumMap(TransitionType.class);
		TransitionType[] values = TransitionType.values();
		for (int i = 0, l = values.length; i < l; i++) {
			sequences.put(values[i], new AnimationSequence(context, view));
		}
		// ready gates runTransition: it is cleared after each run and set again only by reset.
		this.ready = true;		
	}
	
	public void reset() {
		this.ready = true;		
	}
		
	public void addAnimation(int viewId, int delay, int animationId, TransitionType type) {
		AnimationSequence sequence = (AnimationSequence)sequences.get(type);
		sequence.addAnimation(viewId, delay, animationId);
	}
	
	public void finishActivity(Activity activity) {
		runTransition(new FinishActivityTask(this, activity), TransitionType.Exit);
	}
	
	
	public void startActivity(Activity activity, Intent intent) {
		runTransition(new StartActivityTask(this, activity, intent), TransitionType.Exit);
	}

	
	public void startTransition(TransitionType type) {
		startTransition(type, null);
	}
	
	public void startTransition(TransitionType type, List exclude) {
		AnimationSequence sequence = (AnimationSequence)sequences.get(type);
		sequence.startAnimations(exclude);
	}
		
	public void runTransition(Runnable runnable, TransitionType type) {
		// While not ready, the call is ignored and the runnable never runs.
		if (ready) {
			startTransition(type);
			// The whole sequence is timed with nothing excluded, so a longest exit animation
			// ending at 600 ms delays the task by 600 ms.
			long duration = getTransitionDuration(type, null);
			handler.postDelayed(runnable, duration);
			ready = false;
		}
	}
	
	public long getTransitionDuration(TransitionType type, List exclude) {
		AnimationSequence sequence = (AnimationSequence)sequences.get(type);
		return sequence.totalDuration(exclude);
	}

}
