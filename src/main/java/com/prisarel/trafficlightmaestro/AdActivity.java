/*
 * Shows a pause screen made of a console header, a banner ad and a six-second countdown, after
 * which the continue button is restyled and closes the screen when pressed. The ad listener starts
 * countdown whether the ad loads or fails. countdown runs on a background thread and posts each
 * remaining second to the console through runOnUiThread. It then messages countdownHandler, which
 * changes the button on the main thread. Back is intercepted and any pause finishes the activity.
 */
package com.prisarel.trafficlightmaestro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdActivity extends Activity 
{
	ConsoleWindow console;
	private Button buttonContinue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//Hide title TAB and keep on while the ads are shown
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_ad);
		
		//Using console font
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/consolefont.ttf");
		
		//Setup buttons
		buttonContinue = (Button) findViewById(R.id.buttonContinue);
		buttonContinue.setTypeface(font);
		buttonContinue.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		console = (ConsoleWindow) findViewById(R.id.adStatus);
		// clear drops the default header that ConsoleWindow's constructor writes, so this screen's
		// own header takes its place.
		console.clear();
		console.writeLine("Traffic Light Maestro: Ad Algorithm [Version 1.0.0]");
		console.writeLine("All Rights Reserved.");
		console.writeLine("");
		console.writeLine(">Please enjoy this word from our sponsors!");
		console.writeLine(">Continue in:");
		
		//Ad
		final AdView adView = (AdView) findViewById(R.id.adView);
		// The emulator and the listed device IDs are marked as test devices for this request.
		AdRequest adRequest = new AdRequest.Builder()
						 .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				         .addTestDevice("737C5AA89A323145C52A05F7AAE74289")
				         .addTestDevice("00FA18D919E6057FCEA061A49AC85BF4")
				         .addTestDevice("86F375F209F1AC9DB77F99355B89F678")
				         .addTestDevice("7329E584A4A0659A35739971AFC15BAC")
				         .addTestDevice("BEF4181AF03DB077A4AFF422705464F3")
				         .build();
		adView.setAdListener(new AdListener(){
			public void onAdLoaded(){
				super.onAdLoaded();
				// Start the countdown before the continue button is enabled
				countdown();
			}
			// A failed load also starts the countdown, so the button still unlocks without an ad.
			public void onAdFailedToLoad(int errorCode){
				countdown();
			}
		});
		adView.loadAd(adRequest);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler countdownHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		console.writeLine("> Complete!");
    		buttonContinue.setEnabled(true);
    		buttonContinue.setBackgroundColor(Color.WHITE);
			buttonContinue.setTextColor(Color.BLACK);
    	}
    };
    
    private void countdown(){
    	new Thread(){
    		public void run(){
    			// Six one-second ticks print 6 - i for i = 1..6, that is 5, 4, 3, 2, 1, 0, so the
    			// handler fires about six seconds after the ad callback.
    			for(int i = 1; i <= 6; i++){
    				try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				final int progress = i;
    				runOnUiThread(new Runnable(){
    					public void run(){
    						writeConsoleProgress(6 - progress);
    					}
    				});
    			}
    			Message msg = Message.obtain();
    			// The message passes the last step back to the main thread, where the button may
    			// be changed.
    			countdownHandler.sendMessage(msg);
    		}
    	}.start();
    }
    
    private void writeConsoleProgress(int progress){
		console.writeLine("> " + Integer.toString(progress));
	}

    //Android boilerplate
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.ad, menu);
		return true;
	}
	
	//Stops the back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
				// Returning false without calling super keeps the default back handling from
				// running.
				return false;
			}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Finishing on pause means the ad screen is never resumed once the user leaves it.
		finish();
	}
	
	public void onDestroy()	
	{
		super.onDestroy();
	}

}
