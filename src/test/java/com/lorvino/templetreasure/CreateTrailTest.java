/*
 * Tests the create-trail screen reached from home through the play wizard: the free version's
 * limits on guardian count and play time, the required title, and a single outdoor trail made
 * around the player from simulated GPS fixes, including a fix that is too coarse and no fix at
 * all. Each test starts from a fresh install with the GPS and network providers on. openCreate
 * clicks through to the screen and waits until it has loaded; next enters a title and presses
 * next. fixesUntilNotice keeps sending one fix at a time until a dialog shows or ten seconds pass,
 * then returns that dialog's text.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.misc.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Tests may wait out real time, up to 35 seconds in the last one, because the screen's location
 * waits run on the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTrailTest
{
	private LocationManager mLocationManager;

	@Before
	public void locationOn()
	{
		Screens.freshInstall();
		// Both providers report enabled; fixes are only ever sent on the GPS one.
		mLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Home → Play → the wizard with the given mode (and role) → Next → the create screen, set up. */
	private CreateTrailActivity openCreate(int mode, int role)
	{
		final MainActivity home = Screens.start(MainActivity.class, null);
		// Waits for home's loaders to finish before clicking Play.
		Screens.waitUntil(() -> !home.getSupportLoaderManager().hasRunningLoaders());
		Screens.click(home, R.string.play_label);
		PlayWizardActivity wizard = Screens.follow(home, PlayWizardActivity.class);
		Screens.click(wizard, mode);
		// 0 means no role click, which is what the single-player mode passes.
		if (role != 0)
			Screens.click(wizard, role);
		Screens.click(wizard, R.string.next_label);
		final CreateTrailActivity create = Screens.follow(wizard, CreateTrailActivity.class);
		// The duration spinner gets its adapter only once the screen has loaded, and the tests
		// select in it.
		Screens.waitUntil(() -> ((Spinner) create.findViewById(R.id.playDuration)).getAdapter() != null);
		return create;
	}

	private String alertText(CreateTrailActivity create)
	{
		return Screens.alertText(Screens.waitForAlert(create));
	}

	/** The device reports fixes at this point until the screen shows a notice. */
	private String fixesUntilNotice(CreateTrailActivity create, double lat, double lng, float accuracy)
	{
		// Gives up after ten seconds of wall clock; alertText then waits for a dialog in any case.
		long end = System.currentTimeMillis() + 10000;
		while (Screens.alert(create) == null && System.currentTimeMillis() < end)
		{
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(accuracy);
			// Stamps the fix with the current wall and elapsed times, so the screen sees a fresh
			// fix.
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(mLocationManager).simulateLocation(l);
			// Moves the main looper on by 150 ms so the screen's handlers run after each fix; the
			// short sleep lets other threads catch up.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		return alertText(create);
	}

	private void next(CreateTrailActivity create, String title)
	{
		((EditText) create.findViewById(R.id.trailTitleValue)).setText(title);
		Screens.click(create, R.string.next_label);
	}

	@Test
	public void freeVersionKeepsTwoGuardiansAndFifteenMinutesAndNeedsATitle()
	{
		CreateTrailActivity create = openCreate(R.string.multi_outdoor_mode_label, R.string.protector_role_label);
		assertTrue(Screens.texts(create.findViewById(R.id.parentLayoutView)).contains(create.getString(R.string.buy_label)));

		// A title of only spaces counts as missing and gives the title-required notice.
		next(create, "  ");
		assertTrue(alertText(create).contains(create.getString(R.string.trail_title_required)));
		Screens.yes(create);

		Spinner guardians = (Spinner) create.findViewById(R.id.numOfGuardiansValue);
		// Any choice past the first item is refused in the free version: the spinner goes back to
		// position 0 and a purchase is offered.
		guardians.setSelection(1);
		Screens.idle();
		assertEquals(0, guardians.getSelectedItemPosition());
		assertTrue(alertText(create).contains(create.getString(R.string.num_of_guardians_restricted)));
		// Yes asks billing, which answers unpaid.
		Screens.yes(create);
		assertTrue(alertText(create).contains(create.getString(R.string.premium_purchase_failed_msg)));
		Screens.yes(create);

		Spinner duration = (Spinner) create.findViewById(R.id.playDuration);
		duration.setSelection(1);
		Screens.idle();
		assertEquals(0, duration.getSelectedItemPosition());
		assertTrue(alertText(create).contains(create.getString(R.string.play_duration_restricted)));
		// Declining the offer leaves no dialog open, and premium stays off.
		Screens.no(create);
		assertEquals(null, Screens.alert(create));
		assertTrue(!((TempleTreasure) create.getApplication()).isPremiumVersion());
	}

	@Test
	public void singleOutdoorTrailIsCreatedAroundThePlayer()
	{
		CreateTrailActivity create = openCreate(R.string.single_outdoor_mode_label, 0);
		next(create, "Dawn run");
		// A fix with 5 m accuracy is taken, and the trail is made around that point.
		assertTrue(fixesUntilNotice(create, 48.8584, 2.2945, 5f).contains(create.getString(R.string.trail_auto_created_msg)));

		android.database.sqlite.SQLiteDatabase db = GenericDbLoader.getHelper(create).mDb;
		Cursor trail = db.rawQuery("SELECT _id, mode, numOfGuardians, autoCreated, playDuration FROM Trail WHERE title = ?", new String[] { "Dawn run" });
		assertEquals(1, trail.getCount());
		trail.moveToFirst();
		// Mode 2, 2 guardians, auto-created 1, and 900 seconds of play, which is the fifteen
		// minutes in the test name (15 * 60).
		assertEquals("2 2 1 900", trail.getInt(1) + " " + trail.getInt(2) + " " + trail.getInt(3) + " " + trail.getInt(4));
		Cursor g = db.rawQuery("SELECT guardianType, markerId, latitude, longitude, hintText, isVisited, accuracy FROM Guardian WHERE trailId = ? ORDER BY guardianNumber",
				new String[] { String.valueOf(trail.getLong(0)) });
		assertEquals(3, g.getCount());
		Set<Integer> markers = new HashSet<Integer>();
		float farthest = 0;
		// The rows come in guardian order, and their types must run 1, 2, 3.
		for (int type = 1; g.moveToNext(); type++)
		{
			assertEquals(type, g.getInt(0));
			markers.add(g.getInt(1));
			assertEquals(Constants.AUTO_GUARDIAN_HINT_TEXT, g.getString(4));
			// 2 is the not-visited state, as in the camera tests, and the stored accuracy is the
			// fix's 5 m as text.
			assertEquals(2, g.getInt(5));
			assertEquals("5.0", g.getString(6));
			float[] d = new float[1];
			Location.distanceBetween(48.8584, 2.2945, Double.valueOf(g.getString(2)), Double.valueOf(g.getString(3)), d);
			// Each guardian lies within 100 m of the player's fix; farthest > 1 makes sure that
			// not every guardian was placed on the player.
			assertTrue(d[0] + " m", d[0] <= 100);
			farthest = Math.max(farthest, d[0]);
		}
		g.moveToLast();
		// The last guardian carries marker id 111, and all three marker ids differ.
		assertEquals(111, g.getInt(1));
		assertEquals(3, markers.size());
		assertTrue(farthest > 1);
		Cursor stats = db.rawQuery("SELECT trailsCreated FROM PlayerStats", null);
		stats.moveToFirst();
		// One created trail raises trailsCreated to 1.
		assertEquals(1, stats.getInt(0));
		trail.close();
		g.close();
		stats.close();

		Screens.yes(create);
		final PlayFirstStepActivity first = Screens.follow(create, PlayFirstStepActivity.class);
		Screens.waitUntil(() -> !first.getSupportLoaderManager().hasRunningLoaders());
		assertTrue(Screens.texts(first.getWindow().getDecorView()).contains("Dawn run"));
	}

	@Test
	public void inaccurateFixOffersARetryAndNoFixEndsInTheConnectNotice() throws Exception
	{
		CreateTrailActivity create = openCreate(R.string.single_outdoor_mode_label, 0);
		next(create, "Dusk run");
		// A 50 m fix is too coarse and gives the error with a retry; yes retries, and an accurate
		// fix then makes the trail.
		assertTrue(fixesUntilNotice(create, 48.8584, 2.2945, 50f).contains(create.getString(R.string.location_determine_error_msg)));
		Screens.yes(create);
		assertTrue(fixesUntilNotice(create, 48.8584, 2.2945, 5f).contains(create.getString(R.string.trail_auto_created_msg)));

		// No fix at all: after the 25 s limit, the connect notice.
		create = openCreate(R.string.single_outdoor_mode_label, 0);
		next(create, "Night run");
		// No fix is ever sent; 35 seconds is more than the 25-second limit, so the connect notice
		// must have come by then.
		long end = System.currentTimeMillis() + 35000;
		while (Screens.alert(create) == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(alertText(create).contains(create.getString(R.string.location_connect_error_msg)));
	}
}
