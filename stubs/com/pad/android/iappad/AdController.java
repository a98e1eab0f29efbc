package com.pad.android.iappad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the app-wall ad SDK's controller, which is not served here. It shows and fetches no
 * ads; it only logs what it is asked for.
 */
public class AdController {

	public AdController(Activity activity, String appId) {
	}

	public void loadAd() {
		Log.i("AdController", "loadAd");
	}

	public void destroyAd() {
	}
}
