package NBCO;

import static org.junit.Assert.*;

import harness.Emu;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NBCO's battles, launched from the jukebox and driven by keys, each inside the 60 s demo limit. The
 * record stores last from test to test: the win (h) and the saved battle (i) come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final String G = "NBCO.GameCanvas2";
    Emu e;

    @After
    public void tearDown() throws Exception {
        if (e != null) e.stop();
    }

    int g(String f) {
        try {
            return e.getInt(G, f);
        } catch (Exception x) {
            return -99;
        }
    }

    Object f(String name) throws Exception {
        return e.get(G, name);
    }

    /** The state on top of the state stack. */
    int top() {
        try {
            return ((int[]) f("unitFlags"))[g("selectedIndex")] & 0x7fffffff;
        } catch (Exception x) {
            return -99;
        }
    }

    /** The root node of the top menu level, or -1 with no menu. */
    int menu() {
        try {
            int d = g("depth");
            return d == 65535 ? -1 : ((char[]) f("nodeCells"))[2 + ((char[]) f("levelOffsets"))[d]];
        } catch (Exception x) {
            return -99;
        }
    }

    byte[] unit(int side, int i) throws Exception {
        return ((byte[][][]) f("entityTiles"))[side][i];
    }

    void waitFor(String what, long ms, BooleanSupplier c) throws Exception {
        assertTrue(what + " (state " + top() + ", menu " + menu() + ")", e.waitUntil(ms, c));
    }

    /** Jukebox: intro, sound off, ad, showcase page 6, row 3, NBCO page, ad screen, launch; then NBCO's main menu. */
    void launch() throws Exception {
        e = Emu.launch(false, 3);
        waitFor("NBCO main menu", 20000, () -> menu() == 282);
        Thread.sleep(1500);
    }

    /** Main menu row (0 campaign, 1 tutorial, 2 quick battle), then the battle's loading up to placement. */
    void start(int row) throws Exception {
        for (int i = 0; i < row; i++) e.key(Emu.DOWN);
        e.key(Emu.FIRE);
        waitFor("battle loading", 5000, () -> top() == 0 && g("gameState") == 1);
        waitFor("placement", 20000, () -> top() == 2);
    }

    /** Skips the messages on screen by fire, pressed only while the message shows its content. */
    void skip() throws Exception {
        for (int i = 0; i < 100; i++) {
            int t = g("currentTile"), a = g("animFrame4");
            if (t == -1 && !(top() == 5 || top() == 4)) return;
            if (t != -1 && a >= 12 && a < g("animLength") - 20) e.key(Emu.FIRE);
            else Thread.sleep(80);
        }
    }

    /** Skips the result messages until the results menu (74) is up. */
    void toResultsMenu() throws Exception {
        waitFor("results menu", 20000, () -> {
            try {
                skip();
                return menu() == 74;
            } catch (Exception x) {
                return false;
            }
        });
    }

    /** Auto-places the player's fleet and waits for the player's first turn. */
    void toBattle(int row) throws Exception {
        start(row);
        waitFor("placing", 15000, () -> g("currentTile") == -1 && g("highlightIndex") == 0);
        for (int i = 0; i < 5 && top() == 2; i++) {
            e.key('0');
            e.waitUntil(2000, () -> top() != 2);
        }
        myTurn();
    }

    void myTurn() throws Exception {
        turnOf(0);
    }

    /** Presses key and waits until the value that value reads changes: no second press on a slow frame. */
    void step(int key, IntSupplier value) throws Exception {
        int before = value.getAsInt();
        e.key(key);
        e.waitUntil(1000, () -> value.getAsInt() != before);
    }

    void aim(int x, int y) throws Exception {
        for (int i = 0; i < 30 && (g("cursorX2") != x || g("cursorY2") != y); i++) {
            int cx = g("cursorX2"), cy = g("cursorY2");
            step(cx < x ? Emu.RIGHT : cx > x ? Emu.LEFT : cy < y ? Emu.DOWN : Emu.UP, () -> g("cursorX2") * 100 + g("cursorY2"));
        }
        assertEquals(x * 100 + y, g("cursorX2") * 100 + g("cursorY2"));
    }

    /**
     * Aims the ship being placed, b (lb cells), where one of its cells lies on placed ship a (la
     * cells): the cursor is its first cell, and its direction keeps the rest on the map.
     */
    void aimOnto(byte[] a, int la, byte[] b, int lb) throws Exception {
        byte[] dx = (byte[]) f("dirX"), dy = (byte[]) f("dirY");
        int w = g("mapWidth2"), h = g("mapHeight2"), d = b[4];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int ex = x + dx[d] * (lb - 1), ey = y + dy[d] * (lb - 1);
                if (ex < 0 || ey < 0 || ex >= w || ey >= h) continue;
                for (int i = 0; i < lb; i++)
                    for (int k = 0; k < la; k++)
                        if (x + dx[d] * i == a[2] + dx[a[4]] * k && y + dy[d] * i == a[3] + dy[a[4]] * k) {
                            aim(x, y);
                            return;
                        }
            }
        fail("no place over the ship");
    }

    /** Aims at cell k of the enemy's ship i and fires. */
    void fireAt(int i, int k) throws Exception {
        fireAt(1, i, k);
    }

    /** Aims at cell k of ship i on side's board and fires. */
    void fireAt(int side, int i, int k) throws Exception {
        byte[] s = unit(side, i);
        byte[] dx = (byte[]) f("dirX"), dy = (byte[]) f("dirY");
        aim(s[2] + dx[s[4]] * k, s[3] + dy[s[4]] * k);
        e.key(Emu.FIRE);
    }

    /** An empty cell of the enemy's board. */
    int[] emptyCell() throws Exception {
        for (int y = 0; y < g("mapHeight2"); y++)
            for (int x = 0; x < g("mapWidth2"); x++)
                if (e.call(null, G, "findUnitAt", 1, x, y) == null) return new int[] {x, y};
        return null;
    }

    int log(int side, int i) throws Exception {
        return ((byte[][]) f("actionLog"))[side][i];
    }

    int len(int side) {
        try {
            return ((int[]) f("cardLengths"))[side];
        } catch (Exception x) {
            return -99;
        }
    }

    @Test
    public void a_campaignLevelLoadsWithBriefing() throws Exception {
        launch();
        e.key(Emu.FIRE);
        waitFor("battle loading", 5000, () -> top() == 0 && g("gameState") == 1);
        waitFor("bar moves", 5000, () -> g("lastY") > 2 && g("lastY") < 100);
        assertEquals(1, g("difficulty"));
        assertEquals(33 * 256 + 1, g("titleTextId"));
        assertEquals(34 * 256 + 1, g("headingTextId"));
        assertEquals(35 * 256 + 1, g("bodyTextId"));
        waitFor("placement", 20000, () -> top() == 2);
        assertArrayEquals(new byte[] {5, 5}, (byte[]) f("unitCountPerSide"));
        assertEquals(10, g("mapWidth2"));
    }

    @Test
    public void b_customBattleLoads() throws Exception {
        launch();
        start(2);
        assertEquals(26, g("difficulty"));
        assertEquals("briefing title", 256 + 3, g("titleTextId"));
        assertEquals("free play, no tutorial", 65535, g("phase"));
        assertArrayEquals(new byte[] {5, 5}, (byte[]) f("unitCountPerSide"));
        waitFor("placing", 15000, () -> g("currentTile") == -1 && g("highlightIndex") == 0);
    }

    @Test
    public void c_placement() throws Exception {
        launch();
        start(0);
        waitFor("placing", 15000, () -> g("currentTile") == -1 && g("highlightIndex") == 0);
        byte[] u0 = unit(0, 0), u1 = unit(0, 1);
        int x = u0[2];
        e.key(x > 0 ? Emu.LEFT : Emu.RIGHT);
        assertEquals(x > 0 ? x - 1 : x + 1, unit(0, 0)[2]);
        int dir = u0[4];
        e.key('*');
        assertNotEquals(dir, unit(0, 0)[4]);
        e.key(Emu.FIRE);
        assertEquals("placed, next ship", 1, g("highlightIndex"));
        aimOnto(u0, 5, u1, 4); // ship 1 (four cells) over ship 0
        e.key(Emu.FIRE);
        assertEquals("refused on the placed ship", 1, g("highlightIndex"));
        e.key('#');
        assertEquals("stepped back", 0, g("highlightIndex"));
        assertEquals(-5, unit(0, 1)[5]);
        e.key('0');
        waitFor("battle", 10000, () -> top() >= 3);
        for (int side = 0; side < 2; side++)
            for (int i = 0; i < 5; i++) assertTrue("side " + side + " ship " + i, unit(side, i)[5] > 0);
    }

    @Test
    public void d_turnsPassBetweenPlayerAndComputer() throws Exception {
        launch();
        toBattle(0);
        fireAt(0, 0);
        waitFor("shot", 5000, () -> len(0) == 1);
        assertEquals("a hit on a ship", 2, log(0, 0) & 7);
        assertEquals(4, unit(1, 0)[5]);
        waitFor("computer's turn", 15000, () -> g("currentSide2") == 1 && g("hintState") == 1);
        waitFor("computer fired", 15000, () -> len(1) == 1);
        myTurn();
        int[] c = emptyCell();
        int energy = ((int[]) f("hpValues"))[0];
        aim(c[0], c[1]);
        e.key(Emu.FIRE);
        waitFor("miss", 5000, () -> len(0) == 2);
        assertEquals("a miss", 1, log(0, 1) & 7);
        assertEquals("a miss charges energy", energy + 1, ((int[]) f("hpValues"))[0]);
        waitFor("computer's turn", 15000, () -> g("currentSide2") == 1);
        assertTrue(((Number) f("elapsedMillis")).longValue() < 60000);
    }

    @Test
    public void e_abilityHitsTheEnemyBoard() throws Exception {
        launch();
        toBattle(0);
        ((int[]) f("hpValues"))[0] = 6;
        e.key('0');
        waitFor("choosing a ship", 3000, () -> top() == 10);
        for (int i = 0; i < 8 && chosen() != 3; i++) step(Emu.DOWN, this::chosen); // ship 3 carries ability 5
        e.key(Emu.FIRE);
        waitFor("ship's ability", 5000, () -> g("actionType") == 5 && top() == 3);
        fireAt(2, 0);
        waitFor("resolved", 8000, () -> len(0) == 1);
        assertEquals("logged as ability 5", 6, log(0, 0) >> 3);
        assertTrue("the 3x3 blast hit ship 2", unit(1, 2)[5] < 3);
        assertEquals("energy spent", 0, ((int[]) f("hpValues"))[0]);
    }

    /** The ship chosen for its ability. */
    int chosen() {
        try {
            return ((byte[]) f("cachedUnit"))[0];
        } catch (Exception x) {
            return -99;
        }
    }

    String text(int id) throws Exception {
        return new String((byte[]) e.call(null, G, "getTile", id)).trim();
    }

    @Test
    public void g2_losingShowsThePlayersFiguresAndTheLoseMenu() throws Exception {
        launch();
        toBattle(0);
        byte[] s = unit(0, 4);
        ((byte[]) f("cardOffsets"))[0] = 1; // only ship 4 is left afloat, with one live cell
        ((byte[][][]) f("entityValues"))[0][s[0]][1] = 0;
        s[5] = 1;
        s[8] |= 1; // the computer knows where it is
        e.set(G, "loseMenu", 282); // this level's lose menu
        int[] c = emptyCell();
        aim(c[0], c[1]);
        e.key(Emu.FIRE);
        waitFor("results", 20000, () -> top() == 9);
        assertEquals(1, g("activeCellSide"));
        toResultsMenu();
        assertEquals("the player's shots, hits, misses, accuracy", "1 0 1 0",
                text(6657) + " " + text(6669) + " " + text(6671) + " " + text(6659));
        e.key(Emu.FIRE);
        waitFor("lose menu", 5000, () -> top() == 1 && menu() == 282);
    }

    @Test
    public void h_winningEndsWithResultsAndUnlocksTheNextLevel() throws Exception {
        launch();
        toBattle(0);
        win();
        assertEquals(0, g("activeCellSide"));
        assertTrue("ship 4 sunk", unit(1, 4)[5] <= 0);
        int[] st = (int[]) f("statValues");
        toResultsMenu();
        assertEquals("won", 1, st[8]);
        assertEquals("next level unlocked", 2, st[11]);
        assertEquals(2, st[10]);
        assertTrue("best score", ((int[]) f("bestScores"))[1] > 0);
        assertEquals("Shots", "2", text(6657));
        assertEquals("Accuracy % 100", text(6658) + " " + text(6659));
        e.key(Emu.FIRE);
        waitFor("menu after the battle", 5000, () -> top() == 1 && menu() == 1);
        assertTrue(((Number) f("elapsedMillis")).longValue() < 60000);
    }

    @Test
    public void i_inGameMenuClosesSavesAndQuits() throws Exception {
        launch();
        toBattle(0);
        int[] c = emptyCell();
        aim(c[0], c[1]);
        e.key(Emu.FIRE);
        myTurn();
        e.key(Emu.SOFT_RIGHT);
        waitFor("game menu", 3000, () -> menu() == 1);
        e.key(Emu.FIRE);
        waitFor("closed", 3000, () -> g("depth") == 65535 && top() == 3);
        e.key(Emu.SOFT_RIGHT);
        waitFor("game menu", 3000, () -> menu() == 1);
        e.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        waitFor("saved", 3000, () -> g("depth") == 65535);
        assertEquals(g("difficulty"), ((int[]) f("statValues"))[13]);
        quit();
        e.key(Emu.FIRE); // campaign resumes the saved battle
        waitFor("resumed", 20000, () -> top() == 3 || top() == 5);
        assertEquals("the shot before the save, read back from store 1", 1, len(0));
    }

    /** The game menu's Quit, then Main menu in the menu after a battle. */
    void quit() throws Exception {
        e.key(Emu.SOFT_RIGHT);
        waitFor("game menu", 3000, () -> menu() == 1);
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        waitFor("menu after a battle", 8000, () -> top() == 1 && menu() == 1);
        Thread.sleep(500);
        e.key(Emu.FIRE);
        waitFor("main menu", 5000, () -> menu() == 282);
        Thread.sleep(500);
    }

    @Test
    public void f_tutorialPlaysThroughEveryPhase() throws Exception {
        launch();
        start(1);
        assertEquals(0, g("difficulty"));
        assertEquals(0, g("phase"));
        waitFor("placing", 15000, () -> g("highlightIndex") == 0);
        // Placement: move, turn, confirm, step back, then '0' places the rest.
        phaseBy(1, () -> g("cursorX2") < g("mapWidth2") - 1 ? Emu.RIGHT : Emu.LEFT);
        phaseBy(2, () -> '*');
        phaseBy(3, () -> Emu.FIRE);
        phaseBy(4, () -> '#');
        phaseBy(5, () -> '0'); // the player's first turn
        myTurn();
        int tx = ((int[]) f("lastCursorX"))[0], ty = ((int[]) f("columnIndices"))[0]; // the cell that the tutorial points at
        aim(tx > 0 ? tx - 1 : tx + 1, ty);
        aim(tx, ty); // the last step lands on it
        waitFor("phase 6", 3000, () -> g("phase") == 6);
        myTurn();
        fireAt(0, 0);
        waitFor("a hit", 8000, () -> g("phase") == 7);
        myTurn();
        assertEquals(8, g("phase"));
        ((int[]) f("hpValues"))[0] = 6; // energy full
        fireAt(0, 1);
        myTurn();
        assertEquals(9, g("phase"));
        phaseBy(10, () -> '0');
        waitFor("choosing a ship", 3000, () -> top() == 10);
        assertEquals("ship type 0", 0, ((byte[]) f("cachedUnit"))[1]);
        e.key(Emu.FIRE);
        waitFor("ship 0's ability", 5000, () -> g("actionType") == 0 && top() == 3);
        int n = len(0);
        for (int k = 0; k < 3; k++) fireAt(1, k); // three cells of ship 1
        waitFor("resolved", 8000, () -> len(0) == n + 3);
        assertEquals("logged as ability 0", 1, log(0, n + 2) >> 3);
        assertEquals("ship 1 found", 1, unit(1, 1)[8] & 1);
        waitFor("the tutorial's last phase and message", 30000, () -> g("phase") == 11 && g("animIndex") == 72);
    }

    /** Presses the key that key gives, skipping the tutorial's messages, until the tutorial reaches phase. */
    void phaseBy(int phase, IntSupplier key) throws Exception {
        for (int k = 0; k < 40 && g("phase") < phase; k++) {
            skip();
            e.key(key.getAsInt());
            e.waitUntil(1000, () -> g("phase") >= phase);
        }
        assertEquals(phase, g("phase"));
    }

    /** Sinks the enemy's ship 4, with every other ship taken as sunk: the player wins. */
    void win() throws Exception {
        ((byte[]) f("cardOffsets"))[1] = 1; // only ship 4 (two cells) is left afloat
        fireAt(4, 0);
        myTurn();
        fireAt(4, 1);
        waitFor("results", 10000, () -> top() == 9);
    }

    @Test
    public void j_demoLimitCountsOnAfterResultsAndEndsOnThePurchaseScreen() throws Exception {
        launch();
        toBattle(2);
        win();
        toResultsMenu();
        assertEquals("the results pause the timer", true, f("timerPaused"));
        e.key(Emu.FIRE);
        waitFor("menu after the battle", 5000, () -> top() == 1 && menu() == 1);
        Thread.sleep(500);
        e.key(Emu.FIRE);
        waitFor("main menu", 5000, () -> menu() == 282);
        Thread.sleep(500);
        toBattle(2);
        waitFor("60 s of play", 75000, () -> {
            try {
                return e.getInt("SellaNia.cMIDlet", "pendingScene") == 3 && e.menu("state") == 3;
            } catch (Exception x) {
                return false;
            }
        });
        assertTrue(((Number) f("elapsedMillis")).longValue() > 60000);
    }

    /** True while the last turn's shots are replayed (Turn screen on, two players). */
    boolean replaying() {
        try {
            return (Boolean) f("replayMode");
        } catch (Exception x) {
            return false;
        }
    }

    /** Waits, skipping messages, for side's turn (in a two-player battle, with no replay running). */
    void turnOf(int side) throws Exception {
        waitFor("turn of side " + side, 30000, () -> {
            try {
                skip();
                return top() == 3 && g("currentSide2") == side && g("hintState") == 0 && g("currentTile") == -1 && !replaying();
            } catch (Exception x) {
                return false;
            }
        });
    }

    /** Two players (row rows down from the focused main menu row), each fleet placed by '0' (side 0 first); side 1 fires first. */
    void twoPlayers(int rows) throws Exception {
        start(rows);
        assertEquals("both sides by keys, hot-seat", 10, g("flags"));
        for (int side = 0; side < 2; side++) {
            int s = side;
            waitFor("side " + s + " placing", 15000, () -> {
                try {
                    skip();
                    return top() == 2 && g("currentSide2") == s && g("highlightIndex") == 0 && g("currentTile") == -1;
                } catch (Exception x) {
                    return false;
                }
            });
            for (int i = 0; i < 5 && top() == 2 && g("currentSide2") == s; i++) {
                e.key('0');
                e.waitUntil(2000, () -> top() != 2);
            }
        }
        turnOf(1);
    }

    /** Main menu: Options, Turn screen, the other of its two rows (the focus starts on the one set); back on Two players. */
    void toggleTurnScreen() throws Exception {
        e.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // Options
        waitFor("options", 3000, () -> menu() != 282);
        int options = menu();
        e.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE); // Turn screen
        waitFor("turn screen chooser", 3000, () -> menu() != options);
        e.keys(Emu.DOWN, Emu.FIRE, Emu.SOFT_RIGHT);
        waitFor("main menu", 3000, () -> menu() == 282);
        Thread.sleep(500);
        e.key(Emu.UP); // from Options
    }

    /**
     * Two players on one phone, with the Turn screen option off and then on, chosen by keys: each
     * side fires by keys on its own turn and the turn passes. Off, the turn screen (stage 40) comes
     * as the turn passes; on, it comes before the last turn's shots are replayed to the other side.
     */
    @Test
    public void k_twoPlayersTakeTurnsOnOnePhone() throws Exception {
        launch();
        int[] st = (int[]) f("statValues");
        toggleTurnScreen();
        assertEquals("off", 0, st[3]);
        twoPlayers(0);
        fireAt(0, 0, 0);
        waitFor("turn screen as the turn passes", 10000, () -> g("currentTile") == 40 && g("currentSide2") == 0);
        assertFalse("no replay", replaying());
        turnOf(0);
        assertEquals("side 1's shot", 1, len(1));
        assertEquals(4, unit(0, 0)[5]);
        fireAt(1, 0, 0);
        waitFor("side 0's shot", 5000, () -> len(0) == 1);
        turnOf(1);
        assertEquals(4, unit(1, 0)[5]);
        quit();
        toggleTurnScreen();
        assertEquals("on", 1, st[3]);
        twoPlayers(0);
        fireAt(0, 0, 0);
        waitFor("turn screen, then side 1's shot replayed", 10000, () -> g("currentTile") == 40 && replaying());
        turnOf(0);
        assertEquals("side 1's shot, replayed", 1, len(1));
        fireAt(1, 0, 0);
        waitFor("side 0's shot after the replay", 5000, () -> len(0) == 1);
        assertTrue(((Number) f("elapsedMillis")).longValue() < 60000);
    }
}
