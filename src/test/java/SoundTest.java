/*
 * The sound menu entry toggles both GameScreen.soundMuted and SoundPlayer's muted field, and each
 * toggle writes the state into the settings record. A sound that fails to load returns -1 and uses
 * no slot.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundTest
{
    /**
     * Byte 5 comes after the marker byte at 0 and the four-byte table index at 1 to 4.
     */
    private static int savedSound()
    {
        // marker byte, string table index, then the sound byte
        return GraphicsUtil.readRecord("Cfg")[5];
    }

    @Test
    public void theMenuEntrySwitchesSoundAndTheSettingsRecordKeepsIt()
    {
        Emulator.startToMenu();
        // "yes" to the sound question: sound not muted, nor the player
        assertEquals(0, GameScreen.soundMuted);
        assertEquals(false, Emulator.get(SoundPlayer.class, "muted"));
        assertEquals("Sound on", LocaleStrings.getString("mso") + " " + LocaleStrings.getString("on"));

        // Choosing entry 10 mutes; the cursor stays on it, so fire unmutes again.
        Emulator.choose(10);
        assertEquals(1, GameScreen.soundMuted);
        assertEquals(true, Emulator.get(SoundPlayer.class, "muted"));
        assertEquals(1, savedSound());

        Emulator.key(Emulator.FIRE);
        assertEquals(0, GameScreen.soundMuted);
        assertEquals(false, Emulator.get(SoundPlayer.class, "muted"));
        assertEquals(0, savedSound());
    }

    @Test
    public void aMissingSoundTakesNoSlot()
    {
        Emulator.start();
        assertEquals(-1, SoundPlayer.load("/missing.wav"));
        int id = SoundPlayer.load("/s02.wav");
        assertEquals(-1, SoundPlayer.load("/missing.mid"));
        // Ids keep running: /s03.wav gets the id right after /s02.wav even though /missing.mid
        // failed between them.
        assertEquals(id + 1, SoundPlayer.load("/s03.wav"));
    }
}
