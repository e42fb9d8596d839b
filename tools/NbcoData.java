/*
 * Writes NBCO's data (placeholders) into the folder given (src/main/resources/NBCO):
 *   java tools/NbcoData.java src/main/resources/NBCO
 * All numbers are big-endian (DataInputStream) except inside sprites (SpriteFont's little-endian
 * layout). Art is plain boxes of one colour; texts are short ASCII labels of what each does.
 *
 * Files. info.bar: u8 file count (17), s32 N, N x s32 (file << 24 | index of the chunk in that
 * file); a chunk id is its place in this list. dataNNN.bar: s32 K, K x (s32 length, bytes).
 * Chunk ids -> file:
 *   0-52 text rows (file 0, one row a chunk, in order; text id = row << 8 | index; a row is
 *        u8 count, count x (u8 length or 255 + u16 length, ASCII bytes; 10 breaks a line)),
 *   53 header sprite, 54 progress sprite (file 1), 55-61 tables and 63-65 fonts (file 2),
 *   62 menu UI script and 173 menu icon sprite (file 3), 137-152 UI sprites (file 14),
 *   157-172 MIDI tracks (file 16). Battle data, plain placeholders played through in
 *   NBCO.BattleTest: 66 levels 0-25 (file 5: s32 0, per level s8 -1,
 *   s32 flags, s16 title, heading and body texts, s8 commander, shots, width, height, map type,
 *   palette, colour, player side, active player, away colour, away portrait, starting side; per side s32
 *   byte count and (type, -1) pairs), 120-134 battle sprites (file 13), 136 battle UI script
 *   (file 13: 1 game menu, 13 fleet list, 74 results), 153-156 portraits (file 15), 174-177 unit
 *   sprites and 179 map sprite (file 12), 178 ability sprite (file 11), 180 a 14x14 map stream
 *   (file 12: s8 w, s8 h, s32, w*h tiles, s32 count of s16, markers (kind, x, y), kinds 0 and 1
 *   the board origins). Unused ids 67-119 are empty chunks (file 5).
 * Tables (each starts with an ignored s32): 55 units, 24 x (8 s16: name text, short name text,
 *   hint sequence, length, sink timing, ability type, counts as ship, can be aimed at; s32 2, two s16
 *   sprite chunks per colour; s32 2, two more); 56 ability animations, 11 x (s32 n, n s8; three
 *   times s32 n, n s32; s8; s32 n, n s16 sprite chunk per side); 57 map types, 11 x (s16 map
 *   sprite chunk, s16 layer 0 stream, s16 layer 1 stream or -1, s8 palette count, s32 n, n s32
 *   grid colours, 8 x (s32 n, n s32)); 58 text sequences, 74 x (s8 flag, s32 n, n s16 pairs
 *   (owner, text)); 59 stages, 65 x 4 s16; 60 commanders, 18 x 2 s16; 61 sine, s32 91, 91 s16
 *   (Q14, 0..90 degrees; this one has no leading s32).
 *
 * UI script (chunk 62, read by GameCanvas2.load; all values u16): node capacity, descriptor count
 * D, descriptors' length, descriptors, script length, script. Descriptor i is node id i + 1; a
 * menu (pushMenu(id)) is the tree of consecutive ids from its root, in preorder. A descriptor:
 * kind (0 group, 1 text, 2 sprite, 3 box), child count, 0, slot defaults (kind 0: 7 slots, others
 * 10: flags, x, y, w, h (relative to the parent), scroll x, scroll y, then for text: text id,
 * palette, font | align bits (0x1000 left, 0x2000 right, 0x8000 top); sprite: chunk id,
 * animation, step; box: outline and fill colour 0xRGB, corner), a mask of the events 0-15 it
 * handles + one script offset per set bit, then the slots that frame 1 (focused) and frame 2
 * (disabled) change: a mask + one value per set bit. Flags: 1 events < 20 go to handleEvent,
 * 2 hidden, 4 disabled, 8 size from children, 0x80 hides the levels below, 0x100 marked for
 * repaint (set in every default, as setFrame copies the defaults back), 0x400 a mark passes to the
 * parent. Events: 0-3 up, down, left, right, 4 fire (also left soft key), 5 right soft key,
 * 6 any key, 7 focus/shown, 8 built, 10 focus lost, 11 every frame, 17 paint. Script ops (op,
 * target node or 0 for the node itself, operands): 0 end; 1 focus; 2 set property p v; 3 frame
 * f; 4/5 enable/disable; 6/7 show/hide; 8/9 scroll by d; 10 event 21 a; 11 game event e a b
 * (GameCanvas2.handleEvent); 12 call offset; 13 push menu target; 14 pop n levels (0 all);
 * 15 animate; 16 mark for repaint.
 * Menus here (script 62): 282 main (Campaign 132 65534 + 163, Tutorial 131 0 + 163, Quick battle
 * 129 (a campaign level's flags go) + 130 settings + 128, Two players the same + flag bits 1 and 3
 * (130 1 1, 130 3 1), Options, Stats, Awards, Help, About, Exit 134; built: 187 first, 178-181
 * win/lose menu 1; shown: 136 soft keys (label ids right, left), 168 music 170); options 170
 * sound, 171 messages, 172 turn screen, 173 key layout, each a two-row chooser setting statValues
 * by 186 (0, 4, 3, 5); stats
 * (201, 202 on node 348, 140; level scores by 141); awards (203 on node 68), medals (204 on node
 * 172); help (node 1036 pages 6400-6410, 205); about (text 6400, 205); 1 after a battle (main
 * menu, replay 132 65532, next 132 65531); 74 results (211 on nodes 75-77). Right soft key pops.
 * Script 136: 1 game menu (continue 192, fleet 13, save 133, quit 197), 74 results (continue 197).
 * Menu texts are row 1 (256 on); the code's own text ids are labelled where they are set below.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class NbcoData {
    static final TreeMap<Integer, byte[]> CHUNKS = new TreeMap<>();
    static final TreeMap<Integer, Integer> FILE_OF = new TreeMap<>();
    static final TreeMap<Integer, String> TEXTS = new TreeMap<>();

    static void put(int id, int file, byte[] data) {
        CHUNKS.put(id, data);
        FILE_OF.put(id, file);
    }

    // ---- byte writers ----
    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static byte[] end() {
        return bytes.toByteArray();
    }

    static void s8(int v) throws IOException { out.writeByte(v); }
    static void s16(int v) throws IOException { out.writeShort(v); }
    static void s32(int v) throws IOException { out.writeInt(v); }
    static void le16(int v) throws IOException { out.writeByte(v); out.writeByte(v >> 8); }

    // ---- texts ----
    static void text(int id, String s) {
        TEXTS.put(id, s);
    }

    static int row(int r) {
        return r << 8;
    }

    static void texts() {
        text(0, "-");
        // menu labels (row 1)
        String[] menu = {"Fleet Battle", "Campaign", "Tutorial", "Quick battle", "Options", "Stats",
            "Awards", "Help", "About", "Exit", "Select", "Back", "Sound", "Messages", "Turn screen",
            "Key layout", "On", "Off", "Layout A", "Layout B", "Level scores", "Medals", "Battle over",
            "Main menu", "Replay level", "Next level", "Results", "Continue", "Rank", "Won / lost",
            "Awards won", "Medals won", "Total score", "Award points", "Medal points", "Best score",
            "Best level", "Achievements", "Game menu", "Fleet", "Save", "Two players"};
        for (int i = 0; i < menu.length; i++) text(row(1) + i, menu[i]);
        for (int i = 0; i < 27; i++) text(row(1) + 64 + i, "Level " + i);
        text(1026, "Enemy uses ability");
        text(1027, "Player 1 ability");
        text(1028, "Player 2 ability");
        text(1029, "You use ability");
        text(2561, "Locked item");
        text(2563, "Locked item");
        text(2612, "Locked item");
        text(2620, "Not in this demo");
        text(2645, "Locked item");
        text(2648, "Unlocked");
        text(2652, "Player 1"); // side 0's label, side 1's below
        text(2653, "Player 2");
        text(2817, "Shots:");
        // stats (row 15): value holders are overwritten by events 140 and 201
        text(3841, pad("Won 0 lost 0", 24));
        text(3843, pad("Rank", 24));
        text(3845, pad("0 of 30", 24));
        text(3847, pad("0 of 18", 24));
        text(3849, pad("-", 30));
        text(3850, pad("0", 24));
        text(3853, pad("0", 24));
        text(3856, "Lost ");
        text(3858, pad("0", 24));
        text(3861, pad("0", 24));
        text(3863, "of");
        text(3864, "Won ");
        // soft keys in battle (row 17)
        text(4354, "Menu");
        text(4364, "Menu");
        text(4381, "Fire");
        text(4385, "Back");
        text(4387, "Skip");
        text(4864, "Enemy fleet");
        text(4866, "Your fleet");
        // help pages (row 25); event 205 writes MIDlet-Version over the first '*'
        text(6400, "About\nFleet Battle demo\nVersion ******\nPlaceholder data");
        text(6401, "Help 1\nPlace your ships,\nthen sink the enemy fleet.");
        text(6402, "Help 11\nPress 8 for the next page.");
        for (int i = 3; i <= 10; i++) text(6400 + i, "Help " + i + "\nPage " + i + " of the help.");
        // results (row 26): labels on even ids, values (written by the results state) on odd ids
        String[] res = {"Shots", "Accuracy %", "Sunk in one", "Enemy sunk", "Ships lost", "Awards",
            "Hits", "Misses", "Grade"};
        for (int i = 0; i < res.length; i++) {
            text(6656 + 2 * i, res[i]);
            text(6657 + 2 * i, pad("0", 12));
        }
        text(6673, pad("Grade", 16));
        text(6675, "Results");
        text(9487, "Message");
        text(9489, "- - -");
        text(9984, "Rank: ");
        String[] ranks = {"Cadet", "Ensign", "Lieutenant", "Commander", "Captain", "Commodore", "Admiral"};
        for (int i = 0; i < 7; i++) text(9985 + i, ranks[i]);
        text(9992, pad("Rank", 16));
        for (int i = 0; i < 8; i++) text(10240 + i, "Grade " + (char) ('A' + i));
        text(10754, "Event");
        text(10758, "Event title");
        text(11777, "Press 5");
        text(12032, "Your turn");
        text(12034, "Ability ready");
        // table texts: unit names (rows 5, 6), sequences (30), stages (31), commanders (32),
        // level titles, headings, bodies (33-35), loading tips (27), achievements (44), medals (45)
        for (int i = 0; i < 24; i++) {
            text(row(5) + i, "Ship type " + i);
            text(row(6) + i, "S" + i);
        }
        for (int i = 0; i < 74; i++) text(row(30) + i, "Message " + i);
        for (int i = 0; i < 65; i++) text(row(31) + i, "Stage " + i);
        String[] two = {"Player 1: place your fleet", "Player 2: place your fleet", "Pass the phone to player 2",
            "Pass the phone to player 1", "Player 1 to fire", "Player 2 to fire"}; // stages 37-42, two players
        for (int i = 0; i < 6; i++) text(row(31) + 37 + i, two[i]);
        for (int i = 0; i < 18; i++) text(row(32) + i, "Commander " + i);
        for (int i = 0; i < 27; i++) {
            text(row(33) + i, i == 0 ? "Tutorial" : i == 26 ? "Free play" : "Level " + i);
            text(row(34) + i, "Briefing");
            text(row(35) + i, "Sink all enemy ships.");
        }
        for (int i = 0; i < 6; i++) { // loading tips: GameCanvas2.messagePairs (heading, body)
            text(6912 + 2 * i, "Tip");
            text(6913 + 2 * i, "Loading tip " + (i + 1));
        }
        for (int i = 0; i < 30; i++) text(row(44) + i, "Achievement " + (i + 1));
        for (int i = 0; i < 18; i++) text(row(45) + i, "Medal " + (i + 1));
    }

    static String pad(String s, int n) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) b.append(' ');
        return b.toString();
    }

    static void textRows() throws IOException {
        for (int r = 0; r < 53; r++) {
            int max = -1;
            for (int id : TEXTS.subMap(row(r), row(r + 1)).keySet()) max = id & 0xFF;
            begin();
            s8(max + 1);
            for (int i = 0; i <= max; i++) {
                String s = TEXTS.getOrDefault(row(r) + i, "-");
                byte[] b = s.getBytes("US-ASCII");
                if (b.length >= 255) {
                    s8(255);
                    s16(b.length);
                } else s8(b.length);
                out.write(b);
            }
            put(r, 0, end());
        }
    }

    // ---- sprites (SpriteFont's layout, little-endian) ----
    /**
     * A sprite of modules (w, h) in one colour each (colour 0 transparent when the module's colour
     * index is 0), frames of one part each (module frameModule[f] at dx, dy), animations of
     * steps.
     */
    static byte[] sprite(int[][] modules, int[][] frames, int[][] anims, int[] colors, int palettes) throws IOException {
        begin();
        for (int i = 0; i < 6; i++) s8(0);
        le16(modules.length);
        for (int[] m : modules) { s8(m[0]); s8(m[1]); }
        le16(frames.length); // one part per frame: module, dx, dy, 0
        for (int[] f : frames) { s8(f[0]); s8(f[1]); s8(f[2]); s8(0); }
        le16(frames.length);
        for (int i = 0; i < frames.length; i++) { s8(1); s8(0); le16(i); }
        for (int i = 0; i < frames.length; i++) s32(0);
        int steps = 0;
        for (int[] a : anims) steps += a.length;
        le16(steps);
        for (int[] a : anims) for (int f : a) { s8(f); s8(1); s8(0); s8(0); s8(0); }
        le16(anims.length);
        int first = 0;
        for (int[] a : anims) { s8(a.length); s8(0); le16(first); first += a.length; }
        le16(0x4444);
        s8(palettes);
        s8(colors.length);
        for (int p = 0; p < palettes; p++) {
            for (int c = 0; c < colors.length; c++) le16(c == 0 ? 0 : 0xF000 | shade(colors[c], p));
        }
        le16(0x27F1); // runs: 128 + n, colour index
        for (int[] m : modules) {
            int n = m[0] * m[1];
            int len = (n + 126) / 127 * 2;
            le16(len);
            for (; n > 0; n -= 127) { s8(128 + Math.min(n, 127)); s8(m[2]); }
        }
        return end();
    }

    /** Colour 0xRGB in palette p: palette 1 warmer, 2 greyer, 3 cooler. */
    static int shade(int rgb, int p) {
        int[] alt = {rgb, 0xFE4, 0x888, 0x4EF, 0xF66, 0x6F6, 0x66F, 0xFF6};
        return alt[p % alt.length] ;
    }

    /** A box w x h of one colour: frames frames, anims animations of steps steps, origin at dx, dy. */
    static byte[] box(int w, int h, int dx, int dy, int frames, int anims, int steps, int color, int palettes) throws IOException {
        int[][] f = new int[frames][];
        for (int i = 0; i < frames; i++) f[i] = new int[] {0, dx, dy};
        int[][] a = new int[anims][steps];
        for (int i = 0; i < anims; i++) for (int s = 0; s < steps; s++) a[i][s] = (i * steps + s) % frames;
        return sprite(new int[][] {{w, h, 1}}, f, a, new int[] {0, color}, palettes);
    }

    /** A font: frame n is the glyph of byte n + 32, a box (space: blank); module 0 sets the line height. */
    static byte[] font(int w, int h, int color) throws IOException {
        int[][] f = new int[224][];
        f[0] = new int[] {1, 0, 0};
        for (int i = 1; i < 224; i++) f[i] = new int[] {0, 0, 0};
        return sprite(new int[][] {{w, h, 1}, {w, h, 0}}, f, new int[][] {{1}}, new int[] {0, color}, 4);
    }

    static void sprites() throws IOException {
        put(53, 1, box(200, 40, -100, -20, 1, 1, 1, 0x236, 2));      // header, frame 0 at (120, 160)
        put(54, 1, box(6, 10, -3, -10, 11, 1, 11, 0x4AF, 2));        // progress: animation 0, 11 steps
        put(63, 2, font(5, 8, 0xFFF));
        put(64, 2, font(6, 10, 0xFFF));
        put(65, 2, font(8, 14, 0xFFF));
        for (int id = 137; id <= 152; id++) put(id, 14, box(16, 16, 0, 0, 32, 16, 4, 0x8AC, 4));
        put(173, 3, box(24, 24, 0, 0, 8, 8, 1, 0xDB4, 2));            // menu icons: ranks 0-6, 2 won, 3 not yet
        for (int id = 174; id <= 177; id++) put(id, 12, box(16, 16, 0, 0, 32, 16, 4, 0x999, 4)); // units
        put(178, 11, box(32, 32, 0, 0, 32, 16, 4, 0xF80, 4));          // ability animation
        put(179, 12, box(16, 8, 0, 0, 64, 16, 1, 0x358, 4));           // map tiles
        for (int id = 120; id <= 134; id++) put(id, 13, box(16, 16, 0, 0, 32, 16, 4, 0xC84, 4)); // battle
        for (int id = 153; id <= 156; id++) put(id, 15, box(40, 48, 0, 0, 8, 8, 1, 0x6A6, 4));   // portraits
    }

    // ---- tables ----
    static void tables() throws IOException {
        begin(); // 55 units
        s32(0);
        int[] lengths = {5, 4, 3, 3, 2}, ability = {0, 1, 3, 5, 2}; // ships 0-4: resolvers of loadLevel2; the tutorial's phase 10 uses ship 0's ability 0
        for (int t = 0; t < 24; t++) {
            s16(row(5) + t); s16(row(6) + t); s16(t % 74); s16(t < 5 ? lengths[t] : 1 + t % 5);
            s16(5); s16(t < 5 ? ability[t] : -1); s16(t < 5 ? 1 : 0); s16(t < 5 ? 1 : 0); // ships can be shot
            s32(2); s16(174); s16(175);
            s32(2); s16(176); s16(177);
        }
        put(55, 2, end());
        begin(); // 56 ability animations
        s32(0);
        for (int i = 0; i < 11; i++) {
            s32(2); s8(0); s8(0);
            for (int k = 0; k < 3; k++) { s32(4); for (int j = 0; j < 4; j++) s32(0x4080C0); }
            s8(0);
            s32(2); s16(178); s16(178);
        }
        put(56, 2, end());
        begin(); // 57 map types
        s32(0);
        for (int i = 0; i < 11; i++) {
            s16(179); s16(180); s16(-1); s8(2);
            s32(3); s32(0x3060A0); s32(0xA04030); s32(0x808080);
            for (int j = 0; j < 8; j++) { s32(3); s32(0); s32(0); s32(0); }
        }
        put(57, 2, end());
        begin(); // 58 text sequences: one (owner 0, text) pair each
        s32(0);
        for (int i = 0; i < 74; i++) { s8(0); s32(2); s16(0); s16(row(30) + i); }
        put(58, 2, end());
        begin(); // 59 stages
        s32(0);
        for (int i = 0; i < 65; i++) { s16(row(31) + i); s16(-1); s16(-1); s16(0); }
        put(59, 2, end());
        begin(); // 60 commanders
        s32(0);
        for (int i = 0; i < 18; i++) { s16(row(32) + i); s16(0); }
        put(60, 2, end());
        begin(); // 61 sine, Q14 (no leading int here)
        s32(91);
        for (int i = 0; i <= 90; i++) s16((int) Math.round(Math.sin(Math.toRadians(i)) * 16384));
        put(61, 2, end());
        begin(); // 66 levels 0-25 (26 is free play, set by events 130): one plain record each, energy (0x100) on
        s32(0);
        for (int i = 0; i < 26; i++) {
            s8(-1); s32(i >= 1 && i <= 18 ? 0xD00 : 0x100); s16(row(33) + i); s16(row(34) + i); s16(row(35) + i);
            s8(i % 18); s8(1); s8(10); s8(10); s8(0); s8(0); s8(0); s8(0); s8(-1); s8(-1); s8(-1); s8(0);
            for (int side = 0; side < 2; side++) {
                s32(10);
                for (int t = 0; t < 5; t++) { s8(t); s8(-1); }
            }
        }
        put(66, 5, end());
        begin(); // 180 map stream: 14 x 14 tiles of 0, board origins (kinds 0 and 1)
        s8(14); s8(14); s32(0);
        for (int i = 0; i < 196; i++) s8(0);
        s32(6); s16(0); s16(8); s16(40); s16(1); s16(8); s16(176);
        put(180, 12, end());
    }

    // ---- MIDI ----
    static byte[] midi(int note) throws IOException {
        begin();
        out.writeBytes("MThd");
        s32(6); s16(0); s16(1); s16(96);
        out.writeBytes("MTrk");
        byte[] ev = {0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0};
        s32(ev.length);
        out.write(ev);
        return end();
    }

    // ---- UI script ----
    static final int END = 0, FOCUS = 1, PROP = 2, FRAME = 3, EVENT = 11, CALL = 12, PUSH = 13, POP = 14, MARK = 16;
    static final int SELF = 0, NONE = 65535;
    static final int BG = 0x124, HILITE = 1;

    /** A node: kind, slot values, children, handlers (event -> ops, node references resolved late). */
    static class Node {
        int kind, id = -1;
        int[] slots;
        List<Node> kids = new ArrayList<>();
        TreeMap<Integer, Object[]> on = new TreeMap<>();
        int[] focused = {}, disabled = {}; // slot, value pairs

        Node(int kind, int... slots) {
            this.kind = kind;
            this.slots = Arrays.copyOf(slots, kind == 0 ? 7 : 10);
            this.slots[0] |= 0x100; // setFrame copies the defaults back: keeps the node marked for repaint
        }

        Node add(Node... n) {
            kids.addAll(Arrays.asList(n));
            return this;
        }

        Node on(int event, Object... ops) {
            on.put(event, ops);
            return this;
        }

        int count() {
            int n = 1;
            for (Node k : kids) n += k.count();
            return n;
        }

        void order(List<Node> list) {
            list.add(this);
            for (Node k : kids) k.order(list);
        }
    }

    static Node group(int flags, int x, int y, int w, int h) { return new Node(0, flags, x, y, w, h); }
    static Node label(int x, int y, int w, int h, int text, int font) { return new Node(1, 0, x, y, w, h, 0, 0, text, 0, font); }
    static Node rect(int x, int y, int w, int h, int color) { return new Node(3, 0, x, y, w, h, 0, 0, color, color, 0); }
    static Node icon(int x, int y, int w, int h, int chunk, int anim) { return new Node(2, 0, x, y, w, h, 0, 0, chunk, anim, 0); }

    static final Node[] BY_ID = new Node[1100];
    static final List<Node> ROOTS = new ArrayList<>();

    /** Gives the menu root..root+n-1 in preorder. */
    static Node place(Node root, int id) {
        List<Node> list = new ArrayList<>();
        root.order(list);
        for (Node n : list) {
            if (BY_ID[id] != null) throw new IllegalStateException("node id " + id + " taken");
            n.id = id;
            BY_ID[id++] = n;
        }
        ROOTS.add(root);
        return root;
    }

    /** Places the menu so that node anchor gets id; two dummies keep rows off ids 44 and 45 (never focused). */
    static Node placeAt(Node root, Node anchor, int id) {
        List<Node> list = new ArrayList<>();
        root.order(list);
        int base = id - list.indexOf(anchor);
        boolean bad = false;
        for (int i = 0; i < list.size(); i++) {
            if ((base + i == 44 || base + i == 45) && !list.get(i).on.isEmpty()) bad = true;
        }
        if (bad) {
            Node at45 = list.get(45 - base);
            for (Node p : list) {
                int k = p.kids.indexOf(at45);
                if (k >= 0) p.kids.addAll(k + 1, Arrays.asList(group(2, 0, 0, 0, 0), group(2, 0, 0, 0, 0)));
            }
            list.clear();
            root.order(list);
            base = id - list.indexOf(anchor);
        }
        return place(root, base);
    }

    static int nextFree = 400;

    static Node placeFree(Node root) {
        place(root, nextFree);
        nextFree += root.count();
        return root;
    }

    /** A full-screen menu: background, title, rows; up/down move, back (right soft key) pops when back is set. */
    static Node screen(int title, boolean back) {
        Node root = rect(0, 0, 240, 320, BG);
        root.slots[0] |= 0x80;
        root.add(label(0, 6, 240, 26, title, 2));
        root.on(7, MARK, SELF, EVENT, SELF, 136, back ? row(1) + 11 : NONE, row(1) + 10, END);
        if (back) root.on(5, POP, SELF, 1, END);
        return root;
    }

    static Node item(int x, int y, int w, int h, int text, int font) {
        Node n = label(x, y, w, h, text, font);
        n.focused = new int[] {8, HILITE};
        return n;
    }

    /** Links rows: up and down move the focus, wrapping. */
    static void chain(List<Node> rows) {
        for (int i = 0; i < rows.size(); i++) {
            Node r = rows.get(i);
            r.on(0, FOCUS, rows.get((i + rows.size() - 1) % rows.size()), END);
            r.on(1, FOCUS, rows.get((i + 1) % rows.size()), END);
        }
    }

    /** A column of rows with a fire action each (ops arrays), focus on the first when built. */
    static Node list(Node root, int y, int step, int[] texts, Object[][] actions) {
        List<Node> rows = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            Node r = item(20, y + i * step, 200, step - 4, texts[i], 1);
            r.on(4, actions[i]);
            rows.add(r);
            root.add(r);
        }
        chain(rows);
        root.on(8, FOCUS, rows.get(0), END);
        return root;
    }

    static Object[] ops(Object... o) {
        return o;
    }

    static Object[] join(Object[]... parts) {
        List<Object> all = new ArrayList<>();
        for (Object[] p : parts) all.addAll(Arrays.asList(p));
        return all.toArray();
    }

    /** Two-row chooser: built, event e focuses the current value; fire stores value by 186 and pops. */
    static Node chooser(int title, int event, int slot, int textA, int valueA, int textB, int valueB) {
        Node root = screen(title, true);
        Node a = item(20, 120, 200, 22, textA, 1), b = item(20, 150, 200, 22, textB, 1);
        root.add(a, b);
        chain(Arrays.asList(a, b));
        a.on(4, EVENT, SELF, 186, slot, valueA, POP, SELF, 1, END);
        b.on(4, EVENT, SELF, 186, slot, valueB, POP, SELF, 1, END);
        root.on(8, FOCUS, a, EVENT, SELF, event, a, b, END);
        return placeFree(root);
    }

    /** A list of n rows (texts from first), each when focused sending event e with its index; icon shows the result. */
    static Node awardList(int title, int first, int n, int event, int iconId) {
        Node root = screen(title, true);
        Node box = rect(180, 60, 40, 40, BG), ico = icon(8, 8, 24, 24, 173, 3);
        List<Node> rows = new ArrayList<>();
        int step = n > 20 ? 9 : 13;
        for (int i = 0; i < n; i++) {
            Node r = item(10, 36 + i * step, 160, step, first + i, 0);
            r.slots[9] = 0x1000;
            r.on(7, FRAME, SELF, 1, EVENT, SELF, event, i, 0, MARK, box, END);
            rows.add(r);
            root.add(r);
        }
        chain(rows);
        box.add(ico);
        root.add(box);
        root.on(8, FOCUS, rows.get(0), END);
        return placeAt(root, ico, iconId);
    }

    /** 74: results; 75 and 76 boxes and 77 icon recoloured by event 211; fire runs go. */
    static void results(Object[] go) {
        final int T = row(1);
        Node r = rect(0, 0, 240, 320, BG);
        r.slots[0] |= 0x80;
        Node bar = rect(0, 0, 240, 34, 0x34D), panel = rect(10, 44, 220, 200, 0x005), ico = icon(200, 4, 24, 24, 173, 0);
        r.add(bar, panel, ico, label(0, 4, 240, 26, 6675, 2));
        for (int i = 0; i < 9; i++) {
            r.add(label(16, 50 + i * 21, 110, 18, 6656 + 2 * i, 0x1000), label(126, 50 + i * 21, 100, 18, 6657 + 2 * i, 0x1000));
        }
        Node ok = item(20, 260, 200, 22, T + 27, 1);
        ok.on(4, go);
        r.add(ok);
        r.on(7, MARK, SELF, EVENT, SELF, 136, NONE, T + 10, END);
        r.on(8, EVENT, SELF, 211, 0, 0, FOCUS, ok, END);
        place(r, 74);
    }

    static byte[] script() throws IOException {
        final int T = row(1);
        // main menu 282
        Node opt, stats, awards, medals, help, about;
        {   // options and its choosers
            Node sound = chooser(T + 12, 170, 0, T + 16, 1, T + 17, 0);
            Node msgs = chooser(T + 13, 171, 4, T + 16, 1, T + 17, 0);
            Node turn = chooser(T + 14, 172, 3, T + 16, 1, T + 17, 0);
            Node keys = chooser(T + 15, 173, 5, T + 18, 0, T + 19, 1);
            opt = placeFree(list(screen(T + 4, true), 70, 30, new int[] {T + 12, T + 13, T + 14, T + 15},
                new Object[][] {ops(PUSH, sound, END), ops(PUSH, msgs, END), ops(PUSH, turn, END), ops(PUSH, keys, END)}));
        }
        {   // stats: level scores list (141), then the stats screen with the rank icon on node 348
            Node lv = screen(T + 20, true);
            Node valBox = rect(20, 286, 200, 16, BG);
            valBox.add(new Node(1, 0, 0, 0, 200, 16, 0, 0, 3850, 0, 0));
            List<Node> rows = new ArrayList<>();
            for (int i = 1; i <= 18; i++) {
                Node r = item(20, 36 + (i - 1) * 13, 200, 13, T + 64 + i, 0);
                r.on(7, FRAME, SELF, 1, EVENT, SELF, 141, i, 0, MARK, valBox, END);
                rows.add(r);
                lv.add(r);
            }
            chain(rows);
            lv.add(valBox);
            lv.on(8, FOCUS, rows.get(0), END);
            placeFree(lv);
            Node st = screen(T + 5, true);
            int[][] lines = {{T + 29, 3841}, {T + 28, 3843}, {T + 30, 3845}, {T + 31, 3847}, {T + 32, 3853},
                {T + 33, 3858}, {T + 34, 3861}, {T + 35, 3850}, {T + 36, 3849}};
            for (int i = 0; i < lines.length; i++) {
                Node l = label(10, 40 + i * 22, 100, 18, lines[i][0], 0x1000);
                Node v = label(110, 40 + i * 22, 120, 18, lines[i][1], 0x1000);
                st.add(l, v);
            }
            Node more = item(20, 250, 200, 22, T + 20, 1);
            more.on(4, PUSH, lv, END);
            Node box = rect(200, 36, 32, 32, BG), ico = icon(4, 4, 24, 24, 173, 0);
            box.add(ico);
            st.add(more, box);
            st.on(8, EVENT, SELF, 201, 0, 0, EVENT, SELF, 202, 0, 0, EVENT, SELF, 140, 0, 0, FOCUS, more, END);
            stats = placeAt(st, ico, 348);
        }
        awards = awardList(T + 37, row(44), 30, 203, 68);
        medals = awardList(T + 21, row(45), 18, 204, 172);
        {   // help: node 1036 draws the pages (events 8, 11, 17 with flag 1), under a box it marks
            Node h = screen(T + 7, true);
            Node box = rect(0, 40, 240, 260, BG);
            Node pages = group(1 | 0x400, 0, 0, 240, 260);
            box.add(pages);
            h.add(box);
            h.on(4, POP, SELF, 1, END);
            h.on(8, EVENT, SELF, 205, 0, 0, FOCUS, SELF, END);
            help = placeAt(h, pages, 1036);
        }
        {
            Node a = screen(T + 8, true);
            a.add(label(10, 60, 220, 200, 6400, 0));
            a.on(4, POP, SELF, 1, END);
            a.on(8, EVENT, SELF, 205, 0, 0, FOCUS, SELF, END);
            about = placeFree(a);
        }
        {   // 1: after a battle
            Node m = screen(T + 22, false);
            list(m, 90, 30, new int[] {T + 23, T + 24, T + 25}, new Object[][] {
                ops(POP, SELF, 0, PUSH, 282, END),
                ops(EVENT, SELF, 132, 65532, 0, EVENT, SELF, 163, 0, 0, END),
                ops(EVENT, SELF, 132, 65531, 0, EVENT, SELF, 163, 0, 0, END)});
            place(m, 1);
        }
        results(ops(POP, SELF, 0, PUSH, 282, END));
        {
            Node m = screen(T, false);
            Object[] clear = ops(EVENT, SELF, 129, 0, 0);
            Object[] settings = ops(EVENT, SELF, 130, 18, 0, EVENT, SELF, 130, 19, 0, EVENT, SELF, 130, 20, 0,
                EVENT, SELF, 130, 21, 0, EVENT, SELF, 130, 22, 0, EVENT, SELF, 130, 25, 0,
                EVENT, SELF, 130, 12, 1, EVENT, SELF, 130, 13, T + 3, EVENT, SELF, 130, 14, 6913,
                EVENT, SELF, 130, 15, NONE, EVENT, SELF, 130, 16, 10, EVENT, SELF, 130, 17, 10,
                EVENT, SELF, 130, 26, 0, EVENT, SELF, 130, 27, 0, EVENT, SELF, 130, 30, 0,
                EVENT, SELF, 130, 30, 1, EVENT, SELF, 130, 30, 2, EVENT, SELF, 130, 30, 3,
                EVENT, SELF, 130, 30, 4, EVENT, SELF, 128, 0, 0, END);
            Object[] quick = join(clear, settings);
            // two players on one phone: the quick battle, with flag bits 2 (both sides by keys) and 8
            // (hot-seat) set after 129
            Object[] two = join(clear, ops(EVENT, SELF, 130, 1, 1, EVENT, SELF, 130, 3, 1), settings);
            list(m, 44, 26, new int[] {T + 1, T + 2, T + 3, T + 41, T + 4, T + 5, T + 6, T + 7, T + 8, T + 9}, new Object[][] {
                ops(EVENT, SELF, 132, 65534, 0, EVENT, SELF, 163, 0, 0, END),
                ops(EVENT, SELF, 131, 0, 0, EVENT, SELF, 163, 0, 0, END),
                quick, two,
                ops(PUSH, opt, END), ops(PUSH, stats, END), ops(PUSH, awards, END),
                ops(PUSH, help, END), ops(PUSH, about, END),
                ops(EVENT, SELF, 134, 0, 0, END)});
            // built: load the stats record (and the texts) first, then the menus after a battle
            Object[] built = m.on.get(8);
            Object[] first = ops(EVENT, SELF, 187, 0, 0, EVENT, SELF, 178, NONE, 1, EVENT, SELF, 179, NONE, 1,
                EVENT, SELF, 180, NONE, 1, EVENT, SELF, 181, NONE, 1);
            m.on(8, join(first, built));
            m.on(7, MARK, SELF, EVENT, SELF, 136, NONE, T + 10, EVENT, SELF, 168, 170, 0, END);
            place(m, 282);
        }
        // medals are reached from the awards screen's right key
        awards.on(3, PUSH, medals, END);
        awards.on(2, PUSH, medals, END);
        return encode();
    }

    /** Script 136 (battle; plain, tried only as far as loading): 1 in-game menu, 13 fleet list, 74 results. */
    static byte[] battleScript() throws IOException {
        Arrays.fill(BY_ID, null);
        final int T = row(1);
        Node fleet = group(1 | 0x80, 0, 0, 240, 320);
        fleet.on(4, POP, SELF, 1, END);
        fleet.on(5, POP, SELF, 1, END);
        fleet.on(8, FOCUS, SELF, END);
        place(fleet, 13);
        Node m = screen(T + 38, false);
        m.on(5, EVENT, SELF, 192, 0, 0, END);
        list(m, 90, 30, new int[] {T + 27, T + 39, T + 40, T + 23}, new Object[][] {
            ops(EVENT, SELF, 192, 0, 0, END),
            ops(PUSH, 13, END),
            ops(EVENT, SELF, 133, 0, 0, EVENT, SELF, 192, 0, 0, END),
            ops(EVENT, SELF, 197, 0, 0, END)});
        place(m, 1);
        results(ops(EVENT, SELF, 197, 0, 0, END));
        return encode();
    }

    static byte[] encode() throws IOException {
        int max = 0;
        for (int i = 0; i < BY_ID.length; i++) if (BY_ID[i] != null) max = i;
        // script: offset 0 is an empty script
        List<Integer> code = new ArrayList<>();
        code.add(END);
        TreeMap<Node, int[]> pcs = new TreeMap<>((a, b) -> a.id - b.id);
        for (int id = 1; id <= max; id++) {
            Node n = BY_ID[id];
            if (n == null) continue;
            int[] p = new int[n.on.size()];
            int k = 0;
            for (Object[] ops : n.on.values()) {
                p[k++] = code.size();
                for (Object o : ops) code.add(o instanceof Node ? ((Node) o).id : (Integer) o);
            }
            pcs.put(n, p);
        }
        List<Integer> desc = new ArrayList<>();
        for (int id = 1; id <= max; id++) {
            Node n = BY_ID[id];
            if (n == null) n = group(0, 0, 0, 0, 0);
            desc.add(n.kind);
            desc.add(n.kids.size());
            desc.add(0);
            for (int s : n.slots) desc.add(s);
            int mask = 0;
            for (int e : n.on.keySet()) mask |= 1 << e;
            desc.add(mask);
            if (n.id > 0) for (int p : pcs.get(n)) desc.add(p);
            for (int[] frame : new int[][] {n.focused, n.disabled}) {
                int m = 0;
                for (int i = 0; i < frame.length; i += 2) m |= 1 << frame[i];
                desc.add(m);
                for (int s = 0; s < n.slots.length; s++) {
                    for (int i = 0; i < frame.length; i += 2) if (frame[i] == s) desc.add(frame[i + 1]);
                }
            }
        }
        begin();
        s16(max); // node capacity: nodeCells holds capacity * 36 chars
        s16(max);
        s16(desc.size());
        for (int v : desc) s16(v);
        s16(code.size());
        for (int v : code) s16(v);
        return end();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources/NBCO");
        dir.mkdirs();
        texts();
        textRows();
        sprites();
        tables();
        put(62, 3, script());
        put(136, 13, battleScript());
        for (int i = 0; i < 16; i++) put(157 + i, 16, midi(60 + i));
        for (int id = 0; id <= CHUNKS.lastKey(); id++) {
            if (!CHUNKS.containsKey(id)) put(id, id >= 120 && id <= 136 ? 13 : id >= 153 && id <= 156 ? 15 : 5, new byte[0]);
        }
        int[] index = new int[CHUNKS.size()];
        for (int file = 0; file < 17; file++) {
            begin();
            List<Integer> ids = new ArrayList<>();
            for (int id : CHUNKS.keySet()) if (FILE_OF.get(id) == file) ids.add(id);
            s32(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                byte[] b = CHUNKS.get(ids.get(i));
                s32(b.length);
                out.write(b);
                index[ids.get(i)] = file << 24 | i;
            }
            Files.write(new File(dir, String.format("data%03d.bar", file)).toPath(), end());
        }
        begin();
        s8(17);
        s32(index.length);
        for (int v : index) s32(v);
        Files.write(new File(dir, "info.bar").toPath(), end());
    }
}
