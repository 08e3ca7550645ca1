/*
 * Robolectric tests for PlayWizardActivity, reached through the home screen's Play button.
 * playIntent captures that intent once, and each check then starts a new wizard from a copy of it.
 * The first test picks each mode and role and checks the screen and the TRAIL_MODE and
 * AUTO_CREATED extras that Next hands on to. The second test switches location providers and the
 * network off and checks the notices, the settings request and how the wizard continues once the
 * service is back.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayWizardTest
{
	@Before
	public void locationOn()
	{
		// Both providers are switched on so that pick reaches the next screen without any location
		// notice.
		Screens.freshInstall();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The intent the home screen's Play button gives. */
	private Intent playIntent()
	{
		final MainActivity home = Screens.start(MainActivity.class, null);
		// The Play button is clicked only after the home screen's loaders have finished.
		Screens.waitUntil(() -> !home.getSupportLoaderManager().hasRunningLoaders());
		Screens.click(home, R.string.play_label);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayWizardActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Picks the mode (and role, unless 0), presses Next and returns the screen it hands on to. */
	private Intent pick(Intent play, int mode, int role)
	{
		// The intent is copied so that no wizard sees changes made by an earlier one.
		PlayWizardActivity wizard = Screens.start(PlayWizardActivity.class, new Intent(play));
		Screens.click(wizard, mode);
		View roles = wizard.findViewById(R.id.playerRoleLayout);
		// A role of 0 means single mode, where the role section stays hidden.
		assertEquals(role == 0 ? View.GONE : View.VISIBLE, roles.getVisibility());
		if (role != 0)
			Screens.click(wizard, role);
		if (mode == R.string.multi_indoor_mode_label)
			assertTrue(Screens.texts(roles).contains(wizard.getString(R.string.indoor_hunter_role_desc)));
		Screens.click(wizard, R.string.next_label);
		assertTrue(wizard.isFinishing());
		return shadowOf(wizard).getNextStartedActivity();
	}

	private void assertNext(Intent next, Class<? extends Activity> screen, int trailMode, Boolean autoCreated)
	{
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(trailMode, next.getIntExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", -1));
		if (autoCreated != null)
			assertEquals(autoCreated, next.getBooleanExtra("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", !autoCreated));
	}

	@Test
	public void eachModeAndRoleHandsOnToItsScreen()
	{
		Intent play = playIntent();
		// Mode 2 is outdoor and mode 1 indoor; only single outdoor is auto-created, and hunters go
		// to the play list instead of the create screen.
		assertNext(pick(play, R.string.single_outdoor_mode_label, 0), CreateTrailActivity.class, 2, true);
		assertNext(pick(play, R.string.multi_outdoor_mode_label, R.string.protector_role_label), CreateTrailActivity.class, 2, false);
		assertNext(pick(play, R.string.multi_outdoor_mode_label, R.string.hunter_role_label), PlayActivity.class, 2, null);
		assertNext(pick(play, R.string.multi_indoor_mode_label, R.string.protector_role_label), CreateTrailActivity.class, 1, false);
		assertNext(pick(play, R.string.multi_indoor_mode_label, R.string.hunter_role_label), PlayActivity.class, 1, null);
	}

	@Test
	public void locationOffOffersTheSettingsAndIndoorOfflineOffersWiFi()
	{
		Intent play = playIntent();
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Columns are network on, GPS on and the expected notice: both off, network off with GPS
		// on, and GPS off with network on.
		int[][] cases = {
				{ 0, 0, R.string.both_location_service_not_enabled_msg },
				{ 0, 1, R.string.network_location_service_alone_not_enabled_msg },
				{ 1, 0, R.string.gps_location_service_not_enabled_msg } };
		for (int[] c : cases)
		{
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, c[1] == 1);
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, c[0] == 1);
			PlayWizardActivity wizard = Screens.start(PlayWizardActivity.class, new Intent(play));
			// With no mode clicked, Next acts as single outdoor, as the GPS case shows by landing
			// on CreateTrailActivity with mode 2 and auto-created true.
			Screens.click(wizard, R.string.next_label);
			assertTrue(Screens.alertText(Screens.waitForAlert(wizard)).contains(wizard.getString(c[2])));
			Screens.yes(wizard);
			ShadowActivity.IntentForResult settings = shadowOf(wizard).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
			if (c[2] == R.string.gps_location_service_not_enabled_msg)
			{
				// Back from the settings with GPS switched on: the wizard goes on by itself.
				shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
				// The settings screen returns RESULT_CANCELED, but GPS is now on, so the wizard
				// checks again and moves on without a click.
				shadowOf(wizard).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
				Screens.idle();
				assertNext(shadowOf(wizard).getNextStartedActivity(), CreateTrailActivity.class, 2, true);
			}
			else
			{
				shadowOf(wizard).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
				// The providers are unchanged, so the notice still names the missing service: GPS
				// when c[1] is 0, network otherwise; Yes on it closes the wizard.
				assertTrue(Screens.alertText(Screens.waitForAlert(wizard)).contains(wizard.getString(
						c[1] == 0 ? R.string.gps_location_services_still_disabled : R.string.network_location_services_still_disabled)));
				Screens.yes(wizard);
				assertTrue(wizard.isFinishing());
			}
		}

		// Indoor with Wi-Fi off and no connection: Yes switches Wi-Fi on; still offline, the notice says so.
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored after the offline check.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		PlayWizardActivity wizard = Screens.start(PlayWizardActivity.class, new Intent(play));
		Screens.click(wizard, R.string.multi_indoor_mode_label);
		Screens.click(wizard, R.string.next_label);
		assertTrue(Screens.alertText(Screens.waitForAlert(wizard)).contains(wizard.getString(R.string.enable_wifi_service_msg)));
		Screens.yes(wizard);
		// Yes switches Wi-Fi on through WifiManager, but with no active network the wizard shows
		// the not-connecting notice next.
		assertTrue(wm.isWifiEnabled());
		assertTrue(Screens.alertText(Screens.waitForAlert(wizard)).contains(wizard.getString(R.string.indoor_internet_not_connecting_msg)));
		Screens.yes(wizard);
		// The wizard stays open; once Wi-Fi has connected, Next goes on.
		assertFalse(wizard.isFinishing());
		// Restoring the active network lets the same wizard go on to the indoor create screen for
		// a protector.
		shadowOf(cm).setActiveNetworkInfo(online);
		Screens.click(wizard, R.string.protector_role_label);
		Screens.click(wizard, R.string.next_label);
		assertNext(shadowOf(wizard).getNextStartedActivity(), CreateTrailActivity.class, 1, false);
	}
}
