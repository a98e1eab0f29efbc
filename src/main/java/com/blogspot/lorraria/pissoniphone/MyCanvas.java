/*
 * Builds a touch shooter on GameEngine. The constructor loads sounds and sprites, starts the
 * global timer, and sets up a splash room and a play room. The play room is driven by Room1Timer,
 * which runs doTask once per period. Each run, unless the banner is showing, counts down timeLeft,
 * restores the gun if none exists, and spawns one iPad with a random movement type and a
 * level-based speed while 50 or fewer exist. The gun fires a bullet on touch release, and iPads
 * and bullets destroy themselves on a hit, on leaving the room, or when the level ends.
 * MyRoomController reads roomState and levelState each step to draw messages, decides failure when
 * time runs out, and on touch retries, starts or advances the level.
 */
package com.blogspot.lorraria.pissoniphone;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Random;

public class MyCanvas extends GameEngine {
	
	Sprite sprIpad;
	Sprite sprGun;
	Sprite sprBullet;
	SpriteTile sprTileFonts;
	Sprite sprBannerEliteForce;
	Sprite sprButtonClose;
	Gun gun;
	Room0 room0;
	Room1 room1;

	BannerEliteForce bannerEliteForce;
	ButtonClose buttonClose;	
	/**
	 * These counters are reset on retry and on advancing a level. Their difference is the number
	 * of iPads missed, which decides failure when time runs out and is shown on the failure
	 * screen.
	 */
	int numIpadsKilled = 0;
	int numTotalIpads = 0;
	Random random = new Random();

	GameEngine.Label labSplashMessage1;
	GameEngine.Label labSplashMessage2;
	GameEngine.Label labSplashMessage3;
	GameEngine.Label labSplashMessage4;
	GameEngine.Label labGlobalSecs;
	GameEngine.Sprite sprTime;
	Room1Timer room1Timer;
	MyRoomController roomController;
	/**
	 * Set after more than three taps on the banner and cleared by the close button. The activity's
	 * one-second poll reads it to open the store listing and then clears it.
	 */
	public boolean isAdTouched = false;
	Context mContext;

	public MyCanvas(Context context, AttributeSet attributeset) { 
		
		super(context, attributeset);
		mContext = context;
			
		setLoopingMusic(R.raw.latin9);
		setExplosionSound(R.raw.squished);
		setExplosionSound2(R.raw.explosion);
		setShootSound(R.raw.gunshot);
		setMistakeSound(R.raw.comicalswirl);
		setClickSound(R.raw.click);
		
        startGlobalTimer();
		sprIpad = new Sprite(context, R.drawable.ipad);
		sprGun = new Sprite(context, R.drawable.gun);
		sprBullet = new Sprite(context, R.drawable.bullet);	
		gun = new Gun(sprGun);
		sprTileFonts = new SpriteTile(context, R.drawable.fonts_white);
		sprBannerEliteForce = new Sprite(context, R.drawable.banner_iphone_killer_3d);
		sprButtonClose = new Sprite(context, R.drawable.button_close);
		// The argument is passed to RoomTimer as its secs value. doTask decrements timeLeft once
		// per run, so the seconds shown on screen follow that period.
		room1Timer = new Room1Timer(1);
		room0 = new Room0(R.drawable.splashscreen, context);
		room1 = new Room1(R.drawable.background, context);
		// The gun is placed at x 10000, off screen, but its onStep re-centres x on the last touch
		// every step, so only its y matters here.
		room1.add(gun, 10000, screenHeight-150);
		room1.addRoomTimer(room1Timer);
		// The timer is started here at construction, and ButtonClose starts it again whenever the
		// banner is closed.
		room1.roomTimer.start();

		initEliteForceBanner();
		roomController = new MyRoomController();
		roomController.addRoom(room0);
		roomController.addRoom(room1);
		// Play begins in the splash room at index 0, and MyRoomController.onTouch moves on to
		// room1.
		roomController.setStartRoom(0);

	} // end of constructor
	
	class Room0 extends Room {
		public Room0(int background, Context context) {
			super(background, context);
		}
	}
	
