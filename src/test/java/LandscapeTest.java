/*
 * Resizing to 320 by 240 during a game pauses play within three frames and paints a white corner.
 * Resizing back to 240 by 320 returns to the menu with continue offered.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LandscapeTest
{
    @Test
    public void aWideScreenShowsTheRotateMessageAndPausesPlay()
    {
        Emulator.startToMenu();
        Emulator.newGame();
        GameScreen.instance.sizeChanged(320, 240);
        Emulator.frames(3);
        assertEquals(1, GameScreen.pausedFlag);
        // the message is black text on white
        assertEquals(0xFFFFFF, Emulator.pixel(2, 2));

        GameScreen.instance.sizeChanged(240, 320);
        Emulator.waitFor("the menu", () -> GameScreen.gameState == 1);
        assertEquals(1, GameScreen.hasContinue);
    }
}
