/*
 * Creates one shared GameCanvas on first start and reuses it afterwards, toggling its running and
 * active flags as the platform pauses and resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {

	private Display display;

	public static GameCanvas game;

	public void startApp() {
		// Either field being null means first launch or a prior destroyApp, so a fresh canvas is
		// built.
		if (display == null || game == null) {

			display = Display.getDisplay(this);
			game = new GameCanvas(this, display);
		} else {
			// Resuming after a pause: clear the pause flag and show the game again
			game.running = false;
			game.active = true;

			Display.getDisplay(this).setCurrent(game);
		}

	}

	

	public void pauseApp() {
		// Sets the flag that startApp's resume branch clears.
		if (game != null)
			game.running = true;

	}

	public void destroyApp(boolean unconditional) {
		game = null;
		display = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	
}
