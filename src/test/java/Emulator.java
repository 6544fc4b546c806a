import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/*
   Starts the MIDlet Init in MicroEmulator's headless host, as the emulator does, once per test
   JVM (each test class runs in a JVM of its own), and drives GameScreen with key and pointer
   events.
*/
public class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private static boolean started;

    static synchronized void start()
    {
        if (started)
            return;
        started = true;
        org.microemu.app.Headless.main(new String[] {
            "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system",
            "--propertiesjad", "src/main/jad/game.jad", "Init" });
        waitFor("the language picker", () -> GameScreen.gameState == 12);
    }

    // from a fresh start: English, sound on, main menu
    static void startToMenu()
    {
        start();
        key(FIRE);
        waitFor("the sound question", () -> GameScreen.gameState == 16);
        key(LEFT_SOFT);
        waitFor("the main menu", () -> GameScreen.gameState == 1);
    }

    // from the main menu: a new game, waiting for the first key with the ball on the paddle
    static void newGame()
    {
        choose(2);
        waitFor("the paddle to be ready", () -> GameScreen.gameState == 2 && getInt(BreakoutGame.class, "gameState") == 20);
    }

    // from the ready paddle: launches the ball and sends it down past the paddle
    static void launchAndLoseTheBall(int lives)
    {
        key(FIRE);
        key(FIRE);
        waitFor("the ball to leave the paddle", () -> ((int[]) get(BreakoutGame.class, "ballHoldTimer"))[0] == 0);
        set(BreakoutGame.class, "lives", lives);
        ((int[]) get(BreakoutGame.class, "ballDirY"))[0] = 1;
        ((int[]) get(BreakoutGame.class, "ballY"))[0] = getInt(BreakoutGame.class, "bottomY");
        ((int[]) get(BreakoutGame.class, "ballTimer"))[0] = 1000;
    }

    static int paddleX()
    {
        return ((int[]) get(BreakoutGame.class, "paddle"))[0];
    }

    // from the ready paddle: starts play, then a held right arrow key and the on-screen left
    // and right buttons, halfway between the paddle row and the bottom, must each move the
    // paddle, and play goes on
    static void startPlayAndMoveThePaddle()
    {
        key('0');
        waitFor("play", () -> getInt(BreakoutGame.class, "gameState") == 40);

        int x = paddleX();
        GameScreen.instance.keyPressed(RIGHT);
        frames(4);
        GameScreen.instance.keyReleased(RIGHT);
        assertTrue(paddleX() > x);

        x = paddleX();
        int buttonTop = ((int[]) get(BreakoutGame.class, "paddle"))[1];
        buttonTop += (320 - buttonTop) / 2;
        GameScreen.instance.pointerPressed(48, buttonTop + 10);
        frames(4);
        GameScreen.instance.pointerReleased(48, buttonTop + 10);
        frames(2);
        assertTrue(paddleX() < x);

        // the right button, near its right edge, beside the menu label in the corner
        x = paddleX();
        GameScreen.instance.pointerPressed(205, buttonTop + 10);
        frames(4);
        GameScreen.instance.pointerReleased(205, buttonTop + 10);
        frames(2);
        assertTrue(paddleX() > x);
        assertEquals(2, GameScreen.gameState);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    // one frame of the game thread
    static void frames(int n)
    {
        sleep(100L * n);
    }

    // a key press as the host sends it, handled by the game thread before it returns
    static void key(int code)
    {
        GameScreen.instance.keyPressed(code);
        waitFor("key " + code + " to be handled", () -> GameScreen.pendingKey == 0);
        GameScreen.instance.keyReleased(code);
        frames(2);
    }

    static void tap(int x, int y)
    {
        GameScreen.instance.pointerPressed(x, y);
        frames(1);
        GameScreen.instance.pointerReleased(x, y);
        frames(2);
    }

    // chooses the main menu entry whose state is 'state' by moving down to it and pressing fire
    static void choose(int state)
    {
        for (int i = 0; i < 20 && (GameScreen.selectedIndex < 0 || GameScreen.menuData[GameScreen.selectedIndex] != state); i++)
            key(DOWN);
        key(FIRE);
    }

    static Object get(Class<?> c, String name)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Class<?> c, String name)
    {
        return ((Number) get(c, name)).intValue();
    }

    static void set(Class<?> c, String name, Object value)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object call(Class<?> c, String name, Class<?>[] types, Object... args)
    {
        try
        {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    // the colour of a screen pixel in the canvas's off-screen buffer
    static int pixel(int x, int y)
    {
        try
        {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            int[] rgb = new int[1];
            ((Image) f.get(GameScreen.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }
}
