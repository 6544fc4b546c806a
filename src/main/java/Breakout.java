/*
 * Runs a brick-breaking game on a 280 by 364 board of 28 by 14 cells, with all state held in
 * static fields that every method shares. The public methods are its entry points: initGame
 * allocates the arrays, startLevel loads resources and a level, update moves the paddle, missiles
 * and balls, and paint erases moving objects, redraws flagged bricks and runs the paddle, power-up
 * and boss animations. onKey starts rounds, fires missiles and handles key sequences. gameState
 * selects the phase, and both the simulation and the painting code change it, so paint also
 * carries out transitions such as losing a life and game over. Every eleventh level is a boss
 * stage that swaps the brick images for boss and hand images.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Breakout {
   private static HighScores scores;
   private static Texts store;
   private static SoundPlayer player;
   /**
    * Time the last sound started; playSound uses it to hold back new sounds for 500 ms.
    */
   private static long soundTime;
   private static int currentSound;
   private static TextBox messageBox;
   private static Random random = new Random();
   private static int screenWidth;
   private static int screenHeight;
   public static int FRAME_DELAY = 60;
   /**
    * Sound handles by slot. loadSounds fills slots 0, 1 and 12 and leaves the others at -1, which
    * playSound ignores.
    */
   private static int[] soundIds;
   /**
    * Set by startLevel; update moves the paddle from the keys only while this is 0.
    */
   private static int mode;
   private static int score;
   private static int level;
   /**
    * Level picked in the level menu. onSelect keeps it between 0 and maxLevel, and startLevel
    * passes it to loadLevel.
    */
   private static int levelSelect;
   /**
    * Eight ball sprites. A frame of 0 or more means active, -1 means free, and -2 means freed but
    * not yet erased by paintBrickArea.
    */
   private static Sprite[] balls;
   private static Sprite[] powerUps;
   /**
    * Two missile sprites that use the same frame convention as the balls.
    */
   private static Sprite[] missiles;
   private static Sprite paddleLeft;
   private static Sprite paddleMid;
   private static Sprite paddleRight;
   private static Sprite safetyNet;
   /**
    * 337 signed values per level. Entries 0 to 159 are 16 rows of 10 bricks: the low four bits
    * give the kind, bits 4 to 7 the remaining extra hits of multi-hit bricks, bit 64 of an
    * ordinary brick asks for a power-up, and a negative value means broken but not yet erased.
    * Entries from 160 on are power-up types, which breakBrick takes in turn.
    */
   private static int[] layout;
   private static Sprite gate;
   private static Sprite bossSprite;
   private static Sprite leftHand;
   private static Sprite rightHand;
   /**
    * Horizontal drift for each of the five hand lanes; paintHands scales it by handStep * 13 / 33.
    */
   private static int[] handSwayX;
   /**
    * Offsets inside a hand sprite of the point tested against the paddle. The left hand reads
    * index lane + 2 and the right hand index lane.
    */
   private static int[] bossHitX;
   /**
    * Number of 13-pixel steps the hands have dropped in the current attack.
    */
   private static int handStep;
   /**
    * Frames until the next hand attack. During the last flashColors.length frames the boss
    * flashes.
    */
   private static int timer;
   /**
    * Starts at 20 on boss levels and counts down while paintBoss clips the defeated boss away.
    */
   private static int dropCounter;
   private static Sprite brickSprite;
   private static Sprite digitSprite;
   /**
    * Per brick: the low 15 bits hold the animation frame and the 32768 bit asks paintBricks to
    * redraw it.
    */
   private static int[] brickState;
   private static Image elementImage;
   private static Image paddleImage;
   private static Image safetyNetImage;
   private static Image scoreImage;
   private static Image digitImage;
   private static Image bossImage;
   private static Image handImage;
   /**
    * 0 while the paddle appearance or explosion animation runs, 1 once it has ended; update moves
    * nothing unless this is 1.
    */
   private static byte playing;
   /**
    * Set for a ball that has passed below the paddle, so paddleHit is not tried for it again.
    */
   private static byte[] ballLost;
   /**
    * Phase: 10 level loaded, 20 paddle ready and waiting for a key, 40 in play, 50 and 60 game
    * over, 65 boss defeated, 70 leaving through the gate, 90 and 99 losing the paddle, 100 to 500
    * reshaping the paddle, 1000 and 1001 closing text.
    */
   private static int gameState;
   /**
    * Consecutive hits on unbreakable bricks; any other brick resets it.
    */
   private static int comboCount;
   /**
    * Pixels, from 0 to 14, by which the paddle end caps are drawn inward during a shape change.
    */
   private static int capOffset;
   /**
    * Next layout entry that holds a power-up type. It starts at 160, right after the bricks.
    */
   private static int spawnIndex;
   private static int lives;
   private static int savedLevel;
   private static int maxLevel;
   /**
    * -1 keeps the exit gate shut. From 0 to 14 it gives how far the gate halves have opened, and
    * any value of 0 or more lets the paddle leave.
    */
   private static int gateTimer;
   /**
    * 0 in normal play. Otherwise it counts how many of balls 1 to 6 are drawn as a trail behind
    * ball 0, which then passes through breakable bricks.
    */
   private static int trailLength;
   /**
    * Power-up effect that paintBrickArea applies on the next partial paint: 2 spawns extra balls,
    * 5 sets up the trail.
    */
   private static byte pendingEffect;
   /**
    * Set by the first key sequence; it enables the extra keys in onKey.
    */
   private static byte unlocked;
   private static int powerUpIndex;
   private static int ballsInPlay;
   /**
    * Bricks still to break on a normal level, or hits still needed on a boss level.
    */
   private static int bricksLeft;
   private static int boardTop;
   private static int boardBottom;
   /**
    * Lower edge of the 16 brick rows at boardTop + 224; stepBall looks for brick hits only above
    * it.
    */
   private static int brickZoneBottom;
   private static int hudX;
   private static int hudY;
   /**
    * One color per nested rectangle around the board. The array length is also the frame thickness
    * that layoutBoard uses.
    */
   private static int[] borderColors;
   private static int[] flashColors;
   private static int flashIndex;
   /**
    * Set when something touched the bottom strip where lives are shown, so paint redraws them.
    */
   private static byte dirty;
   private static int baseSpeed;
   /**
    * One-time speed increase, added to a ball on its first bounce off the top wall after a level
    * loads.
    */
   private static int speedBonus;
   /**
    * For each angle index, the horizontal and vertical run of one movement segment; stepBall moves
    * one pixel per count along the longer run.
    */
   private static byte[] gradientX;
   private static byte[] gradientY;
   /**
    * Counts brick hits; every eighth one raises the ball's speed by one.
    */
   private static int speedTick;
   /**
    * Time of the last animation frame; appearance and explosion frames advance only after 100 ms
    * have passed.
    */
   private static long stateTime;
   /**
    * Time of the last paddle contact. After two minutes without one, update opens the gate.
    */
   private static long idleTime;
   /**
    * Time of the last angle nudge. update changes ball 0's angle at most once every 30 seconds.
    */
   private static long hintTime;
   /**
    * Index into gradientX and gradientY; stepBall keeps it between 10 and 79.
    */
   private static int[] ballAngle;
   private static int[] ballDirY;
   private static int[] ballDirX;
   /**
    * Paddle data by index: 0 and 1 position, 2 and 3 previous position, 4 and 5 start position, 6
    * and 7 size, 8 last move direction (1 right, 2 left), 9 frames that direction has been held,
    * 10 safety net flag, 11 mode (1 holds balls, 4 fires missiles).
    */
   private static int[] paddleState;
   /**
    * Same layout as paddleState but placed along the board top. Its y and height bound where
    * stepBall releases the hitTop latch.
    */
   private static int[] paddleBackup;
   /**
    * Pixel offset of the closing text inside its line, from 0 down to minus one font height.
    */
   private static int endTextOffset;
   private static int[] ballX;
   private static int[] ballY;
   private static int[] ballPrevX;
   private static int[] ballPrevY;
   private static int[] ballSavedX;
   private static int[] ballSavedY;
   /**
    * Latch set by a side-wall bounce and cleared once the ball is clear of both walls, so a single
    * contact bounces only once.
    */
   private static byte[] hitSide;
   /**
    * The same kind of latch for the top wall and the paddle.
    */
   private static byte[] hitTop;
   /**
    * 1-based index of the brick last hit. A ball still touching that brick neither breaks it again
    * nor bounces off it again.
    */
   private static int[] lastBrick;
   /**
    * Length in counts of the current movement segment. Adding it to moveCounter makes the next
    * call start a new segment from the current position.
    */
   private static int[] moveDelay;
   private static int[] moveCounter;
   /**
    * Pixels moved along the main axis per update call, half the speed of the ball that started the
    * segment.
    */
   private static int stepSize;
   /**
    * Kept between 20 and 51 by paddle bounces and brick hits.
    */
   private static int[] ballSpeed;
   private static int boardLeft;
   private static int boardRight;
   /**
    * Paddle steps: slowStep for the first frame of a move, mediumStep for the next two frames and
    * fastStep after that.
    */
   private static int fastStep;
   private static int mediumStep;
   private static int slowStep;
   /**
    * Frames a ball waits on the paddle before it moves. -50 marks that no round is running, from a
    * level start or lost paddle until the next start key.
    */
   private static int[] ballCooldown;
   /**
    * Set when the next paint must redraw the whole screen instead of only the moving parts.
    */
   private static byte fullRepaint;
   /**
    * Names used by loadScores to fill the high-score table, each paired with a random score.
    */
   private static final String[] PLAYER_NAMES = new String[]{"Ada", "Bruno", "Clara", "Dario", "Elsa", "Fabio", "G.K.", "Hugo", "Ines", "Jonas"};
   private static Image background;
   /**
    * Key sequences that checkCheat compares, in order, with the tail of keyHistory.
    */
   private static final int[][] CHEAT_CODES = new int[][]{{55, 57, 55, 50, 51, 54, 53, 55}, {50, 55, 53, 50, 54, 54, 52, 51}};
   /**
    * The last eight keys pressed, with the newest last.
    */
   private static int[] keyHistory = new int[8];
   /**
    * Set when any key sequence matched; endLevel then reports a score of 0.
    */
   private static byte codeEntered;

   /**
    * Requests garbage collection and sleeps 50 ms; callers use it after releasing or loading
    * images.
    */
   private static void pause() {
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }
   }

   public static void setScreenSize(int w, int h) {
      screenWidth = w;
      screenHeight = h;
   }

   /**
    * Fills the high-score table with each fixed name and a random score below 75000, rounded down
    * to a multiple of 100. For example, a remainder of -12345 becomes 12345, then 12300.
    */
   public static void loadScores() {
      scores = Main.highScores;

      for(int i = 0; i < PLAYER_NAMES.length; ++i) {
         scores.add(PLAYER_NAMES[i], Math.abs(random.nextInt() % 75000) / 100 * 100);
      }

      scores.commit();
   }

   /**
    * Takes the shared objects from Main and allocates the eight-entry ball arrays and the
    * twelve-entry paddle arrays. It must run before startLevel, which writes into them.
    */
   public static void initGame() {
      scores = Main.highScores;
      player = Main.soundPlayer;
      store = Main.texts;
      messageBox = Main.textBox;
      Main.setProgress(70);
      unlocked = 0;
      powerUpIndex = 0;
      levelSelect = savedLevel;
      paddleState = new int[12];
      paddleBackup = new int[12];
      ballX = new int[8];
      ballY = new int[8];
      ballPrevX = new int[8];
      ballPrevY = new int[8];
      ballSavedX = new int[8];
      ballSavedY = new int[8];
      ballSpeed = new int[8];
      ballAngle = new int[8];
      ballDirY = new int[8];
      ballDirX = new int[8];
      ballCooldown = new int[8];
      endTextOffset = 0;
      pause();
      Main.setProgress(100);
   }

   /**
    * Starts a game at levelSelect with 3 lives and no score. Resources load only on the first
    * call, which is detected by paddleMid still being null.
    */
   public static void startLevel(int levelMode) {
      codeEntered = 0;
      mode = levelMode;
      score = 0;
      lives = 3;
      dirty = 0;
      loadSounds();
      if (paddleMid == null) {
         loadResources();
      }

      loadLevel(levelSelect);
      // -50 tells paint that no round is running, so the paddle appearance animation plays first.
      ballCooldown[0] = -50;
      paddleMid.setPosition(paddleState[4], paddleState[5]);
      // Switches the middle sprite to the three-frame appearance animation; paintPaddle restores
      // the normal frame when it ends.
      paddleMid.setFrames(elementImage, 0, 74, 64, 20, 3);
      playing = 0;
      // Adds 200 ms to the usual 100 ms wait before the first appearance frame.
      stateTime = System.currentTimeMillis() + 200L;
      pause();
      Keys.state = 0;
   }

   /**
    * Leaves the game: stops sound, sets Main's next action to 1 and drops the boss image. Returns
    * -1.
    */
   public static int exit() {
      if (player != null) {
         player.stop();
      }

      Main.nextAction = 1;
      bossImage = null;
      bossSprite.image = null;
      pause();
      return -1;
   }

   /**
    * Clears the side latch of each live ball that is clear of both walls, and the lost flag of
    * each ball above the paddle. It then reloads the boss image that exit and endLevel release,
    * and restarts the attack and idle timers.
    */
   public static void tick() {
      for(int i = 0; i < 8; ++i) {
         if (balls[i].frame >= 0) {
            if (ballX[i] > boardLeft && ballX[i] + 10 < boardRight) {
               hitSide[i] = 0;
            }

            if (ballY[i] > paddleState[1] + paddleState[7] && ballY[i] + 10 < paddleState[1]) {
               hitTop[i] = 0;
            }

            if (ballY[i] + 10 < paddleState[1]) {
               ballLost[i] = 0;
            }
         }
      }

      if ((level + 1) % 11 == 0) {
         bossImage = Gfx.loadImage("/doh");
         bossSprite.setFrames(bossImage, 0, 0, 112, 168, 8);
         bossSprite.animationStep = 0;
      }

      idleTime = System.currentTimeMillis();
      hintTime = System.currentTimeMillis();
      timer = 30;
      Keys.state = 0;
   }

   /**
    * Releases the level images, cancels the music request if the closing text was showing, and
    * reports the score to Main, or 0 once a key sequence was used.
    */
   private static void endLevel() {
      bossImage = null;
      bossSprite.image = null;
      paddleImage = null;
      safetyNetImage = null;
      handImage = null;
      leftHand.image = null;
      rightHand.image = null;
      pause();
      if (gameState == 1001) {
         Main.musicRequested = 0;
      }

      if (codeEntered == 1) {
         Main.gameOver(true, 0);
      } else {
         Main.gameOver(true, score);
      }
   }

   /**
    * Loads level levelNum, or shows the closing text for 99 and above. It swaps images between
    * boss and brick levels, counts bricks, draws new random speeds, lays out the board and resets
    * the paddle, ending in state 10.
    */
   private static void loadLevel(int levelNum) {
      if (levelNum >= 99) {
         gameState = 1000;
      } else {
         level = levelNum;
         savedLevel = levelNum;
         levelSelect = savedLevel;
         maxLevel = Math.max(levelNum, maxLevel);
         spawnIndex = 160;
         bricksLeft = 0;
         int i;
         // every eleventh level is a boss stage
         if ((levelNum + 1) % 11 == 0) {
            paddleImage = null;
            safetyNetImage = null;

            for(i = 0; i < 3; ++i) {
               powerUps[i].image = null;
            }

            safetyNet.image = null;
            layout = readLayout();
            pause();
            // Boss images load only when missing, so moving between boss levels reuses them.
            if (bossImage == null) {
               bossImage = Gfx.loadImage("/doh");
               handImage = Gfx.loadImage("/dl");
               bossSprite.setFrames(bossImage, 0, 0, 112, 168, 8);
               bossSprite.animationStep = 0;
               leftHand.setFrames(handImage, 0, 0, 56, 56, 5);
               rightHand.setFrames(handImage, 0, 56, 56, 56, 5);
            }

            // The defeat clip starts 20 pixels outside the boss, and the first hand attack waits
            // 30 frames.
            dropCounter = 20;
            timer = 30;
         } else {
            bossImage = null;
            handImage = null;
            bossSprite.image = null;
            leftHand.image = null;
            rightHand.image = null;
            layout = readLayout();
            pause();
            if (paddleImage == null) {
               paddleImage = Gfx.loadImage("/pl");
               safetyNetImage = Gfx.loadImage("/th");

               for(i = 0; i < 3; ++i) {
                  powerUps[i].setFrames(paddleImage, 0, 0, 28, 16, 8);
                  powerUps[i].frameY = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
               }

               safetyNet.setFrames(safetyNetImage, 0, 0, safetyNetImage.getWidth(), safetyNetImage.getHeight() / 4, 4);
            }

            // Kinds 1 to 8 start at frame kind - 1 and are counted, so a value of 0x25 (kind 5)
            // starts at frame 4. Higher kinds start at frame 1, and only kind 9 is counted in
            // bricksLeft.
            for(i = 0; i < 160; ++i) {
               if (layout[i] > 0) {
                  int id = layout[i] & 15;
                  if (id <= 8) {
                     brickState[i] = id - 1;
                     ++bricksLeft;
                  } else {
                     brickState[i] = 1;
                     if (id == 9) {
                        ++bricksLeft;
                     }
                  }
               }
            }
         }

         // random.nextInt() % 5 lies in -4..4. Adding 4 and taking % 8 gives 0..7, with 8 wrapping
         // to 0, so baseSpeed is 20 to 27 and speedBonus 0 to 7.
         baseSpeed = (random.nextInt() % 5 + 4) % 8 + 20;
         speedBonus = (random.nextInt() % 5 + 4) % 8;
         fullRepaint = 1;
         // layoutBoard must run before resetPaddle, which places the paddle and ball at the start
         // position that layoutBoard computes.
         layoutBoard();
         resetPaddle((byte)0);
         if (safetyNetImage != null) {
            safetyNet.setPosition(boardLeft, paddleState[1]);
         }

         gameState = 10;
         playSound(false, soundIds[0]);
         pause();
      }
   }

   // compares the most recent keys with each cheat sequence
   private static void checkCheat(int key) {
      int i;
      // Shifts the history one place left and stores the new key last, so the array always holds
      // the most recent eight keys.
      for(i = 0; i < keyHistory.length - 1; ++i) {
         keyHistory[i] = keyHistory[i + 1];
      }

      keyHistory[i] = key;

      for(i = 0; i < CHEAT_CODES.length; ++i) {
         int j;
         // Each code is compared with the history tail of the same length; j reaches the code
         // length only on a full match.
         for(j = 0; j < CHEAT_CODES[i].length && CHEAT_CODES[i][j] == keyHistory[keyHistory.length - CHEAT_CODES[i].length + j]; ++j) {
         }

         if (j == CHEAT_CODES[i].length) {
            // The first code enables the extra keys in onKey, and the second makes levels up to 98
            // selectable in the menu.
            switch(i) {
            case 0:
               unlocked = 1;
               break;
            case 1:
               maxLevel = 98;
            }

            codeEntered = 1;
         }
      }

   }

   /**
    * Every key goes through checkCheat first. During the closing text, fire ends the game. In
    * state 20 with the paddle ready, or on the game-over screen, any key starts the round, or ends
    * the game when no lives remain. In play, fire launches waiting balls or shoots a missile, and
    * once unlocked, certain key codes change level, drop power-ups, open the gate or add lives.
    */
   public static void onKey(int key) {
      checkCheat(key);
      if (gameState == 1001) {
         if (Keys.isFire(key)) {
            endLevel();
            return;
         }
      } else if ((playing != 1 || gameState != 20) && gameState != 60) {
         if (gameState == 40) {
            if (Keys.isFire(key)) {
               int i;
               // Outside missile mode, fire releases every ball that is still waiting or held,
               // including the first launch of a round.
               if (paddleState[11] != 4 && paddleState[11] != -4) {
                  for(i = 0; i < 8; ++i) {
                     if (ballCooldown[i] != 0) {
                        playing = 1;
                        ballCooldown[i] = 0;
                     }
                  }

                  return;
               }

               playSound(false, soundIds[9]);

               // Uses the first free slot of the two; when both missiles are in flight, the shot
               // is dropped.
               for(i = 0; i < 2 && missiles[i].frame != -1; ++i) {
               }

               if (i < 2) {
                  missiles[i].setPosition(paddleState[0] + 14, boardTop + 334);
                  missiles[i].frame = 0;
               }
            } else if (unlocked == 1) {
               int i;
               if (key == 50 && level < 98) {
                  loadLevel(level + 1);
                  // A level change resets ballCooldown[0] to -50 so the new paddle appears before
                  // play resumes.
                  ballCooldown[0] = -50;
               } else if (key == 56 && level > 0) {
                  loadLevel(level - 1);
                  ballCooldown[0] = -50;
               } else if (key == 51 && (level + 1) % 11 != 0) {
                  // Drops a power-up at the board's top-left corner. powerUpIndex steps down from
                  // 8 to 0 and wraps, so each press gives the previous type.
                  for(i = 0; i < 3 && powerUps[i].frame != -1; ++i) {
                  }

                  if (i < 3) {
                     --powerUpIndex;
                     if (powerUpIndex < 0) {
                        powerUpIndex = 8;
                     }

                     for(int j = 0; j < powerUps[i].frameY.length; ++j) {
                        powerUps[i].frameY[j] = powerUpIndex * 16;
                     }

                     powerUps[i].setPosition(boardLeft, boardTop);
                     powerUps[i].frame = 0;
                  }
               } else if (key == 55 && (level + 1) % 11 != 0) {
                  paddleState[10] = 1;
               } else if (key == 57) {
                  gateTimer = 0;
               } else if (key == 49 && lives < 6) {
                  ++lives;
                  dirty = 1;
               }
            }
         }
      } else if (lives >= 0) {
         // Starts the round; ball 0 waits 50 frames or until fire is pressed.
         ballCooldown[0] = 50;
         fullRepaint = 1;
         gameState = 40;
         idleTime = System.currentTimeMillis();
         hintTime = System.currentTimeMillis();
      } else {
         endLevel();
      }
   }

   /**
    * Advances play by one frame. It does nothing outside active play: during the level intro, game
    * over, boss defeat, paddle loss and closing text, or while playing is 0.
    */
   public static void update() {
      if (gameState < 1000 && gameState != 20 && gameState != 10 && gameState != 60 && gameState != 90 && gameState != 99 && gameState != 65 && playing == 1) {
         boolean moved = false;
         if (System.currentTimeMillis() - idleTime > 120000L) {
            gateTimer = 0;
            idleTime = System.currentTimeMillis();
         }

         int index;
         // While leaving through the gate, the paddle slides right by itself, and the next level
         // loads once its left edge is past the right edge.
         if (gameState == 70) {
            paddleState[0] += slowStep;
            if (paddleState[0] > boardRight + 1) {
               loadLevel(level + 1);
               ballCooldown[0] = -50;
               return;
            }
         } else if (mode == 0 && (Keys.state & 4) != 0) {
            if (paddleState[0] > boardLeft) {
               paddleState[2] = paddleState[0];
               // Holding a direction speeds the paddle up: the first frame moves slowStep, frames
               // two and three mediumStep, and later frames fastStep. A 240-pixel screen gives 4,
               // 9 and 18 pixels.
               if (paddleState[8] == 2) {
                  if (paddleState[9] >= 3) {
                     paddleState[0] -= fastStep;
                  } else {
                     paddleState[0] -= mediumStep;
                  }

                  ++paddleState[9];
               } else {
                  paddleState[0] -= slowStep;
                  paddleState[8] = 2;
                  paddleState[9] = 1;
               }

               if (paddleState[0] < boardLeft) {
                  paddleState[0] = boardLeft;
               }

               moved = true;
            }
         } else if (mode == 0 && (Keys.state & 8) != 0) {
            if (paddleState[0] + paddleState[6] - 1 < boardRight) {
               paddleState[2] = paddleState[0];
               if (paddleState[8] == 1) {
                  if (paddleState[9] >= 3) {
                     paddleState[0] += fastStep;
                  } else {
                     paddleState[0] += mediumStep;
                  }

                  ++paddleState[9];
               } else {
                  paddleState[0] += slowStep;
                  paddleState[8] = 1;
                  paddleState[9] = 1;
               }

               // Running into the right edge while the gate is open starts the exit instead of
               // stopping the paddle.
               if (paddleState[0] + paddleState[6] > boardRight) {
                  if (gateTimer >= 0) {
                     gameState = 70;
                  } else {
                     paddleState[0] = boardRight - paddleState[6];
                  }
               }

               moved = true;
            }
         } else {
            paddleState[9] = 0;
            paddleState[8] = 0;
         }

         // Balls held just above the paddle move with it, clamped to the board; this is skipped in
         // trail mode.
         if (moved && trailLength == 0) {
            for(int i = 0; i < 8; ++i) {
               if (ballCooldown[i] > 0 && ballY[i] > paddleState[1] - 10 - 10) {
                  ballX[i] = Math.min(Math.max(ballX[i] + (paddleState[0] - paddleState[2]), boardLeft), boardRight - 10);
                  ballY[i] = paddleState[1] - 10;
               }
            }
         }

         if (gameState != 70) {
            // Each missile tests both top corners against the bricks. The brick position comes
            // from the index, so index 23 is drawn at column 3 and row 2, that is boardLeft + 84
            // and boardTop + 28. Frame -2 leaves the erase to paintBrickArea.
            for(index = 0; index < 2; ++index) {
               if (missiles[index].frame >= 0) {
                  int value;
                  if ((value = brickAt(missiles[index].x, missiles[index].y)) > 0) {
                     --value;
                     breakBrick(value, value % 10 * 28 + boardLeft, value / 10 * 14 + boardTop, false);
                     missiles[index].frame = -2;
                  }

                  if ((value = brickAt(missiles[index].x + 28 - 1, missiles[index].y)) > 0) {
                     --value;
                     breakBrick(value, value % 10 * 28 + boardLeft, value / 10 * 14 + boardTop, false);
                     missiles[index].frame = -2;
                  }
               }
            }

            for(index = 0; index < 8; ++index) {
               if (balls[index].frame > -1) {
                  int contact = stepBall(index, 10);
                  // Contact 3 is a brick. Every eighth brick hit raises this ball's speed by one,
                  // up to 51, and adding moveDelay restarts the segment from the bounce point.
                  if (trailLength == 0 && contact >= 3) {
                     ++speedTick;
                     if (speedTick >= 8) {
                        speedTick = 0;
                        ++ballSpeed[index];
                        if (ballSpeed[index] >= 51) {
                           ballSpeed[index] = 51;
                        }
                     }

                     moveCounter[index] += moveDelay[index];
                  }

                  // At most once every 30 seconds, a contact by ball 0 lowers its angle index by
                  // 5, to no less than 10, which changes its path.
                  if (trailLength == 0 && contact > 0 && index == 0 && System.currentTimeMillis() - hintTime >= 30000L) {
                     ballAngle[0] -= 5;
                     if (ballAngle[0] < 10) {
                        ballAngle[0] = 10;
                     }

                     hintTime = System.currentTimeMillis();
                  }
               }

               // In trail mode only ball 0 is simulated; paint makes the trail sprites copy its
               // earlier positions.
               if (trailLength > 0) {
                  return;
               }
            }

         }
      }
   }

   /**
    * Moves one ball stepSize pixels along its current segment and reports the first contact: 0 for
    * none or still waiting, 1 paddle, 2 wall, 3 brick. Each position is computed from the segment
    * start and moveCounter instead of being added up step by step, so rounding errors do not build
    * up within a segment.
    */
   private static int stepBall(int ballIdx, int size) {
      if (ballCooldown[ballIdx] > 0) {
         --ballCooldown[ballIdx];
         return 0;
      } else {
         if (ballAngle[ballIdx] >= 80) {
            ballAngle[ballIdx] = 79;
         }

         if (ballAngle[ballIdx] < 10) {
            ballAngle[ballIdx] = 10;
         }

         // A ball already outside the board is pulled one pixel inside and pointed inward.
         if (ballX[ballIdx] < boardLeft) {
            ballDirX[ballIdx] = 1;
            ballX[ballIdx] = boardLeft + 1;
         }

         if (ballX[ballIdx] + size > boardRight) {
            ballDirX[ballIdx] = -1;
            ballX[ballIdx] = boardRight - size - 1;
         }

         if (ballY[ballIdx] < boardTop) {
            ballDirY[ballIdx] = 1;
            ballY[ballIdx] = boardTop + 1;
         }

         // A finished segment starts a new one from the current point. stepSize is taken from this
         // ball's speed only here, so speed 25 gives 12.
         if (moveCounter[ballIdx] >= moveDelay[ballIdx]) {
            ballPrevX[ballIdx] = ballX[ballIdx];
            ballPrevY[ballIdx] = ballY[ballIdx];
            moveCounter[ballIdx] = 0;
            stepSize = ballSpeed[ballIdx] / 2;
         }

         // Segment length is the larger gradient rounded up to the next multiple of stepSize above
         // it. Gradients 30 and 17 with stepSize 12 give 30 / 12 * 12 + 12 = 36.
         moveDelay[ballIdx] = Math.max(gradientX[ballAngle[ballIdx]], gradientY[ballAngle[ballIdx]]) / stepSize * stepSize + stepSize;

         while(moveCounter[ballIdx] < moveDelay[ballIdx]) {
            ++moveCounter[ballIdx];
            // The longer gradient is the main axis and moves one pixel per count; projectX scales
            // the other axis.
            if (gradientY[ballAngle[ballIdx]] > gradientX[ballAngle[ballIdx]]) {
               ballX[ballIdx] = projectX(gradientX[ballAngle[ballIdx]], gradientY[ballAngle[ballIdx]], ballDirX[ballIdx], moveCounter[ballIdx], ballPrevX[ballIdx]);
               ballY[ballIdx] = ballDirY[ballIdx] * moveCounter[ballIdx] + ballPrevY[ballIdx];
            } else {
               ballY[ballIdx] = projectX(gradientY[ballAngle[ballIdx]], gradientX[ballAngle[ballIdx]], ballDirY[ballIdx], moveCounter[ballIdx], ballPrevY[ballIdx]);
               ballX[ballIdx] = ballDirX[ballIdx] * moveCounter[ballIdx] + ballPrevX[ballIdx];
            }

            if (ballY[ballIdx] >= boardBottom - 12 - 2) {
               dirty = 1;
            }

            // When ball 0 falls while others remain, the first other live ball is copied into slot
            // 0 and its own slot is freed, because launching, sound, hints and the trail all work
            // on ball 0. When the last ball falls, paddle loss starts (state 90), except on the
            // game-over screen or during the exit.
            if (balls[ballIdx].frame >= 0 && ballY[ballIdx] > boardBottom) {
               --ballsInPlay;
               if (ballsInPlay > 0) {
                  if (ballIdx == 0) {
                     for(int i = 1; i < 8; ++i) {
                        if (balls[i].frame >= 0 && ballLost[i] == 0) {
                           ballDirY[0] = ballDirY[i];
                           ballDirX[0] = ballDirX[i];
                           ballAngle[0] = ballAngle[i];
                           ballX[0] = ballX[i];
                           ballY[0] = ballY[i];
                           ballPrevX[0] = ballPrevX[i];
                           ballPrevY[0] = ballPrevY[i];
                           ballSpeed[0] = ballSpeed[i];
                           balls[0].frame = balls[i].frame;
                           ballLost[0] = 0;
                           hitSide[0] = hitSide[i];
                           hitTop[0] = hitTop[i];
                           lastBrick[0] = lastBrick[i];
                           balls[i].frame = -2;
                           return 0;
                        }
                     }
                  } else {
                     balls[ballIdx].frame = -2;
                  }
               } else if (gameState != 60) {
                  if (gameState == 70) {
                     return 0;
                  }

                  ballLost[ballIdx] = 0;
                  playing = 0;
                  gameState = 90;
               }

               return 0;
            }

            // Releases the latches once the ball is back between the walls, or between the board
            // top and the paddle.
            if (hitSide[ballIdx] == 1 && ballX[ballIdx] > boardLeft && ballX[ballIdx] + size < boardRight) {
               hitSide[ballIdx] = 0;
            }

            if (hitTop[ballIdx] == 1 && ballY[ballIdx] > paddleBackup[1] + paddleBackup[7] && ballY[ballIdx] + size < paddleState[1]) {
               hitTop[ballIdx] = 0;
            }

            // Wall bounces clear lastBrick and add moveDelay, so the next call starts a fresh
            // segment in the new direction.
            if (hitSide[ballIdx] == 0 && ballX[ballIdx] <= boardLeft) {
               if (ballIdx == 0) {
                  playSound(false, soundIds[10]);
               }

               hitSide[ballIdx] = 1;
               lastBrick[ballIdx] = 0;
               ballDirX[ballIdx] = 1;
               moveCounter[ballIdx] += moveDelay[ballIdx];
               if (ballX[ballIdx] < boardLeft - 2) {
                  ballX[ballIdx] = boardLeft + 1;
               }

               return 2;
            }

            if (hitSide[ballIdx] == 0 && ballX[ballIdx] + size >= boardRight) {
               if (ballIdx == 0) {
                  playSound(false, soundIds[10]);
               }

               hitSide[ballIdx] = 1;
               lastBrick[ballIdx] = 0;
               ballDirX[ballIdx] = -1;
               moveCounter[ballIdx] += moveDelay[ballIdx];
               if (ballX[ballIdx] + size > boardRight + 2) {
                  ballX[ballIdx] = boardRight - size - 1;
               }

               return 2;
            }

            if (hitTop[ballIdx] == 0 && ballY[ballIdx] <= boardTop) {
               if (ballIdx == 0) {
                  playSound(false, soundIds[10]);
               }

               hitTop[ballIdx] = 1;
               lastBrick[ballIdx] = 0;
               ballDirY[ballIdx] = 1;
               moveCounter[ballIdx] += moveDelay[ballIdx];
               if (ballY[ballIdx] < boardTop - 2) {
                  ballY[ballIdx] = boardTop + 1;
               }

               // The bonus is used up by the first top-wall bounce of any ball.
               if (speedBonus > 0) {
                  ballSpeed[ballIdx] += speedBonus;
                  speedBonus = 0;
               }

               return 2;
            }

            if (ballY[ballIdx] <= brickZoneBottom) {
               int brickHit = findBrickHit(ballIdx);
               if (brickHit > 0) {
                  // Mask 10 picks kinds 10, 11, 14 and 15, the unbreakable ones; a value of -1 is
                  // a brick just broken. The twentieth unbreakable hit in a row sets the angle to
                  // 40, or to 40 plus or minus 5 if it already was 40. Other unbreakable hits
                  // shift the angle by one when the millisecond clock is a multiple of 11.
                  if (layout[brickHit - 1] > -1 && (layout[brickHit - 1] & 10) == 10) {
                     moveCounter[ballIdx] += moveDelay[ballIdx];
                     ++comboCount;
                     if (comboCount == 20) {
                        if (ballAngle[ballIdx] == 40) {
                           ballAngle[ballIdx] = 40 + 5 * ballDirX[ballIdx];
                        } else {
                           ballAngle[ballIdx] = 40;
                        }
                     } else if (System.currentTimeMillis() % 11L == 0L) {
                        ballAngle[ballIdx] += ballDirX[ballIdx];
                        if (ballAngle[ballIdx] < 0) {
                           ballAngle[ballIdx] += 2;
                        }

                        if (ballAngle[ballIdx] >= 80) {
                           ballAngle[ballIdx] = 78;
                        }
                     }
                  } else {
                     comboCount = 0;
                  }

                  lastBrick[ballIdx] = brickHit;
                  // In trail mode a brick does not end the step, so the ball keeps moving through
                  // it.
                  if (trailLength == 0 || ballIdx >= 8) {
                     return 3;
                  }
               } else if (brickHit < 0) {
                  lastBrick[ballIdx] = 0;
               }
            } else {
               lastBrick[ballIdx] = 0;
            }

            // The paddle is tried only for a downward ball that is not latched or lost and whose
            // bottom has reached the paddle top.
            if (hitTop[ballIdx] == 0 && ballLost[ballIdx] == 0 && ballDirY[ballIdx] == 1 && ballY[ballIdx] + size >= paddleState[1]) {
               byte paddleStatus = paddleHit(ballIdx, paddleState);
               if (paddleStatus == 1) {
                  hitTop[ballIdx] = 1;
                  moveCounter[ballIdx] += moveDelay[ballIdx];
                  return 1;
               }
            }

            // Stops after stepSize counts, so one call moves the ball stepSize pixels along its
            // main axis.
            if (moveCounter[ballIdx] % stepSize == 0) {
               return 0;
            }
         }

         return 0;
      }
   }

   /**
    * Interpolates the minor axis as base + denom * dir * step / steps, with integer division
    * truncating toward zero: 17 * -1 * 12 / 30 + 100 = 94.
    */
   private static int projectX(int denom, int steps, int dir, int step, int base) {
      return denom * dir * step / steps + base;
   }

   /**
    * Decides whether a downward ball bounces off the paddle described by state, and if so sets its
    * direction, angle index and speed. Returns 1 on a bounce and 0 otherwise.
    */
   private static byte paddleHit(int ballIdx, int[] state) {
      int paddleX = state[0];
      int paddleY = state[1];
      int paddleW = state[6];
      int paddleH = state[7];
      // The ball counts as on the paddle when it is above the paddle's lower part and either the
      // safety net is up, the two overlap horizontally, or paddle and ball are both within 10
      // pixels of the same side wall.
      if (ballY[ballIdx] < paddleY + paddleH - 6 && (state[10] == 1 || paddleX + paddleW >= ballX[ballIdx] && paddleX <= ballX[ballIdx] + 10 || boardLeft + 10 > paddleX && ballX[ballIdx] < boardLeft + 10 || boardRight - 10 < paddleX + paddleW && ballX[ballIdx] + 10 > boardRight - 10)) {
         if (ballIdx == 0) {
            playSound(false, soundIds[8]);
         }

         idleTime = System.currentTimeMillis();
         // A bounce that only the safety net caught uses the net up; a bounce on the paddle itself
         // sets the angle instead.
         if (state[10] != 0 && (paddleX + paddleW < ballX[ballIdx] || paddleX > ballX[ballIdx] + 10)) {
            if (paddleX + paddleW < ballX[ballIdx] || paddleX >= ballX[ballIdx] + 10) {
               state[10] = 0;
            }
         } else {
            // In mode 1 the ball is held for 100 frames against the paddle, and update then
            // carries it along.
            if ((state[11] & 1) != 0) {
               ballCooldown[ballIdx] = 100;
               moveCounter[ballIdx] = 100;
               if (state[1] < 182) {
                  ballY[ballIdx] = state[1] + state[7];
               } else {
                  ballY[ballIdx] = state[1] - 10;
               }
            }

            int relative;
            // The offset of a point six pixels into the ball, clamped to the paddle, picks the
            // angle. For width 56, offsets 19 to 27 send the ball left at index 25, 10 to 18 at 50
            // and 0 to 9 at 70. The right half mirrors this, with limits at 37 and 46.
            if ((relative = ballX[ballIdx] + 6 - paddleX) < 0) {
               relative = 0;
            } else if (relative >= paddleW) {
               relative = paddleW - 1;
            }

            if (relative < paddleW / 2) {
               ballDirX[ballIdx] = -1;
               if (relative > paddleW / 3) {
                  ballAngle[ballIdx] = 25;
               } else if (relative > paddleW / 6) {
                  ballAngle[ballIdx] = 50;
               } else {
                  ballAngle[ballIdx] = 70;
               }
            } else {
               ballDirX[ballIdx] = 1;
               if (relative <= paddleW * 2 / 3) {
                  ballAngle[ballIdx] = 25;
               } else if (relative <= paddleW * 5 / 6) {
                  ballAngle[ballIdx] = 50;
               } else {
                  ballAngle[ballIdx] = 70;
               }
            }
         }

         if (ballSpeed[ballIdx] > 51) {
            ballSpeed[ballIdx] = 51;
         }

         if (ballSpeed[ballIdx] < 20) {
            ballSpeed[ballIdx] = 20;
         }

         ballDirY[ballIdx] *= -1;
         return 1;
      } else {
         // A ball more than 14 pixels below the paddle top is lost. In trail mode, losing ball 0
         // removes every trail sprite as well.
         if (ballY[ballIdx] > paddleY + 14) {
            ballLost[ballIdx] = 1;
            if (ballIdx == 0 && trailLength > 0) {
               ballLost[0] = 1;

               for(int i = 1; i < 8; ++i) {
                  ballLost[i] = 1;
                  balls[i].frame = -2;
               }
            }
         }

         return 0;
      }
   }

   /**
    * Tests the four corners of the ball's 10-pixel box against the brick grid, picks the brick and
    * the face that was struck, moves the ball one pixel away, sets its direction and breaks the
    * brick. Returns the 1-based brick index, or -1 when no brick is chosen.
    */
   private static int findBrickHit(int ballIdx) {
      int hit = 0;
      // A point six pixels into the ball, used to tell which side of a brick the ball is on.
      int nextX = ballX[ballIdx] + 6;
      int nextY = ballY[ballIdx] + 6;
      int dirX = ballDirX[ballIdx];
      int dirY = ballDirY[ballIdx];
      int topLeft = brickAt(ballX[ballIdx], ballY[ballIdx]);
      int topRight = brickAt(ballX[ballIdx] + 10, ballY[ballIdx]);
      int bottomLeft = brickAt(ballX[ballIdx], ballY[ballIdx] + 10);
      int bottomRight = brickAt(ballX[ballIdx] + 10, ballY[ballIdx] + 10);
      // Trail mode: the ball moves away from and bounces off only unbreakable bricks.
      boolean enhanced = ballIdx < 8 && trailLength > 0;
      if (topLeft < 0 && topRight < 0 && bottomLeft < 0 && bottomRight < 0) {
         return -1;
      } else {
         // Two corners on one brick mean a flat face. Both top corners on a brick is a hit from
         // below, so the ball goes down; both left corners is a hit from the right, so it goes
         // right. The bottom and right pairs mirror this.
         if (topLeft > 0) {
            if (topLeft == topRight) {
               if (!enhanced || (layout[topLeft - 1] & 10) == 10) {
                  ++ballY[ballIdx];
               }

               dirY = 1;
               hit = topLeft;
            } else if (topLeft == bottomLeft) {
               if (!enhanced || (layout[topLeft - 1] & 10) == 10) {
                  ++ballX[ballIdx];
               }

               dirX = 1;
               hit = topLeft;
            }
         }

         if (bottomRight > 0) {
            if (bottomRight == bottomLeft) {
               if (!enhanced || (layout[bottomRight - 1] & 10) == 10) {
                  --ballY[ballIdx];
               }

               dirY = -1;
               hit = bottomLeft;
            } else if (bottomRight == topRight) {
               if (!enhanced || (layout[bottomRight - 1] & 10) == 10) {
                  --ballX[ballIdx];
               }

               dirX = -1;
               hit = topRight;
            }
         }

         if (hit != 0) {
            int brickTop = (hit - 1) / 10 * 14 + boardTop;
            int brickLeft = (hit - 1) % 10 * 28 + boardLeft;
            // A brick equal to lastBrick was handled on an earlier step, so it is neither bounced
            // from nor broken again.
            if (hit != lastBrick[ballIdx]) {
               if ((layout[hit - 1] & 10) == 10 || trailLength == 0) {
                  ballDirX[ballIdx] = dirX;
                  ballDirY[ballIdx] = dirY;
               }

               int soundId = breakBrick(hit - 1, brickLeft, brickTop, enhanced);
               if (trailLength == 0 && ballIdx == 0) {
                  playSound(false, soundId);
               }
            }

            return hit;
         } else {
            // When exactly one corner touches a brick, that brick is chosen at once.
            if (topRight < 0 && bottomLeft < 0 && bottomRight < 0) {
               hit = topLeft;
            }

            if (topLeft < 0 && bottomLeft < 0 && bottomRight < 0) {
               hit = topRight;
            }

            if (topLeft < 0 && topRight < 0 && bottomRight < 0) {
               hit = bottomLeft;
            }

            if (topLeft < 0 && topRight < 0 && bottomLeft < 0) {
               hit = bottomRight;
            }

            if (hit == 0) {
               // When two diagonal corners touch, the other diagonal is ignored.
               if (topRight > 0 && bottomLeft > 0) {
                  topLeft = -1;
                  bottomRight = -1;
               }

               if (topLeft > 0 && bottomRight > 0) {
                  topRight = -1;
                  bottomLeft = -1;
               }

               // A corner whose brick nextX or nextY has already passed, on the side facing the
               // other touching corner, is dropped. The first corner left, in the order top-left,
               // top-right, bottom-left, bottom-right, wins.
               if (topLeft > 0) {
                  if (bottomLeft > 0) {
                     if (nextY >= (topLeft - 1) / 10 * 14 + boardTop + 14) {
                        topLeft = -1;
                     }
                  } else if (topRight > 0 && nextX >= (topLeft - 1) % 10 * 28 + boardLeft + 28) {
                     topLeft = -1;
                  }
               }

               if (bottomLeft > 0) {
                  if (topLeft > 0) {
                     if (nextY < (bottomLeft - 1) / 10 * 14 + boardTop) {
                        bottomLeft = -1;
                     }
                  } else if (bottomRight > 0 && nextX >= (bottomLeft - 1) % 10 * 28 + boardLeft + 28) {
                     bottomLeft = -1;
                  }
               }

               if (topRight > 0) {
                  if (bottomRight > 0) {
                     if (nextY < (topRight - 1) / 10 * 14 + boardTop) {
                        topRight = -1;
                     }
                  } else if (topLeft > 0 && nextX < (topRight - 1) % 10 * 28 + boardLeft) {
                     topRight = -1;
                  }
               }

               if (bottomRight > 0) {
                  if (topRight > 0) {
                     if (nextY < (bottomRight - 1) / 10 * 14 + boardTop) {
                        bottomRight = -1;
                     }
                  } else if (bottomLeft > 0 && nextX < (bottomRight - 1) % 10 * 28 + boardLeft) {
                     bottomRight = -1;
                  }
               }

               if (topLeft > 0) {
                  hit = topLeft;
               } else if (topRight > 0) {
                  hit = topRight;
               } else if (bottomLeft > 0) {
                  hit = bottomLeft;
               } else if (bottomRight > 0) {
                  hit = bottomRight;
               }
            }

            if (hit != 0) {
               int brickTop = (hit - 1) / 10 * 14 + boardTop;
               int brickLeft = (hit - 1) % 10 * 28 + boardLeft;
               // bit flags for the open brick sides: 1 top, 2 bottom, 4 left, 8 right
               int dir = ballDirX[ballIdx] > 0 ? 7 : 11;
               // Keeps only the faces the motion can strike: a ball moving right can hit a left
               // face, and a ball moving down can hit a top face.
               dir &= ballDirY[ballIdx] > 0 ? 13 : 14;
               // Faces at the board edge or next to another brick cannot be struck, so they are
               // removed.
               if ((hit - 1) % 10 == 0 || layout[hit - 2] != 0) {
                  dir &= 11;
               }

               if (hit % 10 == 0 || layout[hit] != 0) {
                  dir &= 7;
               }

               if (hit <= 10 || layout[hit - 10 - 1] != 0) {
                  dir &= 14;
               }

               if (hit < 150 && layout[hit + 10 - 1] != 0) {
                  dir &= 13;
               }

               // If nextX lies within the brick's columns, the side faces are ruled out; if nextY
               // lies within its rows, the top and bottom faces are.
               if (brickLeft <= nextX && brickLeft + 28 > nextX) {
                  dir &= 11;
                  dir &= 7;
               }

               if (brickTop <= nextY && brickTop + 14 > nextY) {
                  dir &= 14;
                  dir &= 13;
               }

               // Unless a face is the only one left, it is dropped when nextX or nextY is already
               // past it.
               if (dir != 1 && nextY >= brickTop) {
                  dir &= 14;
               }

               if (dir != 2 && nextY < brickTop + 14 - 1) {
                  dir &= 13;
               }

               if (dir != 4 && nextX > brickLeft) {
                  dir &= 11;
               }

               if (dir != 8 && nextX < brickLeft + 28) {
                  dir &= 7;
               }

               // No face left means a corner strike, which reverses both directions.
               if (dir == 0) {
                  dirX *= -1;
                  dirY *= -1;
               }

               // The chosen face moves the ball one pixel out and sets the new direction: a top
               // face sends it up, bottom down, left face left, right face right.
               if ((dir & 1) != 0) {
                  if (!enhanced || (layout[hit - 1] & 10) == 10) {
                     --ballY[ballIdx];
                  }

                  dirY = -1;
               } else if ((dir & 2) != 0) {
                  if (!enhanced || (layout[hit - 1] & 10) == 10) {
                     ++ballY[ballIdx];
                  }

                  dirY = 1;
               }

               if ((dir & 4) != 0) {
                  if (!enhanced || (layout[hit - 1] & 10) == 10) {
                     --ballX[ballIdx];
                  }

                  dirX = -1;
               } else if ((dir & 8) != 0) {
                  if (!enhanced || (layout[hit - 1] & 10) == 10) {
                     ++ballX[ballIdx];
                  }

                  dirX = 1;
               }

               // When nextX, nextY lies inside the brick, the chosen faces are written to the ball
               // at once, even for the lastBrick.
               if (nextY >= brickTop && nextY < brickTop + 14 && nextX >= brickLeft && nextX < brickLeft + 28) {
                  if ((dir & 1) != 0) {
                     ballDirY[ballIdx] = -1;
                  } else if ((dir & 2) != 0) {
                     ballDirY[ballIdx] = 1;
                  }

                  if ((dir & 4) != 0) {
                     ballDirX[ballIdx] = -1;
                  } else if ((dir & 8) != 0) {
                     ballDirX[ballIdx] = 1;
                  }
               }

               if (hit != lastBrick[ballIdx]) {
                  if ((layout[hit - 1] & 10) == 10 || trailLength == 0) {
                     ballDirX[ballIdx] = dirX;
                     ballDirY[ballIdx] = dirY;
                  }

                  int soundId = breakBrick(hit - 1, brickLeft, brickTop, enhanced);
                  if (trailLength == 0 && ballIdx == 0) {
                     playSound(false, soundId);
                  }
               } else {
                  // For a brick already handled, the faces still steer the ball out, but nothing
                  // breaks.
                  if ((dir & 1) != 0) {
                     ballDirY[ballIdx] = -1;
                  }

                  if ((dir & 2) != 0) {
                     ballDirY[ballIdx] = 1;
                  }

                  if ((dir & 4) != 0) {
                     ballDirX[ballIdx] = -1;
                  }

                  if ((dir & 8) != 0) {
                     ballDirX[ballIdx] = 1;
                  }
               }

               return hit;
            } else {
               return -1;
            }
         }
      }
   }

   /**
    * Maps a point, clamped to the board, to its brick cell. Returns index + 1 when the cell holds
    * a brick, otherwise -(index + 1), and never 0. For example boardLeft + 60, boardTop + 30 is
    * column 2, row 2, index 22, giving 23 or -23. Cells below the 16 rows give indexes of 160 or
    * more and always a negative result.
    */
   private static int brickAt(int x, int y) {
      int nextX = Math.min(Math.max(x - boardLeft, 0), 279);
      int nextY = Math.min(Math.max(y - boardTop, 0), 363);
      int col = nextX / 28;
      int row;
      int idx;
      if ((idx = (row = nextY / 14) * 10 + col) >= 0 && idx < 160 && layout[idx] > 0) {
         return idx + 1;
      } else {
         return -(idx + 1);
      }
   }

   /**
    * Applies one hit to brick index, whose top-left corner is x, y. instant removes a multi-hit
    * brick at once. Updates score, lives and bricksLeft, and may drop a power-up.
    */
   private static int breakBrick(int index, int x, int y, boolean instant) {
      if (index >= 0 && index < 160 && layout[index] != 0) {
         // On a boss level the cells are never removed. Each hit scores 500 and uses up one of the
         // hits set by resetPaddle; the last one adds 5000 and starts the boss defeat, and a hit
         // on an idle boss starts its hit animation.
         if ((level + 1) % 11 == 0) {
            --bricksLeft;
            score += 500;
            if (bricksLeft < 1) {
               score += 5000;
               gameState = 65;
            } else if (bossSprite.frame == 0) {
               bossSprite.nextFrame();
            }
         } else {
            // Unbreakable bricks only start their shine animation, if it is not already running.
            if ((layout[index] & 10) == 10) {
               if ((brickState[index] & 32767) == 0) {
                  ++brickState[index];
                  brickState[index] |= 32768;
               }
            } else if ((layout[index] & 9) == 9) {
               int health;
               if ((health = layout[index] >>> 4 & 15) != 0 && !instant) {
                  if ((brickState[index] & 32767) == 0) {
                     ++brickState[index];
                     brickState[index] |= 32768;
                  }

                  --health;
                  layout[index] = health << 4 | 9;
                  score += 50;
               } else {
                  --bricksLeft;
                  layout[index] = -1;
               }
            } else {
               --bricksLeft;
               // An ordinary brick flagged with 64 drops a power-up when one of the three slots is
               // free, unless it was the last brick. The type is the next entry after the bricks,
               // replaced by a random 0 to 8 when it is 9 or more. spawnIndex advances even when
               // no slot was free.
               if (bricksLeft > 0 && (layout[index] & 64) != 0) {
                  int free;
                  for(free = 0; free < 3 && powerUps[free].frame != -1; ++free) {
                  }

                  if (free < 3) {
                     // power-up types are listed in the level data after the 160 bricks
                     int type;
                     for(type = layout[spawnIndex]; type >= 9; type = random.nextInt() % 5 + 4) {
                     }

                     for(int i = 0; i < powerUps[free].frameY.length; ++i) {
                        powerUps[free].frameY[i] = type * 16;
                     }

                     powerUps[free].setPosition(x, y);
                     powerUps[free].frame = 0;
                  }

                  ++spawnIndex;
               }

               // Ordinary bricks score (kind + 4) * 10, so kind 1 gives 50 and kind 8 gives 120.
               score += ((layout[index] & 15) + 4) * 10;
               layout[index] = -1;
            }

            // A life is added only when the score lands exactly on a multiple of 50000, for
            // example 49950 + 50.
            if (score != 0 && score % 50000 == 0 && lives < 6) {
               ++lives;
            }

            // Clearing the last counted brick opens the gate and starts the exit.
            if (bricksLeft < 1) {
               gateTimer = 0;
               gameState = 70;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Reads the saved level and the highest level as two bytes, in the order writeState writes
    * them. A read error leaves the previous values.
    */
   public static final void readState(DataInputStream dis) {
      try {
         savedLevel = dis.readByte();
         maxLevel = dis.readByte();
      } catch (Exception e) {
      }

   }

   /**
    * Writes the current level and the highest level reached, but writes 1 in place of the highest
    * level while the extra keys are unlocked.
    */
   public static final void writeState(DataOutputStream dos) {
      try {
         dos.writeByte(savedLevel);
         if (unlocked == 1) {
            dos.writeByte(1);
         } else {
            dos.writeByte(maxLevel);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Centers the board horizontally, and with the score panel above it vertically, then derives
    * the board edges, paddle start, paddle steps, boss position and gate position from that.
    */
   private static void layoutBoard() {
      pause();
      boardLeft = (screenWidth - 280) / 2;
      int infoReserve = 16 + scoreImage.getHeight();
      // 380 is the board height plus its 16-pixel frame. A 450-pixel screen and a 20-pixel score
      // image give hudY = (450 - 416) / 2 = 17.
      hudY = (screenHeight - (380 + infoReserve)) / 2;
      // A score image no wider than the board plus its two 16-pixel frame sides lines up with the
      // frame; a wider one is centered.
      if (scoreImage.getWidth() <= 312) {
         hudX = boardLeft - 16;
      } else {
         hudX = (screenWidth - scoreImage.getWidth()) / 2;
      }

      boardTop = hudY + infoReserve + borderColors.length;
      boardRight = boardLeft + 280;
      boardBottom = boardTop + 364;
      brickZoneBottom = boardTop + 224;
      // The 56-pixel paddle starts centered, 112 pixels in from the left, and 42 pixels above the
      // board bottom.
      paddleState[4] = 112 + boardLeft;
      paddleState[5] = boardBottom - 14 - 28;
      paddleBackup[4] = 140 + boardLeft;
      paddleBackup[5] = boardTop;
      // Steps scale with screen width and are at least 1.
      fastStep = screenWidth / 13;
      if (fastStep < 1) {
         fastStep = 1;
      }

      mediumStep = screenWidth / 25;
      if (mediumStep < 1) {
         mediumStep = 1;
      }

      slowStep = screenWidth / 50;
      if (slowStep < 1) {
         slowStep = 1;
      }

      // The 112-pixel boss is centered, with its bottom on the last brick row.
      bossSprite.setPosition(84 + boardLeft, brickZoneBottom - 168);

      for(int i = 0; i < 8; ++i) {
         ballPrevX[i] = ballX[i];
         ballPrevY[i] = ballY[i];
      }

      gate.setPosition(boardRight, boardTop + 300 + 24 - 14);
   }

   /**
    * Restores a 56 by 14 paddle at its start position, shuts the gate, clears power-ups, missiles,
    * extra balls, hands and effects, and places ball 0 on the paddle heading up and right with 50
    * frames before launch. It runs on every level load and after every lost paddle; on a boss
    * level it also resets the boss to twenty hits.
    */
   private static void resetPaddle(byte onlyPremium) {
      paddleState[6] = 56;
      paddleState[7] = 14;
      paddleBackup[6] = screenWidth;
      paddleBackup[7] = 0;
      paddleState[11] = 0;
      // The paddle is drawn as a 14-pixel left cap, a middle piece and a right cap at x + width -
      // 14.
      paddleLeft.frameX[0] = 0;
      paddleMid.frameX[0] = 14;
      paddleRight.frameX[0] = 98;
      paddleMid.width = 28;
      paddleMid.setFrames(elementImage, 14, 42, 28, 20, 1);
      paddleLeft.setPosition(paddleState[4], paddleState[5]);
      paddleMid.setPosition(paddleState[4] + 14, paddleState[5]);
      paddleRight.setPosition(paddleState[4] + paddleState[6] - 14, paddleState[5]);
      gateTimer = -1;
      ballsInPlay = 1;
      trailLength = 0;
      pendingEffect = 0;
      capOffset = 0;
      // The safety net flags are cleared only when onlyPremium is 0.
      if (onlyPremium == 0) {
         paddleState[10] = 0;
         paddleBackup[10] = 0;
      }

      for(int i = 0; i < 8; ++i) {
         balls[i].setFrames(elementImage, 220, 62, 18, 18, 1);
         balls[i].frame = -1;
      }

      balls[0].frame = 0;

      for(int i = 0; i < 3; ++i) {
         powerUps[i].frame = -1;
      }

      for(int i = 0; i < 2; ++i) {
         missiles[i].frame = -1;
      }

      for(int i = 0; i < 8; ++i) {
         moveCounter[i] = 100;
         ballSavedX[i] = -1;
         ballSavedY[i] = -1;
      }

      leftHand.frame = -1;
      rightHand.frame = -1;
      paddleState[2] = paddleState[0];
      paddleState[3] = paddleState[1];
      paddleState[8] = 0;
      paddleState[9] = 0;
      paddleBackup[2] = paddleBackup[0];
      paddleBackup[3] = paddleBackup[1];
      paddleBackup[8] = 0;
      paddleBackup[9] = 0;
      paddleState[0] = paddleState[4];
      paddleState[1] = paddleState[5];
      paddleBackup[0] = paddleBackup[4];
      paddleBackup[1] = paddleBackup[5];
      ballDirY[0] = -1;
      ballDirX[0] = 1;
      ballAngle[0] = 35;
      ballX[0] = paddleState[0] + 23;
      ballY[0] = paddleState[1] - 10;
      ballSpeed[0] = baseSpeed;
      ballCooldown[0] = 50;
      idleTime = System.currentTimeMillis();
      hintTime = System.currentTimeMillis();
      timer = 30;
      speedTick = 0;
      hitTop[0] = 0;
      hitSide[0] = 0;
      ballLost[0] = 0;
      lastBrick[0] = 0;
      if ((level + 1) % 11 == 0) {
         bricksLeft = 20;
      }

   }

   /**
    * Draws one frame and always returns true. From state 1000 on it shows the scrolling closing
    * text. Otherwise a partial paint erases only moving objects and redraws the score, while a
    * full one clears the screen and draws the background, score panel and best score; bricks or
    * boss, balls, power-ups, missiles, paddle, frame and gate follow.
    */
   public static boolean paint(Graphics g, boolean full) {
      if (gameState >= 1000) {
         Gfx.setColor(g, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);
         if (gameState == 1000) {
            messageBox.clear();

            int pageLines;
            // A screenful of empty lines before and after the text lets it scroll in from the
            // bottom and fully out at the top. A height of 320 with a 16-pixel font gives 21 lines
            // on each side.
            for(pageLines = -1; pageLines < screenHeight / Gfx.fontHeight(Main.font); ++pageLines) {
               messageBox.append("\n");
            }

            messageBox.append(Texts.get("c"));

            for(pageLines = -1; pageLines < screenHeight / Gfx.fontHeight(Main.font); ++pageLines) {
               messageBox.append("\n");
            }

            Gfx.layoutText(Main.textBox, screenWidth, screenHeight);
            gameState = 1001;
            Main.musicRequested = 1;
            stateTime = System.currentTimeMillis();
         }

         if (Main.musicRequested == 1) {
            Main.musicRequested = 0;
            Main.playSound(Main.musicId, 0);
         }

         messageBox.paint(g, true, false);
         // The text moves up one pixel per frame. After a full line height the box scrolls one
         // line and the offset resets, and reaching the end finishes the game.
         --endTextOffset;
         if (-endTextOffset == Gfx.fontHeight(Main.font)) {
            endTextOffset = 0;
            messageBox.scroll(1);
            if (messageBox.isAtEnd()) {
               endLevel();
               return true;
            }
         }

         messageBox.offset = endTextOffset;
         return true;
      } else {
         if (!full && fullRepaint != 1) {
            paintBrickArea(g);
            int yHUD = hudY + scoreImage.getHeight() + 3;
            g.setClip(0, yHUD, screenWidth, 10);
            Gfx.setColor(g, 0);
            Gfx.fillRect(g, hudX, yHUD, 80, 10);
            paintNumber(g, score, hudX, yHUD, 8);
         } else {
            Gfx.setColor(g, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);
            g.setClip(boardLeft, boardTop, 280, 364);
            drawClipped(g, background, 0, 0, (byte)0, (byte)0);
            g.setClip(0, 0, screenWidth, screenHeight);
            int yHUD = hudY + scoreImage.getHeight() + 3;
            Gfx.drawImage(g, scoreImage, hudX, hudY, 0);
            paintNumber(g, score, hudX, yHUD, 8);
            paintNumber(g, scores.getScore(1), -80 + hudX + scoreImage.getWidth(), yHUD, 8);
         }

         if ((level + 1) % 11 == 0) {
            if (gameState != 70) {
               paintBoss(g);
            }
         } else {
            paintBricks(g, full);
         }

         // In the paddle-loss states animatePaddleOut runs first. When it returns 1 a new paddle
         // is ready, and the next frame redraws everything.
         if (gameState != 90 && gameState != 99 || animatePaddleOut(g) != 1) {
            // State 50 plays the game-over sound once and then becomes 60.
            if (gameState == 50 || gameState == 60) {
               if (gameState != 60) {
                  playSound(false, soundIds[1]);
               }

               playing = 1;
               ballCooldown[0] = -50;
               gameState = 60;
            }

            if (full || fullRepaint == 1 || dirty == 1) {
               paintLives(g);
            }

            // Balls are hidden while no round runs and during game over, boss defeat, exit and
            // paddle loss.
            if (ballCooldown[0] != -50 && gameState != 60 && gameState != 70 && gameState != 65 && gameState != 90 && gameState != 99 && gameState != 50) {
               if (trailLength == 0) {
                  balls[0].setPosition(ballX[0], ballY[0]);
                  balls[0].paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
                  if (ballsInPlay > 1) {
                     for(int i = 1; i < 8; ++i) {
                        if (balls[i].frame >= 0) {
                           balls[i].setPosition(ballX[i], ballY[i]);
                           balls[i].paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
                        }
                     }
                  }
               } else if (ballX[0] != ballPrevX[0] || ballY[0] != ballPrevY[0]) {
                  // In trail mode each trail sprite takes the position of the one ahead of it, so
                  // ball 0's earlier positions form the trail. It grows by one per frame in which
                  // ball 0 moved, up to six.
                  for(int i = trailLength; i > 0; --i) {
                     if (balls[i].frame >= 0) {
                        balls[i].setPosition(balls[i - 1].x, balls[i - 1].y);
                        balls[i].paint(g);
                     }
                  }

                  if (trailLength < 6) {
                     ++trailLength;
                  }

                  balls[0].setPosition(ballX[0], ballY[0]);
                  balls[0].paint(g);
               }
            }

            // On a boss level the hands attack once ball 0 is moving. Otherwise power-ups,
            // missiles (14 pixels up per frame, freed above the board) and the safety net are
            // drawn.
            if ((level + 1) % 11 == 0 && lives >= 0 && ballCooldown[0] == 0 && gameState != 60 && gameState != 90 && gameState != 99 && gameState != 50 && gameState != 70 && gameState != 65) {
               paintHands(g);
            } else if (gameState != 60 && gameState != 90 && gameState != 99 && gameState != 50 && gameState != 70 && ballCooldown[0] != -50) {
               paintPowerUps(g);

               for(int i = 0; i < 2; ++i) {
                  if (missiles[i].frame >= 0) {
                     missiles[i].y -= 14;
                     missiles[i].paintClipped(g, boardLeft, boardTop, boardRight, paddleState[1]);
                     if (missiles[i].y + 7 < boardTop) {
                        missiles[i].frame = -2;
                     }
                  }
               }

               if (paddleState[10] == 1) {
                  safetyNet.paint(g);
                  safetyNet.nextFrame();
               }
            }

            paintPaddle(g, paddleState);
            if (full || fullRepaint == 1) {
               g.setClip(boardLeft - 16, boardTop - 16, 312, 380);

               // The frame is drawn as nested one-pixel rectangles, one per border color, growing
               // outward.
               for(int i = 1; i <= borderColors.length; ++i) {
                  Gfx.setColor(g, borderColors[i - 1]);
                  Gfx.drawRect(g, boardLeft - i, boardTop - i, 280 + i * 2, 364 + i + 1);
               }

               paintFrame(g);
               fullRepaint = 0;
            }

            if (gateTimer >= 0) {
               paintGate(g);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            Gfx.setColor(g, 0);
            Gfx.fillRect(g, 0, boardBottom, screenWidth, screenHeight - boardBottom);
            if (gameState != 60 && gameState != 50) {
               // Before a round starts, the prompt and the level number are shown; on game over,
               // the prompt and the game-over text.
               if (ballCooldown[0] == -50) {
                  int cx = (boardRight - boardLeft) / 2 + boardLeft;
                  Gfx.drawString(g, Texts.get("gpk"), cx, brickZoneBottom, 5);
                  if (lives >= 0) {
                     Gfx.drawString(g, (new StringBuffer()).append(Texts.get("gle")).append(" ").append(level + 1).toString(), cx, brickZoneBottom + 14 + Gfx.fontHeight(Main.font) + 3, 5);
                  }
               }
            } else {
               int cx = (boardRight - boardLeft) / 2 + boardLeft;
               Gfx.drawString(g, Texts.get("gpk"), cx, brickZoneBottom, 5);
               Gfx.drawString(g, Texts.get("gov"), cx, brickZoneBottom + 14 + Gfx.fontHeight(Main.font) + 3, 5);
               fullRepaint = 1;
            }

            return true;
         }

         fullRepaint = 1;
         return true;
      }
   }

   /**
    * Draws each brick whose redraw bit is set, or every brick on a full paint. It erases the cells
    * of broken bricks by drawing background over them and sets those cells to 0. Kinds 1 to 8 use
    * image row 0; higher kinds use row 14 when (kind & 9) == 9 and row 28 otherwise.
    */
   private static void paintBricks(Graphics g, boolean full) {
      int cx = 0;
      int cy = -14;
      int j;

      for(int i = 0; i < 160; ++i) {
         if (i % 10 == 0) {
            cx = 0;
            cy += 14;
         }

         int frameY;
         if (layout[i] > 0 && (brickState[i] >= 32768 || full || fullRepaint == 1)) {
            brickState[i] &= 32767;
            brickSprite.setPosition(cx + boardLeft, cy + boardTop);
            brickSprite.frame = brickState[i];
            if ((layout[i] & 15) <= 8) {
               frameY = 0;
            } else {
               // Higher kinds keep animating, one frame per paint, with the redraw bit set. Frame
               // 7 becomes 8 % 8 = 0, so the next paint draws frame 0 and stops.
               if (brickState[i] != 0) {
                  ++brickState[i];
                  brickState[i] %= 8;
                  brickState[i] |= 32768;
               }

               if ((layout[i] & 9) == 9) {
                  frameY = 14;
               } else {
                  frameY = 28;
               }
            }

            if (brickSprite.frameY[0] != frameY) {
               for(j = 0; j < 8; ++j) {
                  brickSprite.frameY[j] = frameY;
               }
            }

            brickSprite.paint(g);
         } else if (layout[i] < 0) {
            brickState[i] &= 32767;
            layout[i] = 0;
            g.setClip(cx + boardLeft, cy + boardTop, 28, 14);
            drawClipped(g, background, 0, 0, (byte)0, (byte)0);
         }

         cx += 28;
      }

   }

   /**
    * Moves each falling power-up down 4 pixels per frame and applies it when it reaches the
    * paddle. A caught capsule is moved to the board bottom, which frees it below.
    */
   private static void paintPowerUps(Graphics g) {
      for(int i = 0; i < 3; ++i) {
         if (powerUps[i].frame >= 0 && gameState != 50) {
            powerUps[i].y += 4;
            powerUps[i].paint(g);
            // Catching scores 1000 and first cancels conflicting effects: a widened paddle shrinks
            // unless this is another widen, missile mode reverts unless this is missiles again,
            // hold mode ends, the trail ends unless this is the trail, and extra balls go unless
            // this is multi-ball.
            if (powerUps[i].y + 16 >= paddleState[1] && powerUps[i].y < paddleState[1] + paddleState[7] && paddleState[0] + paddleState[6] >= powerUps[i].x && paddleState[0] < powerUps[i].x + 28) {
               score += 1000;
               if (score % 50000 == 0 && lives < 6) {
                  ++lives;
               }

               g.setClip(powerUps[i].x, powerUps[i].y, 28, 16);
               drawClipped(g, background, 0, 0, (byte)0, (byte)0);
               // The type is recovered from the image row, which was set to type * 16 when the
               // capsule dropped.
               int pupType = powerUps[i].frameY[0] / 16;
               powerUps[i].y = boardBottom;
               if (paddleState[6] > 56 && pupType != 3) {
                  gameState = 500;
               }

               if (Math.abs(paddleState[11]) == 4 && pupType != 4) {
                  gameState = 200;
                  paddleState[11] = 0;
               }

               paddleState[11] = 0;
               capOffset = 0;
               if (trailLength > 0 && pupType != 5) {
                  for(int j = 0; j < 8; ++j) {
                     balls[j].setFrames(elementImage, 220, 62, 18, 18, 1);
                     balls[j].frame = -2;
                  }

                  balls[0].frame = 0;
                  trailLength = 0;
               }

               if (pupType != 2) {
                  for(int j = 1; j < 8; ++j) {
                     if (balls[j].frame > -1) {
                        balls[j].frame = -2;
                     }
                  }
               }

               if (pupType > 1 || pupType < 6) {
                  for(int j = 0; j < 8; ++j) {
                     ballCooldown[j] = 0;
                  }
               }

               // Types: 0 opens the gate, 1 holds balls, 2 adds balls (applied later by
               // paintBrickArea), 3 widens to 84 and then 112, 4 fires missiles, 5 starts the
               // trail, 6 adds a life up to 6, 7 sets every ball to speed 20, 8 raises the safety
               // net.
               switch(pupType) {
               case 0:
                  gateTimer = 0;
                  break;
               case 1:
                  paddleState[11] = 1;
                  break;
               case 2:
                  pendingEffect = 2;
                  break;
               case 3:
                  if (paddleState[6] < 84) {
                     gameState = 300;
                  } else if (paddleState[6] < 112) {
                     gameState = 400;
                  }
                  break;
               case 4:
                  paddleState[11] = 4;
                  gameState = 100;
                  break;
               case 5:
                  trailLength = 1;
                  pendingEffect = 5;
                  break;
               case 6:
                  if (lives < 6) {
                     ++lives;
                  }
                  break;
               case 7:
                  for(int j = 0; j < 8; ++j) {
                     ballSpeed[j] = 20;
                  }

                  speedTick = 0;
                  break;
               case 8:
                  paddleState[10] = 1;
               }
            }

            if (powerUps[i].y >= boardBottom - 12 - 2) {
               dirty = 1;
            }

            if (powerUps[i].y >= boardBottom) {
               powerUps[i].frame = -1;
            } else {
               powerUps[i].nextFrame();
            }
         }
      }

   }

   /**
    * Draws the paddle from three sprites and runs its shape changes one step per frame. With no
    * round running it plays the appearance animation every 100 ms, then draws the normal paddle
    * and moves to state 20; during play, states 100 to 500 reshape it.
    */
   private static void paintPaddle(Graphics g, int[] state) {
      if (ballCooldown[0] == -50) {
         if (lives >= 0) {
            if (playing == 0 && System.currentTimeMillis() - stateTime > 100L) {
               stateTime = System.currentTimeMillis();
               paddleMid.paint(g);
               paddleMid.nextFrame();
               if (paddleMid.frame == 0) {
                  playing = 1;
               }
            }

            if (playing == 1 && System.currentTimeMillis() - stateTime > 100L) {
               paddleMid.setFrames(elementImage, 14, 42, 28, 20, 1);
               paddleMid.setPosition(state[4] + 14, state[5]);
               paddleMid.paint(g);
               paddleLeft.paint(g);
               paddleRight.paint(g);
               if (gameState != 50) {
                  gameState = 20;
               }
            }
         }
      } else if (gameState != 90 && lives >= 0) {
         // Missile mode: shrink to 56 in 4-pixel steps, keeping the center with x + 2, draw the
         // caps in to 14 pixels, switch to the missile frames, draw the caps back out, then return
         // to play.
         if (gameState == 100) {
            if (state[6] > 56) {
               paddleMid.width -= 4;
               state[6] -= 4;
               state[0] += 2;
            } else if (paddleLeft.frameX[0] == 0 && capOffset < 14) {
               ++capOffset;
            } else if (capOffset > 0) {
               paddleLeft.frameX[0] = 166;
               paddleMid.frameX[0] = 180;
               paddleRight.frameX[0] = 208;
               --capOffset;
            } else {
               gameState = 40;
            }
         }

         if (gameState == 200) {
            if (paddleLeft.frameX[0] == 166 && capOffset < 14) {
               ++capOffset;
            } else if (capOffset > 0) {
               paddleLeft.frameX[0] = 0;
               paddleMid.frameX[0] = 14;
               paddleRight.frameX[0] = 98;
               --capOffset;
            } else {
               gameState = 40;
            }
         } else if (gameState == 300) {
            if (paddleLeft.frameX[0] == 166 && capOffset < 14) {
               ++capOffset;
            } else if (capOffset > 0) {
               paddleLeft.frameX[0] = 0;
               paddleMid.frameX[0] = 14;
               paddleRight.frameX[0] = 98;
               --capOffset;
            } else if (state[6] < 84) {
               playSound(false, soundIds[2]);
               paddleMid.width += 2;
               state[6] += 2;
               --state[0];
            } else {
               gameState = 40;
            }
         } else if (gameState == 400) {
            if (state[6] < 112) {
               playSound(false, soundIds[2]);
               paddleMid.width += 2;
               state[6] += 2;
               --state[0];
            } else {
               gameState = 40;
            }
         } else if (gameState == 500) {
            if (state[6] > 56) {
               paddleMid.width -= 2;
               state[6] -= 2;
               ++state[0];
            } else {
               gameState = 40;
            }
         }

         // The paddle is kept inside the board, except while leaving through the gate, where it is
         // clipped at the right edge instead.
         if (gameState == 70 || state[0] + state[6] <= boardRight) {
            if (state[0] < boardLeft) {
               state[0] = boardLeft;
            }
         } else {
            state[0] -= state[0] + state[6] - boardRight;
         }

         paddleLeft.setPosition(state[0] + capOffset, state[1]);
         paddleMid.setPosition(state[0] + 14, state[1]);
         paddleRight.setPosition(state[0] + state[6] - 14 - capOffset, state[1]);
         paddleRight.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
         if (gameState == 70) {
            paddleLeft.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
            paddleMid.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
         } else {
            paddleLeft.paint(g);
            paddleMid.paint(g);
         }

      }
   }

   /**
    * Runs the paddle loss one step per frame: shrink to 56, undo the missile caps, then play the
    * six-frame explosion every 100 ms. When the explosion ends, a life is taken. Returns 1 if a
    * new paddle was set up and 0 otherwise, with state 50 when no lives remain.
    */
   private static byte animatePaddleOut(Graphics g) {
      if (paddleState[6] > 56) {
         gameState = 99;
         paddleMid.width -= 4;
         paddleState[6] -= 4;
         paddleState[0] += 2;
      } else if (paddleLeft.frameX[0] == 166 && capOffset < 14) {
         gameState = 99;
         ++capOffset;
      } else if (capOffset > 0) {
         paddleLeft.frameX[0] = 0;
         paddleMid.frameX[0] = 14;
         paddleRight.frameX[0] = 98;
         --capOffset;
      } else if (paddleMid.frameY[0] != 96) {
         playSound(true, soundIds[3]);
         gameState = 90;
         paddleMid.setFrames(elementImage, 0, 96, 78, 44, 6);
         paddleMid.setPosition(paddleState[0] - 10, paddleState[1] - 16);
         // A stateTime of 0 makes the first explosion frame draw at once.
         stateTime = 0L;
      }

      if (gameState == 90 && playing == 0 && System.currentTimeMillis() - stateTime > 100L) {
         stateTime = System.currentTimeMillis();
         int drawLeft = Math.max(boardLeft, paddleMid.x);
         g.setClip(drawLeft, paddleMid.y, Math.min(boardRight - drawLeft, paddleMid.x + 78 - drawLeft), boardBottom - paddleMid.y);
         drawClipped(g, background, 0, 0, (byte)0, (byte)0);
         dirty = 1;
         paddleMid.paint(g);
         paddleMid.nextFrame();
         if (paddleMid.frame == 0) {
            playing = 1;
            ballCooldown[0] = -50;
            fullRepaint = 1;
            gameState = 40;
         }
      }

      if (playing == 1) {
         --lives;
         if (lives >= 0) {
            resetPaddle((byte)0);
            return 1;
         }

         gameState = 50;
         ballCooldown[0] = -50;
      }

      return 0;
   }

   /**
    * Fills every free ball slot with a copy of ball 0 and spreads their angle indexes around it in
    * steps of 7. With angle 35, the first copy gets 35 - 7 = 28 and the second 35 + 7 = 42.
    */
   private static void spawnBalls() {
      int cur = 1;
      pendingEffect = 0;

      for(int i = 1; i < 8; ++i) {
         while(cur < 8 && balls[cur].frame != -1) {
            ++cur;
         }

         if (cur < 8) {
            moveCounter[cur] += moveDelay[cur];
            ++ballsInPlay;
            ballX[cur] = ballX[0];
            ballY[cur] = ballY[0];
            ballPrevX[cur] = ballPrevX[0];
            ballPrevY[cur] = ballPrevY[0];
            ballSpeed[cur] = ballSpeed[0];
            ballSavedX[cur] = ballSavedX[0];
            ballSavedY[cur] = ballSavedY[0];
            balls[cur].frame = 0;
            ballLost[cur] = 0;
            hitSide[cur] = 0;
            hitTop[cur] = 0;
            lastBrick[cur] = 0;
            ballDirY[cur] = ballDirY[0];
            ballDirX[cur] = ballDirX[0];
            if (ballAngle[0] >= 80 - i * 7) {
               ballAngle[cur] = ballAngle[0] - i * 7;
            } else if (ballAngle[0] <= i * 7) {
               ballAngle[cur] = ballAngle[0] + i * 7;
            } else {
               ballAngle[cur] = ballAngle[0] + (i * 2 - 3) * 7;
            }
         }
      }

   }

   /**
    * Erases the hands' old area, then either draws the boss, running its hit animation until frame
    * 0, or after defeat clips it into a shrinking box.
    */
   private static void paintBoss(Graphics g) {
      if (leftHand.frame >= 0 && leftHand.y < boardBottom) {
         int drawLeft = Math.max(boardLeft, leftHand.x);
         g.setClip(drawLeft, leftHand.y, Math.min(boardRight - drawLeft, rightHand.x + 56 - drawLeft), Math.min(boardBottom - leftHand.y, 56));
         drawClipped(g, background, 0, 0, (byte)0, (byte)0);
         dirty = 1;
      }

      if (gameState == 65) {
         // The clip box is the boss rectangle widened by dropCounter on each side. Below 0 it
         // shrinks, and once dropCounter reaches -57 the box width 112 + 2 * dropCounter is gone
         // and the gate opens.
         if (56 + dropCounter < 0) {
            gateTimer = 0;
            gameState = 70;
            return;
         }

         g.setClip(bossSprite.x, bossSprite.y, 112, 168);
         drawClipped(g, background, 0, 0, (byte)0, (byte)0);
         if (bossSprite.frame >= 0) {
            bossSprite.nextFrame();
         }

         bossSprite.paintClipped(g, bossSprite.x - dropCounter, bossSprite.y - dropCounter, bossSprite.x + 112 + dropCounter, bossSprite.y + 168 + dropCounter);
         --dropCounter;
      } else {
         bossSprite.paint(g);
         if (bossSprite.frame != 0) {
            bossSprite.nextFrame();
         }
      }

   }

   /**
    * Runs the boss attack: a countdown, a color flash on the boss, then two hands dropping 13
    * pixels per step in a lane chosen from the paddle position. A hand reaching the paddle costs a
    * life.
    */
   private static void paintHands(Graphics g) {
      if (leftHand.frame < 0) {
         if (timer == 0) {
            playSound(false, soundIds[5]);
            leftHand.setPosition(bossSprite.x, bossSprite.y + 34);
            rightHand.setPosition(bossSprite.x + 56, bossSprite.y + 34);
            int i;
            if (paddleState[0] < bossSprite.x) {
               i = 0 - 14;
            } else if (paddleState[0] + paddleState[6] > bossSprite.x + 112) {
               i = 0 + 14;
            } else {
               i = 0;
            }

            // Picks one of five lanes from the paddle center, shifted 14 pixels when the paddle is
            // beyond the boss's edge. A center at boardLeft + 140 gives 140 * 5 / 280 = 2.
            leftHand.frame = (paddleState[6] / 2 + paddleState[0] - boardLeft + i) * 5 / 280;
            rightHand.frame = leftHand.frame;
            handStep = 1;
         } else if (timer <= flashColors.length) {
            Gfx.setColor(g, flashColors[flashIndex++]);
            flashIndex %= flashColors.length;
            g.setClip(bossSprite.x, bossSprite.y, 112, 168);
            Gfx.fillRect(g, bossSprite.x + 30, bossSprite.y + 34, 12, 12);
            Gfx.fillRect(g, bossSprite.x + 112 - 30 - 12, bossSprite.y + 34, 12, 12);
            --timer;
         } else {
            --timer;
         }
      } else {
         // Both hands drop handStep * 13 pixels. The left hand drifts by its lane's entry, and the
         // right hand by the negated mirror entry: lane 0 at step 3 gives -11 * 3 * 13 / 33 = -13.
         leftHand.setPosition(handSwayX[leftHand.frame] * handStep * 13 / 33 + bossSprite.x, handStep * 13 + bossSprite.y + 34);
         rightHand.setPosition(handSwayX[5 - leftHand.frame - 1] * -1 * handStep * 13 / 33 + bossSprite.x + 56, leftHand.y);
      }

      if (leftHand.frame > -1 && leftHand.y >= boardBottom) {
         leftHand.frame = -1;
         rightHand.frame = -1;
         dirty = 1;
         // The next attack comes after 6 to 64 frames, because random.nextInt() % 30 lies in
         // -29..29 and five flash colors are added.
         timer = random.nextInt() % 30 + 30 + flashColors.length;
      } else {
         ++handStep;
      }

      if (leftHand.frame >= 0 && leftHand.y + 56 >= paddleState[1] && leftHand.y < paddleState[1] + paddleState[7]) {
         boolean hit = false;
         // The left hand tests offsets 2 to 6 and the right hand offsets 0 to 4, so the two hands
         // check different points of their images.
         int hx = leftHand.x + bossHitX[leftHand.frame + 2];
         if (hx >= paddleState[0] && hx <= paddleState[0] + paddleState[6]) {
            hit = true;
         } else {
            hx = rightHand.x + bossHitX[rightHand.frame];
            if (hx >= paddleState[0] && hx <= paddleState[0] + paddleState[6]) {
               hit = true;
            }
         }

         if (hit) {
            timer = 30;
            playing = 0;
            gameState = 90;
            leftHand.frame = -1;
         }
      }

      if (leftHand.frame >= 0) {
         leftHand.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
         rightHand.paintClipped(g, boardLeft, boardTop, boardRight, boardBottom);
      }

   }

   /**
    * Draws one 28 by 12 icon per life along the bottom strip by clipping part of elementImage,
    * then clears dirty.
    */
   private static void paintLives(Graphics g) {
      for(int i = 0; i < lives; ++i) {
         g.setClip(boardLeft + 28 * i, boardBottom - 12 - 2, 28, 12);
         Gfx.drawImage(g, elementImage, boardLeft + 28 * i - 40, boardBottom - 12 - 2 - 62, 0);
      }

      dirty = 0;
   }

   /**
    * Draws the frame ornaments by clipping parts of elementImage at the board's top, sides and
    * gate opening, then the gate.
    */
   private static void paintFrame(Graphics g) {
      g.setClip(boardLeft + 34, boardTop - 16, 50, 16);
      Gfx.drawImage(g, elementImage, boardLeft + 34 - 192, boardTop - 16 - 80, 0);
      g.setClip(boardRight - 34 - 50, boardTop - 16, 50, 16);
      Gfx.drawImage(g, elementImage, boardRight - 34 - 50 - 192, boardTop - 16 - 80, 0);
      g.setClip(boardLeft - 16, boardTop + 40, 16, 50);
      Gfx.drawImage(g, elementImage, boardLeft - 16 - 228, boardTop + 40 - 0, 0);
      g.setClip(boardLeft - 16, boardTop + 140, 16, 50);
      Gfx.drawImage(g, elementImage, boardLeft - 16 - 228, boardTop + 140 - 0, 0);
      g.setClip(boardRight, boardTop + 40, 16, 50);
      Gfx.drawImage(g, elementImage, boardRight - 228, boardTop + 40 - 0, 0);
      g.setClip(boardRight, boardTop + 140, 16, 50);
      Gfx.drawImage(g, elementImage, boardRight - 228, boardTop + 140 - 0, 0);
      g.setClip(boardLeft - 16, boardTop + 300, 16, 50);
      Gfx.drawImage(g, elementImage, boardLeft - 16 - 228, boardTop + 300 - 0, 0);
      paintGate(g);
   }

   /**
    * While gateTimer is 0 or more, the gate animates and its two 24-pixel halves slide apart one
    * pixel per frame, up to 14. At -1 the shut piece is drawn.
    */
   private static void paintGate(Graphics g) {
      if (gateTimer >= 0) {
         gate.paint(g);
         gate.nextFrame();
         if (gateTimer < 14) {
            ++gateTimer;
         }

         g.setClip(boardRight, boardTop + 300 - gateTimer, 16, 24);
         Gfx.drawImage(g, elementImage, boardRight - 228, boardTop + 300 - gateTimer - 0, 0);
         g.setClip(boardRight, boardTop + 300 + 50 - 24 + gateTimer, 16, 24);
         Gfx.drawImage(g, elementImage, boardRight - 228, boardTop + 300 + gateTimer - 0, 0);
      } else {
         g.setClip(boardRight, boardTop + 300, 16, 50);
         Gfx.drawImage(g, elementImage, boardRight - 228, boardTop + 300 - 0, 0);
      }

   }

   /**
    * Draws number right-aligned with leading zeros, as exactly digits characters, ones first,
    * moving left 10 pixels each; higher digits are not drawn. 1234 with 8 digits shows 00001234.
    */
   private static void paintNumber(Graphics g, int number, int x, int y, int digits) {
      if (number < 0) {
         number = 0;
      }

      if (digits > 0) {
         --digits;
      }

      x += digits * 10;
      int i = 1;

      while(digits >= 0) {
         digitSprite.frame = number / i % 10;
         digitSprite.setPosition(x, y);
         digitSprite.paint(g);
         x -= 10;
         --digits;
         i *= 10;
      }

   }

   /**
    * Erases the old images of balls, power-ups, missiles and the paddle row by drawing background
    * over them, and flags bricks touched by the erased ball and power-up areas for redraw. A
    * pending multi-ball or trail effect is applied between the erasing steps.
    */
   private static void paintBrickArea(Graphics g) {
      if (ballCooldown[0] != -50) {
         int j;

         for(j = 0; j < 8; ++j) {
            if (balls[j].frame != -1) {
               int dw;
               if (trailLength > 1) {
                  dw = 10;
               } else if (balls[j].x + 18 < boardRight) {
                  dw = 18;
               } else {
                  dw = boardRight - balls[j].x;
               }

               g.setClip(Math.max(boardLeft, balls[j].x), balls[j].y, dw, Math.min(boardBottom - balls[j].y, 18));
               drawClipped(g, background, 0, 0, (byte)0, (byte)0);
               // A sprite freed with -2 becomes -1 only after its old image has been erased here.
               balls[j].frame = Math.max(balls[j].frame, -1);
               int idx;
               if ((idx = brickAt(balls[j].x, balls[j].y + 18)) > 0) {
                  brickState[idx - 1] |= 32768;
               }

               if ((idx = brickAt(balls[j].x + 18, balls[j].y)) > 0) {
                  brickState[idx - 1] |= 32768;
               }

               if ((idx = brickAt(balls[j].x + 18, balls[j].y + 18)) > 0) {
                  brickState[idx - 1] |= 32768;
               }
            }
         }

         if (pendingEffect == 2) {
            spawnBalls();
         } else if (pendingEffect == 5) {
            for(int i = 0; i < 7; ++i) {
               // Trail sprites 0 to 6 use 10-pixel images at x offsets 0, 10, 10, 20, 20, 30 and
               // 30.
               balls[i].setFrames(elementImage, 0 + (i + 1) / 2 * 10, 62, 10, 10, 1);
               ballSpeed[i] = ballSpeed[0];
            }

            pendingEffect = 0;
         }

         for(j = 0; j < 3; ++j) {
            if (powerUps[j].frame != -1) {
               g.setClip(powerUps[j].x, powerUps[j].y, 28, 16);
               drawClipped(g, background, 0, 0, (byte)0, (byte)0);
               int idx;
               if ((idx = brickAt(powerUps[j].x, powerUps[j].y)) > 0) {
                  brickState[idx - 1] |= 32768;
               }
            }
         }

         for(j = 0; j < 2; ++j) {
            if (missiles[j].frame != -1 && gameState != 50) {
               int top;
               int h;
               if (missiles[j].y > boardTop) {
                  top = missiles[j].y;
                  h = 14;
               } else {
                  top = boardTop;
                  h = 14 + missiles[j].y - boardTop;
               }

               if (top <= paddleState[1]) {
                  g.setClip(missiles[j].x, top, 28, h);
                  drawClipped(g, background, 0, 0, (byte)0, (byte)0);
               }

               missiles[j].frame = Math.max(missiles[j].frame, -1);
            }
         }

         if (gameState != 90 || paddleMid.frame == 0) {
            g.setClip(boardLeft, paddleState[1], 280, 20);
            drawClipped(g, background, 0, 0, (byte)0, (byte)0);
         }

      }
   }

   /**
    * Repaints the rectangle at x1, y1 of size x2 by y2 during play: a black fill, then the board
    * background, the frame rectangles where they overlap, the paddle and the gate.
    */
   public static void paintArea(Graphics g, int x1, int y1, int x2, int y2) {
      if (gameState < 1000) {
         g.setClip(x1, y1, x2, y2);
         Gfx.setColor(g, 0);
         Gfx.fillRect(g, x1, y1, x2, y2);
         g.setClip(x1, y1, boardRight - x1, boardBottom - y1);
         drawClipped(g, background, 0, 0, (byte)0, (byte)0);
         if (boardLeft + borderColors.length + 280 >= x1 && boardTop + borderColors.length + 364 + 1 > y1) {
            g.setClip(x1, y1, x2, boardBottom - y1);

            for(int i = 1; i <= borderColors.length; ++i) {
               Gfx.setColor(g, borderColors[i - 1]);
               Gfx.drawRect(g, boardLeft - i, boardTop - i, 280 + i * 2, 364 + i + 1);
            }
         }

         if (paddleState[0] + paddleState[6] >= x1) {
            paintPaddle(g, paddleState);
         }

         paintGate(g);
      }
   }

   /**
    * For menu 100, the level menu, loads the boss image shown there and puts the text keyed msr in
    * a box along the bottom.
    */
   public static int onMenu(int menu) {
      if (menu == 100) {
         bossImage = Gfx.loadImage("/doh");
         Main.textBox.clear();
         Main.textBox.append(Texts.get("msr"));
         Main.textBox.setBounds(0, screenHeight - 2 - 40, screenWidth, screenHeight - 2, 0);
         return 100;
      } else {
         return menu;
      }
   }

   /**
    * In the level menu, left and right step levelSelect within 0 to maxLevel. Fire drops the boss
    * image, sets Main's next action to 2 and returns 1; other input returns -1.
    */
   public static int onSelect(int action, int menu) {
      if (menu == 100) {
         if (Keys.isRight(action) && levelSelect < maxLevel) {
            ++levelSelect;
         } else if (Keys.isLeft(action) && levelSelect > 0) {
            --levelSelect;
         } else if (Keys.isFire(action)) {
            bossImage = null;
            Main.textBox.clear();
            Main.nextAction = 2;
            return 1;
         }
      }

      return -1;
   }

   /**
    * Clears the screen, draws the logo and menu panel and, for the level menu, the selected level
    * number and the boss image centered. Always returns false.
    */
   public static boolean paintMenu(Graphics g, int menu) {
      Gfx.setColor(g, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
      Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);
      if (Main.logo != null) {
         Main.logoX = (screenWidth - Main.logo.getWidth()) / 2;
         Main.logoY = (screenHeight - Main.logo.getHeight()) / 2;
         Gfx.drawImage(g, Main.logo, Main.logoX, Main.logoY, 0);
      }

      Main.drawPanel(g, 0, 3, 0, 0, Main.menuPanel, 0, 0, 0, 0, null, 0, 0);
      if (menu == 100) {
         int vx = (screenWidth - 112) / 2;
         int vy = (screenHeight - 168) / 2;
         Gfx.drawString(g, "<   >", 0, vy + 194, 1);
         Gfx.drawString(g, (new StringBuffer()).append("").append(levelSelect + 1).toString(), 0, vy + 194, 1);
         Main.textBox.paint(g, true, false);
         g.setClip(vx, vy, 112, 168);
         Gfx.drawImage(g, bossImage, vx, vy, 0);
         return false;
      } else {
         return false;
      }
   }

   public static String getLabel(int action) {
      return action == 100 ? Texts.get("gle") : "G";
   }

   public static int clear(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      return 0;
   }

   // draws the image limited to the intersection of the current clip and the board
   private static void drawClipped(Graphics g, Image image, int cx, int cy, byte cw, byte ch) {
      // Trims the clip to the board; a clip starting 5 pixels left of boardLeft, for example,
      // loses 5 pixels of width.
      int rx = g.getClipX();
      int ry = g.getClipY();
      int rw = g.getClipWidth();
      int rh = g.getClipHeight();
      if (ry <= boardBottom && rx <= boardRight) {
         if (rx < boardLeft) {
            rw -= boardLeft - rx;
            rx = boardLeft;
         }

         if (ry < boardTop) {
            rh -= boardTop - ry;
            ry = boardTop;
         }

         if (rx + rw > boardRight) {
            rw = boardRight - rx;
         }

         if (ry + rh > boardBottom) {
            rh = boardBottom - ry;
         }

         if (rw != 0 && rh != 0) {
            g.setClip(rx, ry, rw, rh);
            Main.drawImage(g, image, cx, cy, cw, ch);
         }
      }
   }

   /**
    * Loads the images and data tables and builds every sprite. startLevel calls it once, before
    * loadLevel, which needs layout, brickState and the sprites, and before layoutBoard, which uses
    * scoreImage and borderColors.
    */
   private static void loadResources() {
      ballLost = new byte[8];
      borderColors = new int[]{526344, 526344, 6842472, 6842472, 3684408, 3684408, 5263440, 5263440, 8947848, 8947848, 14737632, 14737632, 11579568, 11579568, 0, 0};
      flashColors = new int[]{1859589, 1936903, 1752073, 1761547, 6938976};
      background = Gfx.loadImage("/bg1");
      elementImage = Gfx.loadImage("/el");
      scoreImage = Gfx.loadImage("/sc");
      digitImage = Gfx.loadImage("/dg");
      balls = new Sprite[8];

      int i;
      for(i = 0; i < 8; ++i) {
         balls[i] = new Sprite(1);
         balls[i].setFrames(elementImage, 220, 62, 18, 18, 1);
         balls[i].x = screenWidth;
         balls[i].y = screenHeight;
         ballLost[i] = 0;
      }

      powerUps = new Sprite[3];

      for(i = 0; i < 3; ++i) {
         powerUps[i] = new Sprite(8);
      }

      gradientX = Gfx.loadBytes("/gradientsX.dat");
      gradientY = Gfx.loadBytes("/gradientsY.dat");
      layout = new int[337];
      brickSprite = new Sprite(8);
      brickSprite.setFrames(elementImage, 0, 0, 28, 14, 8);
      brickState = new int[160];
      gate = new Sprite(3);
      gate.setFrames(elementImage, 118, 42, 16, 30, 3);
      missiles = new Sprite[2];

      for(i = 0; i < 2; ++i) {
         missiles[i] = new Sprite(1);
         missiles[i].setFrames(elementImage, 192, 62, 28, 14, 1);
      }

      safetyNet = new Sprite(4);
      digitSprite = new Sprite(10);
      digitSprite.setFrames(digitImage, 0, 0, 10, 10, 10);
      bossSprite = new Sprite(8);
      leftHand = new Sprite(5);
      rightHand = new Sprite(5);
      bossHitX = new int[]{2, 4, 16, 26, 36, 46, 52};
      handSwayX = new int[]{-11, -4, 3, 9, 16};
      hitSide = new byte[8];
      hitTop = new byte[8];
      lastBrick = new int[8];
      moveDelay = new int[8];
      moveCounter = new int[8];
      paddleLeft = new Sprite(10);
      paddleLeft.setFrames(elementImage, 0, 42, 14, 20, 1);
      paddleRight = new Sprite(10);
      paddleRight.setFrames(elementImage, 98, 42, 20, 20, 1);
      paddleMid = new Sprite(10);
   }

   /**
    * Reads the current level's 337 bytes from the level resource, after skipping level * 337
    * bytes, and turns each byte into a signed value, so 200 becomes -56. Returns null when the
    * resource cannot be opened.
    */
   private static int[] readLayout() {
      int[] data = new int[337];
      InputStream is = null;
      if ((is = Gfx.openResource("/wall.bin")) == null) {
         return null;
      } else {
         try {
            if (level > 0) {
               is.skip(level * 337);
            }

            for(int i = 0; i < 337; ++i) {
               int b0;
               if ((b0 = is.read()) < 128) {
                  data[i] = b0;
               } else {
                  data[i] = -(256 - b0);
               }
            }

            is.close();
         } catch (Exception e) {
         }

         System.gc();
         return data;
      }
   }

   /**
    * Creates the sound table once; later calls keep the loaded handles.
    */
   private static void loadSounds() {
      if (soundIds == null) {
         soundIds = new int[13];

         for(int i = 0; i < 13; ++i) {
            soundIds[i] = -1;
         }

         soundIds[0] = player.load("/s12.mid");
         soundIds[1] = player.load("/s13.mid");
         soundIds[12] = player.load("/s14.mid");
      }

   }

   /**
    * Plays sound id through Main and records it. Negative ids are ignored. Otherwise the method
    * returns early within 500 ms of the last sound unless every test in the bracketed group fails,
    * and it always skips a repeat of the current sound within that time.
    */
   private static void playSound(boolean force, int id) {
      boolean idle = System.currentTimeMillis() - soundTime > 500L;
      if (currentSound == id && !idle || (id != soundIds[4] || id != soundIds[3] || !force || id != soundIds[2] || id != soundIds[1]) && !idle || id < 0) {
         return;
      }

      Main.playSound(id, 1);
      currentSound = id;
      soundTime = System.currentTimeMillis();
   }
}
