/*
 * Confirms that the launcher opens MainActivity and that the hack button passes the typed address,
 * or "GLOBAL" for an empty field, on to HackActivity.
 */
package com.prisarel.trafficlightmaestro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void hackSendsTheTypedAddressOrGlobal()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's launch intent is used so the test also checks which activity the launcher
		// starts.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		((EditText) main.findViewById(R.id.address)).setText("5th Ave & Main");
		main.findViewById(R.id.buttonHack).performClick();
		Intent hack = shadowOf(main).getNextStartedActivity();
		assertEquals(HackActivity.class.getName(), hack.getComponent().getClassName());
		assertEquals("5th Ave & Main", hack.getStringExtra("address"));

		((EditText) main.findViewById(R.id.address)).setText("");
		main.findViewById(R.id.buttonHack).performClick();
		assertEquals("GLOBAL", shadowOf(main).getNextStartedActivity().getStringExtra("address"));
	}
}