	class Room1Timer extends RoomTimer {
		public Room1Timer(int secs) {
			super(secs);
		}
		int widthX = globalWidth - 50;
		
		/**
		 * Does nothing while the banner is showing, so the countdown and spawning pause until the
		 * close button hides it.
		 */
		public void doTask() {
			if(!bannerEliteForce.isAdShowing){
	            // Recreates the gun after it was destroyed at the end of a level, so the next
	            // attempt has one.
	            if(getInstanceCount(Gun.class) <= 0){
	        		gun = new Gun(sprGun);
	        		room1.add(gun, 10000, screenHeight-150);
	            }
	            
				room1.timeLeft--;
				int numIpads = getInstanceCount(iPad.class);
				// Spawning stops once more than 50 iPads are alive and resumes as they are
				// destroyed.
				if(numIpads <= 50){
					int speed;
					// The switch below maps picks 0 to 7 onto movement types 1, 2, 3, 4, 7, 8, 9
					// and 10, each with equal chance; for example, a pick of 4 yields type 9.
					int movementtype = random.nextInt(8);
					// map the random pick to a movement type
					switch(movementtype){
					case 0:
						movementtype = 3;
						break;
					case 1:
						movementtype = 2;
						break;
					case 2:
						movementtype = 4;
						break;
					case 3:
						movementtype = 1;
						break;
					case 4:
						movementtype = 9;
						break;
					case 5:
						movementtype = 10;
						break;
					case 6:
						movementtype = 8;
						break;
					case 7:
						movementtype = 7;
						break;
					}
										
					// Speed is the level plus one for levels 1 to 10, so level 3 gives 4; any
					// other level gives 12. The controller keeps level within 1 to 10.
					switch(room1.level){
					case 1:
						speed = 2;
						break;
					case 2:
						speed = 3;
						break;
					case 3:
						speed = 4;
						break;
					case 4:
						speed = 5;
						break;
					case 5:
						speed = 6;
						break;						
					case 6:
						speed = 7;
						break;
					case 7:
						speed = 8;
						break;
					case 8:
						speed = 9;
						break;
					case 9:
						speed = 10;
						break;
					case 10:
						speed = 11;
						break;
					default:
						speed = 12;
						break;
						
					}
					
		    		iPad ipad = new iPad(sprIpad);
		    		ipad.setMovementType(movementtype, speed);
		    		// The spawn x stays at least 80 pixels short of the right edge and y stays in
		    		// the upper half. nextInt throws unless globalWidth is above 80 and
		    		// globalHeight is at least 2.
		    		room1.add(ipad, random.nextInt(globalWidth - 80), random.nextInt(globalHeight / 2));
		    		// Each iPad is counted at spawn, so any that is not killed counts as missed,
		    		// including ones still alive when time runs out.
		    		numTotalIpads++;
				}		
			}
		} // end of method doTask()
	} // end of inner-class Room1Timer
	
	class Room1 extends Room {

		/**
		 * Level runs from 1 to 10. MyRoomController.onTouch raises it after a completed level, and
		 * the spawner reads it to pick speed.
		 */
		public int level = 1;
		public int speed = 2;
		
		public Room1(int background, Context context) {
			super(background, context);
			timeLeft = 30;
		}
		
		public void onStart() {
				// Every start resets the countdown to 30; the controller also sets 30 before it
				// restarts the room.
				timeLeft = 30;	
		}

	} // end of inner-class Room1
	
	class Gun extends GameObject {
		/**
		 * Fires once per touch: onTouch arms the gun and onNoTouch fires and disarms it, so
		 * holding a touch does not repeat fire. It starts armed.
		 */
		public boolean canTouch = true;

		public Gun(Sprite sprite) {
			super(sprite);
		}

		public void onTouch(){
			canTouch = true;
		}

		@Override
		public void onNoTouch(){
			if(canTouch){
				// The bullet starts 5 pixels right of and 40 pixels above the gun's position.
				createObject(new Bullet(sprBullet), x+5, y-40);
				playShootSound();
				canTouch = false;
			}
		}
		
