/*
 * Runs HackActivity under Robolectric with the GPS shadow as its location source, and checks its
 * console text, dialogs and next started activity. start sets a last known fix and launches with
 * an address extra. Host.until then lets the activity's background threads run in real time while
 * the paused main looper is drained, and idle advances looper time for timed events such as the
 * cursor blink and the response timeout. Login output is matched as a regex because its attempt
 * numbers, addresses and failure count are only checked as ranges.
 */
package com.prisarel.trafficlightmaestro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import example.tracking.TrackingServer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HackActivityTest
{
	private static final String HEADER = "Traffic Light Maestro: Light Controller Algorithm [Version 1.0.0]\nAll Rights Reserved.\n\n";
	private static final String ATTEMPT = "> Attempt [1-5] \\(IP: 10(\\.\\d{1,3}){3}\\): ";
	/** Logins of five failures are blocked and tried again until one succeeds. */
	private static final String LOGIN = "(>Logging in to local traffic network: \n(" + ATTEMPT + "Fail!\n){5}>Remote login blocked!\n)*"
			+ ">Logging in to local traffic network: \n(" + ATTEMPT + "Fail!\n){0,4}" + ATTEMPT + "Success!\n";
	/**
	 * Text after a successful login: a finished transmit bar, then the waiting prompt with its
	 * cursor shown.
	 */
	private static final String WAIT = ">Transmitting signal:\n> 100%\n>Waiting for response from traffic light: \n> _";

	private static ShadowLocationManager gps()
	{
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Starts HackActivity as the launcher does, after the GPS's last fix. */
	private static ActivityController<HackActivity> start(String address, float speed, float bearing)
	{
		// Set before setup so the fix already exists when the activity is created and started.
		gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, Host.fix(speed, bearing));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HackActivity.class).putExtra("address", address);
		return Robolectric.buildActivity(HackActivity.class, intent).setup();
	}

	private static TextView console(HackActivity hack)
	{
		return (TextView) hack.findViewById(R.id.hackStatus);
	}

	private static String text(HackActivity hack)
	{
		return console(hack).getText().toString();
	}

	private static void assertConsole(HackActivity hack, String regex)
	{
		assertTrue(text(hack), text(hack).matches(regex));
	}

	/**
	 * Builds the expected key lines, five MD5 digests of the address followed by a counter from
	 * first to first+4, each as 32 zero-padded lowercase hex digits; keys("Main St", 3) hashes
	 * "Main St3" through "Main St7".
	 */
	private static String keys(String address, int first) throws Exception
	{
		String keys = "";
		for(int i = 0; i < 5; i++){
			byte[] digest = MessageDigest.getInstance("MD5").digest((address + (first + i)).getBytes());
			keys += "> Key " + (i + 1) + ": " + String.format("%032x", new BigInteger(1, digest)) + "\n";
		}
		return keys;
	}

	/** Checks the shown dialog's message and taps one of its buttons. */
	private static void answer(String message, int button)
	{
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Runs the tasks the button's click posted, without moving the clock.
		idle(Duration.ZERO);
	}

	private static void idle(Duration time)
	{
		// idleFor moves the paused looper's clock forward and runs each task that falls due in
		// that span, so timeouts fire with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private static void assertAdStarted(HackActivity hack)
	{
		// Both success and cancel hand over to the ad screen and close this one.
		assertEquals(AdActivity.class.getName(), shadowOf(hack).getNextStartedActivity().getComponent().getClassName());
		assertTrue(hack.isFinishing());
	}

	@Test
	public void tcpIpMethodFindsLightsTypesKeysAndWaitsBlinking() throws Exception
	{
		// A named address gives the TCP/IP method; bearing 45 prints Northeast, and attempt 1
		// hashes counters 2 to 6.
		HackActivity hack = start("5th Ave & Main", 0, 45).get();
		Host.until(console(hack), "> _");
		assertConsole(hack, Pattern.quote(HEADER + ">Sending universal MIRT signal (Direction: Northeast): Complete.\n"
				+ ">Entering advanced TCP/IP controller method:\n>Finding traffic lights near 5th Ave & Main\n> 100%\n"
				+ ">Decrypting rotational passkeys: Attempt 1: \n" + keys("5th Ave & Main", 2)) + LOGIN + Pattern.quote(WAIT));
		// The cursor blinks on a half-second beat: after 500 ms the "_" is gone, and after another
		// 500 ms it is back.
		idle(Duration.ofMillis(500));
		assertTrue(text(hack).endsWith("traffic light: \n>"));
		idle(Duration.ofMillis(500));
		assertTrue(text(hack).endsWith("traffic light: \n> _"));
	}

	@Test
	public void radioMethodWaitsUntilTheCarMovesOffThenOpensTheAd() throws Exception
	{
		// GLOBAL gives the radio method, and bearing 0 prints "All".
		HackActivity hack = start("GLOBAL", 0, 0).get();
		Host.until(console(hack), "> _");
		assertConsole(hack, Pattern.quote(HEADER + "Using radio signal method.\n>Sending universal MIRT signal (Direction: All): Complete.\n")
				+ LOGIN + Pattern.quote(WAIT));
		// A speed of 5 leaves the light waiting while 10 reports success; each fix from Host.fix
		// lies further north, so every one is delivered as an update.
		gps().simulateLocation(Host.fix(5, 0));
		idle(Duration.ZERO);
		assertTrue(text(hack).endsWith("traffic light: \n> _"));
		gps().simulateLocation(Host.fix(10, 0));
		idle(Duration.ZERO);
		assertTrue(text(hack).endsWith("traffic light: \n> Success!"));
		answer("Your light has been changed successfully! You may proceed with your travels.", DialogInterface.BUTTON_POSITIVE);
		assertAdStarted(hack);
	}

	@Test
	public void transmitReportsUsageToTheTrackingServer() throws Exception
	{
		TrackingServer tracking = new TrackingServer();
		HttpServer server = tracking.start();
		try{
			Host.until(console(start("GLOBAL", 0, 0).get()), "> _");
			assertEquals(Integer.valueOf(1), tracking.counts.get("Android"));
		}finally{
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void movingCarIsToldToSlowDown()
	{
		// Speed 2 at start is refused before any method runs, so only the header and the error are
		// printed.
		HackActivity hack = start("5th Ave & Main", 2, 0).get();
		assertEquals(HEADER + " UNRECOVERABLE ERROR!\n", text(hack));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		answer("You are attempting to hack a traffic light while in motion. Please slow down before accessing the local traffic network.", DialogInterface.BUTTON_POSITIVE);
		assertTrue(hack.isFinishing());
		// Thirty seconds later the same dialog is still the latest, so no timed step kept running
		// after the refusal.
		idle(Duration.ofSeconds(30));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noLocationIsFatal()
	{
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		HackActivity hack = start("5th Ave & Main", 0, 0).get();
		answer("FATAL ERROR! Your location could not be determined.", DialogInterface.BUTTON_POSITIVE);
		assertTrue(hack.isFinishing());
	}

	@Test
	public void timeoutRetriesWithTheNextKeysAndCancelOpensTheAd() throws Exception
	{
		HackActivity hack = start("Main St", 0, 0).get();
		Host.until(console(hack), "> _");
		// Thirty seconds of looper time with no moving fix lets the response wait time out.
		idle(Duration.ofSeconds(30));
		assertTrue(text(hack).endsWith("traffic light: \n> Error!\n"));
		answer("Traffic light not responding. Try again?", DialogInterface.BUTTON_POSITIVE);
		Host.until(console(hack), "> _");
		// The retry is attempt 2, and its keys use counters 3 to 7, one past the first attempt's.
		assertTrue(text(hack).contains(">Decrypting rotational passkeys: Attempt 2: \n" + keys("Main St", 3)));
		idle(Duration.ofSeconds(30));
		answer("Traffic light not responding. Try again?", DialogInterface.BUTTON_NEGATIVE);
		assertAdStarted(hack);
	}

	@Test
	public void thirdTimeoutEndsTheRun() throws Exception
	{
		HackActivity hack = start("GLOBAL", 0, 0).get();
		// The first two timeouts are answered with retry; the third ends the run.
		for(int attempt = 1; attempt < 3; attempt++){
			Host.until(console(hack), "> _");
			idle(Duration.ofSeconds(30));
			answer("Traffic light not responding. Try again?", DialogInterface.BUTTON_POSITIVE);
		}
		Host.until(console(hack), "> _");
		idle(Duration.ofSeconds(30));
		assertTrue(text(hack).endsWith("traffic light: \n> UNRECOVERABLE ERROR!\n"));
		answer("No traffic light response in 3 attempts. Developer has been notified.", DialogInterface.BUTTON_POSITIVE);
		assertAdStarted(hack);
	}

	@Test
	public void locationSourceForwardsFixesWhileActive()
	{
		HackActivity hack = start("5th Ave & Main", 2, 0).get();
		List<Location> forwarded = new ArrayList<Location>();
		// The activity acts as a location source: the listener given to activate gets each fix
		// until deactivate.
		hack.activate(forwarded::add);
		gps().simulateLocation(Host.fix(0, 0));
		idle(Duration.ZERO);
		assertEquals(1, forwarded.size());
		hack.deactivate();
		gps().simulateLocation(Host.fix(0, 0));
		idle(Duration.ZERO);
		assertEquals(1, forwarded.size());
	}

	@Test
	public void providerToastsBackMenuAndPause() throws Exception
	{
		ActivityController<HackActivity> controller = start("5th Ave & Main", 2, 0);
		HackActivity hack = controller.get();
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(Duration.ZERO);
		assertEquals("GPS disabled!", ShadowToast.getTextOfLatestToast());
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle(Duration.ZERO);
		assertEquals("GPS enabled!", ShadowToast.getTextOfLatestToast());

		hack.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		hack.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(hack.isFinishing());
		// Back is swallowed, yet an options menu is still created.
		assertTrue(hack.onCreateOptionsMenu(new RoboMenu(hack)));

		// Pausing finishes the activity and removes every location listener it registered.
		controller.pause();
		assertTrue(hack.isFinishing());
		assertTrue(gps().getLocationUpdateListeners().isEmpty());

		// A run left while logging in stops when that login's thread ends
		ActivityController<HackActivity> left = start("GLOBAL", 0, 0).pause().stop().destroy();
		// Two seconds of real time let the background login thread finish; the drain then applies
		// what it posted, so the console ends at a login result with no transmit step after it.
		Thread.sleep(2000);
		idle(Duration.ZERO);
		assertTrue(text(left.get()), text(left.get()).matches("(?s).*(Fail|Success)!\n"));
	}

	@Test
	public void bearingToDirection()
	{
		HackActivity hack = new HackActivity();
		// Eight bearings around the compass; 0 gives "All" rather than North, and 300 gives
		// Northwest.
		float[] bearings = {0, 45, 90, 135, 180, 225, 270, 300};
		String[] directions = {"All", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest"};
		for(int i = 0; i < bearings.length; i++){
			assertEquals(directions[i], hack.bearingToDirection(bearings[i]));
		}
	}
}
