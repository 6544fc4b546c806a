import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest
{
    private static int paddleX()
    {
        return ((int[]) Emulator.get(BreakoutGame.class, "paddle"))[0];
    }

    @Test
    public void paddleMovesByKeysPointerAndButtonsAndTheBallBreaksBricks()
    {
        Emulator.startToMenu();
        Emulator.newGame();
        assertEquals(3, Emulator.getInt(BreakoutGame.class, "lives"));
        Emulator.key('0');
        Emulator.waitFor("play", () -> Emulator.getInt(BreakoutGame.class, "gameState") == 40);

        // a held arrow key moves the paddle
        int x = paddleX();
        GameScreen.instance.keyPressed(Emulator.RIGHT);
        Emulator.frames(4);
        GameScreen.instance.keyReleased(Emulator.RIGHT);
        assertTrue(paddleX() > x);

        // dragging from the paddle takes it along
        int[] paddle = (int[]) Emulator.get(BreakoutGame.class, "paddle");
        GameScreen.instance.pointerPressed(paddle[0] + 18, paddle[5]);
        Emulator.frames(1);
        GameScreen.instance.pointerDragged(100, paddle[5]);
        Emulator.frames(1);
        GameScreen.instance.pointerReleased(100, paddle[5]);
        Emulator.frames(2);
        assertEquals(100 - 18, paddleX());

        // the on-screen left button, halfway between the paddle row and the bottom
        x = paddleX();
        int buttonTop = paddle[1] + (320 - paddle[1]) / 2;
        GameScreen.instance.pointerPressed(48, buttonTop + 10);
        Emulator.frames(4);
        GameScreen.instance.pointerReleased(48, buttonTop + 10);
        Emulator.frames(2);
        assertTrue(paddleX() < x);

        // fire launches the ball, which breaks bricks and scores
        Emulator.key(Emulator.FIRE);
        assertEquals(0, ((int[]) Emulator.get(BreakoutGame.class, "ballRespawnTimer"))[0]);
        Emulator.waitFor("a brick to break", () -> Emulator.getInt(BreakoutGame.class, "score") > 0);
    }
}
