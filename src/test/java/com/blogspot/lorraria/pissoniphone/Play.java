package com.blogspot.lorraria.pissoniphone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android host's part: starts PissOniPhone, gives the taps of -Dtaps ("x,y,ms ...": a tap
 * at screen x, y, then ms of play) to the game view, prints the lines the game shows and saves the
 * screen to target/screen.png. Surefire's default pattern leaves it out; run it with -Dtest=Play.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

	@Test
	public void play() throws Exception {
		PissOniPhone activity = start().get();
		MyCanvas canvas = activity.findViewById(R.id.mycanvas);
		idle(1000);
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.isEmpty())
				continue;
			String[] t = tap.split(",");
			tap(canvas, Float.parseFloat(t[0]), Float.parseFloat(t[1]));
			idle(Long.parseLong(t[2]));
		}
		for (String line : lines(canvas))
			System.out.println(line);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Starts the activity. Robolectric's media player is told each sound lasts ten minutes: at each
	 * loop of the looping music it doubles its queued messages, so short sounds would fill memory.
	 */
	static ActivityController<PissOniPhone> start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		return Robolectric.buildActivity(PissOniPhone.class).setup();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Presses at x, y for 100 ms. */
	static void tap(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(100);
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	static List<String> lines(MyCanvas canvas) {
		List<String> lines = new ArrayList<String>();
		for (GameEngine.MessageObject m : new GameEngine.MessageObject[] {canvas.roomController.messageobject,
				canvas.roomController.messageobject2})
			for (GameEngine.Label label : m.labels)
				if (label != null)
					lines.add(label.text.trim());
		return lines;
	}
}
