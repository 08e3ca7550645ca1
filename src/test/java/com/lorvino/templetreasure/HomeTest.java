/*
 * Runs the home screen under Robolectric, starting each test from a fresh install. The first test
 * checks that the application is not the premium version and that no alert shows at start. It then
 * clicks each menu label and expects the matching screen to start, with the share label first
 * asking whether to send (yes) or receive (no). The second test checks that the other-game button
 * starts a market-scheme view, and that it falls back to the web page once only a browser can
 * resolve it.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	@Before
	public void freshInstall()
	{
		// Runs before every test, so each one starts from the same installed state whatever order
		// JUnit picks.
		Screens.freshInstall();
	}

	@Test
	public void homeReadsTheFreeVersionAndEachButtonOpensItsScreen()
	{
		MainActivity home = Screens.home();
		assertTrue(home.getApplication() instanceof TempleTreasure);
		assertFalse(((TempleTreasure) home.getApplication()).isPremiumVersion());
		assertNull(Screens.alert(home));

		// Clicks and follows alternate, so each expected screen is checked against the click made
		// just before it.
		Screens.click(home, R.string.play_label);
		Screens.follow(home, PlayWizardActivity.class);
		Screens.click(home, R.string.stats_label);
		Screens.follow(home, CheckPlayerStatsActivity.class);
		Screens.click(home, R.string.how_to_play_label);
		Screens.follow(home, HowToPlayActivity.class);
		Screens.click(home, R.string.prologue_label);
		Screens.follow(home, PrologueActivity.class);

		Screens.click(home, R.string.share_label);
		String offer = Screens.alertText(Screens.waitForAlert(home));
		// Passing offer as the message puts the dialog's whole text in the failure report; both
		// choices must be named in it.
		assertTrue(offer, offer.contains(home.getString(R.string.send_trails_label)) && offer.contains(home.getString(R.string.receive_trails_label)));
		// Yes leads to sending and No to receiving, as the two screens followed below show.
		Screens.yes(home);
		Screens.follow(home, ShareTrailsActivity.class);
		Screens.click(home, R.string.share_label);
		Screens.no(home);
		Screens.follow(home, InitiateReceiveActivity.class);
	}

	@Test
	public void otherGameOpensTheMarketOrElseTheWebPage()
	{
		MainActivity home = Screens.home();
		Screens.click(home, R.string.other_game_label);
		// Activity checking is off by default in Robolectric, so this start is recorded even
		// though no installed app handles the market scheme.
		assertEquals("market", shadowOf(home).getNextStartedActivity().getData().getScheme());

		// No market app: the same page opens in a browser.
		shadowOf(home.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorvino.fightforglory"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(web, browser);
		Screens.click(home, R.string.other_game_label);
		// Only the data is compared: the fallback must open exactly this page.
		assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
	}
}
