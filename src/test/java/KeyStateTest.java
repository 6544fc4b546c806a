/*
 * Checks how KeyState maps input to actions: host key codes, keypad digits and the numbered tap
 * codes each map to one action, while the two soft keys and cancel stay apart from each other and
 * from fire. A second test drives the keyFlags bit field through presses and releases, then reads
 * the combined state that setMovement and setShift return. It resets keyFlags to zero before
 * pressing, so input left from earlier tests cannot show up in the expected bits.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeyStateTest
{
    @Test
    public void hostKeyCodesDigitsAndTapsMapToActions()
    {
        Emulator.start();
        assertTrue(KeyState.isUpKey(Emulator.UP) && KeyState.isUpKey('2'));
        assertTrue(KeyState.isDownKey(Emulator.DOWN) && KeyState.isDownKey('8'));
        assertTrue(KeyState.isLeftKey(Emulator.LEFT) && KeyState.isLeftKey('4'));
        assertTrue(KeyState.isRightKey(Emulator.RIGHT) && KeyState.isRightKey('6'));
        assertTrue(KeyState.isFireKey(Emulator.FIRE) && KeyState.isFireKey('5') && KeyState.isFireKey(1005));
        assertFalse(KeyState.isFireKey(Emulator.CLEAR) || KeyState.isFireKey(0));
        assertTrue(KeyState.isLeftSoft(Emulator.LEFT_SOFT) && KeyState.isLeftSoft(1006));
        assertTrue(KeyState.isRightSoft(Emulator.RIGHT_SOFT) && KeyState.isRightSoft(1007));
        assertFalse(KeyState.isLeftSoft(Emulator.RIGHT_SOFT) || KeyState.isRightSoft(1006));
        assertTrue(KeyState.isCancel(KeyState.cancelKey()) && !KeyState.isCancel(Emulator.FIRE));
        assertEquals(Emulator.UP, KeyState.upKey());
        assertEquals(Emulator.FIRE, KeyState.getFireKey());
    }

    @Test
    public void keyFlagsSetAndClearTheirBits()
    {
        Emulator.start();
        KeyState.keyFlags = 0;
        KeyState.pressKey(Emulator.LEFT);
        KeyState.pressKey('6');
        // LEFT adds bit 4 and digit 6 adds 8 together with 0x20 << 6 (0x800), so the expected
        // value is 4 | 8 | 0x800 = 0x80C; releasing LEFT then removes only the 4.
        assertEquals(4 | 8 | 0x20 << 6, KeyState.keyFlags);
        KeyState.releaseKey(Emulator.LEFT);
        assertEquals(8 | 0x20 << 6, KeyState.keyFlags);
        KeyState.pressKey('#');
        KeyState.releaseKey('6');
        KeyState.releaseKey('#');
        assertEquals(0, KeyState.keyFlags);

        // movement and shift reach the combined state; shift off while it is off stays off
        assertEquals(2, KeyState.setMovement(1, 0));
        // setMovement(1, 0) gives 2 and shift adds 0x10; the last two calls put both back for
        // later tests.
        assertEquals(2, KeyState.setShift(false));
        assertEquals(2 | 0x10, KeyState.setShift(true));
        KeyState.setShift(false);
        KeyState.setMovement(0, 0);
    }
}
