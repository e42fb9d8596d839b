/*
 * Writes the Sudoku demo's data (placeholders) into the folder given (src/main/resources/PSDK):
 * the packs bg.dat, sound.dat, res.dat, font.dat and win.dat in SudokuCanvas's layout (u16 count
 * of offsets, u32 offsets from the end of the table, items back to back), sprite sheets in
 * SpriteFont's layout, text.dat (a count, then readUTF strings) and about.png. Art is plain boxes
 * of one colour. Run: java tools/PsdkData.java src/main/resources/PSDK
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class PsdkData {
    /** Labels of what each text does, by index (0..206); '^' breaks a line. */
    static final String[] TEXTS = new String[207];
    static {
        for (int i = 0; i < 42; i++) TEXTS[i] = "Tutorial step " + (i + 1);
        String[] t = {
            /*42*/ "Quit", "Pause", "Play", "Options", "Exit", "Candidates", "Reveal a cell", "Check board",
            /*50*/ "Easy", "Medium", "Hard", "Expert", "Master", "Credits",
            /*56*/ "Keys 1-9 enter^0 clears", "5 opens a cell^then 1-9 or 0", "5 opens a cell^4/6 pick, 5 enters",
            /*59*/ "Continue", "Checking board", "More levels", "Statistics", "Skin", "Input mode",
            /*65*/ "Level: ready", "Mode", "Given", "Givens", "Cost", "Hint points",
            /*71*/ "Shows the candidates", "Fills a random cell", "Marks right and wrong",
            /*74*/ "Solved! ", "Candidates: ", "fit here", "Yes", "No", "Text 79", "Skin",
            /*81*/ "Time", "Great.", "Well played.", "Very good.", "Fine work.", "Nice.",
            /*87*/ "Daily puzzle", "Gallery", "Awards", "Images", "Daily intro", "Daily info",
            /*93*/ "Check the board?", "Board checked", "Check result", "Checking", "Please wait",
            /*98*/ "Some errors", "Press 5", "Play the daily again?", "Text 101", "OK", "Back",
            /*104*/ "Daily footer", "Images", "Tutorial", "None", "Loading",
            /*109*/ "Direct keys", "Open then key", "Pick with arrows",
            /*112*/ "Total time", "Games played", "Games won", "Average time", "Hints bought", "Best time",
            /*118*/ "First time right", "No hints in this mode", "Text 120", "Please wait",
            /*122*/ "Setting changed#Input mode saved", "Skin", "Board style", "Input mode", "Board style",
            /*127*/ "Style", "Text 128", "Restart", "Play again?", "Empty", "Not on a given cell", "or",
            /*134*/ "Sound", "On", "Off",
            /*137*/ "Sudoku demo^Version #^Press Back",
            /*138*/ "Code page 2.", "Art page 3.", "Music page 4.", "Tests page 5.", "Thanks page 6.",
            /*143*/ "Page 7.", "Page 8.", "Page 9.", "Page 10.",
            /*147*/ "Text 147", "Not enough points", "Picture", "Badge", "Trophy",
            /*152*/ "Reset", "One error", "Tutorial done", "Press 0 to clear", "Tutorial hint",
            /*157*/ "Level", "Reset the board?", "Text 159", "Text 160", "Text 161", "Text 162",
            /*163*/ "Text 163", "Text 164", "Mode locked", "Text 166", "Start a new game?", "Award",
            /*169*/ "Medal", "Relax mode", "Relax", "Relax intro", "Check", "Check relax?",
            /*175*/ "Errors left", "All right", "Play relax?", "is the answer", "Back: close",
            /*180*/ "Relax done", "Highlight", "Exit the demo?", "Text 183", "Quit to the menu?",
        };
        System.arraycopy(t, 0, TEXTS, 42, t.length);
        for (int i = 42 + t.length; i < 205; i++) TEXTS[i] = i == 193 ? "Hint cell" : "Text " + i;
        TEXTS[205] = "Locked in demo";
        TEXTS[206] = "Locked";
    }

    static ByteArrayOutputStream out;

    static void u8(int v) { out.write(v); }
    static void u16(int v) { out.write(v); out.write(v >> 8); }
    static void u32(int v) { u16(v); u16(v >> 16); }

    /**
     * A sprite sheet. modules {w, h}; parts {module, dx, dy}; frames: part lists; anims: steps
     * {frame, delay}. Every module is a box of colour rgb.
     */
    static byte[] sheet(int[][] modules, int[][] parts, int[][] frames, int[][][] anims, int rgb) {
        out = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) u8(0);
        u16(modules.length);
        for (int[] m : modules) { u8(m[0]); u8(m[1]); }
        u16(parts.length);
        for (int[] p : parts) { u8(p[0]); u8(p[1]); u8(p[2]); u8(0); }
        u16(frames.length);
        int first = 0;
        for (int[] f : frames) { u8(f.length); u8(0); u16(f.length > 0 ? f[0] : first); first = f.length > 0 ? f[0] : first; }
        for (int[] f : frames) u32(0);
        int steps = 0;
        for (int[][] a : anims) steps += a.length;
        u16(steps);
        for (int[][] a : anims) for (int[] s : a) { u8(s[0]); u8(s[1]); u8(0); u8(0); u8(0); }
        u16(anims.length);
        steps = 0;
        for (int[][] a : anims) { u8(a.length); u8(0); u16(steps); steps += a.length; }
        u16(0x8888);
        u8(1);
        u8(2);
        u32(0);
        u32(0xFF000000 | rgb);
        u16(0x27F1);
        for (int[] m : modules) {
            int n = m[0] * m[1];
            u16((n + 126) / 127 * 2);
            for (; n > 0; n -= 127) { u8(128 + Math.min(n, 127)); u8(1); }
        }
        return out.toByteArray();
    }

    /** One box of w x h at (dx, dy) as frame 0, and one animation of steps on it. */
    static byte[] box(int w, int h, int dx, int dy, int steps, int delay, int rgb) {
        int[][] anim = new int[steps][];
        Arrays.fill(anim, new int[] {0, delay});
        return sheet(new int[][] {{w, h}}, new int[][] {{0, dx, dy}}, new int[][] {{0}}, new int[][][] {anim}, rgb);
    }

    /** A full font: 101 glyph frames (A-Z, 0-9, signs, accents, a-z), each its own box. */
    static byte[] font(int w, int h, int rgb) {
        int[][] modules = new int[101][];
        int[][] parts = new int[101][];
        int[][] frames = new int[101][];
        for (int i = 0; i < 101; i++) {
            modules[i] = new int[] {w, h};
            parts[i] = new int[] {i, 0, 0};
            frames[i] = new int[] {i};
        }
        return sheet(modules, parts, frames, new int[0][][], rgb);
    }

    static byte[] pack(byte[]... items) {
        out = new ByteArrayOutputStream();
        u16(items.length + 1);
        int offset = 0;
        u32(0);
        for (byte[] item : items) u32(offset += item.length);
        for (byte[] item : items) out.write(item, 0, item.length);
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A one-note MIDI clip. */
    static byte[] midi(int note) {
        out = new ByteArrayOutputStream();
        for (char c : "MThd".toCharArray()) u8(c);
        for (int b : new int[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96}) u8(b);
        for (char c : "MTrk".toCharArray()) u8(c);
        for (int b : new int[] {0, 0, 0, 12, 0, 0x90, note, 64, 96, 0x80, note, 64, 0, 0xFF, 0x2F, 0}) u8(b);
        return out.toByteArray();
    }

    /** 0.1 s of 8 kHz 8-bit mono silence. */
    static byte[] wav() {
        out = new ByteArrayOutputStream();
        for (char c : "RIFF".toCharArray()) u8(c);
        u32(36 + 800);
        for (char c : "WAVEfmt ".toCharArray()) u8(c);
        u32(16); u16(1); u16(1); u32(8000); u32(8000); u16(1); u16(8);
        for (char c : "data".toCharArray()) u8(c);
        u32(800);
        for (int i = 0; i < 800; i++) u8(128);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        // Icon sheet: frame 0 is the cursor (a bar along the cell's foot), 1..78 a small box;
        // animations 0..27 run on the cursor, 9..11 once, the others looping.
        int[][] frames = new int[79][];
        frames[0] = new int[] {0};
        for (int i = 1; i < 79; i++) frames[i] = new int[] {1};
        int[][][] anims = new int[28][][];
        for (int i = 0; i < 28; i++) anims[i] = i >= 9 && i <= 11 ? new int[][] {{0, 1}, {0, 1}, {0, 1}, {0, 1}} : new int[][] {{0, 4}, {0, 4}};
        byte[] icons = sheet(new int[][] {{23, 4}, {12, 12}}, new int[][] {{0, 0, 19}, {1, -6, -12}}, frames, anims, 0xE04020);
        // Portraits: animations 0..7 on one box at the right edge.
        int[][][] portraits = new int[8][][];
        Arrays.fill(portraits, new int[][] {{0, 4}, {0, 4}});
        byte[] faces = sheet(new int[][] {{50, 60}}, new int[][] {{0, -56, 0}}, new int[][] {{0}}, portraits, 0x60A0E0);

        Files.write(new File(dir, "res.dat").toPath(), pack(
                box(100, 40, -50, -20, 40, 1, 0xFFFFFF),  // 0 splash, 40 steps
                png(75, 75, 0xFFFFFF),                     // 1 box shadow
                png(240, 320, 0x203060),                   // 2 menu background
                box(120, 80, -60, -100, 2, 4, 0x4060A0),  // 3 carousel animation
                font(6, 9, 0xFFFFFF),                      // 4 main font
                font(5, 7, 0xFFFFFF),                      // 5 menu and notes font
                font(5, 7, 0xFFFFFF),                      // 6 timer font
                font(6, 9, 0x000000),                      // 7 dialog font
                icons,                                     // 8 icons
                faces));                                   // 9 portraits
        // Digit font: frames 0..8 are '1'..'9', 10 ':', all on one box.
        int[][] digits = new int[11][];
        Arrays.fill(digits, new int[] {0});
        Files.write(new File(dir, "font.dat").toPath(), pack(sheet(new int[][] {{11, 15}}, new int[][] {{0, 0, 0}}, digits, new int[0][][], 0x000000)));
        Files.write(new File(dir, "bg.dat").toPath(), pack(png(240, 320, 0xC0C8B0)));
        Files.write(new File(dir, "win.dat").toPath(), pack(box(80, 30, -40, -15, 2, 4, 0xFFD040)));
        Files.write(new File(dir, "sound.dat").toPath(), pack(midi(60), midi(62), midi(64), midi(65), midi(67), midi(69), wav(), wav(), wav(), wav()));
        Files.write(new File(dir, "about.png").toPath(), png(240, 320, 0x304050));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(text);
        data.write(TEXTS.length);
        for (String s : TEXTS) data.writeUTF(s);
        Files.write(new File(dir, "text.dat").toPath(), text.toByteArray());
    }
}
