/*
 * Leaves a running game in four ways: the right soft key, hideNotify, pauseApp followed by
 * startApp, and a tap on the menu label. After each one the menu must offer continue, and choosing
 * it resumes the same level unpaused.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseTest
{
    /**
     * Expects the cursor to rest on the continue entry (state 4), so fire picks it without any
     * move.
     */
    private static void continueGame(int level)
    {
        assertEquals(1, GameScreen.hasContinue);
        assertEquals(4, GameScreen.menuData[GameScreen.selectedIndex]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the game", () -> GameScreen.gameState == 2);
        assertEquals(0, GameScreen.pausedFlag);
        assertEquals(level, Emulator.getInt(BreakoutGame.class, "level"));
    }

    @Test
    public void rightSoftHideNotifyPauseAppAndMenuLabelPauseAndContinueResumes()
    {
        Emulator.startToMenu();
        Emulator.newGame();
        Emulator.key(Emulator.FIRE);
        int level = Emulator.getInt(BreakoutGame.class, "level");

        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        continueGame(level);

        GameScreen.instance.hideNotify();
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        continueGame(level);

        // pauseApp sets the paused flag at once; the menu only appears after startApp.
        GameScreen.midlet.pauseApp();
        assertEquals(1, GameScreen.pausedFlag);
        GameScreen.midlet.startApp();
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        continueGame(level);

        // the menu label in the bottom-right corner, right of the right touch button
        Emulator.frames(5);
        // After five frames, the tap at (230, 305) hits the menu label in the bottom-right corner.
        Emulator.tap(230, 305);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        continueGame(level);
    }
}
