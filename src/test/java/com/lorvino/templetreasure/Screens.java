package com.lorvino.templetreasure;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointManager;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: starting screens as the app starts them, waiting for the loaders' threads,
 * reading and answering the notices.
 */
public final class Screens
{
	private Screens() {}

	/**
	 * Each test is a fresh install: the process-wide instances that the app keeps in static fields
	 * start anew, and a location timeout still pending from an earlier test is cancelled.
	 */
	public static void freshInstall()
	{
		Object manager = ReflectionHelpers.getStaticField(LocationPointManager.class, "mInstance");
		if (manager != null && ReflectionHelpers.getField(manager, "mTimer") != null)
			((Timer) ReflectionHelpers.getField(manager, "mTimer")).cancel();
		for (Class<?> c : new Class<?>[] { LocationPointPoller.class, LocationPointManager.class, LocalBroadcastManager.class })
			ReflectionHelpers.setStaticField(c, "mInstance", null);
		ReflectionHelpers.setStaticField(GenericDbLoader.class, "mDatabaseHelperInstance", null);
	}

	/** Lists Google Maps in the package manager, as on a phone that has it. */
	public static void installMaps()
	{
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent)
	{
		// The device plays every sound the app asks for (the bell on each button).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the screen that the given one asked for last, with the intent it gave. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		if (!expected.getName().equals(next.getComponent().getClassName()))
			fail("started " + next.getComponent().getClassName() + ", not " + expected.getName());
		return start(expected, next);
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Loaders and sockets run on real threads: idle the main looper until the condition holds. */
	public static void waitUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
			idle();
		}
		idle();
	}

	/** The notice now showing, or null. */
	public static AlertManager alert(FragmentActivity activity)
	{
		idle();
		AlertManager found = null;
		if (activity.getSupportFragmentManager().getFragments() != null)
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f instanceof AlertManager && f.isAdded())
					found = (AlertManager) f;
		return found;
	}

	public static AlertManager waitForAlert(final FragmentActivity activity)
	{
		waitUntil(() -> alert(activity) != null);
		return alert(activity);
	}

	/** Every visible text below the view, one line each. */
	public static String texts(View view)
	{
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Clicks the visible view that shows the given text, as a player taps it. */
	public static void click(Activity activity, int textId)
	{
		View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
		assertNotNull("nothing shows " + activity.getString(textId), view);
		view.performClick();
		idle();
	}

	private static View find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	public static String alertText(AlertManager alert)
	{
		return texts(alert.getDialog().getWindow().getDecorView());
	}

	public static void yes(FragmentActivity activity)
	{
		AlertManager a = waitForAlert(activity);
		a.getDialog().findViewById(R.id.dialogYesButton).performClick();
		idle();
	}

	public static void no(FragmentActivity activity)
	{
		AlertManager a = waitForAlert(activity);
		a.getDialog().findViewById(R.id.dialogNoButton).performClick();
		idle();
	}
}
