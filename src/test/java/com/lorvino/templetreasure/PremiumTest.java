/*
 * Robolectric tests for the premium purchase. They use the static sItemOwned field of
 * InAppBillingService, which these tests set through reflection to decide whether billing reports
 * the item as owned. Each test reads the premium flag on the application, the IsPremiumVersion
 * setting stored through GameSettingDbLoader, and the buy layout, ad view and locked choices on
 * the create and setup screens. settled waits until a screen's loaders and progress dialog are
 * gone before anything is asserted. assertPurchaseRefused checks the state shared by every refused
 * purchase.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.maps.model.LatLng;
import com.lorvino.templetreasure.database.GameSettingDbLoader;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 19: the premium purchase through billing, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest
{
	@Before
	public void freshInstall()
	{
		Screens.freshInstall();
	}

	@After
	public void unpaid()
	{
		// The field is static, so an owned state set by one test would otherwise carry into the
		// next test in the same run.
		ReflectionHelpers.setStaticField(InAppBillingService.class, "sItemOwned", false);
	}

	@Test
	public void onlineCheckKeepsTheFreeVersionAndItsLimits()
	{
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		// Online and unpaid, the check at start-up leaves the free version and stores NO.
		assertTrue(Utils.isConnected(main));
		settled(main);
		assertFalse(premium(main));
		assertEquals("NO", storedSetting(main));

		CreateTrailActivity create = createScreen(1);
		assertEquals(View.VISIBLE, create.findViewById(R.id.buyPremiumLayout).getVisibility());
		assertEquals(View.VISIBLE, create.findViewById(R.id.adView).getVisibility());

		// Three guardians and a 30 minute limit are locked: each goes back to the free choice and offers the purchase.
		select(create, R.id.numOfGuardiansValue, 1);
		assertEquals(0, ((Spinner) create.findViewById(R.id.numOfGuardiansValue)).getSelectedItemPosition());
		assertTrue(Screens.alertText(Screens.waitForAlert(create)).contains(create.getString(R.string.num_of_guardians_restricted)));
		Screens.no(create);
		select(create, R.id.playDuration, 1);
		assertEquals(0, ((Spinner) create.findViewById(R.id.playDuration)).getSelectedItemPosition());
		assertTrue(Screens.alertText(Screens.waitForAlert(create)).contains(create.getString(R.string.play_duration_restricted)));
		Screens.yes(create);
		assertPurchaseRefused(create);
		assertEquals(View.VISIBLE, create.findViewById(R.id.buyPremiumLayout).getVisibility());
		assertEquals("NO", storedSetting(create));
	}

	@Test
	public void buyOnTheCreateAndBothSetupScreensIsRefused()
	{
		CreateTrailActivity create = createScreen(1);
		create.onBuyClick(null);
		assertPurchaseRefused(create);
		assertEquals(View.VISIBLE, create.findViewById(R.id.buyPremiumLayout).getVisibility());

		// The indoor create screen (mode 1) leads to SetupGuardianActivity, where two steps
		// forward reach a locked character that shows the buy layout and the lock image.
		SetupGuardianActivity indoor = Screens.follow(nextStep(create), SetupGuardianActivity.class);
		Screens.waitUntil(() -> !indoor.getSupportLoaderManager().hasRunningLoaders());
		indoor.onNextCharacterClick(null);
		indoor.onNextCharacterClick(null);
		assertEquals(View.VISIBLE, indoor.findViewById(R.id.buyPremiumLayout).getVisibility());
		indoor.onBuyClick(null);
		assertPurchaseRefused(indoor);
		assertEquals(View.VISIBLE, indoor.findViewById(R.id.buyPremiumLayout).getVisibility());
		assertEquals(View.VISIBLE, indoor.findViewById(R.id.lockedImage).getVisibility());

		Screens.installMaps();
		// The outdoor create screen (mode 2) leads to the map, where a tap opens
		// SetupOutsideGuardianActivity.
		CreateOutsideTrailActivity map = Screens.follow(nextStep(createScreen(2)), CreateOutsideTrailActivity.class);
		Screens.map(map).click(new LatLng(12.97, 77.59));
		SetupOutsideGuardianActivity outdoor = Screens.follow(map, SetupOutsideGuardianActivity.class);
		Screens.waitUntil(() -> !outdoor.getSupportLoaderManager().hasRunningLoaders());
		outdoor.onNextCharacterClick(null);
		outdoor.onNextCharacterClick(null);
		assertEquals(View.VISIBLE, outdoor.findViewById(R.id.buyPremiumLayout).getVisibility());
		outdoor.onBuyClick(null);
		assertPurchaseRefused(outdoor);
		assertEquals(View.VISIBLE, outdoor.findViewById(R.id.buyPremiumLayout).getVisibility());
		assertEquals("NO", storedSetting(outdoor));
	}

	@Test
	public void ownedPremiumIsStoredAndUnlocksTheCreateScreen()
	{
		// The item is marked owned before the home screen starts, so its check stores YES.
		ReflectionHelpers.setStaticField(InAppBillingService.class, "sItemOwned", true);
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		settled(main);
		assertTrue(premium(main));
		assertEquals("YES", storedSetting(main));

		CreateTrailActivity create = createScreen(1);
		assertEquals(View.GONE, create.findViewById(R.id.buyPremiumLayout).getVisibility());
		// When the version is premium the ad view is not in the layout at all, so findViewById
		// returns null.
		assertNull(create.findViewById(R.id.adView));
		select(create, R.id.numOfGuardiansValue, 4);
		select(create, R.id.playDuration, 5);
		assertEquals(4, ((Spinner) create.findViewById(R.id.numOfGuardiansValue)).getSelectedItemPosition());
		assertEquals(5, ((Spinner) create.findViewById(R.id.playDuration)).getSelectedItemPosition());
		assertNull(Screens.alert(create));

		// Offline the stored YES stands, even though billing would now answer unpaid.
		ReflectionHelpers.setStaticField(InAppBillingService.class, "sItemOwned", false);
		shadowOf((ConnectivityManager) create.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		create = createScreen(1);
		assertTrue(premium(create));
		assertEquals(View.GONE, create.findViewById(R.id.buyPremiumLayout).getVisibility());
		assertEquals("YES", storedSetting(create));
	}

	/** The create screen as the play wizard starts it for a hand-made trail (mode 1 indoor, 2 outdoor). */
	private static CreateTrailActivity createScreen(int mode)
	{
		Intent intent = new Intent();
		intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mode);
		intent.putExtra("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", false);
		CreateTrailActivity create = Screens.start(CreateTrailActivity.class, intent);
		settled(create);
		return create;
	}

	private static CreateTrailActivity nextStep(CreateTrailActivity create)
	{
		((EditText) create.findViewById(R.id.trailTitleValue)).setText("Temple walk");
		// Next is followed by a notice, and Yes on it lets the create screen start its next
		// screen.
		create.onNextStepClick(null);
		Screens.yes(create);
		return create;
	}

	private static void settled(final FragmentActivity activity)
	{
		// Besides the loaders, the private mProgressDialog field is read through reflection; the
		// loop below also makes sure no progress dialog fragment is still added.
		Screens.waitUntil(() -> !activity.getSupportLoaderManager().hasRunningLoaders()
				&& ReflectionHelpers.getField(activity, "mProgressDialog") == null);
		if (activity.getSupportFragmentManager().getFragments() != null)
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				assertFalse(f instanceof CustomProgressDialog && f.isAdded());
	}

	private static void select(FragmentActivity activity, int spinner, int position)
	{
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// Idling lets the spinner's selection listener run before the caller checks the position
		// or a notice.
		Screens.idle();
	}

	private static boolean premium(FragmentActivity activity)
	{
		return ((TempleTreasure) activity.getApplication()).isPremiumVersion();
	}

	private static String storedSetting(FragmentActivity activity)
	{
		// loadInBackground is called on the test thread, so the stored value is read at once from
		// the database.
		return (String) new GameSettingDbLoader(activity.getApplicationContext(), GameSettingDbLoader.RETRIEVE_PROPERTY_VALUE, "IsPremiumVersion").loadInBackground();
	}

	private static void assertPurchaseRefused(FragmentActivity activity)
	{
		// A refusal shows the failure notice, and Yes closes it and leaves the screen open, still
		// free and still showing the ad.
		assertTrue(Screens.alertText(Screens.waitForAlert(activity)).contains(activity.getString(R.string.premium_purchase_failed_msg)));
		Screens.yes(activity);
		assertNull(Screens.alert(activity));
		assertFalse(activity.isFinishing());
		assertFalse(premium(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}
}
