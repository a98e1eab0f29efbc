package com.blogspot.lorraria.pissoniphone;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A sound or a piece of music from a raw resource, played by a MediaPlayer.
 */
public class AudioClip {

	MediaPlayer mPlayer;
	boolean isStopped = false;

	public AudioClip(Context context, int resId) {
		mPlayer = MediaPlayer.create(context, resId);
	}

	public void play() {
		try {
			// A stopped player has to be prepared again before it can start.
			if (isStopped)
				mPlayer.prepare();
			isStopped = false;
			mPlayer.start();
		} catch (IOException e) {
		}
	}

	public void stop() {
		mPlayer.stop();
		isStopped = true;
	}
}
