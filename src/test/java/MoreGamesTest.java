import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MoreGamesTest
{
    @Test
    public void thePageOpensFromTheMenuAndItsLinkEndsTheGame()
    {
        Emulator.startToMenu();
        assertFalse(GameScreen.gmgDisabled);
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
}
