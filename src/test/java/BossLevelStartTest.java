/*
 * Checks that a boss level picked in the gallery as the first game starts at that level, that its
 * paddle answers the arrow key and the on-screen buttons, and that fire then launches the ball.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BossLevelStartTest
{
    @Test
    public void aBossLevelChosenAsTheFirstGameHasTheButtonsAndPlays()
    {
        Emulator.startToMenu();
        // the first boss level, the eleventh, has been reached
        Emulator.set(BreakoutGame.class, "maxLevel", 10);
        Emulator.choose(100);
        Emulator.waitFor("the gallery", () -> GameScreen.gameState == 100);
        // Ten steps right from the first entry reach level index 10, the highest that maxLevel
        // allows here.
        for (int i = 0; i < 10; i++)
            Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        Emulator.newGame();
        assertEquals(10, Emulator.getInt(BreakoutGame.class, "level"));
        Emulator.startPlayAndMoveThePaddle();

        Emulator.key(Emulator.FIRE);
        // A hold timer of zero shows the ball has left the paddle.
        assertEquals(0, ((int[]) Emulator.get(BreakoutGame.class, "ballHoldTimer"))[0]);
    }
}
