/*
 * Robolectric tests for PlayActivity, the list of stored trails for one mode, and for
 * PlayFirstStepActivity, which the list's Play button opens. Each test stores a trail through
 * Screens.storeTrail and opens the list with a TRAIL_MODE_EXTRA. It then lays out the ListView,
 * clicks a row button or a label, and checks the started intent, the view-only map or the
 * database. The view test expects the stored guardians at LAT plus 0, 0.001 and 0.002 degrees
 * along LON. notices collects the text of every added AlertManager fragment, which lets a test
 * wait for two notices showing at once.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorvino.templetreasure.Screens.LAT;
import static com.lorvino.templetreasure.Screens.LON;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorvino.templetreasure.database.GuardianDbLoader;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The play list (PlayActivity) as the wizard opens it for a hunter, and the first step
 * (PlayFirstStepActivity) it leads to, with stored trails of two guardians and a treasure.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest
{
	/**
	 * Prefix shared by every intent extra key these tests read or put.
	 */
	private static final String X = "com.lorvino.templetreasure.";
	/**
	 * Passed to storeTrail and expected back, formatted by Utils.getTimeToDisplay, as the full
	 * time on the view-only map.
	 */
	private static final int PLAY_DURATION = 900;

	private Context mContext;

	@Before
	public void setUp()
	{
		Screens.freshInstall();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void listShowsTheTrailWithPlayViewsItAndDeletesIt()
	{
		Long trailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		PlayActivity list = startList(TrailDbLoader.TRAILMODE_OUTDOOR);
		ListView rows = rows(list);
		// The whole text of the list is compared, so a second row or any extra text in the row
		// would fail this check.
		assertEquals("Temple Walk\n[" + list.getString(R.string.play_label) + "]\n", Screens.texts(rows));

		// View: the map, view-only, with every guardian and the full play time.
		((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
		DisplayNextGuardianOnMapActivity map = startMap(list);
		assertTrue(map.getIntent().getBooleanExtra(X + "VIEW_ONLY_EXTRA", false));
		// Positions are collected into a set so the check does not depend on marker order; as
		// strings they must equal LAT + i * 0.001 computed the same way here.
		Set<String> places = new HashSet<String>();
		for (Marker m : Screens.map(map).getMarkers())
			places.add(m.getPosition().latitude + "," + m.getPosition().longitude);
		for (int i = 0; i < 3; i++)
			assertTrue(places.contains((LAT + i * 0.001) + "," + LON));
		// In view-only mode the countdown layout is hidden and the view-only label shows the whole
		// play time.
		assertEquals(View.GONE, map.findViewById(R.id.timeLimitNotViewOnlyLayout).getVisibility());
		assertEquals(Utils.getTimeToDisplay(PLAY_DURATION), ((TextView) map.findViewById(R.id.timeLeftViewOnly)).getText().toString());
		Screens.map(map).clickMarker(Screens.map(map).getMarkers().get(0));
		assertNull("no clue in view-only mode", Screens.alert(map));

		// Delete asks first, then removes the trail and its guardians.
		((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
		assertTrue(notices(list).contains(list.getString(R.string.delete_trail_confirm_msg)));
		Screens.yes(list);
		// Deleting the only trail leaves the list empty, so the test waits until both the success
		// notice and the empty-list notice are showing.
		Screens.waitUntil(() -> notices(list).contains(list.getString(R.string.trail_delete_success_msg))
				&& notices(list).contains(list.getString(R.string.no_trails_to_play_outdoor)));
		assertEquals(0, new GuardianDbLoader(mContext).retrieveAllGuardians(trailId).size());
		// A missing row comes back as a Trail whose id is null.
		assertNull(((Trail) new TrailDbLoader(mContext).retrieve(trailId)).get_id());
	}

	@Test
	public void playOpensTheFirstStepThenTheMapAtTheFirstGuardian()
	{
		Long trailId = Screens.storeTrail("Temple Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		PlayActivity list = startList(TrailDbLoader.TRAILMODE_OUTDOOR);
		rows(list);
		Screens.click(list, R.string.play_label);
		PlayFirstStepActivity first = Screens.follow(list, PlayFirstStepActivity.class);
		// The title and first-step text are read only after the loaders have finished.
		Screens.waitUntil(() -> !first.getSupportLoaderManager().hasRunningLoaders());
		String shown = Screens.texts(first.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Temple Walk\n" + first.getString(R.string.first_step_outdoor) + "\n"));
		assertFalse(shown.contains(first.getString(R.string.first_step_indoor)));
		Screens.click(first, R.string.check_first_clue_label);
		Intent map = shadowOf(first).getNextStartedActivity();
		assertEquals(DisplayNextGuardianOnMapActivity.class.getName(), map.getComponent().getClassName());
		// Play always begins at guardian 1 of the chosen trail, not in view-only mode.
		assertEquals(1, map.getIntExtra(X + "GUARDIAN_NUMBER_EXTRA", -1));
		assertEquals((long) trailId, map.getLongExtra(X + "TRAIL_ID_EXTRA", -1));
		assertFalse(map.getBooleanExtra(X + "VIEW_ONLY_EXTRA", true));
	}

	@Test
	public void eachModeListsOnlyItsTrailsAndAnEmptyListSaysSoAndCloses()
	{
		// Only an outdoor trail is stored, so the indoor list is empty, says so, and finishes on
		// Yes.
		Screens.storeTrail("Outdoor Walk", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		PlayActivity indoor = startList(TrailDbLoader.TRAILMODE_INDOOR);
		Screens.waitUntil(() -> notices(indoor).contains(indoor.getString(R.string.no_trails_to_play_indoor)));
		Screens.yes(indoor);
		assertTrue(indoor.isFinishing());

		Screens.storeTrail("Indoor Walk", TrailDbLoader.TRAILMODE_INDOOR, TrailDbLoader.AUTOCREATED_NO, PLAY_DURATION);
		PlayActivity list = startList(TrailDbLoader.TRAILMODE_INDOOR);
		// The outdoor trail is still stored, yet the indoor list shows only the indoor one.
		assertEquals("Indoor Walk\n[" + list.getString(R.string.play_label) + "]\n", Screens.texts(rows(list)));
	}

	/** The play list as the wizard opens it for a hunter. */
	private static PlayActivity startList(int mode)
	{
		return Screens.start(PlayActivity.class, new Intent().putExtra(X + "TRAIL_MODE_EXTRA", mode));
	}

	private static ListView rows(PlayActivity list)
	{
		// Laying out the list creates its row views, so that getChildAt and texts have children to
		// work on.
		return Screens.laidOut((ListView) list.findViewById(android.R.id.list));
	}

	/** The map the list's View opens, on a phone with Google Maps, the location services on and a fix near the trail. */
	private DisplayNextGuardianOnMapActivity startMap(PlayActivity list)
	{
		// Maps is installed and the network provider switched on before the map screen starts;
		// moveUntil then feeds fixes 0.001 degrees south of LAT until markers appear.
		Screens.installMaps();
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		DisplayNextGuardianOnMapActivity map = Screens.follow(list, DisplayNextGuardianOnMapActivity.class);
		Screens.moveUntil(new LatLng(LAT - 0.001, LON), () -> !Screens.map(map).getMarkers().isEmpty());
		return map;
	}

	/** The texts of every notice showing. */
	private static String notices(android.support.v4.app.FragmentActivity activity)
	{
		// Idling first commits pending fragment transactions, so notices shown a moment ago are in
		// the list.
		Screens.idle();
		StringBuilder out = new StringBuilder();
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof AlertManager && f.isAdded())
				out.append(Screens.alertText((AlertManager) f));
		return out.toString();
	}
}
