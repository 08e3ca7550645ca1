/*
 * Robolectric tests that drive outdoor trail creation from the wizard to the map screen and
 * through the guardian setup screen that each map tap starts for a result. The helpers move both
 * activities through their lifecycles by hand: tap pauses and stops the map screen, and giveResult
 * hands the setup screen's result back in the order a device would. mScreens holds the controller
 * of every activity started through Screens, so later steps can drive that activity's lifecycle.
 * The first test confirms three taps and checks markers, lines, the instruction text and the
 * stored Trail and Guardian rows. The second test checks the retry after a poor fix and the
 * install offer when the maps package is missing.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Drawing an outdoor trail on the map (JOBS.md 6), reached from the wizard as a protector.
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorTrailOnMapTest
{
	private LocationManager mLocationManager;
	/**
	 * Maps each activity started through Screens to its controller; tap, giveResult and the tests
	 * read it to pause, stop, restart or destroy that activity, so an activity started any other
	 * way has no entry.
	 */
	private final Map<Activity, ActivityController<?>> mScreens = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void setUp()
	{
		// Each test starts from a fresh install, with location reported on and the maps package
		// present; the second test deletes that package itself to reach the install offer.
		Screens.freshInstall();
		mLocationManager = Screens.locationOn();
		Screens.installMaps();
	}

	@After
	public void tearDown()
	{
		// The poller is stopped through a static call, so without this the polling begun by one
		// test's map screen would keep running into the next test.
		LocationPointPoller.stopLocationPolling();
	}

	@Test
	public void threeTapsSetTwoGuardiansAndTheTreasureJoinedByLines()
	{
		CreateOutsideTrailActivity trail = mapScreen("Park");
		GoogleMap map = Screens.map(trail);
		// A fix whose third argument is 5 centres the camera on it at zoom 20; the second test
		// shows that 30 brings the location error notice instead.
		Screens.fix(48.8584, 2.2945, 5);
		assertEquals(new LatLng(48.8584, 2.2945), map.getCameraPosition().target);
		assertEquals(20, map.getCameraPosition().zoom, 0);

		// Each point lies 0.001 degrees further north and east than the one before; the stored
		// rows at the end show them as 48.859/2.295, 48.86/2.296 and 48.861/2.297.
		LatLng first = new LatLng(48.8590, 2.2950), second = new LatLng(48.8600, 2.2960), third = new LatLng(48.8610, 2.2970);
		SetupOutsideGuardianActivity setup = tap(trail, map, first);
		assertEquals("1", ((TextView) setup.findViewById(R.id.guardianNumValue)).getText().toString());
		setup.findViewById(R.id.nextCharacterButton).performClick();
		confirm(trail, setup, "By the fountain");
		// After the first guardian is confirmed the instruction still asks for a guardian, because
		// the trail needs two guardians before the treasure.
		assertEquals(trail.getString(R.string.tap_on_map_guardian), instruction(trail));

		// Next before the characters have loaded: the step fails and goes back like Back.
		synchronized (GenericDbLoader.class)
		{
			// The tap is made by hand rather than through tap(), which waits for loaders to finish
			// and so would spoil this step.
			map.click(new LatLng(48.9, 2.3));
			ShadowActivity.IntentForResult next = shadowOf(trail).peekNextStartedActivityForResult();
			mScreens.get(trail).pause().stop();
			setup = Screens.start(mScreens, SetupOutsideGuardianActivity.class, next.intent);
			((EditText) setup.findViewById(R.id.hintValue)).setText("By the gate");
			setup.onNextStepClick(null);
			assertEquals(setup.getString(R.string.guardian_setup_error_msg), Screens.notice(setup));
		}
		// Yes on the error notice finishes the setup screen, and giveResult then consumes the
		// request that was peeked above.
		Screens.yes(setup);
		giveResult(trail, setup);
		// Only the first guardian's marker remains, because the provisional marker from the failed
		// step is removed.
		assertEquals(1, map.getMarkers().size());

		// Guardian 2 in the free version: the second character is locked and Next offers premium.
		setup = tap(trail, map, second);
		setup.findViewById(R.id.nextCharacterButton).performClick();
		setup.onNextStepClick(null);
		assertEquals(setup.getString(R.string.treasure_guardian_restricted), Screens.notice(setup));
		// No on the premium offer leaves the setup screen open, so the free character can be
		// picked again and confirmed.
		Screens.no(setup);
		assertFalse(setup.isFinishing());
		setup.findViewById(R.id.previousCharacterButton).performClick();
		confirm(trail, setup, "Near the bench");
		assertEquals(trail.getString(R.string.tap_on_map_treasure), instruction(trail));
		assertEquals(2, map.getMarkers().size());
		// Two confirmed guardians are joined by one line.
		assertEquals(1, map.getPolylines().size());

		// Back on the setup screen: the provisional marker goes, the line stays.
		setup = tap(trail, map, new LatLng(48.9, 2.3));
		// The provisional marker raises the count to three; Back returns no guardian, so the count
		// falls back to two and the line is kept.
		assertEquals(3, map.getMarkers().size());
		setup.onBackPressed();
		giveResult(trail, setup);
		assertEquals(2, map.getMarkers().size());
		assertEquals(1, map.getPolylines().size());

		setup = tap(trail, map, third);
		// The third point is the treasure, so no character is shown, and Next with an empty hint
		// is refused with hint_required.
		assertFalse(setup.findViewById(R.id.characterImageLayout).getVisibility() == View.VISIBLE);
		setup.onNextStepClick(null);
		assertEquals(setup.getString(R.string.hint_required), Screens.notice(setup));
		Screens.yes(setup);
		confirm(trail, setup, "Under the tree");
		assertEquals(3, map.getMarkers().size());
		assertEquals(2, map.getPolylines().size());
		// The colour of the second line is read through reflection from its mOptions field,
		// because the map object gives no direct getter for it.
		assertEquals(0xFF3E2417, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(map.getPolylines().get(1), "mOptions"), "mColor"));
		assertEquals(first, map.getMarkers().get(0).getPosition());
		assertEquals(second, map.getMarkers().get(1).getPosition());
		assertEquals(third, map.getMarkers().get(2).getPosition());
		// Once the treasure is set, the instruction is hidden.
		assertEquals(View.GONE, trail.findViewById(R.id.mapInstruction).getVisibility());

		assertEquals(trail.getString(R.string.trail_create_outdoor_success_msg), Screens.notice(trail));
		Screens.yes(trail);
		Intent share = shadowOf(trail).getNextStartedActivity();
		assertEquals(InitiateShareActivity.class.getName(), share.getComponent().getClassName());
		// The default of -1 makes a missing trail id extra fail the query below.
		long trailId = share.getLongExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1);
		// Screens.query joins columns with "|" and rows with newlines; the row reads back as the
		// title, mode 2 (outdoor) and two guardians.
		assertEquals("Park|2|2", Screens.query("SELECT title, mode, numOfGuardians FROM Trail WHERE _id = ?", trailId));
		assertEquals("1|107|1|By the fountain|48.859|2.295\n"
				+ "2|110|2|Near the bench|48.86|2.296\n"
				+ "3|111|3|Under the tree|48.861|2.297",
				Screens.query("SELECT guardianNumber, markerId, guardianType, hintText, latitude, longitude FROM Guardian WHERE trailId = ? ORDER BY guardianNumber", trailId));
	}

	@Test
	public void aPoorFixOffersARetryAndWithoutMapsTheScreenOffersTheInstall()
	{
		CreateOutsideTrailActivity trail = mapScreen("Lake");
		GoogleMap map = Screens.map(trail);
		// An accuracy of 30 is too poor: the screen shows the location error notice and does not
		// centre the camera, and Yes lets the next fix be tried.
		Screens.fix(48.8584, 2.2945, 30);
		assertEquals(trail.getString(R.string.location_determine_error_msg), Screens.notice(trail));
		Screens.yes(trail);
		Screens.fix(48.8584, 2.2945, 5);
		assertEquals(new LatLng(48.8584, 2.2945), map.getCameraPosition().target);
		// This screen is destroyed so that only the second map screen, opened below, reacts to the
		// package change.
		mScreens.get(trail).pause().stop().destroy();

		// With the maps package deleted, the new map screen offers the install, and Yes opens the
		// store page and finishes the screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.apps.maps");
		trail = mapScreen("Lake");
		assertEquals(trail.getString(R.string.install_google_maps), Screens.notice(trail));
		Screens.yes(trail);
		assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(trail).getNextStartedActivity().getDataString());
		assertTrue(trail.isFinishing());
		mScreens.get(trail).pause().stop().destroy();
	}

	/** Wizard (multi outdoor, protector) → create trail with the title → the map screen. */
	private CreateOutsideTrailActivity mapScreen(String title)
	{
		// Screens.createTrail drives the wizard with the multi outdoor mode and the title and
		// expects the outdoor setup message; follow then starts the map screen from the intent
		// that was launched.
		CreateTrailActivity create = Screens.createTrail(mScreens, R.id.multiOutdoorMode, title, R.string.outdoor_treasure_trail_setup_msg);
		return Screens.follow(mScreens, create, CreateOutsideTrailActivity.class);
	}

	/** A tap on the map: a provisional marker and the setup screen, started for a result. */
	private SetupOutsideGuardianActivity tap(CreateOutsideTrailActivity trail, GoogleMap map, LatLng point)
	{
		// The click adds a provisional marker as the last one in the list, which is why its
		// position is checked against the point.
		map.click(point);
		assertEquals(point, map.getMarkers().get(map.getMarkers().size() - 1).getPosition());
		// The request is only peeked, and giveResult later consumes it, so every tap must be
		// matched by one giveResult or the next peek would return this stale request.
		ShadowActivity.IntentForResult next = shadowOf(trail).peekNextStartedActivityForResult();
		mScreens.get(trail).pause().stop();
		final SetupOutsideGuardianActivity setup = Screens.start(mScreens, SetupOutsideGuardianActivity.class, next.intent);
		// Waiting for the loaders makes the character data ready before the caller clicks or reads
		// anything.
		Screens.waitUntil(() -> !setup.getSupportLoaderManager().hasRunningLoaders());
		return setup;
	}

	/** Types the clue, presses Next and hands the result back to the map screen. */
	private void confirm(CreateOutsideTrailActivity trail, final SetupOutsideGuardianActivity setup, String hint)
	{
		((EditText) setup.findViewById(R.id.hintValue)).setText(hint);
		setup.onNextStepClick(null);
		// Next may finish the screen only after its save completes, so the wait comes before the
		// result is passed back.
		Screens.waitUntil(() -> setup.isFinishing());
		giveResult(trail, setup);
	}

	/** The setup screen has finished: the map screen comes back with its result, as on the phone. */
	private void giveResult(CreateOutsideTrailActivity trail, SetupOutsideGuardianActivity setup)
	{
		assertTrue(setup.isFinishing());
		ShadowActivity.IntentForResult request = shadowOf(trail).getNextStartedActivityForResult();
		// The setup screen is paused and the map screen restarted before the result is delivered,
		// and the map screen resumes only after that; the order matches a device, where the result
		// arrives before the caller resumes.
		mScreens.get(setup).pause();
		mScreens.get(trail).restart();
		shadowOf(trail).receiveResult(request.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		mScreens.get(trail).resume();
		mScreens.get(setup).stop().destroy();
		// Idling runs the posted work, so the marker and line changes are in place before the
		// caller asserts.
		Screens.idle();
	}

	private static String instruction(Activity trail)
	{
		return ((TextView) trail.findViewById(R.id.mapInstruction)).getText().toString();
	}
}
