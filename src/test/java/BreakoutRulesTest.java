/*
 * Reaches BreakoutGame's private static fields and methods by reflection through Emulator to check
 * brick scoring and hits, capsules and the laser, paddle and brick bounces, boss levels and cheat
 * key sequences. heldGame runs before each test: it starts play once per JVM, then resets level,
 * state, score and brick count and installs a fresh 337-entry layout that each test fills by
 * index. The small helpers wrap Emulator.call and Emulator.get with the parameter types each
 * private method needs. All tests share one running game, so some put back what they changed
 * before they end.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/*
   Rules of play, checked on a started game whose frames are held (GameScreen.pausedFlag), so
   only the test moves it.
*/
public class BreakoutRulesTest
{
    private static final Class<?> G = BreakoutGame.class;

    private int[] bricks;

    @Before
    public void heldGame()
    {
        // Only the first test in a JVM finds GameScreen outside state 2; later tests reuse the
        // game already under way, since Emulator starts the MIDlet once.
        if (GameScreen.gameState != 2)
        {
            Emulator.startToMenu();
            Emulator.newGame();
            Emulator.key(Emulator.FIRE);
        }
        GameScreen.pausedFlag = 1;
        Emulator.frames(2);
        Emulator.set(G, "level", 0);
        // State 40 is play, the state Emulator waits for after starting play.
        Emulator.set(G, "gameState", 40);
        Emulator.set(G, "score", 0);
        Emulator.set(G, "brickCount", 5);
        // One level's layout has 337 entries, the record length read from wall.bin below; it
        // starts all zero and each test sets only the entries it needs.
        bricks = new int[337];
        Emulator.set(G, "brickLayout", bricks);
    }

    private static Object call(String name, Class<?>[] types, Object... args)
    {
        return Emulator.call(G, name, types, args);
    }

    private static void hitBrick(int index)
    {
        // The tests vary only the brick index and pass 0, 0 and false for the other arguments.
        call("hitBrick", new Class<?>[] { int.class, int.class, int.class, boolean.class }, index, 0, 0, false);
    }

    private static void loadLevel(int level)
    {
        call("loadLevel", new Class<?>[] { int.class }, level);
    }

    private static int[] ints(String name)
    {
        return (int[]) Emulator.get(G, name);
    }

    private static int score()
    {
        return Emulator.getInt(G, "score");
    }

    @Test
    public void levelRecordsAreReadFromLevelTimes337() throws Exception
    {
        // wall.bin holds 99 records of 337 bytes, one per level; bytes compare as signed values
        // against the ints loadBrickLayout returns.
        byte[] all = new byte[99 * 337];
        new DataInputStream(getClass().getResourceAsStream("/wall.bin")).readFully(all);
        // The first level, the first boss level and the last are checked; level 98 reads the
        // record at offset 98 * 337 = 33026.
        for (int level : new int[] { 0, 10, 98 })
        {
            Emulator.set(G, "level", level);
            int[] record = (int[]) call("loadBrickLayout", new Class<?>[0]);
            for (int i = 0; i < 337; i++)
                assertEquals(all[level * 337 + i], record[i]);
        }
    }

    @Test
    public void bricksScoreTakeTheirHitsOrStand()
    {
        // The values give the kind of brick: 3 breaks at once, 0x29 loses 0x10 per hit and breaks
        // on its third, and 10 takes hits but stays. Scores: 70 for brick 0, then 50 more across
        // the hits on bricks 1 and 2 gives 120.
        bricks[0] = 3;
        bricks[1] = 0x29;
        bricks[2] = 10;
        bricks[3] = 5;
        // The two breaks below bring the count from 3 to 1, so breaking brick 3 ends the level.
        Emulator.set(G, "brickCount", 3);

        hitBrick(0);
        assertEquals(-1, bricks[0]);
        assertEquals(70, score());
        hitBrick(1);
        assertEquals(0x19, bricks[1]);
        hitBrick(2);
        assertEquals(10, bricks[2]);
        assertEquals(120, score());
        hitBrick(1);
        hitBrick(1);
        assertEquals(-1, bricks[1]);
        assertEquals(1, Emulator.getInt(G, "brickCount"));

        // the last counted brick opens the door to the next level
        hitBrick(3);
        // State 70 with doorOpenStep 0 is the door starting to open.
        assertEquals(70, Emulator.getInt(G, "gameState"));
        assertEquals(0, Emulator.getInt(G, "doorOpenStep"));
    }

