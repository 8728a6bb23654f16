/*
 * Robolectric tests of the upgrades store: each opens screens through start(), which keeps their
 * controllers so stopScreens() can end their lifecycle, clicks the store's views and drains the
 * main looper with idle(), because the IabHelper stub posts every billing answer there instead of
 * calling back at once. State shared between tests lives in static fields (the stub's owned and
 * paid sets, AppDataManager.instance), so reset() clears them before each test. Purchase counts
 * are checked through the "IAB" shared preferences the store writes.
 */
package de.ralrelor.rescuepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.ralrelor.rescuepilot.billing.model.ProductType;
import de.ralrelor.rescuepilot.billing.model.Purchase;
import de.ralrelor.rescuepilot.ui.PurchaseItemFactory;
import de.ralrelor.rescuepilot.ui.billing.IabHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upgrades store, purchases and banner ads, through the billing and ad stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StoreTest {

	/**
	 * The application context, used to read the "IAB" and default preferences that the store and
	 * settings write.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		// The stub account is static, so a sku owned or paid in one test would otherwise still be
		// owned or paid in the next.
		IabHelper.reset();
		// Drops the static AppDataManager instance left by an earlier test.
		AppDataManager.instance = null;
	}

	private static void idle() {
		// Runs every task that is due on the main looper, including tasks those tasks post. Setup,
		// query, purchase and consume answers chained by the store therefore all finish before the
		// next assertion.
		shadowOf(getMainLooper()).idle();
	}

	/** the screens started, paused and destroyed after each test so no game thread outlives it */
	private final List<ActivityController<?>> started = new ArrayList<>();

	private <T extends Activity> T start(Class<T> cls) {
		// setup() takes the activity through create, start and resume to a visible window; keeping
		// the controller lets stopScreens() finish its lifecycle.
		ActivityController<T> c = Robolectric.buildActivity(cls).setup();
		started.add(c);
		return c.get();
	}

	@After
	public void stopScreens() {
		// JUnit makes a new test instance for each test method, so this list holds only the
		// screens this test opened.
		for (ActivityController<?> c : started)
			c.pause().stop().destroy();
	}

	private PopupWindow popup() {
		// The store opens as a PopupWindow, so the latest one the application showed is the store.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String stars(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.txt_stars_earned);
	}

	private static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no AlertDialog has been shown in this test, which lets a test assert that an
		// outcome shows none.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Opens the store, waits for the products and taps the one at index. */
	private LevelSelectActivity buy(int index) {
		LevelSelectActivity a = start(LevelSelectActivity.class);
		a.findViewById(R.id.btn_upgrades).performClick();
		// Lets the queued setup and product query answer; until then the product list is empty.
		idle();
		((ViewGroup) popup().getContentView().findViewById(R.id.inapp_menu_list)).getChildAt(index).performClick();
		// Runs the purchase flow's answer and any consume it starts, so the dialog and granted
		// items are in place when this returns. Index 0 is helicopter_upgrade and 1 is
		// star_pack.10.
		idle();
		return a;
	}

	@Test
	public void upgradesPopupListsProductsAndCloses() {
		LevelSelectActivity a = start(LevelSelectActivity.class);
		a.findViewById(R.id.btn_upgrades).performClick();
		// Before idle() the answers are still queued, so the store shows its loading text.
		View c = popup().getContentView();
		assertTrue(popup().isShowing());
		assertEquals(a.getString(R.string.loading_contents_), text(c, R.id.txt_store_state));
		idle();
		ViewGroup list = c.findViewById(R.id.inapp_menu_list);
		assertEquals(4, list.getChildCount());
		View star = list.getChildAt(1);
		// The stub titles this sku "Star Pack 10 (" plus the app name plus ")", so this heading
		// proves the store drops that trailing part.
		assertEquals("Star Pack 10", text(star, R.id.txt_heading));
		// Price worked out in the stub: the count is 10, and 10 / 10 = 1 gives "$1.99".
		assertEquals("$1.99", text(star, R.id.txt_price));
		assertEquals("Stand-in item star_pack.10", text(star, R.id.txt_description));
		assertEquals(View.GONE, c.findViewById(R.id.txt_store_state).getVisibility());
		c.findViewById(R.id.btn_back).performClick();
		assertFalse(popup().isShowing());
	}

	@Test
	public void lockedStageOpensPopupThatSaysDelayedWhenNothingLoads() {
		LevelSelectActivity a = start(LevelSelectActivity.class);
		ViewGroup stage2 = a.findViewById(R.id.level_pack2);
		// The last child of a stage's row is its lock; clicking the lock of a locked stage opens
		// the store.
		stage2.getChildAt(stage2.getChildCount() - 1).performClick();
		// Disposed before the looper runs, so the stub drops the setup answer and every answer
		// after it.
		a.storeHelper.dispose();	// the store never answers
		// Moves the looper clock on 10 seconds, long enough for the store's wait to run out and
		// show the delayed state.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		View c = popup().getContentView();
		assertEquals(a.getString(R.string.loading_delayed_), text(c, R.id.txt_store_state));
		assertEquals(View.GONE, c.findViewById(R.id.img_store_state_icon).getVisibility());
		assertEquals(0, ((ViewGroup) c.findViewById(R.id.inapp_menu_list)).getChildCount());
	}

	@Test
	public void unpaidPurchaseFailsAndGrantsNothing() {
		// No setPaid was called, so the stub answers 6 and nothing becomes owned.
		LevelSelectActivity a = buy(1);
		assertEquals(a.getString(R.string.purchase_failed), dialog());
		assertEquals("0", stars(a));
		// No purchase count was written.
		assertTrue(app.getSharedPreferences("IAB", 0).getAll().isEmpty());
	}

	@Test
	public void paidStarPackAddsBonusStarsKeptForNextStart() {
		IabHelper.setPaid("star_pack.10");
		LevelSelectActivity a = buy(1);
		assertEquals(a.getString(R.string.purchase_thanks), dialog());
		// "0+10" is the stars earned, none yet, plus the 10 bought.
		assertEquals("0+10", stars(a));
		ViewGroup stage2 = a.findViewById(R.id.level_pack2);
		// With the bonus stars in, the lock of stage 2 is hidden.
		assertEquals(View.GONE, stage2.getChildAt(stage2.getChildCount() - 1).getVisibility());
		// The 10 bonus stars open level 6 but not stage 3.
		assertTrue(LevelManager.getInstance().isUnlocked(6));
		assertFalse(LevelManager.getInstance().isStageUnlocked(3));
		// A second screen shows the same total, read back from what the purchase stored.
		assertEquals("0+10", stars(start(LevelSelectActivity.class)));
	}

	@Test
	public void paidHelicopterUpgradeTurnsOnMilitaryHardMode() {
		// Before the upgrade, the military setting cannot be switched on.
		assertFalse(start(Prefs.class).findPreference("useMilitaryPref").isEnabled());
		IabHelper.setPaid("helicopter_upgrade");
		LevelSelectActivity a = buy(0);
		assertEquals(a.getString(R.string.purchase_thanks_helicopter), dialog());
		// The upgrade switches the setting on, records a count of 1, and makes the game start with
		// 200 max health.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("useMilitaryPref", false));
		assertEquals(1, app.getSharedPreferences("IAB", 0).getInt("helicopter_upgrade", 0));
		assertTrue(start(Prefs.class).findPreference("useMilitaryPref").isEnabled());
		assertEquals(200, start(PlayActivity.class).game.maxHealth);
	}

	@Test
	public void bannerAdAtBottomUntilBonusItemsOwned() {
		Class<?>[] screens = { MainMenuActivity.class, LevelSelectActivity.class, PlayActivity.class };
		for (Class<?> cls : screens) {
			// While nothing is owned, each screen shows an AdView pinned to the parent's bottom.
			View ad = start(cls.asSubclass(Activity.class)).findViewById(R.id.adView);
			assertTrue(ad instanceof AdView);
			assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams())
					.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		}
		// Owned only in the stub account; no screen knows of it until a store query records it.
		IabHelper.setOwned("helicopter_upgrade");
		start(MainMenuActivity.class);
		idle();	// the main menu's query stores the owned upgrade
		// With the upgrade recorded, no screen adds the ad view.
		for (Class<?> cls : screens)
			assertNull(start(cls.asSubclass(Activity.class)).findViewById(R.id.adView));
	}

	@Test
	public void skuParsing() {
		// A consumable sku is the id and a count joined by a dot: "star_pack.25" gives id
		// star_pack and quantity 25.
		Purchase p = PurchaseItemFactory.createProduct("star_pack.25", "inapp");
		assertEquals("star_pack", p.getProduct().getId());
		assertEquals(ProductType.Consumable, p.getProduct().getType());
		assertEquals(25, p.getQuantity());
		// A sku with no count is a managed product with quantity 1.
		p = PurchaseItemFactory.createProduct("helicopter_upgrade", "inapp");
		assertEquals("helicopter_upgrade", p.getProduct().getId());
		assertEquals(ProductType.Managed, p.getProduct().getType());
		assertEquals(1, p.getQuantity());
		// For "subs" the dot is not split: the whole sku is the id and the quantity is 1.
		p = PurchaseItemFactory.createProduct("pass.12", "subs");
		assertEquals("pass.12", p.getProduct().getId());
		assertEquals(ProductType.Subscription, p.getProduct().getType());
		assertEquals(1, p.getQuantity());
	}

	@Test
	public void countsKeptRestoredAndMirroredFromOwnership() {
		// commit() writes at once, so loadPurchases() reads these values.
		app.getSharedPreferences("IAB", 0).edit().putInt("star_pack", 35).putInt("helicopter_upgrade", 1)
				.putInt("old", -2).commit();
		StoreInventory s = new StoreInventory(app, null);
		s.loadPurchases();
		assertEquals(35, s.getPurchaseCount("star_pack"));
		assertEquals(1, s.getPurchaseCount("helicopter_upgrade"));
		// A negative stored count reads as 0.
		assertEquals(0, s.getPurchaseCount("old"));
		s.refreshInventory();
		idle();	// the account owns no upgrade: its count goes, the stars stay
		assertEquals(0, s.getPurchaseCount("helicopter_upgrade"));
		// The upgrade and the negative entry are both gone from storage; only the consumable count
		// stays.
		assertEquals("{star_pack=35}", app.getSharedPreferences("IAB", 0).getAll().toString());
	}

	@Test
	public void consumablesCountOnlyAfterConsuming() {
		IabHelper.setOwned("star_pack.40");
		StoreInventory s = new StoreInventory(app, null);
		s.refreshInventory();
		shadowOf(getMainLooper()).runOneTask();	// setup
		shadowOf(getMainLooper()).runOneTask();	// query, which starts consuming
		// The consume answer is still queued, so the 40 stars are not counted yet.
		assertEquals(0, s.getPurchaseCount("star_pack"));
		idle();
		assertEquals(40, s.getPurchaseCount("star_pack"));
		IabHelper.setPaid("star_pack.10");
		s.purchase(null, "star_pack.10");
		shadowOf(getMainLooper()).runOneTask();	// paid, which starts consuming
		// The purchase is paid but not yet consumed, so the count is still 40.
		assertEquals(40, s.getPurchaseCount("star_pack"));
		idle();
		// 40 + 10 = 50, written to the "IAB" preferences.
		assertEquals(50, app.getSharedPreferences("IAB", 0).getInt("star_pack", 0));
		s.refreshInventory();
		idle();	// consumed: not counted twice
		// Consuming removed the sku from the stub account, so the query lists nothing more to add.
		assertEquals(50, s.getPurchaseCount("star_pack"));
	}

	@Test
	public void cancelAndUnavailableCodesShowNoDialog() {
		LevelSelectActivity a = start(LevelSelectActivity.class);
		// None of these error codes brings up a dialog.
		for (int code : new int[] { 1, 3, 4, -1005 })
			a.onBillingError(code);
		assertNull(dialog());
		IabHelper.setOwned("helicopter_upgrade");
		// The stub answers 7 for a sku that is already owned, and the store shows that as its
		// already-owned message.
		a = buy(0);
		assertEquals(a.getString(R.string.purchase_already_owned), dialog());
	}
}
