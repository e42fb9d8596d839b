/*
 * Starts, pauses and shows the shared GameCanvas2 for the MIDlet stored by the constructor, which
 * must run first because every static method here uses it. Game state lives in GameCanvas2's
 * static fields.
 */
package NBCO;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

public final class GameLauncher {
    static cMIDlet midlet;
    private static long guard = 9013834996004373L;
    public GameLauncher(cMIDlet midlet) {
        guard -= 1L;
        GameLauncher.midlet = midlet;
    }



    /**
     * Repeated calls reuse the existing canvas and thread, so only the pause flag and event 7
     * repeat.
     */
    public final void start() {
        GameCanvas2.screen = this;
        if (GameCanvas2.instance == null) {
            new GameCanvas2();
        }
        GameCanvas2.isPaused = false;
        if (GameCanvas2.gameThread == null) {
            GameCanvas2.gameThread = new Thread(GameCanvas2.instance);
            GameCanvas2.gameThread.start();
        }
        GameCanvas2.dispatchEvent(GameCanvas2.selectedIndex, 7);
    }

    public static void stop() {
        GameCanvas2.isPaused = true;
        GameCanvas2.dispatchEvent(GameCanvas2.selectedIndex, 6);
    }

    public static void destroy(boolean unconditional) {
        midlet.restart();
    }

    public static void showGameScreen() {
        Display.getDisplay(midlet).setCurrent(GameCanvas2.instance);
    }
}
