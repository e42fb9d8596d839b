/*
 * Stand-in for the BBRK demo game, whose code is not here. It holds only what cMIDlet calls:
 * start makes its canvas, show makes it current, and destroy hands control back to the MIDlet's
 * restart. The canvas is blank, and any key ends the demo through the MIDlet's destroyApp(true).
 */
package BBRK;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class BbrkDemo {
    cMIDlet midlet;
    Canvas canvas = null;

    public BbrkDemo(cMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void start() {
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
    public final void pause() {
    }

    public final void destroy(boolean unconditional) {
        canvas = null;
        midlet.restart();
    }

    public final void show() {
        Display.getDisplay(midlet).setCurrent(canvas);
    }
}
