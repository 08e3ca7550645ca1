/*
 * Opens the share list from the home screen and checks both of its cases. A stored trail shows as
 * a row whose view icon starts the map in view-only mode and whose Share button opens the share
 * screen. An empty database gives a notice, and OK finishes the list. Each test begins from a
 * fresh install, so the trail stored here is the only one.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvino.templetreasure.database.TrailDbLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		long trailId = Screens.storeTrail("Lotus Pond", TrailDbLoader.TRAILMODE_INDOOR, TrailDbLoader.AUTOCREATED_NO, 15);
		ShareTrailsActivity list = openShareList();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		Screens.waitUntil(() -> rows.getAdapter() != null);
		// The ListView is not laid out here; populateItems creates the row views so getChildAt(0)
		// exists.
		shadowOf(rows).populateItems();
		assertEquals(1, rows.getAdapter().getCount());
		ViewGroup row = (ViewGroup) rows.getChildAt(0);
		// texts puts buttons in brackets, so the row shows the title and one Share button. The
		// view icon adds no text.
		assertEquals("Lotus Pond\n[" + list.getString(R.string.share_label_short) + "]\n", Screens.texts(row));

		// The row's view icon and Share button carry the row position as their id.
		row.getChildAt(1).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(DisplayNextGuardianOnMapActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(trailId, view.getLongExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1));
		assertTrue(view.getBooleanExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", false));
		// Viewing starts at the first guardian.
		assertEquals(1, view.getIntExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1));

		row.getChildAt(2).performClick();
		// The map intent was already taken from the queue above, so follow sees the share screen's
		// intent next.
		InitiateShareActivity share = Screens.follow(list, InitiateShareActivity.class);
		Spinner modes = (Spinner) share.findViewById(R.id.shareMode);
		// The spinner's adapter is filled after the screen starts, so the check waits for it.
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
		MainActivity home = Screens.home();
		Screens.click(home, R.string.share_label);
		// Share on the home screen first shows a notice; answering Yes is what starts the list.
		Screens.yes(home);
		return Screens.follow(home, ShareTrailsActivity.class);
	}
}
