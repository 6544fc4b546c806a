/*
 * Checks that the gallery lets the player move only up to the highest level reached, and that the
 * level chosen there is where the next new game starts.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GalleryTest
{
    @Test
    public void choosesALevelReachedSoFarAndStartsThere()
    {
        Emulator.startToMenu();
        // levels up to the fifth have been reached
        Emulator.set(BreakoutGame.class, "maxLevel", 4);
        Emulator.choose(100);
        Emulator.waitFor("the gallery", () -> GameScreen.gameState == 100);
        // Six steps right stop at index 4, the maxLevel value; two steps back then leave index 2.
        for (int i = 0; i < 6; i++)
            Emulator.key(Emulator.RIGHT);
        assertEquals(4, Emulator.getInt(BreakoutGame.class, "selectedLevel"));
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        // Back on the menu, the selection rests on the new game entry, state 2.
        assertEquals(2, GameScreen.menuData[GameScreen.selectedIndex]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the game", () -> GameScreen.gameState == 2);
        assertEquals(2, Emulator.getInt(BreakoutGame.class, "level"));
    }
}
