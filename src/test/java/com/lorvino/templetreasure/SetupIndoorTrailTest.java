/*
 * Drives the indoor trail setup through real activity lifecycles. Each test reaches the first
 * guardian step through the wizard and create-trail screens, types a hint, presses Next and
 * answers the step's location request with simulated fixes from Screens.fix. Every screen is kept
 * in mScreens with its controller, so Screens.follow can pause, stop and destroy the previous step
 * as the phone would, and close ends one explicitly. The first test checks the character chooser,
 * the notices and the rows written to Trail and Guardian. The second covers a coarse fix, a
 * declined retry, a fix that arrives while the database is held, and GPS switched off.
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

import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Setting up an indoor trail step by step (JOBS.md 5), reached from the wizard as a protector.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupIndoorTrailTest
{
	/**
	 * Kept so the GPS scenario can switch a provider off on the same shadowed service that setUp
	 * enabled.
	 */
	private LocationManager mLocationManager;
	/**
	 * follow and close look up controllers here, so every screen in these tests must be started
	 * through the Screens methods that take this map.
	 */
	private final Map<Activity, ActivityController<?>> mScreens = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void setUp()
	{
		// Must come first, so the step screens build new static instances and a fresh database
		// helper instead of reusing the previous test's.
		Screens.freshInstall();
		mLocationManager = Screens.locationOn();
	}

	@After
	public void tearDown()
	{
		// Stops the polling the step screens start, so it does not keep running into the next
		// test.
		LocationPointPoller.stopLocationPolling();
	}

	@Test
	public void twoGuardiansAndTheTreasureAreSetUpAndTheTrailIsOfferedForSharing()
	{
		// Read before the trail exists, so the final check can require exactly one more.
		int trailsCreated = trailsCreated();
		SetupGuardianActivity step = firstStep("Temple");

		// Guardian 1: the third character is locked in the free version.
		assertEquals("1", text(step, R.id.guardianNumValue));
		// The first click reaches the second character, which is still free.
		step.findViewById(R.id.nextCharacterButton).performClick();
		assertFalse(shown(step, R.id.buyPremiumLayout));
		// The second click reaches the third, locked character: the premium layout replaces the
		// hint field.
		step.findViewById(R.id.nextCharacterButton).performClick();
		assertTrue(shown(step, R.id.buyPremiumLayout));
		assertFalse(shown(step, R.id.hintValue));
		// Next on a locked character gives the restricted notice; No keeps the step open, and
		// Previous returns to a free character.
		step.onNextStepClick(null);
		assertEquals(step.getString(R.string.treasure_guardian_restricted), Screens.notice(step));
		Screens.no(step);
		step.findViewById(R.id.previousCharacterButton).performClick();
		assertFalse(shown(step, R.id.buyPremiumLayout));
		step.onNextStepClick(null);
		// No hint has been typed yet, so Next stops at hint_required before any location is asked
		// for.
		assertEquals(step.getString(R.string.hint_required), Screens.notice(step));
		Screens.yes(step);
		// placeStep answers with a fix of accuracy 5 and returns the next step once this one has
		// finished.
		step = placeStep(step, "By the well", 12.9716, 77.5946, "Guardian set up on marker Gana.");

		// Guardian 2: Gana is taken, the first character now is Bhadra and the next one is locked.
		assertEquals("2", text(step, R.id.guardianNumValue));
		// For guardian 2 a single click already reaches a locked character, since guardian 1's
		// character is no longer offered.
		step.findViewById(R.id.nextCharacterButton).performClick();
		assertTrue(shown(step, R.id.buyPremiumLayout));
		step.onNextStepClick(null);
		assertEquals(step.getString(R.string.treasure_guardian_restricted), Screens.notice(step));
		Screens.no(step);
		step.findViewById(R.id.previousCharacterButton).performClick();
		// The expected notice is the resource string formatted with the character's name.
		step = placeStep(step, "Under the stairs", 12.9717, 77.5947, step.getString(R.string.last_guardian_setup_msg_indoor, "Bhadra"));

		// The treasure: no character, the whole trail is stored.
		assertFalse(shown(step, R.id.characterImageLayout));
		assertEquals(step.getString(R.string.create_treasure), text(step, R.id.guardianNumLabel));
		// The notice starts with "Trail created", so placeStep returns this same step unanswered
		// instead of following a next step.
		placeStep(step, "In the chest", 12.9718, 77.5948, step.getString(R.string.trail_create_indoor_success_msg, "Treasure"));
		// OK on the success notice starts the share screen rather than another step.
		Screens.yes(step);
		Intent share = shadowOf(step).getNextStartedActivity();
		assertEquals(InitiateShareActivity.class.getName(), share.getComponent().getClassName());
		// A missing extra gives -1, and the queries below would then match no rows.
		long trailId = share.getLongExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1);

		assertEquals("Temple|1|2", Screens.query("SELECT title, mode, numOfGuardians FROM Trail WHERE _id = ?", trailId));
		// Each guardian row holds the hint typed on its step and the coordinates of the fix given
		// there; the treasure is the third row.
		assertEquals("1|107|1|By the well|12.9716|77.5946\n"
				+ "2|110|2|Under the stairs|12.9717|77.5947\n"
				+ "3|111|3|In the chest|12.9718|77.5948",
				Screens.query("SELECT guardianNumber, markerId, guardianType, hintText, latitude, longitude FROM Guardian WHERE trailId = ? ORDER BY guardianNumber", trailId));
		assertEquals(trailsCreated + 1, trailsCreated());
		assertTrue(step.isFinishing());
	}

	@Test
	public void aStepWithoutAGoodFixOffersARetryAndWithoutGpsAsksForTheSettings()
	{
		SetupGuardianActivity step = firstStep("Cellar");
		((EditText) step.findViewById(R.id.hintValue)).setText("Behind the door");

		// The last fix is too coarse: retry; the next run gets a good one.
		step.onNextStepClick(null);
		// Screens.fix sends two fixes at accuracy 40 and then one at 30; the step rejects that and
		// offers a retry.
		Screens.fix(12.9716, 77.5946, 30);
		assertEquals(step.getString(R.string.location_determine_error_msg), Screens.notice(step));
		// Yes starts a new location request, which the next fix call waits for before sending.
		Screens.yes(step);
		Screens.fix(12.9716, 77.5946, 5);
		assertEquals("Guardian set up on marker Bhadra.", Screens.notice(step));
		close(step);

		// Declining a retry closes the step.
		step = firstStep("Attic");
		((EditText) step.findViewById(R.id.hintValue)).setText("On the beam");
		step.onNextStepClick(null);
		Screens.fix(12.9716, 77.5946, 30);
		Screens.no(step);
		assertTrue(step.isFinishing());
		close(step);

		// The fix comes before the characters have loaded: the step says so and stays.
		CreateTrailActivity create = Screens.createTrail(mScreens, R.id.multiIndoorMode, "Crypt", R.string.indoor_treasure_trail_setup_msg);
		// Holding this lock blocks the loaders that need the database helper, so the characters
		// are still loading when the fix arrives. The notice is read before the lock is released.
		synchronized (GenericDbLoader.class)
		{
			step = Screens.follow(mScreens, create, SetupGuardianActivity.class);
			((EditText) step.findViewById(R.id.hintValue)).setText("By the urn");
			step.onNextStepClick(null);
			Screens.fix(12.9716, 77.5946, 5);
			assertEquals(step.getString(R.string.guardian_setup_error_msg), Screens.notice(step));
		}
		// Once the lock is released, the step is still open.
		assertFalse(step.isFinishing());
		close(step);

		// GPS off: the step sends the player to the location settings.
		step = firstStep("Hall");
		// Only GPS is switched off; the network provider stays on, and the step still asks for the
		// settings.
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		((EditText) step.findViewById(R.id.hintValue)).setText("Under the rug");
		step.onNextStepClick(null);
		assertEquals(step.getString(R.string.gps_location_service_not_enabled_msg), Screens.notice(step));
		Screens.yes(step);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(step).getNextStartedActivityForResult().intent.getAction());
	}

	/** Wizard (indoor, protector) → create trail with the title → the first guardian step, its characters loaded. */
	private SetupGuardianActivity firstStep(String title)
	{
		// createTrail also checks the indoor setup notice and answers OK before returning.
		CreateTrailActivity create = Screens.createTrail(mScreens, R.id.multiIndoorMode, title, R.string.indoor_treasure_trail_setup_msg);
		final SetupGuardianActivity step = Screens.follow(mScreens, create, SetupGuardianActivity.class);
		// Waits for the character loaders, since a fix that comes before they finish gives
		// guardian_setup_error_msg.
		Screens.waitUntil(() -> !step.getSupportLoaderManager().hasRunningLoaders());
		return step;
	}

	/** Types the hint, presses Next, gives the device's fix, checks the notice and goes on to the next step. */
	private SetupGuardianActivity placeStep(final SetupGuardianActivity step, String hint, double lat, double lon, String expectedNotice)
	{
		((EditText) step.findViewById(R.id.hintValue)).setText(hint);
		step.onNextStepClick(null);
		Screens.fix(lat, lon, 5);
		// Waits for the loaders that store the placed guardian before the notice is read.
		Screens.waitUntil(() -> !step.getSupportLoaderManager().hasRunningLoaders());
		assertEquals(expectedNotice, Screens.notice(step));
		if (expectedNotice.startsWith("Trail created"))
			return step;
		Screens.yes(step);
		// The step finishes itself on OK; follow then destroys it after starting the next one.
		assertTrue(step.isFinishing());
		final SetupGuardianActivity next = Screens.follow(mScreens, step, SetupGuardianActivity.class);
		Screens.waitUntil(() -> !next.getSupportLoaderManager().hasRunningLoaders());
		return next;
	}

	private void close(Activity screen)
	{
		// Same order the phone uses when a screen goes away for good.
		mScreens.get(screen).pause().stop().destroy();
		Screens.idle();
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(android.app.Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int trailsCreated()
	{
		// A single row is expected; several rows would be joined by newlines, and no row would
		// give an empty string, and parseInt fails on either.
		return Integer.parseInt(Screens.query("SELECT trailsCreated FROM PlayerStats"));
	}
}
