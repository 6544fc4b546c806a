import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MoreGamesTest
{
    @Test
    public void thePageOpensFromTheMenuAndItsLinkEndsTheGame()
    {
        Emulator.startToMenu();
        assertFalse(GameScreen.gmgDisabled);

        // without a link and its text, the page shows the alternative text, and "ok" goes back
        Emulator.set(GameScreen.class, "gmgNoUrl", true);
        Emulator.set(GameScreen.class, "gmgText", null);
        Emulator.choose(46);
        Emulator.waitFor("the page", () -> GameScreen.gameState == 46);
        assertEquals(LocaleStrings.getString("gma"), GameScreen.textMessage);
        Emulator.frames(2);
        assertTrue("the text is drawn", textIsDrawn());
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        Emulator.set(GameScreen.class, "gmgNoUrl", false);
        Emulator.set(GameScreen.class, "gmgText", "true");

        Emulator.choose(46);
        Emulator.waitFor("the page", () -> GameScreen.gameState == 46);
        assertEquals(LocaleStrings.getString("gmt"), GameScreen.textMessage);

        // "no" goes back to the menu
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);

        // "yes" asks the platform for the link; the game then ends
        Emulator.choose(46);
        Emulator.waitFor("the page", () -> GameScreen.gameState == 46);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the game to end", () -> !GameScreen.gameThread.isAlive());
        assertEquals(5, GameScreen.gameState);
    }

    // the page draws its text in 0xADAD5E
    private static boolean textIsDrawn()
    {
        for (int y = 0; y < 320; y++)
            for (int x = 0; x < 240; x++)
                if (Emulator.pixel(x, y) == 0xADAD5E)
                    return true;
        return false;
    }
}
