/*
 * Runs a brick-breaking game and a level-selection gallery on a MIDP Graphics canvas, keeping all
 * state in static fields that every method shares. The public methods are the entry points.
 * initGame and startLevel prepare resources and a level; updateBall advances paddle, laser shots
 * and balls each frame. paintGame draws the frame and also moves the gameState machine through
 * paddle animations, life loss, game over, level exit and the ending. Balls live in parallel
 * arrays indexed by ball id, the paddle in a 12-int array addressed by the PADDLE_ constants, and
 * the bricks in brickLayout, read from a record of /wall.bin. Input handlers turn touches and keys
 * into KeyState.keyFlags bits or direct paddle moves, and drawing is incremental: paintBoard
 * erases moving objects by retiling the background, while brickFlags, needsRepaint and redrawFlag
 * decide what gets redrawn.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one game exists at a time and methods talk through the fields
 * below; setScreenSize and initGame have to run before startLevel, which reads the screen size and
 * the arrays initGame allocates.
 */
public final class BreakoutGame
{
  /**
   * Length of every per-ball array and of the balls sprite array; ball 0 is the primary ball that
   * is served, plays the bounce sounds and leads the trail, while slots 1 to 7 hold multi-ball or
   * trail balls.
   */
  private static final int MAX_BALLS = 8;

  /**
   * Bricks form a grid of 10 columns by 16 rows of 18 by 9 px, so brick n sits at column n % 10
   * and row n / 10 and the grid fills the 180 px field width and its top 144 px; brickLayout
   * entries from this index on hold capsule types.
   */
  private static final int BRICK_TOTAL = 160;

  /**
   * Bytes in one level record of /wall.bin and length of brickLayout: the 160 brick bytes followed
   * by the capsule types that hitBrick reads in order.
   */
  private static final int LEVEL_DATA_SIZE = 337;

  // every eleventh level is a boss level
  private static final int BOSS_LEVEL = 11;

  // menu mode and state code of the level selection gallery
  private static final int MENU_GALLERY = 100;

  // key code sent for fire actions triggered by the pointer
  private static final int POINTER_FIRE = 1005;

  // respawn timer value of ball 0 while the paddle waits for the player
  private static final int BALL_PARKED = -50;

  /**
   * Indexes into the 12-int paddle and ceilingPaddle arrays.
   */
  private static final int PADDLE_X = 0;

  /**
   * Top edge of the paddle; balls resting on it sit at this value minus 5, the ball size.
   */
  private static final int PADDLE_Y = 1;

  /**
   * Position before the latest keyboard step; updateBall moves held balls by PADDLE_X minus this
   * value.
   */
  private static final int PADDLE_PREVX = 2;

  private static final int PADDLE_PREVY = 3;

  /**
   * Spawn position written by computeLayout; resetPaddle copies it into PADDLE_X and PADDLE_Y, and
   * the appear animation draws the paddle there.
   */
  private static final int PADDLE_NEW_X = 4;

  private static final int PADDLE_NEW_Y = 5;

  /**
   * 36 px normally; the extend capsule widens it 2 px per frame to 54, or from 54 to 72, and
   * shrinking brings it back to 36.
   */
  private static final int PADDLE_WIDTH = 6;

  /**
   * 9 px for the bottom paddle; ceilingPaddle keeps 0 here, so only its top edge matters when
   * vertical hit latches are released.
   */
  private static final int PADDLE_HEIGHT = 7;

  /**
   * 2 while a left key moves the paddle, 1 for right and 0 with no key; with PADDLE_MOVE_COUNT it
   * ramps the step size: the first frame in a direction uses paddleSpeedSlow, the next two
   * paddleSpeedMid and later ones paddleSpeedFast.
   */
  private static final int PADDLE_DIRECTION = 8;

  /**
   * Frames moved in the current direction: set to 1 when the direction changes and to 0 when no
   * key is held.
   */
  private static final int PADDLE_MOVE_COUNT = 9;

  /**
   * 1 while the bumper capsule is active; checkPaddleCollision then bounces a ball at any x along
   * the paddle row and clears this once a bounce lands outside the paddle itself.
   */
  private static final int PADDLE_BUMPER = 10;

  /**
   * 0 for the normal paddle, 1 for catch, whose low bit makes checkPaddleCollision hold the ball,
   * and 4 for laser, which turns fire into shots; handleKeyPressed also accepts -4 as laser.
   */
  private static final int PADDLE_MODE = 11;

  /**
   * Capsule types. A falling capsule stores its type as type * 10 in every entry of its
   * frameOffsetY.
   */
  private static final int POWERUP_DOOR = 0;

  /**
   * Opens the exit door at once.
   */
  private static final int POWERUP_CATCH = 1;

  /**
   * Sets bonusType; paintBoard then splits ball 0 into as many as eight balls through
   * spawnExtraBalls.
   */
  private static final int POWERUP_MULTI_BALL = 2;

  /**
   * Grows the paddle through STATE_GROW or STATE_GROW_MORE.
   */
  private static final int POWERUP_EXTEND = 3;

  /**
   * Starts the laser morph; fire then shoots instead of releasing balls.
   */
  private static final int POWERUP_LASER = 4;

  /**
   * Trail mode: only ball 0 is simulated, it keeps its direction through breakable bricks, and the
   * other sprites are drawn as a trail behind it.
   */
  private static final int POWERUP_TRAIL = 5;

  private static final int POWERUP_LIFE = 6;

  /**
   * Resets every ballPower to 20, the lowest value, and restarts the speed-up counter.
   */
  private static final int POWERUP_SLOW = 7;

  /**
   * Sets PADDLE_BUMPER, so the ball bounces anywhere along the paddle row once.
   */
  private static final int POWERUP_BUMPER = 8;

  /**
   * Set by onStateChange when the gallery opens; updateLevel turns it into STATE_PLAYING.
   */
  private static final int STATE_START = 0;

  /**
   * Set by loadLevel; while ball 0 is parked, paintPaddle plays the appear animation and then
   * moves to STATE_READY.
   */
  private static final int STATE_LEVEL_START = 10;

  /**
   * The paddle is shown and waiting: the next key or tap serves the ball and switches to
   * STATE_PLAYING.
   */
  private static final int STATE_READY = 20;

  /**
   * Normal play. The animation states STATE_LASER_ON to STATE_SHRINK lie above this value and
   * still let updateBall move everything, since it only excludes the listed states and values from
   * STATE_ENDING up; fire keys are ignored in them, and paintPaddle returns to this state when the
   * animation ends.
   */
  private static final int STATE_PLAYING = 40;

  /**
   * Entered by updateLifeLost when no lives remain; the next paintGame plays the game-over sound
   * once and switches to STATE_GAME_OVER_SHOWN.
   */
  private static final int STATE_GAME_OVER = 50;

  /**
   * Game-over message on screen; a key or tap then ends the game through returnToMenu, as lives is
   * below 0.
   */
  private static final int STATE_GAME_OVER_SHOWN = 60;

  /**
   * Set by hitBrick when the boss has taken its last hit; paintBoss shrinks the boss away and then
   * opens the door with STATE_LEVEL_EXIT.
   */
  private static final int STATE_BOSS_DEFEATED = 65;

  /**
   * Leaving the level: updateBall slides the paddle right by paddleSpeedSlow per frame and loads
   * the next level once it is past fieldRight + 1.
   */
  private static final int STATE_LEVEL_EXIT = 70;

  /**
   * Paddle explosion, played by updateLifeLost before a life is taken.
   */
  private static final int STATE_DYING = 90;

  /**
   * Undoing an extended or laser paddle before the explosion starts.
   */
  private static final int STATE_SHRINK_BEFORE_DEATH = 99;

  /**
   * The states from here to STATE_SHRINK are paddle morphs that paintPaddle advances one step per
   * frame while the balls keep moving.
   */
  private static final int STATE_LASER_ON = 100;

  private static final int STATE_LASER_OFF = 200;

  private static final int STATE_GROW = 300;

  private static final int STATE_GROW_MORE = 400;

  private static final int STATE_SHRINK = 500;

  /**
   * Set by loadLevel when the level after index 98 is asked for; paintGame then builds the
   * scrolling ending text and moves to STATE_ENDING_SHOWN.
   */
  private static final int STATE_ENDING = 1000;

  private static final int STATE_ENDING_SHOWN = 1001;

  /**
   * Shared objects taken from GameScreen by initGame.
   */
  private static HighScoreTable highScores;

  private static LocaleStrings stringTable;

  private static SoundPlayer soundPlayer;

  /**
   * Time and id of the last sound actually played, which playSound uses to drop sounds within 500
   * ms.
   */
  private static long lastSoundTime;

  private static int lastSoundId;

  private static TextView messageBox;

  private static Random random = new Random();

  private static int screenWidth;

  private static int screenHeight;

  public static int frameDelay = 60;

  /**
   * Sound handles loaded once by loadSoundIds; used here: 0 level start, 1 game over, 2 paddle
   * growth, 3 explosion, 5 fist throw, 8 paddle bounce, 9 laser, 10 wall bounce.
   */
  private static int[] soundIds;

  /**
   * Only 0 lets the left and right bits of KeyState.keyFlags move the paddle in updateBall; other
   * values leave movement to pointer drags.
   */
  private static int controlMode;

  private static int score;

  /**
   * Zero-based level index from 0 to 98; screens show level + 1, and (level + 1) % BOSS_LEVEL == 0
   * marks boss levels, so index 10 is the first one.
   */
  private static int level;

  /**
   * Level chosen in the gallery, kept between 0 and maxLevel; startLevel loads it.
   */
  private static int selectedLevel;

  /**
   * Ball sprites. Status -1 means free, -2 means removed but still to be erased by paintBoard,
   * which then sets -1, and 0 or more means active.
   */
  private static Sprite[] balls;

  /**
   * Up to three falling capsules, with the same status values as the balls.
   */
  private static Sprite[] bonuses;

  /**
   * Up to two laser shots, with the same status values as the balls.
   */
  private static Sprite[] laserShots;

  /**
   * The paddle is drawn from three pieces: a left cap at PADDLE_X, a body stretched over the width
   * between, and a right cap placed 9 px before the right end.
   */
  private static Sprite paddleLeftCap;

  private static Sprite paddleBody;

  private static Sprite paddleRightCap;

  private static Sprite bumper;

  /**
   * Current level record. For brick n, 0 means empty, a negative value a destroyed brick that
   * paintBricks still has to erase, and a positive value a brick whose low four bits are its type:
   * 1 to 8 plain bricks, types with bits 2 and 8 set never break, and types with bits 1 and 8 set,
   * such as 9, take extra hits counted in bits 4 to 7. Bit 0x40 on a single-hit brick makes it
   * drop a capsule.
   */
  private static int[] brickLayout;

  private static Sprite exitDoor;

  /**
   * The boss and its two fists, used on boss levels only.
   */
  private static Sprite bossSprite;

  private static Sprite bossLeftFist;

  private static Sprite bossRightFist;

  /**
   * Horizontal drift per fist column 0 to 4; updateBoss scales the entry by the frames since the
   * throw, so each column spreads at its own rate.
   */
  private static int[] fistSwingOffsets;

  /**
   * Hit-test points across a 36 px fist; the left fist reads entry column + 2 and the right fist
   * entry column, so both stay within the 7 entries.
   */
  private static int[] fistHitOffsets;

  /**
   * Frames since the fists were thrown, starting at 1; each frame adds 7 px of fall.
   */
  private static int fistSwingPhase;

  /**
   * Countdown to the next fist throw; during its last bossColors.length ticks the boss eyes flash.
   */
  private static int bossTimer;

  /**
   * Starts at 20 on boss levels; during STATE_BOSS_DEFEATED it drops by one per frame and sets the
   * margin of the clip box around the boss, so the visible part shrinks until the box closes at
   * -36 and the door opens at -37.
   */
  private static int bossExitCounter;

  /**
   * One sprite reused for every brick; its status selects the colour frame and its frameOffsetY
   * the row in the sheet.
   */
  private static Sprite brickSprite;

  private static Sprite digitSprite;

  /**
   * Per brick: the low 15 bits hold the colour frame of plain bricks (type - 1) or the shine step
   * of other types, and bit 0x8000 asks paintBricks to redraw that brick on the next partial
   * repaint.
   */
  private static int[] brickFlags;

  private static Image spriteSheet;

  private static Image capsuleImage;

  private static Image thumperImage;

  private static Image scoreBoardImage;

  private static Image digitImage;

  private static Image bossImage;

  private static Image fistImage;

  /**
   * Gallery button images, loaded by onStateChange and dropped when a level is chosen or a plain
   * level loads.
   */
  private static Image menuLeftButton;

  private static Image menuRightButton;

  private static Image menuFireButton;

  private static Image menuLeftButtonPressed;

  private static Image menuRightButtonPressed;

  private static Image menuFireButtonPressed;

  /**
   * True while a press that started on the paddle is held; only then does handlePointerDrag move
   * the paddle.
   */
  private static boolean pointerDown;

  /**
   * Ball x minus paddle x, kept for balls near the paddle so a drag can carry held balls along.
   */
  private static int[] ballOffsetX = new int[MAX_BALLS];

  /**
   * Time of the last tap, used both for double-tap detection within 1000 ms and as the 200 ms
   * repeat clock while a gallery arrow is held.
   */
  private static long lastTapTime = 0L;

  /**
   * True when the current press came within 1000 ms of the previous one; a double tap on the
   * paddle acts as fire.
   */
  private static boolean doubleTap = false;

  private static boolean menuRightHeld = false;

  private static boolean menuLeftHeld = false;

  /**
   * Set by the first press and cleared on release, so further presses before a release are
   * ignored.
   */
  private static boolean pointerBusy = false;

  private static Image leftButton;

  private static Image rightButton;

  private static Image fireButton;

  private static Image leftButtonPressed;

  private static Image rightButtonPressed;

  private static Image fireButtonPressed;

  /**
   * Held states of the touch buttons; paintControls draws the pressed images while they are true.
   */
  private static boolean fireHeld = false;

  private static boolean leftHeld = false;

  private static boolean rightHeld = false;

  /**
   * 0 while the paddle appear or explosion animation runs, 1 afterwards; updateBall moves nothing
   * until it is 1, and a key in STATE_READY serves only once it is 1.
   */
  private static byte paddleReady;

  /**
   * Set to 1 when a ball passes 9 px below the paddle top, after which moveBall stops testing it
   * against the paddle.
   */
  private static byte[] ballDead;

  private static int gameState;

  /**
   * Hits in a row on unbreakable bricks; the twentieth forces angle 40 or 40 ± 5 so the ball
   * cannot stay trapped between them, and a hit on any other brick resets the count.
   */
  private static int comboCount;

  /**
   * 0 to 9: how far the paddle caps are drawn inward during the laser morph, which runs it up to 9
   * and back.
   */
  private static int paddleAnimStep;

  /**
   * Index in brickLayout of the next capsule type; starts at 160 and advances each time a capsule
   * brick breaks, even when no capsule slot is free.
   */
  private static int nextBonusIndex;

  /**
   * Starts at 3; capsules and score milestones add lives only while fewer than 6, and a value
   * below 0 means game over.
   */
  private static int lives;

  /**
   * Level the next game starts from; saved by writeState.
   */
  private static int startingLevel;

  /**
   * Highest level reached and upper limit of the gallery; saved by writeState.
   */
  private static int maxLevel;

  /**
   * -1 keeps the exit door closed; from 0 it opens one step per frame up to 8, and while it is 0
   * or more the paddle may leave through the right wall.
   */
  private static int doorOpenStep;

  /**
   * 0 in normal play; in trail mode it counts the trail sprites drawn behind ball 0, growing by
   * one per frame up to 6.
   */
  private static int trailLength;

  /**
   * Pending multi-ball or trail setup that paintBoard carries out after erasing the balls, then
   * resets to 0.
   */
  private static byte bonusType;

  private static byte cheatUnlocked;

  /**
   * Last capsule type spawned by the capsule cheat, counted down from 8 to 0 and around again.
   */
  private static int cycleIndex;

  /**
   * Number of live balls; when the last one is lost the paddle explodes.
   */
  private static int ballCount;

  /**
   * Breakable bricks left before the level ends; loadLevel counts only types 1 to 9. On boss
   * levels it is the number of hits the boss still takes, 20 at the start.
   */
  private static int brickCount;

  /**
   * Top of the playfield and of the brick grid; balls bounce off it as the ceiling.
   */
  private static int brickTopY;

  /**
   * Bottom of the 234 px playfield; a ball below it is lost, and capsules and fists vanish there.
   */
  private static int bottomY;

  /**
   * Bottom of the brick grid, 144 px under brickTopY; brick tests run only for balls at or above
   * it.
   */
  private static int lowerBoundY;

  private static int scoreBoardX;

  private static int scoreBoardY;

  /**
   * Colours of the nested frame lines around the field; the array length is also the frame
   * thickness computeLayout leaves between scoreboard and field.
   */
  private static int[] borderColors;

  /**
   * Eye colours cycled while the boss prepares a throw.
   */
  private static int[] bossColors;

  private static int bossColorIndex;

  /**
   * Asks for the row of life icons to be redrawn; set when a ball or capsule comes within 10 px of
   * bottomY, when fists are erased and while the explosion plays.
   */
  private static byte redrawFlag;

  /**
   * Starting ballPower of each level, 20 to 27: nextInt() % 5 gives -4 to 4, adding 4 gives 0 to
   * 8, and % 8 folds 8 back to 0.
   */
  private static int ballStrength;

  /**
   * Bonus power of 0 to 7, computed like ballStrength without the 20, and added once to the first
   * ball that reaches the ceiling.
   */
  private static int extraStrength;

  /**
   * Per-angle movement tables loaded from resources and indexed by ballAngle; moveBall treats the
   * larger of the two entries as the major axis, moving it one pixel per step and scaling the
   * other axis by their ratio.
   */
  private static byte[] gradientX;

  private static byte[] gradientY;

  /**
   * Counts brick hits; every eighth raises the power of the ball that made it by one.
   */
  private static int brickHitCounter;

  /**
   * Clock for the paddle appear and explosion animations, which advance one frame per 100 ms, and
   * start time of the ending.
   */
  private static long stateTimer;

  /**
   * Time of the last paddle contact or serve; after 120 s without one, the exit door opens.
   */
  private static long idleTimer;

  /**
   * Limits the angle decrease of ball 0 in updateBall to once per 30 s.
   */
  private static long angleTimer;

  /**
   * Index into gradientX and gradientY; moveBall keeps it within 10 to 79.
   */
  private static int[] ballAngle;

