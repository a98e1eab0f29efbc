/*
 * Runs a small room-based game inside a custom View, all on the main thread. resume posts a
 * stepper that calls step and reposts itself 30 ms later. It also posts a ticker that, once
 * startGlobalTimer has been called, drives the current room's RoomTimer once a second. pause
 * removes both. Each step lets the RoomController act, then moves every object of the current
 * room, checks it against the edges and the other objects, routes the latest touch to the
 * controller and to objects under it, ages explosions and asks for a redraw. A RoomController must
 * exist and have a current room before resume, since step, tick, touch and draw all read
 * controller.currentRoom.
 */
package com.blogspot.lorraria.pissoniphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's small engine: rooms of game objects, stepped about every 30 ms on the main thread by
 * the view itself; a once-a-second room timer; touches handed to the objects under the finger;
 * sounds; and drawing of the current room.
 */
public class GameEngine extends View {

	// Steps in x and y of the movement types 1 to 10 (5 and 6 are not used): 1 left, 2 up,
	// 3 right, 4 down, 7 up-left, 8 up-right, 9 down-left, 10 down-right.
	static final int[] MOVE_X = {0, -1, 0, 1, 0, 0, 0, -1, 1, -1, 1};
	static final int[] MOVE_Y = {0, 0, -1, 0, 1, 0, 0, -1, -1, 1, 1};

	/**
	 * Room bounds for step's edge tests come from the display metrics, not the view's laid-out
	 * size, while onDraw stretches the background to getWidth() by getHeight().
	 */
	public int globalWidth;
	public int globalHeight;
	public int screenHeight;
	public int score = 0;
	public int hiscore = 0;
	public boolean isTimerStarted = false;
	public AudioClip acLoopmusic;

	RoomController controller;
	/**
	 * The pool plays up to 8 streams at once; the sample ids below stay 0 until their setter loads
	 * a resource.
	 */
	SoundPool soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	int explosionSound, explosionSound2, shootSound, mistakeSound, clickSound;
	boolean isPressed = false;
	float touchX, touchY;
	/**
	 * Counts calls to step; disableTouch compares it with lastDisableStep to tell whether its
	 * calls come on consecutive steps.
	 */
	int stepCount = 0;
	// disableTouch: the step of its last call, and the start and length of the current run
	int lastDisableStep = -2;
	long touchDisabledSince;
	int touchDisabledSecs;
	// x, y, radius, colour and steps left of each explosion on screen
	List<int[]> explosions = new ArrayList<int[]>();
	Paint paint = new Paint();

	/**
	 * Reposting after the work keeps steps about 30 ms apart plus step's own time; pause ends the
	 * chain by removing the one pending post.
	 */
	Runnable stepper = new Runnable() {
		public void run() {
			step();
			postDelayed(this, 30);
		}
	};
	/**
	 * Keeps reposting even before startGlobalTimer, so the first tick after that call comes within
	 * a second.
	 */
	Runnable ticker = new Runnable() {
		public void run() {
			if (isTimerStarted)
				tick();
			postDelayed(this, 1000);
		}
	};

	public GameEngine(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		globalWidth = metrics.widthPixels;
		globalHeight = metrics.heightPixels;
		screenHeight = metrics.heightPixels;
		paint.setTextSize(16);
	}

	public void pause() {
		removeCallbacks(stepper);
		removeCallbacks(ticker);
	}

	public void halt() {
		pause();
	}

	/**
	 * Each call starts one more chain of each runnable, so it is paired with an earlier pause;
	 * steps begin at once, ticks a second later.
	 */
	public void resume() {
		post(stepper);
		postDelayed(ticker, 1000);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		soundPool.release();
	}

	public void startGlobalTimer() {
		isTimerStarted = true;
	}

	// Runs the current room's started timer every secs ticks, while the room is running.
	void tick() {
		Room room = controller.currentRoom;
		RoomTimer timer = room.roomTimer;
		// The short-circuit leaves count unchanged unless the timer is started and the room
		// running; with secs 3, doTask runs on the 3rd, 6th and 9th qualifying tick, count going
		// back to 0 each time.
		if (timer != null && timer.isStarted && room.roomState == 2 && ++timer.count >= timer.secs) {
			timer.count = 0;
			timer.doTask();
		}
	}

