/*
 * Checks the help screen's collapsible sections and its link rows. The first test reaches the
 * screen through the home screen's handler, then clicks each header in turn and expects only the
 * matching section to be visible. A second click on an open header must close it again, and each
 * labelled link must start a view intent for its address. The second test turns on Robolectric's
 * activity checking so that nothing can open the credits link. It expects an alert that names the
 * address and that can be dismissed without finishing the screen.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvino.templetreasure.misc.AlertManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the how-to-play sections and links, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HowToPlayTest
{
	/**
	 * HEADERS and SECTIONS pair by index: clicking HEADERS[i] should leave SECTIONS[i] as the only
	 * visible section.
	 */
	private static final int[] HEADERS = { R.id.singlePlayerMode, R.id.multiPlayerMode, R.id.faq, R.id.eula };
	private static final int[] SECTIONS = { R.id.singlePlayerModeLayout, R.id.multiPlayerModeLayout, R.id.faqLayout, R.id.eulaLayout };
	/**
	 * Each pair holds the link's visible text, which is matched exactly, and the address that its
	 * view intent must carry.
	 */
	private static final String[][] LINKS = {
			{ "Printable markers", "http://www.studio.example/wp-content/uploads/2013/09/TempleTreasure_Markers.pdf" },
			{ "License agreement", "http://www.studio.example/temple-treasure-eula/" },
			{ "Credits", "http://www.studio.example/temple-treasure/" } };

	@Before
	public void freshInstall()
	{
		Screens.freshInstall();
	}

	@Test
	public void sectionsOpenOneAtATimeAndLinksOpenTheirAddress()
	{
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		main.onHowToPlayButtonClick(null);
		Screens.bellRung();
		HowToPlayActivity help = Screens.follow(main, HowToPlayActivity.class);
		// -1 matches no index, so every section must be GONE when the screen first opens.
		assertOpen(help, -1);

		for (int i = 0; i < HEADERS.length; i++)
		{
			help.findViewById(HEADERS[i]).performClick();
			assertOpen(help, i);
		}
		// After the loop the last section is open; the first click opens section 0 in its place,
		// and the second click on the same header closes it, leaving all closed.
		help.findViewById(R.id.singlePlayerMode).performClick();
		help.findViewById(R.id.singlePlayerMode).performClick();
		assertOpen(help, -1);

		for (String[] link : LINKS)
		{
			// performClick returns true only when a click listener ran, so this also checks that
			// the text is a working link; a null from withText fails here with an exception
			// instead.
			assertTrue(withText(help.getWindow().getDecorView(), link[0]).performClick());
			Intent view = shadowOf(help).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link[1], view.getDataString());
		}
	}

	@Test
	public void linkThatNothingCanOpenNamesItsAddress()
	{
		HowToPlayActivity help = Screens.start(HowToPlayActivity.class, new Intent());
		// Starts now throw unless an activity resolves, and no browser is registered in this test.
		shadowOf(help.getApplication()).checkActivities(true);
		help.onCreditsLinkClick(null);
		AlertManager alert = Screens.waitForAlert(help);
		assertTrue(Screens.alertText(alert), Screens.alertText(alert).contains("No app can open http://www.studio.example/temple-treasure/."));
		Screens.yes(help);
		assertEquals(null, Screens.alert(help));
		// Confirming the alert leaves the help screen open.
		assertEquals(false, help.isFinishing());
	}

	private static void assertOpen(HowToPlayActivity help, int open)
	{
		// The message names the section index, so a failure shows which section had the wrong
		// visibility.
		for (int i = 0; i < SECTIONS.length; i++)
			assertEquals("section " + i, i == open ? View.VISIBLE : View.GONE, help.findViewById(SECTIONS[i]).getVisibility());
	}

	/**
	 * Searches the view tree depth-first for the first TextView whose text equals text exactly,
	 * and returns null when nothing matches. contentEquals compares against any CharSequence, so
	 * styled or spanned text still matches its plain string.
	 */
	private static View withText(View view, String text)
	{
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
