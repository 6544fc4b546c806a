import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
    @Test
    public void startsThroughSplashLanguageAndSoundQuestionToTheMenu()
    {
        Emulator.start();
        assertEquals(100, Emulator.getInt(GameScreen.class, "loadPercent"));
        assertEquals(2, LocaleStrings.getLocaleCount());
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the sound question", () -> GameScreen.gameState == 16);
        assertEquals("Enable sound?", LocaleStrings.getString("qso"));
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", () -> GameScreen.gameState == 1);
        assertTrue(GameScreen.menuItemCount >= 7);
    }
}
