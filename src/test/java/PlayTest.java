/*
 * Starts a game with three lives, moves the paddle by keys and by a drag, then launches the ball
 * and waits for a brick to score.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest
{
    @Test
    public void paddleMovesByKeysPointerAndButtonsAndTheBallBreaksBricks()
    {
        Emulator.startToMenu();
        Emulator.newGame();
        assertEquals(3, Emulator.getInt(BreakoutGame.class, "lives"));
        Emulator.startPlayAndMoveThePaddle();

        // dragging from the paddle takes it along
        int[] paddle = (int[]) Emulator.get(BreakoutGame.class, "paddle");
        // The press is 18 pixels right of the paddle's left edge, at its y in paddle[5]; releasing
        // at x 100 leaves the edge at 100 - 18 = 82, so the drag keeps the grab offset.
        GameScreen.instance.pointerPressed(paddle[0] + 18, paddle[5]);
        Emulator.frames(1);
        GameScreen.instance.pointerDragged(100, paddle[5]);
        Emulator.frames(1);
        GameScreen.instance.pointerReleased(100, paddle[5]);
        Emulator.frames(2);
        assertEquals(100 - 18, Emulator.paddleX());

        // fire launches the ball, which breaks bricks and scores
        Emulator.key(Emulator.FIRE);
        // Fire zeroes the ball hold timer at once.
        assertEquals(0, ((int[]) Emulator.get(BreakoutGame.class, "ballHoldTimer"))[0]);
        Emulator.waitFor("a brick to break", () -> Emulator.getInt(BreakoutGame.class, "score") > 0);
    }
}
