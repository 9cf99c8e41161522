// Writes the game's data files into the folder named by the first argument; the build runs it
// (java data/DataGen.java target/classes) so that they land in the MIDlet jar. Everything here is
// a placeholder in the plainest form the reading code in SceneCanvas accepts: pictures are single
// colours, texts are glyph codes (no plain text), and the model blocks are written in the M3G
// stand-in's own small format (stubs/javax/microedition/m3g/Loader.java), not as M3G files.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class DataGen {
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        font();
        texts();
        pictures();
        tables();
        tracks();
        models();
    }

    // ---- writers -------------------------------------------------------------------------------

    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf s16(int v) { write(v >> 8); write(v); return this; }
        Buf s32(int v) { s16(v >> 16); return s16(v); }
        Buf le32(int v) { for (int i = 0; i < 4; i++) write(v >> (i * 8)); return this; }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
        /** A length-prefixed block (readImage, readBytes): little-endian length, then the bytes. */
        Buf block(byte[] b, boolean invert) {
            le32(b.length);
            for (byte x : b) write(invert ? ~x : x);
            return this;
        }
        void save(String name) throws IOException {
            try (FileOutputStream f = new FileOutputStream(new File(out, name))) { writeTo(f); }
        }
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /** readArray's layout: depth:int8, size:int8, count:int16, then the entries. */
    static Buf array(Object data, int depth, int size) {
        Buf b = new Buf().u8(depth).u8(size);
        entries(b, data, depth, size);
        return b;
    }

    static void entries(Buf b, Object data, int depth, int size) {
        if (depth == 0) {
            int n = size == 1 ? ((byte[]) data).length : ((short[]) data).length;
            b.s16(n);
            for (int i = 0; i < n; i++) {
                int v = size == 1 ? ((byte[]) data)[i] : ((short[]) data)[i];
                for (int j = 0; j < size; j++) b.write(v >> (j * 8));
            }
        } else {
            Object[] rows = (Object[]) data;
            b.s16(rows.length);
            for (Object row : rows) entries(b, row, depth - 1, size);
        }
    }

    /** Floats as two shorts each, low half first. */
    static short[] floats(double... v) {
        short[] s = new short[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            int bits = Float.floatToIntBits((float) v[i]);
            s[2 * i] = (short) bits;
            s[2 * i + 1] = (short) (bits >> 16);
        }
        return s;
    }

    /** An outline square of half-size r around x, z, as x, z floats. */
    static double[] square(double x, double z, double r) {
        return new double[] {x - r, z - r, x + r, z - r, x + r, z + r, x - r, z + r};
    }

    // The stand-in model format (see Loader): count, then objects.
    static byte[] image2D(int width, int height) {
        return new Buf().u8(1).u8(0).s32(0).u8(99).s16(width).s16(height).toByteArray();
    }

    static byte[] meshes(int... userIDs) {
        Buf b = new Buf().u8(userIDs.length);
        for (int id : userIDs) b.u8(1).s32(id).u8(1);
        return b.toByteArray();
    }

    // ---- /f.11: the glyph sheet and metrics ----------------------------------------------------

    static final int GLYPHS = 90;

    static void font() throws IOException {
        Buf b = new Buf().block(png(8, 8, 0xFFFFFF), false);
        byte[][] metrics = new byte[5][GLYPHS];
        for (int c = 0; c < GLYPHS; c++) {
            metrics[0][c] = (byte) (c == 0 ? 3 : 5); // width; code 0 is a blank
            metrics[1][c] = 7;                        // height
            metrics[2][c] = (byte) (c == 0 ? 1 : 0);  // x in the sheet; [2][0] is the letter gap
            metrics[3][c] = 0;                        // y in the sheet
            metrics[4][c] = 0;                        // baseline offset
        }
        for (byte[] m : metrics) b.s16(m.length).bytes(m);
        b.u8(0); // no stacking codes
        b.save("f.11");
    }

    // ---- /w1.11 ... /w4.11: the texts of each language, as glyph codes -------------------------

    /** A placeholder text: the width byte, then n glyph codes. */
    static byte[] text(int n, int seed) {
        byte[] t = new byte[n + 1];
        for (int i = 1; i <= n; i++) t[i] = (byte) (11 + (seed * 7 + i * 3) % 70);
        return t;
    }

    static byte[][] texts(int count, int length, int seed) {
        byte[][] row = new byte[count][];
        for (int i = 0; i < count; i++) row[i] = text(length, seed + i);
        return row;
    }

    /** A text with a 0 code (where the code inserts a value) after its first codes. */
    static byte[] withMark(int seed) {
        byte[] t = text(5, seed);
        t[3] = 0;
        return t;
    }

    static void texts() throws IOException {
        for (int language = 1; language <= 4; language++) {
            byte[][][] rows = new byte[70][][];
            for (int r = 0; r < 70; r++) rows[r] = texts(1, 6, r + language);
            rows[0] = texts(4, 6, language);
            rows[1] = texts(47, 5, 100 + language);
            rows[2] = texts(4, 8, 20 + language);
            rows[4] = texts(6, 12, 40);
            rows[5] = new byte[5][];
            for (int slot = 0; slot < 4; slot++) {
                byte[] name = text(6, language);
                name[5] = 0;
                name[6] = (byte) (slot + 2); // digit slot + 1
                rows[5][slot] = name;
            }
            rows[5][4] = text(7, 55);
            rows[6] = new byte[9][];
            for (int key = 0; key < 9; key++) {
                // entry 0 is never copied; then the letters of the key
                rows[6][key] = new byte[] {0, (byte) (12 + key * 3), (byte) (13 + key * 3), (byte) (14 + key * 3)};
            }
            rows[7] = texts(2, 6, 70);
            rows[8] = texts(3, 6, 80);
            rows[12] = texts(5, 6, 120);
            rows[13] = texts(2, 6, 130);
            rows[14] = texts(6, 6, 140);
            rows[15] = texts(3, 5, 150);
            rows[16] = texts(3, 5, 160);
            rows[23] = texts(5, 6, 230);
            rows[26] = texts(2, 6, 260);
            rows[32] = new byte[][] {withMark(320), text(4, 321), withMark(322), withMark(323)};
            rows[38] = texts(4, 3, 380);
            for (int page = 39; page <= 63; page++) rows[page] = texts(3, 10, page);
            rows[39][0] = withMark(39);
            for (int page = 65; page <= 67; page++) rows[page] = texts(8, 12, page);
            rows[69] = texts(1, 6, 69);
            array(rows, 2, 1).save("w" + language + ".11");
        }
    }

    // ---- /l.11 and /in.11: pictures ------------------------------------------------------------

    static void pictures() throws IOException {
        new Buf().u8(0)
                .block(png(176, 50, 0x404040), true)   // title banners
                .block(png(176, 50, 0x505050), true)
                .block(png(320, 11, 0xC06000), true)   // the menu strip
                .block(png(176, 220, 0x102040), true)  // full screen: sets the screen size
                .save("l.11");
        new Buf().u8(0)
                .block(png(40, 24, 0x303030), false)   // place and lap panel
                .block(png(56, 24, 0x303030), false)   // speed panel
                .block(png(60, 9, 0x808080), false)    // digit strip
                .block(png(170, 34, 0x606060), false)  // five 34 x 34 frames
                .block(png(176, 49, 0x202020), false)  // top and bottom bars
                .save("in.11");
    }

    // ---- /t.s: arctangent, costs, placements, outlines, races ----------------------------------

    // Shop entries, where the radar shows the shops (SceneCanvas.buildScene), in units.
    static final double[][] SHOPS = {{-350135 / 4096.0, -456243 / 4096.0}, {593407 / 4096.0, -107787 / 4096.0},
            {988676 / 4096.0, -1123033 / 4096.0}};
    // Race markers (SceneCanvas.placeMarker), x and z in units, one per race row.
    static final double[][] MARKERS = {{-243.41643, -102.83915}, {345.68676, -352.62664}, {360.84516, -182},
            {-15.24354, -353.79508}, {342.87539, 162.4653}, {146.52331, -67.88746}, {183.39309, 161.79345},
            {-200.63838, -352.62664}, {31.16698, 163.26805}, {-76.83332, 102.1957}, {43.08276, -43.91315},
            {-39.33895, 158.37325}, {-145.22428, -285.83506}, {142.39021, 108.11104}, {414.60594, -71.57098},
            {-68.16958, 15.06101}, {-80.43304, -50.1669}, {40.26804, 70.21714}, {31.16698, 163.26805},
            {-221.18504, -280.09625}};
    static final int RACES = 20;

    static void tables() throws IOException {
        short[][][] t = new short[8][][];
        short[] atan = new short[1025];
        for (int i = 0; i <= 1024; i++) atan[i] = (short) Math.round(Math.atan(i / 1024.0) / (2 * Math.PI) * 4096);
        t[0] = new short[][] {atan};
        // 11 categories x 3 levels x (5 percentages + price)
        t[1] = new short[11][18];
        for (int c = 0; c < 11; c++) {
            for (int level = 0; level < 3; level++) {
                for (int p = 0; p < 5; p++) t[1][c][level * 6 + p] = (short) (p == c % 5 ? 5 + 5 * level : 0);
                t[1][c][level * 6 + 5] = (short) (200 * (level + 1) + 50 * c);
            }
        }
        t[2] = new short[][] {floats(0, 0, 0)};          // one placement of the one mesh of /tn.s block 2
        t[3] = new short[10][];                           // /tn.s block 3: ten prop meshes
        for (int m = 0; m < 10; m++) t[3][m] = new short[0];
        t[3][8] = floats(0, 0, 0, 0, 0, 0);               // mesh 8, the gate: two copies
        t[4] = new short[22][];
        for (int r = 0; r < 22; r++) t[4][r] = new short[0];
        t[4][0] = floats(square(0, 0, 440));             // the hub's outer wall (scaled by 1.08599)
        for (int s = 0; s < 3; s++) t[4][19 + s] = floats(square(SHOPS[s][0], SHOPS[s][1], 12));
        t[5] = new short[][] {floats(-1, -2.3, -1, 2.3, 1, 2.3, 1, -2.3)}; // car: front left, rear left, rear right, front right
        t[6] = new short[RACES][];
        for (int r = 0; r < RACES; r++) t[6][r] = floats(square(MARKERS[r][0], MARKERS[r][1], 12));
        t[7] = new short[RACES][];
        for (int r = 0; r < RACES; r++) t[7][r] = race(r);
        array(t, 2, 2).save("t.s");
    }

    /** A race row: state, link, type, laps, opponents, reward, 2 configs, 2 cars, hint, starts. */
    static short[] race(int r) {
        int type = r == 9 || r == 19 ? 0 : r % 3;
        int opponents = r == 0 ? 1 : 2;
        // Links open rows 3..8 and 12..17; the hints open the others (0, 1, 2, 9, 10, 11, 18, 19).
        int link = r < 6 ? r + 3 : r >= 10 && r < 16 ? r + 2 : -1;
        int hint = new int[] {1, 2, 20, 0, 0, 0, 0, 0, 0, 10, 18, 0, 0, 0, 0, 0, 0, 0, 18, 20}[r];
        short[] row = new short[11 + 5 * opponents + 5];
        short[] head = {-1, (short) link, (short) type, (short) (type == 0 ? 2 : 1), (short) opponents,
                (short) (300 + 100 * r), (short) (r % 5), (short) ((r + 1) % 5), (short) ((r + 2) % 5),
                (short) ((r + 3) % 5), (short) hint};
        System.arraycopy(head, 0, row, 0, 11);
        // Starts side by side facing -z: behind the finish line, or past it for a one-lap race.
        double z = type == 2 ? -30 : 0;
        double[][] starts = {{-8, z + 6}, {8, z + 6}};
        int pos = 11;
        for (int o = 0; o < opponents; o++) pos = start(row, pos, starts[o][0], starts[o][1]);
        start(row, pos, 0, z);
        return row;
    }

    static int start(short[] row, int pos, double x, double z) {
        int xi = (int) (x * 4096), zi = (int) (z * 4096);
        row[pos++] = (short) (xi >> 16);
        row[pos++] = (short) xi;
        row[pos++] = (short) (zi >> 16);
        row[pos++] = (short) zi;
        row[pos++] = 0; // heading
        return pos;
    }

    // ---- /r.s: courses, gates and waypoints of each race row -----------------------------------

    // The loop: -z from the start, then +x, +z and -x back over the start (units).
    static final double[] LOOP = {0, -200, 200, -200, 200, 100, 0, 100};
    // The straight race: one waypoint far ahead.
    static final double[] STRAIGHT = {0, -400};

    static void tracks() throws IOException {
        short[][][] r = new short[5][][];
        r[0] = new short[RACES][0];
        r[1] = new short[0][];
        r[2] = new short[0][];
        r[3] = new short[2 * RACES][];
        r[4] = new short[RACES][];
        for (int l = 0; l < RACES; l++) {
            boolean straight = l != 9 && l != 19 && l % 3 == 1;
            r[3][2 * l] = new short[0]; // no barriers
            // gate 1 and 2 (x, z, angle), then the finish line and the checkpoint (x1, z1, x2, z2)
            r[3][2 * l + 1] = straight
                    ? floats(0, -200, 0, 0, -450, 0, -40, -200, 40, -200, -40, -450, 40, -450)
                    : floats(0, -20, 0, 200, -50, 0, -30, -20, 30, -20, 170, -50, 230, -50);
            double[] way = straight ? STRAIGHT : LOOP;
            short[] w = new short[way.length * 2];
            for (int i = 0; i < way.length; i++) {
                int v = (int) (way[i] * 4096);
                w[2 * i] = (short) (v >> 16); // high short first
                w[2 * i + 1] = (short) v;
            }
            r[4][l] = w;
        }
        array(r, 2, 2).save("r.s");
    }

    // ---- 3D blocks: /c0.s ... /c4.s, /tn.s, /d.s -----------------------------------------------

    static void models() throws IOException {
        for (int car = 0; car < 5; car++) {
            new Buf().u8(0).block(image2D(64, 64), true)
                    .block(meshes(89, 84, 88, 87, 90, 82, 83, 85, 86, 91, 92), true)
                    .save("c" + car + ".s");
        }
        new Buf().u8(5).block(image2D(64, 64), true)
                .block(meshes(134, 1), true)             // track: front layer and back
                .block(meshes(2), true)                  // placed from /t.s [2]
                .block(meshes(10, 11, 12, 13, 14, 15, 16, 17, 18, 19), true) // props from /t.s [3]
                .block(meshes(20), true)                 // the marker
                .save("tn.s");
        Buf d = new Buf().u8(0);
        for (int i = 0; i < 4; i++) d.block(image2D(32, 32), true);
        d.save("d.s");
    }
}
