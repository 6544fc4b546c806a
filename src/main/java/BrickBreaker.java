import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrickBreaker {
	private static HighScoreTable scores; 				// High score table
	private static TextResources texts; 				// Text resources
	private static SoundPlayer sounds; 					// Sound player
	private static long lastSoundTime;					// Time the last sound was started
	private static int currentSound; 					// Sound that was started last
	private static TextBox textBox; 					// Scrolling text box
	private static Random random = new Random(); 		// Random number generator
	private static int screenWidth;						// Current UI space width
	private static int screenHeight;					// Current UI space height
	public static int targetFps = 60;					// Target Frames per Second
	private static int[] soundIds;						// Sound ID's
	private static int gameMode;						// Mode parameter specified by the menu system
	private static int score;							// Score displayed
	private static int level;							// Current level
	private static int levelCursor;						// Cursor for level selection
	private static Sprite[] balls;						// Balls
	private static Sprite[] fallingItems;				// Bonus items
	private static Sprite[] bullets;					// Bullets
	private static Sprite paddleLeftCap, paddleBody, paddleRightCap;// Moving paddle parts
	private static Sprite safetyNet;					// Safety net sprite
	private static int[] brickGrid;						// Bricks on the playfield
	private static Sprite gate;							// Exit gate
	private static Sprite character;					// Character sprite
	private static Sprite leftHand, rightHand;			// Left and right falling hands
	private static int[] handSwing, catchOffsets;		// X offsets for the falling hands, hand collision offsets
	private static int handPhase;						// Step of the falling hand movement
	private static int dropTimer;						// Timer used to time the dropping of the hands.
	private static int fallOffset;						// Clip offset while the character disappears
	private static Sprite brickSprite;					// Sprite used to draw the bricks
	private static Sprite digitSprite;					// Digit sprite
	private static int[] brickFlags;					// Flags for the bricks (Hit count, animation frame, redraw)
	private static Image spriteSheet, pickupImage, safetyNetImage, frameImage, digitImage; // Images
	private static Image characterImage, handImage;		// Character images
	private static int playState;						// State of play for the game
	private static int[] ballLost;						// Balls that passed the paddle
	private static int phase;							// Phase of the game
	private static int comboCount;						// Hits on indestructible bricks in a row
	private static int animStep;						// Animation step for paddle changes
	private static int spawnIndex;						// Index of the next item in the level data
	private static int lives;							// Number of lives displayed on the UI
	private static int startLevel;						// Start level
	private static int maxLevel;						// Highest level played
	private static int gateTimer;						// Opening state of the exit gate (-1: closed)
	private static int trailCount;						// Number of visible balls in the trail
	private static int pendingEffect;					// Effect of a caught item, applied on the next paint
	private static int cheatFlag;						// Flag that enables the debug keys
	private static int cycleIndex;						// Item type spawned by the debug key
	private static int ballCount;						// Number of balls on the screen
	private static int bricksLeft;						// Bricks left to clear
	private static int boardTop;						// Y coordinate of the playfield
	private static int boardBottom;						// Y coordinate of the playfield bottom
	private static int brickZoneBottom;							// Lower border of the brick zone
	private static int frameX, frameY;					// Coordinates for the scoreboard display
	private static int flashIndex;						// Index into the eye flash colors
	private static int redrawFlag;						// Full redraw request
	private static int livesDirty;						// Lives display needs a redraw
	private static int ballSpeedStart;					// Initial ball power
	private static int bonusPending;					// Power added on the first top wall hit
	private static int hitCounter;						// Brick hits counted to raise the ball power
	private static int endTextOffset;						// Scroll offset of the end text
	private static int speedStep;						// Steps moved per draw
	private static int boardLeft;						// X coordinate of the game playfield
	private static int boardRight;						// X coordinate of the right side
	private static int fastMove, mediumMove, slowMove;	// Paddle movement steps
	private static int[] borderColors;					// Border colors from inside to outside
	private static int[] flashColors;					// Eye flash colors
	private static int cheatActivated;					// Set when a cheat code was entered
	private static byte[] speedXTable, speedYTable;		// Gradient tables for linear interpolation
	private static long lastTick;						// Tick timer used for animation delays
	private static long lastInputTime;					// Time of the last paddle hit
	private static long lastHintTime;					// Time of the last speed index change
	private static int[] ballSpeed;						// Index into the gradient tables
	private static int[] ballDirY, ballDirX;			// Direction for the next linear step.
	private static int[] paddleState;					// Paddle: position, start, size, movement, safety net, mode
	private static int[] prevPaddleState;				// Second state record, used for the top edge
	private static int[] ballX, ballY;					// Position of the ball on the board
	private static int[] prevBallX, prevBallY;			// Start of the current linear move
	private static int[] ballOwner;
	private static int[] ballTarget;
	private static int[] ballWallHitX, ballWallHitY;	// Set after a wall bounce until the ball is back inside
	private static int[] ballLastBrick;					// Last hit brick (1-based index)
	private static int[] ballDelay;						// Steps of the current move
	private static int[] ballTimer;						// Step within the current move
	private static int[] ballPower;						// Power of the ball
	private static int[] ballHold;						// Hold time of the ball on the paddle (-50: round not started)
	private static int[] keyHistory = new int[8];		// Last keys pressed, for the cheat codes
	private static final String[] scoreNames =
            new String[] { "Kira", "Tomo", "Rell", "Paxa",
                           "Juno", "Vasa", "Q.T.", "Zedd",
                           "Lumo", "Orin" };
	private static Image backgroundImage;				// Background image
	private static final int[][] cheatCodes = new int[][] {
		new int[] { '7', '9', '7', '2', '3', '6', '5', '7' }, // Debug keys
		new int[] { '2', '7', '5', '2', '6', '6', '4', '3' }, // Level Select
	};

	/**
	 * Pause the game for a few milliseconds to allow garbage collection of drawn and loaded stuff 
	 */
	private static void pauseBriefly()
	{
		System.gc();
		try
		{
			Thread.sleep(50);
		}
		catch(Exception e)
		{ }
	}
	
	/**
	 * Sets the screen size of the current display layer
	 * 
	 * @param width
	 * @param height
	 */
	public static void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
	}


	/**
	 * Fills the score table with default entries and saves it
	 */
	public static void resetScores()
	{
		scores = GameMain.highScores;
		for(int i = 0;i < scoreNames.length;i++)
			scores.add(scoreNames[i], Math.abs(random.nextInt() % 75000)/100*100);
		scores.save();
	}

	
	/**
	 * Initialize Game Environment 
	 */
	public static void initGame()
	{
		scores = GameMain.highScores;
		sounds = GameMain.soundPlayer;
		texts = GameMain.texts;
		textBox = GameMain.textBox;

		GameMain.setFps(70);
		cheatFlag = 0;
		cycleIndex = 0;
		levelCursor = startLevel;
		paddleState = new int[12];
		prevPaddleState = new int[12];
		ballX = new int[8];
		ballY = new int[8];
		prevBallX = new int[8];
		prevBallY = new int[8];
		ballOwner = new int[8];
		ballTarget = new int[8];
		ballPower = new int[8];
		ballSpeed = new int[8];
		ballDirY = new int[8];
		ballDirX = new int[8];
		ballHold = new int[8];
		
		endTextOffset = 0;
		
		pauseBriefly();

		GameMain.setFps(100);
	}


	/**
	 * Starts a new game at the selected level
	 */
	public static void startGame(int _gameMode)
	{
		cheatActivated = 0;
		gameMode = _gameMode;
		score = 0;
		lives = 3;
		livesDirty = 0;
		loadSoundIds();

		if(paddleBody == null)
			loadResources();
		loadLevel(levelCursor);
		ballHold[0] = -50; // Wait for the round start
		paddleBody.setPosition(paddleState[4], paddleState[5]);
		paddleBody.setImage(spriteSheet, 0, 37, 32, 10, 3);
		playState = 0;
		lastTick = System.currentTimeMillis() + 200;
		pauseBriefly();
		KeyInput.keyState = 0;
	}

	
	/**
	 * Exits the game engine and any processes active
	 */
	public static int leaveGame()
	{
		if(sounds != null)
			SoundPlayer.stop();
		GameMain.nextScreen = 1;
		characterImage = null;
		character.image = null;
		pauseBriefly();
		return -1;
	}


	/**
	 * Resets the ball wall flags, reloads the character image on the boss level
	 * and restarts the timers
	 */
	public static void tickFrame()
	{
		for(int i = 0;i < 8;i++)
		{
			if(balls[i].state >= 0)
			{
				// Wall and loss flags are cleared only for balls fully back inside.
				if(ballX[i] > boardLeft && ballX[i] + 5 < boardRight)
					ballWallHitX[i] = 0;
				if(ballY[i] > prevPaddleState[1] + prevPaddleState[7]
					&& ballY[i] + 5 < paddleState[1])
					ballWallHitY[i] = 0;
				
				if(ballY[i] + 5 < paddleState[1])
					ballLost[i] = 0;
			}
		}

		// The boss image is reloaded each frame start because leaveGame and returnToMenu release
		// it.
		if((level + 1) % 11 == 0) // Boss level
		{
			// Reload the character graphics
			characterImage = ResourceLocator.loadImage("/doh");
			character.setImage(characterImage, 0, 0, 56, 84, 8);
			character.hold = 0;

		}

		lastInputTime = System.currentTimeMillis();
		lastHintTime = System.currentTimeMillis();
		dropTimer = 30;
		KeyInput.keyState = 0;
	}


	/**
	 * returnToMenu
	 */
	private static void returnToMenu()
	{
		// Free memory as fast as possible (or advise for it)
		characterImage = null;
		character.image = null;
		pickupImage = null;
		safetyNetImage = null;
		handImage = null;
		leftHand.image = null;
		rightHand.image = null;
		pauseBriefly();

		if(phase == 1001)
			GameMain.soundRequest = 0;
		
		if(cheatActivated == 1)
			GameMain.showScreen(true, 0);
		else
			GameMain.showScreen(true, score);
		
	}


	/**
	 * Loads a level into the internal structures.
	 * Animation is drawn from the paint methods
	 */
	private static void loadLevel(int _level)
	{
		if(_level >= 99)
		{
			phase = 1000; // Jump to the end sequence
			return;
		}
		level = _level;
		startLevel = _level;
		levelCursor = startLevel;
		maxLevel = Math.max(_level, maxLevel);
		// Item types are read from index 160 of the level record onward.
		spawnIndex = 160;
		bricksLeft = 0;

		if((level + 1) % 11 == 0) // Boss level
		{
			pickupImage = null;
			safetyNetImage = null;
			for(int i = 0;i < 3;i++)
				fallingItems[i].image = null;
			safetyNet.image = null;

			// Boss levels drop the item images before loading, to reduce peak memory.
			brickGrid = loadLevelData();
			
			pauseBriefly();

			if(characterImage == null)
			{
				characterImage = ResourceLocator.loadImage("/doh");
				handImage = ResourceLocator.loadImage("/dl");
				character.setImage(characterImage, 0, 0, 56, 84, 8);
				character.hold = 0;
				leftHand.setImage(handImage, 0, 0, 28, 28, 5);
				rightHand.setImage(handImage, 0, 28, 28, 28, 5);
			}

			fallOffset = 20;
			dropTimer = 30;
		}
		else
		{
			characterImage = null;
			handImage = null;
			character.image = null;
			leftHand.image = null;
			rightHand.image = null;

			// Standard level
			brickGrid = loadLevelData();
			
			pauseBriefly();

			if(pickupImage == null)
			{
				pickupImage = ResourceLocator.loadImage("/pl");
				safetyNetImage = ResourceLocator.loadImage("/th");
				for(int i = 0;i < 3;i++)
				{
					fallingItems[i].setImage(pickupImage, 0, 0, 14, 8, 8);
					fallingItems[i].frames = new int[] {
						0, 0, 0, 0, 0, 0, 0, 0 };
				}
				safetyNet.setImage(safetyNetImage, 0, 0, safetyNetImage.getWidth(),
					safetyNetImage.getHeight() / 4, 4);
			}

			// Count the bricks that must be cleared
			for(int brick = 0;brick < 10 * 16;brick++)
			{
				if(brickGrid[brick] > 0)
				{
					int brickType;
					// The low nibble is the brick type. Types 1..8 take one hit and count toward
					// clearing. Type 9 is multi-hit and also counts. Other types stay but never
					// need clearing.
					if((brickType = (brickGrid[brick] & 0x0F)) <= 8)
					{
						// The animation flag of a plain brick starts at its type minus one.
						brickFlags[brick] = brickType - 1;
						bricksLeft++;
					}
					else
					{
						brickFlags[brick] = 1;
						if(brickType == 9)
							bricksLeft++;
					}
				}
			}
		}
		// nextInt() % 5 is -4..4, so +4 gives 0..8 and % 8 folds 8 back to 0. For example, -4 and
		// 4 both give 20.
		ballSpeedStart = ((random.nextInt() % 5) + 4) % 8 + 20; // Range: 20 to 27
		// Same folding as above, giving 0..7. This is added once on the first top wall hit.
		bonusPending = ((random.nextInt() % 5) + 4) % 8;
		redrawFlag = 1;

		layoutBoard();
		resetRound(0);

		if(safetyNetImage != null)
			safetyNet.setPosition(boardLeft, paddleState[1]);
		phase = 10;
		playSound(false, soundIds[0]);
		pauseBriefly();
	}


	/**
	 * checkCheatCode
	 */
	private static void checkCheatCode(int key)
	{
		int i, j;
	
		for(i = 0;i < keyHistory.length - 1;i++)
			keyHistory[i] = keyHistory[i + 1];
		keyHistory[i] = key;
		
		for(j = 0;j < cheatCodes.length;j++)
		{
			for(i = 0;i < cheatCodes[j].length;i++)
			{
				if(cheatCodes[j][i] != keyHistory[keyHistory.length
					- cheatCodes[j].length + i])
				{
					// Tail of keyHistory compared against each 8-key code.
					break;
				}
			}
			if(i == cheatCodes[j].length)
			{
				switch(j)
				{
				case 0:
					cheatFlag = 1;
					break;
				case 1:
					maxLevel = 98;
					break;
				}
				cheatActivated = 1;
			}
		}
	}

	/**
	 * handleKey
	 */
	public static void handleKey(int key)
	{
		checkCheatCode(key);

		if(phase == 1001)
		{
			if(KeyInput.isFire(key))
				returnToMenu();
		}
		else if((playState == 1 && phase == 20)
			|| phase == 60)
		{
			// Negative lives mean game over: a key returns to the menu instead of starting a
			// round.
			if(lives >= 0)
			{
				// Hold the ball for 50 updates before launch.
				ballHold[0] = 50;
				redrawFlag = 1;
				phase = 40;
				lastInputTime = System.currentTimeMillis();
				lastHintTime = System.currentTimeMillis();
			}
			else
				returnToMenu();
		}
		else if(phase == 40)
		{
			if(KeyInput.isFire(key)) // Fire keys
			{
				int i;
				// Check if shoot requested
				if(paddleState[11] == 4 || paddleState[11] == -4)
				{
					playSound(false, soundIds[9]);
					// Fire a laser
					for(i = 0;i < 2;i++)
					{
						if(bullets[i].state == -1)
						{
							break; // Bullet unused
						}
					}
					if(i < 2) // Unused bullet found
					{
						// The bullet starts at the paddle's x + 7 and a fixed height above
						// boardTop.
						bullets[i].setPosition(paddleState[0] + 7, boardTop + 167);
						bullets[i].state = 0;
					}
				}
				else
				{
					// Release all sticky balls
					for(i = 0;i < 8;i++)
					{
						if(ballHold[i] != 0)
						{
							playState = 1;
							ballHold[i] = 0;
						}
					}
				}
			}
			else if(cheatFlag == 1) // Debug keys
			{
				if(key == '2' && level < 98) // Next level
				{
					loadLevel(level + 1);
					ballHold[0] = -50; // Wait for the round start
				}
				else if(key == '8' && level > 0) // Previous level
				{
					loadLevel(level - 1);
					ballHold[0] = -50; // Wait for the round start
				}
				else if(key == '3'
					&& (level + 1) % 11 != 0)
				{
					// Drop a bonus item, but
					// not on the boss level
					for(int i = 0;i < 3;i++)
					{
						if(fallingItems[i].state == -1)
						{
							// Item unused. Use it
							cycleIndex--;
							if(cycleIndex < 0)
								cycleIndex = 8;
							for(int j = 0;j < fallingItems[i].frames.length;j++)
								fallingItems[i].frames[j] = cycleIndex * 8;
							fallingItems[i].setPosition(boardLeft, boardTop);
							fallingItems[i].state = 0;
							break;
						}
					}
				}
				else if(key == '7'
					&& (level + 1) % 11 != 0)
				{
					// Turn on the safety net
					paddleState[10] = 1;
				}
				else if(key == '9')
				{
					// Open exit gate
					gateTimer = 0;
				}
				else if(key == '1')
				{
					// Add another life
					if(lives < 6)
					{
						lives++;
						livesDirty = 1;
					}
				}
			}
		}
	}


	/**
	 * Calculates the move of the paddle, the bullets and the balls
	 */
	public static void updateGame()
	{
		// Only phase 40 (play) and the animation phases 100..500 and 70 move objects.
		if(phase >= 1000 || phase == 20 || phase == 10 || phase == 60
			|| phase == 90 || phase == 99 || phase == 65
			|| playState != 1)
		{
			return;
		}
		boolean movePaddle = false;

	    // Open the gate after two minutes without a paddle hit
	    if(System.currentTimeMillis() - lastInputTime > 120000)
		{
			gateTimer = 0;
			lastInputTime = System.currentTimeMillis();
		}

		if(phase == 70)
		{
			paddleState[0] += slowMove;
			// In phase 70 the paddle slides right through the open gate. Leaving the board loads
			// the next level.
			if(paddleState[0] > boardRight + 1)
			{
				loadLevel(level + 1);
				ballHold[0] = -50; // Wait for the round start
				return;
			}
		}
		else
		{
			if(gameMode == 0 && (KeyInput.keyState & 4) != 0)
			{
				if(paddleState[0] > boardLeft)
				{
					paddleState[2] = paddleState[0];
					// paddleState[8] is the held direction (2 left, 1 right) and [9] the frames
					// held. The move grows from slowMove to mediumMove, and from the third frame
					// to fastMove.
					if(paddleState[8] == 2)
					{
						if(paddleState[9] >= 3)
							paddleState[0] -= fastMove;
						else
							paddleState[0] -= mediumMove;
						paddleState[9]++;
					}
					else
					{
						paddleState[0] -= slowMove;
						paddleState[8] = 2;
						paddleState[9] = 1;
					}
					if(paddleState[0] < boardLeft)
						paddleState[0] = boardLeft;
					movePaddle = true;
				}
			}
			else if(gameMode == 0 && (KeyInput.keyState & 8) != 0)
			{
				if((paddleState[0] + paddleState[6] - 1) < boardRight)
				{
					paddleState[2] = paddleState[0];
					if(paddleState[8] == 1)
					{
						if(paddleState[9] >= 3)
							paddleState[0] += fastMove;
						else
							paddleState[0] += mediumMove;
						paddleState[9]++;
					}
					else
					{
						paddleState[0] += slowMove;
						paddleState[8] = 1;
						paddleState[9] = 1;
					}
					// Passing the right wall with the gate open starts the exit, otherwise the
					// paddle is clamped.
					if(paddleState[0] + paddleState[6] > boardRight)
					{
						if(gateTimer >= 0)
						{
							phase = 70;
						}
						else
						{
							paddleState[0] = boardRight - paddleState[6];
						}
					}
					movePaddle = true;
				}
			}
			else
			{
				paddleState[9] = 0;
				paddleState[8] = 0;
			}
			// Held balls follow the paddle, clamped to the walls.
			if(movePaddle && trailCount == 0)
			{
				for(int i = 0;i < 8;i++)
				{
					if(ballHold[i] > 0)
					{
						if(ballY[i] > paddleState[1] - 5 - 5)
						{
							ballX[i] = Math.min(
								Math.max(
									ballX[i] + (paddleState[0] - paddleState[2]),
									boardLeft), boardRight - 5);
							ballY[i] = paddleState[1] - 5;
						}
					}
				}
			}
		}

		if(phase != 70)
		{
			for(int i = 0;i < 2;i++)
			{
				int brick;
				
				if(bullets[i].state >= 0)
				{
					// Both ends of the 14-wide bullet are tested, so a bullet can hit two bricks
					// at once.
					if((brick = brickIndexAt(bullets[i].x, bullets[i].y)) > 0)
					{
						brick--;
						hitBrick(brick, brick % 10 * 14 + boardLeft,
							brick / 10 * 7 + boardTop, false);
						bullets[i].state = -2;
					}
					if((brick = brickIndexAt(bullets[i].x + 14 - 1,
						bullets[i].y)) > 0)
					{
						brick--;
						hitBrick(brick, brick % 10 * 14 + boardLeft,
							brick / 10 * 7 + boardTop, false);
						bullets[i].state = -2;
					}
				}
			}

			int contact;
			for(int i = 0;i < 8;i++)
			{
				if(balls[i].state > -1)
				{
					contact = updateBall(i, 5);
					// Every 8th brick hit raises that ball's power by 1, up to 51.
					if(trailCount == 0 && contact >= 3)
					{
						hitCounter++;
						if(hitCounter >= 8)
						{
							hitCounter = 0;
							ballPower[i]++;
							if(ballPower[i] >= 51)
								ballPower[i] = 51;
						}
						ballTimer[i] += ballDelay[i];
					}

					// Lower the speed index of the main ball
					// at most every 30 seconds
					if(trailCount == 0 && contact > 0 && i == 0)
					{
						// The main ball's speed index drops by 5, at least 10, at most once per 30
						// s of brick contact.
						if(System.currentTimeMillis() - lastHintTime >= 30000)
						{
							ballSpeed[0] -= 5;
							if(ballSpeed[0] < 10)
								ballSpeed[0] = 10;
							lastHintTime = System.currentTimeMillis();
						}
					}
				}
			
				// Only the main ball moves while a trail is shown
				if(trailCount > 0)
					break;
			}
		}
	}


	/**
	 * updateBall
	 */
	private static int updateBall(int ball, int size)
	{
		if(ballHold[ball] > 0)
		{
			ballHold[ball]--;
			return 0; // Ball stays on the paddle
		}

		int brickContact;

		// Clamp the speed index to the table
		if(ballSpeed[ball] >= 80)
			ballSpeed[ball] = 80 - 1;

		if(ballSpeed[ball] < 10)
			ballSpeed[ball] = 10;

		// Push the ball back inside the playfield
		if(ballX[ball] < boardLeft)
		{
			ballDirX[ball] = 1;
			ballX[ball] = boardLeft + 1;
		}

		if(ballX[ball] + size > boardRight)
		{
			ballDirX[ball] = -1;
			ballX[ball] = boardRight - size - 1;
		}

		if(ballY[ball] < boardTop)
		{
			ballDirY[ball] = 1;
			ballY[ball] = boardTop + 1;
		}

		// Reinitialize if first start of move
		if(ballTimer[ball] >= ballDelay[ball])
		{
			prevBallX[ball] = ballX[ball];
			prevBallY[ball] = ballY[ball];
			ballTimer[ball] = 0;
			// Ball power is clamped to 20..51 on paddle hits, giving 4..10 steps per draw. The
			// start power of 20..27 gives 4 or 5.
			speedStep = ballPower[ball] / 5; // Steps per draw from the ball power
		}

		// Number of steps for this move
		ballDelay[ball] = Math.max(speedXTable[ballSpeed[ball]],
			speedYTable[ballSpeed[ball]]) / speedStep * speedStep + speedStep;
		
		while(ballTimer[ball] < ballDelay[ball])
		{
			ballTimer[ball]++; // Increase clock

			// Linear interpolation along the longer axis
			if(speedYTable[ballSpeed[ball]] > speedXTable[ballSpeed[ball]])
			{
				ballX[ball] = interpolate(speedXTable[ballSpeed[ball]],
					speedYTable[ballSpeed[ball]], ballDirX[ball], ballTimer[ball],
					prevBallX[ball]);
				ballY[ball] = ballDirY[ball] * ballTimer[ball] + prevBallY[ball];
			}
			else
			{
				ballY[ball] = interpolate(speedYTable[ballSpeed[ball]],
					speedXTable[ballSpeed[ball]], ballDirY[ball], ballTimer[ball],
					prevBallY[ball]);
				ballX[ball] = ballDirX[ball] * ballTimer[ball] + prevBallX[ball];
			}

			// Near the bottom: redraw the lives
			if(ballY[ball] >= boardBottom - 6 - 1)
				livesDirty = 1;

			// check floor collision and remove ball
			if(balls[ball].state >= 0 && ballY[ball] > boardBottom)
			{
				ballCount--;
				if(ballCount > 0)
				{
					// Slot 0 is the main ball that drives sounds, the trail and speed changes, so
					// a live ball is moved into it.
					if(ball == 0)
					{
						// Move another ball into slot 0
						for(int i = 1;i < 8;i++)
						{
							if(balls[i].state >= 0 && ballLost[i] == 0)
							{
								ballDirY[0] = ballDirY[i];
								ballDirX[0] = ballDirX[i];
								ballSpeed[0] = ballSpeed[i];
								ballX[0] = ballX[i];
								ballY[0] = ballY[i];
								prevBallX[0] = prevBallX[i];
								prevBallY[0] = prevBallY[i];
								ballPower[0] = ballPower[i];
								balls[0].state = balls[i].state;
								ballLost[0] = 0;
								ballWallHitX[0] = ballWallHitX[i];
								ballWallHitY[0] = ballWallHitY[i];
								ballLastBrick[0] = ballLastBrick[i];
								balls[i].state = -2;
								return 0;
							}
						}
					}
					else
					{
						balls[ball].state = -2;
					}
				}
				else
				{
					if(phase != 60 && phase != 70)
					{
						ballLost[ball] = 0;
						playState = 0;
						phase = 90;
					}
				}
				return 0;
			}

			// Reset wall flags once back inside the playfield
			if(ballWallHitX[ball] == 1 && ballX[ball] > boardLeft
				&& ballX[ball] + size < boardRight)
			{
				ballWallHitX[ball] = 0;
			}

			// The flag is cleared only between the top paddle record and the paddle, so one paddle
			// hit cannot bounce twice.
			if(ballWallHitY[ball] == 1 && ballY[ball] > prevPaddleState[1] + prevPaddleState[7]
				&& ballY[ball] + size < paddleState[1])
			{
				ballWallHitY[ball] = 0;
			}

			// Check field collision
			if(ballWallHitX[ball] == 0 && ballX[ball] <= boardLeft)
			{
				if(ball == 0)
					playSound(false, soundIds[10]);
				ballWallHitX[ball] = 1;
				ballLastBrick[ball] = 0;
				ballDirX[ball] = 1;
				ballTimer[ball] += ballDelay[ball];
				// Moves back inside only if more than 2 units past the wall. A smaller overshoot
				// is left for the next step.
				if(ballX[ball] < boardLeft - 2)
					ballX[ball] = boardLeft + 1; // Make sure ball is inside playfield
				return 2;
			}
			else if(ballWallHitX[ball] == 0 && ballX[ball] + size >= boardRight)
			{
				if(ball == 0)
					playSound(false, soundIds[10]);
				ballWallHitX[ball] = 1;
				ballLastBrick[ball] = 0;
				ballDirX[ball] = -1;
				ballTimer[ball] += ballDelay[ball];
				if(ballX[ball] + size > boardRight + 2)
					ballX[ball] = boardRight - size - 1; // Make sure ball is inside playfield
				return 2;
			}

			if(ballWallHitY[ball] == 0 && ballY[ball] <= boardTop)
			{
				if(ball == 0)
					playSound(false, soundIds[10]);
				ballWallHitY[ball] = 1;
				ballLastBrick[ball] = 0;
				ballDirY[ball] = 1;
				ballTimer[ball] += ballDelay[ball];
				if(ballY[ball] < boardTop - 2)
					ballY[ball] = boardTop + 1; // Make sure ball is inside playfield
				/* Bonus for hitting top wall */
				if(bonusPending > 0)
				{
					ballPower[ball] += bonusPending;
					bonusPending = 0;
				}
				return 2;
			}

			// Bricks only occupy the upper part of the board
			if(ballY[ball] <= brickZoneBottom)
			{
				// Check block contact
				brickContact = bounceOffBricks(ball);
				if(brickContact > 0) // -1 is no
				{
					// (type & 0x0A) == 0x0A marks an indestructible brick. Repeated hits on these
					// count toward an angle change so the ball cannot loop forever.
					if(brickGrid[brickContact - 1] > -1
						&& (brickGrid[brickContact - 1] & 0x0A) == 0x0A)
					{
						ballTimer[ball] += ballDelay[ball];
						comboCount++;
						// The angle is forced only when the count is exactly 20. The index then
						// flips between 40 and 40 +/- 5.
						if(comboCount == 20)
						{
							// 20 indestructible brick hits in a row: change the angle
							if(ballSpeed[ball] == 40)
							{
								ballSpeed[ball] = 40 + (5 * ballDirX[ball]);
							}
							else
								ballSpeed[ball] = 40;
						}
						else if((System.currentTimeMillis() % 11) == 0)
						{
							// Occasionally nudge the angle
							ballSpeed[ball] += ballDirX[ball];
							if(ballSpeed[ball] < 0)
								ballSpeed[ball] += 2;
							if(ballSpeed[ball] >= 80)
								ballSpeed[ball] = 80 - 2;
						}
					}
					else
						comboCount = 0;
					// Remember the brick to avoid hitting it twice
					ballLastBrick[ball] = brickContact;
					// In trail mode the ball keeps stepping through bricks instead of ending its
					// move.
					if(trailCount == 0 || ball >= 8)
						return 3;
				}
				else if(brickContact < 0) // -1 is no
					ballLastBrick[ball] = 0;
			}
			else
				ballLastBrick[ball] = 0; // Not in block zone

			// Check paddle collision.
			if(ballWallHitY[ball] == 0 && ballLost[ball] == 0 && ballDirY[ball] == 1
				&& ballY[ball] + size >= paddleState[1])
			{
				// Find out if we hit the paddle
				if(handlePaddleCollision(ball, paddleState) == 1)
				{
					ballWallHitY[ball] = 1;
					ballTimer[ball] += ballDelay[ball];
					return 1;
				}
			}

		    // Stop after speedStep steps
		    if(ballTimer[ball] % speedStep == 0)
		        break;
		}
		return 0;
	}


	/**
	 * interpolate
	 */
	private static int interpolate(int speed1, int speed2, int direction, int timer, int previous)
	{
		// Minor-axis coordinate proportional to elapsed steps. With speed1 3, speed2 12, direction
		// 1, timer 8 and previous 100, the result is 102.
		return speed1 * direction * timer / speed2 + previous;
	}


	/**
	 * handlePaddleCollision
	 */
	private static int handlePaddleCollision(int ball, int[] state)
	{
		int paddlePos = state[0];
		int padPosY = state[1];
		int paddleWidth = state[6];
		int paddleHeight = state[7];
		
		// The hit counts when the ball overlaps the paddle, when the safety net is on, or when the
		// paddle is at a wall and the ball is within 5 units of it.
		if(ballY[ball] < padPosY + paddleHeight - 3
			&& (state[10] == 1
				|| ((paddlePos + paddleWidth >= ballX[ball]
					&& paddlePos <= ballX[ball] + 5)
				|| (boardLeft + 5 > paddlePos
					&& ballX[ball] < boardLeft + 5)
				|| (boardRight - 5 < paddlePos + paddleWidth
					&& ballX[ball] + 5 > boardRight - 5))))
		{
			// Hit paddle
			if(ball == 0)
				playSound(false, soundIds[8]);

	        // Reset the idle timer
	        lastInputTime = System.currentTimeMillis();

			// A bounce outside the paddle's span came from the safety net, which is used up by it.
			if(state[10] != 0
				&& (paddlePos + paddleWidth < ballX[ball]
					|| paddlePos > ballX[ball] + 5))
			{
				// Bounced by the safety net beside the paddle: use it up
				if(paddlePos + paddleWidth < ballX[ball]
					|| paddlePos >= ballX[ball] + 5)
					state[10] = 0;
			}
			else
			{
				// Bit 0x01 of paddleState[11] is catch mode. Catch mode is 1 and the laser is
				// +/-4, so the laser does not catch.
				if((state[11] & 0x01) != 0)
				{
					// Catch effect on
					ballHold[ball] = 100;
					ballTimer[ball] = 100;
					// A paddle in the upper part of the screen (y below 91) holds the ball under
					// itself. Otherwise the ball is held on top.
					if(state[1] < 91)
						ballY[ball] = state[1] + state[7];
					else
						ballY[ball] = state[1] - 5;
				}
				// Hit position of the ball centre along the paddle, clamped to 0..width-1.
				int sidePos = ballX[ball] + 3 - paddlePos;
				if(sidePos < 0)
					sidePos = 0; // Limit
				else if(sidePos >= paddleWidth)
					sidePos = paddleWidth - 1;
				// Left side hit
				if(sidePos < paddleWidth / 2)
				{
					ballDirX[ball] = -1;
					if(sidePos > paddleWidth / 3)
					{
						ballSpeed[ball] = 25;
					}
					else if(sidePos > paddleWidth / 6)
					{
						ballSpeed[ball] = 50;
					}
					else
					{
						// Edge
						ballSpeed[ball] = 70;
					}
				}
				// Right side hit
				else
				{
					ballDirX[ball] = 1;
					// Mirror of the left side: up to 18 gives 25, up to 23 gives 50, beyond gives
					// 70.
					if(sidePos <= paddleWidth * 2 / 3)
					{
						ballSpeed[ball] = 25;
					}
					else if(sidePos <= paddleWidth * 5 / 6)
					{
						ballSpeed[ball] = 50;
					}
					else // Edge
					{
						ballSpeed[ball] = 70;
					}
				}
			}

			// Keeps power in 20..51, so speedStep stays 4..10.
			if(ballPower[ball] > 51)
				ballPower[ball] = 51;
			if(ballPower[ball] < 20)
				ballPower[ball] = 20;
			ballDirY[ball] = ballDirY[ball] * -1; // Reverse direction
			return 1; // Sent back up
		}
		// Missed the paddle. Ball has fallen off
		else if(ballY[ball] > padPosY + 7)
		{
			ballLost[ball] = 1;
			// Losing the head of a trail loses the whole trail.
			if(ball == 0 && trailCount > 0)
			{
				ballLost[0] = 1;
				for(int i = 1;i < 8;i++)
				{
					ballLost[i] = 1;
					balls[i].state = -2;
				}
			}
		}
		return 0;
	}


	/**
	 * bounceOffBricks
	 */
	private static int bounceOffBricks(int ball)
	{
		int resultBrick = 0;
		int brickX, brickY;
		int centerX = ballX[ball] + 3;
		int centerY = ballY[ball] + 3;
		int dirX = ballDirX[ball];
		int dirY = ballDirY[ball];

		// Find the four bricks that are contacted
		int brickLeftTop = brickIndexAt(ballX[ball], ballY[ball]);
		int brickRightTop = brickIndexAt(ballX[ball] + 5, ballY[ball]);
		int brickLeftBottom = brickIndexAt(ballX[ball], ballY[ball] + 5);
		int brickRightBottom = brickIndexAt(ballX[ball] + 5, ballY[ball] + 5);

		// Trail balls pass through breakable bricks. The position is corrected only for
		// indestructible ones (0x0A).
		boolean ballPass = ball < 8 && trailCount > 0; // Do not remove bricks

		if(brickLeftTop < 0 && brickRightTop < 0 && brickLeftBottom < 0
			&& brickRightBottom < 0)
		{
			return -1; // No bricks contacted
		}
		// collision with topLeft
		if(brickLeftTop > 0)
		{
			// Both top corners in the same brick means a flat hit on its underside, so the ball
			// goes down.
			if(brickLeftTop == brickRightTop)
			{
				if(!ballPass
					|| (brickGrid[brickLeftTop - 1] & 0x0A) == 0x0A)
				{
					ballY[ball]++; // Correct position
				}
				resultBrick = brickLeftTop;
				dirY = 1; // Top touches bricks
			}
			else if(brickLeftTop == brickLeftBottom)
			{
				if(!ballPass
					|| (brickGrid[brickLeftTop - 1] & 0x0A) == 0x0A)
				{
					ballX[ball]++; // Correct position
				}
				resultBrick = brickLeftTop;
				dirX = 1; // Left touches bricks
			}
		}

		// collision with bottomRight
		if(brickRightBottom > 0)
		{
			// Both bottom corners in one brick means a flat hit on its top, so the ball goes up.
			if(brickRightBottom == brickLeftBottom)
			{
				if(!ballPass
					|| (brickGrid[brickRightBottom - 1] & 0x0A) == 0x0A)
				{
					ballY[ball]--; // Correct position
				}
				resultBrick = brickLeftBottom;
				dirY = -1; // Bottom touches bricks
			}
			else if(brickRightBottom == brickRightTop)
			{
				if(!ballPass
					|| (brickGrid[brickRightBottom - 1] & 0x0A) == 0x0A)
				{
					ballX[ball]--; // Correct position
				}
				resultBrick = brickRightTop;
				dirX = -1; // Right touches bricks
			}
		}

		if(resultBrick != 0)
		{
			brickY = (resultBrick - 1) / 10 * 7 + boardTop;
			brickX = (resultBrick - 1) % 10 * 14 + boardLeft;
			// Only react to a brick not hit just before
			if(resultBrick != ballLastBrick[ball])
			{
				if((brickGrid[resultBrick - 1] & 0x0A) == 0x0A || trailCount == 0)
				{
					ballDirX[ball] = dirX; // Reverse ball direction
					ballDirY[ball] = dirY;
				}
				int hitSound = hitBrick(resultBrick - 1, brickX, brickY, ballPass);
				if(trailCount == 0 && ball == 0)
					playSound(false, hitSound);
			}
			return resultBrick;
		}
		else
		{
			// With no edge match, a single contacted brick is chosen only when it is the only one
			// touched.
			if(brickRightTop < 0 && brickLeftBottom < 0
				&& brickRightBottom < 0)
			{
				resultBrick = brickLeftTop;
			}
			if(brickLeftTop < 0 && brickLeftBottom < 0
				&& brickRightBottom < 0)
			{
				resultBrick = brickRightTop;
			}
			if(brickLeftTop < 0 && brickRightTop < 0
				&& brickRightBottom < 0)
			{
				resultBrick = brickLeftBottom;
			}
			if(brickLeftTop < 0 && brickRightTop < 0
				&& brickLeftBottom < 0)
			{
				resultBrick = brickRightBottom;
			}
		}

		if(resultBrick == 0)
		{
			/** Remove side duplicates **/
			if(brickRightTop > 0 && brickLeftBottom > 0)
				brickLeftTop = brickRightBottom = -1; 
			if(brickLeftTop > 0 && brickRightBottom > 0)
				brickRightTop = brickLeftBottom = -1; 

			/** Remove past corner hits **/
			if(brickLeftTop > 0)
			{
				if(brickLeftBottom > 0)
				{
					// Discard a corner brick whose row or column the ball centre has already
					// passed. This avoids bouncing off a corner seen from inside.
					if(centerY >= (brickLeftTop - 1) / 10
						* 7 + boardTop + 7)
					{
						brickLeftTop = -1;
					}
				}
				else if(brickRightTop > 0)
				{
					if(centerX >= (brickLeftTop - 1) % 10
						* 14 + boardLeft + 14)
					{
						brickLeftTop = -1;
					}
				}
			}

			if(brickLeftBottom > 0)
			{
				if(brickLeftTop > 0)
				{
					if(centerY < (brickLeftBottom - 1) / 10 * 7
						+ boardTop)
					{
						brickLeftBottom = -1;
					}
				}
				else if(brickRightBottom > 0)
				{
					if(centerX >= (brickLeftBottom - 1) % 10
						* 14 + boardLeft + 14)
					{
						brickLeftBottom = -1;
					}
				}
			}

			if(brickRightTop > 0)
			{
				if(brickRightBottom > 0)
				{
					if(centerY < (brickRightTop - 1) / 10 * 7
						+ boardTop)
					{
						brickRightTop = -1;
					}
				}
				else if(brickLeftTop > 0)
				{
					if(centerX < (brickRightTop - 1) % 10 * 14
						+ boardLeft)
					{
						brickRightTop = -1;
					}
				}
			}

			if(brickRightBottom > 0)
			{
				if(brickRightTop > 0)
				{
					if(centerY < (brickRightBottom - 1) / 10
						* 7 + boardTop)
					{
						brickRightBottom = -1;
					}
				}
				else if(brickLeftBottom > 0)
				{
					if(centerX < (brickRightBottom - 1) % 10
						* 14 + boardLeft)
					{
						brickRightBottom = -1;
					}
				}
			}

			// Take the remaining hit block
			if(brickLeftTop > 0)
				resultBrick = brickLeftTop;
			else if(brickRightTop > 0)
				resultBrick = brickRightTop;
			else if(brickLeftBottom > 0)
				resultBrick = brickLeftBottom;
			else if(brickRightBottom > 0)
				resultBrick = brickRightBottom;
		}

		if(resultBrick != 0)
		{
			brickY = (resultBrick - 1) / 10 * 7 + boardTop;
			brickX = (resultBrick - 1) % 10 * 14 + boardLeft;

			int reverseDirection = 0;

			// Face bits: 0x01 top, 0x02 bottom, 0x04 left, 0x08 right. A ball moving right can
			// only meet a left face (0x07 clears right), and a ball moving down only a top face
			// (0x0D clears bottom).
			if(ballDirX[ball] > 0)
				reverseDirection = 0x07;
			else
				reverseDirection = 0x0B;

			if(ballDirY[ball] > 0)
				reverseDirection &= 0x0D;
			else
				reverseDirection &= 0x0E;

			// Indices are 1-based, so resultBrick - 2 is the left neighbour. A face touching
			// another brick or the board edge cannot be hit.
			if((resultBrick - 1) % 10 == 0
				|| brickGrid[resultBrick - 1 - 1] != 0)
			{
				// Cannot block coming from left
				reverseDirection &= 0x0B;
			}

			// resultBrick % 10 == 0 is the last column, and brickGrid[resultBrick] is the right
			// neighbour.
			if(resultBrick % 10 == 0 || brickGrid[resultBrick] != 0)
			{
				// Cannot block coming from right
				reverseDirection &= 0x07;
			}

			// The first 10 indices are the top row. resultBrick - 11 is the cell above.
			if(resultBrick <= 10
				|| brickGrid[resultBrick - 10 - 1] != 0)
			{
				// Cannot block coming from top
				reverseDirection &= 0x0E;
			}

			// The cell below exists only for rows 0..14 (indices up to 150).
			if(resultBrick < 10 * 15
				&& brickGrid[resultBrick + 10 - 1] != 0)
			{
				// Cannot block coming from bottom
				reverseDirection &= 0x0D;
			}

			// Center inside the brick columns: no horizontal bounce
			if(brickX <= centerX && brickX + 14 > centerX)
				reverseDirection = reverseDirection & 0x0B & 0x07;

			// Center inside the brick rows: no vertical bounce
			if(brickY <= centerY && brickY + 7 > centerY)
				reverseDirection = reverseDirection & 0x0E & 0x0D;

			// Hit top
			if(reverseDirection != 0x01 && centerY >= brickY)
				reverseDirection &= 0x0E;

			// Hit bottom
			if(reverseDirection != 0x02 && centerY < brickY + 7 - 1)
				reverseDirection &= 0x0D;

			// Hit left
			if(reverseDirection != 0x04 && centerX > brickX)
				reverseDirection &= 0x0B;

			// Hit right
			if(reverseDirection != 0x08 && centerX < brickX + 14)
				reverseDirection &= 0x07;

			// No face left means a corner hit: both directions reverse.
			if(reverseDirection == 0)
			{
				dirX *= -1; // Invert
				dirY *= -1; // Invert
			}

			if((reverseDirection & 0x01) != 0)
			{
				if(!ballPass
					|| (brickGrid[resultBrick - 1] & 0x0A) == 0x0A)
				{
					ballY[ball]--; // Correct position
				}
				dirY = -1; // Top
			}
			else if((reverseDirection & 0x02) != 0)
			{
				if(!ballPass
					|| (brickGrid[resultBrick - 1] & 0x0A) == 0x0A)
				{
					ballY[ball]++; // Correct position
				}
				dirY = 1; // Bottom
			}

			if((reverseDirection & 0x04) != 0)
			{
				if(!ballPass
					|| (brickGrid[resultBrick - 1] & 0x0A) == 0x0A)
				{
					ballX[ball]--; // Correct position 
				}
				dirX = -1; // Left
			}
			else if((reverseDirection & 0x08) != 0)
			{
				if(!ballPass
					|| (brickGrid[resultBrick - 1] & 0x0A) == 0x0A)
				{
					ballX[ball]++; // Correct position 
				}
				dirX = 1; // Right
			}

			// Check if the ball is inside block
			if(centerY >= brickY && centerY < brickY + 7
				&& centerX >= brickX && centerX < brickX + 14)
			{
				if((reverseDirection & 0x01) != 0)
					ballDirY[ball] = -1;
				else if((reverseDirection & 0x02) != 0)
					ballDirY[ball] = 1;

				if((reverseDirection & 0x04) != 0)
					ballDirX[ball] = -1;
				else if((reverseDirection & 0x08) != 0)
					ballDirX[ball] = 1;
			}

			// Only react to a brick not hit just before
			if(resultBrick != ballLastBrick[ball])
			{
				if((brickGrid[resultBrick - 1] & 0x0A) == 0x0A || trailCount == 0)
				{
					ballDirX[ball] = dirX; // Reverse ball direction
					ballDirY[ball] = dirY;
				}
				
				int hitSound = hitBrick(resultBrick - 1, brickX, brickY, ballPass);
				if(trailCount == 0 && ball == 0)
				{
					// Only first ball makes sounds
					playSound(false, hitSound);
				}
			}
			else
			{
				if((reverseDirection & 0x01) != 0)
					ballDirY[ball] = -1;
				if((reverseDirection & 0x02) != 0)
					ballDirY[ball] = 1;
				if((reverseDirection & 0x04) != 0)
					ballDirX[ball] = -1;
				if((reverseDirection & 0x08) != 0)
					ballDirX[ball] = 1;
			}
			return resultBrick;
		}
		return -1;
	}


	/**
	 * Returns the 1-based brick index at a position, negative if there is no brick
	 */
	private static int brickIndexAt(int x, int y)
	{
		// Clamp to the 140x182 playfield, so a point outside it maps to the nearest edge cell.
		// Cells are 14 wide and 7 high. For example, x - boardLeft = 30 and y - boardTop = 15 give
		// column 2, row 2 and index 22.
		int boardX = Math.min(Math.max(x - boardLeft, 0), 139);
		int boardY = Math.min(Math.max(y - boardTop, 0), 181);
		int index;
		
		boardX /= 14; 
		boardY /= 7;
		// Only the first 160 cells (10 columns x 16 rows) can hold bricks. Lower rows always
		// report "no brick".
		if((index = boardY * 10 + boardX) >= 0
			&& index < 10 * 16 && brickGrid[index] > 0)
		{
			// Hit a brick
			return (index + 1);
		}
		// A miss still encodes the cell as -(index + 1), so callers must test only the sign. Zero
		// is never returned.
		return -(index + 1);
	}


	/**
	 * hitBrick
	 */
	private static int hitBrick(int index, int x, int y, boolean passMode)
	{
		if(index < 0 || index >= 160 || brickGrid[index] == 0)
			return -1; // No block
			
		int brickType, hitStrength;

		// (level + 1) % 11 == 0 makes levels 10, 21, 32, ... boss levels. Each hit costs one of
		// the 20 hits set in resetRound.
		if((level + 1) % 11 == 0) // Boss level
		{
			bricksLeft--;
			score += 500;
			if(bricksLeft < 1)
			{
				score += 5000;
				phase = 65; // Level end animation
			}
			else
			{
				if(character.state == 0)
					character.advance();
			}
		}
		else // Normal level
		{
			// Indestructible bricks only start their animation, and only when it is idle (low 15
			// bits 0).
			if((brickGrid[index] & 0x0A) == 0x0A)
			{
				// Indestructible brick: only animate it
				if((brickFlags[index] & 0x7FFF) == 0)
				{
					brickFlags[index]++;
					brickFlags[index] |= 0x8000; // Redraw coming up next frame
				}
			}
			else if((brickGrid[index] & 0x09) == 0x09)
			{
				// Bits 4..7 of a multi-hit brick hold the hits left. Zero, or a trail ball,
				// destroys it.
				if((hitStrength = ((brickGrid[index] >>> 4) & 0x0F)) == 0
					|| passMode)
				{
					bricksLeft--;
					// -1 marks the cell for clearing in paintBricks, which then sets it to 0.
					brickGrid[index] = -1; // Destroy the brick
				}
				else
				{
					if((brickFlags[index] & 0x7FFF) == 0)
					{
						brickFlags[index]++;
						brickFlags[index] |= 0x8000; // Redraw coming up next frame
					}
					hitStrength--;
					brickGrid[index] = brickType = ((hitStrength << 4)
						| 9); // Store the remaining strength
					score += 50;
				}
			}
			else
			{
				bricksLeft--;

				// Bit 0x40 drops an item, except on the last brick. spawnIndex advances even when
				// all 3 slots are busy.
				if(bricksLeft > 0 && (brickGrid[index] & 0x40) != 0)
				{
					int i;
					
					for(i = 0;i < 3;i++)
					{
						if(fallingItems[i].state == -1)
						{
							// Item unused. Use it
							break;
						}
					}

					if(i < 3) // Item slot free.
					{
						brickType = brickGrid[spawnIndex];	// Item type from the level data
						// Level data values of 9 and up are replaced by a random type 0..8.
						while(brickType >= 9)
							brickType = ((random.nextInt() % 5) + 4);
						for(int j = 0;j < fallingItems[i].frames.length;j++)
						{ 
							// The frame holds type * 8. This is read back as frames[0] / 8 when
							// the item is caught.
							fallingItems[i].frames[j] = brickType * 8;
						}
						fallingItems[i].setPosition(x, y);
						fallingItems[i].state = 0;
					}
					spawnIndex++;
				}
				// Plain bricks score (type + 4) * 10, e.g. type 3 gives 70.
				score += ((brickGrid[index] & 0x0F) + 4) * 10;
				brickGrid[index] = -1;
			}

			// An extra life is given only when the score lands exactly on a multiple of 50000, up
			// to 6 lives.
			if(score != 0 && score % 50000 == 0 && lives < 6)
				lives++;

			if(bricksLeft < 1)
			{
				gateTimer = 0;
				phase = 70;
			}
		}
		return -1;
	}


	/**
	 * Reads the start level and the highest level
	 */
	public static final void readState(DataInputStream is)
	{
		try
		{
			// Levels are stored as signed bytes, which covers 0..98.
			startLevel = is.readByte();
			maxLevel = is.readByte();
		}
		catch(Exception e)
		{ }
	}


	/**
	 * Writes the start level and the highest level
	 */
	public static final void writeState(DataOutputStream os)
	{
		try
		{
			os.writeByte(startLevel);
			// With the debug keys on, store 1 as the highest level
			if(cheatFlag == 1)
				os.writeByte(1);
			else
				os.writeByte(maxLevel);
		}
		catch(Exception e)
		{ }
	}


	/**
	 * layoutBoard
	 */
	private static void layoutBoard()
	{
		pauseBriefly();

		int FrameHeight;
		// The 140x182 playfield is centred. For example, a width of 176 gives boardLeft 18.
		boardLeft = (screenWidth - 140) / 2;
		FrameHeight = 9 + frameImage.getHeight();
		// Vertically centres the scoreboard, its 9-unit gap and 190 units of playfield with
		// border.
		frameY = (screenHeight - (190 + FrameHeight)) / 2;
		if(frameImage.getWidth() <= 156)
			frameX = boardLeft - 8;
		else
			frameX = (screenWidth - frameImage.getWidth()) / 2;
		// The playfield starts below the scoreboard plus one unit per border ring.
		boardTop = frameY + FrameHeight + borderColors.length;
		boardRight = boardLeft + 140;
		boardBottom = boardTop + 182;
		// Bricks are only tested above brickZoneBottom (112 = 16 rows x 7).
		brickZoneBottom = boardTop + 112;
		paddleState[4] = 56 + boardLeft; // Starting Pos X
		// The paddle sits 21 units above the bottom.
		paddleState[5] = boardBottom - 7 - 14; // Starting Pos Y
		prevPaddleState[4] = 70 + boardLeft;
		prevPaddleState[5] = boardTop;

		// Paddle speeds
		fastMove = screenWidth / 13;
		if(fastMove < 1)
			fastMove = 1;
		mediumMove = screenWidth / 25;
		if(mediumMove < 1)
			mediumMove = 1;
		slowMove = screenWidth / 50;
		if(slowMove < 1)
			slowMove = 1;

		character.setPosition(42 + boardLeft, brickZoneBottom - 84);
		// Update Previous coordinates of each ball
		for(int i = 0;i < 8;i++)
		{
			prevBallX[i] = ballX[i];
			prevBallY[i] = ballY[i];
		}

		// Place the exit gate on the right side
		gate.setPosition(boardRight, boardTop + 150 + 12 - 7);
	}


	/**
	 * resetRound
	 */
	private static void resetRound(int mode)
	{
		paddleState[6] = 28;
		paddleState[7] = 7;
		// The second paddle record spans the whole width at the top edge, so balls bounce off the
		// ceiling.
		prevPaddleState[6] = screenWidth;
		prevPaddleState[7] = 0;
		paddleState[11] = 0;

		// Adjust paddle
		paddleLeftCap.offsets[0] = 0;
		paddleBody.offsets[0] = 7;
		paddleRightCap.offsets[0] = 49;
		
		paddleBody.width = 14;
		paddleBody.setImage(spriteSheet, 7, 21, 14, 10, 1);
		
		paddleLeftCap.setPosition(paddleState[4], paddleState[5]);
		paddleBody.setPosition(paddleState[4] + 7, paddleState[5]);
		paddleRightCap.setPosition(paddleState[4] + paddleState[6] - 7,
			paddleState[5]);

		gateTimer = -1;
		ballCount = 1;
		trailCount = 0;
		pendingEffect = 0;
		animStep = 0;
		// Mode 0 also removes the safety net.
		if(mode == 0)
		{
			paddleState[10] = 0;
			prevPaddleState[10] = 0;
		}

		for(int i = 0;i < 8;i++)
		{
			balls[i].setImage(spriteSheet, 110, 31, 9, 9, 1);
			ballTimer[i] = 100;
			balls[i].state = -1;
			ballOwner[i] = -1;
			ballTarget[i] = -1;
		}

		for(int i = 0;i < 3;i++)
			fallingItems[i].state = -1;

		for(int i = 0;i < 2;i++)
			bullets[i].state = -1;

		balls[0].state = 0;

		leftHand.state = -1; // done
		rightHand.state = -1; // done

		paddleState[2] = paddleState[0]; // Previous paddle X
		paddleState[3] = paddleState[1]; // Previous paddle Y
		paddleState[8] = 0;
		paddleState[9] = 0;
		prevPaddleState[2] = prevPaddleState[0];
		prevPaddleState[3] = prevPaddleState[1];
		prevPaddleState[8] = 0;
		prevPaddleState[9] = 0;
		paddleState[0] = paddleState[4]; // paddle X
		paddleState[1] = paddleState[5]; // paddle Y
		prevPaddleState[0] = prevPaddleState[4];
		prevPaddleState[1] = prevPaddleState[5];

		ballDirY[0] = -1;
		ballDirX[0] = 1;
		ballSpeed[0] = 35; // Initial values for start
		// Centres the 5-unit ball on the 28-unit paddle.
		ballX[0] = paddleState[0] + 11;
		ballY[0] = paddleState[1] - 5;
		ballPower[0] = ballSpeedStart;
		ballHold[0] = 50;
		lastInputTime = System.currentTimeMillis();
		lastHintTime = System.currentTimeMillis();
		dropTimer = 30;
		hitCounter = 0;
		ballWallHitY[0] = 0;
		ballWallHitX[0] = 0;
		ballLost[0] = 0;
		ballLastBrick[0] = 0;

		// Boss levels need 20 hits instead of brick counts.
		if((level + 1) % 11 == 0)
			bricksLeft = 20;
	}


	/**
	 * paint
	 */
	public static boolean paint(Graphics g, boolean repaint)
	{
		if(phase >= 1000)
		{
			ResourceLocator.setColor(g, 0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			ResourceLocator.fillRect(g, 0, 0, screenWidth, screenHeight);
			
			if(phase == 1000) // Build the scrolling end text
			{
				textBox.clear();
				// Blank lines of one screen height before and after, so the text scrolls fully in
				// and out.
				for(int i = -1;i < screenHeight / ResourceLocator.fontHeight(GameMain.font);i++)
					textBox.append("\n");
				textBox.append(TextResources.getText("c"));
				for(int i = -1;i < screenHeight / ResourceLocator.fontHeight(GameMain.font);i++)
					textBox.append("\n");
				ResourceLocator.drawTextBox(GameMain.textBox, screenWidth, screenHeight);
				phase++;
				GameMain.soundRequest = 1;
				lastTick = System.currentTimeMillis();
			}
			
			if(GameMain.soundRequest == 1)
			{
				GameMain.soundRequest = 0;
				GameMain.playSound(GameMain.pendingSound, 0);
			}
			
			textBox.paint(g, true, false);

			// Scroll ticker
			endTextOffset--;
			
			// Text shifts one line each time the pixel offset reaches a font height.
			if(-endTextOffset == ResourceLocator.fontHeight(GameMain.font))
			{
				endTextOffset = 0;
				textBox.advance(1);
				if(textBox.isFinished())
				{
					returnToMenu();
					return true;
				}
			}
			textBox.offset = endTextOffset;

			return true;
		}

		// Draw Scores
		if(repaint || redrawFlag == 1)
		{
			ResourceLocator.setColor(g, 0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			ResourceLocator.fillRect(g, 0, 0, screenWidth, screenHeight);

			// Playfield background
			g.setClip(boardLeft, boardTop, 140, 182);
			drawClipped(g, backgroundImage, 0, 0, 0, 0);
			g.setClip(0, 0, screenWidth, screenHeight);

			int frameYMargin = frameY + frameImage.getHeight() + 2;

			// Scoreboard
			ResourceLocator.drawImage(g, frameImage, frameX, frameY, 0);
			// Score and high score with leading zeros
			paintScore(g, score, frameX, frameYMargin, 4 + 4);
			paintScore(g, scores.getScore(1), frameX + frameImage.getWidth()
				- (4 + 4) * 5, frameYMargin, 4 + 4);
		}
		else
		{
			paintBorder(g);

			// Scoreboard
			int frameYMargin = frameY + frameImage.getHeight() + 2;
			g.setClip(0, frameYMargin, screenWidth, 5);
			ResourceLocator.setColor(g, 0x000000);
			ResourceLocator.fillRect(g, frameX, frameYMargin, 4 * 10, 5);

			paintScore(g, score, frameX, frameYMargin, 4 + 4);
		}
		
		// Draw the bricks or the boss
		if((level + 1) % 11 == 0)
		{
			// Boss level
			if(phase != 70)
				paintHands(g);
		}
		else
			paintBricks(g, repaint);

		// The death sequence returns 1 when the round restarts. The frame is then redrawn in full
		// next time.
		if(phase != 90 && phase != 99 || updateDeath(g) != 1)
		{
			if(phase == 50 || phase == 60)
			{
				if(phase != 60)
					playSound(false, soundIds[1]);
				playState = 1;
				ballHold[0] = -50;
				phase = 60;
			}

			// Draw the lives
			if(repaint || redrawFlag == 1 || livesDirty == 1)
				paintLives(g);

			if(ballHold[0] != -50 && phase != 60 && phase != 70
				&& phase != 65 && phase != 90 && phase != 99
				&& phase != 50)
			{
				// Draw the balls
				if(trailCount == 0)
				{
					balls[0].setPosition(ballX[0], ballY[0]);
					balls[0].paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
					if(ballCount > 1)
					{
						for(int i = 1;i < 8;i++)
						{
							if(balls[i].state >= 0)
							{
								balls[i].setPosition(ballX[i], ballY[i]);
								balls[i].paintClipped(g, boardLeft, boardTop, boardRight,
									boardBottom);
							}
						}
					}
				}
				else
				{
					// Trail balls copy their predecessor's position, so the trail grows to 6
					// behind the head.
					if(ballX[0] != prevBallX[0] || ballY[0] != prevBallY[0])
					{
						// Move the trail along
						for(int pos = trailCount;pos > 0;pos--)
						{
							if(balls[pos].state >= 0)
							{
								balls[pos].setPosition(balls[pos - 1].x, balls[pos - 1].y);
								balls[pos].paint(g);
							}
						}
						if(trailCount < 6)
							trailCount++;
						balls[0].setPosition(ballX[0], ballY[0]);
						balls[0].paint(g);
					}
				}
			}
			
			if((level + 1) % 11 == 0 && lives >= 0
				&& ballHold[0] == 0 && phase != 60
				&& phase != 90 && phase != 99
				&& phase != 50 && phase != 70
				&& phase != 65)
			{
				// Boss level
				paintCharacter(g);
			}
			else if(phase != 60 && phase != 90
				&& phase != 99 && phase != 50 && phase != 70
				&& ballHold[0] != -50)
			{
				paintFallingItems(g);

				for(int i = 0;i < 2;i++)
				{
					if(bullets[i].state >= 0)
					{
						bullets[i].y -= 7;
						bullets[i].paintClipped(g, boardLeft, boardTop, boardRight,
							paddleState[1]);
						if(bullets[i].y + 3 < boardTop)
							bullets[i].state = -2;
					}
				}

				if(paddleState[10] == 1) // Safety net active
				{
					safetyNet.paint(g);
					safetyNet.advance();
				}
			}
			
			// Draw the paddle
			paintPaddle(g, paddleState);

			// Redraw frame
			if(repaint || redrawFlag == 1)
			{
				// Draw Border Area and top extension
				g.setClip(boardLeft - 8, boardTop - 8, 156, 190);
				for(int i = 1;i <= borderColors.length;i++)
				{
					ResourceLocator.setColor(g, borderColors[i - 1]);
					ResourceLocator.drawRect(g, boardLeft - i, boardTop - i,
						140 + i * 2, 182 + i + 1);
				}
				paintFrame(g);
				redrawFlag = 0;
			}

			if(gateTimer >= 0)
				paintGate(g);

			// Clear below the playfield
			g.setClip(0, 0, screenWidth, screenHeight);
			ResourceLocator.setColor(g, 0x000000);
			ResourceLocator.fillRect(g, 0, boardBottom, screenWidth, screenHeight
				- boardBottom);
			if(phase == 60 || phase == 50)
			{
				int tmpX = (boardRight - boardLeft) / 2 + boardLeft;
				ResourceLocator.drawString(g, TextResources.getText("gpk"), tmpX,
					brickZoneBottom, 5);
				ResourceLocator.drawString(g, TextResources.getText("gov"), tmpX,
					brickZoneBottom + 7
					+ ResourceLocator.fontHeight(GameMain.font) + 2, 5);
				redrawFlag = 1;
			}
			else if(ballHold[0] == -50)
			{
				int tmpX = (boardRight - boardLeft) / 2 + boardLeft;
				ResourceLocator.drawString(g, TextResources.getText("gpk"), tmpX,
					brickZoneBottom, 5);
				if(lives >= 0)
					ResourceLocator.drawString(g,
						TextResources.getText("gle") + " " + (level + 1), tmpX, brickZoneBottom
						+ 7
						+ ResourceLocator.fontHeight(GameMain.font) + 2, 5);
			}
		}
		else
		{
			redrawFlag = 1;
		}
		return true;
	}


	/**
	 * paintBricks
	 */
	private static void paintBricks(Graphics g, boolean repaint)
	{
		int brickX = 0;
		int brickY = -7;
		int animationFrame;

		for(int i = 0;i < 10 * 16;i++)
		{
			if(i % 10 == 0)
			{
				brickX = 0;
				brickY += 7;
			}
			// Bit 0x8000 of brickFlags requests a redraw, and the low bits hold the animation
			// frame.
			if(brickGrid[i] > 0 && (brickFlags[i] >= 0x8000
				|| repaint || redrawFlag == 1))
			{
				brickFlags[i] &= 0x7FFF;
				brickSprite.setPosition(brickX + boardLeft, brickY + boardTop);

				// Set current cycle frame
				brickSprite.state = brickFlags[i];
				if((brickGrid[i] & 0x0F) <= 8)
					animationFrame = 0; // Simple block does not advance
				else
				{
					if(brickFlags[i] != 0)
					{
						brickFlags[i]++;
						// Animated bricks cycle 8 frames and stop when the count wraps to 0.
						brickFlags[i] %= 8;
						brickFlags[i] |= 0x8000; // Redraw coming up next frame
					}

					if((brickGrid[i] & 0x09) == 0x09)
						animationFrame = 7; // Multi-hit brick
					else
						animationFrame = 14; // Indestructible brick
				}

				if(brickSprite.frames[0] != animationFrame)
				{
					for(int j = 0;j < 8;j++)
						brickSprite.frames[j] = animationFrame;
				}

				brickSprite.paint(g); // draw animated brick
			}
			else if(brickGrid[i] < 0) // Brick set for destruction
			{
				brickFlags[i] &= 0x7FFF;

				brickGrid[i] = 0;
				// Clear block
				g.setClip(brickX + boardLeft, brickY + boardTop, 14, 7);
				drawClipped(g, backgroundImage, 0, 0, 0, 0);
			}
			brickX += 14;
		}
	}


	/**
	 * Moves and paints the falling items and applies caught ones
	 */
	private static void paintFallingItems(Graphics g)
	{
		for(int i = 0;i < 3;i++)
		{
			// Animate falling items
			if(fallingItems[i].state >= 0 && phase != 50)
			{
				fallingItems[i].y += 2;
				fallingItems[i].paint(g);

				if(fallingItems[i].y + 8 >= paddleState[1]
					&& fallingItems[i].y < paddleState[1] + paddleState[7]
					&& paddleState[0] + paddleState[6] >= fallingItems[i].x
					&& paddleState[0] < fallingItems[i].x + 14)
				{
					score += 1000;
					if(score % 50000 == 0 && lives < 6)
						lives++;
					g.setClip(fallingItems[i].x, fallingItems[i].y, 14, 8);
					drawClipped(g, backgroundImage, 0, 0, 0, 0);
					// The item type comes from the frame set at spawn (type * 8).
					int item = fallingItems[i].frames[0] / 8;
					// Set for deletion
					fallingItems[i].y = boardBottom;

					// Shrink an enlarged paddle
					if(paddleState[6] > 28 && item != 3)
						phase = 500;

					// Remove the laser
					if(Math.abs(paddleState[11]) == 4 && item != 4)
					{
						phase = 200;
			            paddleState[11]  = 0;
					}

					paddleState[11] = 0;
					animStep = 0;
					if(trailCount > 0 && item != 5)
					{
						for(int j = 0;j < 8;j++)
						{
							balls[j].setImage(spriteSheet, 110, 31, 9, 9, 1);
							balls[j].state = -2;
						}
						balls[0].state = 0;
						trailCount = 0;
					}

					if(item != 2) // Remove extra balls unless multi-ball
					{
						for(int j = 1;j < 8;j++)
						{
							if(balls[j].state > -1)
								balls[j].state = -2;
						}
					}

					if(item > 1 && item < 6)
					{
						for(int j = 0;j < 8;j++)
							ballHold[j] = 0;
					}

					switch(item)
					{
						case 0:	// Open the exit gate
							gateTimer = 0;
							break;
						case 1:	// Catch mode
							paddleState[11] = 1;
							break;
						case 2:	// Multi-ball
							pendingEffect = 2;
							break;
						case 3:	// Enlarge
							if(paddleState[6] < 42)
								phase = 300;
							else if(paddleState[6] < 56)
								phase = 400;
							break;
						case 4:	// Laser
							paddleState[11] = 4;
							phase = 100;
							break;
						case 5:	// Ball trail
							trailCount = 1;
							pendingEffect = 5;
							break;
						case 6:	// Extra life
							if(lives < 6)
								lives++;
							break;
						case 7: // Reset ball power
							for(int j = 0;j < 8;j++)
								ballPower[j] = 20;
							hitCounter = 0;
							break;
						case 8:	// Safety net
							paddleState[10] = 1;
							break;
					}
				}
				if(fallingItems[i].y >= boardBottom - 6 - 1)
				{
					// Lives need a redraw
					livesDirty = 1;
				}
				if(fallingItems[i].y >= boardBottom)
					fallingItems[i].state = -1;
				else
					fallingItems[i].advance(); // Animate
			}
		}
	}


	/**
	 * paintPaddle
	 */
	private static void paintPaddle(Graphics g, int[] state)
	{
		// ballHold[0] == -50 marks a round not yet started, in which the intro animation runs.
		if(ballHold[0] == -50)
		{
			if(lives >= 0)
			{
				// Paint Intro first
				if(playState == 0
					&& System.currentTimeMillis() - lastTick > 100)
				{
					lastTick = System.currentTimeMillis();
					paddleBody.paint(g);
					paddleBody.advance();
					if(paddleBody.state == 0)
						playState = 1;
				}
				if(playState == 1
					&& System.currentTimeMillis() - lastTick > 100)
				{
					paddleBody.setImage(spriteSheet, 7, 21, 14, 10, 1);
					paddleBody.setPosition(state[4] + 7, state[5]);
					paddleBody.paint(g);
					paddleLeftCap.paint(g);
					paddleRightCap.paint(g);
					if(phase != 50)
					{
						phase = 20;
					}
				}
			}
		}
		else if(phase != 90 && lives >= 0)
		{
	    	// Turn into the laser paddle
	        if(phase == 100)
			{
				// Shrinks by 4 and shifts by 2 so the paddle stays centred while turning into the
				// laser.
				if(state[6] > 28)
				{
					paddleBody.width -= 4;
					state[6] -= 4;
					state[0] += 2;
				}
				else if(paddleLeftCap.offsets[0] == 0 && animStep < 7)
				{
					animStep++;
				}
				else if(animStep > 0)
				{
					paddleLeftCap.offsets[0] = 83;
					paddleBody.offsets[0] = 90;
					paddleRightCap.offsets[0] = 104;
					animStep--;
				}
				else
					phase = 40;
			}
	    	
			// Turn back from the laser paddle
	        if(phase == 200)
			{
				if(paddleLeftCap.offsets[0] == 83 && animStep < 7)
				{
					animStep++;
				}
				else if(animStep > 0)
				{
					paddleLeftCap.offsets[0] = 0;
					paddleBody.offsets[0] = 7;
					paddleRightCap.offsets[0] = 49;
					animStep--;
				}
				else
					phase = 40;
			}

			// Enlarge the paddle
	        else if(phase == 300)
			{
				if(paddleLeftCap.offsets[0] == 83 && animStep < 7)
				{
					animStep++;
				}
				else if(animStep > 0)
				{
					paddleLeftCap.offsets[0] = 0;
					paddleBody.offsets[0] = 7;
					paddleRightCap.offsets[0] = 49;
					animStep--;
				}
				else if(state[6] < 42)
				{
					playSound(false, soundIds[2]);
					// Grows by 2 and shifts by 1 to stay centred, up to 42 then 56.
					paddleBody.width += 2;
					state[6] += 2;
					state[0]--;
				}
				else
					phase = 40;
			}
			else if(phase == 400)
			{
				if(state[6] < 56)
				{
					playSound(false, soundIds[2]);
					paddleBody.width += 2;
					state[6] += 2;
					state[0]--;
				}
				else
					phase = 40;
			}
			else if(phase == 500)
			{
				if(state[6] > 28)
				{
					paddleBody.width -= 2;
					state[6] -= 2;
					state[0]++;
				}
				else
					phase = 40;
			}

			// Keep the paddle inside the playfield unless leaving through the gate
			if(phase != 70
				&& state[0] + state[6] > boardRight)
			{
				// Pulls the paddle back left by its overshoot past the right wall.
				state[0] -= state[0] + state[6] - boardRight;
			}
			else if(state[0] < boardLeft)
			{
				state[0] = boardLeft;
			}

			paddleLeftCap.setPosition(state[0] + animStep, state[1]);
			paddleBody.setPosition(state[0] + 7, state[1]);
			paddleRightCap.setPosition(state[0] + state[6] - 7 - animStep, state[1]);

			// Clip moving paddle
			paddleRightCap.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);

			if(phase == 70)
			{
				paddleLeftCap.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
				paddleBody.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
			}
			else
			{
				paddleLeftCap.paint(g);
				paddleBody.paint(g);
			}
		}
	}


	/**
	 * updateDeath
	 */
	private static int updateDeath(Graphics g)
	{
		// Shrink an enlarged paddle first
		if(paddleState[6] > 28)
		{
			phase = 99;
			paddleBody.width -= 4;
			paddleState[6] -= 4;
			paddleState[0] += 2;
		}
		else if(paddleLeftCap.offsets[0] == 83 && animStep < 7)
		{
			// Remove the laser look
			phase = 99;
			animStep++;
		}
		else if(animStep > 0)
		{
			paddleLeftCap.offsets[0] = 0;
			paddleBody.offsets[0] = 7;
			paddleRightCap.offsets[0] = 49;
			animStep--;
		}
		else if(paddleBody.frames[0] != 48)
		{
			// Launch death animation
			playSound(true, soundIds[3]);
			phase = 90;
			paddleBody.setImage(spriteSheet, 0, 48, 39, 22, 6);
			paddleBody.setPosition(paddleState[0] - 5, paddleState[1] - 8);
			lastTick = 0;
		}

		if(phase == 90 && playState == 0
			&& System.currentTimeMillis() - lastTick > 100)
		{
			// Next explosion frame
			lastTick = System.currentTimeMillis();

			int tmpX = Math.max(boardLeft, paddleBody.x);
			// Erases the 39-unit explosion area, limited to the playfield.
			g.setClip(tmpX, paddleBody.y,
				Math.min(boardRight - tmpX, paddleBody.x + 39 - tmpX), boardBottom
				- paddleBody.y);
			drawClipped(g, backgroundImage, 0, 0, 0, 0);
			livesDirty = 1;

			paddleBody.paint(g);
			paddleBody.advance();

			if(paddleBody.state == 0)
			{
				playState = 1;
				ballHold[0] = -50;
				redrawFlag = 1;
				phase = 40;
			}
		}

		if(playState == 1)
		{
			// Runs once the explosion ends. Negative lives lead to phase 50, game over.
			lives--;
			if(lives >= 0)
			{
				resetRound(0);
				return 1; // Restart level
			}
			else
			{
				phase = 50; // Game over
				ballHold[0] = -50;
			}
		}
		return 0;
	}


	/**
	 * Spawns extra balls from the main ball
	 */
	private static void spawnBalls()
	{
		int position = 1;
		pendingEffect = 0;
		for(int i = 1;i < 8;i++)
		{
			for(;position < 8;position++)
			{
				if(balls[position].state == -1)
					break; // Free slot
			}
			if(position < 8)
			{
				ballTimer[position] += ballDelay[position];
				ballCount++;
				ballX[position] = ballX[0];
				ballY[position] = ballY[0];
				prevBallX[position] = prevBallX[0];
				prevBallY[position] = prevBallY[0];
				ballPower[position] = ballPower[0];
				ballOwner[position] = ballOwner[0]; 
				ballTarget[position] = ballTarget[0];
				balls[position].state = 0;
				ballLost[position] = 0;
				ballWallHitX[position] = 0;
				ballWallHitY[position] = 0;
				ballLastBrick[position] = 0;

				// Copy ball direction with slightly different angles
				ballDirY[position] = ballDirY[0];
				ballDirX[position] = ballDirX[0];
				// Extra balls get speed indexes 7 apart. Near the limits they all move away from
				// the edge, otherwise by (2i - 3) * 7: -7, +7, +21, ...
				if(ballSpeed[0] >= 80 - i * 7)
				{
					ballSpeed[position] = ballSpeed[0] - i * 7;
				}
				else if(ballSpeed[0] <= i * 7)
				{
					ballSpeed[position] = ballSpeed[0] + i * 7;
				}
				else
				{
					ballSpeed[position] = ballSpeed[0] + ((i * 2 - 3) * 7);
				}
			}
		}
	}


	/**
	 * paintHands
	 */
	private static void paintHands(Graphics g)
	{
		// Remove old Hand position
		if(leftHand.state >= 0 && leftHand.y < boardBottom)
		{
			int tmpX = Math.max(boardLeft, leftHand.x);
			g.setClip(tmpX,
				leftHand.y,
				Math.min(boardRight - tmpX, rightHand.x + 28 - tmpX),
				Math.min(boardBottom - leftHand.y, 28));
			drawClipped(g, backgroundImage, 0, 0, 0, 0);
			livesDirty = 1;
		}

		if(phase == 65)
		{
			// Shrink the character after the level is completed
			if(28 + fallOffset < 0)
			{
				gateTimer = 0;
				phase = 70;
				return;
			}
			g.setClip(character.x, character.y, 56, 84);
			drawClipped(g, backgroundImage, 0, 0, 0, 0);

			if(character.state >= 0)
				character.advance();

			character.paintClipped(g, character.x - fallOffset,
				character.y - fallOffset, character.x + 56 + fallOffset,
				character.y + 84 + fallOffset);

			fallOffset--;
		}
		else
		{
			character.paint(g);
			if(character.state != 0)
				character.advance();
		}
	}


	/**
	 * 
	 * paintCharacter
	 * 
	 * @param g
	 */
	private static void paintCharacter(Graphics g)
	{
		if(leftHand.state < 0)
		{
			if(dropTimer == 0)
			{
				playSound(false, soundIds[5]);
				leftHand.setPosition(character.x, character.y + 17);
				rightHand.setPosition(character.x + 28, character.y
					+ 17);
				int offset = 0;

				if(paddleState[0] < character.x)
					offset -= 7;
				else if(paddleState[0] + paddleState[6] > character.x + 56)
					offset += 7;
				// Picks a hand column 0..4 from the paddle centre. A centre 70 in gives 350 / 140
				// = 2. The +/-7 offset aims at a paddle beside the character.
				leftHand.state = (5 * ((paddleState[6] / 2 + paddleState[0] - boardLeft) + offset)) / 140;
				rightHand.state = leftHand.state;
				handPhase = 1;
			}
			else if(dropTimer <= flashColors.length)
			{
				// Flash the eyes before the drop
				ResourceLocator.setColor(g, flashColors[flashIndex++]);
				flashIndex %= flashColors.length;

				g.setClip(character.x, character.y, 56, 84);
				ResourceLocator.fillRect(g, character.x + 15, character.y + 17, 6, 6);
				ResourceLocator.fillRect(g, character.x + 56 - 15 - 6, character.y + 17, 6,
					6);
				dropTimer--;
			}
			else
			{
				dropTimer--;
			}
		}
		else
		{
			// Update Hand positions. No acceleration
			leftHand.setPosition(
				handSwing[leftHand.state] * handPhase * 6 / 33
					+ character.x,
				handPhase * 6 + character.y + 17);
			rightHand.setPosition(
				handSwing[5 - leftHand.state - 1] * -1
					* handPhase * 6 / 33 + character.x + 28,
				leftHand.y);
		}

		// Hand out of field?
		if(leftHand.state > -1 && leftHand.y >= boardBottom)
		{
			leftHand.state = -1;
			rightHand.state = -1;
			livesDirty = 1;
			// nextInt() % 30 is -29..29, so the next drop waits 6..64 frames with 5 flash colours.
			dropTimer = 30 + (random.nextInt() % 30) + flashColors.length;
		}
		else
		{
			// Step through
			handPhase++;
		}
		
		// Check hand catch result
		if(leftHand.state >= 0
			&& leftHand.y + 28 >= paddleState[1]
			&& leftHand.y < paddleState[1] + paddleState[7])
		{
			int hitSomething = 0;
			int colPos;
			// The left hand uses catchOffsets 2..6 and the right hand 0..4, giving each hand its
			// own contact point.
			colPos = leftHand.x + catchOffsets[leftHand.state + 2];
			if(colPos >= paddleState[0]
				&& colPos <= paddleState[0] + paddleState[6])
			{
				hitSomething = 1;
			}
			else
			{
				colPos = rightHand.x + catchOffsets[rightHand.state];
				if(colPos >= paddleState[0]
					&& colPos <= paddleState[0] + paddleState[6])
				{
					hitSomething = 1;
				}
			}

			if(hitSomething == 1)
			{
				// Set up death event
				dropTimer = 30;
				playState = 0;
				phase = 90;
				leftHand.state = -1;
			}
		}
		
		if(leftHand.state >= 0)
		{
			leftHand.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
			rightHand.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
		}
	}


	/**
	 * 
	 * paintLives
	 * 
	 * @param g
	 */
	private static void paintLives(Graphics g)
	{
		for(int i = 0;i < lives;i++)
		{
			g.setClip(boardLeft + 14 * i, boardBottom - 6 - 1,
				14, 6);
			ResourceLocator.drawImage(g, spriteSheet, boardLeft + 14 * i
				- 20, boardBottom - 6 - 1 - 31, 0);
		}
		livesDirty = 0;
	}


	/**
	 * 
	 * paintFrame
	 * 
	 * @param g
	 */
	private static void paintFrame(Graphics g)
	{
		// Top edge Left
		g.setClip(boardLeft + 17, boardTop - 8, 25, 8);
		ResourceLocator.drawImage(g, spriteSheet, boardLeft + 17 - 96, boardTop - 8
			- 40, 0);
		
		// Top edge Right
		g.setClip(boardRight - 17 - 25, boardTop - 8, 25, 8);
		ResourceLocator.drawImage(g, spriteSheet, boardRight - 17 - 25 - 96, boardTop
			- 8 - 40, 0);
		
		// Left side, upper part
		g.setClip(boardLeft - 8, boardTop + 20, 8, 25);
		ResourceLocator.drawImage(g, spriteSheet, boardLeft - 8 - 114, boardTop + 20
			- 0, 0);
		
		// Left side, middle part
		g.setClip(boardLeft - 8, boardTop + 70, 8, 25);
		ResourceLocator.drawImage(g, spriteSheet, boardLeft - 8 - 114, boardTop + 70
			- 0, 0);
		
		// Right side, upper part
		g.setClip(boardRight, boardTop + 20, 8, 25);
		ResourceLocator.drawImage(g, spriteSheet, boardRight - 114, boardTop + 20
			- 0, 0);
		
		// Right side, middle part
		g.setClip(boardRight, boardTop + 70, 8, 25);
		ResourceLocator.drawImage(g, spriteSheet, boardRight - 114, boardTop + 70
			- 0, 0);
		
		// Left side, bottom part
		g.setClip(boardLeft - 8, boardTop + 150, 8, 25);
		ResourceLocator.drawImage(g, spriteSheet, boardLeft - 8 - 114, boardTop + 150
			- 0, 0);
		paintGate(g);
	}


	/**
	 * 
	 * paintGate
	 * 
	 * @param g
	 */
	private static void paintGate(Graphics g)
	{
		if(gateTimer >= 0)
		{
			// Draw exit gate on the right side animated
			gate.paint(g);
			gate.advance();
			if(gateTimer < 7)
				gateTimer++;
			
			// Upper gate half
			g.setClip(boardRight, boardTop + 150 - gateTimer, 8, 12);
			ResourceLocator.drawImage(g, spriteSheet, boardRight - 114, boardTop + 150
				- gateTimer - 0, 0);

			// Lower gate half
			g.setClip(boardRight, boardTop + 150 + 25 - 12 + gateTimer, 8, 12);
			ResourceLocator.drawImage(g, spriteSheet, boardRight - 114, boardTop + 150
				+ gateTimer - 0, 0);
		}
		else
		{
			// Closed gate
			g.setClip(boardRight, boardTop + 150, 8, 25);
			ResourceLocator.drawImage(g, spriteSheet, boardRight - 114, boardTop + 150
				- 0, 0);
		}
	}


	/**
	 * paintScore
	 * @param g
	 * @param score
	 * @param x
	 * @param y
	 * @param digits
	 */
	private static void paintScore(Graphics g, int score, int x, int y, int digits)
	{
		int newScore = score;
		if(newScore < 0)
			newScore = 0;
		if(digits > 0)
			digits--;
		// Digits are 5 wide and drawn right to left, with leading zeros. 1234 in 8 digits is
		// 00001234.
		x += digits * 5;
		int digit = 1;
		while(digits >= 0)
		{
			digitSprite.state = newScore / digit % 10;
			digitSprite.setPosition(x, y);
			digitSprite.paint(g);
			x -= 5;
			digits--;
			digit *= 10;
		}
	}


	/**
	 * Erases the moving objects before they are painted again
	 */
	private static void paintBorder(Graphics g)
	{
		if(ballHold[0] != -50) // Round has started
		{
			// Erase the balls and mark touched bricks for redraw
			for(int i = 0;i < 8;i++)
			{
				if(balls[i].state != -1)
				{
					int width;

					// Trail balls use 5-unit images, while normal balls are 9 units and cut at the
					// right wall.
					if(trailCount > 1)
						width = 5;
					else
					{
						if(balls[i].x + 9 < boardRight)
							width = 9;
						else
							width = boardRight - balls[i].x;
					}

					g.setClip(Math.max(boardLeft, balls[i].x), balls[i].y, width,
						Math.min(boardBottom - balls[i].y, 9));
					drawClipped(g, backgroundImage, 0, 0, 0, 0);
					balls[i].state = Math.max(balls[i].state, -1);
					int brickIndex;
					// Bricks under the erased area are redrawn, because the background erase also
					// wipes them.
					if((brickIndex = brickIndexAt(balls[i].x, balls[i].y + 9)) > 0)
					{
						brickFlags[brickIndex - 1] |= 0x8000; // Redraw coming up next frame
					}
					if((brickIndex = brickIndexAt(balls[i].x + 9, balls[i].y)) > 0)
					{
						brickFlags[brickIndex - 1] |= 0x8000; // Redraw coming up next frame
					}
					if((brickIndex = brickIndexAt(balls[i].x + 9, balls[i].y + 9)) > 0)
					{
						brickFlags[brickIndex - 1] |= 0x8000; // Redraw coming up next frame
					}
				}
			}

			if(pendingEffect == 2) // Multi-ball
				spawnBalls();
			else if(pendingEffect == 5) // Trail effect
			{
				// Change ball graphics
				for(int i = 0;i < 7;i++)
				{
					// Trail images come from 5-unit cells at x 0, 5, 5, 10, 10, ... so the ball
					// shrinks along the trail.
					balls[i].setImage(spriteSheet, 0 + (i + 1) / 2 * 5, 31, 5, 5, 1);
					ballPower[i] = ballPower[0];
				}
				pendingEffect = 0;
			}
			// Erase falling items
			for(int i = 0;i < 3;i++)
			{
				if(fallingItems[i].state != -1)
				{
					g.setClip(fallingItems[i].x, fallingItems[i].y, 14, 8);
					drawClipped(g, backgroundImage, 0, 0, 0, 0);
					int brickIndex;
					if((brickIndex = brickIndexAt(fallingItems[i].x,
						fallingItems[i].y)) > 0) // Check position of item
					{
						brickFlags[brickIndex - 1] |= 0x8000; // Redraw coming up next frame
					}
				}
			}

			// Erase bullets
			for(int i = 0;i < 2;i++)
			{
				if(bullets[i].state != -1 && phase != 50)
				{
					int y, delta;
					if(bullets[i].y > boardTop)
					{
						y = bullets[i].y;
						delta = 7;
					}
					else
					{
						y = boardTop;
						delta = 7 + bullets[i].y - boardTop;
					}
					if(y <= paddleState[1])
					{
						g.setClip(bullets[i].x, y, 14, delta);
						drawClipped(g, backgroundImage, 0, 0, 0, 0);
					}
					bullets[i].state = Math.max(bullets[i].state, -1);
				}
			}
			if(phase != 90 || paddleBody.state == 0)
			{
				// Clear paddle track
				g.setClip(boardLeft,
					paddleState[1],
					140,
					10);
				drawClipped(g, backgroundImage, 0, 0, 0, 0);
			}
		}
	}


	/**
	 * Repaints a screen area of the game
	 * 
	 * @param g
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 */
	public static void paintArea(Graphics g, int left, int top, int width, int height)
	{
		if(phase >= 1000)
		{
			return;
		}
		g.setClip(left, top, width, height);
		// Clear Background
		ResourceLocator.setColor(g, 0x000000);
		ResourceLocator.fillRect(g, left, top, width, height);
		g.setClip(left, top, boardRight - left, boardBottom - top);

		// Draw the playfield background
		drawClipped(g, backgroundImage, 0, 0, 0, 0);

		// Draw Border Area and top extension
		if(boardLeft + borderColors.length + 140 >= left
			&& boardTop + borderColors.length + 182 + 1 > top)
		{
			g.setClip(left, top, width, boardBottom - top);
			for(int i = 1;i <= borderColors.length;i++)
			{
				ResourceLocator.setColor(g, borderColors[i - 1]);
				ResourceLocator.drawRect(g, boardLeft - i, boardTop - i,
					140 + i * 2, 182 + i + 1);
			}
		}

		// Paint paddle if hit
		if(paddleState[0] + paddleState[6] >= left)
			paintPaddle(g, paddleState);

		// Repaint gate
		paintGate(g);
	}


	/**
	 * Prepares the level selection menu
	 */
	public static int startLevelMenu(int menu)
	{
		if(menu == 100)
		{
			characterImage = ResourceLocator.loadImage("/doh");
			GameMain.textBox.clear();
			GameMain.textBox.append(TextResources.getText("msr"));
			GameMain.textBox.paintBackdrop(0, screenHeight - 2 - 20, screenWidth,
				screenHeight - 2, 0);
			return 100;
		}
		return menu;
	}


	/**
	 * Handles a key in the level selection menu
	 */
	public static int handleMenuKey(int keyCode, int menu)
	{
		if(menu == 100)
		{
			// The selection is limited to 0..maxLevel.
			if(KeyInput.isUp(keyCode) && levelCursor < maxLevel)
				levelCursor++;
			else if(KeyInput.isDown(keyCode) && levelCursor > 0)
				levelCursor--;
			else if(KeyInput.isFire(keyCode))
			{
				// Free memory until the game screen is loaded
				characterImage = null;
				
				GameMain.textBox.clear();

				GameMain.nextScreen = 2;

				return 1;
			}
		}
		return -1;
	}


	/**
	 * Paints the level selection menu
	 */
	public static boolean paintMenu(Graphics g, int menu)
	{
		ResourceLocator.setColor(g, 0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		ResourceLocator.fillRect(g, 0, 0, screenWidth, screenHeight);
		GameMain.drawLayer(g, 0, 3, 0, 0, GameMain.layerImage, 0,
			0, 0, 0, null, 0, 0);
		if(menu == 100)
		{
			int offsetX = (screenWidth - 56) / 2;
			int offsetY = (screenHeight - 84) / 2;

			ResourceLocator.drawString(g, "<   >", 0, offsetY + 97, 1);
			ResourceLocator.drawString(g, "" + (levelCursor + 1), 0, offsetY + 97,
				1);
			GameMain.textBox.paint(g, true, false);

			g.setClip(offsetX, offsetY, 56, 84);
			ResourceLocator.drawImage(g, characterImage, offsetX, offsetY, 0);
		}
		else
			return false;
		return false;
	}


	/**
	 * Returns the menu name
	 */
	public static String getMenuLabel(int menu)
	{
		if(menu == 100)
			return TextResources.getText("gle");
		return "G";
	}


	/**
	 * Resets the clip to the whole screen
	 */
	public static int clearScreen(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		return 0;
	}


	/**
	 * Draws an image with the current clip limited to the playfield
	 */
	private static void drawClipped(Graphics g, Image image, int x, int y, int width, int height)
	{
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();

		// Only the part of the clip inside the playfield is redrawn with the background.
		if(clipY > boardBottom || clipX > boardRight)
			return;

		if(clipX < boardLeft)
		{
			clipWidth -= (boardLeft - clipX);
			clipX = boardLeft;
		}
		if(clipY < boardTop)
		{
			clipHeight -= (boardTop - clipY);
			clipY = boardTop;
		}
		if(clipX + clipWidth > boardRight)
			clipWidth = boardRight - clipX;
		if(clipY + clipHeight > boardBottom)
			clipHeight = boardBottom - clipY;
		if(clipWidth == 0 || clipHeight == 0)
			return;
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		GameMain.drawImage(g, image, x, y, width, height);
	}


	private static void loadResources()
	{
		ballLost = new int[8];
		borderColors = new int[] {
			0x080808, 0x686868, 0x383838, 0x505050, 0x888888, 0xE0E0E0, 0xB0B0B0, 0x000000 };
		// Eye flash colors
		flashColors = new int[] {
			0x1C6005, 0x1D8E07, 0x1ABC09, 0x1AE10B, 0x69E160 };
		backgroundImage = ResourceLocator.loadImage("/bg1");
		// Sprite sheet
		spriteSheet = ResourceLocator.loadImage("/el");
		// Scoreboard
		frameImage = ResourceLocator.loadImage("/sc");
		digitImage = ResourceLocator.loadImage("/dg");

		// Balls
		balls = new Sprite[8];
		for(int i = 0;i < 8;i++)
		{
			balls[i] = new Sprite(1);
			balls[i].setImage(spriteSheet, 110, 31, 9, 9, 1);
			balls[i].x = screenWidth;
			balls[i].y = screenHeight;
			ballLost[i] = 0;
		}

		// Falling items
		fallingItems = new Sprite[3];
		for(int i = 0;i < 3;i++)
		{
			fallingItems[i] = new Sprite(8);
		}

		speedXTable = ResourceLocator.loadBytes("/gradientsX.dat");
		speedYTable = ResourceLocator.loadBytes("/gradientsY.dat");
		// Sized to the level record, 337 values.
		brickGrid = new int[337];

		// Brick sprite
		brickSprite = new Sprite(8);
		brickSprite.setImage(spriteSheet, 0, 0, 14, 7, 8);
		brickFlags = new int[10 * 16];

		// Exit gate
		gate = new Sprite(3);
		gate.setImage(spriteSheet, 59, 21, 8, 15, 3);

		// Bullets
		bullets = new Sprite[2];
		for(int i = 0;i < 2;i++)
		{
			bullets[i] = new Sprite(1);
			bullets[i].setImage(spriteSheet, 96, 31, 14, 7, 1);
		}

		// Safety net sprite
		safetyNet = new Sprite(4);

		// Score digits
		digitSprite = new Sprite(10);
		digitSprite.setImage(digitImage, 0, 0, 5, 5, 10);

		// Character Graphics
		character = new Sprite(8);
		leftHand = new Sprite(5);
		rightHand = new Sprite(5);

		// Hand collision offsets and hand swing offsets
		catchOffsets = new int[] {
			1, 2, 8, 13, 18, 23, 26 };
		handSwing = new int[] {
			-11, -4, 3, 9, 16 };

		ballWallHitX = new int[8];
		ballWallHitY = new int[8];
		ballLastBrick = new int[8];
		ballDelay = new int[8];
		ballTimer = new int[8];

		// Initiate paddle pieces
		paddleLeftCap = new Sprite(10);
		paddleLeftCap.setImage(spriteSheet, 0, 21, 7, 10, 1);
		paddleRightCap = new Sprite(10);
		paddleRightCap.setImage(spriteSheet, 49, 21, 10, 10, 1);
		paddleBody = new Sprite(10);

	}


	/**
	 * Reads the record of the current level from the level file
	 */
	private static int[] loadLevelData()
	{
		// Each level record is 337 signed values. The first 160 are the 10x16 brick cells. From
		// index 160 on are the item types consumed through spawnIndex.
		int[] levelData = new int[337];

		InputStream input = null;
		String name = "/wall.bin";

		if((input = ResourceLocator.openStream(name)) == null)
			return null;

		try
		{
			// Skip the previous levels. skip may skip fewer bytes than asked, so it is repeated
			// after reading one byte, which also ends the loop at the end of the stream.
			if(level > 0)
			{
				long left = level * 337;
				while(left > 0 && input.read() >= 0)
					left -= 1 + input.skip(left - 1);
			}

			// Read the level record as signed bytes
			for(int bytesRead = 0;bytesRead < 337;bytesRead++)
			{
				int value;
				// read() gives 0..255, or -1 at end of stream. Values of 128 and up become
				// negative, e.g. 200 becomes -56.
				if((value = input.read()) < 128)
					levelData[bytesRead] = value;
				else
					levelData[bytesRead] = -(256 - value);
			}
			input.close();
		}
		catch(Exception e)
		{ }
		System.gc();
		return levelData;
	}


	private static void loadSoundIds()
	{
		if(soundIds == null)
		{
			soundIds = new int[13];
			for(int i = 0;i < 13;i++)
				soundIds[i] = -1;
			soundIds[0] = SoundPlayer.load("/s12.mmf");
			soundIds[1] = SoundPlayer.load("/s13.mmf");
			soundIds[2] = SoundPlayer.load("/s08.mmf");
			soundIds[3] = SoundPlayer.load("/s15.mmf");
			soundIds[4] = SoundPlayer.load("/s10.mmf");
			soundIds[5] = SoundPlayer.load("/s11.mmf");
			soundIds[6] = SoundPlayer.load("/s03.mmf");
			soundIds[7] = SoundPlayer.load("/s04.mmf");
			soundIds[8] = SoundPlayer.load("/s06.mmf");
			soundIds[9] = SoundPlayer.load("/s09.mmf");
			soundIds[10] = SoundPlayer.load("/s05.mmf");
			soundIds[11] = SoundPlayer.load("/s02.mmf");
			soundIds[12] = SoundPlayer.load("/s14.mmf");
		}
	}


	/**
	 * Plays a sound unless the rules below skip it within 500 ms of the last sound
	 * 
	 * @param soundId
	 */
	private static void playSound(boolean force, int soundId)
	{
		// Within 500 ms of the last sound, the same sound is skipped, and so is another sound unless
		// it is forced or one of soundIds[1..4]. A negative id is always skipped. Ids start at -1
		// until loaded.
		boolean timedOut = System.currentTimeMillis() - lastSoundTime > 500;

		if((currentSound == soundId && !timedOut)
			|| ((soundId != soundIds[4] && soundId != soundIds[3]
				&& !force && soundId != soundIds[2]
				&& soundId != soundIds[1]) && !timedOut)
			|| soundId < 0)
		{
			return;
		}
		GameMain.playSound(soundId, 1);
		currentSound = soundId;
		lastSoundTime = System.currentTimeMillis();
	}
}