    @Test
    public void aCapsuleBrickDropsItsCapsuleAndTheLaserShoots()
    {
        // Every capsule is hidden first, so the one dropped is capsules[0].
        Sprite[] capsules = (Sprite[]) Emulator.get(G, "bonuses");
        for (Sprite s : capsules)
            s.status = -1;
        // nextBonusIndex points at layout entry 160, set here to 4; after the hit the capsule's
        // first frame sits at y 40 in its sheet and the index has moved on by one.
        bricks[5] = 0x44;
        bricks[160] = 4;
        Emulator.set(G, "nextBonusIndex", 160);
        hitBrick(5);
        assertEquals(0, capsules[0].status);
        assertEquals(40, capsules[0].frameOffsetY[0]);
        assertEquals(161, Emulator.getInt(G, "nextBonusIndex"));

        // caught on the paddle: 1000 points and the laser
        int[] paddle = ints("paddle");
        // Ten pixels above the paddle's y the capsule is caught when paintPowerUps draws it, so
        // painting into an off-screen 240 by 320 image runs the catch.
        capsules[0].setPosition(paddle[0], paddle[1] - 10);
        capsules[0].status = 0;
        call("paintPowerUps", new Class<?>[] { javax.microedition.lcdui.Graphics.class }, Image.createImage(240, 320).getGraphics());
        // The 80 beyond the 1000 is what the hit on the capsule brick scored.
        assertEquals(1000 + 80, score());
        // Slot 11 of the paddle holds 4 once the laser is caught; it is cleared at the end so
        // later tests get a plain paddle.
        assertEquals(4, paddle[11]);

        Sprite[] shots = (Sprite[]) Emulator.get(G, "laserShots");
        // Both shots are hidden and play is set again, so a visible shots[0] after the key shows
        // the laser fired.
        shots[0].status = -1;
        shots[1].status = -1;
        Emulator.set(G, "gameState", 40);
        BreakoutGame.handleKeyPressed(Emulator.FIRE);
        assertEquals(0, shots[0].status);
        paddle[11] = 0;
    }

    @Test
    public void thePaddleZoneSetsTheBallsDirectionAndAngle()
    {
        // A paddle of its own at x 100, y 200, with entries 6 and 7 set to 36 and 9.
        int[] paddle = new int[12];
        paddle[0] = 100;
        paddle[1] = 200;
        paddle[6] = 36;
        paddle[7] = 9;
        int[] x = ints("ballX"), y = ints("ballY"), dirX = ints("ballDirX"), dirY = ints("ballDirY"), speed = ints("ballAngle");
        Class<?>[] types = { int.class, int[].class };

        // Moving down at y 196 and x 97, three pixels left of the paddle's x, the ball is sent up
        // and left with angle 70.
        y[0] = 196;
        x[0] = 97;
        dirY[0] = 1;
        // The byte 1 means the ball was caught.
        assertEquals((byte) 1, call("checkPaddleCollision", types, 0, paddle));
        assertEquals(-1, dirY[0]);
        assertEquals(-1, dirX[0]);
        assertEquals(70, speed[0]);

        // At x 117, 17 pixels right of the paddle's x, the ball goes right with angle 25.
        x[0] = 117;
        dirY[0] = 1;
        call("checkPaddleCollision", types, 0, paddle);
        assertEquals(1, dirX[0]);
        assertEquals(25, speed[0]);

        // a ball past the paddle is not caught
        x[0] = 10;
        y[0] = 210;
        // A miss returns 0, and ballDead[0] is cleared afterwards for the tests that follow.
        assertEquals((byte) 0, call("checkPaddleCollision", types, 0, paddle));
        ((byte[]) Emulator.get(G, "ballDead"))[0] = 0;
    }

    @Test
    public void aBallBouncesOffTheFaceOfTheBrickItBreaks()
    {
        // Brick 15 is found from fieldLeft and brickTopY; a ball at left + 95, top + 16 moving up
        // and right meets it.
        int left = Emulator.getInt(G, "fieldLeft"), top = Emulator.getInt(G, "brickTopY");
        bricks[15] = 2;
        ints("ballX")[0] = left + 95;
        ints("ballY")[0] = top + 16;
        ints("ballDirX")[0] = 1;
        ints("ballDirY")[0] = -1;
        ints("ballBrickTag")[0] = 0;
        // The ball turns down and keeps going right, and brick kind 2 breaks in one hit for 60
        // points.
        assertEquals(16, call("findBrickCollision", new Class<?>[] { int.class }, 0));
        assertEquals(1, ints("ballDirY")[0]);
        assertEquals(1, ints("ballDirX")[0]);
        assertEquals(-1, bricks[15]);
        assertEquals(60, score());
    }

    @Test
    public void everyEleventhLevelIsABossThatTakesTwentyHits()
    {
        // Level index 10 loads the boss image and gives the boss 20 hits.
        loadLevel(10);
        assertTrue(Emulator.get(G, "bossImage") != null);
        assertEquals(20, Emulator.getInt(G, "brickCount"));
        int[] layout = ints("brickLayout");
        hitBrick(43);
        assertEquals(500, score());
        assertEquals(19, Emulator.getInt(G, "brickCount"));
        // With brickCount 1 the next hit is the last: it adds 5500 to the 500 already won, enters
        // state 65 and leaves entry 43 at 10.
        Emulator.set(G, "brickCount", 1);
        hitBrick(43);
        assertEquals(6000, score());
        assertEquals(65, Emulator.getInt(G, "gameState"));
        assertEquals(10, layout[43]);
        // Level 0 is loaded again so later tests start on an ordinary level.
        loadLevel(0);
    }

    @Test
    public void cheatSequencesUnlockLevelKeysAndTheGallery()
    {
        // Digit keys: this sequence sets cheatUnlocked, after which '2' in play moves to level
        // index 1, and the second sequence raises maxLevel to 98, the last level index.
        for (char c : "79723657".toCharArray())
            Emulator.key(c);
        assertEquals(1, Emulator.getInt(G, "cheatUnlocked"));
        Emulator.set(G, "gameState", 40);
        Emulator.key('2');
        assertEquals(1, Emulator.getInt(G, "level"));
        for (char c : "27526643".toCharArray())
            Emulator.key(c);
        assertEquals(98, Emulator.getInt(G, "maxLevel"));
    }
}
