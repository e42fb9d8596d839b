package NBCO;

import static org.junit.Assert.*;

import harness.Emu;
import org.junit.After;
import org.junit.Test;

/** NBCO's loading and menus, launched from its page in the jukebox and driven by keys. */
public class NbcoMenuTest {
    static final String G = "NBCO.GameCanvas2";
    Emu e;

    @After
    public void tearDown() throws Exception {
        if (e != null) e.stop();
    }

    int gs(String field) {
        try {
            return Emu.getInt(e.get("SellaNia.cMIDlet", "game"), field);
        } catch (Exception x) {
            return -99;
        }
    }

    int g(String field) {
        try {
            return ((Number) e.get(G, field)).intValue();
        } catch (Exception x) {
            return -99;
        }
    }

    /** Presses key while the jukebox stays in state (and page, if >= 0). */
    void press(int key, int state, int page) throws Exception {
        for (int i = 0; i < 8 && gs("state") == state && (page < 0 || gs("menuPage") == page); i++) {
            e.key(key);
            e.waitUntil(1500, () -> gs("state") != state || page >= 0 && gs("menuPage") != page);
        }
    }

    void waitGs(int state, long ms) throws Exception {
        assertTrue("jukebox state " + gs("state"), e.waitUntil(ms, () -> gs("state") == state));
    }

    void launch() throws Exception {
        e = Emu.start();
        waitGs(0, 30000);
        press('0', 0, -1);
        waitGs(9, 20000);
        press(Emu.FIRE, 9, -1);
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        press(Emu.FIRE, 2, 6);
        press(Emu.FIRE, 2, 3);
        waitGs(7, 5000);
        press(Emu.FIRE, 7, -1);
    }

    int state() {
        try {
            return ((int[]) e.get(G, "unitFlags"))[g("selectedIndex")] & 0x7FFFFFFF;
        } catch (Exception x) {
            return -99;
        }
    }

    /** The root node of the menu on top, and the node focused in it. */
    int menu() {
        return level(2);
    }

    int focus() {
        return level(0);
    }

    int level(int field) {
        try {
            char[] a = (char[]) e.get(G, "charsA"), b = (char[]) e.get(G, "charsB");
            return a[field + b[g("depth")]];
        } catch (Exception x) {
            return -99;
        }
    }

    @Test
    public void explore() throws Exception {
        launch();
        for (int i = 0; i < 10; i++) {
            System.out.println("t" + i + " state=" + state() + " gameState=" + g("gameState") + " bar=" + g("lastY") + " depth=" + g("depth") + " menu=" + menu() + " focus=" + focus());
            Thread.sleep(300);
        }
        int[] ks = {Emu.DOWN, Emu.DOWN, Emu.UP, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.DOWN, Emu.FIRE, Emu.SOFT_RIGHT, Emu.DOWN, Emu.FIRE, Emu.SOFT_RIGHT, Emu.DOWN, Emu.DOWN, Emu.FIRE};
        for (int k : ks) {
            e.key(k);
            Thread.sleep(300);
            System.out.println("key " + k + " state=" + state() + " depth=" + g("depth") + " menu=" + menu() + " focus=" + focus() + " midi=" + e.get("NBCO.MidiPlayer", "enabled") + " thread=" + e.get(G, "gameThread"));
        }
    }
}
