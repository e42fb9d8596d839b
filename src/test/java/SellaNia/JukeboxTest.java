/*
 * One emulator run of the jukebox, held in a static field and started once, is walked through
 * intro, sound prompt, showcase pages, pause menu, credits, exit dialog, ad screen, a launched
 * scene and the purchase screen. JUnit runs the tests in name order, a_ to f_, and each one starts
 * from the menu state the one before left, so running a single test alone starts from the wrong
 * screen. The helpers read the menu state and fields through Emu, fetch strings by index from the
 * game object's getString, measure drawn text on the canvas image, and fake an interruption by
 * covering the display while paused.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emu;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run of the jukebox, driven by keys: each test goes on from where the one before ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JukeboxTest {
    /**
     * Shared by every test and never stopped here, so screen state carries from one test to the
     * next.
     */
    static Emu e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emu.start();
    }

    /**
     * The menu object held by cMIDlet; e_ checks that it becomes null once a scene is launched, so
     * any helper calling this after e_ gets null.
     */
    static Object game() throws Exception {
        return e.get("SellaNia.cMIDlet", "game");
    }

    /**
     * Gives each screen change up to 9000 ms, which covers the intro and loading waits in a_.
     */
    static void waitState(int s) throws Exception {
        e.waitMenu(s, 9000);
    }

    static String str(int i) throws Exception {
        return (String) e.call(game(), null, "getString", i);
    }

    /** Checks that row y of the screen holds white text exactly as wide as s drawn by the menu font. */
    static void assertDrawn(String s, int y) throws Exception {
        // Reads one 240-pixel row of the canvas and takes its leftmost and rightmost pixels whose
        // RGB is pure white, ignoring alpha.
        int[] row = new int[240];
        ((Image) e.call(null, "SellaNia.cMIDlet", "getCanvasImage")).getRGB(row, 0, 240, 0, y, 240, 1);
        int left = -1, right = -1;
        for (int x = 0; x < 240; x++) {
            if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
                if (left < 0) left = x;
                right = x;
            }
        }
        // Expects the white span to be one pixel narrower than stringWidth: for example,
        // stringWidth 50 needs left 95 and right 143. A row with no white pixel leaves left and
        // right at -1, so it measures as 1. The string itself is the failure message.
        assertEquals(s, (Integer) e.call(Emu.get(game(), "font"), null, "stringWidth", s) - 1, right - left + 1);
    }

    /** Covers the screen (an incoming call) while paused, then resumes. */
    static void interrupt() throws Exception {
        e.pause();
        Display.getDisplay((MIDlet) e.midlet).setCurrent(new Form("call"));
        Thread.sleep(300);
        // The Form covers the screen for 300 ms; after resuming, the 700 ms sleep lets the MIDlet
        // redraw before the caller waits for the menu it shows on return (10 on the showcase, 11
        // on the purchase screen).
        e.resume();
        Thread.sleep(700);
    }

    @Test
    public void a_introSoundLoadingAdShowcase() throws Exception {
        // Waits for state 1 and then 0; the right soft key in state 0 turns sound off, and FIRE in
        // state 9 leads to the showcase on page 6.
        waitState(1);
        waitState(0);
        e.key(Emu.SOFT_RIGHT);
        assertEquals(false, e.get("SellaNia.cMIDlet", "soundEnabled"));
        waitState(9);
        e.key(Emu.FIRE);
        waitState(2);
        assertEquals(6, e.menu("menuPage"));
    }

    @Test
    public void b_showcasePagesAndList() throws Exception {
        // Starting from page 6, seven RIGHT presses visit pages 0 to 6, so paging right from the
        // last page wraps to page 0.
        for (int p = 0; p <= 6; p++) {
            e.key(Emu.RIGHT);
            assertEquals(p, e.menu("menuPage"));
        }
        e.key(Emu.LEFT);
        assertEquals(5, e.menu("menuPage"));
        e.keys(Emu.RIGHT, Emu.DOWN, Emu.DOWN);
        assertEquals(2, e.getInt("SellaNia.GameScreen", "selectedItem"));
        // From item 2, three UP presses land on item 4, so moving up past the top wraps to the
        // bottom of the list.
        e.keys(Emu.UP, Emu.UP, Emu.UP);
        assertEquals(4, e.getInt("SellaNia.GameScreen", "selectedItem"));
        e.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(1, e.menu("menuPage"));
        assertEquals(2, e.menu("state"));
    }

    @Test
    public void c_showcasePauseCreditsExitNo() throws Exception {
        e.key(Emu.SOFT_LEFT);
        waitState(10);
        // DOWN then FIRE in the pause menu (10) opens state 13; the 200 ms sleep lets it draw
        // before row 90 is checked for string 34 followed by the version.
        e.keys(Emu.DOWN, Emu.FIRE);
        waitState(13);
        Thread.sleep(200);
        assertDrawn(str(34) + e.prop("MIDlet-Version"), 90);
        e.key(Emu.SOFT_RIGHT);
        waitState(10);
        // UP then FIRE opens the dialog in state 14; FIRE there without moving returns to the
        // showcase, while QuitTest presses DOWN first to quit.
        e.keys(Emu.UP, Emu.FIRE);
        waitState(14);
        e.key(Emu.FIRE);
        waitState(2);
        interrupt();
        waitState(10);
        e.key(Emu.FIRE);
        waitState(2);
        assertEquals(1, e.menu("menuPage"));
    }

    @Test
    public void d_adScreenOptions() throws Exception {
        // On page 1, FIRE opens state 7. The left soft key there offers three routes: state 12 and
        // back, the dialog (14) and back, and DOWN to the showcase on page 6. A double FIRE from
        // page 6 reaches state 7 again on page 1, ready for e_.
        e.key(Emu.FIRE);
        waitState(7);
        e.key(Emu.SOFT_LEFT);
        waitState(12);
        e.key(Emu.FIRE);
        waitState(7);
        e.key(Emu.SOFT_LEFT);
        e.keys(Emu.UP, Emu.FIRE);
        waitState(14);
        e.key(Emu.FIRE);
        waitState(7);
        e.key(Emu.SOFT_LEFT);
        e.keys(Emu.DOWN, Emu.FIRE);
        waitState(2);
        assertEquals(6, e.menu("menuPage"));
        e.keys(Emu.FIRE, Emu.FIRE);
        waitState(7);
        assertEquals(1, e.menu("menuPage"));
    }

    @Test
    public void e_launchStartsSceneAndFreesMenu() throws Exception {
        e.key(Emu.FIRE);
        // The lambda returns false whenever a read throws, so the wait keeps polling while the
        // scene starts. Success needs both the menu object released and currentScene set to -1.
        assertTrue(e.waitUntil(3000, () -> {
            try {
                return game() == null && e.getInt("SellaNia.cMIDlet", "currentScene") == -1;
            } catch (Exception x) {
                return false;
            }
        }));
        Object canvas = Emu.get(e.get("SellaNia.cMIDlet", "bbrkScene"), "canvas");
        assertTrue(e.waitUntil(2000, () -> e.current() == canvas));
    }

    @Test
    public void f_demoEndsOnPurchaseScreen() throws Exception {
        // Key 1 inside the scene ends it and shows the purchase screen (state 3), clearing the
        // scene reference.
        e.key('1');
        waitState(3);
        assertNull(e.get("SellaNia.cMIDlet", "bbrkScene"));
        assertEquals(1, e.menu("menuPage"));
        Thread.sleep(300);
        // Rows 220 and 280 must show strings 20 and 21 with their placeholders filled: * by string
        // 5 or the SMS-BBRK property, and # by SMS-OPERATOR.
        assertDrawn(str(20).replace("*", str(5)), 220);
        assertDrawn(str(21).replace("*", e.prop("SMS-BBRK")).replace("#", e.prop("SMS-OPERATOR")), 280);
        e.key(Emu.SOFT_LEFT);
        waitState(11);
        e.keys(Emu.DOWN, Emu.FIRE);
        waitState(13);
        e.key(Emu.SOFT_RIGHT);
        waitState(3);
        interrupt();
        waitState(11);
        e.keys(Emu.UP, Emu.FIRE);
        waitState(14);
        e.key(Emu.FIRE);
        waitState(3);
        // The URL is read before the MIDlet quits. The check that follows expects GameScreen's
        // launchUrl to hold exactly this application property.
        String url = e.prop("URL-BBRK");
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.FIRE); // the MIDlet quits before a release
        assertTrue(e.waitUntil(3000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != e.midlet));
        assertEquals(url, e.get("SellaNia.GameScreen", "launchUrl"));
    }
}
