package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.GuardianDbLoader;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.locationpoint.LocationPointManager;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: starting screens as the app starts them, waiting for the loaders' threads,
 * reading and answering the notices.
 */
public final class Screens
{
	/** Where storeTrail puts guardian 1; the others lie 0.001 degrees further north each. */
	public static final double LAT = 12.9716;
	public static final double LON = 77.5946;

	private static long sFixTime = 0;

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

	/** A loader waits for the database, which the test holds (synchronized on GenericDbLoader.class). */
	public static boolean databaseAwaited()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (stack.length > 0 && stack[0].getMethodName().equals("getHelper"))
				return true;
		return false;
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

	/** The home screen once its loaders are done and no notice shows. */
	public static MainActivity home()
	{
		final MainActivity home = start(MainActivity.class, null);
		waitUntil(() -> !home.getSupportLoaderManager().hasRunningLoaders()
				&& home.getSupportFragmentManager().getFragments() != null
				&& home.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f != null && f.isAdded()));
		return home;
	}

	/** The home buttons ring a bell on AsyncTask's serial executor: let it ring within the test. */
	public static void bellRung()
	{
		final AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitUntil(done::get);
	}

	/** Waits for the screen's notice and gives its first line. */
	public static String notice(FragmentActivity activity)
	{
		String text = alertText(waitForAlert(activity));
		return text.substring(0, text.indexOf('\n'));
	}

	/** Waits for the screen's notice, reads it and answers OK. */
	public static String noticeOk(FragmentActivity activity)
	{
		String text = alertText(waitForAlert(activity));
		yes(activity);
		return text;
	}

	/** Starts the screen and keeps its controller in the map, to move it through its life as the phone does. */
	public static <T extends Activity> T start(Map<Activity, ActivityController<?>> screens, Class<T> screen, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Opens the screen the given one started, as the phone does: the old one pauses, the new one comes up, the old one stops (and goes, if it finished). */
	public static <T extends Activity> T follow(Map<Activity, ActivityController<?>> screens, Activity from, Class<T> expected)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		ActivityController<?> old = screens.get(from);
		old.pause();
		T screen = start(screens, expected, next);
		old.stop();
		if (from.isFinishing())
			old.destroy();
		idle();
		return screen;
	}

	/** Wizard (the mode, protector) → create trail with the title → Next, whose notice is checked and answered OK. */
	public static CreateTrailActivity createTrail(Map<Activity, ActivityController<?>> screens, int modeId, String title, int noticeId)
	{
		PlayWizardActivity wizard = start(screens, PlayWizardActivity.class, null);
		wizard.findViewById(modeId).performClick();
		wizard.findViewById(R.id.protectorRole).performClick();
		wizard.onNextStepClick(null);
		final CreateTrailActivity create = follow(screens, wizard, CreateTrailActivity.class);
		waitUntil(() -> !create.getSupportLoaderManager().hasRunningLoaders());
		((EditText) create.findViewById(R.id.trailTitleValue)).setText(title);
		create.onNextStepClick(null);
		assertEquals(create.getString(noticeId), notice(create));
		yes(create);
		return create;
	}

	private static LocationManager locationManager()
	{
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device's location services, GPS and network both on. */
	public static LocationManager locationOn()
	{
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return locationManager();
	}

	/** The device answers the screen's location request (three fixes, 100 ms apart) with the last one at the given accuracy. */
	public static void fix(double lat, double lon, float accuracy)
	{
		LocationManager lm = locationManager();
		waitUntil(() -> shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
				.anyMatch(r -> r.getIntervalMillis() == 100));
		for (int i = 0; i < 3; i++)
		{
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAccuracy(i < 2 ? 40 : accuracy);
			sFixTime += 1000;
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + sFixTime) * 1000000L);
			shadowOf(lm).simulateLocation(location);
			idle();
		}
	}

	/** The device reports this position (a good fix) until the condition holds. */
	public static void moveUntil(LatLng position, BooleanSupplier condition)
	{
		waitUntil(() -> {
			if (condition.getAsBoolean())
				return true;
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(position.latitude);
			fix.setLongitude(position.longitude);
			fix.setAccuracy(3);
			fix.setTime(sFixTime += 5000);
			fix.setElapsedRealtimeNanos(sFixTime * 1000000);
			shadowOf(locationManager()).simulateLocation(fix);
			idle();
			return condition.getAsBoolean();
		});
	}

	/** The map of a screen that shows one. */
	public static GoogleMap map(FragmentActivity activity)
	{
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The list once its rows are laid out (on the next frame). */
	public static ListView laidOut(ListView rows)
	{
		waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); return rows.getChildCount() > 0; });
		return rows;
	}

	/** The rows the query gives, one a line, columns joined by |. */
	public static String query(String sql, Object... args)
	{
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = String.valueOf(args[i]);
		StringBuilder out = new StringBuilder();
		try (Cursor c = GenericDbLoader.getHelper(RuntimeEnvironment.getApplication()).mDb.rawQuery(sql, values))
		{
			while (c.moveToNext())
			{
				if (out.length() > 0)
					out.append('\n');
				for (int i = 0; i < c.getColumnCount(); i++)
					out.append(i == 0 ? "" : "|").append(c.getString(i));
			}
		}
		return out.toString();
	}

	/** Stores a trail of two guardians and the treasure (markers 102, 107, 111 from LAT, LON; clues "Clue 1" to "Clue 3") as the create screens do; gives its id. */
	public static long storeTrail(String title, int mode, int autoCreated, int playDuration)
	{
		Trail trail = new Trail();
		trail.setTitle(title);
		trail.setMode(mode);
		trail.setNumOfGuardians(2);
		trail.setAutoCreated(autoCreated);
		trail.setPlayDuration(playDuration);
		TrailGamePlay gamePlay = new TrailGamePlay();
		gamePlay.setTrail(trail);
		int[] markers = { 102, 107, 111 };
		for (int i = 0; i < 3; i++)
		{
			Guardian g = new Guardian();
			g.setGuardianNumber(i + 1);
			g.setGuardianType(i + 1);
			g.setMarkerId(markers[i]);
			g.setLatitude(String.valueOf(LAT + i * 0.001));
			g.setLongitude(String.valueOf(LON));
			g.setAccuracy("5");
			g.setHintText("Clue " + (i + 1));
			g.setIsVisited(GuardianDbLoader.VISITED_NO);
			gamePlay.getGuardians().add(g);
		}
		return (Long) new TrailDbLoader(RuntimeEnvironment.getApplication(), TrailDbLoader.INSERT_CREATED_GAME_PLAY, gamePlay).loadInBackground();
	}

	/** Guardian 1 visited and the time used saved, with the loaders the camera view runs. */
	public static void visitFirstGuardian(long trailId, int used)
	{
		Context context = RuntimeEnvironment.getApplication();
		Guardian g = new Guardian();
		g.set_id(new GuardianDbLoader(context).retrieveAllGuardians(trailId).get(0).get_id());
		g.setIsVisited(GuardianDbLoader.VISITED_YES);
		new GuardianDbLoader(context, GenericDbLoader.UPDATE, g).loadInBackground();
		Trail t = new Trail();
		t.set_id(trailId);
		t.setPlayDurationUtilized(used);
		new TrailDbLoader(context, GenericDbLoader.UPDATE, t).loadInBackground();
	}

	/** Each guardian's visited flag, in order, e.g. "[1, 2, 2]". */
	public static String visited(long trailId)
	{
		List<Integer> out = new ArrayList<Integer>();
		for (Guardian g : new GuardianDbLoader(RuntimeEnvironment.getApplication()).retrieveAllGuardiansWithDetails(trailId))
			out.add(g.getIsVisited());
		return out.toString();
	}

	/** The trail as stored now. */
	public static Trail trail(long trailId)
	{
		return (Trail) new TrailDbLoader(RuntimeEnvironment.getApplication()).retrieve(trailId);
	}
}
