/*
 * Plays a scripted fake hack on a console while listening for location, and reports success once
 * the user starts moving again. beginNonsense starts a round and a 30-second timeout. For a
 * non-GLOBAL address the steps run findLights, decryptKeys, login, transmitSignal; GLOBAL goes
 * straight to login. Each step runs on a worker thread and writes through runOnUiThread. It then
 * passes control to the next step by a Handler message, and each handler returns early if the
 * activity is finishing. After transmission a blinking cursor runs until a fix faster than 5 m/s
 * arrives, the timeout fires, or the activity is destroyed.
 */
package com.prisarel.trafficlightmaestro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HackActivity extends Activity implements LocationListener, LocationSource
{
	// All variables needed for the class
	private int NUM_ATTEMPTS = 0;
	/**
	 * NUM_ATTEMPTS counts calls to beginNonsense, and the timeout gives up instead of offering a
	 * retry once it reaches MAX_ATTEMPTS.
	 */
	private int MAX_ATTEMPTS = 3;
	/**
	 * Holds the last fake IP shown by login; it is assigned only inside runOnUiThread, so on the
	 * main thread.
	 */
	private String NONSENSE_IP = "";
	ConsoleWindow console;
	/**
	 * signalSent turns true when the blinking wait starts, which arms onLocationChanged;
	 * wasSuccess keeps the success dialog to a single showing.
	 */
	private boolean signalSent = false;
	private boolean wasSuccess = false;
	/**
	 * Taken from the "address" intent extra. "GLOBAL" selects the short path, and any other value
	 * is shown in the console and seeds the fake keys.
	 */
	String address;
	protected LocationManager locationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//Hide title TAB
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		//Keep on while the hack lasts
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_hack);
		
		boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		/*
		 * Try to get our location from our GPS provider for the most accurate readings.
		 *   If the GPS is disabled the Network Provider will be a fallback.
		 */
		if(gpsIsEnabled){
		// A minimum time of 0 ms and a minimum distance of 5 m; GPS is preferred when both
		// providers are on.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, this);
		}else if(networkIsEnabled){
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5, this);
		}else{
			// With neither provider only the error dialog shows, console stays unset and no round
			// starts.
			displayError();
		}
		
		/*
		 * Good to go.
		 *   Set up references to our console 
		 *   Grab the address passed in by the caller
		 *   Send off the nonsense
		 */
		if(gpsIsEnabled || networkIsEnabled){
			console = (ConsoleWindow) findViewById(R.id.hackStatus);
			Intent intent = getIntent();
			address = intent.getStringExtra("address");
			beginNonsense();
		}
	
	}
	
	protected void displayError(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("FATAL ERROR! Your location could not be determined.");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				finish();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	protected void beginNonsense(){
		// Every call, including a retry from onTimeout, counts as an attempt and arms a fresh 30 s
		// timeout.
		NUM_ATTEMPTS++;
		timeOutHandler.postDelayed(timeOut, 30000);
		// The GPS last fix is read even when updates come from the network provider. A null fix
		// gives direction "All" and skips the speed check.
		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		String direction;
		// Moving too fast aborts; "GLOBAL" uses the radio method, any other address the TCP/IP method
		
		if(loc != null && loc.hasBearing()){
			direction = bearingToDirection(loc.getBearing());
		}else{
	    	direction = "All";
	    }
		
		// Location.getSpeed is in metres per second, so 1.5 m/s or more ends the round through
		// onStillMoving.
		if(loc != null && loc.getSpeed() > 1.5){
			onStillMoving();
		}else{
			if(address.equals("GLOBAL")){
				console.writeLine("Using radio signal method.");
				console.writeLine(">Sending universal MIRT signal (Direction: " + direction + "): Complete.");
				login();
			}else{
				console.writeLine(">Sending universal MIRT signal (Direction: " + direction + "): Complete.");
				console.writeLine(">Entering advanced TCP/IP controller method:");
				console.writeLine(">Finding traffic lights near " + address);
				console.write(">");
				findLights();
			}
		}
	}
	
	/**
	 * Maps a bearing in degrees to a label. 0 gives "All" and exact 90, 180 and 270 give East,
	 * South and West. The open ranges between them give the diagonals, and anything above 270
	 * falls to Northwest, so 45 gives Northeast and 300 gives Northwest.
	 */
	public String bearingToDirection(float bearing){
		String direction;
		if(bearing == 0.0){
	        direction = "All";
	    }else if(bearing > 0.0 && bearing < 90.0){
	    	direction = "Northeast";
	    }else if(bearing == 90){
	    	direction = "East"; 
	    }else if(bearing > 90.0 && bearing < 180){
	    	direction = "Southeast"; 
	    }else if(bearing == 180){
	    	direction = "South"; 
	    }else if(bearing > 180.0 && bearing < 270){
	    	direction = "Southwest";
	    }else if(bearing == 270){
	    	direction = "West"; 
	    }else{
	    	direction = "Northwest";
	    }
		return direction;
	}
	
	//Shows fake search progress, then hands off to the UI thread through a handler
	@SuppressLint("HandlerLeak")
	private Handler findLightsHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		// A run that was left starts no further step when its thread ends
    		if(isFinishing()){
    			return;
    		}
    		console.writeLine("");
    		console.writeLine(">Decrypting rotational passkeys: Attempt " + Integer.toString(NUM_ATTEMPTS) + ": ");
    		decryptKeys();
    	}
    };
    
    private void findLights(){
    	new Thread(){
    		public void run(){
    			// 100 steps of 1–24 ms, about 1.25 s on average. Each step posts its percentage,
    			// which updateProgress rewrites in place after the ">" that beginNonsense wrote.
    			for(int i = 1; i <= 100; i++){
    				try {
    					// random sleep time between 1-24 milli
    					int sleepTime = new Random().nextInt(25 - 1) + 1;
    					Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				final int progress = i;
    				runOnUiThread(new Runnable(){
    					public void run(){
    						writeConsoleProgress(progress);
    					}
    				});
    			}
    			Message msg = Message.obtain();
    			findLightsHandler.sendMessage(msg);
    		}
    	}.start();
    }
    
    //Types out fake keys, then hands off to the UI thread through a handler
    @SuppressLint("HandlerLeak")
	private Handler decryptKeysHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		if(isFinishing()){
    			return;
    		}
    		login();
    	}
    };
	
	private void decryptKeys(){
		new Thread(){
    		public void run(){
    			//Five keys: MD5 of the address plus the attempt number offset by the key index
    			ArrayList<String> keys = new ArrayList<String>();
    			for(int i = 1; i <= 5; i++){
    				// Key i is the MD5 hex of the address followed by NUM_ATTEMPTS + i. On attempt
    				// 1 with address "X" the keys hash "X2" to "X6", so each retry shifts the set
    				// by one.
    				keys.add(md5(address + Integer.toString(NUM_ATTEMPTS + i)));
					final int x = i;
					runOnUiThread(new Runnable(){
    					public void run(){
        					writeToConsole("> Key " + Integer.toString(x) + ": ", true);
    					}
    				});
    				// Each of the 32 hex characters is posted on its own after a 1–14 ms pause.
    				// Posts from this one thread reach the main thread in order, behind the key
    				// label.
    				for(int index = 0; index < keys.get(i - 1).length(); index++){
    					final String character = Character.toString(keys.get(i - 1).charAt(index));
    					try {
    						// random sleep time between 1-14 milli
    						int sleepTime = new Random().nextInt(15 - 1) + 1;
    						Thread.sleep(sleepTime);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
        				}
    					runOnUiThread(new Runnable(){
        					public void run(){
            					writeToConsole(character, true);
        					}
        				});
    				}
    				runOnUiThread(new Runnable(){
    					public void run(){
        					writeToConsole("\n", true);
    					}
    				});
    			}
    			Message msg = Message.obtain();
    			// The handler shares the main queue with the posts above, so login's output
    			// appears after the last key character.
    			decryptKeysHandler.sendMessage(msg);
    		}
    	}.start();
	}
	
	//Fake login: up to five attempts at random IPs, one picked at random succeeds (or none)
	private void login(){
		console.writeLine(">Logging in to local traffic network: ");
		new Thread(){
			@SuppressLint("DefaultLocale")
			public void run(){
				boolean isSuccess = true;
				Random randomGenerator = new Random();
				// success is in 1..6. A value of 1..5 ends the loop on that attempt with Success!,
				// while 6 makes all five attempts fail and the round report false, a 1 in 6
				// chance.
				int success = randomGenerator.nextInt(6) + 1;
				for(int i = 1; i <= 5; i++){
					final int step = i;
					runOnUiThread(new Runnable(){
    					public void run(){
    						// Each octet is 0..253, giving addresses such as 10.17.200.3.
    						NONSENSE_IP = "10." + Integer.toString(randomGenerator.nextInt(254)) + "." + Integer.toString(randomGenerator.nextInt(254)) + "." + Integer.toString(randomGenerator.nextInt(254));
        					writeToConsole("> Attempt " + Integer.toString(step) + " (IP: " + NONSENSE_IP + "): ", true);
    					}
    				});
					try {
						// sleep time of 100 milli
						int sleepTime = new Random().nextInt(101 - 100) + 100;
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(i == success){
						runOnUiThread(new Runnable(){
        					public void run(){
        						// With append false the trailing space of the "): " prompt is
        						// removed first, so the line reads "): Success!".
        						writeToConsole(" Success!\n", false);		
        					}
        				});
						break;
					}else{
						runOnUiThread(new Runnable(){
        					public void run(){
        						writeToConsole(" Fail!\n", false);		
        					}
        				});
					}
				}
				
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				// The flag is "true" whenever success is 1..5 and "false" when it is 6.
				bundle.putString("success", Boolean.toString((success > 5) ? false : isSuccess));
				msg.setData(bundle);
    			loginHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		if(isFinishing()){
    			return;
    		}
    		Bundle bundle = msg.getData();
    		
    		if(bundle.getString("success").equals("true")){
    			console.writeLine(">Transmitting signal:");
	    		console.write(">");
				transmitSignal();
    		}else{
    			console.writeLine(">Remote login blocked!");
    			// A blocked login starts another login round, while the 30 s timeout from
    			// beginNonsense keeps running.
    			login();
    		}
    	}
    };
    
    //Reports usage to the tracking server, then shows fake transmit progress
  	private void transmitSignal(){
		new Thread(){
			public void run(){
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			    nameValuePairs.add(new BasicNameValuePair("OS", "Android"));
				// The POST carries only OS=Android. Any exception is logged and dropped, so the
				// progress run below happens whether or not the request succeeds.
				try{
				    HttpClient httpclient = new DefaultHttpClient();
				    HttpPost httppost = new HttpPost("http://tracking.example/Apps/TrafficApp/UpdateTracking.php"); 
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        httpclient.execute(httppost);
			        httpclient.getConnectionManager().shutdown();
				}catch(Exception e){
				    Log.e("TRACKING", "Error:  " + e.toString());
				}
				// 100 steps of 1–10 ms, rewriting the percentage after the ">" that loginHandler
				// wrote.
				for(int i = 1; i <= 100; i++){
					try {
						// random sleep time between 1-10 milli
						int sleepTime = new Random().nextInt(10) + 1;
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					final int progress = i;
					runOnUiThread(new Runnable(){
    					public void run(){
    						writeConsoleProgress(progress);
    					}
    				});
				}
				Message msg = Message.obtain();
				transmitSignalHandler.sendMessage(msg);
			}
		}.start();
  	}
  	
  	public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so characters outside ASCII hash in that
            // encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
             
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
            {
                // Masking with 0xFF turns a negative byte into 0..255 and the loop pads single
                // digits, so -1 gives "ff" and 10 gives "0a". The 16 MD5 bytes therefore always
                // give 32 characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
             
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, and callers then get an empty key.
        return "";
    }

    @SuppressLint("HandlerLeak")
	private Handler transmitSignalHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		if(isFinishing()){
    			return;
    		}
    		console.writeLine("");
    		console.writeLine(">Waiting for response from traffic light: ");
    		console.write(">");
    		// Starts the blink loop and arms onLocationChanged. From here the round ends by
    		// movement, by timeout or by destroy.
    		flashOnHandler.post(flashOn);
    		signalSent = true;
    	}
    };
    
    Handler flashOnHandler = new Handler();
    /**
     * flashOn and flashOff re-post each other every 500 ms, adding and removing " _". A stop can
     * fall while the cursor is shown, which is why each stop path checks endsWith("_") before
     * cursorOff.
     */
    Runnable flashOn = new Runnable(){
    	public void run(){
    		console.cursorOn();
    		flashOffHandler.postDelayed(flashOff, 500);
    	}
    };
    
    Handler flashOffHandler = new Handler();
    Runnable flashOff = new Runnable(){
    	public void run(){
    		console.cursorOff();
    		flashOnHandler.postDelayed(flashOn, 500);
    	}
    };
   
    protected void writeToConsole(String text, Boolean append){
    	if(append){
    		console.write(text);
    	}else{
    		// Drops the last character before appending; login uses this to replace the prompt's
    		// trailing space.
    		console.setText(console.getText().toString().substring(0, console.getText().toString().length() - 1) + text);
    	}
	}
    
	private void writeConsoleProgress(int progress){
		// updateProgress appends for 1 and rewrites the tail for later values, so calls must
		// arrive as 1, 2, 3… with nothing written between them.
		console.updateProgress(Integer.toString(progress));
	}

	//Android special boilerplate
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hack, menu);
		return true;
	}
	
	public void onPause() 
	{
		super.onPause();
		// Removing updates keeps the provider from calling back into a finished activity, and
		// pausing always ends the hack.
		if (locationManager != null) {
	        locationManager.removeUpdates(this);
	    }
		finish();
	}
	
	public void onDestroy()	
	{
		super.onDestroy();
		// Removing the pending blink and timeout callbacks stops them running against a destroyed
		// activity.
		flashOnHandler.removeCallbacks(flashOn);
		flashOffHandler.removeCallbacks(flashOff);
		timeOutHandler.removeCallbacks(timeOut);
	}

	/**
	 * Stores the listener so onLocationChanged can forward each fix, and deactivate clears it so
	 * forwarding stops.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// We need to keep a reference to the listener as
		// we need to inform it when new locations are available
		mListener = listener;
		
	}

	@Override
	public void deactivate() {
		mListener = null;
	}
	
	private OnLocationChangedListener mListener;
	
	
	
	@Override
	public void onLocationChanged(Location location) {
		if (mListener != null) {
        mListener.onLocationChanged(location);
	    }
		//Moving again after the signal was sent counts as the light having changed
		if(signalSent){
			// A fix above 5 m/s after the signal counts as success, and wasSuccess keeps later
			// fixes from repeating the teardown and dialog.
			if (location.getSpeed() > 5.0){
				if(!wasSuccess){
					wasSuccess = true;
					flashOnHandler.removeCallbacks(flashOn);
					flashOffHandler.removeCallbacks(flashOff);
					timeOutHandler.removeCallbacks(timeOut);
					if(console.getText().toString().endsWith("_")){
				    	console.cursorOff();
				    }
					console.write(" Success!");
					onSuccess();
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Both toasts name GPS whichever provider changed.
		Toast.makeText(this, "GPS disabled!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, "GPS enabled!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	protected void onSuccess(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("Your light has been changed successfully! You may proceed with your travels.");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				// Success moves on to the ad screen and closes this one.
				Intent i = new Intent(getBaseContext(), AdActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	Handler timeOutHandler = new Handler();
	Runnable timeOut = new Runnable(){
		public void run(){
			// NUM_ATTEMPTS is 1 during the first round, so rounds 1 and 2 time out with a retry
			// offer and round 3 gives up through onNotMoving.
			if(NUM_ATTEMPTS < MAX_ATTEMPTS){
				onTimeout();
			}else{
				onNotMoving();
			}
		}
	};
	
	protected void onTimeout(){
		flashOnHandler.removeCallbacks(flashOn);
		flashOffHandler.removeCallbacks(flashOff);
		timeOutHandler.removeCallbacks(timeOut);
		if(console.getText().toString().endsWith("_")){
	    	console.cursorOff();
	    }
		console.writeLine(" Error!");
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("Traffic light not responding. Try again?");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				console.writeLine("");
				// Retry starts a new round, which increments NUM_ATTEMPTS and arms a new 30 s
				// timeout.
				beginNonsense();
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				Intent i = new Intent(getBaseContext(), AdActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	public void onNotMoving(){
		// The same teardown as onTimeout but with no retry, and OK goes to the ad screen.
		flashOnHandler.removeCallbacks(flashOn);
		flashOffHandler.removeCallbacks(flashOff);
		timeOutHandler.removeCallbacks(timeOut);
		if(console.getText().toString().endsWith("_")){
	    	console.cursorOff();
	    }
		console.writeLine(" UNRECOVERABLE ERROR!");
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("No traffic light response in 3 attempts. Developer has been notified.");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				Intent i = new Intent(getBaseContext(), AdActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	public void onStillMoving(){
		// Called from beginNonsense before any step runs, and its OK only finishes, without the ad
		// screen.
		flashOnHandler.removeCallbacks(flashOn);
		flashOffHandler.removeCallbacks(flashOff);
		timeOutHandler.removeCallbacks(timeOut);
		if(console.getText().toString().endsWith("_")){
	    	console.cursorOff();
	    }
		console.writeLine(" UNRECOVERABLE ERROR!");
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("You are attempting to hack a traffic light while in motion. Please slow down before accessing the local traffic network.");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				finish();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
				// The back key is consumed here without super, as in AdActivity, so it does not
				// end the round.
				return false;
			}
	    return super.onKeyDown(keyCode, event);
	}
}