		public void onStep() {
			// Follows the touch horizontally, centred on it; a touchedX of 200 with a width of 60
			// puts x at 170.
			x = room.touchedX - (width/2);
			// room.levelState = 3 -> level failed
			// room.levelState = 1 -> level completed
			if(room1.levelState == 3  || room1.levelState == 1){
				// Destroyed when the level ends; Room1Timer recreates it when none exists.
				destroy(1);
			} 
		}

	} // end of inner-class Gun
	
	
	class iPad extends GameObject {

		boolean isKilled = false;

		public iPad(Sprite sprite) {
			super(sprite);
		}

	    public void onCollide(){
	        // Only bullets kill by collision, and the exact class is compared, so a subclass of
	        // Bullet would not count.
	        if(objectCollided.getClass() == Bullet.class){
	            numIpadsKilled++;
	            score++;
	            playExplosionSound2();
	            playYellowExplosion();
	            playExplosion(3,100);
	            destroy(1);
	        }
	    }

		@Override
		public void onIntersectBoundary() {
			// Bounces off the screen edges by reversing the direction on the axis that crossed.
			if (x < 0 || (x + width) > globalWidth)
				reverseHorizontalDirection();
			if (y < 0 || (y + height) > globalHeight)
				reverseVerticalDirection();
		}

		public void onStep() {
			// Also turns back at the middle line, which keeps iPads in the upper half.
			if(y > globalHeight/2)
				reverseVerticalDirection();
			if(room1.levelState == 3  || room1.levelState == 1){
				destroy(1);
			}
		}
		
		public void onOutsideRoom() {
			destroy(1);
		}
		
		public void onTouch(){
			// isKilled stops a second touch from counting the same iPad twice before destruction
			// takes effect.
			if(!isKilled){
				isKilled = true;
				destroy(1);
				playExplosionSound();
				playExplosion(3,100);
				numIpadsKilled++;
				score++;
			}
		}

	}// end of inner-class iPad
	
	private void initEliteForceBanner(){
		// Create the banner and its close button, placed below the screen

		bannerEliteForce = new BannerEliteForce(sprBannerEliteForce);
		buttonClose = new ButtonClose(sprButtonClose);
		
		// The banner and the button start at y = globalHeight, just below the screen; showBanner
		// moves both up, and hideBanner moves them back down.
		room1.add(bannerEliteForce, (globalWidth/2)-120, globalHeight);
		room1.add(buttonClose, bannerEliteForce.x + 160, globalHeight);		
	}
	
	class BannerEliteForce extends GameObject {
		
		boolean canTouch = false;
		/**
		 * isAdShowing pauses Room1Timer and suppresses the end-of-level messages. isBannerSet
		 * limits the 50% draw to once per level end, until a retry or continue clears it.
		 */
		public boolean isAdShowing = false;
		public boolean isBannerSet = false;
		public int touchCount = 0;
		
		public BannerEliteForce(Sprite _sprite){
			super(_sprite);
		}
		
		public void showBanner(){
			y = globalHeight/2-180;
			buttonClose.y = y;
		}
		
		public void hideBanner(){
			y = globalHeight;
			buttonClose.y = globalHeight;
			isAdShowing = false;				
		}

		public void onTouch(){
			canTouch = true;
		}
		
		// after more than three taps the ad is flagged as touched and the banner is hidden
		@Override
		public void onNoTouch(){
			if(canTouch){
				canTouch = false;
				touchCount++;
				if(touchCount > 3){
					touchCount = 0;
					isAdTouched = true;
					hideBanner();
					buttonClose.y = globalHeight;
				}
			}
		}
	}
	
	class ButtonClose extends GameObject {
		
		public boolean canTouch = false;
		
		public ButtonClose(Sprite _sprite){
			super(_sprite);
		}
		
		public void onTouch(){
			canTouch = true;
			// Touching close clears any pending ad tap, so the activity's poll does not open the
			// store listing.
			isAdTouched = false;
		}
		
