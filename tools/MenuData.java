/*
 * Writes the jukebox menu's data (placeholders) into the folder given (src/main/resources):
 * the packs /d1 and /d2 in GameScreen's layout (u16 count of offsets, u32 offsets, entries back to
 * back), sprites in SpriteSheet's layout, the string table, three MIDI clips, /menu.png and
 * /i1.png../i5.png. Run: java tools/MenuData.java src/main/resources
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class MenuData {
    static final String[] STRINGS = {
        "Credits", "Sound on?", "Loading", "Pick a game, press *",
        "PSDK demo", "BBRK demo", "ASP3 demo", "NBCO demo", "BRBO demo",
        "PSDK caption", "BBRK caption", "ASP3 caption", "NBCO caption", "BRBO caption",
        "Operator page", "Press 5", "to play the demo", "Press 5 for more games",
        "Game list", "Credits", "Buy *", "Send * to #", "Press 5 to buy",
        "Demo lasts ", " s", "Press * to go on", "Starting", "Play the demo",
        "Exit?", "Continue", "Back", "Yes", "No", "Exit",
        "Version ", "Jukebox menu", "Placeholder art", "Credit line 3", "Credit line 4",
        "Credit line 5", "Credit line 6", "Credit line 7"};

    /**
     * Shared output buffer that sheet, midi and pack each replace on entry. Calls nest safely only
     * because Java evaluates arguments first, so pack(box(...), ...) finishes every inner buffer
     * before pack starts its own.
     */
    static ByteArrayOutputStream out;

    static void u8(int v) { out.write(v); }
    /**
     * Little-endian: low byte first. ByteArrayOutputStream.write keeps only the low 8 bits, so
     * 0x1234 gives 34 12, and -100 gives 9C FF.
     */
    static void u16(int v) { out.write(v); out.write(v >> 8); }
    /**
     * Two u16 halves, so the whole value is little-endian too.
     */
    static void u32(int v) { u16(v); u16(v >> 16); }

    /** frames: {x, y, w, h, argb}; anims: steps {frame, duration, ...}. */
    static byte[] sheet(int[][] frames, int[][] anims) {
        out = new ByteArrayOutputStream();
        // Layout: u16 frame count, four u16 per frame (x, y, w, h), a byte of 1, then one u32 ARGB
        // per frame, then the animations.
        u16(frames.length);
        for (int[] f : frames) { u16(f[0]); u16(f[1]); u16(f[2]); u16(f[3]); }
        u8(1);
        for (int[] f : frames) u32(f[4]);
        u8(anims.length);
        // Step count is half the array, because steps are (frame, duration) pairs: {10, 4, 11, 4}
        // gives 2 steps.
        for (int[] a : anims) { u8(a.length / 2); for (int v : a) u8(v); }
        return out.toByteArray();
    }

    static byte[] box(int x, int y, int w, int h, int argb) {
        return sheet(new int[][] {{x, y, w, h, argb}}, new int[0][]);
    }

    /** A format 0 standard MIDI file playing the notes in turn. */
    static byte[] midi(int... notes) {
        out = new ByteArrayOutputStream();
        // Per note: delta 0, note-on at velocity 100, then after 48 ticks a note-off at velocity
        // 64.
        for (int n : notes) { u8(0); u8(0x90); u8(n); u8(100); u8(48); u8(0x80); u8(n); u8(64); }
        // End-of-track meta event at delta 0.
        u8(0); u8(0xFF); u8(0x2F); u8(0);
        byte[] track = out.toByteArray();
        out = new ByteArrayOutputStream();
        out.writeBytes("MThd".getBytes());
        // MIDI headers are big-endian but u16/u32 write little-endian, so values are pre-shifted.
        // 6 << 24 gives 00 00 00 06 (header length 6), 1 << 8 gives 00 01 (one track) and 96 << 8
        // gives 00 60 (96 ticks per quarter note).
        u32(6 << 24); u16(0); u16(1 << 8); u16(96 << 8);
        out.writeBytes("MTrk".getBytes());
        int n = track.length;
        // Track length is written big-endian byte by byte for the same reason.
        u8(n >> 24); u8(n >> 16); u8(n >> 8); u8(n);
        out.writeBytes(track);
        return out.toByteArray();
    }

    static byte[] pack(byte[]... entries) {
        out = new ByteArrayOutputStream();
        // One offset more than there are entries: a leading 0, then each entry's end. Entries of 3
        // and 5 bytes give count 3 and offsets 0, 3, 8, so entry i spans offsets i to i+1.
        u16(entries.length + 1);
        int off = 0;
        u32(off);
        for (byte[] e : entries) u32(off += e.length);
        for (byte[] e : entries) out.writeBytes(e);
        return out.toByteArray();
    }

    static void png(File f, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", f);
    }

    public static void main(String[] args) throws Exception {
        // The folder argument is required; without it args[0] throws.
        File dir = new File(args[0]);
        dir.mkdirs();
        byte[] charMap = new byte[128];
        // Marks printable ASCII 33..126 with 1 and leaves space and control codes at 0.
        for (int c = 33; c < 127; c++) charMap[c] = 1;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream ends = new ByteArrayOutputStream();
        // String count as a u16 with a zero high byte, so it holds only while there are fewer than
        // 256 strings.
        ends.write(STRINGS.length); ends.write(0);
        for (String s : STRINGS) {
            text.writeBytes(s.getBytes("US-ASCII")); text.write(0);
            // Cumulative end offsets counted past each NUL: "Credits" (7 bytes plus NUL) ends at
            // 8.
            ends.write(text.size()); ends.write(text.size() >> 8);
        }
        int[][] frames = new int[6][];
        frames[0] = new int[] {-100, -70, 200, 140, 0xFF203040};
        for (int i = 1; i < 6; i++) frames[i] = new int[] {-80, -20, 160, 40, 0xFF406080};
        byte[] frameSprite = sheet(frames, new int[0][]);
        // The entries' order fixes their index in /d1.
        Files.write(new File(dir, "d1").toPath(), pack(
            box(-60, -30, 120, 60, 0xFFC0A000),
            charMap,
            sheet(new int[][] {{0, 0, 5, 9, 0}, {0, 0, 5, 9, 0xFFFFFFFF}}, new int[0][]),
            text.toByteArray(), ends.toByteArray(), frameSprite,
            box(0, 0, 240, 320, 0xFF000000)));

        frames = new int[16][];
        for (int i = 0; i < 10; i++) frames[i] = new int[] {-90, -60, 180, 120, 0xFF305070};
        frames[10] = new int[] {0, -8, 10, 16, 0xFFFFFFFF};
        frames[11] = new int[] {2, -8, 10, 16, 0xFFFFFFFF};
        frames[12] = new int[] {-10, -8, 10, 16, 0xFFFFFFFF};
        frames[13] = new int[] {-12, -8, 10, 16, 0xFFFFFFFF};
        frames[14] = new int[] {0, -8, 10, 16, 0xFFFF0000};
        frames[15] = new int[] {-10, -8, 10, 16, 0xFFFF0000};
        // Animations: 10/11 alternate every 4, 12/13 likewise, and 14 and 15 are single frames
        // with duration 0.
        byte[] menuSprite = sheet(frames, new int[][] {{10, 4, 11, 4}, {12, 4, 13, 4}, {14, 0}, {15, 0}});
        byte[] intro = sheet(new int[][] {{0, 0, 240, 100, 0xFF402000}, {0, 0, 240, 100, 0xFF402000},
            {0, 0, 240, 100, 0xFF402000}}, new int[0][]);
        Files.write(new File(dir, "d2").toPath(), pack(intro, menuSprite,
            midi(60, 64, 67), midi(72), midi(67, 72)));

        png(new File(dir, "menu.png"), 20, 12, 0xFFFFFF);
        for (int i = 1; i <= 5; i++) png(new File(dir, "i" + i + ".png"), 15, 15, 0xC0A000);
    }
}
