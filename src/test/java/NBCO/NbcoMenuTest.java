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

    int g(String field) {
        try {
            return ((Number) e.get(G, field)).intValue();
        } catch (Exception x) {
            return -99;
        }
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
            char[] a = (char[]) e.get(G, "nodeCells"), b = (char[]) e.get(G, "levelOffsets");
            return a[field + b[g("depth")]];
        } catch (Exception x) {
            return -99;
        }
    }

    /** Presses key until the menu on top is m (and the focus f, if >= 0), waiting for each press to tell. */
    void to(int key, int m, int f) throws Exception {
        for (int i = 0; i < 12 && (menu() != m || f >= 0 && focus() != f); i++) {
            int m0 = menu(), f0 = focus();
            e.key(key);
            e.waitUntil(1500, () -> menu() != m0 || focus() != f0);
        }
        assertEquals(m, menu());
        if (f >= 0) assertEquals(f, focus());
    }

    int[] stats() throws Exception {
        return (int[]) e.get(G, "statValues");
    }

    String text(int id) throws Exception {
        return new String((byte[]) e.call(null, G, "getTile", id)).trim();
    }

    // Node ids of script 62 (tools/NbcoData.java): main menu 282 (rows 284 Campaign .. 293 Exit),
    // options 416 (rows 418-421), choosers sound 400, messages 404, key layout 412 (rows +2, +3),
    // stats 326, awards 33, medals 151, help 1033, about 444.

    /** Waits for the main menu, focused on its first row and taking keys. */
    void mainMenu() throws Exception {
        assertTrue(e.waitUntil(20000, () -> state() == 1 && menu() == 282 && focus() == 284 && g("levelCount") > 6));
    }

    /** Loading bar, main menu, options chosen by keys, Exit to the jukebox; the options last after a restart. */
    @Test
    public void loadingMenusOptionsExitAndRestart() throws Exception {
        e = Emu.launch(false, 3);
        java.util.Set<Integer> bar = new java.util.TreeSet<>();
        e.waitUntil(20000, () -> {
            if (state() == 0) bar.add(g("lastY"));
            return state() == 1 && menu() == 282;
        });
        mainMenu();
        assertTrue("bar " + bar, bar.contains(50) && bar.size() >= 4);
        assertEquals(0, g("gameState"));
        assertTrue((Boolean) e.get("NBCO.MidiPlayer", "enabled"));
        to(Emu.DOWN, 282, 285);
        to(Emu.UP, 282, 284);
        to(Emu.UP, 282, 293);
        to(Emu.DOWN, 282, 284);
        to(Emu.DOWN, 282, 288);
        to(Emu.FIRE, 416, 418);
        to(Emu.FIRE, 400, 402); // sound: On focused (event 170)
        to(Emu.DOWN, 400, 403);
        to(Emu.FIRE, 416, -1);
        assertFalse((Boolean) e.get("NBCO.MidiPlayer", "enabled"));
        to(Emu.DOWN, 416, 419);
        to(Emu.FIRE, 404, 406); // messages: On (event 171)
        to(Emu.DOWN, 404, 407);
        to(Emu.FIRE, 416, -1);
        to(Emu.DOWN, 416, 421);
        to(Emu.FIRE, 412, 414); // key layout: A (event 173)
        to(Emu.DOWN, 412, 415);
        to(Emu.FIRE, 416, -1);
        assertEquals(0, stats()[0]);
        assertEquals(0, stats()[4]);
        assertEquals(1, stats()[5]);
        to(Emu.SOFT_RIGHT, 282, 288);
        to(Emu.UP, 282, 286);
        to(Emu.DOWN, 282, 293);
        assertEquals(0, g("elapsedMillis")); // the 60 s demo clock runs in battle states only
        e.key(Emu.FIRE); // Exit: the demo ends on NBCO's purchase screen
        e.waitMenu(3, 10000);
        assertEquals(3, e.getInt("SellaNia.cMIDlet", "pendingScene"));
        assertNull(e.get("SellaNia.cMIDlet", "nbcoScene"));
        e.stop();
        e = Emu.launch(false, 3);
        mainMenu();
        assertArrayEquals(new int[] {0, 0, 1}, new int[] {stats()[0], stats()[4], stats()[5]});
        assertFalse((Boolean) e.get("NBCO.MidiPlayer", "enabled"));
        to(Emu.DOWN, 282, 288);
        to(Emu.FIRE, 416, 418);
        to(Emu.FIRE, 400, 403); // sound: Off focused
    }

    /** Stats, level scores, awards, medals, help pages, About with the version; pause and resume. */
    @Test
    public void statsAwardsHelpAboutPauseResume() throws Exception {
        e = Emu.launch(false, 3);
        mainMenu();
        stats()[8] = 3; // three battles won, award 2 and medal 1 won
        stats()[14] = 2;
        stats()[15] = 1;
        ((int[]) e.get(G, "bestScores"))[2] = 1234;
        to(Emu.DOWN, 282, 289);
        to(Emu.FIRE, 326, -1);
        assertEquals("Won 3 Lost 0", text(3841)); // event 201
        assertEquals("1 of 30", text(3845));
        assertEquals("1 of 18", text(3847));
        assertEquals("Cadet", text(3843)); // rank of statValues[10] 1
        assertEquals("1334", text(3853)); // event 140: 50 per award and medal plus best scores
        to(Emu.FIRE, 422, 424); // level scores: event 141 per row
        assertEquals("0", text(3850));
        to(Emu.DOWN, 422, 425);
        assertEquals("1234", text(3850));
        to(Emu.SOFT_RIGHT, 326, -1);
        to(Emu.SOFT_RIGHT, 282, 289);
        to(Emu.DOWN, 282, 290);
        to(Emu.FIRE, 33, 35); // awards: event 203 sets the icon (node 68): 3 not won, 2 won
        assertEquals(3, e.call(null, G, "readProperty", 68, 8));
        to(Emu.DOWN, 33, 36);
        assertEquals(2, e.call(null, G, "readProperty", 68, 8));
        to(Emu.RIGHT, 151, 153); // medals: event 204 on node 172
        assertEquals(2, e.call(null, G, "readProperty", 172, 8));
        to(Emu.DOWN, 151, 154);
        assertEquals(3, e.call(null, G, "readProperty", 172, 8));
        to(Emu.SOFT_RIGHT, 33, -1);
        to(Emu.SOFT_RIGHT, 282, 290);
        to(Emu.DOWN, 282, 291);
        to(Emu.FIRE, 1033, -1); // help: pages on node 1036
        assertEquals(0, g("textPage"));
        e.key('8');
        assertEquals(1, g("textPage"));
        e.key('2');
        assertEquals(0, g("textPage"));
        to(Emu.SOFT_RIGHT, 282, 291);
        to(Emu.DOWN, 282, 292);
        to(Emu.FIRE, 444, -1); // about: event 205 writes the MIDlet-Version into text 6400
        String version = e.prop("MIDlet-Version");
        assertTrue(text(6400), text(6400).contains("Version " + version));
        to(Emu.SOFT_RIGHT, 282, 292);
        e.pause();
        assertTrue((Boolean) e.get(G, "isPaused"));
        int frames = g("levelCount");
        Thread.sleep(500);
        assertEquals(frames, g("levelCount"));
        e.resume();
        assertTrue(e.waitUntil(2000, () -> g("levelCount") > frames));
        assertFalse((Boolean) e.get(G, "isPaused"));
        to(Emu.UP, 282, 291);
    }
}
