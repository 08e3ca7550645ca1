/*
 * Runs the camera screen on a stored trail of two guardians and a treasure with a 600-second
 * limit: a tap on a guardian, a tap on the treasure, time running out, back, the indoor marker,
 * leaving the screen and recreating it. Each test stores the trail, then builds the launch intent
 * by calling startWithSetup from a bare activity and taking the intent it started, so the time
 * left arrives as the map screen would send it. Most tests dismiss the first notice with yes
 * before acting. The visited string lists one state per guardian in order: 1 is visited and 2 is
 * not.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.GuardianDbLoader;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.misc.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import gl.scenegraph.Shape;
import markerDetection.MarkerDetectionSetup;

/**
 * The camera view (LocateUsingCameraActivity) on a stored trail of two guardians and a treasure,
 * started with the intent the map screen builds through LocateUsingCameraActivity.startWithSetup.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest
{
	/**
	 * The trail's limit in seconds; USED_BEFORE is what was already spent, so the countdown opens
	 * at 600 - 100 = 500 seconds, shown as 8:20.
	 */
	private static final int PLAY_DURATION = 600;
	private static final int USED_BEFORE = 100;

	private Context mContext;
	private Long mTrailId;
	private List<Guardian> mGuardians;

	@Before
	public void freshDatabase()
	{
		Screens.freshInstall();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void tapOnGuardianMarksItVisitedAndOpensMapAtNextGuardian()
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR);
		long started = System.currentTimeMillis();
		LocateUsingCameraActivity camera = startCamera(TrailDbLoader.TRAILMODE_OUTDOOR, 1, USED_BEFORE);
		assertEquals(mContext.getString(R.string.check_guardian_outdoor2), Screens.notice(camera));
		// The countdown may already have ticked, so it can be at most 500 but not exactly 500.
		assertTrue(shownTimeLeft(camera) <= PLAY_DURATION - USED_BEFORE);
		Screens.yes(camera);

		// performClick on the GL view stands in for a tap on the model; it returns true when the
		// tap was taken.
		assertTrue(glView(camera).performClick());
		Screens.waitUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(DisplayNextGuardianOnMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1));
		assertEquals((long) mTrailId, next.getLongExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1));
		assertEquals(TrailDbLoader.TRAILMODE_OUTDOOR, next.getIntExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", -1));
		assertFalse(next.getBooleanExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", true));
		assertTrue(camera.isFinishing());
		// Only the first guardian became visited; the second and the treasure remain at 2.
		assertEquals("[1, 2, 2]", Screens.visited(mTrailId));
		int used = Screens.trail(mTrailId).getPlayDurationUtilized();
		// The stored time must lie between 100 and 100 plus the elapsed seconds, which
		// secondsSince rounds up.
		assertTrue("used " + used, used >= USED_BEFORE && used <= USED_BEFORE + secondsSince(started));
	}

	@Test
	public void tapOnTreasureWinsAndResetsTheTrail() throws Exception
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR);
		int found = treasuresDiscovered();
		long started = System.currentTimeMillis();
		// Found with five seconds to spare.
		final int usedBefore = PLAY_DURATION - 5;
		LocateUsingCameraActivity camera = startCamera(TrailDbLoader.TRAILMODE_OUTDOOR, 3, usedBefore);
		assertEquals(mContext.getString(R.string.check_treasure_outdoor2), Screens.notice(camera));
		Screens.yes(camera);

		glView(camera).performClick();
		String won = Screens.notice(camera);
		boolean timeMatches = false;
		// The win message carries the time used, which may have grown while the test ran, so each
		// value from 595 to 595 plus the elapsed seconds is tried.
		for (int used = usedBefore; used <= usedBefore + secondsSince(started); used++)
			timeMatches |= won.equals(mContext.getString(R.string.game_win_msg, Utils.getTimeToDisplay(used)));
		assertTrue(won, timeMatches);
		assertEquals("[2, 2, 2]", Screens.visited(mTrailId));
		// Winning resets the trail: every guardian back to 2, the time used to zero, and one more
		// treasure counted in PlayerStats.
		assertEquals(0, (int) Screens.trail(mTrailId).getPlayDurationUtilized());
		assertEquals(found + 1, treasuresDiscovered());

		// The win stops the countdown: with the message left open past the time limit, no game over follows.
		Thread.sleep(6000);
		Screens.idle();
		Thread.sleep(1000);
		assertTrue(Screens.alertText(Screens.alert(camera)).startsWith(won));

		Screens.yes(camera);
		Intent home = shadowOf(camera).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void timeRunningOutEndsTheGame()
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR);
		int found = treasuresDiscovered();
		// Two seconds left: once the first notice is gone, game over must come without any tap.
		LocateUsingCameraActivity camera = startCamera(TrailDbLoader.TRAILMODE_OUTDOOR, 2, PLAY_DURATION - 2);
		Screens.notice(camera);
		Screens.yes(camera);

		assertEquals(mContext.getString(R.string.game_over), Screens.notice(camera));
		assertEquals("[2, 2, 2]", Screens.visited(mTrailId));
		assertEquals(found, treasuresDiscovered());
		// Game over resets the trail as a win does, but the treasure count stays the same.
		assertEquals(0, (int) Screens.trail(mTrailId).getPlayDurationUtilized());
		Screens.yes(camera);
		assertEquals(MainActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backReturnsTheTimeLeftToTheMap()
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR);
		LocateUsingCameraActivity camera = startCamera(TrailDbLoader.TRAILMODE_OUTDOOR, 1, USED_BEFORE);
		Screens.notice(camera);
		Screens.yes(camera);

		// Waits for at least one tick, so the time sent back differs from the opening value.
		Screens.waitUntil(() -> shownTimeLeft(camera) < PLAY_DURATION - USED_BEFORE);
		int shown = shownTimeLeft(camera);
		camera.onBackPressed();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		// Back returns RESULT_CANCELED with the countdown as shown, and nothing is marked visited.
		assertEquals(shown, shadowOf(camera).getResultIntent().getIntExtra("com.lorvino.templetreasure.TIME_LEFT_EXTRA", -1));
		assertEquals("[2, 2, 2]", Screens.visited(mTrailId));
	}

	@Test
	public void indoorModelStandsOnItsCharacterMarkerAndATapMovesOn()
	{
		store(TrailDbLoader.TRAILMODE_INDOOR);
		LocateUsingCameraActivity camera = startCamera(TrailDbLoader.TRAILMODE_INDOOR, 1, USED_BEFORE);
		assertEquals(mContext.getString(R.string.check_guardian_indoor2), Screens.notice(camera));
		Screens.yes(camera);

		// Before its marker is seen the model is nowhere in view: a tap does nothing.
		assertFalse(glView(camera).performClick());
		// Runs anything the tap posted; no next screen may have been started.
		Screens.idle();
		assertNull(shadowOf(camera).peekNextStartedActivity());

		MarkerDetectionSetup setup = ReflectionHelpers.getField(camera, "mySetupToUse");
		// A marker of another character must not place the model; the guardian's own marker does,
		// and only then is the model added to the world.
		assertFalse("another character's marker", setup.seeMarker(mGuardians.get(1).getMarkerId()));
		assertTrue(setup.seeMarker(mGuardians.get(0).getMarkerId()));
		Shape shape = ReflectionHelpers.getField(setup, "mShape");
		// The pose that seeMarker feeds puts the shape at depth -10.
		assertEquals(-10f, shape.getPosition().z, 0f);

		// Now that the model is in the world, the same tap is taken and leads on to guardian 2.
		assertTrue(glView(camera).performClick());
		Screens.waitUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(DisplayNextGuardianOnMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1));
		assertEquals(TrailDbLoader.TRAILMODE_INDOOR, next.getIntExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", -1));
		assertEquals("[1, 2, 2]", Screens.visited(mTrailId));
	}

	@Test
	public void timeAwayFromTheScreenIsNotCharged() throws Exception
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR);
		// Built with a controller rather than Screens.start, so the test can drive pause, stop,
		// restart and recreate itself.
		ActivityController<LocateUsingCameraActivity> controller =
				Robolectric.buildActivity(LocateUsingCameraActivity.class, cameraIntent(TrailDbLoader.TRAILMODE_OUTDOOR, 1, USED_BEFORE)).setup();
		LocateUsingCameraActivity camera = controller.get();
		Screens.notice(camera);
		Screens.yes(camera);

		int before = shownTimeLeft(camera);
		// Three seconds pass while the screen is stopped, then 0.6 seconds after resume.
		controller.pause().stop();
		Thread.sleep(3000);
		Screens.idle();
		controller.restart().start().resume();
		Thread.sleep(600);
		Screens.idle();
		camera.onBackPressed();
		// At most one second may be gone, for a tick during the 0.6 seconds; charging the three
		// seconds away would fail this.
		assertTrue(shadowOf(camera).getResultIntent().getIntExtra("com.lorvino.templetreasure.TIME_LEFT_EXTRA", -1) >= before - 1);
	}

	@Test
	public void recreatedScreenKeepsTheTimeSpent() throws Exception
	{
		store(TrailDbLoader.TRAILMODE_OUTDOOR);
		ActivityController<LocateUsingCameraActivity> controller =
				Robolectric.buildActivity(LocateUsingCameraActivity.class, cameraIntent(TrailDbLoader.TRAILMODE_OUTDOOR, 1, USED_BEFORE)).setup();
		Screens.notice(controller.get());
		Screens.yes(controller.get());
		// Waits until at least two seconds have been spent, so a reset to 500 would show.
		Screens.waitUntil(() -> shownTimeLeft(controller.get()) <= PLAY_DURATION - USED_BEFORE - 2);
		int shown = shownTimeLeft(controller.get());

		// recreate destroys the activity and builds a new one from its saved state; the new screen
		// shows its notice again and its countdown must not go above the old one.
		controller.recreate();
		LocateUsingCameraActivity camera = controller.get();
		Screens.notice(camera);
		Screens.yes(camera);
		// -1 means no countdown is shown yet, so this waits until one is.
		Screens.waitUntil(() -> shownTimeLeft(camera) >= 0);
		assertTrue(shownTimeLeft(camera) <= shown);
	}

	/** The stored trail and its guardians; the time used so far comes with the camera view's intent. */
	private void store(int mode)
	{
		mTrailId = Screens.storeTrail("Temple Walk", mode, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		mGuardians = new GuardianDbLoader(mContext).retrieveAllGuardiansWithDetails(mTrailId);
	}

	/** The intent the map screen gives for the guardian, with the time it has left. */
	private Intent cameraIntent(int mode, int guardianNumber, int usedSoFar)
	{
		// A bare activity plays the map screen; startWithSetup starts the camera screen from it,
		// and the intent it started is taken below.
		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		Guardian g = mGuardians.get(guardianNumber - 1);
		LocateUsingCameraActivity.startWithSetup(map, 500, mode, mTrailId, guardianNumber, g.getMarkerId(),
				g.getGuardianType() == GuardianDbLoader.GUARDIANTYPE_LAST, g.get_id(), PLAY_DURATION - usedSoFar, PLAY_DURATION);
		return shadowOf(map).getNextStartedActivity();
	}

	private LocateUsingCameraActivity startCamera(int mode, int guardianNumber, int usedSoFar)
	{
		return Screens.start(LocateUsingCameraActivity.class, cameraIntent(mode, guardianNumber, usedSoFar));
	}

	/** The countdown the screen shows, in seconds. */
	private static int shownTimeLeft(Activity activity)
	{
		// Finds the first text line shaped m:ss and turns it into seconds, for example 8:20 gives
		// 8 * 60 + 20 = 500; returns -1 when none is shown.
		for (String line : Screens.texts(activity.getWindow().getDecorView()).split("\n"))
			if (line.matches("\\d+:\\d\\d"))
				return Integer.parseInt(line.split(":")[0]) * 60 + Integer.parseInt(line.split(":")[1]);
		return -1;
	}

	private static int secondsSince(long start)
	{
		// Whole seconds elapsed plus one, so the bound is rounded up: 1500 ms gives 2.
		return (int) ((System.currentTimeMillis() - start) / 1000) + 1;
	}

	private static View glView(Activity activity)
	{
		// The GL view is the first child of the content view's first child; a change in that
		// nesting breaks every tap here.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static int treasuresDiscovered()
	{
		return Integer.parseInt(Screens.query("SELECT treasuresDiscovered FROM PlayerStats"));
	}
}
