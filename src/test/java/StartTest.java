/*
 * Runs the start sequence: loading reaches 100 percent with two tables, fire picks the first
 * table, the left soft key answers yes to sound, and the menu appears with at least seven entries.
 * The canvas is then painted into a separate image and one pixel is compared with the emulator's
 * screen.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

        // the host's repaint shows the menu that the game thread drew
        Image screen = Image.createImage(240, 320);
        GameScreen.instance.paint(screen.getGraphics());
        int[] rgb = new int[1];
        // Pixel (5, 300) is compared with alpha masked off, and it must not be white, so an
        // unpainted image fails.
        screen.getRGB(rgb, 0, 1, 5, 300, 1, 1);
        assertEquals(Emulator.pixel(5, 300), rgb[0] & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
    }
}
