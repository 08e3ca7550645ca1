package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareListTest
{
	@Before
	public void freshDatabase()
	{
		Screens.freshInstall();
	}

	@Test
	public void shareListShowsTheStoredTrailsWithShareAndView()
	{
		long trailId = storeTrail("Lotus Pond");
		ShareTrailsActivity list = openShareList();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		Screens.waitUntil(() -> rows.getAdapter() != null);
		shadowOf(rows).populateItems();
		assertEquals(1, rows.getAdapter().getCount());
		ViewGroup row = (ViewGroup) rows.getChildAt(0);
		assertEquals("Lotus Pond\n[" + list.getString(R.string.share_label_short) + "]\n", Screens.texts(row));

		// The row's view icon and Share button carry the row position as their id.
		row.getChildAt(1).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(DisplayNextGuardianOnMapActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(trailId, view.getLongExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1));
		assertTrue(view.getBooleanExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", false));
		assertEquals(1, view.getIntExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1));

		row.getChildAt(2).performClick();
		InitiateShareActivity share = Screens.follow(list, InitiateShareActivity.class);
		Spinner modes = (Spinner) share.findViewById(R.id.shareMode);
		Screens.waitUntil(() -> modes.getAdapter() != null);
		assertEquals(share.getString(R.string.network), modes.getAdapter().getItem(0).toString());
		assertEquals(share.getString(R.string.bluetooth), modes.getAdapter().getItem(1).toString());
	}

	@Test
	public void noTrailsGivesTheNoticeAndOkClosesTheScreen()
	{
		ShareTrailsActivity list = openShareList();
		String notice = Screens.alertText(Screens.waitForAlert(list));
		assertTrue(notice, notice.contains(list.getString(R.string.no_trails_to_share)));
		Screens.yes(list);
		assertTrue(list.isFinishing());
	}

	private ShareTrailsActivity openShareList()
	{
		final MainActivity home = Screens.start(MainActivity.class, null);
		Screens.waitUntil(() -> !home.getSupportLoaderManager().hasRunningLoaders()
				&& home.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f != null && f.isAdded()));
		Screens.click(home, R.string.share_label);
		Screens.yes(home);
		return Screens.follow(home, ShareTrailsActivity.class);
	}

	/** A trail of two guardians and the treasure, stored the way the setup screens store one. */
	private long storeTrail(String title)
	{
		Trail trail = new Trail();
		trail.setTitle(title);
		trail.setMode(TrailDbLoader.TRAILMODE_INDOOR);
		trail.setNumOfGuardians(2);
		trail.setAutoCreated(TrailDbLoader.AUTOCREATED_NO);
		trail.setPlayDuration(15);
		TrailGamePlay gamePlay = new TrailGamePlay();
		gamePlay.setTrail(trail);
		for (int number = 1; number <= 3; number++)
		{
			Guardian g = new Guardian();
			g.setGuardianNumber(number);
			g.setGuardianType(number);
			g.setMarkerId(number == 3 ? 111 : 99 + number);
			g.setLatitude("12.97" + number);
			g.setLongitude("77.59" + number);
			g.setAccuracy("5");
			g.setHintText("Hint " + number);
			g.setIsVisited(2);
			gamePlay.getGuardians().add(g);
		}
		return new TrailDbLoader(RuntimeEnvironment.getApplication()).insertTrailGamePlay(gamePlay);
	}
}
