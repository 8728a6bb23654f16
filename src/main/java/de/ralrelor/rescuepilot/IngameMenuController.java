/*
 * Drives the in-game overlay of a play screen: it fades out the loading splash and fills the pause
 * and result menu with headings, timing text, medals and buttons for the current game state. It
 * holds the activity only weakly, and each method looks views up afresh and returns without effect
 * once the activity is gone. showResult picks the texts per state, then calls setButtonVisibility
 * and showMedals, and finally setMenuVisible to show the menu. hideSplash works on its own and
 * takes effect only on its first successful call.
 */
package de.ralrelor.rescuepilot;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class IngameMenuController {
	/**
	 * Weak so the controller does not keep a finished activity alive; each method checks for null
	 * before touching views.
	 */
	private WeakReference<PlayActivity> activityRef;
	/**
	 * Built once in the constructor and reused by hideSplash; when the fade ends it sets the
	 * splash view to GONE.
	 */
	private FadeOutAnimation splashFader;
	/**
	 * Set after the first fade so later calls to hideSplash don't restart it.
	 */
	private boolean splashHidden = false;
	
	public IngameMenuController(PlayActivity activity) {
		activityRef = new WeakReference<PlayActivity>(activity);
		splashFader = new FadeOutAnimation(this, activity.findViewById(R.id.loading_splash_view), 700L);
		
		// INVISIBLE keeps the menu's layout space while hidden; setMenuVisible later switches
		// between VISIBLE and GONE.
		activity.findViewById(R.id.ingame_menu_content).setVisibility(View.INVISIBLE);
	}
			
	/**
	 * With show set, the first rating slots get the mode's medal and the rest the empty medal,
	 * e.g. rating 2 gives two filled and one empty; otherwise all three slots are removed from
	 * layout.
	 */
	private void showMedals(boolean show, int rating) {
		PlayActivity activity = activityRef.get();
		if(activity == null) 
			return;
		View game_menu_content = activity.findViewById(R.id.ingame_menu_content);
		ImageView[] images = new ImageView[3];
		
		images[0] = (ImageView)game_menu_content.findViewById(R.id.mission_rating_s1);
		images[1] = (ImageView)game_menu_content.findViewById(R.id.mission_rating_s2);
		images[2] = (ImageView)game_menu_content.findViewById(R.id.mission_rating_s3);
		
		if(!show) {
			for(int i = 0; i < 3; ++i) {
				images[i].setVisibility(View.GONE);
			}
		} else {
			// Trainee difficulty earns bronze medals, every other mode gold.
			int rid = activity.game.difficulty.mode == DifficultyMode.TRAINEE ? R.drawable.bronze_medal : R.drawable.gold_medal;
			for(int i = 0; i < 3; ++i) {
				images[i].setImageResource(rating > i ? rid : R.drawable.unset_medal);

				animateMedals();
				
				images[i].setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/**
	 * Each flag either shows its button or removes it from layout, so each state in showResult
	 * chooses an exact button set.
	 */
	private void setButtonVisibility(boolean play, boolean restart, boolean abort, boolean next) {
		PlayActivity activity = activityRef.get();
		if(activity == null) 
			return;
		View game_menu_content = activity.findViewById(R.id.ingame_menu_content);

		game_menu_content.findViewById(R.id.btn_play).setVisibility(play ? View.VISIBLE : View.GONE);
		game_menu_content.findViewById(R.id.btn_restart).setVisibility(restart? View.VISIBLE : View.GONE);
		game_menu_content.findViewById(R.id.btn_abort).setVisibility(abort ? View.VISIBLE : View.GONE);
		game_menu_content.findViewById(R.id.btn_next).setVisibility(next ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Starts a scale-in on each medal slot with offsets of 200, 400 and 600 ms so they appear one
	 * after another.
	 */
	private void animateMedals() {
		PlayActivity activity = activityRef.get();
		if(activity == null) 
			return;
		View game_menu_content = activity.findViewById(R.id.ingame_menu_content);

		// A fresh animation is loaded per slot because the start offset is stored on the animation
		// object; one shared instance would give every slot the last offset.
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.scale_in);
		anim.setStartOffset(200);
		game_menu_content.findViewById(R.id.mission_rating_s1).startAnimation(anim);
		anim = AnimationUtils.loadAnimation(activity, R.anim.scale_in);
		anim.setStartOffset(400);
		game_menu_content.findViewById(R.id.mission_rating_s2).startAnimation(anim);
		anim = AnimationUtils.loadAnimation(activity, R.anim.scale_in);
		anim.setStartOffset(600);
		game_menu_content.findViewById(R.id.mission_rating_s3).startAnimation(anim);
	}

	public void hideSplash() {
		if(!splashHidden) {
			PlayActivity activity = activityRef.get();
			if(activity == null) 
				return;
			// The fade hides the splash view only when it finishes, while the loading text
			// disappears at once.
			activity.findViewById(R.id.loading_splash_view).startAnimation(splashFader);
			activity.findViewById(R.id.txt_loading_splash).setVisibility(View.GONE);
		}
		
		splashHidden = true;
	}
	
	/**
	 * Resets the new-record marker, fills heading, description, time text, buttons and medals for
	 * the given state, then shows the menu.
	 */
	public void showResult(GameState state) {
		PlayActivity activity = activityRef.get();
		if(activity == null) 
			return;
		View game_menu_content = activity.findViewById(R.id.ingame_menu_content);
		
		game_menu_content.findViewById(R.id.mission_new_record).setVisibility(View.GONE);
		Level level = activity.game.level;
		Resources res = activity.getResources();
		// String resources are looked up by name in the app's package, found through the package
		// name of a known resource.
		String pkg = res.getResourcePackageName(R.string.app_name);

		switch(state) {
		case ACCOMPLISHED:
			((TextView)game_menu_content.findViewById(R.id.ingame_heading)).setText(R.string.mission_accomplished);
			((TextView)game_menu_content.findViewById(R.id.mission_description)).setText(R.string.mission_accomplished_description);
			
			// The text treats the score as elapsed time plus damage penalty: score 95 and damage
			// 15 show 80 elapsed, a 15s penalty and a mission time of 95.
			final int damage = activity.game.getDamagePercent();
			final int time = activity.game.getScore();
			String txt = new StringBuilder().append(res.getString(res.getIdentifier("elapsed_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(time - damage)).append("\n")
				.append(res.getString(res.getIdentifier("damage_penalty", "string", pkg))).append(": ").append(damage).append("s\n")
				.append(res.getString(res.getIdentifier("your_mission_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(time)).toString();

			((TextView)game_menu_content.findViewById(R.id.mission_time)).setText(txt);
			// bestTime is Integer.MAX_VALUE when no run is stored, so a first finish shows the
			// record marker.
			if(time < level.bestTime) {
				game_menu_content.findViewById(R.id.mission_new_record).setVisibility(View.VISIBLE);
			}

			setButtonVisibility(false, true, true, true);
			showMedals(true, activity.game.getRating());
			break;
		case FAILED:
			// A failure with health left and a score over starTimes[2], the required time, is
			// shown as a timeout with the time breakdown; other failures get the generic text.
			if(activity.game.health > 0 && activity.game.getScore() > level.starTimes[2]) {
				((TextView)game_menu_content.findViewById(R.id.mission_description)).setText(R.string.mission_failed_description_timeout);
				
				final int damage2 = activity.game.getDamagePercent();
				final int time2 = activity.game.getScore();
				
				// txt was declared in the ACCOMPLISHED case; the switch body is one scope, so each
				// later case assigns it before reading it.
				txt = new StringBuilder().append(res.getString(res.getIdentifier("elapsed_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(time2 - damage2)).append("\n")
				.append(res.getString(res.getIdentifier("damage_penalty", "string", pkg))).append(": ").append(damage2).append("s\n")
				.append(res.getString(res.getIdentifier("your_mission_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(time2)).append("\n")
				.append(res.getString(res.getIdentifier("required_mission_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(level.starTimes[2])).toString();
				
				((TextView)game_menu_content.findViewById(R.id.mission_time)).setText(txt);
			} else {
				((TextView)game_menu_content.findViewById(R.id.mission_description)).setText(R.string.mission_failed_description);
			}
			((TextView)game_menu_content.findViewById(R.id.ingame_heading)).setText(R.string.mission_failed);
			
			setButtonVisibility(false, true, true, false);
			showMedals(false, 0);
			break;
		case RUNNING:
			((TextView)game_menu_content.findViewById(R.id.ingame_heading)).setText(R.string.game_paused);
			
			// RUNNING shows the pause heading and, like BRIEFING, offers the play button.
			setButtonVisibility(true, true, true, false);
			showMedals(false, 0);
			break;
		case BRIEFING:
			((TextView)game_menu_content.findViewById(R.id.mission_description)).setText(level.descriptionId);
			
			// Integer.MAX_VALUE is the no-record value set in Level.load and is shown as the
			// "none" string instead of a time.
			String bestTime = level.bestTime == Integer.MAX_VALUE ? res.getString(res.getIdentifier("none", "string", pkg)) : PlayActivity.formatTime(level.bestTime);

			// starTimes holds gold, silver and bronze times in that order, so index 2 is the
			// required time and indexes 1 and 0 the two- and three-star times.
			txt = new StringBuilder().append(res.getString(res.getIdentifier("required_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(level.starTimes[2]))
				.append("\n").append(res.getString(res.getIdentifier("two_star_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(level.starTimes[1])).append("\n")
				.append(res.getString(res.getIdentifier("three_star_time", "string", pkg))).append(": ").append(PlayActivity.formatTime(level.starTimes[0])).toString();
			txt = new StringBuilder(txt).append("\n").append(res.getString(res.getIdentifier("best_mission_time", "string", pkg))).append(": ").append(bestTime).toString();
			((TextView)game_menu_content.findViewById(R.id.mission_time)).setText(txt);
			
			setButtonVisibility(true, true, true, false);
			showMedals(false, 0);
			break;
		}
		
		setMenuVisible(true);
	}
	
	/**
	 * Also toggles the ad view when the layout has one, so it appears only together with the menu.
	 */
	public void setMenuVisible(boolean visible) {
		PlayActivity activity = activityRef.get();
		if(activity == null) 
			return;
		
		activity.findViewById(R.id.ingame_menu_content).setVisibility(visible ? View.VISIBLE : View.GONE);
		
		View adView = activity.findViewById(R.id.adView);
		if(adView != null)
			adView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
