/*
 * Hosts the game view full screen, loads the stored high score into it, loads an ad banner, and
 * saves the score when stopped. A Handler runs doTask once a second: each run opens a store
 * listing if the canvas flagged a banner tap, then schedules the next run, and onDestroy removes
 * the pending message. Pausing halts the canvas and its music, and resuming restarts them. Back or
 * home asks for confirmation; the first YES loads an app wall ad and a second YES in a row
 * finishes the activity.
 */
package com.blogspot.lorraria.pissoniphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.pad.android.iappad.AdController;

public class PissOniPhone extends Activity {

	int clickSound;
	ImageButton bHelp;
	KeyEvent globalKeyEvent;
    boolean isHelpCalledFromMenu = false;
    boolean isClickPlayed = false;
	LayoutInflater factory;

	TextView tHiScore;
	Intent webIntent;	
	AudioClip acClick;
	TimerHandler timerHandler = new TimerHandler();
	
	View mainview;
	View helpview;
	
	MyCanvas mycanvas;
	int exitCount = 0;
	int globalKeyCode = 0;
	SoundPool sp;

	private AdController appwallController;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        factory = LayoutInflater.from(this); 
		mainview = factory.inflate(R.layout.main, null);
		
		setContentView(mainview);
		mainview.setFocusable(true);
		mainview.setFocusableInTouchMode(true);
		mainview.requestFocus();
	    // Uses the same null-named preferences that saveHighScore writes, so the "hiscore" key
	    // carries over between runs.
	    SharedPreferences mPrefHiScore = getSharedPreferences((String) null, MODE_PRIVATE);
		((MyCanvas) findViewById(R.id.mycanvas)).hiscore = mPrefHiScore.getInt("hiscore", 0);
		
		AdRequest adrequest = new AdRequest();
		AdView adview = (AdView) findViewById(R.id.adView);
		adview.loadAd(adrequest);

		appwallController = new AdController( this, "YOUR_APP_ID" );
		
		// The pool allows up to 8 simultaneous streams on the music stream.
		sp = new SoundPool(8,AudioManager.STREAM_MUSIC,0);
		clickSound = sp.load(this, R.raw.click, 1);
		// Starts the one-second poll.
		doTask();	
	}
	
    @Override
    public void onDestroy(){
        appwallController.destroyAd();
        // Removing the pending message stops the poll from calling doTask after destruction.
        timerHandler.removeMessages(0);
        sp.release();
        super.onDestroy();
    }
    
    public void saveHighScore(){
		mycanvas = (MyCanvas) findViewById(R.id.mycanvas);
		if(mycanvas != null){
			int score = mycanvas.score;
			// Writes only when this run beat the high score loaded at startup.
			if(score > mycanvas.hiscore){
			    SharedPreferences mPrefHiScore = getSharedPreferences((String) null, MODE_PRIVATE);
			    SharedPreferences.Editor edHiScore = mPrefHiScore.edit();
			    edHiScore.putInt("hiscore", score);	    
			    edHiScore.commit();
			}
		}    	
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
	        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);  
	        
	        alertBuilder.setTitle("Confirmation");  
	        alertBuilder.setMessage("Are you sure you want to Quit?");  
	        MyDialogListener mDialogListener = new MyDialogListener();   
	         
	        alertBuilder.setPositiveButton("YES", mDialogListener);  
	        alertBuilder.setNegativeButton("NO", mDialogListener);  
	         
	        alertBuilder.create().show();			
		}
        return false;
    }
	
protected void onStop() {
		super.onStop();
		mycanvas = (MyCanvas) findViewById(R.id.mycanvas);
		if(mycanvas!=null){
			mycanvas.halt();
		}
		
		// Save high score when the activity is stopped
		saveHighScore();
     }
	
protected void onPause() {
	super.onPause();
	mycanvas = (MyCanvas) findViewById(R.id.mycanvas);
	try{
		if(mycanvas != null){
			mycanvas.pause();			
			// Stops the loop music and clears the timer flag; onResume reverses both.
			mycanvas.acLoopmusic.stop();
			mycanvas.isTimerStarted = false;
			onStop();
	    }
	}
	catch(Exception e){
	}
    
  }

@SuppressWarnings("deprecation")
protected void onResume() {
	super.onResume();
	// The click clip is created once and kept across resumes.
	if(acClick == null){
		acClick = new AudioClip(getBaseContext(), R.raw.click);
	}
	mycanvas = (MyCanvas) findViewById(R.id.mycanvas);
	if(mycanvas != null){
		mycanvas.resume();
		mycanvas.acLoopmusic.play();
		mycanvas.isTimerStarted = true;
		mainview.setFocusable(true);
		mainview.setFocusableInTouchMode(true);
	}
  }

private void doTask() {
	mycanvas = (MyCanvas) findViewById(R.id.mycanvas);
	// Start intent for other apps only if ad is touched
	if(mycanvas != null && mycanvas.isAdTouched){
		webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse("market://details?id=com.example.otherapp"));
		startActivity(webIntent);
		// Clearing the flag after opening means each flagged tap opens the listing only once.
		mycanvas.isAdTouched = false;
	}
	// Re-arms the poll, so TimerHandler calls doTask again after 1000 ms.
	timerHandler.sleep(1000);

}

    class TimerHandler extends Handler {
        public void handleMessage(Message msg) {
        	doTask();
        }
        
        public void sleep(long delay) {
        	// Removing pending messages first keeps at most one poll queued.
        	this.removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
    
    public class MyDialogListener implements DialogInterface.OnClickListener{    
        public void onClick(DialogInterface dialog, int which){  
      	  // BUTTON1 is the positive YES button. NO resets the count, so two YES answers in a row
      	  // are needed to quit.
      	  if(which == DialogInterface.BUTTON1){
	        	  exitCount++;
	        	  if(exitCount < 2){
	        		  appwallController.loadAd();
	        	  }
	        	  else{
	        		  finish();
		        	  onKeyDown(globalKeyCode, globalKeyEvent);	        		  
	        	  }
      	  }  
      	  else
      		  exitCount = 0;
        }  
}

}// end of PissOniPhone class
