/*
 * Saves sound, selected item, name and two levels through the private saveSettings, clears those
 * values, then reads them back with loadSettings. loadSettings returns 1 when a record was read
 * and 0 otherwise.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingsTest
{
    /**
     * Calls the private loadSettings by reflection and widens its numeric result to int.
     */
    private static int load()
    {
        return ((Number) Emulator.call(GameScreen.class, "loadSettings", new Class<?>[0])).intValue();
    }

    @Test
    public void theSettingsRecordIsReadBackInTheOrderItIsWritten()
    {
        Emulator.startToMenu();
        GameScreen.soundMuted = 1;
        GameScreen.selectedItem = 1;
        GameScreen.playerName = "ZED";
        Emulator.set(BreakoutGame.class, "startingLevel", 3);
        Emulator.set(BreakoutGame.class, "maxLevel", 5);
        Emulator.call(GameScreen.class, "saveSettings", new Class<?>[0]);

        GameScreen.soundMuted = 0;
        GameScreen.selectedItem = 0;
        GameScreen.playerName = "";
        Emulator.set(BreakoutGame.class, "maxLevel", 0);
        assertEquals(1, load());
        assertEquals(1, GameScreen.soundMuted);
        assertEquals(1, GameScreen.selectedItem);
        assertEquals("ZED", GameScreen.playerName);
        assertEquals(3, Emulator.getInt(BreakoutGame.class, "startingLevel"));
        assertEquals(5, Emulator.getInt(BreakoutGame.class, "maxLevel"));

        // a record cut short, or one marked empty, counts as no settings
        GraphicsUtil.writeRecord("Cfg", new byte[] { 1, 0, 0 });
        assertEquals(0, load());
        GraphicsUtil.writeRecord("Cfg", new byte[] { 0 });
        assertEquals(0, load());
    }
}
