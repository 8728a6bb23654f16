/*
 * Runs the level-selection screen, which holds one LevelPackLayout per stage and fills each with
 * numbered level buttons followed by a locked-stage overlay. onCreate builds the buttons and
 * registers the enter and exit animations, and onResume reloads progress so it can recolour each
 * button, show medal scores and hide overlays once a stage unlocks. Tapping a locked overlay or
 * the upgrades button opens a store popup, and a lazily created StoreInventory fills it through
 * the listener callbacks. popupLock guards storePopup, because both the popup and those callbacks
 * may open, fill or clear it.
 */
package de.ralrelor.rescuepilot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.ralrelor.rescuepilot.ui.billing.Inventory;
import de.ralrelor.rescuepilot.ui.billing.BillingResult;
import de.ralrelor.rescuepilot.ui.billing.SkuDetails;
import de.ralrelor.rescuepilot.billing.model.Purchase;
import de.ralrelor.rescuepilot.ui.BitmapCache;
import de.ralrelor.rescuepilot.ui.TransitionManager;
import de.ralrelor.rescuepilot.ui.TransitionType;

import java.util.Currency;
import java.util.Locale;

public class LevelSelectActivity extends Activity implements OnClickListener, OnDismissListener, InventoryListener
{
	/**
	 * Indexed by stage - 1, so the level manager may report at most eight stages.
	 */
	private static final int[] levelPackIds = new int[] {
			R.id.level_pack1,
			R.id.level_pack2,
			R.id.level_pack3,
			R.id.level_pack4,
			R.id.level_pack5,
			R.id.level_pack6,
			R.id.level_pack7,
			R.id.level_pack8};

	/**
	 * Indexed by level - 1 across all stages, so the game can have at most 32 levels; entries left
	 * at 0 draw green, 1 draws the default button and 2 draws red.
	 */
	private static final int[] levelDifficulties = new int[32];
	static {
		levelDifficulties[8] = 1;
		levelDifficulties[9] = 1;
		levelDifficulties[10] = 1;
		levelDifficulties[11] = 1;
		levelDifficulties[12] = 1;
		levelDifficulties[13] = 1;
		levelDifficulties[14] = 1;

		levelDifficulties[15] = 2;
		levelDifficulties[16] = 2;
		levelDifficulties[17] = 2;
		levelDifficulties[18] = 2;
		levelDifficulties[19] = 2;
		levelDifficulties[20] = 2;
		levelDifficulties[21] = 2;
		levelDifficulties[22] = 2;

		levelDifficulties[23] = 1;
		levelDifficulties[24] = 1;
		levelDifficulties[26] = 2;
		levelDifficulties[27] = 1;
		levelDifficulties[29] = 2;
		levelDifficulties[31] = 2;
	}

	/**
	 * Every read or write of storePopup goes through this monitor, so the popup's open, filled and
	 * dismissed states change one at a time.
	 */
	private Object popupLock = new Object();

	private BitmapCache resourceManager;

	private TransitionManager transitions;

	private AdView adView;

	private PopupWindow storePopup;

	/**
	 * Separate listener for store product rows, which carry a SKU string tag, so they never reach
	 * onClick's Integer tag cast.
	 */
	private View.OnClickListener storeItemClickListener = new LevelClickListener(this);

	StoreInventory storeHelper;

	private void populateLevelPacks() {
		// Level numbers keep counting across stages, so the first button of stage 2 follows the
		// last of stage 1.
		int currentLevel = 1;

		LevelManager manager = LevelManager.getInstance();

		for (int stage = 1; stage <= manager.getStageCount(); stage++)
		{
			LevelPackLayout layout = (LevelPackLayout)findViewById(levelPackIds[stage - 1]);

			// Add the levels
			for (int i = 1; i <= manager.getLevelsInStage(stage); i++, currentLevel++)
			{
				// Buttons go after whatever the pack already holds; refreshLevelButtons reads them
				// back from child index 1, so index 0 is taken before this runs.
				addLevelButton(layout, currentLevel, i, resourceManager);
			}

			TextView textView = new TextView(this);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_heading_textsize));
			textView.setTextColor(Color.WHITE);
			textView.setText(manager.getStageThreshold(stage) + " " + getResources().getString(R.string.stars_required));
			textView.setTypeface(Typeface.SERIF);
			textView.setGravity(Gravity.CENTER);