		@Override
		public void onNoTouch(){
			if(canTouch){
				canTouch = false;
				isAdTouched = false;
				bannerEliteForce.hideBanner();			
		        // Resumes the countdown and spawning that doTask skipped while the banner showed.
		        roomController.currentRoom.roomTimer.start();
			}					
		}
	}
	
	class MyRoomController extends RoomController {
		
		public boolean isLevel1Completed = false;
		boolean isMsgCleared = false;
		boolean isAllLevelCompleted = false;
		int splashTextX = 100;
		public boolean canTouch = true;

		public void onStep(){
			// Waits until both message objects exist, because every later step uses them.
			if(messageobject == null || messageobject2 == null)
				return;

			// The one-shot guard in onTouch is re-armed on every step as well as on release.
			if(!canTouch){
				canTouch = true;
			}
			
			if(currentRoom != null ){		
				if(currentRoomIndex == 0){
					messageobject2.clear();
					messageobject.clear();
					if(messageobject != null){
						messageobject.show(0, "TOUCH SCREEN TO START", splashTextX, globalHeight - 80);
					}
					// Scrolls the start prompt left 2 pixels per step; once it passes -320 it
					// wraps to the right edge.
					splashTextX -=2;
					if(splashTextX < -320){
						splashTextX = globalWidth;
					}
				}
				// roomState 2 is treated as play in progress, so the screen shows kills, time left
				// and level.
				if(currentRoom.roomState == 2){
					messageobject2.clear();	
					messageobject.clear();
					messageobject.show(0, "KILLED "+numIpadsKilled, 5, 5);
					messageobject.show(1, currentRoom.timeLeft +" S", globalWidth-80, 5);
					messageobject.show(2, "LEVEL "+room1.level, 5, 30);
				}
				if(currentRoom.levelState == 3){
		            if(!bannerEliteForce.isBannerSet){
		            	bannerEliteForce.isBannerSet = true;
		            	// 50% chance that the banner will be shown
		            	int i = random.nextInt(2);
		            	if(i == 0){
		    				bannerEliteForce.showBanner();
		    				bannerEliteForce.isAdShowing = true;
		            	}
		            }
					if(!bannerEliteForce.isAdShowing){
						messageobject.clear();
						messageobject2.clear();
						messageobject2.show(0, "MISSION FAILED ", 60, 100);
						messageobject2.show(1, "KILLED "+numIpadsKilled, 60, 120);
						messageobject2.show(2, "MISSED "+(numTotalIpads - numIpadsKilled), 60, 140);
						messageobject2.show(3, "TOUCH SCREEN ", 60, 160);
						messageobject2.show(4, "TO RETRY ", 60, 180);
					}
					disableTouch(5);
				}
				// room.state = 1 means game started or game not running
				if(currentRoom.roomState == 1  && currentRoomIndex == 1){
					messageobject.clear();
					messageobject2.clear();
					messageobject2.show(0, "PISS ON ALL IPHONES", 5, 100);
					messageobject2.show(1, "BEFORE TIME", 5, 120);	
					messageobject2.show(2, "RUNS OUT", 5, 140);
					messageobject2.show(3, "TOUCH SCREEN TO", 5, 160);
					messageobject2.show(4, "CONTINUE", 5, 180);
					disableTouch(1);
				}
				// level2.state = 1 means game won / completed
				if(currentRoom.levelState == 1  && currentRoomIndex == 1 && isAllLevelCompleted == true){
					messageobject.clear();
					messageobject2.clear();
					messageobject2.show(0, "WELL DONE! ALL", 20, 100);
					messageobject2.show(1, "LEVELS COMPLETED", 20, 120);
					messageobject2.show(2, "MORE COMING SOON", 20, 140);
					messageobject2.show(3, "TOUCH TO REPLAY", 20, 160);
					disableTouch(1);
				}
				// level2.state = 1 means game won / completed
				else if(currentRoom.levelState == 1  && currentRoomIndex == 1){
		            if(!bannerEliteForce.isBannerSet){
		            	bannerEliteForce.isBannerSet = true;
		            	// 50% chance that the banner will be shown
		            	int i = random.nextInt(2);
		            	if(i == 0){
		    				bannerEliteForce.showBanner();
		    				bannerEliteForce.isAdShowing = true;
		            	}
		            }
					if(!bannerEliteForce.isAdShowing){
						messageobject.clear();
						messageobject2.clear();
						messageobject2.show(0, "WELL DONE ", 20, 160);
						messageobject2.show(1, "TOUCH SCREEN ", 20, 180);
						messageobject2.show(2, "TO CONTINUE", 20, 200);
					}
					disableTouch(1);
				}
			}
			// Ends the level when the countdown reaches zero. For example, 20 spawned and 16
			// killed leaves 4 missed, so the room fails; 3 or fewer missed stops it instead.
			if(currentRoom.levelState == 2 && currentRoom.timeLeft <=0){
				// the level fails only when more than three iPads were missed
				if((numTotalIpads - numIpadsKilled) > 3)
					currentRoom.failed();
				else
					currentRoom.stop();
				disableTouch(1);
			}
		}

