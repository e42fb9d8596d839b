/*
 * Stand-in for the ASP3 demo game, whose code is not here. It holds only what cMIDlet calls, all
 * static after the constructor stores the MIDlet: start makes its canvas, show makes it current,
 * and destroy hands control back to the MIDlet's restart. The canvas is blank, and any key ends
 * the demo through the MIDlet's destroyApp(true).
 */
package ASP3;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Asp3Demo {
    static cMIDlet midlet;
    static Canvas canvas = null;

    public Asp3Demo(cMIDlet midlet) {
        Asp3Demo.midlet = midlet;
    }

    public static void start() {
        if (canvas == null) {
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                    g.setColor(0x202020);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }

                protected void keyPressed(int keyCode) {
                    midlet.destroyApp(true);
                }
            };
            canvas.setFullScreenMode(true);
        }
    }

    /** Nothing runs on the blank canvas, so there is nothing to pause. */
    public static void pause() {
    }

    public static void destroy(boolean unconditional) {
        canvas = null;
        midlet.restart();
    }

    public static void show() {
        Display.getDisplay(midlet).setCurrent(canvas);
    }
}
