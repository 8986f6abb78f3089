package com.prisarel.trafficlightmaestro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

/** The host's part in a run: the app's threads sleep in real time and post to the paused main looper. */
class Host
{
	private static int fixes;

	/** A GPS fix 111 m north of the one before: the app asks for updates every 5 m. */
	static Location fix(float speed, float bearing)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(++fixes / 1000.0);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Runs what the app's threads post, calling each after every round, until the console ends with the text. */
	static void until(TextView console, String end, Runnable each) throws InterruptedException
	{
		long limit = System.currentTimeMillis() + 60000;
		while(!console.getText().toString().endsWith(end)){
			assertTrue("no \"" + end + "\" at the end of:\n" + console.getText(), System.currentTimeMillis() < limit);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			each.run();
		}
	}

	static void until(TextView console, String end) throws InterruptedException
	{
		until(console, end, () -> {});
	}
}
