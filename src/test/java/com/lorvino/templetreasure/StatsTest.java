/*
 * Checks the stats screen's badges and values. The first test opens the screen from home and pages
 * between the hunter and protector badges. It then stores seven trails directly through
 * TrailDbLoader and opens a new stats screen with the same intent, where the protector badge
 * becomes Beginner with seven trails created. The second test holds the database lock while the
 * screen starts, leaves and returns. It checks that the stats still reach the resumed screen.
 * waitForStats treats a non-empty achievement value as loaded.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.misc.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 16: player stats with their badges, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest
{
	@Before
	public void freshInstall()
	{
		Screens.freshInstall();
	}

	@Test
	public void badgesFollowTreasuresFoundAndTrailsCreated()
	{
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		main.onStatsButtonClick(null);
		// The button's bell runs on AsyncTask's serial executor; draining it first makes the
		// started screen readable.
		Screens.bellRung();
		// peek leaves the intent queued for follow, and keeps a copy to reopen the screen later.
		Intent statsIntent = shadowOf(main).peekNextStartedActivity();
		CheckPlayerStatsActivity stats = Screens.follow(main, CheckPlayerStatsActivity.class);
		waitForStats(stats);
		assertBadge(stats, "Novice Hunter", R.drawable.badge_hunter_novice, "Treasures found", "0");

		stats.onNextBadgeClick(null);
		// Next moves to the protector badge, and Previous returns to the hunter badge.
		assertBadge(stats, "Novice Protector", R.drawable.badge_protector_novice, "Trails created", "0");
		stats.onPreviousBadgeClick(null);
		assertBadge(stats, "Novice Hunter", R.drawable.badge_hunter_novice, "Treasures found", "0");

		// Seven trails saved the way the create screens save them.
		for (int i = 0; i < 7; i++)
		{
			Trail trail = new Trail();
			trail.setTitle("Trail " + i);
			trail.setMode(TrailDbLoader.TRAILMODE_OUTDOOR);
			trail.setNumOfGuardians(2);
			trail.setAutoCreated(TrailDbLoader.AUTOCREATED_YES);
			trail.setPlayDuration(900);
			TrailGamePlay gamePlay = new TrailGamePlay();
			gamePlay.setTrail(trail);
			// Accuracy is set on each generated guardian before the insert.
			gamePlay.setGuardians(Utils.getAutoGuardians(2, new LatLng(12.97, 77.59)));
			for (Guardian g : gamePlay.getGuardians())
				g.setAccuracy("5.0");
			Object id = new TrailDbLoader(main.getApplicationContext(), TrailDbLoader.INSERT_CREATED_GAME_PLAY, gamePlay).loadInBackground();
			// Ids count from 1 in a fresh database, so the seventh insert returns 7.
			assertEquals(Long.valueOf(i + 1), id);
		}

		// A new screen is opened because the first one loaded its stats before the inserts.
		stats = Screens.start(CheckPlayerStatsActivity.class, statsIntent);
		waitForStats(stats);
		// Stored trails leave treasures found at 0.
		assertBadge(stats, "Novice Hunter", R.drawable.badge_hunter_novice, "Treasures found", "0");
		stats.onNextBadgeClick(null);
		assertBadge(stats, "Beginner Protector", R.drawable.badge_protector_beginner, "Trails created", "7");
	}

	@Test
	public void statsStillArriveWhenTheScreenStopsAndStartsAgainWhileTheyLoad()
	{
		Screens.home();
		ActivityController<CheckPlayerStatsActivity> controller;
		// The database is busy: the stats wait for it.
		synchronized (GenericDbLoader.class)
		{
			// setup runs create, start and resume while the lock is held, so the stats loader
			// blocks in getHelper.
			controller = Robolectric.buildActivity(CheckPlayerStatsActivity.class).setup();
			// databaseAwaited finds a thread whose top frame is getHelper, which shows the loader
			// has started and is waiting.
			Screens.waitUntil(Screens::databaseAwaited);
			// Back and Next before the stats are in have nothing to show.
			controller.get().onNextBadgeClick(null);
			controller.get().onPreviousBadgeClick(null);
			// The player leaves the screen and comes back.
			controller.pause().stop();
			Screens.idle();
			// After the restart the screen is resumed again before the lock is released, so the
			// loaded stats must reach this screen.
			controller.restart().start().resume();
		}
		// The lock is released at the end of the block, so the stats can now load.
		waitForStats(controller.get());
		assertBadge(controller.get(), "Novice Hunter", R.drawable.badge_hunter_novice, "Treasures found", "0");
	}

	private static void waitForStats(final CheckPlayerStatsActivity stats)
	{
		Screens.waitUntil(() -> ((TextView) stats.findViewById(R.id.achievementValue)).getText().length() > 0);
	}

	private static void assertBadge(CheckPlayerStatsActivity stats, String badge, int image, String label, String value)
	{
		assertEquals(badge, ((TextView) stats.findViewById(R.id.badgeLabel)).getText().toString());
		// Compares the resource the drawable was created from, not its pixels.
		assertEquals(image, shadowOf(((ImageView) stats.findViewById(R.id.badgeImage)).getDrawable()).getCreatedFromResId());
		assertEquals(label, ((TextView) stats.findViewById(R.id.achievementLabel)).getText().toString());
		assertEquals(value, ((TextView) stats.findViewById(R.id.achievementValue)).getText().toString());
	}
}
