/*
 * Moves the menu cursor with keys, picks help with the left soft key and leaves it with the right.
 * It then finds the high-score row by calling the private hitTestMenu for each y and taps that
 * row.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class MenuTest
{
    /**
     * Returns the index in menuData of the entry holding the given state, or -1 if none, so it can
     * be matched against hitTestMenu's result.
     */
    private static int indexOf(int state)
    {
        for (int i = 0; i < GameScreen.menuData.length; i++)
            if (GameScreen.menuData[i] == state)
                return i;
        return -1;
    }

    @Test
    public void keysSoftKeysAndTapsMoveAndChoose()
    {
        Emulator.startToMenu();
        Emulator.key(Emulator.DOWN);
        int first = GameScreen.selectedIndex;
        Emulator.key(Emulator.DOWN);
        assertNotEquals(first, GameScreen.selectedIndex);
        Emulator.key(Emulator.UP);
        assertEquals(first, GameScreen.selectedIndex);

        // the left soft key chooses like fire
        while (GameScreen.menuData[GameScreen.selectedIndex] != 3)
            Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("help", () -> GameScreen.gameState == 3);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);

        // a tap on the high-score row opens the table
        int row = -1;
        // Scans y from the top until hitTestMenu returns the high-score entry's index, passing a
        // layout whose top is the title image height plus 20, 240 wide and 220 high, with x fixed
        // at 120.
        for (int y = 0; y < 320 && row < 0; y++)
        {
            int hit = (Integer) Emulator.call(GameScreen.class, "hitTestMenu",
                new Class<?>[] { byte[].class, int.class, int.class, int.class, int.class, int.class, int.class, int.class },
                GameScreen.menuData, 0, GameScreen.titleImage.getHeight() + 20, 240, 220, GameScreen.menuItemCount, 120, y);
            if (hit == indexOf(40))
                row = y;
        }
        // The tap lands 5 pixels below the row's first matching y, inside the row rather than on
        // its top edge.
        Emulator.tap(120, row + 5);
        Emulator.waitFor("the high-score table", () -> GameScreen.gameState == 40);
    }
}
