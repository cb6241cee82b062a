/*
 * Drives the settings screen opened from the main screen's first menu item. It checks the
 * summaries shown for stored values, which interval choices request a location update, a forced
 * update, a name change arriving by broadcast, and the link to the system date settings. The
 * second test runs the billing service to answer an upgrade request. It then checks that an unpaid
 * answer keeps the main screen's banner and that a recorded purchase hides it.
 */
package org.belrarel.android.clock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.belrarel.android.clock.ClockApplication;
import org.belrarel.android.clock.R;
import org.belrarel.android.clock.billing.BillingConstants.PurchaseState;
import org.belrarel.android.clock.billing.BillingManager;
import org.belrarel.android.clock.services.BillingService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationsPreferencesActivityTest {
	/**
	 * Action of the broadcast that asks for a location update. updates() counts these.
	 */
	private static final String UPDATE = "org.example.android.clock.action.REQUEST_LOCATION_UPDATE";
	private final ClockApplication app = (ClockApplication) RuntimeEnvironment.getApplication();

	private LocationsPreferencesActivity openSettings() {
		ListLocationsActivity main = Robolectric.buildActivity(ListLocationsActivity.class).setup().get();
		assertEquals("Settings", shadowOf(main).getOptionsMenu().getItem(0).getTitle());
		shadowOf(main).clickMenuItem(shadowOf(main).getOptionsMenu().getItem(0).getItemId());
		// Builds the settings screen from the intent the menu click started.
		return Robolectric.buildActivity(LocationsPreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static void click(LocationsPreferencesActivity a, String key) {
		// Clicks a preference the way the list would, at the row given by its order. This relies
		// on each preference's order matching its row.
		a.getPreferenceScreen().onItemClick(a.getListView(), null, a.findPreference(key).getOrder(), 0);
		// Draining the looper lets the dialogs, broadcasts and toasts caused by the click take
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(LocationsPreferencesActivity a, String key) {
		// String.valueOf turns a null summary into the text null instead of throwing.
		return String.valueOf(a.findPreference(key).getSummary());
	}

	private int updates() {
		int n = 0;
		// Counts every update request sent so far. The application's broadcast record only grows,
		// so the count is cumulative across the test.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += UPDATE.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	private void chooseInterval(LocationsPreferencesActivity a, int index) {
		click(a, "update_interval");
		// Picks the index-th entry in the interval dialog, then drains the looper so the change is
		// handled.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsScreen() {
		// 3600 must show as 1 hour, so the interval is stored in seconds. Mode 2 shows 24-hour
		// time.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("update_interval", 3600)
				.putInt("time_display_mode", 2).putString("service_location_name", "Lyon").commit();
		LocationsPreferencesActivity a = openSettings();
		assertEquals("1 hour", summary(a, "update_interval"));
		assertEquals("Lyon", summary(a, "update_now"));
		assertEquals("24 hour (13:00)", summary(a, "time_display_mode"));

		// Choosing the second entry, 15 minutes, sends one update request.
		chooseInterval(a, 1);
		assertEquals(1, updates());
		assertEquals("15 minutes", summary(a, "update_interval"));
		// The sixth entry stores 43200 seconds, which is 12 hours, and sends no further request,
		// so the count stays at 1.
		chooseInterval(a, 5);
		assertEquals(1, updates());
		assertEquals(43200, PreferenceManager.getDefaultSharedPreferences(app).getInt("update_interval", 0));

		// Update now broadcasts a request flagged force_update, raises the count to 2 and shows
		// the updating hint as a toast.
		click(a, "update_now");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.get(sent.size() - 1).getBooleanExtra("force_update", false));
		assertEquals(2, updates());
		assertEquals(app.getString(R.string.hint_updating_location), ShadowToast.getTextOfLatestToast());

		// A location-changed broadcast refreshes the update-now summary while the screen is open.
		app.sendBroadcast(new Intent("org.example.android.clock.action.LOCATION_CHANGED").putExtra("service_location_name", "Nice"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nice", summary(a, "update_now"));

		click(a, "set_system_time");
		// Set system time must open the platform's date settings.
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * Skips started services until it reaches the billing one, then runs a single start command
	 * with start id 1 and drains the looper. Each call takes intents off the queue, so successive
	 * calls serve successive requests.
	 */
	private void runBillingService() {
		Intent i;
		do {
			i = shadowOf(app).getNextStartedService();
		} while (!BillingService.class.getName().equals(i.getComponent().getClassName()));
		Robolectric.buildService(BillingService.class, i).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View banner() {
		ListLocationsActivity main = Robolectric.buildActivity(ListLocationsActivity.class).setup().get();
		// The banner is the first child of the view of the fragment hosted in R.id.ads on a
		// freshly built main screen.
		return ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.ads).getView()).getChildAt(0);
	}

	@Test
	public void upgradeAnsweredUnpaidKeepsBanner() {
		LocationsPreferencesActivity a = openSettings();
		// The first run serves a billing start made while the screens opened. The second serves
		// the one made by the upgrade click.
		runBillingService();
		click(a, "upgrade");
		runBillingService();
		// The answer must come back canceled for the premium product.
		assertEquals(PurchaseState.CANCELED, BillingManager.getLastTransaction().purchaseState);
		assertEquals("org.belrarel.android.worldclock.premium", BillingManager.getLastTransaction().productId);
		boolean logged = false;
		// The activity must log the canceled status under its TAG.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LocationsPreferencesActivity.TAG)) {
			logged |= item.msg.equals("Transaction status: CANCELED");
		}
		assertTrue(logged);
		// Nothing was bought, so the database is not ad-free and the banner stays visible.
		assertFalse(app.getDatabase().isAdFree());
		assertEquals(View.VISIBLE, banner().getVisibility());

		// Recording the premium purchase hides the banner on the next main screen built.
		app.getDatabase().addPurchase("org.belrarel.android.worldclock.premium");
		assertEquals(View.GONE, banner().getVisibility());
	}
}
