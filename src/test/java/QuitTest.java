/*
 * The quit entry asks first: the right soft key declines and returns to the menu, while the left
 * soft key ends the game thread, clears Init.game and saves the settings.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class QuitTest
{
    @Test
    public void quitAsksFirstThenSavesAndEnds()
    {
        Emulator.startToMenu();
        // Marks the settings record empty (first byte 0), so the 1 read at the end shows that
        // quitting wrote it again.
        GraphicsUtil.writeRecord("Cfg", new byte[] { 0 });
        Emulator.choose(17);
        Emulator.waitFor("the question", () -> GameScreen.gameState == 17);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);

        Emulator.choose(17);
        Emulator.waitFor("the question", () -> GameScreen.gameState == 17);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the game to end", () -> !GameScreen.gameThread.isAlive());
        assertNull(Init.game);
        byte[] settings = GraphicsUtil.readRecord("Cfg");
        assertNotNull(settings);
        assertEquals(1, settings[0]);
    }
}
