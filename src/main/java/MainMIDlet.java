/*
 * Starts the game: the constructor records itself and a new GameScreen in static fields and makes
 * that canvas current, while the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{

	public MainMIDlet() {
		instance = this;
		canvas = new GameScreen();
		Display.getDisplay( instance ).setCurrent(canvas);
	}
	protected void startApp() {  
	}
	protected void pauseApp() {
	}
	protected void destroyApp(boolean unconditional) {
	}
	// instance of midlet
	static MainMIDlet instance;
	static GameScreen canvas;
}
