/*
 * Drives the game through PissOniPhone and its MyCanvas view under Robolectric, advancing the main
 * looper by hand so the 30 ms steps and one-second ticks run in simulated time. setUp starts a
 * fresh activity, seeds the canvas's random with 1 and idles 100 ms. Tests then tap through
 * Play.tap and read the shown text with Play.lines. Helpers walk the game's phases in order:
 * startLevel from the splash into level 1, endLevel to finish a level with a fixed coin toss. Each
 * test checks one behaviour: scrolling, spawning, bouncing, kills, level results, the banner, the
 * saved high score, pause and resume, the quit dialog and the ad link.
 */
package com.blogspot.lorraria.pissoniphone;

import static com.blogspot.lorraria.pissoniphone.Play.idle;
import static com.blogspot.lorraria.pissoniphone.Play.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PissOniPhoneTest {

	/**
	 * Tests call pause, stop, restart, resume and destroy on it to run the activity's lifecycle
	 * callbacks.
	 */
	ActivityController<PissOniPhone> controller;
	MyCanvas canvas;

	@Before
	public void setUp() {
		controller = Play.start();
		canvas = controller.get().findViewById(R.id.mycanvas);
		// A fixed seed makes spawn places and directions the same on every run.
		canvas.random = new Random(1);
		// Lets the first steps run so the splash text exists before a test reads it.
		idle(100);
	}

	// Taps below the gun's row, where no iPad goes.
	void tapAside() {
		tap(160, 440);
	}

	void tap(float x, float y) {
		Play.tap(canvas, x, y);
		// Each tap thus takes 150 ms of game time: 100 ms held, 50 ms after release.
		idle(50);
	}

	// From the splash, through the intro's one-second hold, into level 1.
	void startLevel() {
		tapAside();
		// Waiting 1100 ms outlasts the intro's one-second touch block, so the next tap starts the
		// level.
		idle(1100);
		tapAside();
	}

	// Ends the running level after secs more seconds, the banner's coin toss giving coin, and
	// waits out the one-second hold that follows.
	void endLevel(int secs, int coin) {
		// The returned Random gives coin for every nextInt whatever the bound; timeLeft is set
		// directly to skip most of the countdown, and the extra 1100 ms covers the last tick and
		// the hold.
		canvas.random = always(coin);
		canvas.room1.timeLeft = secs;
		idle(secs * 1000 + 1100);
	}

	static Random always(final int value) {
		return new Random() {
			@Override
			public int nextInt(int bound) {
				return value;
			}
		};
	}

	List<MyCanvas.iPad> ipads() {
		List<MyCanvas.iPad> ipads = new ArrayList<MyCanvas.iPad>();
		for (GameEngine.GameObject o : canvas.room1.objects)
			if (o instanceof MyCanvas.iPad)
				ipads.add((MyCanvas.iPad) o);
		return ipads;
	}

	void tapOn(GameEngine.GameObject o) {
		tap(o.x + o.width / 2, o.y + o.height / 2);
	}

	// The x and y that an object moves in one step.
	int[] stepOf(GameEngine.GameObject o) {
		// Any 30 ms window holds exactly one step of the 30 ms chain, so the difference is one
		// step's move.
		int x = o.x, y = o.y;
		idle(30);
		return new int[] {o.x - x, o.y - y};
	}

	@Test
	public void startShowsTheGameViewAndTheAdView() {
		assertTrue(canvas != null);
		assertTrue(controller.get().findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void splashTextScrollsLeftAndWrapsWhileTheMusicLoops() {
		// lines trims each label, so padding around the scrolling text does not matter.
		assertEquals(Arrays.asList("TOUCH SCREEN TO START"), lines(canvas));
		int x = canvas.roomController.messageobject.labels[0].x;
		idle(300);
		assertTrue(canvas.roomController.messageobject.labels[0].x < x);
		idle(7000);
		// By 7.3 s the label has wrapped round, so its x lies right of where it began.
		assertTrue(canvas.roomController.messageobject.labels[0].x > x);
		assertTrue(canvas.acLoopmusic.mPlayer.isLooping());
		assertTrue(canvas.acLoopmusic.mPlayer.isPlaying());
	}

	@Test
	public void splashTouchShowsTheIntroWhichIgnoresTouchesForASecond() {
		tapAside();
		assertEquals(Arrays.asList("PISS ON ALL IPHONES", "BEFORE TIME", "RUNS OUT", "TOUCH SCREEN TO", "CONTINUE"),
				lines(canvas));
		// This tap falls inside the intro's one-second block, so the room stays at roomState 1.
		tapAside();
		assertEquals(1, canvas.room1.roomState);
		idle(1000);
		tapAside();
		assertEquals(2, canvas.room1.roomState);
	}

	@Test
	public void levelOneCountsDownAndSpawnsAMovingIpadEachSecond() {
		startLevel();
		assertEquals(Arrays.asList("KILLED 0", "30 S", "LEVEL 1"), lines(canvas));
		while (ipads().isEmpty())
			idle(30);
		MyCanvas.iPad ipad = ipads().get(0);
		// Spawns lie in the upper half; the 2 allows one step of drift at level 1's speed.
		assertTrue(ipad.y <= canvas.globalHeight / 2 + 2);
		int[] step = stepOf(ipad);
		// Level 1 moves 2 px a step, so each axis changes by -2, 0 or 2 and at least one changes.
		assertTrue(Arrays.asList(-2, 0, 2).contains(step[0]) && Arrays.asList(-2, 0, 2).contains(step[1]));
		assertTrue(step[0] != 0 || step[1] != 0);
		idle(3000);
		// About one second waiting for the first iPad plus three more gives four iPads and 26 s
		// left.
		assertEquals(4, ipads().size());
		assertEquals("26 S", lines(canvas).get(1));
	}

	@Test
	public void ipadsBounceOffTheEdgesAndTurnBackBelowMidScreen() {
		startLevel();
		MyCanvas.iPad ipad = canvas.new iPad(canvas.sprIpad);
		// Type 9 goes down-left at 2 px a step from x 1 just above mid-screen, so within five
		// steps it must turn at both the left edge and the mid-screen line.
		ipad.setMovementType(9, 2);
		canvas.room1.add(ipad, 1, canvas.globalHeight / 2 - 1);
		idle(30 * 5);
		assertTrue(ipad.x > 1);
		assertTrue(ipad.y < canvas.globalHeight / 2 - 1);
	}

	@Test
	public void touchingAnIpadKillsItOnceWithAnExplosionAndItsSound() {
		startLevel();
		idle(1000);
		MyCanvas.iPad ipad = ipads().get(0);
		tapOn(ipad);
		assertFalse(canvas.room1.objects.contains(ipad));
		assertEquals("KILLED 1", lines(canvas).get(0));
		assertFalse(canvas.explosions.isEmpty());
		assertTrue(shadowOf(canvas.soundPool).wasResourcePlayed(R.raw.squished));
	}

	@Test
	public void theGunFollowsTheFingerAndEachReleaseFiresOneBulletThatKills() {
		startLevel();
		MyCanvas.iPad ipad = canvas.new iPad(canvas.sprIpad);
		canvas.room1.add(ipad, 30, 100);
		shadowOf(canvas.soundPool).clearPlayed();
		// A tap near the bottom centres the gun on x 60, and its release fires once.
		tap(60, canvas.screenHeight - 140);
		assertEquals(60 - canvas.gun.width / 2, canvas.gun.x);
		assertEquals(1, canvas.getInstanceCount(MyCanvas.Bullet.class));
		assertEquals(1, shadowOf(canvas.soundPool).getResourcePlaybacks(R.raw.gunshot).size());
		GameEngine.GameObject bullet = canvas.room1.objects.get(canvas.room1.objects.size() - 1);
		int[] step = stepOf(bullet);
		assertEquals(0, step[0]);
		// Bullets go straight up 20 px a step.
		assertEquals(-20, step[1]);
		idle(300);
		assertFalse(canvas.room1.objects.contains(ipad));
		assertEquals(1, canvas.numIpadsKilled);
		idle(500);
		assertEquals(0, canvas.getInstanceCount(MyCanvas.Bullet.class));
	}

	@Test
	public void aLevelPassesWithThreeMissedAndFailsWithFour() {
		startLevel();
		// Coin 1 keeps the banner away; three missed passes the level and four fail it.
		endLevel(3, 1);
		assertEquals(Arrays.asList("WELL DONE", "TOUCH SCREEN", "TO CONTINUE"), lines(canvas));
		// Either result clears the gun and every iPad from the room.
		assertEquals(0, canvas.getInstanceCount(MyCanvas.Gun.class) + ipads().size());
		tapAside();
		endLevel(4, 1);
		assertEquals(Arrays.asList("MISSION FAILED", "KILLED 0", "MISSED 4", "TOUCH SCREEN", "TO RETRY"), lines(canvas));
		assertEquals(0, canvas.getInstanceCount(MyCanvas.Gun.class) + ipads().size());
	}

	@Test
	public void aTouchRetriesAFailedLevelOnlyAfterFiveSeconds() {
		startLevel();
		endLevel(4, 1);
		// This tap comes before five seconds have passed since the failure, so levelState stays 3.
		tapAside();
		assertEquals(3, canvas.room1.levelState);
		idle(4000);
		tapAside();
		assertEquals(Arrays.asList("KILLED 0", "30 S", "LEVEL 1"), lines(canvas));
		assertEquals(0, canvas.numTotalIpads);
	}

	@Test
	public void passedLevelsGoOnFasterUpToLevelTenWhichReplays() {
		startLevel();
		endLevel(1, 1);
		tapAside();
		assertEquals("LEVEL 2", lines(canvas).get(2));
		while (ipads().isEmpty())
			idle(30);
		int[] step = stepOf(ipads().get(0));
		assertEquals(3, Math.max(Math.abs(step[0]), Math.abs(step[1])));
		// Setting the field jumps ahead, so the next pass reaches level 10.
		canvas.room1.level = 10;
		endLevel(1, 1);
		tapAside();
		assertEquals("LEVEL 10", lines(canvas).get(2));
		endLevel(1, 1);
		assertEquals("WELL DONE! ALL", lines(canvas).get(0));
		tapAside();
		// After every level is done, a touch replays level 10.
		assertEquals("LEVEL 10", lines(canvas).get(2));
	}

	@Test
	public void theBannerHoldsTheGameUntilTappedFourTimesOrClosed() {
		startLevel();
		// Coin 0 brings up the banner instead of the result lines.
		endLevel(1, 0);
		MyCanvas.BannerEliteForce banner = canvas.bannerEliteForce;
		assertEquals(canvas.globalHeight / 2 - 180, banner.y);
		assertEquals(banner.y, canvas.buttonClose.y);
		assertFalse(lines(canvas).contains("WELL DONE"));
		tapOn(banner);
		idle(2000);
		assertEquals("30 S", lines(canvas).get(1));
		// One tap came earlier, so three more make four, set isAdTouched and move the banner below
		// the screen.
		for (int i = 0; i < 3; i++)
			tapOn(banner);
		assertTrue(canvas.isAdTouched);
		assertEquals(canvas.globalHeight, banner.y);

		endLevel(1, 0);
		assertEquals(canvas.globalHeight / 2 - 180, banner.y);
		// Closing moves the banner off without an ad touch, and play goes on, so the clock runs.
		tapOn(canvas.buttonClose);
		assertEquals(canvas.globalHeight, banner.y);
		idle(1000);
		assertTrue(canvas.room1.timeLeft < 30);
	}

	@Test
	public void pauseOrStopSavesABetterScoreAsTheHighScore() {
		startLevel();
		idle(2000);
		// Two kills after two seconds make a score of 2, which pause must save.
		tapOn(ipads().get(0));
		tapOn(ipads().get(0));
		controller.pause();
		SharedPreferences prefs = controller.get().getSharedPreferences((String) null, Context.MODE_PRIVATE);
		assertEquals(2, prefs.getInt("hiscore", 0));
		controller.stop().destroy();

		// A fresh activity reads the saved high score back.
		setUp();
		assertEquals(2, canvas.hiscore);
		startLevel();
		idle(1000);
		tapOn(ipads().get(0));
		// One kill is below the saved 2, so the stored value stays.
		controller.pause().stop();
		assertEquals(2, prefs.getInt("hiscore", 0));
	}

	@Test
	public void pauseStopsTheLoopTheClockAndTheMusicUntilResume() {
		startLevel();
		controller.pause();
		int timeLeft = canvas.room1.timeLeft;
		int steps = canvas.stepCount;
		// Three paused seconds change neither the clock nor the step count.
		idle(3000);
		assertEquals(timeLeft, canvas.room1.timeLeft);
		assertEquals(steps, canvas.stepCount);
		assertFalse(canvas.acLoopmusic.mPlayer.isPlaying());
		controller.stop().restart().resume();
		idle(2000);
		assertTrue(canvas.room1.timeLeft < timeLeft);
		assertTrue(canvas.stepCount > steps);
		assertTrue(canvas.acLoopmusic.mPlayer.isPlaying());

		// Partly covered: paused, then resumed with no stop between.
		controller.pause().resume();
		steps = canvas.stepCount;
		idle(300);
		// Resume steps at once and then every 30 ms, so 0, 30 and so on up to 300 make 11 steps.
		assertEquals(steps + 11, canvas.stepCount);
		assertTrue(canvas.acLoopmusic.mPlayer.isPlaying());
	}

	// Presses Back, then the quit dialog's YES (positive) or NO.
	void answerBack(int button) {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to Quit?", shadowOf(dialog).getMessage());
		assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("NO", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(button).performClick();
		idle(10);
	}

	@Test
	public void backAsksToQuitAndOnlyASecondYesInARowFinishes() {
		// The first YES does not finish but asks for an ad once; NO breaks the run, and only two
		// YES answers in a row finish.
		answerBack(DialogInterface.BUTTON_POSITIVE);
		assertFalse(controller.get().isFinishing());
		assertEquals(1, ShadowLog.getLogsForTag("AdController").size());
		answerBack(DialogInterface.BUTTON_NEGATIVE);
		answerBack(DialogInterface.BUTTON_POSITIVE);
		assertFalse(controller.get().isFinishing());
		answerBack(DialogInterface.BUTTON_POSITIVE);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aTouchedAdOpensTheStorePageWithinASecond() {
		idle(2000);
		// With no ad touch, no activity is started.
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
		canvas.isAdTouched = true;
		// Within a second of the touch the store page opens and the flag is cleared.
		idle(1000);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.otherapp", intent.getDataString());
		assertFalse(canvas.isAdTouched);
		controller.pause().stop().destroy();
		// After destroy, no timer message stays queued on the activity's handler.
		assertFalse(controller.get().timerHandler.hasMessages(0));
	}
}