  /**
   * +1 or -1 per axis; y grows downwards, so -1 moves up.
   */
  private static int[] ballDirY;

  private static int[] ballDirX;

  private static int[] paddle;

  /**
   * A second paddle array along the top of the field; only its top edge and zero height are read,
   * as the upper limit when vertical hit latches are released.
   */
  private static int[] ceilingPaddle;

  /**
   * Pixel offset of the ending text within its current line, from 0 down to minus the font height.
   */
  private static int endTextOffset;

  private static int[] ballX;

  private static int[] ballY;

  /**
   * Origin of each ball's current straight segment; every step recomputes the position from this
   * origin and the step count rather than adding to the last position.
   */
  private static int[] ballStartX;

  private static int[] ballStartY;

  /**
   * Set to -1 by resetPaddle and copied to new balls by spawnExtraBalls.
   */
  private static int[] ballLastHitBrick;

  private static int[] ballLastHitWall;

  /**
   * Latches set by a wall bounce (x) or a ceiling or paddle bounce (y); while set, that kind of
   * bounce is skipped until the ball has left the edge zone, so a ball still touching a wall does
   * not turn twice.
   */
  private static byte[] ballHitFlagsX;

  private static byte[] ballHitFlagsY;

  /**
   * Brick number plus one of the brick last hit; a brick equal to it is not hit again, so a ball
   * overlapping it for several steps scores once. Wall bounces and leaving the brick area clear
   * it.
   */
  private static int[] ballBrickTag;

  /**
   * Length in steps of the current segment.
   */
  private static int[] ballStepCount;

  /**
   * Steps taken in the current segment; reaching ballStepCount starts a new segment from the
   * current spot, and bounces add ballStepCount to force that.
   */
  private static int[] ballTimer;

  /**
   * ballPower / 4 of the ball that last started a segment; a ball moves this many steps per frame,
   * so power 20 gives 5 px and the cap of 51 gives 12 px along the major axis.
   */
  private static int ballStepDivisor;

  /**
   * Speed of each ball; paddle bounces clamp it to 20..51.
   */
  private static int[] ballPower;

  /**
   * Left and right edges of the 180 px playfield, centred on the screen.
   */
  private static int fieldLeft;

  private static int fieldRight;

  /**
   * Keyboard step sizes: screen width divided by 13, 25 and 50, at least 1; a 240 px wide screen
   * gives 18, 9 and 4.
   */
  private static int paddleSpeedFast;

  private static int paddleSpeedMid;

  private static int paddleSpeedSlow;

  /**
   * Frames a ball stays on the paddle: above 0 it is held and counts down in moveBall, leaving at
   * 0; BALL_PARKED on ball 0 means the level has not been served yet.
   */
  private static int[] ballHoldTimer;

  /**
   * Forces the next paintGame to repaint the whole screen.
   */
  private static byte needsRepaint;

  /**
   * Names seeded into the high score table by initHighScores.
   */
  private static final String[] playerNames = { "Ace", "Blip", "Comet", "Dash", "Echo", "Flash", "Gizmo", "Hex", "Ion", "Jet" };

  /**
   * Tiled into the playfield wherever something has to be erased.
   */
  private static Image backgroundImage;

  /**
   * Key code sequences checked by checkCheat; the first unlocks the cheat keys in
   * handleKeyPressed, the second opens all 99 levels in the gallery.
   */
  private static final int[] CHEAT_LEVEL_UP = { 55, 57, 55, 50, 51, 54, 53, 55 };

  private static final int[] CHEAT_ALL_LEVELS = { 50, 55, 53, 50, 54, 54, 52, 51 };

  private static final int[][] cheatCodes = { CHEAT_LEVEL_UP, CHEAT_ALL_LEVELS };

  private static final int LEVEL_UP_CHEAT = 0;

  private static final int ALL_LEVELS_CHEAT = 1;

  /**
   * The last eight key codes, oldest first.
   */
  private static int[] keyHistory = new int[8];

  /**
   * Set when any cheat sequence matches and cleared by startLevel.
   */
  private static byte cheatMatched;

  /**
   * Runs the garbage collector and sleeps 50 ms, ignoring an interrupt; called around loading and
   * dropping images and level data.
   */
  private static void pauseBriefly()
  {
    System.gc();

    try
    {
      Thread.sleep(50L);
    }
    catch (final Exception e)
    {
    }
  }

  /**
   * Screen size behind every layout position; computeLayout reads it, so it has to be set before a
   * level loads.
   */
  public static void setScreenSize(final int width, final int height)
  {
    screenWidth = width;
    screenHeight = height;
  }

  /**
   * Seeds the table with one entry per name in playerNames and sorts it. Scores are multiples of
   * 100 below 75000: nextInt() % 75000 may be negative, so the absolute value is taken before
   * dividing by 100 and multiplying back, so -12345 gives 12345, then 123, then 12300.
   */
  public static void initHighScores()
  {
    highScores = GameScreen.highScoreTable;

    for (int i = 0; i < playerNames.length; i++)
    {
      highScores.add(playerNames[i], Math.abs(random.nextInt() % 75000) / 100 * 100);
    }
    highScores.sort();
  }

  /**
   * Takes shared objects from GameScreen and allocates the paddle arrays and most per-ball arrays;
   * the other per-ball arrays and all sprites come from loadResources through startLevel. Progress
   * 70 and 100 are reported to GameScreen around the work.
   */
  public static void initGame()
  {
    highScores = GameScreen.highScoreTable;
    soundPlayer = GameScreen.soundPlayer;
    stringTable = GameScreen.stringTable;
    messageBox = GameScreen.textBox;
    GameScreen.setProgress(70);
    cheatUnlocked = 0;
    cycleIndex = 0;
    selectedLevel = startingLevel;
    paddle = new int[12];
    ceilingPaddle = new int[12];
    ballX = new int[MAX_BALLS];
    ballY = new int[MAX_BALLS];
    ballStartX = new int[MAX_BALLS];
    ballStartY = new int[MAX_BALLS];
    ballLastHitBrick = new int[MAX_BALLS];
    ballLastHitWall = new int[MAX_BALLS];
    ballPower = new int[MAX_BALLS];
    ballAngle = new int[MAX_BALLS];
    ballDirY = new int[MAX_BALLS];
    ballDirX = new int[MAX_BALLS];
    ballHoldTimer = new int[MAX_BALLS];
    endTextOffset = 0;
    GameScreen.menuMode = 2;
    pauseBriefly();
    GameScreen.setProgress(100);
  }

  /**
   * Starts a new game at selectedLevel with score 0 and 3 lives.
   */
  public static void startLevel(final int mode)
  {
    cheatMatched = 0;
    controlMode = mode;
    score = 0;
    lives = 3;
    redrawFlag = 0;
    loadSoundIds();
    // Resources load only on the first game, detected by paddleBody still being null; loadLevel
    // needs the sprites and arrays they create.
    if (paddleBody == null)
    {
      loadResources();
    }
    loadLevel(selectedLevel);
    // Has to follow loadLevel, whose resetPaddle sets a 50-frame hold; parking ball 0 instead
    // makes paintPaddle play the appear animation and wait for the player.
    ballHoldTimer[0] = BALL_PARKED;
    paddleBody.setPosition(paddle[PADDLE_NEW_X], paddle[PADDLE_NEW_Y]);
    // Gives the body the 3-frame strip from the sheet at (0, 48) that paintPaddle plays as the
    // appear animation while paddleReady is 0.
    paddleBody.setImage(spriteSheet, 0, 48, 42, 13, 3);
    paddleReady = 0;
    // Delays the first appear frame by 200 ms.
    stateTimer = System.currentTimeMillis() + 200L;
    pauseBriefly();
    KeyState.keyFlags = 0;
  }

  /**
   * Leaves the game for menu entry 1, stopping sound and dropping the boss image; always returns
   * -1.
   */
  public static int exitGame()
  {
    if (soundPlayer != null)
    {
      soundPlayer.stop();
    }
    GameScreen.selectedIndex = 1;
    GameScreen.menuMode = 1;
    bossImage = null;
    bossSprite.image = null;
    pauseBriefly();
    return -1;
  }

  /**
   * Prepares a level for play. It clears the hit latches of balls already clear of the walls and
   * paddle, reloads the boss image on boss levels, and restarts the idle and angle timers.
   */
  public static void updateLevel()
  {
    if (gameState == STATE_START)
    {
      gameState = STATE_PLAYING;
    }

    for (int i = 0; i < MAX_BALLS; i++)
    {
      if (balls[i].status >= 0)
      {
        // A latch is cleared only when the ball is clear of both walls, so a ball still touching a
        // wall keeps its latch and does not bounce a second time.
        if ((ballX[i] > fieldLeft) && (ballX[i] + 5 < fieldRight))
        {
          ballHitFlagsX[i] = 0;
        }
        if ((ballY[i] > ceilingPaddle[PADDLE_Y] + ceilingPaddle[PADDLE_HEIGHT]) && (ballY[i] + 5 < paddle[PADDLE_Y]))
        {
          ballHitFlagsY[i] = 0;
        }
        // A ball above the paddle again is no longer dead and is tested against the paddle.
        if (ballY[i] + 5 < paddle[PADDLE_Y])
        {
          ballDead[i] = 0;
        }
      }
    }

    // The boss image may have been dropped by exitGame, returnToMenu or the gallery, so boss
    // levels reload it here.
    if ((level + 1) % BOSS_LEVEL == 0)
    {
      bossImage = GraphicsUtil.loadImage("/doh");
      bossSprite.setImage(bossImage, 0, 0, 72, 108, 8);
      bossSprite.frameIndex = 0;
    }

    idleTimer = System.currentTimeMillis();
    angleTimer = System.currentTimeMillis();
    bossTimer = 30;
    KeyState.keyFlags = 0;
  }

  /**
   * Drops the level images and ends the game through GameScreen.onGameOver. Once a cheat has
   * matched, the score is submitted as 0.
   */
  private static void returnToMenu()
  {
    bossImage = null;
    bossSprite.image = null;
    capsuleImage = null;
    thumperImage = null;
    fistImage = null;
    bossLeftFist.image = null;
    bossRightFist.image = null;
    pauseBriefly();

    // Clears the music flag paintGame raised when the ending started.
    if (gameState == STATE_ENDING_SHOWN)
    {
      GameScreen.musicPending = 0;
    }
    if (cheatMatched == 1)
    {
      GameScreen.onGameOver(true, 0);
      return;
    }
    GameScreen.onGameOver(true, score);
  }

