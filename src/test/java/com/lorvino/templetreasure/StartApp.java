/*
 * Starts the app as the launcher would. It resolves the MAIN/LAUNCHER activity in this package,
 * starts it and waits for its loaders. It then prints the application class, the screen, its
 * visible texts and any notice showing. It also draws the decor view into a bitmap and writes it
 * to target/home.png, running with native graphics so the drawing renders. A failure while taking
 * the screenshot is printed instead of failing the run.
 */
package com.lorvino.templetreasure;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lorvino.templetreasure.misc.AlertManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see README): launches the manifest's launcher activity under the app's own
 * application class, waits for its loaders and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
		final Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		// The casts here and below require the launcher to be a FragmentActivity.
		Screens.waitUntil(() -> !((FragmentActivity) activity).getSupportLoaderManager().hasRunningLoaders());
		System.out.println("== Application: " + activity.getApplication().getClass().getName());
		System.out.println("== Screen: " + launcher.getSimpleName());
		View decor = activity.getWindow().getDecorView();
		System.out.print(Screens.texts(decor));
		AlertManager alert = Screens.alert((FragmentActivity) activity);
		System.out.println("== Dialog: " + (alert == null ? "none" : Screens.alertText(alert).replace('\n', ' ')));
		try
		{
			// createBitmap throws if the decor has no size, and the catch below reports that.
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			// The relative path resolves against the working directory; a missing target directory
			// also lands in the catch.
			try (FileOutputStream out = new FileOutputStream("target/home.png"))
			{
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== Screenshot: target/home.png");
		}
		catch (Throwable e)
		{
			System.out.println("== No screenshot: " + e);
		}
	}
}