	/**
	 * The controller acts first, then each object's onStep runs before it moves, so onStep can
	 * change moveX and moveY or destroy the object in the same step.
	 */
	void step() {
		stepCount++;
		controller.onStep();
		Room room = controller.currentRoom;
		// A snapshot is iterated because handlers may add objects, which start on the next step,
		// or destroy them; the isDestroyed checks skip objects removed earlier in this pass.
		List<GameObject> live = new ArrayList<GameObject>(room.objects);
		for (GameObject o : live) {
			if (o.isDestroyed)
				continue;
			o.onStep();
			if (o.isDestroyed)
				continue;
			o.x += o.moveX;
			o.y += o.moveY;
			// Wholly outside gets onOutsideRoom, partly over an edge gets onIntersectBoundary;
			// with width 320, a 40-wide object at x 300 intersects and at x 321 is outside.
			if (o.x + o.width < 0 || o.x > globalWidth || o.y + o.height < 0 || o.y > globalHeight)
				o.onOutsideRoom();
			else if (o.x < 0 || o.x + o.width > globalWidth || o.y < 0 || o.y + o.height > globalHeight)
				o.onIntersectBoundary();
			// Sides are compared strictly, so boxes that only share an edge do not collide; a pair
			// can be reported from both sides in one step unless a handler destroys one first.
			for (GameObject other : live) {
				if (other != o && !o.isDestroyed && !other.isDestroyed && o.x < other.x + other.width
						&& other.x < o.x + o.width && o.y < other.y + other.height && other.y < o.y + o.height) {
					o.objectCollided = other;
					o.onCollide();
				}
			}
		}
		// Touch stays off only if disableTouch ran on this very step and its time has not passed,
		// so holding touch off needs a call on every step, e.g. from the controller's onStep.
		boolean isTouchEnabled = lastDisableStep < stepCount
				|| SystemClock.uptimeMillis() >= touchDisabledSince + touchDisabledSecs * 1000L;
		// While the finger is down this fires on every step, not once per press; the hit test
		// includes the left and top edges and excludes the right and bottom.
		if (isPressed && isTouchEnabled) {
			controller.onTouch();
			for (GameObject o : live)
				if (!o.isDestroyed && touchX >= o.x && touchX < o.x + o.width && touchY >= o.y && touchY < o.y + o.height)
					o.onTouch();
		} else {
			controller.onNoTouch();
			for (GameObject o : live)
				if (!o.isDestroyed)
					o.onNoTouch();
		}
		// Walking backwards keeps a removal from skipping the next entry; slot 4 loses one each
		// step.
		for (int i = explosions.size() - 1; i >= 0; i--)
			if (--explosions.get(i)[4] <= 0)
				explosions.remove(i);
		invalidate();
	}

	/**
	 * Touches are ignored until secs seconds after the first step of an unbroken run of calls, one
	 * a step; the largest secs of the run counts.
	 */
	public void disableTouch(int secs) {
		// A gap of more than one step starts a new run and drops the old secs; calls on steps 10,
		// 11 and 12 with 1, 5 and 2 keep touch off until 5 s after step 10's call.
		if (lastDisableStep < stepCount - 1) {
			touchDisabledSince = SystemClock.uptimeMillis();
			touchDisabledSecs = 0;
		}
		touchDisabledSecs = Math.max(touchDisabledSecs, secs);
		lastDisableStep = stepCount;
	}

