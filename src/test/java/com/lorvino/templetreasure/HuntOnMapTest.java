package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.GuardianDbLoader;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The hunt on the map (DisplayNextGuardianOnMapActivity), reached from the play list and the first
 * step with a stored trail of two guardians and a treasure; the device's position comes from
 * Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntOnMapTest
{
	private static final String X = "com.lorvino.templetreasure.";
	private static final int PLAY_DURATION = 900;
	private static final double LAT = 12.9716;
	private static final double LON = 77.5946;
	private static final double FIFTY_METRES = 50 / 111320.0;

	private Context mContext;
	private Long mTrailId;
	private long mFixTime = 0;

	@Before
	public void setUp()
	{
		Screens.freshInstall();
		mContext = RuntimeEnvironment.getApplication();
		Screens.installMaps();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void huntAtFirstGuardianShowsClueCountsDownLocatesAndTakesBackTheCameraViewsTime()
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO);
		ActivityController<DisplayNextGuardianOnMapActivity> controller =
				Robolectric.buildActivity(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR)).setup();
		DisplayNextGuardianOnMapActivity map = controller.get();
		LatLng start = new LatLng(LAT - 4 * FIFTY_METRES, LON);
		moveUntil(start, () -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.check_guardian_outdoor1), notice(map));
		Screens.yes(map);

		// Guardian 1 only, with its marker and the next-destination marker; the player where the device is.
		assertEquals("[" + LAT + "," + LON + " Next Destination, " + LAT + "," + LON + " Next Destination, "
				+ start.latitude + "," + LON + " ]", markers(map));
		assertEquals(View.GONE, map.findViewById(R.id.notReachableButton).getVisibility());
		map(map).clickMarker(map(map).getMarkers().get(0));
		assertEquals("Clue: Clue 1", notice(map));
		Screens.yes(map);

		// The countdown runs on the wall clock.
		Screens.waitUntil(() -> secondsLeft(map) < PLAY_DURATION);

		// Polling moves the player's marker.
		LatLng nearer = new LatLng(LAT - FIFTY_METRES, LON);
		moveUntil(nearer, () -> markers(map).endsWith(nearer.latitude + "," + LON + " ]"));
		assertEquals(3, map(map).getMarkers().size());

		map.onLocateClick(null);
		moveUntil(nearer, () -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.location_match_failed_msg), notice(map));
		Screens.yes(map);

		map.onLocateClick(null);
		moveUntil(new LatLng(LAT, LON), () -> shadowOf(map).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(500, camera.requestCode);
		assertCamera(camera.intent, TrailDbLoader.TRAILMODE_OUTDOOR);
		int timeLeft = camera.intent.getIntExtra(X + "TIME_LEFT_EXTRA", -1);
		assertTrue(timeLeft >= secondsLeft(map) && timeLeft < PLAY_DURATION);

		// Back from the camera view: the countdown goes on from the time left it returns.
		controller.pause().stop();
		controller.restart();
		shadowOf(map).receiveResult(camera.intent, Activity.RESULT_CANCELED, new Intent().putExtra(X + "TIME_LEFT_EXTRA", 600));
		controller.resume();
		Screens.waitUntil(() -> secondsLeft(map) == 600);
		Screens.waitUntil(() -> secondsLeft(map) == 599);
	}

	@Test
	public void timeRunningOutEndsTheGameAndResetsTheGuardians()
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO);
		visitFirstGuardian(PLAY_DURATION - 3);
		DisplayNextGuardianOnMapActivity map = Screens.start(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR));
		// The play list offered Resume at guardian 2.
		assertEquals(2, map.getIntent().getIntExtra(X + "GUARDIAN_NUMBER_EXTRA", -1));
		moveUntil(new LatLng(LAT, LON), () -> Screens.alert(map) != null);
		Screens.yes(map);

		Screens.waitUntil(() -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.game_over), notice(map));
		assertEquals("[2, 2, 2]", visited().toString());
		assertEquals(0, (int) trail().getPlayDurationUtilized());
		Screens.yes(map);
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(map.isFinishing());
	}

	@Test
	public void notReachableOnAnAutoCreatedTrailMovesOnToTheNextGuardian()
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_YES);
		DisplayNextGuardianOnMapActivity map = Screens.start(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_OUTDOOR));
		moveUntil(new LatLng(LAT, LON), () -> Screens.alert(map) != null);
		Screens.yes(map);
		Screens.waitUntil(() -> secondsLeft(map) < PLAY_DURATION);

		assertEquals(View.VISIBLE, map.findViewById(R.id.notReachableButton).getVisibility());
		map.findViewById(R.id.notReachableButton).performClick();
		assertEquals(map.getString(R.string.confirm_not_reachable), notice(map));
		Screens.yes(map);
		Screens.waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);

		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(DisplayNextGuardianOnMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra(X + "GUARDIAN_NUMBER_EXTRA", -1));
		assertEquals((long) mTrailId, next.getLongExtra(X + "TRAIL_ID_EXTRA", -1));
		assertTrue(map.isFinishing());
		assertEquals("[1, 2, 2]", visited().toString());
		// The time used is saved from the countdown, which runs on until the screen stops.
		int used = trail().getPlayDurationUtilized();
		assertTrue(used > 0 && used <= PLAY_DURATION - secondsLeft(map));
	}

	@Test
	public void indoorLocateOpensTheCameraViewAtOnce()
	{
		store(TrailDbLoader.TRAILMODE_INDOOR, TrailDbLoader.AUTOCREATED_NO);
		DisplayNextGuardianOnMapActivity map = Screens.start(DisplayNextGuardianOnMapActivity.class, mapIntent(TrailDbLoader.TRAILMODE_INDOOR));
		moveUntil(new LatLng(LAT + 1, LON), () -> Screens.alert(map) != null);
		assertEquals(map.getString(R.string.check_guardian_indoor1), notice(map));
		Screens.yes(map);

		map.findViewById(R.id.locateButton).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(500, camera.requestCode);
		assertCamera(camera.intent, TrailDbLoader.TRAILMODE_INDOOR);
		assertEquals(secondsLeft(map), camera.intent.getIntExtra(X + "TIME_LEFT_EXTRA", -1));
	}

	/** Two guardians and the treasure, stored with the loader the create screens use. */
	private void store(int mode, int autoCreated)
	{
		Trail trail = new Trail();
		trail.setTitle("Temple Walk");
		trail.setMode(mode);
		trail.setNumOfGuardians(2);
		trail.setAutoCreated(autoCreated);
		trail.setPlayDuration(PLAY_DURATION);
		TrailGamePlay gamePlay = new TrailGamePlay();
		gamePlay.setTrail(trail);
		int[] markers = { 102, 107, 111 };
		for (int i = 0; i < 3; i++)
		{
			Guardian g = new Guardian();
			g.setGuardianNumber(i + 1);
			g.setGuardianType(i + 1);
			g.setMarkerId(markers[i]);
			g.setLatitude(String.valueOf(LAT + i * 0.001));
			g.setLongitude(String.valueOf(LON));
			g.setAccuracy("5");
			g.setHintText("Clue " + (i + 1));
			g.setIsVisited(GuardianDbLoader.VISITED_NO);
			gamePlay.getGuardians().add(g);
		}
		mTrailId = (Long) new TrailDbLoader(mContext, TrailDbLoader.INSERT_CREATED_GAME_PLAY, gamePlay).loadInBackground();
	}

	/** Guardian 1 visited and the time used saved, with the loaders the camera view runs. */
	private void visitFirstGuardian(int used)
	{
		Guardian g = new Guardian();
		g.set_id(new GuardianDbLoader(mContext).retrieveAllGuardians(mTrailId).get(0).get_id());
		g.setIsVisited(GuardianDbLoader.VISITED_YES);
		new GuardianDbLoader(mContext, GenericDbLoader.UPDATE, g).loadInBackground();
		Trail t = new Trail();
		t.set_id(mTrailId);
		t.setPlayDurationUtilized(used);
		new TrailDbLoader(mContext, GenericDbLoader.UPDATE, t).loadInBackground();
	}

	/** As a hunter plays it: the play list's Play (or Resume), the first step's button; each screen pauses as the next comes up. */
	private Intent mapIntent(int mode)
	{
		ActivityController<PlayActivity> list = Robolectric.buildActivity(PlayActivity.class, new Intent().putExtra(X + "TRAIL_MODE_EXTRA", mode)).setup();
		ListView rows = (ListView) list.get().findViewById(android.R.id.list);
		// The list lays its rows out on the next frame.
		Screens.waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); return rows.getChildCount() > 0; });
		boolean resume = Screens.texts(rows).contains("[" + mContext.getString(R.string.resume_label) + "]");
		Screens.click(list.get(), resume ? R.string.resume_label : R.string.play_label);
		list.pause();
		ActivityController<PlayFirstStepActivity> first = Robolectric.buildActivity(PlayFirstStepActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		Screens.waitUntil(() -> !first.get().getSupportLoaderManager().hasRunningLoaders());
		Screens.click(first.get(), R.string.check_first_clue_label);
		first.pause();
		Intent map = shadowOf(first.get()).getNextStartedActivity();
		while (shadowOf(first.get()).getNextStartedActivityForResult() != null)
			;
		return map;
	}

	/** The device reports this position (a good fix) until the condition holds. */
	private void moveUntil(LatLng position, BooleanSupplier condition)
	{
		Screens.waitUntil(() -> {
			if (condition.getAsBoolean())
				return true;
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(position.latitude);
			fix.setLongitude(position.longitude);
			fix.setAccuracy(3);
			fix.setTime(mFixTime += 5000);
			fix.setElapsedRealtimeNanos(mFixTime * 1000000);
			shadowOf(locationManager()).simulateLocation(fix);
			Screens.idle();
			return condition.getAsBoolean();
		});
	}

	/** The camera view for guardian 1, as the map starts it: mode, trail, guardian, marker, last, guardian id, play time. */
	private void assertCamera(Intent camera, int mode)
	{
		assertEquals(LocateUsingCameraActivity.class.getName(), camera.getComponent().getClassName());
		Long guardianId = new GuardianDbLoader(mContext).retrieveAllGuardians(mTrailId).get(0).get_id();
		assertEquals(mode + " " + mTrailId + " 1 102 false " + guardianId + " " + PLAY_DURATION,
				camera.getIntExtra(X + "TRAIL_MODE_EXTRA", -1) + " " + camera.getLongExtra(X + "TRAIL_ID_EXTRA", -1) + " "
				+ camera.getIntExtra(X + "GUARDIAN_NUMBER_EXTRA", -1) + " " + camera.getIntExtra(X + "MARKER_IMAGE_ID_EXTRA", -1) + " "
				+ camera.getBooleanExtra(X + "IS_LAST_GUARDIAN_EXTRA", true) + " " + camera.getLongExtra(X + "GUARDIAN_ID_EXTRA", -1) + " "
				+ camera.getIntExtra(X + "PLAYDURATION_EXTRA", -1));
	}

	private LocationManager locationManager()
	{
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private static GoogleMap map(FragmentActivity activity)
	{
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Each marker as "lat,lon title". */
	private static String markers(FragmentActivity activity)
	{
		List<String> out = new ArrayList<String>();
		for (Marker m : map(activity).getMarkers())
			out.add(m.getPosition().latitude + "," + m.getPosition().longitude + " " + m.getTitle());
		return out.toString();
	}

	private static String notice(FragmentActivity activity)
	{
		return Screens.alertText(Screens.waitForAlert(activity)).trim().split("\n")[0];
	}

	private static int secondsLeft(Activity map)
	{
		String[] shown = ((TextView) map.findViewById(R.id.timeLeft)).getText().toString().split(":");
		return Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
	}

	private List<Integer> visited()
	{
		List<Integer> out = new ArrayList<Integer>();
		for (Guardian g : new GuardianDbLoader(mContext).retrieveAllGuardiansWithDetails(mTrailId))
			out.add(g.getIsVisited());
		return out;
	}

	private Trail trail()
	{
		return (Trail) new TrailDbLoader(mContext).retrieve(mTrailId);
	}
}
