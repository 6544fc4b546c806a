/*
 * Creates one shared GameScreen on first start and reuses it afterwards, setting its pause flag as
 * the platform pauses and, on resume, clearing it and showing the menu with the continue entry.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {

	private Display display;

	public static GameScreen game;

	public void startApp() {
		// Either field being null means first launch or a prior destroyApp, so a fresh canvas is
		// built.
		if (display == null || game == null) {

			display = Display.getDisplay(this);
			game = new GameScreen(this, display);
		} else {
			// Resuming after a pause: clear the pause flag and show the canvas again, a game in
			// play paused to the menu with its continue entry
			game.pausedFlag = 0;
			game.showNotify();

			Display.getDisplay(this).setCurrent(game);
		}

	}

	

	public void pauseApp() {
		// Sets the flag that startApp's resume branch clears.
		if (game != null)
			game.pausedFlag = 1;

	}

	public void destroyApp(boolean unconditional) {
		game = null;
		display = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	
}
