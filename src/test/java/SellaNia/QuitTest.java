package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emu;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The two ways out of the showcase: the exit dialog's yes, and page 5's operator link. */
public class QuitTest {
    Emu e;

    void waitState(int s) throws Exception {
        e.waitUntil(9000, () -> {
            try {
                return Emu.getInt(e.get("SellaNia.cMIDlet", "game"), "state") == s;
            } catch (Exception x) {
                return false;
            }
        });
        assertEquals(s, Emu.getInt(e.get("SellaNia.cMIDlet", "game"), "state"));
    }

    void toShowcase(int soundKey, boolean sound) throws Exception {
        e = Emu.start();
        waitState(0);
        e.key(soundKey);
        assertEquals(sound, e.get("SellaNia.cMIDlet", "loaded"));
        waitState(9);
        e.key(Emu.FIRE);
        waitState(2);
    }

    /** Presses select without a release: the MIDlet is gone by then. */
    void pressToQuit() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.FIRE);
        assertTrue(e.waitUntil(3000, () -> MIDletBridge.getCurrentMIDlet() != e.midlet));
    }

    @Test
    public void exitDialogYesQuitsAndOperatorLinkOpens() throws Exception {
        toShowcase('5', true);
        e.key(Emu.SOFT_LEFT);
        waitState(10);
        e.key(Emu.UP);
        e.key(Emu.FIRE);
        waitState(14);
        e.key(Emu.DOWN);
        pressToQuit();
        e.stop();

        toShowcase('0', false);
        String url = ((javax.microedition.midlet.MIDlet) e.midlet).getAppProperty("URL-OPERATOR");
        e.key(Emu.LEFT);
        pressToQuit();
        assertEquals(url, e.get("SellaNia.GameScreen", "launchUrl"));
    }
}
