/*
 * Tests the hunting map. Each test stores a trail and reaches the map through mapIntent, then
 * drives it by supplying device positions and answering alerts. The tests cover the first
 * guardian's check and clue, the countdown in the timeLeft view, locating that leads to the camera
 * view, the not-reachable shortcut on auto-created trails, running out of time, a
 * location-settings detour with a polling failure, and the Wi-Fi prompt indoors. Results are read
 * back from the map's markers, the shown clock and the trail's stored visit flags and used time.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorvino.templetreasure.Screens.LAT;
import static com.lorvino.templetreasure.Screens.LON;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.GuardianDbLoader;
import com.lorvino.templetreasure.database.TrailDbLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The hunt on the map (DisplayNextGuardianOnMapActivity), reached from the play list and the first
 * step with a stored trail of two guardians and a treasure; the device's position comes from
 * Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntOnMapTest
{
	/**
	 * Prefix of every intent extra and broadcast action name the tests read or send; each test
	 * appends the specific name to it.
	 */
	private static final String X = "com.lorvino.templetreasure.";
	/**
	 * Full play time in seconds; secondsLeft reads the shown clock back in the same unit, so the
	 * two compare directly.
	 */
	private static final int PLAY_DURATION = 900;
	/**
	 * Fifty metres expressed in degrees of latitude, one degree being about 111,320 m, which gives
	 * roughly 0.000449. It is only ever added to latitude, where this conversion holds everywhere.
	 */
	private static final double FIFTY_METRES = 50 / 111320.0;

	private Context mContext;
	/**
	 * Trail stored by the running test; assertCamera reads it to find the first guardian's id.
	 */
	private Long mTrailId;

	@Before
	public void setUp()
	{
		Screens.freshInstall();
		mContext = RuntimeEnvironment.getApplication();
		Screens.installMaps();
		// Turns on the network location provider before any map starts, so a position source is
		// available.
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void huntAtFirstGuardianShowsClueCountsDownLocatesAndTakesBackTheCameraViewsTime()
	{
		mTrailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		// setup() creates, starts and resumes the map; the controller is kept so the test can
		// pause, stop and restart the map around the camera view later.
		ActivityController<DisplayNextGuardianOnMapActivity> controller =
				Robolectric.buildActivity(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR)).setup();
		DisplayNextGuardianOnMapActivity map = controller.get();
		// Four times fifty metres, about 200 m, south of the guardian at LAT, LON.
		LatLng start = new LatLng(LAT - 4 * FIFTY_METRES, LON);
		// Keeps supplying this position until the map shows its first alert, which must be the
		// outdoor check message.
		Screens.moveUntil(start, () -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.check_guardian_outdoor1), Screens.notice(map));
		Screens.yes(map);

		// Guardian 1 only, with its marker and the next-destination marker; the player where the device is.
		assertEquals("[" + LAT + "," + LON + " Next Destination, " + LAT + "," + LON + " Next Destination, "
				+ start.latitude + "," + LON + " ]", markers(map));
		// On a trail that is not auto-created the not-reachable button stays hidden; the
		// auto-created test checks that it shows.
		assertEquals(View.GONE, map.findViewById(R.id.notReachableButton).getVisibility());
		// Clicking the first marker, the guardian, brings up its clue as a notice.
		Screens.map(map).clickMarker(Screens.map(map).getMarkers().get(0));
		assertEquals("Clue: Clue 1", Screens.notice(map));
		Screens.yes(map);

		// The countdown runs on the wall clock.
		Screens.waitUntil(() -> secondsLeft(map) < PLAY_DURATION);

		// Polling moves the player's marker.
		LatLng nearer = new LatLng(LAT - FIFTY_METRES, LON);
		// Keeps supplying the nearer position until the last marker, the player's, reports its
		// latitude. The count staying at three shows the player marker moved rather than a new one
		// being added.
		Screens.moveUntil(nearer, () -> markers(map).endsWith(nearer.latitude + "," + LON + " ]"));
		assertEquals(3, Screens.map(map).getMarkers().size());

		// Locating 50 m from the guardian must fail the location match and show a notice, not open
		// the camera.
		map.onLocateClick(null);
		Screens.moveUntil(nearer, () -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.location_match_failed_msg), Screens.notice(map));
		Screens.yes(map);

		map.onLocateClick(null);
		// A second locate at the guardian itself starts the camera view for a result; the test
		// waits for that start.
		Screens.moveUntil(new LatLng(LAT, LON), () -> shadowOf(map).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(500, camera.requestCode);
		assertCamera(camera.intent, TrailDbLoader.TRAILMODE_OUTDOOR);
		int timeLeft = camera.intent.getIntExtra(X + "TIME_LEFT_EXTRA", -1);
		// The time passed to the camera was taken when it started, so it is at least what the
		// clock shows now, which may have ticked further. It is also below the full duration,
		// because the countdown has already run.
		assertTrue(timeLeft >= secondsLeft(map) && timeLeft < PLAY_DURATION);

		// Back from the camera view: the countdown goes on from the time left it returns.
		controller.pause().stop();
		controller.restart();
		// The result is cancelled but carries 600 seconds left, which the map must adopt in place
		// of its own count.
		shadowOf(map).receiveResult(camera.intent, Activity.RESULT_CANCELED, new Intent().putExtra(X + "TIME_LEFT_EXTRA", 600));
		controller.resume();
		Screens.waitUntil(() -> secondsLeft(map) == 600);
		// Seeing 600 and then 599 shows that the countdown resumed from the returned value and
		// keeps ticking.
		Screens.waitUntil(() -> secondsLeft(map) == 599);
	}

	@Test
	public void timeRunningOutEndsTheGameAndResetsTheGuardians()
	{
		mTrailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		// The second argument is the time already used (see the later test with 100), so only 3
		// seconds remain and the clock runs out soon after the map opens.
		Screens.visitFirstGuardian(mTrailId, PLAY_DURATION - 3);
		// Treasures found before this game, to show that losing on time leaves the count
		// unchanged.
		String found = Screens.query("SELECT treasuresDiscovered FROM PlayerStats");
		DisplayNextGuardianOnMapActivity map = Screens.start(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR));
		// The play list offered Resume at guardian 2.
		assertEquals(2, map.getIntent().getIntExtra(X + "GUARDIAN_NUMBER_EXTRA", -1));
		Screens.moveUntil(new LatLng(LAT, LON), () -> Screens.alert(map) != null);
		Screens.yes(map);

		// No further input is given; the timeout alone must bring up the game-over notice.
		Screens.waitUntil(() -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.game_over), Screens.notice(map));
		// Every guardian's flag returns to 2, the value the unvisited guardians carry elsewhere in
		// these tests, and the used time goes back to 0.
		assertEquals("[2, 2, 2]", Screens.visited(mTrailId));
		assertEquals(found, Screens.query("SELECT treasuresDiscovered FROM PlayerStats"));
		assertEquals(0, (int) Screens.trail(mTrailId).getPlayDurationUtilized());
		Screens.yes(map);
		// Confirming game over starts the home screen and finishes the map.
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(map.isFinishing());
	}

	@Test
	public void notReachableOnAnAutoCreatedTrailMovesOnToTheNextGuardian()
	{
		mTrailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_YES, PLAY_DURATION);
		DisplayNextGuardianOnMapActivity map = Screens.start(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR));
		Screens.moveUntil(new LatLng(LAT, LON), () -> Screens.alert(map) != null);
		Screens.yes(map);
		// Waits for the countdown to start, so some play time has been used and is saved by the
		// skip.
		Screens.waitUntil(() -> secondsLeft(map) < PLAY_DURATION);

		assertEquals(View.VISIBLE, map.findViewById(R.id.notReachableButton).getVisibility());
		map.findViewById(R.id.notReachableButton).performClick();
		assertEquals(map.getString(R.string.confirm_not_reachable), Screens.notice(map));
		Screens.yes(map);
		// The next start is awaited rather than read at once.
		Screens.waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);

		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(DisplayNextGuardianOnMapActivity.class.getName(), next.getComponent().getClassName());
		// The same map screen opens for guardian 2 of the same trail, and guardian 1 is now stored
		// as visited (flag 1).
		assertEquals(2, next.getIntExtra(X + "GUARDIAN_NUMBER_EXTRA", -1));
		assertEquals((long) mTrailId, next.getLongExtra(X + "TRAIL_ID_EXTRA", -1));
		assertTrue(map.isFinishing());
		assertEquals("[1, 2, 2]", Screens.visited(mTrailId));
		// The time used is saved from the countdown, which runs on until the screen stops.
		int used = Screens.trail(mTrailId).getPlayDurationUtilized();
		// The saved time is at most the time the clock shows as spent now, because the clock kept
		// running after the save.
		assertTrue(used > 0 && used <= PLAY_DURATION - secondsLeft(map));
	}

	@Test
	public void countdownWaitsForTheGuardianAfterTheLocationSettingsAndAPollingFailure() throws Exception
	{
		mTrailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		// 100 seconds are already used, so the clock should start from 800 seconds left.
		Screens.visitFirstGuardian(mTrailId, 100);
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the map opens with the location-settings notice and then starts the
		// settings screen for a result.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<DisplayNextGuardianOnMapActivity> controller =
				Robolectric.buildActivity(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR)).setup();
		DisplayNextGuardianOnMapActivity map = controller.get();
		assertEquals(map.getString(R.string.gps_location_service_not_enabled_msg), Screens.notice(map));
		Screens.yes(map);
		ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
		// The settings screen covers the map: the map is paused and stopped, and location is
		// turned on while it is away.
		controller.pause().stop();
		Screens.locationOn();
		// Back from the settings while the database is busy; location updates fail before the guardian is in.
		synchronized (GenericDbLoader.class)
		{
			controller.restart();
			shadowOf(map).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			controller.resume();
			// The broadcast goes through the local manager under the prefixed action, and leads to
			// the retry notice checked below.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(X + "LOCATION_POLLING_FAILED"));
			Thread.sleep(1000);
			Screens.idle();
		}
		assertEquals(map.getString(R.string.location_polling_failed_retry), Screens.notice(map));
		Screens.yes(map);
		Screens.moveUntil(new LatLng(LAT, LON), () -> Screens.alert(map) != null);
		Screens.yes(map);
		Screens.waitUntil(() -> secondsLeft(map) < PLAY_DURATION - 100);
		// The clock started from 800 seconds left and has ticked fewer than ten times since, so it
		// waited through the failures instead of running.
		assertTrue(secondsLeft(map) > PLAY_DURATION - 110);
		// Only guardian 1 is marked visited; the failures changed no flags.
		assertEquals("[1, 2, 2]", Screens.visited(mTrailId));
	}

	@Test
	public void leavingTheMapAtOnceStopsItsLocationPolling()
	{
		mTrailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		Intent intent = mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR);
		// Creates the map and takes it through stop while the loader class monitor is held, then
		// idles the queued work before releasing it.
		synchronized (GenericDbLoader.class)
		{
			Robolectric.buildActivity(DisplayNextGuardianOnMapActivity.class, intent).create().start().resume().pause().stop();
			Screens.idle();
		}
		// After stop, no location listener may remain registered with the location manager.
		assertTrue(shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void indoorLocateOpensTheCameraViewAtOnce()
	{
		mTrailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_INDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		Intent intent = mapIntent(TrailDbLoader.TRAILMODE_INDOOR);
		// Wi-Fi is off and the phone offline: the map offers to turn Wi-Fi on, and with it the phone connects.
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is off and there is no active network, so the indoor map asks to turn Wi-Fi on.
		wm.setWifiEnabled(false);
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default network is kept so it can be restored before the answer, leaving the phone
		// online once Wi-Fi comes on.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		DisplayNextGuardianOnMapActivity map = Screens.start(DisplayNextGuardianOnMapActivity.class, intent);
		assertEquals(map.getString(R.string.enable_wifi_service_msg), Screens.notice(map));
		shadowOf(cm).setActiveNetworkInfo(online);
		Screens.yes(map);
		assertTrue(wm.isWifiEnabled());
		// A position a whole degree of latitude, about 111 km, from the guardian still brings up
		// the indoor check.
		Screens.moveUntil(new LatLng(LAT + 1, LON), () -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.check_guardian_indoor1), Screens.notice(map));
		Screens.yes(map);

		// Indoors, locate starts the camera view straight away, with no position match first.
		map.findViewById(R.id.locateButton).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(500, camera.requestCode);
		assertCamera(camera.intent, TrailDbLoader.TRAILMODE_INDOOR);
		// Indoors, the time passed to the camera equals the shown clock exactly.
		assertEquals(secondsLeft(map), camera.intent.getIntExtra(X + "TIME_LEFT_EXTRA", -1));
	}

	/** As a hunter plays it: the play list's Play (or Resume), the first step's button; each screen pauses as the next comes up. */
	private Intent mapIntent(int mode)
	{
		// Opens the play list for the given mode; Resume is clicked when its label appears in the
		// rows (as after visitFirstGuardian), otherwise Play.
		ActivityController<PlayActivity> list = Robolectric.buildActivity(PlayActivity.class, new Intent().putExtra(X + "TRAIL_MODE_EXTRA", mode)).setup();
		// The list is laid out so its row views exist and can be read.
		ListView rows = Screens.laidOut((ListView) list.get().findViewById(android.R.id.list));
		boolean resume = Screens.texts(rows).contains("[" + mContext.getString(R.string.resume_label) + "]");
		Screens.click(list.get(), resume ? R.string.resume_label : R.string.play_label);
		list.pause();
		// The intent that the list started drives the first-step screen.
		ActivityController<PlayFirstStepActivity> first = Robolectric.buildActivity(PlayFirstStepActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		// The first step's loaders must finish before its first-clue button is used.
		Screens.waitUntil(() -> !first.get().getSupportLoaderManager().hasRunningLoaders());
		Screens.click(first.get(), R.string.check_first_clue_label);
		first.pause();
		Intent map = shadowOf(first.get()).getNextStartedActivity();
		// Drains any intents the first step started for a result so they stay out of later checks;
		// only the map's plain start is returned.
		while (shadowOf(first.get()).getNextStartedActivityForResult() != null)
			;
		return map;
	}

	/** The camera view for guardian 1, as the map starts it: mode, trail, guardian, marker, last, guardian id, play time. */
	private void assertCamera(Intent camera, int mode)
	{
		// The expected line lists mode, trail id, guardian number 1, marker 102, not last, the
		// first guardian's id and the full duration. The defaults differ from the expected values
		// (-1, and true for the last flag), so a missing extra fails, and the single comparison
		// shows every value on failure.
		assertEquals(LocateUsingCameraActivity.class.getName(), camera.getComponent().getClassName());
		// Id of the trail's first stored guardian.
		Long guardianId = new GuardianDbLoader(mContext).retrieveAllGuardians(mTrailId).get(0).get_id();
		assertEquals(mode + " " + mTrailId + " 1 102 false " + guardianId + " " + PLAY_DURATION,
				camera.getIntExtra(X + "TRAIL_MODE_EXTRA", -1) + " " + camera.getLongExtra(X + "TRAIL_ID_EXTRA", -1) + " "
				+ camera.getIntExtra(X + "GUARDIAN_NUMBER_EXTRA", -1) + " " + camera.getIntExtra(X + "MARKER_IMAGE_ID_EXTRA", -1) + " "
				+ camera.getBooleanExtra(X + "IS_LAST_GUARDIAN_EXTRA", true) + " " + camera.getLongExtra(X + "GUARDIAN_ID_EXTRA", -1) + " "
				+ camera.getIntExtra(X + "PLAYDURATION_EXTRA", -1));
	}

	/** Each marker as "lat,lon title". */
	private static String markers(FragmentActivity activity)
	{
		// Markers are listed in the map's order; List.toString joins them as "[a, b, c]".
		List<String> out = new ArrayList<String>();
		for (Marker m : Screens.map(activity).getMarkers())
			out.add(m.getPosition().latitude + "," + m.getPosition().longitude + " " + m.getTitle());
		return out.toString();
	}

	private static int secondsLeft(Activity map)
	{
		// Reads the shown time as minutes:seconds, so "14:59" gives 14 * 60 + 59 = 899.
		String[] shown = ((TextView) map.findViewById(R.id.timeLeft)).getText().toString().split(":");
		return Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
	}
}
