package me.dravino.adsbradar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, with Robolectric as its host: launches MainActivity, allows its
 * location permission request as a user would, has the device's location provider report the fix
 * given as -Dlat and -Dlon, lets its timer run, presses Start, answers the SDR driver app's iqsrc
 * intent with RESULT_OK as the driver app does, and saves a picture of each tab under target/.
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowActivity shadowActivity = shadowOf(activity);
		ShadowActivity.PermissionsRequest permissionsRequest = shadowActivity.getLastRequestedPermission();
		if(permissionsRequest != null)
		{
			System.out.println("Allowed: " + Arrays.toString(permissionsRequest.requestedPermissions));
			shadowActivity.grantPermissions(permissionsRequest.requestedPermissions);
			int[] grantResults = new int[permissionsRequest.requestedPermissions.length];
			Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(permissionsRequest.requestCode, permissionsRequest.requestedPermissions, grantResults);
		}
		if(System.getProperty("lat") != null && System.getProperty("lon") != null)
		{
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(System.getProperty("lat")));
			location.setLongitude(Double.parseDouble(System.getProperty("lon")));
			location.setTime(System.currentTimeMillis());
			shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
			System.out.println("Location fix: " + location.getLatitude() + ", " + location.getLongitude());
		}
		run(1000);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_start));
		ShadowActivity.IntentForResult driverIntent = shadowActivity.getNextStartedActivityForResult();
		if(driverIntent != null)
		{
			System.out.println("Driver app asked for: " + driverIntent.intent.getData());
			shadowActivity.receiveResult(driverIntent.intent, Activity.RESULT_OK, null);
		}
		run(10000);
		TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
		String[] names = {"setup", "radar", "map", "aircraft", "json"};
		for(int i = 0; i < names.length; i++)
		{
			tabLayout.getTabAt(i).select();
			run(2500);
			View view = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File("target", "tab-" + i + "-" + names[i] + ".png");
			try(FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + file);
		}
		controller.pause().stop().destroy();
	}

	private static void run(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while(System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