  /**
   * Loads level newLevel: stores it as level, startingLevel and selectedLevel, raises maxLevel,
   * swaps in the images its type needs, reads its bricks, counts the breakable ones and resets
   * layout and paddle. Index 99 or more starts the ending instead.
   */
  private static void loadLevel(final int newLevel)
  {
    if (newLevel >= 99)
    {
      gameState = STATE_ENDING;

      return;
    }
    level = newLevel;
    startingLevel = newLevel;
    selectedLevel = startingLevel;
    maxLevel = Math.max(newLevel, maxLevel);
    // bonus types are stored after the brick data
    nextBonusIndex = BRICK_TOTAL;
    brickCount = 0;
    // The touch buttons are the same on every level, boss or not.
    if (fireButton == null)
    {
      leftButton = GraphicsUtil.loadImage("/left");
      rightButton = GraphicsUtil.loadImage("/right");
      fireButton = GraphicsUtil.loadImage("/fire");
      leftButtonPressed = GraphicsUtil.loadImage("/left_pressed");
      rightButtonPressed = GraphicsUtil.loadImage("/right_pressed");
      fireButtonPressed = GraphicsUtil.loadImage("/fire_pressed");
    }

    // Boss level: capsule and bumper images are dropped, and the boss sprites get images only if
    // none are loaded; resetPaddle later sets brickCount to 20.
    if ((newLevel + 1) % BOSS_LEVEL == 0)
    {
      capsuleImage = null;
      thumperImage = null;

      for (int i = 0; i < 3; i++)
      {
        bonuses[i].image = null;
      }

      bumper.image = null;
      // The ball still collides with the bricks of this record, and hitBrick counts every such hit
      // against the boss.
      brickLayout = loadBrickLayout();
      pauseBriefly();

      if (bossImage == null)
      {
        bossImage = GraphicsUtil.loadImage("/doh");
        fistImage = GraphicsUtil.loadImage("/dl");
        bossSprite.setImage(bossImage, 0, 0, 72, 108, 8);
        bossSprite.frameIndex = 0;
        bossLeftFist.setImage(fistImage, 0, 0, 36, 36, 5);
        bossRightFist.setImage(fistImage, 0, 36, 36, 36, 5);
      }

      // Counter for the shrink-away after defeat, and frames before the first throw.
      bossExitCounter = 20;
      bossTimer = 30;
    }
    else
    {
      bossImage = null;
      menuLeftButton = null;
      menuRightButton = null;
      menuFireButton = null;
      menuLeftButtonPressed = null;
      menuRightButtonPressed = null;
      menuFireButtonPressed = null;
      fistImage = null;
      bossSprite.image = null;
      bossLeftFist.image = null;
      bossRightFist.image = null;
      brickLayout = loadBrickLayout();
      pauseBriefly();
      // Capsule images load on the first plain level after start or after a boss level, and each
      // capsule gets eight frame rows set to 0.
      if (capsuleImage == null)
      {
        capsuleImage = GraphicsUtil.loadImage("/pl");
        thumperImage = GraphicsUtil.loadImage("/th");
        for (int i = 0; i < 3; i++)
        {
          bonuses[i].setImage(capsuleImage, 0, 0, 18, 10, 8);
          bonuses[i].frameOffsetY = new int[]
          { 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        bumper.setImage(thumperImage, 0, 0, thumperImage.getWidth(), thumperImage.getHeight() / 4, 4);
      }
      // Counts breakable bricks and sets initial flags. For example 0x43 is type 3, gets flag 2 as
      // colour frame, is counted, and its bit 0x40 drops a capsule; 0x29 is type 9 with 2 extra
      // hits, counted, flag 1; type 10 gets flag 1 but is not counted because it never breaks.
      for (int i = 0; i < BRICK_TOTAL; i++)
      {
        if (brickLayout[i] > 0)
        {
          final int brickType = brickLayout[i] & 0xf;
          if (brickType <= 8)
          {
            brickFlags[i] = brickType - 1;
            brickCount++;
          }
          else
          {
            // Flag 1 on non-plain bricks makes them run one shine cycle from the first repaint.
            brickFlags[i] = 1;
            if (brickType == 9)
            {
              brickCount++;
            }
          }
        }
      }
    }
    ballStrength = ((random.nextInt() % 5) + 4) % 8 + 20;
    extraStrength = (((random.nextInt() % 5) + 4) % 8);

    // The whole screen changes with the level, so the next frame is a full repaint.
    needsRepaint = 1;

    // computeLayout has to come before resetPaddle, which copies the spawn position computeLayout
    // writes.
    computeLayout();
    resetPaddle((byte) 0);

    // thumperImage is null on boss levels, where the bumper is not used.
    if (thumperImage != null)
    {
      bumper.setPosition(fieldLeft, paddle[PADDLE_Y]);
    }

    gameState = STATE_LEVEL_START;
    playSound(false, soundIds[0]);
    pauseBriefly();
  }

  /**
   * Shifts keyCode into keyHistory and compares the newest entries with each sequence in
   * cheatCodes; a sequence of length L is compared with the last L entries, which for these 8-long
   * sequences is the whole history. A match applies its effect and marks the game as cheated.
   */
  private static void checkCheat(final int keyCode)
  {
    int i;
    for (i = 0; i < keyHistory.length - 1; i++)
    {
      keyHistory[i] = keyHistory[i + 1];
    }
    keyHistory[i] = keyCode;

    for (int j = 0; j < cheatCodes.length; j++)
    {
      // The empty loop counts matching entries; i reaches the length only if every entry matched.
      for (i = 0; i < cheatCodes[j].length && cheatCodes[j][i] == keyHistory[keyHistory.length - cheatCodes[j].length + i]; i++)
      {
      }
      if (i == cheatCodes[j].length)
      {
        switch (j)
        {
          case LEVEL_UP_CHEAT:
            cheatUnlocked = 1;
            break;
          case ALL_LEVELS_CHEAT:
            maxLevel = 98;
            break;
          default:
            break;
        }
        cheatMatched = 1;
      }
    }
  }

  /**
   * Handles a touch: detects double taps, then in the gallery tests the arrows and fire button,
   * and in play serves, grabs the paddle or presses a touch button. Always returns -1.
   */
  public static int handlePointerPress(final int state, final int x, final int y)
  {
    if (!pointerBusy)
    {
      pointerBusy = true;

      // A press within 1000 ms of the previous one is a double tap; resetting lastTapTime to 0
      // makes the following press single again.
      if (System.currentTimeMillis() - lastTapTime < 1000L)
      {
        doubleTap = true;
        lastTapTime = 0L;
      }
      else
      {
        lastTapTime = System.currentTimeMillis();
        doubleTap = false;
      }

      if (state == MENU_GALLERY)
      {
        // Same vertical spot paintMenu uses for the arrows: 120 px below the top of the centred
        // 72x108 preview, centred on the button height.
        final int buttonY = (screenHeight - 108) / 2 + 120 - menuLeftButton.getHeight() / 2 + 0;

        // The left arrow spans the button-wide area ending one button width left of the screen
        // centre, with 10 px of vertical slack; a hit also starts the auto-repeat that paintMenu
        // runs from menuLeftHeld and lastTapTime.
        if ((x < screenWidth / 2 - menuLeftButton.getWidth()) && (x > screenWidth / 2 - menuLeftButton.getWidth() * 2) && (y < buttonY + 10 + menuLeftButton.getHeight()) && (y > buttonY - 10) && (selectedLevel > 0))
        {
          selectedLevel--;

          menuRightHeld = false;
          menuLeftHeld = true;
          lastTapTime = System.currentTimeMillis();
        }
        else if ((x > screenWidth / 2 + menuLeftButton.getWidth()) && (x < screenWidth / 2 + menuLeftButton.getWidth() * 2) && (y < buttonY + menuLeftButton.getHeight() + 10) && (y > buttonY - 10) && (selectedLevel < maxLevel))
        {
          selectedLevel++;

          menuLeftHeld = false;
          menuRightHeld = true;
          lastTapTime = System.currentTimeMillis();
        }
        else if ((x > screenWidth / 2 - menuFireButton.getWidth() / 2) && (x < screenWidth / 2 + menuFireButton.getWidth() / 2) && (y > buttonY + menuLeftButton.getHeight() / 2 + menuFireButton.getHeight()) && (y < buttonY + menuLeftButton.getHeight() / 2 + menuFireButton.getHeight() * 2))
        {
          // Only marks the press; handlePointerRelease confirms the level if the finger is still
          // on the button.
          fireHeld = true;
        }

        return -1;
      }

      // Serves the ball or leaves the game-over screen, as a fire key would.
      if ((gameState == STATE_READY) || (gameState == STATE_GAME_OVER_SHOWN))
      {
        handleKeyPressed(POINTER_FIRE);
      }

      if (gameState != STATE_GAME_OVER)
      {
        // The grab zone spans the 36 px base width plus 5 px on each side, and screenHeight / 20
        // above and below the spawn height, 16 px on a 320 px high screen.
        if ((x > (paddle[PADDLE_X] - 5)) && (x < (paddle[PADDLE_X] + 36 + 5)) && (y > (paddle[PADDLE_NEW_Y] - screenHeight / 20)) && (y < (paddle[PADDLE_NEW_Y] + screenHeight / 20)))
        {
          pointerDown = true;

          if (doubleTap)
          {
            handleKeyPressed(POINTER_FIRE);
          }
        }
      }

      // Touch buttons sit halfway between the paddle top and the screen bottom, where
      // paintControls draws them.
      final int buttonTop = paddle[PADDLE_Y] + (screenHeight - paddle[PADDLE_Y]) / 2;

      if ((x > (screenWidth - fireButton.getWidth()) / 2) && (x < (screenWidth - fireButton.getWidth()) / 2 + fireButton.getWidth()) && (y > buttonTop) && (y < buttonTop + fireButton.getHeight()))
      {
        fireHeld = true;

        handleKeyPressed(POINTER_FIRE);
      }

      // The left button spans from one to two button widths from the left edge; the right button
      // mirrors it at the right edge.
      if ((x > leftButton.getWidth() + 0) && (x < leftButton.getWidth() * 2 + 0) && (y > buttonTop) && (y < buttonTop + leftButton.getHeight()))
      {
        leftHeld = true;

        // Bit 4 of KeyState.keyFlags is left and bit 8 is right, as updateBall reads them.
        KeyState.keyFlags |= 4;
      }
      if ((x > screenWidth - rightButton.getWidth() * 2 - 0) && (x < screenWidth - rightButton.getWidth() - 0) && (y > buttonTop) && (y < buttonTop + rightButton.getHeight()))
      {
        rightHeld = true;
        KeyState.keyFlags |= 8;
      }
    }
    return -1;
  }

  /**
   * Ends a touch. In the gallery, releasing over the fire button after a press on it confirms the
   * level: the menu images are dropped, GameScreen.selectedIndex becomes 2 and 1 is returned.
   * Otherwise every held state and key bit is cleared and -1 returned.
   */
  public static int handlePointerRelease(final int state, final int x, final int y)
  {
    if (state == MENU_GALLERY)
    {
      final int buttonY = (screenHeight - 108) / 2 + 120 - menuLeftButton.getHeight() / 2 + 0;

      if ((x > screenWidth / 2 - menuFireButton.getWidth() / 2) && (x < screenWidth / 2 + menuFireButton.getWidth() / 2) && (y > buttonY + menuLeftButton.getHeight() / 2 + menuFireButton.getHeight()) && (y < buttonY + menuLeftButton.getHeight() / 2 + menuFireButton.getHeight() * 2) && fireHeld)
      {
        bossImage = null;
        menuLeftButton = null;
        menuRightButton = null;
        menuFireButton = null;
        menuLeftButtonPressed = null;
        menuRightButtonPressed = null;
        menuFireButtonPressed = null;
        GameScreen.textBox.clear();
        GameScreen.selectedIndex = 2;
        fireHeld = false;
        pointerBusy = false;

        return 1;
      }
    }
    pointerBusy = false;
    menuLeftHeld = false;
    menuRightHeld = false;
    fireHeld = false;
    leftHeld = false;
    rightHeld = false;
    pointerDown = false;
    KeyState.keyFlags = 0;
    return -1;
  }

  /**
   * Moves the paddle so its 36 px base is centred on the finger, or sets key bits for the touch
   * buttons and for leaving through the open door.
   */
  public static void handlePointerDrag(final int x, final int y)
  {
    menuLeftHeld = false;
    menuRightHeld = false;

    if (gameState == STATE_LEVEL_EXIT)
    {
      return;
    }

    // with the exit door fully open the paddle is pushed towards it
    if (doorOpenStep == 8 && x + 18 > fieldRight)
    {
      KeyState.keyFlags |= 8;
      return;
    }

    // Only finger positions that keep the 36 px base inside the field move the paddle; others fall
    // through and clear the key bits.
    if ((x - 18 >= fieldLeft) && (x + 18 <= fieldRight))
    {
      // No dragging while the level starts, is being left or waits for the serve, and only for a
      // press that began on the paddle.
      if ((gameState != STATE_LEVEL_START && gameState != STATE_LEVEL_EXIT && gameState != STATE_READY) && pointerDown)
      {
        // Clearing keyFlags stops any key-driven motion so it cannot work against the drag.
        KeyState.keyFlags = 0;

        paddle[PADDLE_X] = x - 18;

        // Held balls keep their place on the paddle through ballOffsetX.
        for (int i = 0; i < MAX_BALLS; i++)
        {
          if (ballHoldTimer[i] > 0)
          {
            ballX[i] = paddle[PADDLE_X] + ballOffsetX[i];
          }
        }
      }

      final int buttonTop = paddle[PADDLE_Y] + (screenHeight - paddle[PADDLE_Y]) / 2;

      if ((x > leftButton.getWidth() + 0) && (x < leftButton.getWidth() * 2 + 0) && (y > buttonTop) && (y < buttonTop + leftButton.getHeight()))
      {
        leftHeld = true;
        KeyState.keyFlags |= 4;
      }
      if ((x > screenWidth - rightButton.getWidth() * 2 - 0) && (x < screenWidth - rightButton.getWidth() - 0) && (y > buttonTop) && (y < buttonTop + rightButton.getHeight()))
      {
        rightHeld = true;
        KeyState.keyFlags |= 8;
      }
      return;
    }
    KeyState.keyFlags = 0;
  }

  /**
   * Handles a key code from the keypad, or POINTER_FIRE from the pointer handlers. Every code
   * first goes through checkCheat; what follows depends on gameState.
   */
  public static void handleKeyPressed(final int keyCode)
  {
    checkCheat(keyCode);

    if (gameState == STATE_ENDING_SHOWN)
    {
      if (KeyState.isFireKey(keyCode))
      {
        returnToMenu();
        return;
      }
    }
    else
    {
      // A key serves only after the paddle has appeared; after game over lives is below 0, so the
      // key ends the game instead.
      if ((paddleReady == 1 && gameState == STATE_READY) || (gameState == STATE_GAME_OVER_SHOWN))
      {
        if (lives >= 0)
        {
          // Ball 0 is held for 50 moveBall calls and then leaves by itself unless fire releases it
          // sooner.
          ballHoldTimer[0] = 50;

          needsRepaint = 1;
          gameState = STATE_PLAYING;
          idleTimer = System.currentTimeMillis();
          angleTimer = System.currentTimeMillis();

          return;
        }
        returnToMenu();
        return;
      }
      if (gameState == STATE_PLAYING)
      {
        if (KeyState.isFireKey(keyCode))
        {
          if ((paddle[PADDLE_MODE] != POWERUP_LASER) && (paddle[PADDLE_MODE] != -POWERUP_LASER))
          {
            // releases the balls held by the paddle
            for (int i = 0; i < MAX_BALLS; i++)
            {
              // Without the laser, fire releases every held ball.
              if (ballHoldTimer[i] != 0)
              {
                paddleReady = 1;
                ballHoldTimer[i] = 0;
              }
            }
            return;
          }

          playSound(false, soundIds[9]);
          int k = 0;

          // Takes the first free of the two shot slots; with both in flight no shot is fired.
          while ((k < 2) && (laserShots[k].status != -1))
          {
            k++;
          }

          if (k < 2)
          {
            // Shots start 9 px in from the paddle's left edge, at a fixed height relative to
            // brickTopY.
            laserShots[k].setPosition(paddle[PADDLE_X] + 9, brickTopY + 215);
            laserShots[k].status = 0;
          }
          return;
        }

        // number keys act as cheats once the cheat code was entered
        if (cheatUnlocked == 1)
        {
          // With cheats unlocked, single keys go to the next or previous level, spawn a capsule of
          // the next type in the cycle, add the bumper, open the door or add a life up to 6; level
          // changes park ball 0 again so the new level starts with the appear animation.
          if (keyCode == 50 && level < 98)
          {
            loadLevel(level + 1);

            ballHoldTimer[0] = BALL_PARKED;

            return;
          }
          if (keyCode == 56 && level > 0)
          {
            loadLevel(level - 1);

            ballHoldTimer[0] = BALL_PARKED;

            return;
          }
          if (keyCode == 51 && (level + 1) % BOSS_LEVEL != 0)
          {
            int k = 0;

            while ((k < 3) && (bonuses[k].status != -1))
            {
              k++;
            }

            if (k < 3)
            {
              // cycleIndex runs 8, 7, ... 0 and then 8 again, so from the initial 0 the first
              // cheat capsule is type 8; the type is stored as type * 10, which paintPowerUps
              // divides back.
              cycleIndex--;

              if (cycleIndex < 0)
              {
                cycleIndex = 8;
              }
              for (int i = 0; i < bonuses[k].frameOffsetY.length; i++)
              {
                bonuses[k].frameOffsetY[i] = cycleIndex * 10;
              }

              // The cheat capsule falls from the top-left corner of the brick grid.
              bonuses[k].setPosition(fieldLeft, brickTopY);
              bonuses[k].status = 0;

              return;
            }
          }
          else
          {
            if (keyCode == 55 && (level + 1) % BOSS_LEVEL != 0)
            {
              paddle[PADDLE_BUMPER] = 1;

              return;
            }
            if (keyCode == 57)
            {
              doorOpenStep = 0;

              return;
            }
            if (keyCode == 49 && lives < 6)
            {
              lives++;
              redrawFlag = 1;
            }
          }
        }
      }
    }
  }

  /**
   * Advances one frame of play: paddle movement from keys, the exit slide, laser hits, then each
   * ball through moveBall, with speed-up and angle rules applied to its result. Nothing moves
   * before the paddle is ready or in the listed pause states.
   */
  public static void updateBall()
  {
    for (int i = 0; i < MAX_BALLS; i++)
    {
      // Records the offset of balls near the paddle so handlePointerDrag can carry held ones.
      if (ballY[i] + 10 > paddle[PADDLE_Y])
      {
        ballOffsetX[i] = ballX[i] - paddle[PADDLE_X];

        if (ballHoldTimer[i] > 0)
        {
          ballX[i] = paddle[PADDLE_X] + ballOffsetX[i];
        }
      }
    }

    if ((gameState < STATE_ENDING) && (gameState != STATE_READY) && (gameState != STATE_LEVEL_START) && (gameState != STATE_GAME_OVER_SHOWN) && (gameState != STATE_DYING) && (gameState != STATE_SHRINK_BEFORE_DEATH) && (gameState != STATE_BOSS_DEFEATED) && (paddleReady == 1))
    {
      boolean isMoving = false;

      // after two idle minutes the exit door opens
      if (System.currentTimeMillis() - idleTimer > 120000L)
      {
        doorOpenStep = 0;
        idleTimer = System.currentTimeMillis();
      }
      if (gameState == STATE_LEVEL_EXIT)
      {
        // The exit slide ignores keys and walls until the paddle is fully past the right wall.
        paddle[PADDLE_X] += paddleSpeedSlow;

        if (paddle[PADDLE_X] > fieldRight + 1)
        {
          loadLevel(level + 1);

          ballHoldTimer[0] = BALL_PARKED;

          return;
        }
      }
      else if ((controlMode == 0) && (KeyState.keyFlags & 4) != 0)
      {
        if (paddle[PADDLE_X] > fieldLeft)
        {
          paddle[PADDLE_PREVX] = paddle[PADDLE_X];

          // Same direction as last frame: from the fourth frame the fast step is used; a direction
          // change restarts with the slow step.
          if (paddle[PADDLE_DIRECTION] == 2)
          {
            if (paddle[PADDLE_MOVE_COUNT] >= 3)
            {
              paddle[PADDLE_X] -= paddleSpeedFast;
            }
            else
            {
              paddle[PADDLE_X] -= paddleSpeedMid;
            }
            paddle[PADDLE_MOVE_COUNT]++;
          }
          else
          {
            paddle[PADDLE_X] -= paddleSpeedSlow;
            paddle[PADDLE_DIRECTION] = 2;
            paddle[PADDLE_MOVE_COUNT] = 1;
          }

          if (paddle[PADDLE_X] < fieldLeft)
          {
            paddle[PADDLE_X] = fieldLeft;
          }

          isMoving = true;
        }
      }
      else if ((controlMode == 0) && (KeyState.keyFlags & 8) != 0)
      {
        if (paddle[PADDLE_X] + paddle[PADDLE_WIDTH] - 1 < fieldRight)
        {
          paddle[PADDLE_PREVX] = paddle[PADDLE_X];

          if (paddle[PADDLE_DIRECTION] == 1)
          {
            if (paddle[PADDLE_MOVE_COUNT] >= 3)
            {
              paddle[PADDLE_X] += paddleSpeedFast;
            }
            else
            {
              paddle[PADDLE_X] += paddleSpeedMid;
            }
            paddle[PADDLE_MOVE_COUNT]++;
          }
          else
          {
            paddle[PADDLE_X] += paddleSpeedSlow;
            paddle[PADDLE_DIRECTION] = 1;
            paddle[PADDLE_MOVE_COUNT] = 1;
          }

          // Passing the right wall leaves the level only while doorOpenStep is 0 or more;
          // otherwise the paddle stops at the wall.
          if (paddle[PADDLE_X] + paddle[PADDLE_WIDTH] > fieldRight)
          {
            if (doorOpenStep >= 0)
            {
              gameState = STATE_LEVEL_EXIT;
            }
            else
            {
              paddle[PADDLE_X] = fieldRight - paddle[PADDLE_WIDTH];
            }
          }

          isMoving = true;
        }
      }
      else
      {
        paddle[PADDLE_MOVE_COUNT] = 0;
        paddle[PADDLE_DIRECTION] = 0;
      }
      if (isMoving && trailLength == 0)
      {
        // Held balls move with the paddle by the same step, clamped to the field; in trail mode
        // they are left alone.
        for (int i = 0; i < MAX_BALLS; i++)
        {
          if (ballHoldTimer[i] > 0 && ballY[i] > paddle[PADDLE_Y] - 5 - 5)
          {
            ballX[i] = Math.min(Math.max(ballX[i] + (paddle[PADDLE_X] - paddle[PADDLE_PREVX]), fieldLeft), fieldRight - 5);
            ballY[i] = paddle[PADDLE_Y] - 5;
          }
        }
      }
      if (gameState != STATE_LEVEL_EXIT)
      {
        // Each shot is 18 px wide, so both its left edge and its last column are tested and one
        // shot can break two bricks; findBrickIndex returns the brick number plus one, hence the
        // decrement.
        for (int i = 0; i < 2; i++)
        {
          if (laserShots[i].status >= 0)
          {
            int brickIndex = findBrickIndex(laserShots[i].x, laserShots[i].y);
            if (brickIndex > 0)
            {
              brickIndex--;
              // The brick corner is rebuilt from its index: column × 18 and row × 9 from the field
              // corner.
              hitBrick(brickIndex, brickIndex % 10 * 18 + fieldLeft, brickIndex / 10 * 9 + brickTopY, false);

              laserShots[i].status = -2;
            }

            int brickIndex2 = findBrickIndex(laserShots[i].x + 18 - 1, laserShots[i].y);
            if (brickIndex2 > 0)
            {
              brickIndex2--;
              hitBrick(brickIndex2, brickIndex2 % 10 * 18 + fieldLeft, brickIndex2 / 10 * 9 + brickTopY, false);

              laserShots[i].status = -2;
            }
          }
        }

        for (int i = 0; i < MAX_BALLS; i++)
        {
          if (balls[i].status > -1)
          {
            // moveBall results: 0 frame done or nothing hit, 1 paddle bounce, 2 wall or ceiling
            // bounce, 3 brick hit.
            final int result = moveBall(i, 5);

            if (trailLength == 0 && result >= 3)
            {
              // For example, a ball at power 23 gets 24 on the eighth hit, so ballStepDivisor and
              // its per-frame steps rise from 5 to 6 at its next segment; adding ballStepCount to
              // ballTimer makes that next segment start at once.
              brickHitCounter++;

              if (brickHitCounter >= 8)
              {
                brickHitCounter = 0;

                ballPower[i]++;

                if (ballPower[i] >= 51)
                {
                  ballPower[i] = 51;
                }
              }

              ballTimer[i] += ballStepCount[i];
            }

            // At most once every 30 s, a bounce of ball 0 lowers its angle index by 5, but not
            // below 10.
            if (trailLength == 0 && result > 0 && i == 0 && System.currentTimeMillis() - angleTimer >= 30000L)
            {
              ballAngle[0] -= 5;

              if (ballAngle[0] < 10)
              {
                ballAngle[0] = 10;
              }

              angleTimer = System.currentTimeMillis();
            }
          }
          // In trail mode only ball 0 moves; the trail sprites just follow its drawn positions.
          if (trailLength > 0)
          {
            return;
          }
        }
      }
    }
  }

  /**
   * Moves one ball through up to ballStepDivisor steps of its current segment and stops at the
   * first event. Returns 0 when the frame's steps are done or the ball is held or lost, 1 after a
   * paddle bounce, 2 after a wall or ceiling bounce and 3 after a brick hit outside trail mode.
   */
  private static int moveBall(final int ballID, final int ballSize)
  {
    if (ballHoldTimer[ballID] > 0)
    {
      ballHoldTimer[ballID]--;
      return 0;
    }

    // The angle index is kept within 10 to 79 before it indexes the gradient tables.
    if (ballAngle[ballID] >= 80)
    {
      ballAngle[ballID] = 79;
    }
    if (ballAngle[ballID] < 10)
    {
      ballAngle[ballID] = 10;
    }

    // A ball that ended outside the field is put back one pixel inside, pointing inward.
    if (ballX[ballID] < fieldLeft)
    {
      ballDirX[ballID] = 1;
      ballX[ballID] = fieldLeft + 1;
    }
    if (ballX[ballID] + ballSize > fieldRight)
    {
      ballDirX[ballID] = -1;
      ballX[ballID] = fieldRight - ballSize - 1;
    }
    if (ballY[ballID] < brickTopY)
    {
      ballDirY[ballID] = 1;
      ballY[ballID] = brickTopY + 1;
    }

    // New segment from the current spot, after a bounce (which adds ballStepCount) or when the
    // segment's steps run out.
    if (ballTimer[ballID] >= ballStepCount[ballID])
    {
      ballStartX[ballID] = ballX[ballID];
      ballStartY[ballID] = ballY[ballID];
      ballTimer[ballID] = 0;
      ballStepDivisor = ballPower[ballID] / 4;
    }

    // Segment length: the larger table entry rounded down to a multiple of the divisor, plus one
    // divisor, so a larger entry of 30 with divisor 5 gives 30 / 5 * 5 + 5 = 35 steps.
    ballStepCount[ballID] = Math.max(gradientX[ballAngle[ballID]], gradientY[ballAngle[ballID]]) / ballStepDivisor * ballStepDivisor + ballStepDivisor;

    while (ballTimer[ballID] < ballStepCount[ballID])
    {
      ballTimer[ballID]++;

      // The axis with the larger entry advances one pixel per step; the other is interpolated from
      // the segment origin.
      if (gradientY[ballAngle[ballID]] > gradientX[ballAngle[ballID]])
      {
        ballX[ballID] = interpolate(gradientX[ballAngle[ballID]], gradientY[ballAngle[ballID]], ballDirX[ballID], ballTimer[ballID], ballStartX[ballID]);
        ballY[ballID] = ballDirY[ballID] * ballTimer[ballID] + ballStartY[ballID];
      }
      else
      {
        ballY[ballID] = interpolate(gradientY[ballAngle[ballID]], gradientX[ballAngle[ballID]], ballDirY[ballID], ballTimer[ballID], ballStartY[ballID]);
        ballX[ballID] = ballDirX[ballID] * ballTimer[ballID] + ballStartX[ballID];
      }

      // Near the bottom the ball may draw over the life icons, so that row is redrawn.
      if (ballY[ballID] >= bottomY - 8 - 2)
      {
        redrawFlag = 1;
      }

      if ((balls[ballID].status >= 0) && (ballY[ballID] > bottomY))
      {
        ballCount--;

        if (ballCount > 0)
        {
          // Ball 0 has to stay the primary ball, so the first live ball is copied into slot 0 and
          // its own slot freed.
          if (ballID == 0)
          {
            // another ball takes the place of ball 0
            for (int i = 1; i < MAX_BALLS; i++)
            {
              if (balls[i].status >= 0 && ballDead[i] == 0)
              {
                ballDirY[0] = ballDirY[i];
                ballDirX[0] = ballDirX[i];
                ballAngle[0] = ballAngle[i];
                ballX[0] = ballX[i];
                ballY[0] = ballY[i];
                ballStartX[0] = ballStartX[i];
                ballStartY[0] = ballStartY[i];
                ballPower[0] = ballPower[i];
                balls[0].status = balls[i].status;
                ballDead[0] = 0;
                ballHitFlagsX[0] = ballHitFlagsX[i];
                ballHitFlagsY[0] = ballHitFlagsY[i];
                ballBrickTag[0] = ballBrickTag[i];
                balls[i].status = -2;

                return 0;
              }
            }
            return 0;
          }
          balls[ballID].status = -2;
        }
        else if ((gameState != STATE_GAME_OVER_SHOWN) && (gameState != STATE_LEVEL_EXIT))
        {
          // The last ball is gone: the paddle explodes, unless the game is already over or the
          // level is being left.
          ballDead[ballID] = 0;
          paddleReady = 0;
          gameState = STATE_DYING;
        }
        return 0;
      }

      // Latches are released once the ball is away from the edges.
      if (ballHitFlagsX[ballID] == 1 && ballX[ballID] > fieldLeft && ballX[ballID] + ballSize < fieldRight)
      {
        ballHitFlagsX[ballID] = 0;
      }

      if (ballHitFlagsY[ballID] == 1 && ballY[ballID] > ceilingPaddle[PADDLE_Y] + ceilingPaddle[PADDLE_HEIGHT] && ballY[ballID] + ballSize < paddle[PADDLE_Y])
      {
        ballHitFlagsY[ballID] = 0;
      }

      // Left wall bounce: the ball turns right, the x latch is set, the last brick is forgotten, a
      // new segment is forced, and a ball more than 2 px past the wall is put back.
      if ((ballHitFlagsX[ballID] == 0) && (ballX[ballID] <= fieldLeft))
      {
        if (ballID == 0)
        {
          playSound(false, soundIds[10]);
        }

        ballHitFlagsX[ballID] = 1;
        ballBrickTag[ballID] = 0;
        ballDirX[ballID] = 1;
        ballTimer[ballID] += ballStepCount[ballID];
        if (ballX[ballID] < fieldLeft - 2)
        {
          ballX[ballID] = fieldLeft + 1;
        }

        return 2;
      }

      if ((ballHitFlagsX[ballID] == 0) && (ballX[ballID] + ballSize >= fieldRight))
      {
        if (ballID == 0)
        {
          playSound(false, soundIds[10]);
        }

        ballHitFlagsX[ballID] = 1;
        ballBrickTag[ballID] = 0;
        ballDirX[ballID] = -1;
        ballTimer[ballID] += ballStepCount[ballID];

        if (ballX[ballID] + ballSize > fieldRight + 2)
        {
          ballX[ballID] = fieldRight - ballSize - 1;
        }

        return 2;
      }

      // Ceiling bounce; the first one of a level also adds extraStrength to this ball.
      if ((ballHitFlagsY[ballID] == 0) && (ballY[ballID] <= brickTopY))
      {
        if (ballID == 0)
        {
          playSound(false, soundIds[10]);
        }

        ballHitFlagsY[ballID] = 1;
        ballBrickTag[ballID] = 0;
        ballDirY[ballID] = 1;
        ballTimer[ballID] += ballStepCount[ballID];

        if (ballY[ballID] < brickTopY - 2)
        {
          ballY[ballID] = brickTopY + 1;
        }

        if (extraStrength > 0)
        {
          ballPower[ballID] += extraStrength;
          extraStrength = 0;
        }

        return 2;
      }

      // Brick tests only above the bottom of the brick grid.
      if (ballY[ballID] <= lowerBoundY)
      {
        final int brickIndex = findBrickCollision(ballID);

        if (brickIndex > 0)
        {
          // Hit on an unbreakable brick.
          if ((brickLayout[brickIndex - 1] > -1) && ((brickLayout[brickIndex - 1] & 0xa) == 10))
          {
            // repeated hits on indestructible bricks change the angle to avoid endless loops
            ballTimer[ballID] += ballStepCount[ballID];
            comboCount++;

            if (comboCount == 20)
            {
              if (ballAngle[ballID] == 40)
              {
                ballAngle[ballID] = 40 + 5 * ballDirX[ballID];
              }
              else
              {
                ballAngle[ballID] = 40;
              }
            }
            else if (System.currentTimeMillis() % 11L == 0L)
            {
              // Otherwise, when the clock reads a multiple of 11 ms, the angle moves by one in the
              // x direction; a negative result is raised by 2 and 80 or more becomes 78.
              ballAngle[ballID] += ballDirX[ballID];

              if (ballAngle[ballID] < 0)
              {
                ballAngle[ballID] += 2;
              }
              if (ballAngle[ballID] >= 80)
              {
                ballAngle[ballID] = 78;
              }
            }
          }
          else
          {
            comboCount = 0;
          }

          ballBrickTag[ballID] = brickIndex;

          // In trail mode the ball keeps stepping instead of returning, so it can pass through
          // several breakable bricks in one frame.
          if (trailLength == 0 || ballID >= MAX_BALLS)
          {
            return 3;
          }
        }
        else if (brickIndex < 0)
        {
          ballBrickTag[ballID] = 0;
        }
      }
      else
      {
        ballBrickTag[ballID] = 0;
      }

      // Paddle test only for a ball moving down with its bottom at or below the paddle top, not
      // latched and not already past the paddle.
      if ((ballHitFlagsY[ballID] == 0) && (ballDead[ballID] == 0) && (ballDirY[ballID] == 1) && (ballY[ballID] + ballSize >= paddle[PADDLE_Y]) && (checkPaddleCollision(ballID, paddle) == 1))
      {
        ballHitFlagsY[ballID] = 1;

        ballTimer[ballID] += ballStepCount[ballID];
        return 1;
      }

      // Ends the frame after ballStepDivisor steps; steps count from the segment start, and
      // segment lengths are multiples of the divisor.
      if (ballTimer[ballID] % ballStepDivisor == 0)
      {
        return 0;
      }
    }

    return 0;
  }

  /**
   * Linear position on the minor axis; Java's integer division truncates toward zero, so numerator
   * 12, denominator 30, direction -1 and step 7 give -84 / 30 = -2 and a result of start - 2.
   */
  private static int interpolate(final int numerator, final int denominator, final int direction, final int step, final int start)
  {
    return numerator * direction * step / denominator + start;
  }

  /**
   * Tests ball ballID against a paddle given as a PADDLE_ array. On a hit it plays the bounce
   * sound, restarts the idle clock, applies bumper or catch, sets direction and angle from the hit
   * position, clamps power and reverses the vertical direction, returning 1. On a miss it marks a
   * ball that fell past the paddle as dead and returns 0.
   */
  private static byte checkPaddleCollision(final int ballID, final int[] paddleInfo)
  {
    final int paddleX = paddleInfo[PADDLE_X];
    final int paddleY = paddleInfo[PADDLE_Y];
    final int paddleW = paddleInfo[PADDLE_WIDTH];
    final int paddleH = paddleInfo[PADDLE_HEIGHT];

    // A hit needs the ball top above paddle top + height - 3, and either the bumper, horizontal
    // overlap, or a paddle within 5 px of a wall with the ball in that same 5 px strip.
    if ((ballY[ballID] < paddleY + paddleH - 3) && ((paddleInfo[PADDLE_BUMPER] == 1) || ((paddleX + paddleW >= ballX[ballID]) && (paddleX <= ballX[ballID] + 5)) || (fieldLeft + 5 > paddleX && ballX[ballID] < fieldLeft + 5) || (fieldRight - 5 < paddleX + paddleW && ballX[ballID] + 5 > fieldRight - 5)))
    {
      if (ballID == 0)
      {
        playSound(false, soundIds[8]);
      }

      idleTimer = System.currentTimeMillis();

      // Bumper bounce outside the paddle span: the ball turns back with its angle kept and the
      // bumper is used up.
      if (paddleInfo[PADDLE_BUMPER] != 0 && ((paddleX + paddleW < ballX[ballID]) || (paddleX > ballX[ballID] + 5)))
      {
        // the bumper catches the ball and is used up once the ball is off the paddle
        if ((paddleX + paddleW < ballX[ballID]) || (paddleX >= ballX[ballID] + 5))
        {
          paddleInfo[PADDLE_BUMPER] = 0;
        }
      }
      else
      {
        // Catch: the ball is held 100 frames and ballTimer is filled so a new segment starts from
        // the caught spot.
        if ((paddleInfo[PADDLE_MODE] & 1) != 0)
        {
          ballHoldTimer[ballID] = 100;
          ballTimer[ballID] = 100;

          // A paddle whose top is above y 117 gets the ball below it, any other on top.
          if (paddleInfo[PADDLE_Y] < 117)
          {
            ballY[ballID] = paddleInfo[PADDLE_Y] + paddleInfo[PADDLE_HEIGHT];
          }
          else
          {
            ballY[ballID] = paddleInfo[PADDLE_Y] - 5;
          }
        }

        // relativeX is the ball centre measured from the paddle's left edge, clamped to the
        // paddle.
        int relativeX = ballX[ballID] + 3 - paddleX;

        if (relativeX < 0)
        {
          relativeX = 0;
        }
        else if (relativeX >= paddleW)
        {
          relativeX = paddleW - 1;
        }

        // the hit position on the paddle decides direction and angle
        if (relativeX < paddleW / 2)
        {
          // For a 36 px paddle, relativeX 0 to 6 gives angle 70, 7 to 12 gives 50 and 13 to 17
          // gives 25, all moving left; 18 to 24 gives 25, 25 to 30 gives 50 and 31 to 35 gives 70,
          // moving right.
          ballDirX[ballID] = -1;

          if (relativeX > paddleW / 3)
          {
            ballAngle[ballID] = 25;
          }
          else if (relativeX > paddleW / 6)
          {
            ballAngle[ballID] = 50;
          }
          else
          {
            ballAngle[ballID] = 70;
          }
        }
        else
        {
          ballDirX[ballID] = 1;
          if (relativeX <= paddleW * 2 / 3)
          {
            ballAngle[ballID] = 25;
          }
          else if (relativeX <= paddleW * 5 / 6)
          {
            ballAngle[ballID] = 50;
          }
          else
          {
            ballAngle[ballID] = 70;
          }
        }
      }

      if (ballPower[ballID] > 51)
      {
        ballPower[ballID] = 51;
      }
      if (ballPower[ballID] < 20)
      {
        ballPower[ballID] = 20;
      }

      ballDirY[ballID] *= -1;

      return 1;
    }

    if (ballY[ballID] > paddleY + 9)
    {
      // A ball more than 9 px below the paddle top can no longer be hit; in trail mode losing ball
      // 0 also ends every trail ball.
      ballDead[ballID] = 1;
      if (ballID == 0 && trailLength > 0)
      {
        ballDead[0] = 1;

        for (int i = 1; i < MAX_BALLS; i++)
        {
          ballDead[i] = 1;
          balls[i].status = -2;
        }
      }
    }

    return 0;
  }

  /**
   * Finds the brick touched by ball ballID, sets the bounce and hits the brick. The four corners
   * of the ball's box (x to x+5) are mapped to bricks; two corners on one brick mean a face hit,
   * otherwise the ball centre and neighbouring bricks decide. Returns the brick number plus one,
   * or -1 if no corner is in a brick.
   */
  private static int findBrickCollision(final int ballID)
  {
    int hitBrick = 0;

    final int centerX = ballX[ballID] + 3;
    final int centerY = ballY[ballID] + 3;

    int newDirX = ballDirX[ballID];
    int newDirY = ballDirY[ballID];

    int topLeft = findBrickIndex(ballX[ballID], ballY[ballID]);
    int topRight = findBrickIndex(ballX[ballID] + 5, ballY[ballID]);
    int bottomLeft = findBrickIndex(ballX[ballID], ballY[ballID] + 5);
    int bottomRight = findBrickIndex(ballX[ballID] + 5, ballY[ballID] + 5);

    final boolean trailBall = (ballID < MAX_BALLS) && (trailLength > 0);

    if ((topLeft < 0) && (topRight < 0) && (bottomLeft < 0) && (bottomRight < 0))
    {
      return -1;
    }

    // Both top corners in one brick: it was hit from below, so the ball goes down; both left
    // corners: hit from the right, so it goes right. Trail balls skip the 1 px push on breakable
    // bricks.
    if (topLeft > 0)
    {
      if (topLeft == topRight)
      {
        if (!trailBall || ((brickLayout[topLeft - 1] & 0xa) == 10))
        {
          ballY[ballID]++;
        }
        newDirY = 1;
        hitBrick = topLeft;
      }
      else if (topLeft == bottomLeft)
      {
        if (!trailBall || ((brickLayout[topLeft - 1] & 0xa) == 10))
        {
          ballX[ballID]++;
        }
        newDirX = 1;
        hitBrick = topLeft;
      }
    }

    if (bottomRight > 0)
    {
      if (bottomRight == bottomLeft)
      {
        if (!trailBall || ((brickLayout[bottomRight - 1] & 0xa) == 10))
        {
          ballY[ballID]--;
        }
        newDirY = -1;
        hitBrick = bottomLeft;
      }
      else if (bottomRight == topRight)
      {
        if (!trailBall || ((brickLayout[bottomRight - 1] & 0xa) == 10))
        {
          ballX[ballID]--;
        }
        newDirX = -1;
        hitBrick = topRight;
      }
    }

    if (hitBrick != 0)
    {
      final int brickTop = (hitBrick - 1) / 10 * 9 + brickTopY;
      final int brickLeft = (hitBrick - 1) % 10 * 18 + fieldLeft;
      // A brick equal to ballBrickTag was already hit, so neither direction nor score changes
      // again.
      if (hitBrick != ballBrickTag[ballID])
      {
        // Trail balls keep their direction through breakable bricks.
        if (((brickLayout[hitBrick - 1] & 0xa) == 10) || (trailLength == 0))
        {
          ballDirX[ballID] = newDirX;
          ballDirY[ballID] = newDirY;
        }
        final int hitResult = hitBrick(hitBrick - 1, brickLeft, brickTop, trailBall);
        if (trailLength == 0 && ballID == 0)
        {
          playSound(false, hitResult);
        }
      }
      return hitBrick;
    }

    // Exactly one corner in a brick: that brick is the one hit.
    if ((topRight < 0) && (bottomLeft < 0) && (bottomRight < 0))
    {
      hitBrick = topLeft;
    }
    if ((topLeft < 0) && (bottomLeft < 0) && (bottomRight < 0))
    {
      hitBrick = topRight;
    }
    if ((topLeft < 0) && (topRight < 0) && (bottomRight < 0))
    {
      hitBrick = bottomLeft;
    }
    if ((topLeft < 0) && (topRight < 0) && (bottomLeft < 0))
    {
      hitBrick = bottomRight;
    }

    // Corners in different bricks: a diagonal pair is reduced to one pair, then each candidate is
    // dropped if the ball centre lies past its edge toward the other; the first one left in the
    // order top-left, top-right, bottom-left, bottom-right wins.
    if (hitBrick == 0)
    {
      if ((topRight > 0) && (bottomLeft > 0))
      {
        topLeft = -1;
        bottomRight = -1;
      }
      if ((topLeft > 0) && (bottomRight > 0))
      {
        topRight = -1;
        bottomLeft = -1;
      }
      if (topLeft > 0)
      {
        if (bottomLeft > 0)
        {
          if (centerY >= (topLeft - 1) / 10 * 9 + brickTopY + 9)
          {
            topLeft = -1;
          }
        }
        else if (topRight > 0 && centerX >= (topLeft - 1) % 10 * 18 + fieldLeft + 18)
        {
          topLeft = -1;
        }
      }
      if (bottomLeft > 0)
      {
        if (topLeft > 0)
        {
          if (centerY < (bottomLeft - 1) / 10 * 9 + brickTopY)
          {
            bottomLeft = -1;
          }
        }
        else if (bottomRight > 0 && centerX >= (bottomLeft - 1) % 10 * 18 + fieldLeft + 18)
        {
          bottomLeft = -1;
        }
      }
      if (topRight > 0)
      {
        if (bottomRight > 0)
        {
          if (centerY < (topRight - 1) / 10 * 9 + brickTopY)
          {
            topRight = -1;
          }
        }
        else if (topLeft > 0 && centerX < (topRight - 1) % 10 * 18 + fieldLeft)
        {
          topRight = -1;
        }
      }
      if (bottomRight > 0)
      {
        if (topRight > 0)
        {
          if (centerY < (bottomRight - 1) / 10 * 9 + brickTopY)
          {
            bottomRight = -1;
          }
        }
        else if (bottomLeft > 0 && centerX < (bottomRight - 1) % 10 * 18 + fieldLeft)
        {
          bottomRight = -1;
        }
      }

      if (topLeft > 0)
      {
        hitBrick = topLeft;
      }
      else if (topRight > 0)
      {
        hitBrick = topRight;
      }
      else if (bottomLeft > 0)
      {
        hitBrick = bottomLeft;
      }
      else if (bottomRight > 0)
      {
        hitBrick = bottomRight;
      }
    }

    if (hitBrick != 0)
    {
      final int brickTop = (hitBrick - 1) / 10 * 9 + brickTopY;
      final int brickLeft = (hitBrick - 1) % 10 * 18 + fieldLeft;
      // bounce directions: 1 up, 2 down, 4 left, 8 right
      int bounce;

      // Starting mask: a ball moving right may bounce left (7 is up, down and left), one moving
      // left may bounce right (11 is up, down and right); the vertical bit matching the current
      // direction is then removed.
      if (ballDirX[ballID] > 0)
      {
        bounce = 7;
      }
      else
      {
        bounce = 11;
      }

      if (ballDirY[ballID] > 0)
      {
        bounce = bounce & 0xd;
      }
      else
      {
        bounce = bounce & 0xe;
      }

      // A face covered by a neighbour or lying on the grid border cannot be hit: column 0 or a
      // left neighbour removes left, column 9 or a right neighbour removes right, the top row or a
      // brick above removes up, and a brick below removes down.
      if (((hitBrick - 1) % 10 == 0) || (brickLayout[hitBrick - 2] != 0))
      {
        bounce &= 0xb;
      }
      if ((hitBrick % 10 == 0) || (brickLayout[hitBrick] != 0))
      {
        bounce &= 7;
      }
      if ((hitBrick <= 10) || (brickLayout[hitBrick - 10 - 1] != 0))
      {
        bounce &= 0xe;
      }
      if ((hitBrick < 150) && (brickLayout[hitBrick + 10 - 1] != 0))
      {
        bounce &= 0xd;
      }
      // A centre within the brick's column span rules out a horizontal bounce, within its row span
      // a vertical one.
      if ((brickLeft <= centerX) && (brickLeft + 18 > centerX))
      {
        bounce = bounce & 0xb & 7;
      }
      if ((brickTop <= centerY) && (brickTop + 9 > centerY))
      {
        bounce = bounce & 0xe & 0xd;
      }
      // Each side is kept only while the centre lies outside that face, unless it is the only bit
      // left.
      if ((bounce != 1) && (centerY >= brickTop))
      {
        bounce &= 0xe;
      }
      if ((bounce != 2) && (centerY < brickTop + 9 - 1))
      {
        bounce &= 0xd;
      }
      if ((bounce != 4) && (centerX > brickLeft))
      {
        bounce &= 0xb;
      }
      if ((bounce != 8) && (centerX < brickLeft + 18))
      {
        bounce &= 7;
      }
      // No side left: both directions reverse. For a ball moving right and down whose bottom-right
      // corner touches a lone brick with the centre above and left of it, the mask is 7 & 0xd = 5,
      // nothing removes a bit, and the ball leaves up and left.
      if (bounce == 0)
      {
        newDirX *= -1;
        newDirY *= -1;
      }
      if ((bounce & 1) != 0)
      {
        if (!trailBall || ((brickLayout[hitBrick - 1] & 0xa) == 10))
        {
          ballY[ballID]--;
        }
        newDirY = -1;
      }
      else if ((bounce & 2) != 0)
      {
        if (!trailBall || ((brickLayout[hitBrick - 1] & 0xa) == 10))
        {
          ballY[ballID]++;
        }
        newDirY = 1;
      }

      if ((bounce & 4) != 0)
      {
        if (!trailBall || ((brickLayout[hitBrick - 1] & 0xa) == 10))
        {
          ballX[ballID]--;
        }
        newDirX = -1;
      }
      else if ((bounce & 8) != 0)
      {
        if (!trailBall || ((brickLayout[hitBrick - 1] & 0xa) == 10))
        {
          ballX[ballID]++;
        }
        newDirX = 1;
      }

      // With the centre inside the brick the bounce is applied to the direction at once.
      if ((centerY >= brickTop) && (centerY < brickTop + 9) && (centerX >= brickLeft) && (centerX < brickLeft + 18))
      {
        if ((bounce & 1) != 0)
        {
          ballDirY[ballID] = -1;
        }
        else if ((bounce & 2) != 0)
        {
          ballDirY[ballID] = 1;
        }
        if ((bounce & 4) != 0)
        {
          ballDirX[ballID] = -1;
        }
        else if ((bounce & 8) != 0)
        {
          ballDirX[ballID] = 1;
        }
      }

      if (hitBrick != ballBrickTag[ballID])
      {
        if (((brickLayout[hitBrick - 1] & 0xa) == 10) || (trailLength == 0))
        {
          ballDirX[ballID] = newDirX;
          ballDirY[ballID] = newDirY;
        }
        final int hitResult = hitBrick(hitBrick - 1, brickLeft, brickTop, trailBall);
        if (trailLength == 0 && ballID == 0)
        {
          playSound(false, hitResult);
        }
      }
      else
      {
        // Same brick as last time: only the bounce bits are applied, pushing the ball out without
        // another hit.
        if ((bounce & 1) != 0)
        {
          ballDirY[ballID] = -1;
        }
        if ((bounce & 2) != 0)
        {
          ballDirY[ballID] = 1;
        }

        if ((bounce & 4) != 0)
        {
          ballDirX[ballID] = -1;
        }
        if ((bounce & 8) != 0)
        {
          ballDirX[ballID] = 1;
        }
      }

      return hitBrick;
    }
    return -1;
  }

  // returns the brick number plus one where a brick is, else its negative
  private static int findBrickIndex(final int posX, final int posY)
  {
    // Points are clamped to the field, so positions outside map to an edge cell; rows run to 25
    // below the grid, giving indexes up to 259 that never count as bricks. For fieldLeft + 40,
    // brickTopY + 20 it is column 2, row 2, index 22, returning 23 or -23; as index 0 returns 1 or
    // -1, 0 never comes back and callers test for > 0.
    final int fieldX = Math.min(Math.max(posX - fieldLeft, 0), 179);
    final int fieldY = Math.min(Math.max(posY - brickTopY, 0), 233);
    final int col = fieldX / 18;
    final int row = fieldY / 9;
    final int brickIndex = row * 10 + col;

    if (brickIndex >= 0 && brickIndex < BRICK_TOTAL && brickLayout[brickIndex] > 0)
    {
      return brickIndex + 1;
    }
    return -(brickIndex + 1);
  }

  /**
   * Applies a hit to zero-based brick brickNumber whose corner is posX, posY, updating score,
   * lives, capsules and the level-end state. Always returns -1.
   */
  private static int hitBrick(final int brickNumber, final int posX, final int posY, final boolean trailBall)
  {
    if (brickNumber >= 0 && brickNumber < BRICK_TOTAL && brickLayout[brickNumber] != 0)
    {
      // On boss levels any nonzero entry is a boss hit worth 500; the twentieth ends the fight
      // with 5000 more.
      if ((level + 1) % BOSS_LEVEL == 0)
      {
        brickCount--;
        score += 500;

        if (brickCount < 1)
        {
          score += 5000;
          gameState = STATE_BOSS_DEFEATED;
        }
        else if (bossSprite.status == 0)
        {
          // Starts the boss hit animation only when it is not already running.
          bossSprite.update();
        }
      }
      else
      {
        // Unbreakable: only starts a shine when none is running.
        if ((brickLayout[brickNumber] & 0xa) == 10)
        {
          if ((brickFlags[brickNumber] & 0x7fff) == 0)
          {
            brickFlags[brickNumber]++;
            brickFlags[brickNumber] |= 0x8000;
          }
        }
        else if ((brickLayout[brickNumber] & 9) == 9)
        {
          // the upper four bits count the hits the brick still takes
          int hits = brickLayout[brickNumber] >>> 4 & 0xf;

          // A trail ball breaks a multi-hit brick at once. Otherwise 0x29 with 2 hits left becomes
          // 0x19 and scores 50, then 0x09 and 50 more, and the third hit with none left breaks it.
          if (hits != 0 && !trailBall)
          {
            if ((brickFlags[brickNumber] & 0x7fff) == 0)
            {
              brickFlags[brickNumber]++;
              brickFlags[brickNumber] |= 0x8000;
            }

            hits--;
            // Rewriting keeps only the count and type 9.
            brickLayout[brickNumber] = hits << 4 | 9;
            score += 50;
          }
          else
          {
            brickCount--;
            brickLayout[brickNumber] = -1;
          }
        }
        else
        {
          brickCount--;

          // A capsule drops only while bricks remain, into the first free of the three slots.
          if ((brickCount > 0) && ((brickLayout[brickNumber] & 0x40) != 0))
          {
            int k = 0;

            while ((k < 3) && (bonuses[k].status != -1))
            {
              k++;
            }

            if (k < 3)
            {
              int bonusToShowIndex;
              // Types of 9 or more in the data are replaced by random ones: nextInt() % 5 + 4 lies
              // in 0 to 8, so the loop always ends.
              for (bonusToShowIndex = brickLayout[nextBonusIndex]; bonusToShowIndex >= 9; bonusToShowIndex = random.nextInt() % 5 + 4)
              {
              }
              for (int i = 0; i < bonuses[k].frameOffsetY.length; i++)
              {
                bonuses[k].frameOffsetY[i] = bonusToShowIndex * 10;
              }
              bonuses[k].setPosition(posX, posY);
              bonuses[k].status = 0;
            }
            nextBonusIndex++;
          }
          // Plain brick score is (type + 4) × 10, so type 1 gives 50 and type 8 gives 120.
          score += ((brickLayout[brickNumber] & 0xf) + 4) * 10;
          brickLayout[brickNumber] = -1;
        }

        // An extra life needs the score to land exactly on a multiple of 50000, with at most 6
        // lives.
        if (score != 0 && score % 50000 == 0 && lives < 6)
        {
          lives++;
        }
        // Last breakable brick gone: the door opens and STATE_LEVEL_EXIT slides the paddle out.
        if (brickCount < 1)
        {
          doorOpenStep = 0;
          gameState = STATE_LEVEL_EXIT;
        }
      }
      return -1;
    }
    return -1;
  }

  /**
   * Reads the saved starting and highest level, one byte each; on a read error the current values
   * stay.
   */
  public static final void readState(final DataInputStream inputStream)
  {
    try
    {
      startingLevel = inputStream.readByte();
      maxLevel = inputStream.readByte();
    }
    catch (final Exception e)
    {
    }
  }

  /**
   * Writes starting and highest level as one byte each, in the order readState reads them; after
   * the level cheat, 1 is stored as the highest level instead of maxLevel.
   */
  public static final void writeState(final DataOutputStream outputStream)
  {
    try
    {
      outputStream.writeByte(startingLevel);
      if (cheatUnlocked == 1)
      {
        outputStream.writeByte(1);
      }
      else
      {
        outputStream.writeByte(maxLevel);
      }
    }
    catch (final Exception e)
    {
    }
  }

  /**
   * Derives every position from the screen size and the scoreboard image. For a 240x320 screen and
   * a 20 px high scoreboard: fieldLeft 30, header 31, scoreBoardY (320 - 311) / 2 = 4, brickTopY 4
   * + 31 + 8 = 43, bottomY 277, lowerBoundY 187 and paddle spawn y 250.
   */
  private static void computeLayout()
  {
    pauseBriefly();

    fieldLeft = (screenWidth - 180) / 2;

    // The header is the scoreboard plus 11 px, which holds the 5 px score digits drawn 3 px below
    // it.
    final int headerHeight = 11 + scoreBoardImage.getHeight();

    scoreBoardY = (screenHeight - (280 + headerHeight)) / 2;

    // A scoreboard up to 198 px wide, the field plus both 9 px walls, lines up with the outer
    // wall; a wider one is centred.
    if (scoreBoardImage.getWidth() <= 198)
    {
      scoreBoardX = fieldLeft - 9;
    }
    else
    {
      scoreBoardX = (screenWidth - scoreBoardImage.getWidth()) / 2;
    }

    brickTopY = scoreBoardY + headerHeight + borderColors.length;
    fieldRight = fieldLeft + 180;
    bottomY = brickTopY + 234;
    lowerBoundY = brickTopY + 144;

    // Spawn x 72 centres the 36 px paddle in the 180 px field.
    paddle[PADDLE_NEW_X] = 72 + fieldLeft;
    paddle[PADDLE_NEW_Y] = bottomY - 9 - 18;

    ceilingPaddle[PADDLE_NEW_X] = 90 + fieldLeft;
    ceilingPaddle[PADDLE_NEW_Y] = brickTopY;

    paddleSpeedFast = screenWidth / 13;
    if (paddleSpeedFast < 1)
    {
      paddleSpeedFast = 1;
    }

    paddleSpeedMid = screenWidth / 25;
    if (paddleSpeedMid < 1)
    {
      paddleSpeedMid = 1;
    }

    paddleSpeedSlow = screenWidth / 50;
    if (paddleSpeedSlow < 1)
    {
      paddleSpeedSlow = 1;
    }

    // The 72x108 boss is centred horizontally with its bottom at the end of the brick grid.
    bossSprite.setPosition(54 + fieldLeft, lowerBoundY - 108);

    // Segment origins are reset to the current positions.
    for (int i = 0; i < MAX_BALLS; i++)
    {
      ballStartX[i] = ballX[i];
      ballStartY[i] = ballY[i];
    }

    // The door sits in the right wall, 202 px below the field top.
    exitDoor.setPosition(fieldRight, brickTopY + 196 + 14 - 8);
  }

  /**
   * Restores paddle, door, balls, capsules, shots and fists for a new serve; resetMode 0 also
   * removes both bumpers. Ball 0 is put on the paddle 15 px from its left edge, moving up and
   * right at angle 35 with ballStrength power, held for 50 frames.
   */
  private static void resetPaddle(final byte resetMode)
  {
    paddle[PADDLE_WIDTH] = 36;
    paddle[PADDLE_HEIGHT] = 9;
    ceilingPaddle[PADDLE_WIDTH] = screenWidth;
    ceilingPaddle[PADDLE_HEIGHT] = 0;

    paddle[PADDLE_MODE] = 0;

    // These frameOffsetX values give the normal paddle look; the laser look uses 104, 113 and 131.
    paddleLeftCap.frameOffsetX[0] = 0;
    paddleBody.frameOffsetX[0] = 9;
    paddleRightCap.frameOffsetX[0] = 63;

    paddleBody.width = 18;
    paddleBody.setImage(spriteSheet, 9, 27, 18, 13, 1);
    paddleLeftCap.setPosition(paddle[PADDLE_NEW_X], paddle[PADDLE_NEW_Y]);
    paddleBody.setPosition(paddle[PADDLE_NEW_X] + 9, paddle[PADDLE_NEW_Y]);
    paddleRightCap.setPosition(paddle[PADDLE_NEW_X] + paddle[PADDLE_WIDTH] - 9, paddle[PADDLE_NEW_Y]);

    doorOpenStep = -1;

    ballCount = 1;

    trailLength = 0;

    bonusType = 0;

    paddleAnimStep = 0;

    if (resetMode == 0)
    {
      paddle[PADDLE_BUMPER] = 0;
      ceilingPaddle[PADDLE_BUMPER] = 0;
    }

    for (int i = 0; i < MAX_BALLS; i++)
    {
      balls[i].setImage(spriteSheet, 145, 28, 9, 9, 1);
      balls[i].status = -1;
    }

    balls[0].status = 0;

    for (int i = 0; i < 3; i++)
    {
      bonuses[i].status = -1;
    }
    for (int i = 0; i < 2; i++)
    {
      laserShots[i].status = -1;
    }
    for (int i = 0; i < MAX_BALLS; i++)
    {
      ballTimer[i] = 100;
      ballLastHitBrick[i] = -1;
      ballLastHitWall[i] = -1;
    }

    bossLeftFist.status = -1;
    bossRightFist.status = -1;

    paddle[PADDLE_PREVX] = paddle[PADDLE_X];
    paddle[PADDLE_PREVY] = paddle[PADDLE_Y];
    paddle[PADDLE_DIRECTION] = 0;
    paddle[PADDLE_MOVE_COUNT] = 0;
    ceilingPaddle[PADDLE_PREVX] = ceilingPaddle[PADDLE_X];
    ceilingPaddle[PADDLE_PREVY] = ceilingPaddle[PADDLE_Y];
    ceilingPaddle[PADDLE_DIRECTION] = 0;
    ceilingPaddle[PADDLE_MOVE_COUNT] = 0;

    paddle[PADDLE_X] = paddle[PADDLE_NEW_X];
    paddle[PADDLE_Y] = paddle[PADDLE_NEW_Y];
    ceilingPaddle[PADDLE_X] = ceilingPaddle[PADDLE_NEW_X];
    ceilingPaddle[PADDLE_Y] = ceilingPaddle[PADDLE_NEW_Y];

    ballDirY[0] = -1;
    ballDirX[0] = 1;
    ballAngle[0] = 35;
    ballX[0] = paddle[PADDLE_X] + 15;
    ballY[0] = paddle[PADDLE_Y] - 5;
    ballPower[0] = ballStrength;

    ballHoldTimer[0] = 50;

    idleTimer = System.currentTimeMillis();
    angleTimer = System.currentTimeMillis();

    bossTimer = 30;
    brickHitCounter = 0;

    ballHitFlagsY[0] = 0;
    ballHitFlagsX[0] = 0;
    ballDead[0] = 0;
    ballBrickTag[0] = 0;

    // On boss levels brickCount is the boss's hit count.
    if ((level + 1) % BOSS_LEVEL == 0)
    {
      brickCount = 20;
    }
  }

  /**
   * Draws one frame and advances the states that depend on drawing; completeRepaint forces a full
   * repaint. Always returns true.
   */
  public static boolean paintGame(final Graphics g, final boolean completeRepaint)
  {
    // Ending: a black screen with the ending text scrolling up.
    if (gameState >= STATE_ENDING)
    {
      GraphicsUtil.setColor(g, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
      GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

      if (gameState == STATE_ENDING)
      {
        messageBox.clear();

        // Blank lines one screen high plus one come before and after the text, so it enters from
        // the bottom and leaves at the top before isAtEnd ends the game.
        for (int i = -1; i < screenHeight / GraphicsUtil.fontHeight(GameScreen.fontMain); i++)
        {
          messageBox.parseText("\n");
        }

        messageBox.parseText(LocaleStrings.getString("c"));

        for (int i = -1; i < screenHeight / GraphicsUtil.fontHeight(GameScreen.fontMain); i++)
        {
          messageBox.parseText("\n");
        }

        GraphicsUtil.layoutTextBox(GameScreen.textBox, screenWidth, screenHeight);

        gameState = STATE_ENDING_SHOWN;
        GameScreen.musicPending = 1;
        stateTimer = System.currentTimeMillis();
      }

      if (GameScreen.musicPending == 1)
      {
        GameScreen.musicPending = 0;
        GameScreen.playSound(GameScreen.titleSong, 0);
      }

      messageBox.paint(g, true, false);
      // endTextOffset moves the text up one pixel per frame. After a full line height the box
      // advances a line and the offset restarts at 0.
      endTextOffset--;

      // the ending text scrolls up one line at a time
      if (-endTextOffset == GraphicsUtil.fontHeight(GameScreen.fontMain))
      {
        endTextOffset = 0;
        messageBox.scrollBy(1);

        if (messageBox.isAtEnd())
        {
          returnToMenu();
          return true;
        }
      }
      messageBox.offsetY = endTextOffset;
      return true;
    }

    // Full repaint: black screen, background in the field, scoreboard, the score and
    // highScores.getScore(1) 40 px from the scoreboard's right end.
    if (completeRepaint || (needsRepaint == 1))
    {
      GraphicsUtil.setColor(g, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
      GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
      g.setClip(fieldLeft, brickTopY, 180, 234);
      paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);
      g.setClip(0, 0, screenWidth, screenHeight);

      final int scoreY = scoreBoardY + scoreBoardImage.getHeight() + 3;

      GraphicsUtil.drawImage(g, scoreBoardImage, scoreBoardX, scoreBoardY, 0);
      paintNumber(g, score, scoreBoardX, scoreY, 8);
      paintNumber(g, highScores.getScore(1), -40 + scoreBoardX + scoreBoardImage.getWidth(), scoreY, 8);
    }
    else
    {
      // Partial repaint: paintBoard erases moving objects, and only the 40x5 score area, 8 digits
      // of 5 px, is cleared and redrawn.
      paintBoard(g);

      final int scoreY = scoreBoardY + scoreBoardImage.getHeight() + 3;

      g.setClip(0, scoreY, screenWidth, 5);

      GraphicsUtil.setColor(g, 0);
      GraphicsUtil.fillRect(g, scoreBoardX, scoreY, 40, 5);

      paintNumber(g, score, scoreBoardX, scoreY, 8);
    }
    if ((level + 1) % BOSS_LEVEL == 0)
    {
      if (gameState != STATE_LEVEL_EXIT)
      {
        paintBoss(g);
      }
    }
    else
    {
      paintBricks(g, completeRepaint);
    }
    // updateLifeLost returns 1 once a new paddle is ready; the rest of the frame is skipped and
    // the next one repaints everything.
    if ((gameState == STATE_DYING || gameState == STATE_SHRINK_BEFORE_DEATH) && updateLifeLost(g) == 1)
    {
      needsRepaint = 1;
      KeyState.keyFlags = 0;
      return true;
    }
    // The game-over sound plays only on the first such frame; the ball is then parked.
    if (gameState == STATE_GAME_OVER || gameState == STATE_GAME_OVER_SHOWN)
    {
      if (gameState != STATE_GAME_OVER_SHOWN)
      {
        playSound(false, soundIds[1]);
      }
      paddleReady = 1;
      ballHoldTimer[0] = BALL_PARKED;
      gameState = STATE_GAME_OVER_SHOWN;
    }
    if (completeRepaint || needsRepaint == 1 || redrawFlag == 1)
    {
      paintLives(g);
    }
    if ((ballHoldTimer[0] != BALL_PARKED) && (gameState != STATE_GAME_OVER_SHOWN) && (gameState != STATE_LEVEL_EXIT) && (gameState != STATE_BOSS_DEFEATED) && (gameState != STATE_DYING) && (gameState != STATE_SHRINK_BEFORE_DEATH) && (gameState != STATE_GAME_OVER))
    {
      if (trailLength == 0)
      {
        balls[0].setPosition(ballX[0], ballY[0]);
        balls[0].draw(g, fieldLeft, brickTopY, fieldRight, bottomY);

        if (ballCount > 1)
        {
          for (int i = 1; i < MAX_BALLS; i++)
          {
            if (balls[i].status >= 0)
            {
              balls[i].setPosition(ballX[i], ballY[i]);
              balls[i].draw(g, fieldLeft, brickTopY, fieldRight, bottomY);
            }
          }
        }
      }
      else if ((ballX[0] != ballStartX[0]) || (ballY[0] != ballStartY[0]))
      {
        // each trail ball follows the one in front of it
        for (int i = trailLength; i > 0; i--)
        {
          if (balls[i].status >= 0)
          {
            balls[i].setPosition(balls[i - 1].x, balls[i - 1].y);
            balls[i].draw(g);
          }
        }

        // The trail grows by one sprite per frame up to 6, and only advances while ball 0 is away
        // from its segment origin.
        if (trailLength < 6)
        {
          trailLength++;
        }

        balls[0].setPosition(ballX[0], ballY[0]);
        balls[0].draw(g);
      }
    }
    // Boss levels run the fists once ball 0 is in play; other levels move capsules, laser shots
    // and the bumper.
    if (((level + 1) % BOSS_LEVEL == 0) && (lives >= 0) && (ballHoldTimer[0] == 0) && (gameState != STATE_GAME_OVER_SHOWN) && (gameState != STATE_DYING) && (gameState != STATE_SHRINK_BEFORE_DEATH) && (gameState != STATE_GAME_OVER) && (gameState != STATE_LEVEL_EXIT) && (gameState != STATE_BOSS_DEFEATED))
    {
      updateBoss(g);
    }
    else if ((gameState != STATE_GAME_OVER_SHOWN) && (gameState != STATE_DYING) && (gameState != STATE_SHRINK_BEFORE_DEATH) && (gameState != STATE_GAME_OVER) && (gameState != STATE_LEVEL_EXIT) && (ballHoldTimer[0] != BALL_PARKED))
    {
      paintPowerUps(g);
      for (int i = 0; i < 2; i++)
      {
        if (laserShots[i].status >= 0)
        {
          // Shots rise 9 px per frame, drawn clipped at the paddle top, and are freed once above
          // the field.
          laserShots[i].y -= 9;
          laserShots[i].draw(g, fieldLeft, brickTopY, fieldRight, paddle[PADDLE_Y]);

          if (laserShots[i].y + 4 < brickTopY)
          {
            laserShots[i].status = -2;
          }
        }
      }
      if (paddle[PADDLE_BUMPER] == 1)
      {
        bumper.draw(g);
        bumper.update();
      }
    }
    paintPaddle(g, paddle);
    // The frame of borderColors.length lines and the walls are drawn only on full repaints.
    if (completeRepaint || needsRepaint == 1)
    {
      g.setClip(fieldLeft - 9, brickTopY - 9, 198, 280);
      for (int i = 1; i <= borderColors.length; i++)
      {
        GraphicsUtil.setColor(g, borderColors[i - 1]);
        GraphicsUtil.drawFrame(g, fieldLeft - i, brickTopY - i, 180 + i * 2, 234 + i + 1);
      }
      paintWalls(g);
      needsRepaint = 0;
    }
    if (doorOpenStep >= 0)
    {
      paintExitDoor(g);
    }
    g.setClip(0, 0, screenWidth, screenHeight);

    GraphicsUtil.setColor(g, 0);
    // The strip below the field is cleared every frame before the touch buttons are drawn.
    GraphicsUtil.fillRect(g, 0, bottomY, screenWidth, screenHeight - bottomY);

    paintControls(g);

    if ((gameState != STATE_GAME_OVER_SHOWN) && (gameState != STATE_GAME_OVER))
    {
      // With ball 0 parked the strings under keys gpk and gle plus the level number are shown;
      // after game over gpk and gov, with a full repaint every frame.
      if (ballHoldTimer[0] == BALL_PARKED)
      {
        final int textX = (fieldRight - fieldLeft) / 2 + fieldLeft;
        GraphicsUtil.drawText(g, LocaleStrings.getString("gpk"), textX, lowerBoundY, 5);
        if (lives >= 0)
        {
          GraphicsUtil.drawText(g, LocaleStrings.getString("gle") + " " + (level + 1), textX, lowerBoundY + 9 + GraphicsUtil.fontHeight(GameScreen.fontMain) + 3, 5);
        }
      }
    }
    else
    {
      final int textX = (fieldRight - fieldLeft) / 2 + fieldLeft;
      GraphicsUtil.drawText(g, LocaleStrings.getString("gpk"), textX, lowerBoundY, 5);
      GraphicsUtil.drawText(g, LocaleStrings.getString("gov"), textX, lowerBoundY + 9 + GraphicsUtil.fontHeight(GameScreen.fontMain) + 3, 5);
      needsRepaint = 1;
    }

    return true;
  }

  /**
   * Draws the brick grid row by row: on a full repaint every brick, otherwise only those flagged
   * with 0x8000; destroyed bricks (negative) are erased once and set to 0.
   */
  private static void paintBricks(final Graphics g, final boolean completeRepaint)
  {
    int x = 0;
    // y starts at -9 because the first brick already moves down one row.
    int y = -9;

    for (int brickNumber = 0; brickNumber < BRICK_TOTAL; brickNumber++)
    {
      if (brickNumber % 10 == 0)
      {
        x = 0;
        y += 9;
      }

      if ((brickLayout[brickNumber] > 0) && ((brickFlags[brickNumber] >= 0x8000) || completeRepaint || needsRepaint == 1))
      {
        brickFlags[brickNumber] &= 0x7fff;

        brickSprite.setPosition(x + fieldLeft, y + brickTopY);
        brickSprite.status = brickFlags[brickNumber];

        int frameRow;
        if ((brickLayout[brickNumber] & 0xf) <= 8)
        {
          frameRow = 0;
        }
        else
        {
          // hit bricks keep shining until the animation is over
          if (brickFlags[brickNumber] != 0)
          {
            // The step runs 1 to 7 and wraps to 0, staying flagged so it draws again next frame;
            // at 0 the masking above drops the flag and the shine ends.
            brickFlags[brickNumber]++;
            brickFlags[brickNumber] %= 8;
            brickFlags[brickNumber] |= 0x8000;
          }

          // Multi-hit bricks use sheet row 9, unbreakable ones row 18, and plain bricks row 0 with
          // their colour as frame.
          if ((brickLayout[brickNumber] & 9) == 9)
          {
            frameRow = 9;
          }
          else
          {
            frameRow = 18;
          }
        }
        // The brick row, 0, 9 or 18, is written into every frameOffsetY entry only when it changes.
        if (brickSprite.frameOffsetY[0] != frameRow)
        {
          for (int i = 0; i < 8; i++)
          {
            brickSprite.frameOffsetY[i] = frameRow;
          }
        }

        brickSprite.draw(g);
      }
      else if (brickLayout[brickNumber] < 0)
      {
        brickFlags[brickNumber] &= 0x7fff;

        brickLayout[brickNumber] = 0;

        g.setClip(x + fieldLeft, y + brickTopY, 18, 9);

        paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);
      }

      x += 18;
    }
  }

  /**
   * Moves each capsule down 2 px per frame, applies it when it overlaps the paddle, and frees it
   * at bottomY.
   */
  private static void paintPowerUps(final Graphics g)
  {
    for (int i = 0; i < 3; i++)
    {
      if ((bonuses[i].status >= 0) && (gameState != STATE_GAME_OVER))
      {
        bonuses[i].y += 2;
        bonuses[i].draw(g);

        if ((bonuses[i].y + 10 >= paddle[PADDLE_Y]) && (bonuses[i].y < paddle[PADDLE_Y] + paddle[PADDLE_HEIGHT]) && (paddle[PADDLE_X] + paddle[PADDLE_WIDTH] >= bonuses[i].x) && (paddle[PADDLE_X] < bonuses[i].x + 18))
        {
          // A caught capsule is worth 1000; a life is added when this lands exactly on a multiple
          // of 50000.
          score += 1000;

          if (score % 50000 == 0 && lives < 6)
          {
            lives++;
          }

          g.setClip(bonuses[i].x, bonuses[i].y, 18, 10);
          paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);

          // The capsule type was stored as type * 10 in its frameOffsetY.
          final int powerUp = bonuses[i].frameOffsetY[0] / 10;
          // Moving it to bottomY frees it at the end of this pass.
          bonuses[i].y = bottomY;

          // A new capsule ends the previous effect: an extended paddle shrinks, the laser look is
          // undone, catch and trail end and extra balls are removed, each unless the new capsule
          // is of that same kind.
          if ((paddle[PADDLE_WIDTH] > 36) && (powerUp != POWERUP_EXTEND))
          {
            gameState = STATE_SHRINK;
          }

          if ((Math.abs(paddle[PADDLE_MODE]) == 4) && (powerUp != POWERUP_LASER))
          {
            gameState = STATE_LASER_OFF;
            paddle[PADDLE_MODE] = 0;
          }

          paddle[PADDLE_MODE] = 0;
          paddleAnimStep = 0;

          if (trailLength > 0 && powerUp != POWERUP_TRAIL)
          {
            for (int j = 0; j < MAX_BALLS; j++)
            {
              balls[j].setImage(spriteSheet, 145, 28, 9, 9, 1);
              balls[j].status = -2;
            }
            balls[0].status = 0;
            trailLength = 0;
          }

          if (powerUp != POWERUP_MULTI_BALL)
          {
            for (int j = 1; j < MAX_BALLS; j++)
            {
              if (balls[j].status > -1)
              {
                balls[j].status = -2;
              }
            }
          }

          // Types 2 to 5 release held balls.
          if (powerUp > POWERUP_CATCH && powerUp < POWERUP_LIFE)
          {
            for (int j = 0; j < MAX_BALLS; j++)
            {
              ballHoldTimer[j] = 0;
            }
          }

          switch (powerUp)
          {
            case POWERUP_DOOR:
              doorOpenStep = 0;
              break;

            case POWERUP_CATCH:
              paddle[PADDLE_MODE] = 1;
              break;

            case POWERUP_MULTI_BALL:
              bonusType = POWERUP_MULTI_BALL;
              break;

            case POWERUP_EXTEND:
              // Extend grows to 54, or from 54 to 72; a 72 px paddle stays as it is.
              if (paddle[PADDLE_WIDTH] < 54)
              {
                gameState = STATE_GROW;
                break;
              }
              if (paddle[PADDLE_WIDTH] < 72)
              {
                gameState = STATE_GROW_MORE;
              }
              break;

            case POWERUP_LASER:
              paddle[PADDLE_MODE] = POWERUP_LASER;
              gameState = STATE_LASER_ON;
              break;

            case POWERUP_TRAIL:
              trailLength = 1;
              bonusType = POWERUP_TRAIL;
              break;

            case POWERUP_LIFE:
              if (lives < 6)
              {
                lives++;
              }
              break;

            case POWERUP_SLOW:
              for (int j = 0; j < MAX_BALLS; j++)
              {
                ballPower[j] = 20;
              }

              brickHitCounter = 0;
              break;

            case POWERUP_BUMPER:
              paddle[PADDLE_BUMPER] = 1;
              break;

            default:
              break;
          }
        }

        if (bonuses[i].y >= bottomY - 8 - 2)
        {
          redrawFlag = 1;
        }
        if (bonuses[i].y >= bottomY)
        {
          bonuses[i].status = -1;
        }
        else
        {
          bonuses[i].update();
        }
      }
    }
  }

  /**
   * Draws the paddle and steps its animations.
   */
  private static void paintPaddle(final Graphics g, final int[] paddleInfo)
  {
    if (ballHoldTimer[0] == BALL_PARKED)
    {
      if (lives >= 0)
      {
        // the paddle materializes before the level starts
        if (paddleReady == 0 && System.currentTimeMillis() - stateTimer > 100L)
        {
          // One appear frame per 100 ms; the sprite status back at 0 marks the end of the strip.
          stateTimer = System.currentTimeMillis();
          paddleBody.draw(g);
          paddleBody.update();

          if (paddleBody.status == 0)
          {
            paddleReady = 1;
          }
        }
        // The normal three-piece paddle then shows at the spawn point and the game waits for the
        // serve.
        if (paddleReady == 1 && System.currentTimeMillis() - stateTimer > 100L)
        {
          paddleBody.setImage(spriteSheet, 9, 27, 18, 13, 1);
          paddleBody.setPosition(paddleInfo[PADDLE_NEW_X] + 9, paddleInfo[PADDLE_NEW_Y]);
          paddleBody.draw(g);
          paddleLeftCap.draw(g);
          paddleRightCap.draw(g);

          if (gameState != STATE_GAME_OVER)
          {
            gameState = STATE_READY;
            return;
          }
        }
      }
    }
    else if (gameState != STATE_DYING && lives >= 0)
    {
      // Laser on: an extended paddle first shrinks 4 px per frame around its centre, then the caps
      // move in over 9 steps, the laser frames are swapped in and the caps move back out.
      if (gameState == STATE_LASER_ON)
      {
        if (paddleInfo[PADDLE_WIDTH] > 36)
        {
          paddleBody.width -= 4;
          paddleInfo[PADDLE_WIDTH] -= 4;
          paddleInfo[PADDLE_X] += 2;
        }
        else if (paddleLeftCap.frameOffsetX[0] == 0 && paddleAnimStep < 9)
        {
          paddleAnimStep++;
        }
        else if (paddleAnimStep > 0)
        {
          paddleLeftCap.frameOffsetX[0] = 104;
          paddleBody.frameOffsetX[0] = 113;
          paddleRightCap.frameOffsetX[0] = 131;

          paddleAnimStep--;
        }
        else
        {
          gameState = STATE_PLAYING;
        }
      }
      // Laser off runs the same cap motion, swapping the normal frames back in.
      if (gameState == STATE_LASER_OFF)
      {
        if (paddleLeftCap.frameOffsetX[0] == 104 && paddleAnimStep < 9)
        {
          paddleAnimStep++;
        }
        else if (paddleAnimStep > 0)
        {
          paddleLeftCap.frameOffsetX[0] = 0;
          paddleBody.frameOffsetX[0] = 9;
          paddleRightCap.frameOffsetX[0] = 63;

          paddleAnimStep--;
        }
        else
        {
          gameState = STATE_PLAYING;
        }
      }
      else if (gameState == STATE_GROW)
      {
        // Grow first undoes a laser look, then widens 2 px per frame with x reduced by 1 to keep
        // the centre, up to 54.
        if (paddleLeftCap.frameOffsetX[0] == 104 && paddleAnimStep < 9)
        {
          paddleAnimStep++;
        }
        else if (paddleAnimStep > 0)
        {
          paddleLeftCap.frameOffsetX[0] = 0;
          paddleBody.frameOffsetX[0] = 9;
          paddleRightCap.frameOffsetX[0] = 63;

          paddleAnimStep--;
        }
        else if (paddleInfo[PADDLE_WIDTH] < 54)
        {
          playSound(false, soundIds[2]);
          paddleBody.width += 2;
          paddleInfo[PADDLE_WIDTH] += 2;
          paddleInfo[PADDLE_X]--;
        }
        else
        {
          gameState = STATE_PLAYING;
        }
      }
      else if (gameState == STATE_GROW_MORE)
      {
        if (paddleInfo[PADDLE_WIDTH] < 72)
        {
          playSound(false, soundIds[2]);
          paddleBody.width += 2;
          paddleInfo[PADDLE_WIDTH] += 2;
          paddleInfo[PADDLE_X]--;
        }
        else
        {
          gameState = STATE_PLAYING;
        }
      }
      else if (gameState == STATE_SHRINK)
      {
        if (paddleInfo[PADDLE_WIDTH] > 36)
        {
          paddleBody.width -= 2;
          paddleInfo[PADDLE_WIDTH] -= 2;
          paddleInfo[PADDLE_X]++;
        }
        else
        {
          gameState = STATE_PLAYING;
        }
      }

      // Keeps the paddle inside the field after width changes, except while it is leaving.
      if ((gameState != STATE_LEVEL_EXIT) && paddleInfo[PADDLE_X] + paddleInfo[PADDLE_WIDTH] > fieldRight)
      {
        paddleInfo[PADDLE_X] -= paddleInfo[PADDLE_X] + paddleInfo[PADDLE_WIDTH] - fieldRight;
      }
      else if (paddleInfo[PADDLE_X] < fieldLeft)
      {
        paddleInfo[PADDLE_X] = fieldLeft;
      }

      // paddleAnimStep shifts both caps toward the centre.
      paddleLeftCap.setPosition(paddleInfo[PADDLE_X] + paddleAnimStep, paddleInfo[PADDLE_Y]);
      paddleBody.setPosition(paddleInfo[PADDLE_X] + 9, paddleInfo[PADDLE_Y]);
      paddleRightCap.setPosition(paddleInfo[PADDLE_X] + paddleInfo[PADDLE_WIDTH] - 9 - paddleAnimStep, paddleInfo[PADDLE_Y]);

      paddleRightCap.draw(g, fieldLeft, brickTopY, fieldRight, bottomY);

      // While leaving, all pieces are clipped to the field, so the paddle disappears into the
      // right wall.
      if (gameState == STATE_LEVEL_EXIT)
      {
        paddleLeftCap.draw(g, fieldLeft, brickTopY, fieldRight, bottomY);
        paddleBody.draw(g, fieldLeft, brickTopY, fieldRight, bottomY);
        return;
      }
      paddleLeftCap.draw(g);
      paddleBody.draw(g);
    }
  }

  /**
   * Plays the loss of the paddle: undoes extend and laser, shows the explosion and takes a life.
   * Returns 1 when a new paddle is ready, else 0.
   */
  private static byte updateLifeLost(final Graphics g)
  {
    if (paddle[PADDLE_WIDTH] > 36)
    {
      gameState = STATE_SHRINK_BEFORE_DEATH;

      paddleBody.width -= 4;
      paddle[PADDLE_WIDTH] -= 4;
      paddle[PADDLE_X] += 2;
    }
    else if (paddleLeftCap.frameOffsetX[0] == 104 && paddleAnimStep < 9)
    {
      gameState = STATE_SHRINK_BEFORE_DEATH;
      paddleAnimStep++;
    }
    else if (paddleAnimStep > 0)
    {
      paddleLeftCap.frameOffsetX[0] = 0;
      paddleBody.frameOffsetX[0] = 9;
      paddleRightCap.frameOffsetX[0] = 63;
      paddleAnimStep--;
    }
    else if (paddleBody.frameOffsetY[0] != 61)
    {
      playSound(true, soundIds[3]);

      gameState = STATE_DYING;

      paddleBody.setImage(spriteSheet, 0, 61, 45, 25, 6);
      paddleBody.setPosition(paddle[PADDLE_X] - 5, paddle[PADDLE_Y] - 8);

      // stateTimer 0 lets the first explosion frame draw at once.
      stateTimer = 0L;
    }

    if ((gameState == STATE_DYING) && (paddleReady == 0) && (System.currentTimeMillis() - stateTimer > 100L))
    {
      stateTimer = System.currentTimeMillis();

      final int startX = Math.max(fieldLeft, paddleBody.x);

      // Erases the explosion box, limited to the field, before each frame.
      g.setClip(startX, paddleBody.y, Math.min(fieldRight - startX, paddleBody.x + 45 - startX), bottomY - paddleBody.y);

      paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);

      redrawFlag = 1;

      paddleBody.draw(g);
      paddleBody.update();

      if (paddleBody.status == 0)
      {
        paddleReady = 1;
        ballHoldTimer[0] = BALL_PARKED;
        needsRepaint = 1;
        gameState = STATE_PLAYING;
      }
    }

    // paddleReady becomes 1 above when the explosion finishes, so the life is taken in the same
    // call.
    if (paddleReady == 1)
    {
      lives--;
      // With lives left resetPaddle puts a new ball on the paddle; at -1 the game is over.
      if (lives >= 0)
      {
        resetPaddle((byte) 0);
        return 1;
      }
      gameState = STATE_GAME_OVER;
      ballHoldTimer[0] = BALL_PARKED;
    }

    return 0;
  }

