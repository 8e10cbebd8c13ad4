/*
 * Models one map enemy whose behaviour is picked by a numeric kind. The constructor places it on a
 * 16-pixel tile grid and picks its frame set and starting speed. update moves it and steps its
 * animation each tick, handleContact applies a meeting with the player, and draw paints the
 * current frame. Movement and ground checks read cells of GameCanvas.tileMap through tileAt and
 * test flags 2 and 4 with GameCanvas.hasTileFlag. The static fallX, spawnY and shotsLeft are
 * shared by all instances, so kind 19 sets values that kinds 20, 21 and 22 read; images must be
 * filled before any enemy is built.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy
{
	public int posX;	public int posY;	public boolean visible = true;
	public int width;	public int height;
	/**
	 * Hit box relative to posX/posY; setFrames resets it to the full image and some kinds narrow
	 * it afterwards.
	 */
	public int hitOffsetX = 0, hitOffsetY = 0, hitWidth = 0, hitHeight = 0;
	
	public short[] frameSequence;

	public int frameIndex = 0;
	public boolean alive = true;
	public int velX = 0, velY = 0;
	public int type;

	/**
	 * Ticks left in a rise started by startWait; while non-zero the enemy climbs 2 pixels per tick
	 * instead of falling.
	 */
	private int stunTimer = 0;
	/**
	 * onGround is set true in ticks where the cell under the enemy lacks flag 2 and it drops 2
	 * pixels, and false when that cell has the flag; turning marks a kind 8 enemy playing a turn
	 * run.
	 */
	private boolean onGround = false, turning = false;
	public boolean attached = false;
	
	/**
	 * timer and counter depend on kind: a reversal period for kinds 5-7 and 10-13, a cycle
	 * position for 14-17 and 19; spawnX is the starting x that kinds 16/17 respawn at and walkers
	 * stay within 96 pixels of.
	 */
	private int timer = 0, counter = 0, spawnX;
	private static short[] frameSetLeft,  frameSetRight, frameSetWalk, frameSetFlat, frameSetSmall1, 
	frameSetSmall2, frameSetFly, frameSetBounce, frameSetTurn, frameSetStill, frameSetSlideL, 
	frameSetSlideR, frameSetPause, frameSetPauseR;
	public static short[] frameSetFall;
	
	private static Random rand = new Random();
	/**
	 * Written by kind 19: fallX is its x while it stands still and -1 otherwise, spawnY lies 16
	 * pixels below its starting top, shotsLeft is the stomps it still needs.
	 */
	private static int fallX = 0, spawnY = 0;
	private static int shotsLeft = 0;
	
	public static Image[] images;
	
	// each routine only runs while its value matches the matching entry of SplashCanvas.keys
	public static int keyCheck8 = 42062;
	public static int keyCheck9 = 38934;
	public static int keyCheck10 = 44566;
	public static int keyCheck11 = 837;
	public static int keyCheck12 = 36393;
	public static int keyCheck13 = 46223;
	
	static
	{
		frameSetLeft  = new short[]{0,0, 2,2, 0,0, 3,3, 6,6, 7,7, 10};
		frameSetRight = new short[]{1,1, 4,4, 1,1, 5,5, 8,8, 9,9, 11};
		// Kind 8 segments: entries 0-23 loop while walking, 24-32 and 33-41 are the two turn runs,
		// 42 is held while attached, and 43-50 loop after death.
		frameSetWalk 			= new short[]{13,13,13,13,13,13,14,14,14,14,14,14,15,15,15,15,15,15,14,14,14,14,14,14,16,16,16,17,17,17,14,14,14,18,18,18,19,19,19,14,14,14,20,21,21,21,21,22,22,22,
				22,0};
		frameSetFlat  = new short[]{21,21,21,21,22,22,22,22};
		frameSetSmall1 = new short[]{12};
		frameSetSmall2 = new short[]{28};
		frameSetFly	   = new short[]{23,24,24,25,25,26,27};
		frameSetBounce = new short[]{29};
		frameSetTurn   = new short[]{30,30,30,30,31,31,31,31,32, 0};
		frameSetFall   = new short[]{0,0,0,0,1,1,1,1,11,12};
		frameSetStill  = new short[]{2};
		frameSetSlideL = new short[]{3,3,4,4};
		frameSetSlideR = new short[]{5,5,6,6};
		frameSetPause  = new short[]{7,7,8,8};
		frameSetPauseR  = new short[]{9,9,10,10};
	}
	
	/**
	 * posX and posY arrive in tile units and become pixels after the switch, because width and
	 * height are only known once setFrames has run.
	 */
	public Enemy(int kind, int posX, int posY)
	{
		type = kind;
		frameIndex = 0;
		switch (kind)
		{
			case 1:
			case 2:
			case 3:
			case 4: setFrames(frameSetLeft, 0);
								velX = -2;
								break;
			case 5: setFrames(frameSetLeft, 8);
							velX = -2;
							timer = 40;
							break;
			case 6: setFrames(frameSetLeft, 8);
							velX = -2;
							timer = 80;
							break;
			case 7: setFrames(frameSetLeft, 8);
							velY = -2;
							timer = 40;
							break;
			case 8: setFrames(frameSetWalk, 0);
							// Narrows the hit box to the middle half: a 32-pixel-wide image gives
							// offset 8 and width 16.
							hitOffsetX = width >> 2;hitWidth = width - (width>>1);
							GameCanvas.activeSprites++;
							break;
			case 9: setFrames(frameSetFlat, 0);
							break;
			case 10: velX = 2;
								timer = 32;
								setupDefaultFrames();
								break;
			case 11: velX = 2;
								timer = 64;
								setupDefaultFrames();
								break;
			case 12: velY = -2;
								timer = 32;
								setupDefaultFrames();
								break;
			case 13: velY = -2;
								timer = 64;
								setupDefaultFrames();
								break;
			case 14:
			case 15: setFrames(frameSetFly, 0);
							velX = 2;
							timer = 0;
							// Below level 4 these start dead; handleContact revives a dead kind 14
							// or 15.
							if (GameCanvas.selectedLevel < 4) alive = false;
							break;
			case 16: setFrames(frameSetBounce, 0);
							 velX = -2;
							 // Even rows start their 60-tick life at 0 and odd rows at 30, so odd
							 // rows vanish sooner the first time.
							 if ((posY & 1) == 0) timer = 0;
							 else timer = 30;
							 
							 break;
			case 17: setFrames(frameSetBounce, 0);
							 velX = 2;
							 // Parity is the reverse of kind 16's.
							 if (posY % 2 == 1) timer = 0;
							 else timer = 30;
							 break;
			case 18: setFrames(frameSetTurn, 0);
							 GameCanvas.activeSprites++;
							 break;
			case 19: setFrames(frameSetFall, 0);
							 velX = 2;
							 shotsLeft = 20;
							 break;
			case 20: setFrames(frameSetSlideL, 0);
							 velX = -2;
							 break;
			case 21: setFrames(frameSetStill, 0);
							 velX = -2;
							 break;
			case 22: setFrames(frameSetPause, 0);
							 velX = -2;
							 break;
		}
		
		if (kind == 16)
		{
			// Right edge on the tile's left edge, centred on the row: tile (5,3) with a 16x8 image
			// gives x 64, y 52.
			spawnX = this.posX = posX * 16 - width;
			this.posY = posY * 16 + 8 - (height >> 1);
		}	else if (kind == 17)
		{
			spawnX = this.posX = (posX+1)*16;
			this.posY = posY * 16 + 8 - (height >> 1);
		}	else
		{
			spawnX = this.posX = posX * 16;
			// Bottom edge rests on the bottom of the tile row: row 3 with height 24 gives y 40.
			this.posY = (posY + 1) * 16 - height;
			
			// Kind 21 is dropped back to this height while kind 19 stands still.
			if (kind == 19) spawnY = this.posY + 16;
		}
	}
	
	/**
	 * Used by kinds 10-13: picks the image by level, narrows the hit box to the middle half and
	 * shifts it up by half the height while keeping its full height.
	 */
	public final void setupDefaultFrames()
	{
		if (keyCheck9 != SplashCanvas.keys[9]) return;
		
		if (GameCanvas.selectedLevel < 4) setFrames(frameSetSmall1, 0);
		else setFrames(frameSetSmall2, 0);
		hitOffsetX = width >> 2;
		hitOffsetY = -(height >> 1);
		hitWidth = width - (width>>1);
	}
	
	/**
	 * Sizes the enemy from the image at the starting index and restores a full-image hit box, so
	 * any narrowing must come after this call.
	 */
	public final void setFrames(short[] frames, int frameIndex)
	{
		if (keyCheck9 != SplashCanvas.keys[9]) return;
		
		 this.frameSequence = frames;
		 this.frameIndex = frameIndex;

	    width  = images[this.frameSequence[this.frameIndex]].getWidth();
	    height = images[this.frameSequence[this.frameIndex]].getHeight();
	    hitOffsetX = hitOffsetY = 0;
	    hitWidth  = width;
	    hitHeight = height;
	}

	
	/**
	 * Reverses both axes and, for kinds up to 7, 20 and 22, swaps to the mirrored set while
	 * keeping frameIndex; each mirrored pair has equal length, so the index stays valid.
	 */
	private void turnAround()
	{
		if (keyCheck13 != SplashCanvas.keys[13]) return;
		
		velX = -velX;
		velY = -velY;
		
		if (type <= 7)
		{
			if (velX == -2) frameSequence = frameSetLeft;
			else frameSequence = frameSetRight;
		}	else if (type == 20)
		{
			if (velX == -2) frameSequence = frameSetSlideL;
			else frameSequence = frameSetSlideR;
		}	else if (type == 22)
		{
			if (velX == -2) frameSequence = frameSetPause;
			else frameSequence = frameSetPauseR;
		}
	}
	
	/**
	 * Only starts when no rise is running; time is in units of 8 ticks, so time 3 gives 24 ticks
	 * and up to 48 pixels of climb. Entry 8 starts the second loop of kinds 1-7.
	 */
	private void startWait(int time)
	{
		if (keyCheck8 != SplashCanvas.keys[8]) return;
		
		if (stunTimer == 0)
		{
			 stunTimer = time << 3;//<<3==*8
			 frameIndex = 8;
		}
	}
	
	/**
	 * >>4 divides by the 16-pixel tile size, so x 50 is column 3; points at or above the top, or
	 * at or below the bottom, give 0.
	 */
	protected final int tileAt(int dx, int dy)
	{
		if (keyCheck8 != SplashCanvas.keys[8]) return 0;
		
		if (posY + dy <= 0 || posY + dy >= GameCanvas.tileMap.pixelHeight) return 0;
		return GameCanvas.tileMap.getCell((posX + dx) >> 4, (posY + dy) >> 4);
	}
	
	private void moveBy(int dx, int dy)
	{
		if (keyCheck11 != SplashCanvas.keys[11]) return;
		posX += dx;
		posY += dy;
	}
	
	public final void update()
	{
		if (keyCheck10 != SplashCanvas.keys[10]) return;
		
		if (alive)
		{
			// Kinds 14 and 15 move only during the first 20 ticks of each timer cycle.
			if ((type != 14 && type != 15) || timer < 20) moveBy(velX, velY);
			
			if ((type >= 1 && type < 5) || type == 14 || type == 15)
			{
				if (posX < 2 || posX > GameCanvas.tileMap.pixelWidth - width) turnAround();
				if ((posX - spawnX) > 96 || (spawnX - posX) > 96) turnAround();
				
				// side is the x offset of the leading edge: 0 moving left, width moving right.
				int side = (velX == -2) ? 0 : width;
				if (GameCanvas.hasTileFlag(tileAt(side, height-1),  (short)4))
				{
					turnAround();
					// Math.abs(...) % 2 is 0 or 1, so the rise lasts 16 or 24 ticks.
					if (type == 2 && !onGround) startWait(2 + Math.abs(rand.nextInt()) % 2);
				}
				
				// Within the bottom two tile rows the enemy starts a rise of 32 or 40 ticks.
				if (posY >= GameCanvas.tileMap.pixelHeight - 32) startWait(4 + Math.abs(rand.nextInt()) % 2);
				
				if (stunTimer == 0)
				if (!onGround)
				{
					if (type == 4)
					{
						startWait(3 + Math.abs(rand.nextInt()) % 2);
					}
					else
					{
						// A leading-foot cell without flag 2, or with a positive tileMap.flags
						// entry, makes kind 3 rise and kinds 1, 2, 14 and 15 reverse; tile >= 0 is
						// checked before indexing flags.
						int tile = tileAt(side, height);
						if (!GameCanvas.hasTileFlag(tile, (short)2) || (tile >= 0 && GameCanvas.tileMap.flags[tile] > 0))
						{
	          switch (type)
	          {
	            case 3:  startWait(2 + Math.abs(rand.nextInt()) % 2);
	            					break;
	            case 1:
	            case 2: 
	            case 14:
	            case 15: turnAround();
	          }
						}
					}
				}
				
				if (stunTimer != 0)
				{
					// A flag-4 cell just above the centre ends the rise early; otherwise stunTimer
					// moves one step toward 0.
					if (GameCanvas.hasTileFlag(tileAt(width >> 1, -1),  (short)4))
					{
						stunTimer = 0;
					}	else
					{
						moveBy(0, -2);
						if (stunTimer > 0) stunTimer--;
						else stunTimer++;
					}
				}
				
				if (stunTimer == 0)
				{
					// With no rise running, falls 2 pixels per tick while the cell under the
					// centre lacks flag 2.
					if (!GameCanvas.hasTileFlag(tileAt(width >> 1, height),  (short)2))
					{
						moveBy(0, 2);
						onGround = true;
					}	else onGround = false;
				}
				
				// Kind 14 cycles over 81 ticks and kind 15 over 111; the sound marks where
				// handleContact starts to hurt.
				if (type == 14)
				{
					timer++;
					if (timer > 80) timer = 0;
					if (GameCanvas.soundOn && timer == 30) GameCanvas.soundPlayer.play(11);
				}	else if (type == 15)
				{
					 timer++;
					 if (timer > 110) timer = 0;
					 if (GameCanvas.soundOn && timer == 60) GameCanvas.soundPlayer.play(11);
				}
			}	else if (type >= 5 && type <= 7)
			{
				// Compares before counting, so timer 40 reverses every 42 ticks, about 84 pixels
				// each way.
				if (counter++ > timer)
				{
					counter = 0;
					turnAround();
					frameIndex = 8;
				}
			}	else if (type == 16 || type == 17)
			{
				timer++;
				// Lives 60 ticks of its timer, or less if its top-left reaches a flag-4 cell.
				if (timer == 60 || GameCanvas.hasTileFlag(tileAt(0, 0), (short)4))
				{
					visible  = false;
					alive = false;
				}
			}	else if (type >= 10 && type <= 13)
			{
				// Same counting as kinds 5-7: timer 32 reverses every 34 ticks, timer 64 every 66,
				// with no frame change.
				if (counter++ > timer)
				{
					counter = 0;
					velX = -velX;
					velY = -velY;
				}
			}	else if (type == 19)
			{
				// 340-tick cycle: still 1-40, left 41-80, still 81-120, right 121-160, still
				// 161-180, left 181-260, right 261-339; timer 100 falls in the second pause.
				timer++;
				if (timer == 340) timer = 0;
				else if (timer > 260) velX = 2;
				else if (timer > 180) velX = -2;
				else if (timer > 160) velX = 0;
				else if (timer > 120) velX = 2;
				else if (timer > 80) velX = 0;
				else if (timer > 40) velX = -2;
				else velX = 0;
				
				if (velX == 0) fallX = posX;
				else fallX = -1;
			}	else if (type == 21)
			{
				// With the general move at the top, kind 21 travels 4 pixels per tick; past the
				// left edge it returns to the drop point only while one is published.
				moveBy(velX, 0);
				if (posX < 0 && fallX >= 0)
				{
					if (GameCanvas.soundOn) GameCanvas.soundPlayer.play(12);
					posX = fallX;
					posY = spawnY;
				}
			}	else if (type == 20 || type == 22)
			{
				 // Reverses within 48 pixels of the left edge or at the right edge; with no hits
				 // left they die facing right.
				 if (posX < 48 || posX > GameCanvas.tileMap.pixelWidth - width) turnAround();
				 
				 if (shotsLeft == 0)
				 {
				 	alive = false;
				 	if (velX == -2) turnAround();
				 }
			}
		}	else
		{
			 if (type >= 1 && type <= 7)
			 {
			 	// Dead kinds 1-7 drop 4 pixels per tick until the cell under the centre has flag
			 	// 2.
			 	if (!GameCanvas.hasTileFlag(tileAt(width >> 1, height), (short)2)) moveBy(0, 4);
			 }	else if (type == 16 || type == 17)
			 {
			 	// timer keeps its value from death, so one that lived 60 ticks stays dead 20;
			 	// respawn resets only x.
			 	if (++timer >= 80)
			 	{
			 		posX = spawnX;
			 		visible = true;
			 		alive = true;
			 		timer = 0;
			 		if (GameCanvas.soundOn)
			 		{
			 			// The 176 by 208 area from the camera limits the sound to enemies in view.
			 			if (posX > GameCanvas.cameraX && posX < GameCanvas.cameraX+176)
			 			{
			 				if (posY > GameCanvas.cameraY && posY < GameCanvas.cameraY+208)
			 				{
			 					GameCanvas.soundPlayer.play(12);
			 				}
			 			}
			 		}
			 	}
			 }	else if (type == 20 || type == 22)
			 {
			 	// Dead kinds 20 and 22 keep sliding until past the right map edge.
			 	if (posX < GameCanvas.tileMap.pixelWidth) moveBy(velX, 0);
			 }	else if (type == 19)
			 {
			 	// handleContact zeroes timer at death, so the level advances 40 ticks later.
			 	if (++timer >= 40) GameCanvas.advanceLevel = true;
			 }
		}
		
		animateFrame();
	}
	
	public final void handleContact()
	{
	 	if (keyCheck11 != SplashCanvas.keys[11]) return;
	    
	    if (alive)
	    {
	        // Stomp rule for kinds 1-7 and 18, skipped during knockback or while a sprite is held.
	        if (((type >= 1 && type <= 7) || (type == 18)) && GameCanvas.knockback == 0 && GameCanvas.heldSprite == null)
	        {
	            // The player must be falling with its bottom less than the enemy's bottom plus 4:
	            // an enemy at y 100, 16 high, needs a bottom below 120.
	            if (GameCanvas.isFalling() && ((GameCanvas.playerY + GameCanvas.playerHeight) < (posY + height + 4)))
	            {
	                alive    = false;
	                stunTimer = 0;
	                
	                if (GameCanvas.soundOn) GameCanvas.soundPlayer.play(6);
	                GameCanvas.startJump(11);
	                
	                // Kind 18 scores 100 and undoes the constructor's activeSprites increment;
	                // kinds 1-4 score 10, kinds 5-7 score 20.
	                if (type == 18)
	                {
	                    GameCanvas.activeSprites--;
	                    GameCanvas.addScore(posX + (width >> 1), posY, 100);
	                }	else if (type >= 1 && type < 5) GameCanvas.addScore(posX + (width >> 1), posY, 10);
	                else GameCanvas.addScore(posX + (width >> 1), posY, 20);
	            }	else
	            {
	            	if (type != 18)
	            	{
	            		GameCanvas.takeDamage(1);
	            	}
	            }
	        }
	    
	        if (type == 14)
	        {
	            // Harmful only from tick 30 (kind 14) or 60 (kind 15) of the cycle.
	            if (timer >= 30) GameCanvas.takeDamage(1);
	        }	else if (type == 15)
	        {
	            if (timer >= 60) GameCanvas.takeDamage(1);
	        }	else if (type == 16 || type == 17)
	        {
	            GameCanvas.takeDamage(1);
	        }	else if (type >= 10 && type <= 13)
	        {
	            // A falling player whose bottom is less than 16 pixels below this enemy's top
	            // lands on it and is set exactly on top.
	            if (GameCanvas.ridingSprite == null && (GameCanvas.playerY + GameCanvas.playerHeight) < (posY + 16) && GameCanvas.isFalling())
	            {
	                GameCanvas.ridingSprite = this;
	                GameCanvas.stopJump();
	                GameCanvas.setPlayerPosition(GameCanvas.playerX, posY - GameCanvas.playerHeight);
	            }
	        }	else if (type == 8)
	        {
	            // At comboCount 20 a player with y above posY minus half the height picks it up;
	            // otherwise touching starts one turn run and costs a hit.
	            if (GameCanvas.comboCount == 20)
	            {
	                if (GameCanvas.playerY > (posY - (height >> 1)))
	                {
	                    attached = true;
	                    GameCanvas.pickUp(this);
	                    if (GameCanvas.soundOn) GameCanvas.soundPlayer.play(9);
	                }
	            }	else if (!turning && !attached)
	            {
	                // 24 and 33 start the two turn segments; animateFrame clears turning when the
	                // run ends.
	                frameIndex = (GameCanvas.playerX < posX) ? 24 : 33;
	                turning = true;
	                GameCanvas.takeDamage(1);
	            }
	        }	else if (type == 9)
	        {
	            if (!GameCanvas.exitRequested)
	            {
	                // Shows info box 7 unless an exit was already requested.
	                GameCanvas.popupMode = 9;
	                GameCanvas.loadInfoBox(7);
	            }
	        }	else if (type >= 20)
	        {
	            // Kinds 20 and up hurt only while kind 19 still has hits left.
	            if (shotsLeft > 0) GameCanvas.takeDamage(1);
	        }	else if (type == 19 && GameCanvas.knockback == 0)
	        {
	            if (GameCanvas.isFalling() && GameCanvas.playerY + GameCanvas.playerHeight < posY + height)
	            {
	                if (GameCanvas.soundOn) GameCanvas.soundPlayer.play(6);
	                GameCanvas.shakeCount = 10;
	                GameCanvas.addScore(posX + (width >> 1), posY, 50);
	                GameCanvas.startJump(8);
	                // After the last shared hit it dies and withdraws the drop point used by kind
	                // 21.
	                if (--shotsLeft <= 0)
	                {
	                    timer = 0;
	                    alive = false;
	                    fallX = -1;
	                }
	            }	else
	            {
	                // Side contact costs a hit only while no shake is running.
	                if (GameCanvas.shakeCount == 0)
	                {
	                	GameCanvas.takeDamage(1);
	                }
	               
	            }
	        }
	    }	else if (type == 14 || type == 15)
	    {
	        alive = true;
	    }
	}
	
	/**
	 * Wraps both ways: past the end goes to 0, below 0 to the last entry.
	 */
	private void advanceFrame(int step)
	{
		if (keyCheck10 != SplashCanvas.keys[10]) return;
		
		int seqLen = frameSequence.length;
		frameIndex += step;
		if (frameIndex >= seqLen) frameIndex = 0;
		if (frameIndex < 0) frameIndex = seqLen - 1;
	}
	
	private void animateFrame()
	{
		if (keyCheck10 != SplashCanvas.keys[10]) return;
		
		if (type >= 1 && type <= 7)
		{
			if (!alive)
			{
				frameIndex = 12;
			} else
			{
				advanceFrame(1);
				// Kinds 1-7 loop entries 8-11 while rising, while dropping, or always for kinds
				// 5-7; otherwise 0-7, and entry 12 when dead.
				if ((stunTimer != 0 || onGround) || (type >= 5 && type <= 7))
				{
					if (frameIndex > 11) frameIndex = 8;
				}	else if (frameIndex > 7) frameIndex = 0;
			}
		}	else if (type == 14 || type == 15)
		{
			if (alive)
			{
        // Entries 1-4 cycle while moving, 5 holds until harmful, then 5 and 6 alternate; dormant
        // shows 0.
        if (timer < 20) frameIndex = 1 + (timer % 4);
        else if ((type == 14 && timer < 30) || (type == 15 && timer < 60)) frameIndex = 5;
        else frameIndex = 5 + (timer % 2);
			}	else frameIndex = 0;
		}	else if (type == 8)
		{
			if (alive)
			{
				if (attached) frameIndex = 42;
				else
				{
					advanceFrame(1);
					// Reaching 24, 33 or 42 ends the current segment and returns to the walking
					// loop at 0.
					if (frameIndex == 24 || frameIndex == 33 || frameIndex == 42)
					{
						frameIndex = 0;
						turning = false;
					}
				}
			}	else
			{
				advanceFrame(1);
				// Dead kind 8 loops entries 43-50.
				if (frameIndex == 51) frameIndex = 43;
			}
		}	else if (type == 9)
		{
			advanceFrame(1);
		}	else if (type == 18)
		{
			 if (!alive) frameIndex = 8;
        else
        {
        	advanceFrame(1);
          // Kind 18 loops entries 0-7, showing 8 when dead.
          if (frameIndex == 8) frameIndex = 0;
        }
		}	else if (type == 19)
		{
			// Kind 19 shows 0 standing, loops 0-7 moving, and shows 8 dead.
			if (!alive) frameIndex = 8;
			else if (velX == 0) frameIndex = 0;
			else
			{
				advanceFrame(1);
				if (frameIndex == 8) frameIndex = 0;
			}
		}	else
		{
			advanceFrame(1);
		}
	}
	
	public final boolean isOnScreen(int ox, int oy, int ow, int oh)
	{
		if (keyCheck8 != SplashCanvas.keys[8]) return false;
		
		// Rectangle widened by the enemy's own size: with ox 0, ow 176 and width 16, posX must lie
		// strictly between -16 and 192.
		if (posX > ox - width && posX < ox + ow + width
			&& posY > oy - height && posY < oy + oh + height) return true;
		return false;
	}
	
	public final boolean isNearby(int ox, int oy, int ow, int oh)
	{
		if (keyCheck10 != SplashCanvas.keys[10]) return false;
		
		// These kinds always count as nearby; others need the rectangle widened by their size plus
		// 64 pixels across and 32 down.
		if ((type == 16) || (type == 17) || (type == 21) || (type == 19) || (type >= 10 && type <= 13)) return true;
		if (posX > ox - width - 64 && posX < ox + ow + width + 64)
		{
			if (posY > oy - height - 32 && posY < oy + oh + height + 32) return true;
		}
		
		return false;
	}
	
	public final void draw(Graphics g, int x, int y)
	{
		if (keyCheck9 != SplashCanvas.keys[9]) return;
		 if (!visible) return;
		 // x and y are offsets added to the world position; the image is anchored at its top-left.
		 g.drawImage(images[frameSequence[frameIndex]], posX + x, posY + y, Graphics.TOP|Graphics.LEFT);
	}
}