	/**
	 * The class must match exactly, so instances of subclasses of type are not counted.
	 */
	public int getInstanceCount(Class<?> type) {
		int count = 0;
		for (GameObject o : controller.currentRoom.objects)
			if (o.getClass() == type)
				count++;
		return count;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// ACTION_MOVE also counts as pressed; since step only samples this flag, a down and up
		// between two steps is never seen.
		isPressed = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		touchX = event.getX();
		touchY = event.getY();
		controller.currentRoom.touchedX = (int) touchX;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Room room = controller.currentRoom;
		// Each sprite is drawn into its object's width-by-height box, and a null frame takes the
		// whole bitmap.
		canvas.drawBitmap(room.background, null, new Rect(0, 0, getWidth(), getHeight()), null);
		for (GameObject o : room.objects)
			canvas.drawBitmap(o.sprite.bitmap, o.frame, new Rect(o.x, o.y, o.x + o.width, o.y + o.height), null);
		for (int[] e : explosions) {
			paint.setColor(e[3]);
			canvas.drawCircle(e[0], e[1], e[2], paint);
		}
		paint.setColor(Color.WHITE);
		for (MessageObject m : new MessageObject[] {controller.messageobject, controller.messageobject2})
			for (Label label : m.labels)
				if (label != null)
					canvas.drawText(label.text, label.x, label.y + 16, paint);
	}

	public void setLoopingMusic(int resId) {
		acLoopmusic = new AudioClip(getContext(), resId);
		acLoopmusic.mPlayer.setLooping(true);
	}

	public void setExplosionSound(int resId) {
		// load returns the id the play methods pass back; loading is asynchronous, so a play right
		// after it may be silent.
		explosionSound = soundPool.load(getContext(), resId, 1);
	}

	public void setExplosionSound2(int resId) {
		explosionSound2 = soundPool.load(getContext(), resId, 1);
	}

	public void setShootSound(int resId) {
		shootSound = soundPool.load(getContext(), resId, 1);
	}

	public void setMistakeSound(int resId) {
		mistakeSound = soundPool.load(getContext(), resId, 1);
	}

	public void setClickSound(int resId) {
		clickSound = soundPool.load(getContext(), resId, 1);
	}

	public void playExplosionSound() {
		// Full volume on both sides, priority 0, no loop, normal rate.
		soundPool.play(explosionSound, 1, 1, 0, 0, 1);
	}

	public void playExplosionSound2() {
		soundPool.play(explosionSound2, 1, 1, 0, 0, 1);
	}

	public void playShootSound() {
		soundPool.play(shootSound, 1, 1, 0, 0, 1);
	}

	public class Sprite {
		Bitmap bitmap;
		int width, height;

		public Sprite(Context context, int resId) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
	}

	/** A sheet of frames; an object made from it shows the frame that setSpriteTile picks. */
	public class SpriteTile extends Sprite {
		public SpriteTile(Context context, int resId) {
			super(context, resId);
		}
	}

	/** One line of text; y is its top. */
	public class Label {
		String text;
		int x, y;

		public Label(String text, int x, int y) {
			this.text = text;
			this.x = x;
			this.y = y;
		}
	}

	/** The lines of text that the controller shows, one Label a slot. */
	public class MessageObject {
		/**
		 * Eight slots, so show with a slot outside 0 to 7 throws; lines draw in slot order and
		 * empty slots are skipped.
		 */
		Label[] labels = new Label[8];

		public void show(int slot, String text, int x, int y) {
			labels[slot] = new Label(text, x, y);
		}

		public void clear() {
			Arrays.fill(labels, null);
		}
	}

	public class Room {
		Bitmap background;
		List<GameObject> objects = new ArrayList<GameObject>();
		public RoomTimer roomTimer;
		public int timeLeft;
		public int touchedX;
		// roomState: 1 not started, 2 running, 3 ended.
		// levelState: 0 before the first start, 2 playing, 1 passed, 3 failed.
		public int roomState = 1;
		public int levelState = 0;

		public Room(int backgroundResId, Context context) {
			background = BitmapFactory.decodeResource(context.getResources(), backgroundResId);
		}

		/**
		 * Position and room are set before onCreate so the object's onCreate can use them.
		 */
		public void add(GameObject obj, int x, int y) {
			obj.x = x;
			obj.y = y;
			obj.room = this;
			objects.add(obj);
			obj.onCreate();
		}

		public void addRoomTimer(RoomTimer timer) {
			roomTimer = timer;
		}

