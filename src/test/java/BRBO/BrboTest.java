/*
 * Drives a demo game through an emulator harness. It reads and calls the game's fields and methods
 * by class and name, and checks them between key presses. The tests run in name order and share
 * one static emulator, so each test starts on the screen where the one before it stopped. Only the
 * first test and the last one launch the game; the last one stops and relaunches it so that the
 * record store must hold the saved values. Most helpers wait for a state number that is read from
 * a ring of states indexed by the current frame.
 */
package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emu;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The brain-training demo launched from the jukebox; each test goes on from where the one before ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrboTest {
    /**
     * Set by launch(); every later test and helper uses the session it left running.
     */
    static Emu e;
    /**
     * Name of the game's class: the launch check matches the current screen against it, and most
     * reads and calls target it.
     */
    static final String F = "BRBO.FireEngine";

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls c until it is true or ms pass, and returns the result without asserting. An exception
     * inside c counts as false, so a read made while the game is still loading is retried.
     */
    static boolean until(long ms, Check c) throws Exception {
        return e.waitUntil(ms, () -> {
            try {
                return c.ok();
            } catch (Exception x) {
                return false;
            }
        });
    }

    /** Jukebox: sound on, row 4 (BRBO), launch. */
    static void launch() throws Exception {
        e = Emu.launch(true, 4);
        assertTrue(e.waitUntil(5000, () -> e.current() != null && e.current().getClass().getName().equals(F)));
    }

    static int state() throws Exception {
        // The state is the stateRing entry at the index held in frame; the two fields are read in
        // separate calls.
        return ((int[]) e.get(F, "stateRing"))[e.getInt(F, "frame")];
    }

    static void waitState(int s, long ms) throws Exception {
        // The result of until is dropped, so the assert below reports the state actually seen if
        // the wait timed out.
        until(ms, () -> state() == s);
        assertEquals(s, state());
    }

    static int save(int i) throws Exception {
        // The entry is a Java byte, so stored values above 127 would read back as negative.
        return ((byte[]) e.get(F, "saveData"))[i];
    }

    static String text(int i) throws Exception {
        return ((String[]) e.get(F, "texts"))[i];
    }

    static void key(int code, int state) throws Exception {
        e.key(code);
        waitState(state, 3000);
    }

    /** Presses the key the stand-in game asks for and waits until a frame has counted it. */
    static void rightKey() throws Exception {
        // The count is taken before the press, so the wait below needs a new increment rather than
        // one already counted.
        int right = e.getInt("BRBO.MiniGame", "right");
        // Adding the digit to '0' gives that digit's key code; for example, digit 7 gives '7'.
        e.key('0' + e.getInt("BRBO.MiniGame", "digit"));
        assertTrue(until(3000, () -> e.getInt("BRBO.MiniGame", "right") > right));
    }

    @Test
    public void a_loadingBannerTitleFirstRunProfile() throws Exception {
        launch();
        waitState(3, 3000);
        waitState(50, 8000);
        assertEquals(true, e.get(F, "soundOn"));
        waitState(4, 5000);
        key(Emu.FIRE, 30);
        // Name from the grid: A, B, then Delete (row 4, left) and OK.
        e.keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        // B was deleted, so the saved name at offset 7 is just A.
        assertEquals("A", e.call(null, F, "getSaveString", 7));
        e.keys(Emu.DOWN, Emu.FIRE);
        assertEquals(1, save(13));
        // An impossible day (39) is held to 31, then to April's 30; a valid date typed over it stays as typed.
        e.keys('3', '9', '0', '4');
        int[] st = (int[]) e.get(F, "state");
        // Day and month are held as single digits in state[3..6], so this builds the string
        // "30/04".
        assertEquals("30/04", "" + st[3] + st[4] + "/" + st[5] + st[6]);
        e.keys(Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT, '3', '1', '1', '2', '1', '9', '9', '0', Emu.FIRE);
        waitState(5, 3000);
        // Year, day and month are read back from save offsets 14, 16 and 17.
        assertEquals((short) 1990, e.call(null, F, "getSaveShort", 14));
        assertEquals(31, save(16));
        assertEquals(12, save(17));
        assertTrue(until(2000, () -> e.getInt(F, "currentScene") == 8));
        e.key(Emu.FIRE);
        assertEquals(1, e.getInt(F, "currentScene"));
    }

    @Test
    public void b_lockedRowsOptionsAboutHelp() throws Exception {
        e.keys(Emu.DOWN, Emu.FIRE);
        assertEquals(true, e.get(F, "selectPressed"));
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        key(Emu.FIRE, 11);
        e.key(Emu.FIRE);
        assertEquals(false, e.get(F, "soundOn"));
        e.key(Emu.FIRE);
        assertEquals(true, e.get(F, "soundOn"));
        e.keys(Emu.DOWN, Emu.FIRE);
        assertEquals(true, e.get(F, "selectPressed"));
        assertEquals("Locked in demo", ((String[]) e.get(F, "itemLabels"))[5]);
        key(Emu.SOFT_LEFT, 5);
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        key(Emu.FIRE, 10);
        assertTrue(((String[]) e.get(F, "itemLabels"))[0].contains("Version " + e.prop("MIDlet-Version") + "|"));
        assertTrue(until(3000, () -> e.getInt("BRBO.ScreenManager", "scrollOffset") > 0));
        key(Emu.SOFT_LEFT, 5);
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        key(Emu.FIRE, 9);
        e.keys(Emu.RIGHT, Emu.DOWN, Emu.RIGHT);
        int[] sel = (int[]) e.get("BRBO.ScreenManager", "optionSelection");
        assertEquals(1, sel[0]);
        assertEquals(1, sel[1]);
        assertTrue(until(3000, () -> sel[2] > 0));
        key(Emu.SOFT_LEFT, 5);
    }

    @Test
    public void c_testFourGamesPauseResultsGraphs() throws Exception {
        e.key(Emu.FIRE);
        for (int c = 0; c < 4; c++) {
            // Game states 14, 17, 20 and 23 for c = 0 to 3.
            int game = 14 + c * 3;
            waitState(game, 5000);
            for (int k = 0; k < 3 + c; k++) rightKey();
            // (digit + 1) % 10 always differs from the asked digit (9 gives 0), so this answer is
            // wrong and ends the run of 3 + c right answers.
            e.key('0' + (e.getInt("BRBO.MiniGame", "digit") + 1) % 10);
            if (c == 0) {
                // Pause: sound off and on, help inside the panel, continue.
                key(Emu.SOFT_RIGHT, 26);
                e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
                assertEquals(false, e.get(F, "soundOn"));
                e.key(Emu.FIRE);
                assertEquals(true, e.get(F, "soundOn"));
                e.keys(Emu.DOWN, Emu.DOWN);
                key(Emu.FIRE, 9);
                key(Emu.SOFT_LEFT, 26);
                e.keys(Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP);
                key(Emu.FIRE, game);
            }
            assertTrue(until(70000, () -> state() != game));
            // For c = 0 to 3 this expects 10, 14, 18 and 22.
            assertEquals((3 + c) * 4 - 2, save(391 + c));
        }
        waitState(13, 5000);
        assertEquals(1, save(436));
        // (10 + 14 + 18 + 22) / 4 = 16. The same value is also expected in state[15] below.
        assertEquals((10 + 14 + 18 + 22) / 4, save(396 + 4));
        e.keys(Emu.FIRE, Emu.FIRE);
        assertTrue(until(6000, () -> e.getInt(F, "currentScene") == 5));
        assertEquals(16, ((int[]) e.get(F, "state"))[15]);
        boolean fireworks = false;
        // The flag is true if any particle array is non-empty; |= keeps an earlier true.
        for (Object p : (Object[]) e.get("BRBO.ScreenManager", "fireworks")) fireworks |= Emu.getInt(p, "length") > 0;
        assertTrue(fireworks);
        assertEquals(text(0x46), e.get(F, "currentText"));
        key(Emu.FIRE, 7);
        assertEquals(5, e.getInt(F, "currentScene"));
        Thread.sleep(800);
        // The tip stays up and leaves the view's name and arrows (y 32 to 44) to be seen.
        assertEquals(1, e.getInt(F, "messageState"));
        // 13 rows from y = 32 cover y 32 through 44, across the full 240 pixel width.
        int[] band = new int[240 * 13];
        ((javax.microedition.lcdui.Image) e.get(F, "buffer")).getRGB(band, 0, 240, 0, 32, 240, 13);
        // Alpha is masked off so only the RGB value is compared with the tip's colour.
        for (int p : band) assertTrue((p & 0xFFFFFF) != 0xFFFFCC);
        e.keys(Emu.RIGHT, Emu.RIGHT);
        assertEquals(1, e.getInt(F, "currentScene"));
        key(Emu.SOFT_RIGHT, 5);
    }

    @Test
    public void d_pauseMainMenu() throws Exception {
        // save(437) % 3 picks state 14, 15 or 16. After the tests above it reads 2, which the
        // restart test also expects.
        int game = 14 + save(437) % 3;
        e.key(Emu.FIRE);
        waitState(game, 5000);
        key(Emu.SOFT_RIGHT, 26);
        e.keys(Emu.DOWN, Emu.DOWN);
        key(Emu.FIRE, 27);
        key(Emu.SOFT_RIGHT, 5);
    }

    @Test
    public void e_exitToPurchaseScreen() throws Exception {
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        key(Emu.FIRE, 27);
        // The first argument is the assert message.
        assertEquals("the right soft key confirms", "No Yes", text(146) + " " + text(147));
        e.key(Emu.SOFT_RIGHT);
        e.waitMenu(3, 15000);
        // pendingScene belongs to the host class, not the game, and is read once the menu is up.
        assertEquals(4, e.getInt("SellaNia.cMIDlet", "pendingScene"));
    }

    @Test
    public void f_saveLastsAfterRestartPauseExit() throws Exception {
        // Stopping and relaunching means the name, results and counter checked below can only come
        // from stored data.
        e.stop();
        launch();
        waitState(4, 15000);
        key(Emu.FIRE, 5);
        assertEquals("A", e.call(null, F, "getSaveString", 7));
        assertEquals(1, save(436));
        assertEquals(2, save(437));
        assertTrue(until(2000, () -> e.getInt(F, "currentScene") == 8));
        e.key(Emu.FIRE);
        e.key(Emu.FIRE);
        waitState(16, 5000);
        key(Emu.SOFT_RIGHT, 26);
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        key(Emu.FIRE, 27);
        e.key(Emu.SOFT_RIGHT);
        e.waitMenu(3, 15000);
    }
}
