/*
 * Shows the address form and, when the hack button is tapped, starts HackActivity with the typed
 * text in the "address" extra, or "GLOBAL" when the field is empty.
 */
package com.prisarel.trafficlightmaestro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Final so the click listener can read the field's text at tap time rather than at
		// creation.
		final EditText address = (EditText) findViewById(R.id.address);
		findViewById(R.id.buttonHack).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no address HackActivity uses its radio method, "GLOBAL"
				String text = address.getText().toString();
				Intent i = new Intent(MainActivity.this, HackActivity.class);
				i.putExtra("address", text.isEmpty() ? "GLOBAL" : text);
				startActivity(i);
			}
		});
	}
}
