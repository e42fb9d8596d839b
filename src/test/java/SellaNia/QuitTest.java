package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emu;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The two ways out of the showcase: the exit dialog's yes, and page 5's operator link. */
public class QuitTest {
    Emu e;

    /** Presses select without a release: the MIDlet is gone by then. */
    void pressToQuit() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.FIRE);
        assertTrue(e.waitUntil(3000, () -> MIDletBridge.getCurrentMIDlet() != e.midlet));
    }

    @Test
    public void exitDialogYesQuitsAndOperatorLinkOpens() throws Exception {
        e = Emu.showcase(true);
        e.key(Emu.SOFT_LEFT);
        e.waitMenu(10, 9000);
        e.key(Emu.UP);
        e.key(Emu.FIRE);
        e.waitMenu(14, 9000);
        e.key(Emu.DOWN);
        pressToQuit();
        e.stop();

        e = Emu.showcase(false);
        String url = e.prop("URL-OPERATOR");
        e.key(Emu.LEFT);
        pressToQuit();
        assertEquals(url, e.get("SellaNia.GameScreen", "launchUrl"));
    }
}