			GameLayoutParams params = new GameLayoutParams(
					GameLayoutParams.MATCH_PARENT,
					GameLayoutParams.MATCH_PARENT);
			// Added last, so LevelPackLayout stretches this label over the whole pack as the
			// locked overlay.
			textView.setBackgroundResource(R.drawable.locked_overlay);
			// onClick treats the tag -1 as a request to open the store instead of a level number.
			textView.setTag(-1);		// Show upgrade menu
			layout.addView(textView, params);
		}
	}

	private void addLevelButton(LevelPackLayout levelPack, int currentLevel, int index, BitmapCache resourceManager) {
		MedalRatingView button = new MedalRatingView(this, resourceManager);
		button.configure(R.drawable.button_empty_gray, 0, Color.BLACK, "" + currentLevel);
		// The Integer tag is what onClick passes to startLevel.
		button.setTag(currentLevel);
		button.setOnClickListener(this);
		levelPack.addView(button);
	}

	private void showStoreProducts(Inventory inventory)
	{
		synchronized (popupLock) {
			// A popup dismissed before the inventory arrived needs no filling.
			if(storePopup == null)
			{
				// Window has already been closed
				return;
			}

			LinearLayout content = (LinearLayout)storePopup.getContentView().findViewById(R.id.inapp_menu_list);
			// SKUs without details in the inventory are left out, so the list can end up shorter
			// than bonusIds or empty.
			for(String sku : StoreInventory.bonusIds)
			{
				SkuDetails product = inventory.getSkuDetails(sku);
				if(product == null)
				{
					continue;
				}
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout button = (RelativeLayout)inflater.inflate(R.layout.layout_blue_button, null);
				android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
						android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(5, 5, 5, 5);
				button.setLayoutParams(params);
				((TextView)button.findViewById(R.id.txt_heading)).setText(StoreInventory.stripSuffix(product.getTitle()));
				((TextView)button.findViewById(R.id.txt_price)).setText(product.getPrice());
				((TextView)button.findViewById(R.id.txt_description)).setText(product.getDescription());
				content.addView(button);
				button.setTag(sku);
				button.setOnClickListener(storeItemClickListener);
			}

			// Hides the loading text and the spinner; hideStoreLoading reads storePopup, which is
			// non-null here because of the check above.
			storePopup.getContentView().findViewById(R.id.txt_store_state).setVisibility(View.GONE);
			hideStoreLoading();
		}
	}

	private StoreInventory getStoreHelper()
	{
		// Created on first use, and purchases load right away, so later calls such as
		// getPurchaseCount and hasBonusItems read from the loaded purchases.
		if (storeHelper == null)
		{
			storeHelper = new StoreInventory(this, this);
			storeHelper.loadPurchases();
		}
		return storeHelper;
	}

	private void refreshLevelButtons() {
		LevelManager manager = LevelManager.getInstance();

		// Load stars...
		int bonusStars = getStoreHelper().getPurchaseCount("star_pack");
		manager.load(AppDataManager.getInstance(this), bonusStars);

		int currentLevel = 1;

		for (int stage = 1; stage <= manager.getStageCount(); stage++)
		{
			LevelPackLayout layout = (LevelPackLayout)findViewById(levelPackIds[stage -1]);

			int levelsInStage = manager.getLevelsInStage(stage);

			for (int i = 1; i <= levelsInStage; i++, currentLevel++)
			{
				int score = manager.getLevelScore(currentLevel);

				int levelImage;

				// Locked levels stay gray whatever their difficulty; unlocked ones are coloured
				// through levelDifficulties, e.g. level 9 reads index 8, value 1, and shows the
				// default button.
				if (!LevelManager.getInstance().isUnlocked(currentLevel))
				{
					levelImage = R.drawable.button_empty_gray;
				}
				else if (levelDifficulties[currentLevel - 1] == 0)
				{
					levelImage = R.drawable.button_empty_green;
				}
				else if (levelDifficulties[currentLevel - 1] == 1)
				{
					levelImage = R.drawable.button_empty;
				}
				else
				{
					levelImage = R.drawable.button_empty_red;
				}

				// Child i is the i-th level button of the pack, since child 0 comes before the
				// buttons.
				MedalRatingView button = (MedalRatingView)layout.getChildAt(i);
				button.configure(levelImage, score, Color.BLACK, "" + currentLevel);
				button.invalidate();
			}

			boolean stageUnlocked = manager.isStageUnlocked(stage);
			// The overlay sits right after the last button; GONE also drops it from the pack's
			// measurement.
			View unlockOverlay = layout.getChildAt(levelsInStage + 1);
			unlockOverlay.setVisibility(stageUnlocked ? View.GONE : View.VISIBLE);
			unlockOverlay.setOnClickListener(this);
		}

		int numStars = manager.getEarnedStars();

		TextView starText = (TextView)findViewById(R.id.txt_stars_earned);
		// Bonus stars are shown separately, e.g. 12 earned plus 3 bought reads "12+3", and with no
		// bonus just "12".
		starText.setText(
				new StringBuilder()
				.append(numStars)
				.append((bonusStars > 0) ? "+" + bonusStars : "")
				.toString());
	}

	private void animateLevelPack(int index) {
		// Each pack's animation starts 100 units after the previous one, so pack 3 (index 2)
		// starts at 200.
		transitions.addAnimation(levelPackIds[index], index * 100, R.anim.fly_in_left, TransitionType.Enter);
		transitions.addAnimation(levelPackIds[index], index * 100, R.anim.fade_out, TransitionType.Exit);
	}

	private void showUpgradePopup() {
		synchronized (popupLock) {
			// Ignores taps that arrive while the popup is already open.
			if(storePopup != null)
			{
				// Popup has already been shown
				return;
			}

			View root = findViewById(R.id.level_select_frame);

			// The popup is 80 px smaller than the frame in each direction; on a 1280 by 720 frame
			// it is 1200 by 640.
			int width = root.getWidth() - 80;
			int height = root.getHeight() - 80;

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View contentView = inflater.inflate(R.layout.layout_inapp_menu, null);

			contentView.findViewById(R.id.btn_back).setOnClickListener(this);

			storePopup = new PopupWindow(contentView, width, height, true);
			storePopup.setBackgroundDrawable(new BitmapDrawable());
			storePopup.showAtLocation(root, Gravity.CENTER, 0, 0);
			storePopup.setOnDismissListener(this);
		}

		// The old helper is dropped so that a fresh one loads purchases again before the inventory
		// is queried; the results arrive in onSetupFinished or onInventoryQueried.
		if(storeHelper != null)
		{
			storeHelper.dispose();
			storeHelper = null;
		}

		getStoreHelper().refreshInventory();

		TextView txtStoreState = (TextView)storePopup.getContentView().findViewById(R.id.txt_store_state);
		View imgStoreStateIcon = storePopup.getContentView().findViewById(R.id.img_store_state_icon);

		txtStoreState.setText(getResources().getString(R.string.loading_contents_));
		txtStoreState.setVisibility(View.VISIBLE);
		imgStoreStateIcon.setVisibility(View.VISIBLE);

		Handler h = new Handler();
		// After 10000 ms the loading state is handed to LoadingTimeoutTask, the same span the
		// spinner below runs for.
		h.postDelayed(new LoadingTimeoutTask(this, imgStoreStateIcon, txtStoreState), 10000);

		// Ten full turns over 10000 ms with a linear interpolator give one steady turn per second
		// until the timeout.
		Animation rotateAnimation = new RotateAnimation(
				0.0f,
				360.0f * 10,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setDuration(10000);

		imgStoreStateIcon.startAnimation(rotateAnimation);
	}

	/**
	 * Takes a string resource id for the message, with a single OK button that only closes the
	 * dialog.
	 */
	private void showPurchaseDialog(int text) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.purchase);
		dialogBuilder.setMessage(text);
		dialogBuilder.setPositiveButton(android.R.string.ok, null);
		dialogBuilder.show();
	}

	private void dismissPopup() {
		synchronized (popupLock) {
			// Clearing the field here repeats what onDismiss does, but Java monitors are
			// reentrant, so a listener that takes this lock on the same thread does not block.
			if(storePopup != null)
			{
				storePopup.dismiss();
				storePopup = null;
			}
		}
	}

	/**
	 * Expects storePopup to be non-null; every caller checks it under popupLock first.
	 */
	private void hideStoreLoading()
	{
		View imgStoreStateIcon = storePopup.getContentView().findViewById(R.id.img_store_state_icon);
		imgStoreStateIcon.clearAnimation();
		imgStoreStateIcon.setVisibility(View.GONE);
	}

	public void startLevel(int level) {
		// A level of 0 does nothing.
		if (level != 0)
		{
			if (LevelManager.getInstance().isUnlocked(level))
			{
				Intent intent = new Intent (this, PlayActivity.class);
				intent.putExtra("level", level);
				transitions.startActivity(this, intent);
				// The store helper is disposed once the level starts; getStoreHelper builds a new
				// one when it is next needed.
				if(storeHelper != null)
				{
					storeHelper.dispose();
					storeHelper = null;
				}
			}
			else
			{
				Resources resources = this.getResources();
				// The message is looked up by resource name in the package that owns app_name, not
				// through an R.string field.
				String txtLevelLocked = resources.getString(
						resources.getIdentifier(
								"level_locked",
								"string",
								resources.getResourcePackageName(R.string.app_name)));

				Toast.makeText(this, txtLevelLocked, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onPurchaseComplete(Purchase purchase) {
		// A star pack needs a button refresh, because refreshLevelButtons reads the purchase count
		// again and the star total and unlocks change with it.
		if(purchase.getProduct().getId().equals("star_pack"))
		{
			refreshLevelButtons();
			showPurchaseDialog(R.string.purchase_thanks);
		}
		else if(purchase.getProduct().getId().equals("helicopter_upgrade"))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor prefsEditor = prefs.edit();
			// The preference records the purchased helicopter; purchases with any other product id
			// are ignored.
			prefsEditor.putBoolean("useMilitaryPref", true);
			prefsEditor.apply();
			showPurchaseDialog(R.string.purchase_thanks_helicopter);
		}
	}

	@Override
	public void onSetupFinished(BillingResult result)
	{
		// On success nothing happens here; the product list comes later through
		// onInventoryQueried.
		if(!result.isSuccess())
		{
			synchronized (popupLock) {
				if(storePopup != null)
				{
					TextView textViewStoreInfo = (TextView)storePopup.getContentView().findViewById(R.id.txt_store_state);
					textViewStoreInfo.setText(getResources().getString(R.string.an_error_occurred_));
					textViewStoreInfo.setVisibility(View.VISIBLE);
					hideStoreLoading();
				}
			}

		}
	}

	@Override
	public void onInventoryQueried(BillingResult result, Inventory inventory)
	{
		if(!result.isSuccess())
		{
			synchronized (popupLock) {
				if(storePopup != null)
				{
					TextView textViewStoreInfo = (TextView)storePopup.getContentView().findViewById(R.id.txt_store_state);
					textViewStoreInfo.setText(getResources().getString(R.string.an_error_occurred_));
					textViewStoreInfo.setVisibility(View.VISIBLE);
					hideStoreLoading();
				}
			}
		}
		else
		{
			showStoreProducts(inventory);
		}
	}

	@Override
	public void onBillingError(int result)
	{
		// Codes 1, 3, 4 and -1005 show no dialog
		if (result != 1 && result != 3 && result != 4 && result != -1005)
		{
			showPurchaseDialog(result == 7 ? R.string.purchase_already_owned : R.string.purchase_failed);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (storeHelper != null)
		{
			// Every activity result goes to the store helper, if one exists, and closes the popup
			// whatever the request code was.
			storeHelper.handleActivityResult(requestCode, resultCode, data);
		}
		dismissPopup();
	}

	@Override
	public void onBackPressed() {
		transitions.finishActivity(this);
		// Passing zero for both animations turns off the system window animation, leaving only the
		// TransitionManager exit animations visible.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
		case R.id.btn_scroll_down:
		case R.id.btn_scroll_up:
		{
			int listHeight = findViewById(R.id.level_select_package_list).getHeight();
			int scroll = LevelManager.getInstance().getStageCount();
			// The list height is divided by the stage count before 1 is subtracted, e.g. 1600 px
			// over 8 stages scrolls 199 px, and scrolling up negates it.
			scroll = (listHeight / scroll - 1) * (view.getId() == R.id.btn_scroll_down ? 1 : -1);
			ScrollView scrollView = (ScrollView)findViewById(R.id.level_select_scroll);
			scrollView.smoothScrollBy(0, scroll);
		}
		return;
		case R.id.btn_upgrades:
			showUpgradePopup();
			return;
		case R.id.btn_back:
			dismissPopup();
			return;
		}

		// Every click not matched above must come from a view with an Integer tag: a level button
		// or a locked-stage overlay.
		int levelNumber = (Integer)view.getTag();

		if (levelNumber == -1)
		{
			showUpgradePopup();
		}
		else
		{
			startLevel(levelNumber);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_select);

		// On API levels from GINGERBREAD up the screen may take either landscape side; below that
		// only the default landscape is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Setup transitions

		transitions = new TransitionManager(this, findViewById(android.R.id.content));

		// With eight pack ids this animates all eight packs.
		for (int i = 0; i < Math.max(4, levelPackIds.length); i++)
		{
			animateLevelPack(i);
		}

		transitions.addAnimation(R.id.btn_scroll_down, 600, R.anim.fly_in_left, TransitionType.Enter);
		transitions.addAnimation(R.id.btn_scroll_up, 600, R.anim.fly_in_left, TransitionType.Enter);
		transitions.addAnimation(R.id.img_stars_earned, 500, R.anim.fly_in_top, TransitionType.Enter);
		transitions.addAnimation(R.id.txt_stars_earned, 500, R.anim.fly_in_top, TransitionType.Enter);

		transitions.addAnimation(R.id.btn_upgrades, 600, R.anim.fade_in, TransitionType.Enter);

		transitions.addAnimation(R.id.btn_upgrades, 500, R.anim.fade_out, TransitionType.Exit);
		transitions.addAnimation(R.id.txt_stars_earned, 400, R.anim.fly_out_top, TransitionType.Exit);
		transitions.addAnimation(R.id.img_stars_earned, 400, R.anim.fly_out_top, TransitionType.Exit);
		transitions.addAnimation(R.id.btn_scroll_down, 0, R.anim.fly_out_left, TransitionType.Exit);
		transitions.addAnimation(R.id.btn_scroll_up, 0, R.anim.fly_out_left, TransitionType.Exit);

		// Created before populateLevelPacks, because every level button takes this cache.
		resourceManager = new BitmapCache(getResources());

		populateLevelPacks();

		findViewById(R.id.btn_scroll_down).setOnClickListener(this);
		findViewById(R.id.btn_scroll_up).setOnClickListener(this);
		Button upgradeButton = (Button)findViewById(R.id.btn_upgrades);
		upgradeButton.setOnClickListener(this);

		String symbol = "$";
		try
		{
			// Symbols longer than one character fall back to "$", as does a default locale whose
			// currency the platform cannot resolve, which throws IllegalArgumentException.
			symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
			if (symbol.length() > 1)
            {
                symbol = "$";
            }
		}
		catch(IllegalArgumentException ex)
		{
		}
		upgradeButton.setText(" " + symbol + " ");

		// Banner ad at the bottom of the frame
		if(!getStoreHelper().hasBonusItems())
		{
			RelativeLayout root = (RelativeLayout)findViewById(R.id.level_select_frame);
			adView = AdHelper.createAdView(this, root, RelativeLayout.ALIGN_PARENT_BOTTOM, AdSize.BANNER);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_level_select, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Disposing releases the store connection, and the ad is destroyed before the activity
		// goes.
		if(storeHelper != null)
		{
			storeHelper.dispose();
			storeHelper = null;
		}
		if(adView != null)
		{
			AdHelper.destroyAd(adView);
		}
		super.onDestroy();
	}

	@Override
	public void onDismiss() {
		synchronized (popupLock) {
			// Clearing the field lets showUpgradePopup open the popup again, and store callbacks
			// that arrive late then see it as closed.
			storePopup = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_main:
			finish();
			result = true;
			break;
		case R.id.rate_app:
			MainMenuActivity.openStore(this, transitions);
			result = true;
			break;
		}
		if(!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops cached bitmaps while the screen is hidden; onResume reconfigures every button
		// straight after.
		resourceManager.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Progress is reloaded on every resume, so levels finished during play show their new
		// scores and unlocks on return.
		refreshLevelButtons();
		transitions.startTransition(TransitionType.Enter);
		transitions.reset();
	}
}
