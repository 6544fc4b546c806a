import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BossLevelStartTest
{
    private static int paddleX()
    {
        return ((int[]) Emulator.get(BreakoutGame.class, "paddle"))[0];
    }

    @Test
    public void aBossLevelChosenAsTheFirstGameHasTheButtonsAndPlays()
    {
        Emulator.startToMenu();
        // the first boss level, the eleventh, has been reached
        Emulator.set(BreakoutGame.class, "maxLevel", 10);
        Emulator.choose(100);
        Emulator.waitFor("the gallery", () -> GameScreen.gameState == 100);
        for (int i = 0; i < 10; i++)
            Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        Emulator.newGame();
        assertEquals(10, Emulator.getInt(BreakoutGame.class, "level"));
        Emulator.key('0');
        Emulator.waitFor("play", () -> Emulator.getInt(BreakoutGame.class, "gameState") == 40);

        int x = paddleX();
        GameScreen.instance.keyPressed(Emulator.RIGHT);
        Emulator.frames(4);
        GameScreen.instance.keyReleased(Emulator.RIGHT);
        assertTrue(paddleX() > x);

        // the on-screen left button, halfway between the paddle row and the bottom
        x = paddleX();
        int buttonTop = ((int[]) Emulator.get(BreakoutGame.class, "paddle"))[1];
        buttonTop += (320 - buttonTop) / 2;
        GameScreen.instance.pointerPressed(48, buttonTop + 10);
        Emulator.frames(4);
        GameScreen.instance.pointerReleased(48, buttonTop + 10);
        Emulator.frames(2);
        assertTrue(paddleX() < x);

        Emulator.key(Emulator.FIRE);
        assertEquals(0, ((int[]) Emulator.get(BreakoutGame.class, "ballRespawnTimer"))[0]);
    }
}
