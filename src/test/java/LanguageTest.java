import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest
{
    /**
     * Skips the first byte of the settings record and returns the int after it, which holds the
     * picked table's index: 1 after Deutsch, 0 after English.
     */
    private static int savedTable() throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GraphicsUtil.readRecord("Cfg")));
        in.readByte();
        return in.readInt();
    }

    @Test
    public void thePickedTableIsShownAndKept() throws IOException
    {
        Emulator.start();
        // On first start DOWN moves from the first table to the second, Deutsch, and fire picks
        // it.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the sound question", () -> GameScreen.gameState == 16);
        assertEquals("Deutsch", LocaleStrings.getCurrentLocale());
        assertEquals("Ton einschalten?", LocaleStrings.getString("qso"));
        assertEquals(1, savedTable());

        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        // Menu entry 12 opens the picker; UP from Deutsch returns to the first table, English, and
        // the index saved in the record drops back to 0.
        Emulator.choose(12);
        Emulator.waitFor("the picker", () -> GameScreen.gameState == 12);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        assertEquals("New game", LocaleStrings.getString("mst"));
        assertEquals(0, savedTable());
    }
}
