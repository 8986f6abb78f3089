package com.prisarel.trafficlightmaestro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Starts the app in its host, Robolectric, and plays the home screen, the user and the phone's GPS:
 *   mvn -B test -Dtest=Start -Daddress="5th Ave & Main" -Dbearing=45
 * Prints each screen's console and each dialog's message as they come. Its name is outside
 * surefire's default includes, so the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private int shown;

	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Activity main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		((EditText) main.findViewById(R.id.address)).setText(System.getProperty("address", ""));
		main.findViewById(R.id.buttonHack).performClick();

		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Host.fix(0, Float.parseFloat(System.getProperty("bearing", "0"))));
		Activity hack = start(shadowOf(main).getNextStartedActivity());
		TextView console = (TextView) hack.findViewById(R.id.hackStatus);
		follow(console, "Waiting for response from traffic light: \n> _");
		gps.simulateLocation(Host.fix(10, 0));
		follow(console, "> Success!");
		tapOk();

		Activity ad = start(shadowOf(hack).getNextStartedActivity());
		follow((TextView) ad.findViewById(R.id.adStatus), "> Complete!\n");
		ad.findViewById(R.id.buttonContinue).performClick();
		System.out.println(ad.isFinishing() ? "[Continue: ad screen closed]" : "[Continue: ad screen still open]");
	}

	private Activity start(Intent intent) throws ClassNotFoundException
	{
		System.out.println("== " + intent.getComponent().getShortClassName() + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
		shown = 0;
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Prints the console's lines as they are finished, and the last one once the console ends with the text. */
	private void follow(TextView console, String end) throws InterruptedException
	{
		Host.until(console, end, () -> {
			String text = console.getText().toString();
			int finished = text.lastIndexOf('\n') + 1;
			System.out.print(text.substring(shown, finished));
			shown = finished;
		});
		System.out.println(console.getText().toString().substring(shown));
	}

	private void tapOk()
	{
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("[Dialog] " + shadowOf(dialog).getMessage() + " [OK]");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
