/*
 * Robolectric test for PrologueActivity, opened from the home screen's prologue button. The link
 * buttons switch between the story and the characters, and the character buttons step through the
 * characters and wrap at both ends. assertCharacter checks the title, the short and long profile
 * texts, and that both the large image and the selected image come from the same drawable.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the story and the eleven characters, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PrologueTest
{
	@Before
	public void freshInstall()
	{
		Screens.freshInstall();
	}

	@Test
	public void storyThenCharactersInTitleOrderWrappingBothWays()
	{
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		main.onPrologueButtonClick(null);
		Screens.bellRung();
		final PrologueActivity prologue = Screens.follow(main, PrologueActivity.class);
		// A non-empty guardian title shows that the character data has been loaded into the
		// screen.
		Screens.waitUntil(() -> text(prologue, R.id.guardianTitle).length() > 0);

		assertEquals("The Story", text(prologue, R.id.currentLink));
		assertEquals(View.VISIBLE, prologue.findViewById(R.id.storyLayout).getVisibility());
		assertEquals(View.GONE, prologue.findViewById(R.id.charactersLayout).getVisibility());

		prologue.onNextLinkClick(null);
		assertEquals("The Characters", text(prologue, R.id.currentLink));
		assertEquals(View.GONE, prologue.findViewById(R.id.storyLayout).getVisibility());
		assertEquals(View.VISIBLE, prologue.findViewById(R.id.charactersLayout).getVisibility());
		// The characters open at Bhadra, the first title.
		assertCharacter(prologue, "Bhadra - The Tribal King", R.string.profile_short_bhadra, R.string.profile_long_bhadra, R.drawable.bhadra);

		prologue.onNextCharacterClick(null);
		assertCharacter(prologue, "Gana - The Jungle Tribe", R.string.profile_short_gana, R.string.profile_long_gana, R.drawable.gana);
		prologue.onPreviousCharacterClick(null);
		// Two steps back from Gana pass Bhadra and wrap to Vasu, the last title.
		prologue.onPreviousCharacterClick(null);
		assertCharacter(prologue, "Vasu - The Saint", R.string.profile_short_vasu, R.string.profile_long_vasu, R.drawable.vasu);
		// One step forward from Vasu wraps round to Bhadra again.
		prologue.onNextCharacterClick(null);
		assertCharacter(prologue, "Bhadra - The Tribal King", R.string.profile_short_bhadra, R.string.profile_long_bhadra, R.drawable.bhadra);

		// Nine further steps reach the tenth title, Rahu.
		for (int i = 0; i < 9; i++)
			prologue.onNextCharacterClick(null);
		assertCharacter(prologue, "Rahu - The Royal Guardian", R.string.profile_short_rahu, R.string.profile_long_rahu, R.drawable.rahu);

		// The previous link returns from the characters to the story.
		prologue.onPreviousLinkClick(null);
		assertEquals("The Story", text(prologue, R.id.currentLink));
		assertEquals(View.VISIBLE, prologue.findViewById(R.id.storyLayout).getVisibility());
	}

	private static String text(PrologueActivity prologue, int id)
	{
		return ((TextView) prologue.findViewById(id)).getText().toString();
	}

	private static void assertCharacter(PrologueActivity prologue, String title, int shortText, int longText, int image)
	{
		assertEquals(title, text(prologue, R.id.guardianTitle));
		assertEquals(prologue.getString(shortText), text(prologue, R.id.guardianShortPara));
		assertEquals(prologue.getString(longText), text(prologue, R.id.guardianLongPara));
		// Robolectric's drawable shadow gives the resource id that each image was created from.
		assertEquals(image, shadowOf(((ImageView) prologue.findViewById(R.id.guardianImage)).getDrawable()).getCreatedFromResId());
		assertEquals(image, shadowOf(((ImageView) prologue.findViewById(R.id.selectedCharacterImage)).getDrawable()).getCreatedFromResId());
	}
}
