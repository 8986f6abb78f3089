/*
 * A TextView used as a fake terminal: it loads a console font, scrolls, starts with a header, and
 * rebuilds its whole text on every write. cursorOn, cursorOff and updateProgress edit the tail of
 * the text, so they assume nothing else was written since their previous call.
 */
package com.prisarel.trafficlightmaestro;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class ConsoleWindow extends TextView 
{

	public ConsoleWindow(Context context, AttributeSet attrs) 
	{	
		super(context, attrs);
		//Using console font
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/consolefont.ttf");
		this.setTypeface(font);
		this.setMovementMethod(new ScrollingMovementMethod());
		//Let's start with some basic console text
		writeLine("Traffic Light Maestro: Light Controller Algorithm [Version 1.0.0]");
		writeLine("All Rights Reserved.");
		writeLine("");
	}
	
	public void write(String text)
	{
		this.setText(this.getText().toString() + text);
	}
	
	public void writeLine(String text)
	{
		this.setText(this.getText().toString() + text + "\n");
	}
	
	public void clear()
	{
		this.setText("");
	}
	
	public void cursorOn(){
		this.setText(this.getText() + " _");
	}
	
	public void cursorOff(){
		// Drops the last two characters, the " _" added by cursorOn, so the text must be at least
		// two characters long.
		this.setText(this.getText().toString().substring(0, this.getText().toString().length() - 2));
	}
	
	protected void updateProgress(String progress){
		// 1 appends a new percentage; later values replace the previous one in place
		if(Integer.parseInt(progress) == 1){
			this.setText(this.getText().toString() + " " + progress + "%");
		}else{
			int i;
			if(Integer.parseInt(progress) > 10){
				i=3;
			}else{
				i=2;
			}
			// Trims the old value. For 10 the old "9%" is two characters, while for 11..100 the
			// old "10%".."99%" is three, so "... 99%" becomes "... 100%".
			this.setText(this.getText().toString().substring(0, this.getText().toString().length() - i) + progress + "%");
		}
	}

	
}
