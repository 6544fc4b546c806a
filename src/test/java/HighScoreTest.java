import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HighScoreTest
{
    @Test
    public void aQualifyingScoreAsksForANameAndTheTableIsKept()
    {
        Emulator.startToMenu();
        Emulator.newGame();
        // the last life, a score better than the table's, and the ball falls past the paddle
        Emulator.set(BreakoutGame.class, "score", 80000);
        Emulator.launchAndLoseTheBall(0);
        Emulator.waitFor("game over", () -> Emulator.getInt(BreakoutGame.class, "gameState") == 60);
        assertEquals(-1, Emulator.getInt(BreakoutGame.class, "lives"));

        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the name prompt", () -> GameScreen.gameState == 41);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the keypad", () -> GameScreen.gameState == 51);

        // the first key clears the name; an empty name is not taken
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        assertEquals(51, GameScreen.gameState);

        // a tap on the keypad's first button types 1, then keys type A and D
        int x = GameScreen.keypadX + 20;
        int y = GameScreen.keypadY - 20 + 40;
        Emulator.tap(x, y);
        Emulator.key('2');
        Emulator.key('3');
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the table", () -> GameScreen.gameState == 40);

        assertEquals("1AD", GameScreen.highScoreTable.getName(1));
        assertEquals(80000, GameScreen.highScoreTable.getScore(1));
        assertEquals(0, GameScreen.highlightRow);

        // a new run reads the table back from the record store
        HighScoreTable stored = new HighScoreTable("HiS", 10);
        assertEquals(10, stored.count());
        assertEquals("1AD", stored.getName(1));
        for (int i = 2; i <= stored.count(); i++)
            assertTrue(stored.getScore(i - 1) >= stored.getScore(i));
    }
}