		/**
		 * roomTimer is left alone; tick runs it only after the timer's own start and while
		 * roomState is 2.
		 */
		public void start() {
			roomState = 2;
			levelState = 2;
			onStart();
		}

		/**
		 * stop and failed both end the room, which halts tick's timer; they differ only in
		 * levelState.
		 */
		public void stop() {
			roomState = 3;
			levelState = 1;
		}

		public void failed() {
			roomState = 3;
			levelState = 3;
		}

		public void onStart() {
		}
	}

	public class RoomTimer {
		int secs, count;
		boolean isStarted = false;

		public RoomTimer(int secs) {
			this.secs = secs;
		}

		/**
		 * Resetting count makes the next doTask come secs ticks after this call.
		 */
		public void start() {
			isStarted = true;
			count = 0;
		}

		public void doTask() {
		}
	}

	/**
	 * Inner class, so each object shares its engine's explosions list; x, y is the top-left and
	 * width by height the box used for edges, collisions, touches and drawing.
	 */
	public class GameObject {
		public int x, y, width, height;
		public Room room;
		public GameObject objectCollided;
		Sprite sprite;
		Rect frame;
		int moveX, moveY;
		boolean isDestroyed = false;

		public GameObject(Sprite sprite) {
			this.sprite = sprite;
			width = sprite.width;
			height = sprite.height;
		}

		public void onCreate() {
		}

		public void onStep() {
		}

		public void onTouch() {
		}

		public void onNoTouch() {
		}

		public void onCollide() {
		}

		public void onIntersectBoundary() {
		}

		public void onOutsideRoom() {
		}

		/**
		 * Type 10 at speed 2 gives moveX 2 and moveY 2; types 0, 5 and 6 stop the object, and a
		 * type below 0 or above 10 throws.
		 */
		public void setMovementType(int type, int speed) {
			moveX = MOVE_X[type] * speed;
			moveY = MOVE_Y[type] * speed;
		}

		public void reverseHorizontalDirection() {
			moveX = -moveX;
		}

		public void reverseVerticalDirection() {
			moveY = -moveY;
		}

		/** Shows frame (col, row) of a sprite tile, w by h, and takes that size. */
		public void setSpriteTile(int col, int row, int w, int h) {
			// Col 2, row 1 at 32 by 32 picks pixels 64 to 96 across and 32 to 64 down.
			frame = new Rect(col * w, row * h, col * w + w, row * h + h);
			width = w;
			height = h;
		}

		/**
		 * The list removal is immediate; the flag is what keeps step's snapshot from calling this
		 * object again.
		 */
		public void destroy(int n) {
			isDestroyed = true;
			room.objects.remove(this);
		}

		public void createObject(GameObject obj, int x, int y) {
			room.add(obj, x, y);
		}

		public void playYellowExplosion() {
			// Centre x, y, radius 15, yellow, for 5 steps.
			explosions.add(new int[] {x + width / 2, y + height / 2, 15, Color.YELLOW, 5});
		}

		// n sets how long the burst lasts, size its width.
		public void playExplosion(int n, int size) {
			// n 3 and size 40 draw a radius-20 orange circle for 12 steps.
			explosions.add(new int[] {x + width / 2, y + height / 2, size / 2, 0xFFFF8000, n * 4});
		}
	}

	public class RoomController {
		public Room currentRoom;
		public int currentRoomIndex;
		public MessageObject messageobject = new MessageObject();
		public MessageObject messageobject2 = new MessageObject();
		List<Room> rooms = new ArrayList<Room>();

		public RoomController() {
			// Registering here makes the newest controller the one the engine drives.
			controller = this;
		}

		public void addRoom(Room room) {
			rooms.add(room);
		}

		/**
		 * Throws IndexOutOfBoundsException past the last added room, so goNextRoom from the last
		 * room throws too.
		 */
		public void setStartRoom(int index) {
			currentRoomIndex = index;
			currentRoom = rooms.get(index);
		}

		public void goNextRoom() {
			setStartRoom(currentRoomIndex + 1);
		}

		public void onStep() {
		}

		public void onTouch() {
		}

		public void onNoTouch() {
		}
	}
}