  /**
   * Fills free ball slots with copies of ball 0 for multi-ball, each at its own angle.
   */
  private static void spawnExtraBalls()
  {
    int slot = 1;
    bonusType = 0;
    for (int n = 1; n < MAX_BALLS; n++)
    {
      // slot only moves forward, so each free slot is used once; slots still at -2 are skipped,
      // which is why paintBoard erases and frees them first.
      while (slot < MAX_BALLS && balls[slot].status != -1)
      {
        slot++;
      }
      if (slot < MAX_BALLS)
      {
        ballTimer[slot] += ballStepCount[slot];
        ballCount++;
        ballX[slot] = ballX[0];
        ballY[slot] = ballY[0];
        ballStartX[slot] = ballStartX[0];
        ballStartY[slot] = ballStartY[0];
        ballPower[slot] = ballPower[0];
        ballLastHitBrick[slot] = ballLastHitBrick[0];
        ballLastHitWall[slot] = ballLastHitWall[0];
        balls[slot].status = 0;
        ballDead[slot] = 0;
        ballHitFlagsX[slot] = 0;
        ballHitFlagsY[slot] = 0;
        ballBrickTag[slot] = 0;
        ballDirY[slot] = ballDirY[0];
        ballDirX[slot] = ballDirX[0];
        // each new ball leaves at a different angle
        if (ballAngle[0] >= 80 - n * 7)
        {
          // For ball 0 at angle 35: n = 1 gives 35 + (2 - 3) × 7 = 28, n = 2 gives 42, n = 3 gives
          // 56, and n = 5 takes the second branch, 35 + 35 = 70; angles outside 10 to 79 are
          // clamped by moveBall.
          ballAngle[slot] = ballAngle[0] - n * 7;
        }
        else if (ballAngle[0] <= n * 7)
        {
          ballAngle[slot] = ballAngle[0] + n * 7;
        }
        else
        {
          ballAngle[slot] = ballAngle[0] + (n * 2 - 3) * 7;
        }
      }
    }
  }

