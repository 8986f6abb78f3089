/*
 * Drives AdActivity through its countdown under Robolectric. The continue button starts disabled
 * and a back press is ignored. Once the console reaches "Complete!", the button is enabled and
 * restyled white on black, and a tap finishes the activity.
 */
package com.prisarel.trafficlightmaestro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest
{
	@Test
	public void adCountsDownThenContinueCloses() throws Exception
	{
		// As HackActivity starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
		AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		TextView console = (TextView) ad.findViewById(R.id.adStatus);
		Button button = (Button) ad.findViewById(R.id.buttonContinue);
		assertFalse(button.isEnabled());
		// A full back press, down then up; the activity must still be open afterwards.
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(ad.isFinishing());

		// Host.until lets the activity's threads run in real time and drains the main looper until
		// the text ends with this line, failing after a minute.
		Host.until(console, "> Complete!\n");
		assertEquals("Traffic Light Maestro: Ad Algorithm [Version 1.0.0]\nAll Rights Reserved.\n\n"
				+ ">Please enjoy this word from our sponsors!\n>Continue in:\n"
				+ "> 5\n> 4\n> 3\n> 2\n> 1\n> 0\n> Complete!\n", console.getText().toString());
		assertTrue(button.isEnabled());
		assertEquals(Color.WHITE, ((ColorDrawable) button.getBackground()).getColor());
		assertEquals(Color.BLACK, button.getCurrentTextColor());
		button.performClick();
		assertTrue(ad.isFinishing());
	}
}
