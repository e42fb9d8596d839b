/*
 * Holds static handles for this scene. start creates the display and the worker thread once each.
 * show switches to the worker. destroy drops the worker and hands control to the MIDlet's restart.
 */
package BRBO;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

public final class DisplayManager {
	public static cMIDlet midlet;
	public static FireEngine worker = null;
	public static Display display = null;

	public DisplayManager(cMIDlet midlet) {
		DisplayManager.midlet = midlet;
	}

	public static void start() {
		if (display == null) {
			display = Display.getDisplay(midlet);
		}

		if (worker == null) {
			worker = new FireEngine();
			new Thread(worker).start();
		}

	}

	public static void destroy(boolean unconditional) {
		if (worker != null) {
			worker = null;
		}

		midlet.restart();
	}

	public static void show() {
		display.setCurrent(worker);
	}
}
