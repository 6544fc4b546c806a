/*
 * Opens help from the main menu and checks that its text box scrolls one line per up or down key
 * and by whole lines when dragged, then that fire returns to the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest
{
    @Test
    public void helpTextScrollsByKeysAndByDragging()
    {
        Emulator.startToMenu();
        Emulator.choose(3);
        Emulator.waitFor("help", () -> GameScreen.gameState == 3 && GameScreen.textBox.lineCount > 0);
        TextView box = GameScreen.textBox;
        // The text must be longer than the box, or scrolling would have nothing to move.
        assertTrue(box.lineCount > box.visibleLineCount);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, box.scrollOffset);
        Emulator.key(Emulator.UP);
        assertEquals(1, box.scrollOffset);

        // dragging up by three and a half lines scrolls three lines on
        GameScreen.instance.pointerPressed(120, 250);
        Emulator.frames(1);
        // Moving from offset 1 to 4 shows the last half line of the drag does not count.
        GameScreen.instance.pointerDragged(120, 250 - box.lineHeight * 7 / 2);
        Emulator.frames(1);
        GameScreen.instance.pointerReleased(120, 250 - box.lineHeight * 7 / 2);
        Emulator.frames(2);
        assertEquals(4, box.scrollOffset);
        // Dragging scrolls without leaving the help screen.
        assertEquals(3, GameScreen.gameState);

        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
    }
}