  /**
   * Erases the fists, then either plays the shrink-away after defeat or draws the boss.
   */
  private static void paintBoss(final Graphics g)
  {
    if (bossLeftFist.status >= 0 && bossLeftFist.y < bottomY)
    {
      final int startX = Math.max(fieldLeft, bossLeftFist.x);
      g.setClip(startX, bossLeftFist.y, Math.min(fieldRight - startX, bossRightFist.x + 36 - startX), Math.min(bottomY - bossLeftFist.y, 36));
      paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);
      redrawFlag = 1;
    }
    if (gameState == STATE_BOSS_DEFEATED)
    {
      // The door opens once the counter is below -36.
      if (36 + bossExitCounter < 0)
      {
        doorOpenStep = 0;
        gameState = STATE_LEVEL_EXIT;
        return;
      }
      g.setClip(bossSprite.x, bossSprite.y, 72, 108);
      paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);
      if (bossSprite.status >= 0)
      {
        bossSprite.update();
      }
      bossSprite.draw(g, bossSprite.x - bossExitCounter, bossSprite.y - bossExitCounter, bossSprite.x + 72 + bossExitCounter, bossSprite.y + 108 + bossExitCounter);
      bossExitCounter--;
      return;
    }
    bossSprite.draw(g);
    // The boss animation keeps running after a hit until its status is back at 0.
    if (bossSprite.status != 0)
    {
      bossSprite.update();
    }
  }

  /**
   * Runs the boss attack: a countdown with eye flashes, a throw of two fists aimed at the paddle,
   * their fall, and the hit test against the paddle.
   */
  private static void updateBoss(final Graphics g)
  {
    if (bossLeftFist.status < 0)
    {
      if (bossTimer == 0)
      {
        playSound(false, soundIds[5]);
        bossLeftFist.setPosition(bossSprite.x, bossSprite.y + 20);
        bossRightFist.setPosition(bossSprite.x + 36, bossSprite.y + 20);
        int aimOffset = 0;

        // The aim moves 8 px outward when the paddle reaches past either side of the boss.
        if (paddle[PADDLE_X] < bossSprite.x)
        {
          aimOffset -= 8;
        }
        else if (paddle[PADDLE_X] + paddle[PADDLE_WIDTH] > bossSprite.x + 72)
        {
          aimOffset += 8;
        }

        // the fists aim at the paddle
        bossLeftFist.status = (paddle[PADDLE_WIDTH] / 2 + paddle[PADDLE_X] - fieldLeft + aimOffset) * 5 / 180;

        // The column comes from the paddle centre over the 180 px field in five parts, so a centre
        // 90 px from fieldLeft gives 90 × 5 / 180 = 2.
        bossRightFist.status = bossLeftFist.status;
        fistSwingPhase = 1;
      }
      else if (bossTimer <= bossColors.length)
      {
        // The two 7x7 eyes flash in the next colour of bossColors each tick.
        GraphicsUtil.setColor(g, bossColors[bossColorIndex++]);
        bossColorIndex %= bossColors.length;
        g.setClip(bossSprite.x, bossSprite.y, 72, 108);
        GraphicsUtil.fillRect(g, bossSprite.x + 17, bossSprite.y + 20, 7, 7);
        GraphicsUtil.fillRect(g, bossSprite.x + 72 - 17 - 7, bossSprite.y + 20, 7, 7);
        bossTimer--;
      }
      else
      {
        bossTimer--;
      }
    }
    else
    {
      // Both fists fall 7 px per frame from the boss eyes; the right one drifts by the mirrored
      // column with the opposite sign.
      bossLeftFist.setPosition(fistSwingOffsets[bossLeftFist.status] * fistSwingPhase * 7 / 33 + bossSprite.x, fistSwingPhase * 7 + bossSprite.y + 20);
      bossRightFist.setPosition(fistSwingOffsets[5 - bossLeftFist.status - 1] * -1 * fistSwingPhase * 7 / 33 + bossSprite.x + 36, bossLeftFist.y);
    }
    if ((bossLeftFist.status > -1) && (bossLeftFist.y >= bottomY))
    {
      bossLeftFist.status = -1;
      bossRightFist.status = -1;
      redrawFlag = 1;
      // Next throw after 6 to 64 frames: nextInt() % 30 lies in -29 to 29, plus 30, plus the 5 eye
      // colours.
      bossTimer = random.nextInt() % 30 + 30 + bossColors.length;
    }
    else
    {
      fistSwingPhase++;
    }
    // Fists at paddle height test one point each against the paddle span; a hit makes the paddle
    // explode.
    if ((bossLeftFist.status >= 0) && (bossLeftFist.y + 36 >= paddle[PADDLE_Y]) && (bossLeftFist.y < paddle[PADDLE_Y] + paddle[PADDLE_HEIGHT]))
    {
      final int leftHitX = bossLeftFist.x + fistHitOffsets[bossLeftFist.status + 2];
      boolean hit = false;

      if ((leftHitX >= paddle[PADDLE_X]) && (leftHitX <= paddle[PADDLE_X] + paddle[PADDLE_WIDTH]))
      {
        hit = true;
      }
      else
      {
        final int rightHitX = bossRightFist.x + fistHitOffsets[bossRightFist.status];

        if ((rightHitX >= paddle[PADDLE_X]) && (rightHitX <= paddle[PADDLE_X] + paddle[PADDLE_WIDTH]))
        {
          hit = true;
        }
      }

      if (hit)
      {
        bossTimer = 30;
        paddleReady = 0;
        gameState = STATE_DYING;

        bossLeftFist.status = -1;
      }
    }

    if (bossLeftFist.status >= 0)
    {
      bossLeftFist.draw(g, fieldLeft, brickTopY, fieldRight, bottomY);
      bossRightFist.draw(g, fieldLeft, brickTopY, fieldRight, bottomY);
    }
  }

  /**
   * Draws one 18x8 icon per life above bottomY, cut from the sprite sheet at (28, 40) by shifting
   * the sheet under a clip.
   */
  private static void paintLives(final Graphics g)
  {
    for (int i = 0; i < lives; i++)
    {
      g.setClip(fieldLeft + 18 * i, bottomY - 8 - 2, 18, 8);
      GraphicsUtil.drawImage(g, spriteSheet, fieldLeft + 18 * i - 28, bottomY - 8 - 2 - 40, 0);
    }

    redrawFlag = 0;
  }

  /**
   * Draws the three touch buttons, pressed or not, and restores the caller's clip afterwards.
   */
  private static void paintControls(final Graphics g)
  {
    final int left = g.getClipX();
    final int top = g.getClipY();
    final int width = g.getClipWidth();
    final int height = g.getClipHeight();

    // Fire is centred; left and right sit one button width in from each edge, halfway between the
    // paddle top and the screen bottom.
    final int x = (screenWidth - fireButton.getWidth()) / 2;
    final int y = paddle[PADDLE_Y] + (screenHeight - paddle[PADDLE_Y]) / 2;
    g.setClip(0, y, screenWidth, y + fireButton.getHeight());

    if (fireHeld)
    {
      GraphicsUtil.drawImage(g, fireButtonPressed, x, y, 0);
    }
    else
    {
      GraphicsUtil.drawImage(g, fireButton, x, y, 0);
    }

    if (leftHeld)
    {
      GraphicsUtil.drawImage(g, leftButtonPressed, leftButton.getWidth() + 0, y, 0);
    }
    else
    {
      GraphicsUtil.drawImage(g, leftButton, leftButton.getWidth() + 0, y, 0);
    }

    if (rightHeld)
    {
      GraphicsUtil.drawImage(g, rightButtonPressed, screenWidth - leftButton.getWidth() * 2 - 0, y, 0);
    }
    else
    {
      GraphicsUtil.drawImage(g, rightButton, screenWidth - leftButton.getWidth() * 2 - 0, y, 0);
    }

    g.setClip(left, top, width, height);
  }

  /**
   * Draws the wall pieces from sheet column 145 on both sides, then the exit door.
   */
  private static void paintWalls(final Graphics g)
  {
    g.setClip(fieldLeft + 22, brickTopY - 9, 28, 9);
    g.setClip(fieldRight - 22 - 28, brickTopY - 9, 28, 9);
    g.setClip(fieldLeft - 9, brickTopY + 25, 9, 28);
    GraphicsUtil.drawImage(g, spriteSheet, fieldLeft - 9 - 145, brickTopY + 25 - 0, 0);
    g.setClip(fieldLeft - 9, brickTopY + 87, 9, 28);
    GraphicsUtil.drawImage(g, spriteSheet, fieldLeft - 9 - 145, brickTopY + 87 - 0, 0);
    g.setClip(fieldRight, brickTopY + 25, 9, 28);
    GraphicsUtil.drawImage(g, spriteSheet, fieldRight - 145, brickTopY + 25 - 0, 0);
    g.setClip(fieldRight, brickTopY + 87, 9, 28);
    GraphicsUtil.drawImage(g, spriteSheet, fieldRight - 145, brickTopY + 87 - 0, 0);
    g.setClip(fieldLeft - 9, brickTopY + 196, 9, 28);
    GraphicsUtil.drawImage(g, spriteSheet, fieldLeft - 9 - 145, brickTopY + 196 - 0, 0);
    paintExitDoor(g);
  }

  /**
   * Draws the door at the lower right wall. While doorOpenStep is 0 or more it advances by one
   * per frame up to 8, and the two 14 px halves are drawn that many pixels apart.
   */
  private static void paintExitDoor(final Graphics g)
  {
    if (doorOpenStep >= 0)
    {
      exitDoor.draw(g);
      exitDoor.update();
      if (doorOpenStep < 8)
      {
        doorOpenStep++;
      }
      // the two door halves slide apart
      g.setClip(fieldRight, brickTopY + 196 - doorOpenStep, 9, 14);
      GraphicsUtil.drawImage(g, spriteSheet, fieldRight - 145, brickTopY + 196 - doorOpenStep - 0, 0);
      g.setClip(fieldRight, brickTopY + 196 + 28 - 14 + doorOpenStep, 9, 14);
      GraphicsUtil.drawImage(g, spriteSheet, fieldRight - 145, brickTopY + 196 + doorOpenStep - 0, 0);
      return;
    }
    // Closed door: the whole 28 px piece.
    g.setClip(fieldRight, brickTopY + 196, 9, 28);
    GraphicsUtil.drawImage(g, spriteSheet, fieldRight - 145, brickTopY + 196 - 0, 0);
  }

  /**
   * Draws value right-aligned with leading zeros in digits 5 px places; negatives show as 0. For
   * 1234 with 8 digits it draws 00001234, the last digit at x + 35.
   */
  private static void paintNumber(final Graphics g, int value, final int x, final int y, int digits)
  {
    if (value < 0)
    {
      value = 0;
    }
    if (digits > 0)
    {
      digits--;
    }

    int position = x + digits * 5;

    int div = 1;

    while (digits >= 0)
    {
      digitSprite.status = value / div % 10;
      digitSprite.setPosition(position, y);
      digitSprite.draw(g);

      position -= 5;
      digits--;
      div *= 10;
    }
  }

  /**
   * Erases balls, capsules, laser shots and the paddle row by retiling the background, flagging
   * bricks they overlapped for redraw, and runs pending multi-ball or trail setups.
   */
  private static void paintBoard(final Graphics g)
  {
    if (ballHoldTimer[0] != BALL_PARKED)
    {
      for (int i = 0; i < MAX_BALLS; i++)
      {
        if (balls[i].status != -1)
        {
          int paintWidth;
          // Trail sprites are 5 px, other balls 9 px, cut at the right wall.
          if (trailLength > 1)
          {
            paintWidth = 5;
          }
          else if (balls[i].x + 9 < fieldRight)
          {
            paintWidth = 9;
          }
          else
          {
            paintWidth = fieldRight - balls[i].x;
          }

          g.setClip(Math.max(fieldLeft, balls[i].x), balls[i].y, paintWidth, Math.min(bottomY - balls[i].y, 9));
          paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);

          balls[i].status = Math.max(balls[i].status, -1);

          // bricks under the erased ball get repainted
          int brickIndex;
          // Bricks at three corners of the erased box are flagged for redraw.
          if ((brickIndex = findBrickIndex(balls[i].x, balls[i].y + 9)) > 0)
          {
            brickFlags[brickIndex - 1] |= 0x8000;
          }
          if ((brickIndex = findBrickIndex(balls[i].x + 9, balls[i].y)) > 0)
          {
            brickFlags[brickIndex - 1] |= 0x8000;
          }
          if ((brickIndex = findBrickIndex(balls[i].x + 9, balls[i].y + 9)) > 0)
          {
            brickFlags[brickIndex - 1] |= 0x8000;
          }
        }
      }

      // Pending capsule effects run after the erase, so freed slots at -2 are already -1 when
      // spawnExtraBalls looks for them.
      if (bonusType == POWERUP_MULTI_BALL)
      {
        spawnExtraBalls();
      }
      else if (bonusType == POWERUP_TRAIL)
      {
        for (int i = 0; i < MAX_BALLS - 1; i++)
        {
          // Trail images: ball 0 at sheet x 46, balls 1 and 2 at 51, 3 and 4 at 56, 5 and 6 at 61,
          // all 5x5; all take ball 0's power.
          balls[i].setImage(spriteSheet, 46 + (i + 1) / 2 * 5, 40, 5, 5, 1);

          ballPower[i] = ballPower[0];
        }
        bonusType = 0;
      }
      for (int i = 0; i < 3; i++)
      {
        if (bonuses[i].status != -1)
        {
          g.setClip(bonuses[i].x, bonuses[i].y, 18, 10);
          paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);

          int brickIndex;
          if ((brickIndex = findBrickIndex(bonuses[i].x, bonuses[i].y)) > 0)
          {
            brickFlags[brickIndex - 1] |= 0x8000;
          }
        }
      }

      for (int i = 0; i < 2; i++)
      {
        if (laserShots[i].status != -1 && gameState != STATE_GAME_OVER)
        {
          int top;
          int height;
          if (laserShots[i].y > brickTopY)
          {
            top = laserShots[i].y;
            height = 9;
          }
          else
          {
            top = brickTopY;
            height = 9 + laserShots[i].y - brickTopY;
          }

          if (top <= paddle[PADDLE_Y])
          {
            g.setClip(laserShots[i].x, top, 18, height);
            paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);
          }

          laserShots[i].status = Math.max(laserShots[i].status, -1);
        }
      }
      // The paddle row is erased except while the explosion plays, which erases its own box.
      if (gameState != STATE_DYING || paddleBody.status == 0)
      {
        g.setClip(fieldLeft, paddle[PADDLE_Y], 180, 13);
        paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);
      }
    }
  }

  /**
   * Repaints a rectangle of the game screen: black, background within the field, the frame if it
   * reaches the rectangle, then paddle and door.
   */
  public static void paintArea(final Graphics g, final int x, final int y, final int width, final int height)
  {
    if (gameState < STATE_ENDING)
    {
      g.setClip(x, y, width, height);
      GraphicsUtil.setColor(g, 0);
      GraphicsUtil.fillRect(g, x, y, width, height);
      g.setClip(x, y, fieldRight - x, bottomY - y);
      paintClipped(g, backgroundImage, 0, 0, (byte) 0, (byte) 0);

      if ((fieldLeft + borderColors.length + 180 >= x) && (brickTopY + borderColors.length + 234 + 1 > y))
      {
        g.setClip(x, y, width, bottomY - y);

        for (int i = 1; i <= borderColors.length; i++)
        {
          GraphicsUtil.setColor(g, borderColors[i - 1]);
          GraphicsUtil.drawFrame(g, fieldLeft - i, brickTopY - i, 180 + i * 2, 234 + i + 1);
        }
      }
      if (paddle[PADDLE_X] + paddle[PADDLE_WIDTH] >= x)
      {
        paintPaddle(g, paddle);
      }

      paintExitDoor(g);
    }
  }

  /**
   * Entering the gallery loads its images and help text and resets gameState to STATE_START;
   * returns the state to switch to.
   */
  public static int onStateChange(final int oldState, final int state)
  {
    System.out.println("Old state = " + oldState + "  newstate = " + state + "    ark_state = " + gameState);
    if (state == MENU_GALLERY)
    {
      bossImage = GraphicsUtil.loadImage("/doh");
      menuLeftButton = GraphicsUtil.loadImage("/left");
      menuRightButton = GraphicsUtil.loadImage("/right");
      menuFireButton = GraphicsUtil.loadImage("/fire");
      menuLeftButtonPressed = GraphicsUtil.loadImage("/left_pressed");
      menuRightButtonPressed = GraphicsUtil.loadImage("/right_pressed");
      menuFireButtonPressed = GraphicsUtil.loadImage("/fire_pressed");
      gameState = STATE_START;
      GameScreen.textBox.clear();
      GameScreen.textBox.parseText(LocaleStrings.getString("msr"));
      GameScreen.textBox.layout(0, screenHeight - 2 - 20, screenWidth, screenHeight - 2, 0);
      return MENU_GALLERY;
    }

    return state;
  }

  /**
   * Gallery keys: right and left step selectedLevel within 0 to maxLevel, and fire drops the
   * gallery images and returns 1 as handlePointerRelease does; everything else returns -1.
   */
  public static int handleMenuInput(final int keyCode, final int state)
  {
    if (state == MENU_GALLERY)
    {
      if (KeyState.isRightKey(keyCode) && selectedLevel < maxLevel)
      {
        selectedLevel++;
      }
      else if (KeyState.isLeftKey(keyCode) && selectedLevel > 0)
      {
        selectedLevel--;
      }
      else if (KeyState.isFireKey(keyCode))
      {
        bossImage = null;
        menuLeftButton = null;
        menuRightButton = null;
        menuFireButton = null;
        menuLeftButtonPressed = null;
        menuRightButtonPressed = null;
        menuFireButtonPressed = null;
        GameScreen.textBox.clear();
        GameScreen.selectedIndex = 2;
        return 1;
      }
    }
    return -1;
  }

  /**
   * Draws the menu background, logo and title; in the gallery also the arrows, fire button, level
   * number, help text and bossImage as preview. Always returns false.
   */
  public static boolean paintMenu(final Graphics g, final int state)
  {
    GraphicsUtil.setColor(g, 0x000000);
    g.setClip(0, 0, screenWidth, screenHeight);
    GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

    if (GameScreen.menuLogo != null)
    {
      GameScreen.logoX = (screenWidth - GameScreen.menuLogo.getWidth()) / 2;
      GameScreen.logoY = (screenHeight - GameScreen.menuLogo.getHeight()) / 2;

      GraphicsUtil.drawImage(g, GameScreen.menuLogo, GameScreen.logoX, GameScreen.logoY, 0);
    }

    GameScreen.drawLabelImage(g, 0, 3, 0, 0, GameScreen.titleImage, 0, 0, 0, 0, null, 0, 0);
    if (state == MENU_GALLERY)
    {
      final int x = (screenWidth - 72) / 2;
      final int y = (screenHeight - 108) / 2;

      if (menuLeftHeld)
      {
        GraphicsUtil.drawImage(g, menuLeftButtonPressed, screenWidth / 2 - menuLeftButtonPressed.getWidth() * 2, y + 120 - menuLeftButtonPressed.getHeight() / 2 + 0, 0);
      }
      else
      {
        GraphicsUtil.drawImage(g, menuLeftButton, screenWidth / 2 - menuLeftButton.getWidth() * 2, y + 120 - menuLeftButton.getHeight() / 2 + 0, 0);
      }
      if (menuRightHeld)
      {
        GraphicsUtil.drawImage(g, menuRightButtonPressed, screenWidth / 2 + menuRightButtonPressed.getWidth(), y + 120 - menuRightButtonPressed.getHeight() / 2 + 0, 0);
      }
      else
      {
        GraphicsUtil.drawImage(g, menuRightButton, screenWidth / 2 + menuRightButton.getWidth(), y + 120 - menuRightButton.getHeight() / 2 + 0, 0);
      }

      if (fireHeld)
      {
        GraphicsUtil.drawImage(g, menuFireButtonPressed, screenWidth / 2 - menuFireButtonPressed.getWidth() / 2, y + 120 + menuFireButtonPressed.getHeight() + 0, 0);
      }
      else
      {
        GraphicsUtil.drawImage(g, menuFireButton, screenWidth / 2 - menuFireButton.getWidth() / 2, y + 120 + menuFireButton.getHeight() + 0, 0);
      }

      // holding an arrow keeps changing the level
      if (menuLeftHeld && System.currentTimeMillis() - lastTapTime > 200L && selectedLevel > 0)
      {
        // lastTapTime from the press delays the first repeat by 200 ms, then steps once per 200 ms
        // while held.
        selectedLevel--;
        lastTapTime = System.currentTimeMillis();
      }

      if (menuRightHeld && System.currentTimeMillis() - lastTapTime > 200L && selectedLevel < maxLevel)
      {
        selectedLevel++;
        lastTapTime = System.currentTimeMillis();
      }
      GraphicsUtil.drawText(g, "" + (selectedLevel + 1), 0, y + 120, 1);

      GameScreen.textBox.paint(g, true, false);
      g.setClip(x, y, 72, 108);
      GraphicsUtil.drawImage(g, bossImage, x, y, 0);
    }
    return false;
  }

  public static String getLabel(final int menuId)
  {
    if (menuId == MENU_GALLERY)
    {
      return LocaleStrings.getString("gle");
    }
    return "G";
  }

  public static int resetClip(final Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    return 0;
  }

  // draws the image clipped to the intersection of the current clip and the playfield
  private static void paintClipped(final Graphics g, final Image image, final int x, final int y, final byte centerX, final byte centerY)
  {
    // The current clip is cut to the field: left and top edges move in to fieldLeft and brickTopY,
    // right and bottom edges are cut at fieldRight and bottomY, and an empty result draws nothing.
    int minX = g.getClipX();
    int minY = g.getClipY();
    int width = g.getClipWidth();
    int height = g.getClipHeight();

    if (minY <= bottomY && minX <= fieldRight)
    {
      if (minX < fieldLeft)
      {
        width -= fieldLeft - minX;
        minX = fieldLeft;
      }

      if (minY < brickTopY)
      {
        height -= brickTopY - minY;
        minY = brickTopY;
      }

      if (minX + width > fieldRight)
      {
        width = fieldRight - minX;
      }
      if (minY + height > bottomY)
      {
        height = bottomY - minY;
      }

      if ((width != 0) && (height != 0))
      {
        g.setClip(minX, minY, width, height);

        GameScreen.tileImage(g, image, x, y, centerX, centerY);
      }
    }
  }

  /**
   * Creates the sprites, images, tables and per-ball arrays every level uses; called once per run
   * from startLevel.
   */
  private static void loadResources()
  {
    ballDead = new byte[MAX_BALLS];
    borderColors = new int[]
    { 0x080808, 0x686868, 0x383838, 0x505050, 0x888888, 0xE0E0E0, 0xB0B0B0, 0 };

    bossColors = new int[]
    { 1859589, 1936903, 1752073, 1761547, 6938976 };

    backgroundImage = GraphicsUtil.loadImage("/bg1");
    spriteSheet = GraphicsUtil.loadImage("/el");
    scoreBoardImage = GraphicsUtil.loadImage("/sc");
    digitImage = GraphicsUtil.loadImage("/dg");
    balls = new Sprite[MAX_BALLS];

    for (int i = 0; i < MAX_BALLS; i++)
    {
      balls[i] = new Sprite(1);
      balls[i].setImage(spriteSheet, 145, 28, 9, 9, 1);
      balls[i].x = screenWidth;
      balls[i].y = screenHeight;
      ballDead[i] = 0;
    }
    bonuses = new Sprite[3];

    for (int i = 0; i < 3; i++)
    {
      bonuses[i] = new Sprite(8);
    }

    gradientX = GraphicsUtil.loadBytes("/gradientsX.dat");
    gradientY = GraphicsUtil.loadBytes("/gradientsY.dat");
    brickLayout = new int[LEVEL_DATA_SIZE];

    brickSprite = new Sprite(8);
    brickSprite.setImage(spriteSheet, 0, 0, 18, 9, 8);
    brickFlags = new int[BRICK_TOTAL];
    exitDoor = new Sprite(3);

    exitDoor.setImage(spriteSheet, 76, 27, 9, 17, 3);
    laserShots = new Sprite[2];
    for (int i = 0; i < 2; i++)
    {
      laserShots[i] = new Sprite(1);
      laserShots[i].setImage(spriteSheet, 126, 40, 18, 9, 1);
    }

    bumper = new Sprite(4);

    digitSprite = new Sprite(10);
    digitSprite.setImage(digitImage, 0, 0, 5, 5, 10);

    bossSprite = new Sprite(8);
    bossLeftFist = new Sprite(5);
    bossRightFist = new Sprite(5);

    fistHitOffsets = new int[]
    { 1, 4, 11, 15, 23, 31, 34 };

    fistSwingOffsets = new int[]
    { -11, -4, 3, 9, 16 };

    ballHitFlagsX = new byte[MAX_BALLS];
    ballHitFlagsY = new byte[MAX_BALLS];
    ballBrickTag = new int[MAX_BALLS];
    ballStepCount = new int[MAX_BALLS];
    ballTimer = new int[MAX_BALLS];
    paddleLeftCap = new Sprite(10);

    paddleLeftCap.setImage(spriteSheet, 0, 27, 9, 13, 1);
    paddleRightCap = new Sprite(10);

    paddleRightCap.setImage(spriteSheet, 63, 27, 14, 13, 1);
    paddleBody = new Sprite(10);
  }

  /**
   * Reads record level of /wall.bin into a new array of 337 ints; returns null if the resource
   * cannot be opened, and an exception stops reading with later entries left 0.
   */
  private static int[] loadBrickLayout()
  {
    final int[] newBrickLayout = new int[LEVEL_DATA_SIZE];

    final InputStream inputStream = GraphicsUtil.openResource("/wall.bin");

    if (inputStream == null)
    {
      return null;
    }

    try
    {
      if (level > 0)
      {
        // Records are stored back to back, so level n starts at byte n * 337. skip may skip fewer
        // bytes than asked, so it is repeated after reading one byte, which also ends the loop at
        // the end of the stream.
        long left = level * LEVEL_DATA_SIZE;
        // For level 2, left is 674: one byte is read and skip(673) asked; if all are skipped, left
        // becomes 0.
        while (left > 0 && inputStream.read() >= 0)
        {
          left -= 1 + inputStream.skip(left - 1);
        }
      }

      for (int i = 0; i < LEVEL_DATA_SIZE; i++)
      {
        final int data = inputStream.read();

        // bytes are stored signed
        if (data < 128)
        {
          // Values 0 to 127 stay, 128 to 255 become -128 to -1, so 200 becomes -56.
          newBrickLayout[i] = data;
        }
        else
        {
          newBrickLayout[i] = -(256 - data);
        }
      }

      inputStream.close();
    }
    catch (final Exception e)
    {
    }

    System.gc();
    return newBrickLayout;
  }

  /**
   * Loads the 13 sound handles once per run; each entry is -1 before its load call.
   */
  private static void loadSoundIds()
  {
    if (soundIds == null)
    {
      soundIds = new int[13];

      for (int i = 0; i < 13; i++)
      {
        soundIds[i] = -1;
      }
      soundIds[0] = soundPlayer.load("/s12.mid");
      soundIds[1] = soundPlayer.load("/s13.mid");
      soundIds[2] = soundPlayer.load("/s08.wav");
      soundIds[3] = soundPlayer.load("/s15.wav");
      soundIds[4] = soundPlayer.load("/s10.wav");
      soundIds[5] = soundPlayer.load("/s11.wav");
      soundIds[6] = soundPlayer.load("/s03.wav");
      soundIds[7] = soundPlayer.load("/s04.wav");
      soundIds[8] = soundPlayer.load("/s06.wav");
      soundIds[9] = soundPlayer.load("/s09.wav");
      soundIds[10] = soundPlayer.load("/s05.wav");
      soundIds[11] = soundPlayer.load("/s02.wav");
      soundIds[12] = soundPlayer.load("/s14.mid");
    }
  }

  /**
   * Plays soundId through GameScreen. A negative id returns at once. Within 500 ms of the last
   * sound, a repeat of it is always dropped, and so is another sound unless music is set or it is
   * one of soundIds[1] to soundIds[4].
   */
  private static void playSound(final boolean music, final int soundId)
  {
    final boolean playNow = System.currentTimeMillis() - lastSoundTime > 500L;

    if ((lastSoundId == soundId && !playNow) || ((soundId != soundIds[4] && soundId != soundIds[3] && !music && soundId != soundIds[2] && soundId != soundIds[1]) && !playNow) || soundId < 0)
    {
      return;
    }

    // Only a played sound updates lastSoundId and lastSoundTime, so dropped sounds do not extend
    // the 500 ms window.
    GameScreen.playSound(soundId, 1);
    lastSoundId = soundId;
    lastSoundTime = System.currentTimeMillis();
  }
}
