/*
 * Checks two ConsoleWindow edits that rewrite the tail of its text instead of appending: each
 * progress update replaces the previous percentage, and cursorOff removes what cursorOn added.
 */
package com.prisarel.trafficlightmaestro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsoleWindowTest
{
	private final ConsoleWindow console = new ConsoleWindow(RuntimeEnvironment.getApplication(), null);

	@Test
	public void progressReplacesThePreviousPercentage()
	{
		String before = console.getText().toString();
		for(int i = 1; i <= 100; i++){
			console.updateProgress(Integer.toString(i));
		}
		// A hundred updates leave only " 100%" after the starting text, not a hundred percentages.
		assertEquals(before + " 100%", console.getText().toString());
	}

	@Test
	public void cursorOffRemovesTheCursor()
	{
		String before = console.getText().toString();
		console.cursorOn();
		assertEquals(before + " _", console.getText().toString());
		console.cursorOff();
		assertEquals(before, console.getText().toString());
	}
}