		public void onTouch(){
			if(canTouch){
				canTouch = false;
				if(currentRoomIndex == 0){
					currentRoom.stop();
					goNextRoom();
				}
				else{
					//* Level mission failed retry
					if(currentRoom.levelState == 3){ 
						// Clearing isBannerSet lets the next level end draw the banner again.
						bannerEliteForce.isBannerSet = false;
						currentRoom.start();
						currentRoom.timeLeft = 30;
						numTotalIpads = 0;
						numIpadsKilled = 0;
					}
					//* Start the level from the intro message
					else if(currentRoom.roomState == 1 && currentRoomIndex == 1){
						currentRoom.start();
					}
				   //* Level completed / continue to next level
					else if(currentRoom.roomState == 3  && currentRoomIndex == 1){
						bannerEliteForce.isBannerSet = false;
						currentRoom.timeLeft = 30;
						numTotalIpads = 0;
						numIpadsKilled = 0;
						// After level 10 is completed, a touch keeps level at 10 and sets
						// isAllLevelCompleted. When that level is completed again, the all-levels
						// message shows instead of the continue screen.
						room1.level++;
						if(room1.level > 10){
							room1.level = 10;
							isAllLevelCompleted = true;
						}
						currentRoom.start();
					}
				}
			}
		}

		// Enable touch again once the touch is released
		public void onNoTouch(){
			canTouch = true;
		}
		
	}
	// The bullet fired by the gun.
	class Bullet extends GameObject {
		
		public Bullet (Sprite _sprite){
			super(_sprite);
		}
		
		public void onCreate(){
			// Bullets get their movement as soon as they are created, and they are destroyed once
			// they leave the room.
			setMovementType(2,20);
			playYellowExplosion();
		}

	    public void onOutsideRoom(){
	        destroy(1);
	    }
	}// end of inner-class Bullet
	
	class GalaxyTab extends GameObject {
		boolean isKilled = false;
		
		public GalaxyTab(SpriteTile _sprite){
			super(_sprite);
		}

		public void onCreate(){
			// Shows tile (0,0), 70 by 60. Each step has a 1 in 20 chance of showing tile (1,0) for
			// that step instead.
			setSpriteTile(0,0,70,60);
		}
		
		@Override
		public void onIntersectBoundary() {
			if(x < 0 || (x+width)>globalWidth)
				reverseHorizontalDirection();
			if(y < 0 || (y+height)>globalHeight)
				reverseVerticalDirection();
		}
		
		public void onOutsideRoom(){
			destroy(1);
		}
		
		public void onTouch(){
			if(!isKilled){
				isKilled = true;
				destroy(1);
				playExplosionSound();
				playExplosion(3,100);
				// A tab counts toward the same kill counter and score as an iPad.
				numIpadsKilled++;
				score++;
			}
		}
		
		public void onStep(){
			if(random.nextInt(20) == 0){
				setSpriteTile(1,0,70,60);
			}
			else{
				setSpriteTile(0,0,70,60);
			}
			if(room1.levelState == 3 || room1.levelState == 1){
				destroy(1);
			}
		}
	}// end of inner-class GalaxyTab
	
} // end of class MyCanvas
