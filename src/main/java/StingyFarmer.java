/*
 * Starts the game by making a StingyFarmerGrid from 3 and this MIDlet the current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StingyFarmer extends MIDlet {
	protected void startApp() {
		Display.getDisplay(this).setCurrent(new StingyFarmerGrid(3, this));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
