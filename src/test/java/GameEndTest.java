import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameEndTest
{
    private static final Class<?> G = BreakoutGame.class;

    @Test
    public void aLostBallCostsALifeAndTheEndingFollowsTheLastLevel()
    {
        Emulator.startToMenu();
        Emulator.newGame();
        Emulator.launchAndLoseTheBall(3);
        Emulator.waitFor("the life to go", () -> Emulator.getInt(G, "lives") == 2);
        // play goes on with a new ball held on the paddle
        assertEquals(40, Emulator.getInt(G, "gameState"));
        assertTrue(((int[]) Emulator.get(G, "ballHoldTimer"))[0] > 0);

        // after the last level the ending text scrolls up, and fire ends the game
        Emulator.call(G, "loadLevel", new Class<?>[] { int.class }, 99);
        Emulator.waitFor("the ending", () -> Emulator.getInt(G, "gameState") == 1001);
        assertTrue(GameScreen.textBox.lineCount > GameScreen.textBox.visibleLineCount);
        Emulator.waitFor("the text to move", () -> GameScreen.textBox.offsetY < 0);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the score table", () -> GameScreen.gameState == 40 || GameScreen.gameState == 41);
        assertEquals(0, GameScreen.hasContinue);
    }
}
