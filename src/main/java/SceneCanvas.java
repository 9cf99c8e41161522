import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class SceneCanvas extends GameCanvas implements Runnable {
    private static DMNRMIDlet midlet;
    public Thread gameThread;
    public Thread thread;
    private static Stack pendingStack = new Stack();
    private static Stack backStack = new Stack();
    private static int globalCounter = 0;
    public static int cursor;
    private static int meshIndices[];
    private static int boneIndicesA[];
    private static int boneIndicesB[];
    public static int currentState;
    public static int lastMode;
    public static boolean running;
    public static boolean active;
    public static short screenWidth;
    public static short screenHeight;
    public static SceneCanvas instance;
    public static DataInputStream resourceStream;
    private static byte readDepth;
    private static byte fillByte;
    public static int animFrame = 0;
    public static int selectedIndex = -1;
    public static int hitIndex = -1;
    public static int bannerHeight;
    public static int itemCount;
    public static int keyAction;
    public static int baseX2;
    public static int contentHeight;
    public static int pickedIndex;
    public static int carRoadX[];
    public static int scrollY;
    public static int carY;
    public static int carSpeed;
    public static int activeCount;
    public static int focusIndex = 1;
    public static int lastIndex = -1;
    public static int level;
    public static int selectedSlot;
    public static short carStats[][];
    public static short boneParents[];
    public static int currentSlot;
    public static int cameraYaw;
    public static int coins;
    private static byte cellFlags[][][];
    private static short costTable[][];
    private static short levelConfigs[][];
    private static short bgTiles[][];
    private static int keyFrames[][];
    private static int driverTable[][];
    private static short kartParams[][];
    private static int opponentCount = 0;
    private static int opponentData[][];
    private static int waypoints[];
    private static int lapProgress[];
    private static short sinTable[];
    private static String labels[];
    public Object graphics3D;
    private static Object world;
    private static Object camera;
    private static Object backCamera;
    private static Object cacheD;
    private static Object ambientLight;
    private static Object sceneGroups[];
    private static Object cacheF;
    private static Object textures[];
    private static Object backgroundImage;
    private static Object cacheH;
    private static Object cacheI;
    private static Object cacheJ;
    private static Object cacheK;
    private static Object cacheArr3[];
    private static int markerPoints[][];
    private static int matrixB[][];
    private static int animationTable[][];
    private static int matrixD[][];
    private static int angleBuf[];
    private static short meshCoordinates[][][];
    private int driftLevel;
    private int camX;
    private int camY;
    private int bounceOffset;
    private int desiredHeading;
    private int cameraHeight;
    private int offsetX;
    private int acceleration;
    private int bankAngle;
    private boolean drifting;
    private int extraScore;
    private boolean finished;
    private boolean turningLeft;
    private boolean turningRight;
    public static boolean actionPending;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraAngle;
    private static int colorTable[] = new int[3];
    private static int hudX;
    private static int hudY;
    private static int childTotal;
    private static int enemies[][];
    private static int elapsedTimes[];
    private static short hudBytes[];
    private static int baseX;
    private static int pendingIndex;
    private static int fadeCount;
    private static int bobPhase;
    private static boolean battleActive;
    private static boolean enabledFlags[] = new boolean[3];
    private static boolean doneFlags[];
    private static int hintShown;
    private static Image backBuffer;
    private static Graphics offscreenGraphics;
    private static Image bannerImages[];
    private static Image hudImages[];
    private static Image iconImages[];
    private static Image fontImages[];
    private static byte glyphMetrics[][];
    private static byte configData[];
    private static byte codeTable[][][];
    private static byte blobData[][];
    private static byte currentRecord[];
    private static RecordStore recordStore;
    private static String gameName;
    private static byte levelBytes[];

    public SceneCanvas(DMNRMIDlet app) {
        // Passing false keeps key events delivered to the canvas as well as through key-state
        // polling.
        super(false);
        driftLevel = 0;
        camX = 0;
        camY = 0;
        bounceOffset = 0;
        desiredHeading = 0;
        cameraHeight = -96;
        offsetX = 0;
        acceleration = 0;
        bankAngle = 0;
        drifting = false;
        extraScore = 0;
        finished = true;
        turningLeft = false;
        turningRight = false;
        System.currentTimeMillis();
        setFullScreenMode(true);
        midlet = app;
        instance = this;
        gameName = "NightRacing";
        // Read after setFullScreenMode so the stored size covers the full screen.
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        // Font images and glyph tables load before any menu setup that may need to measure text.
        loadSoundTables();
        lastMode = 4;
        setupMenu(68);
        cursor = 0;
        animFrame = 0;
        updateScene();
        bannerHeight = 8;
        currentState = lastMode;
        drawFrame(null);
        try {
            // If this allocation fails, drawBackground retries it on first use.
            backBuffer = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = backBuffer.getGraphics();
        } catch (Exception exception) {
        }
    }

    public final void startGame() {
        gameThread = new Thread(this);
        // running is set before start() so it is already true when the new thread begins.
        running = true;
        gameThread.start();
    }

    public static void stopRunning() {
        running = false;
    }

    public static void pauseGame() {
        // The low five bits of currentState hold the mode. The menu switch happens only when the
        // state is settled (equal to lastMode) and the mode is 1 or 16.
        if (currentState == lastMode && ((currentState & 0x1f) == 1 || (currentState & 0x1f) == 16))
            setupMenu(69);
        active = false;
    }

    public static void resumeGame() {
        active = true;
    }

    public final void refreshScreen() {
        // State is saved only while in mode 1. The value in carSpeed is passed as the zero-based
        // slot.
        if (currentState == lastMode && (currentState & 0x1f) == 1)
            saveRecord(carSpeed, 3);
        releaseResources(true);
    }

    public final void showNotify() {
        super.showNotify();
        resumeGame();
    }

    public final void hideNotify() {
        super.hideNotify();
        pauseGame();
    }

    /**
     * Only one resource is open at a time, held in the static resourceStream. On failure the
     * stream is closed and false is returned, so callers must check the result before reading.
     */
    private static boolean openResource(final String path, final int skip) {
        final InputStream resourceAsStream = ((Object) midlet).getClass().getResourceAsStream(path);
        try {
            resourceStream = new DataInputStream(resourceAsStream);
            resourceStream.skipBytes(skip);
            return true;
        } catch (Exception exception) {
            closeResource();
            return false;
        }
    }

    /**
     * Always nulls resourceStream, even if close() throws, because readArray treats a null stream
     * as the start of a new outermost read.
     */
    private static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception exception) {
        } finally {
            resourceStream = null;
            System.gc();
        }
    }

    // Reads a little-endian length followed by that many bytes of image data.
    private static final Image readImage(final boolean load, final boolean invert) {
        Object buffer = null;
        int offset = 0;
        try {
            int length = 0;
            for (int i = 0; i < 4; ++i) {
                // The 4-byte length is little-endian: bytes 0x10, 0x02, 0x00, 0x00 give 0x0210 =
                // 528.
                length |= resourceStream.read() << (i << 3);
            }
            if (load) {
                readInto((byte[]) (buffer = new byte[length]), false, length, invert);
                return Image.createImage((byte[]) buffer, offset, length);
            }
            // When load is false the image bytes are skipped, so the stream stays aligned for the
            // next field.
            resourceStream.skipBytes(length);
            return null;
        } catch (Exception exception) {
            return null;
        }
    }

    private static final byte[] readBytes(final boolean invert) {
        Object buffer = null;
        try {
            int length = 0;
            for (int i = 0; i < 4; ++i) {
                length |= resourceStream.read() << (i << 3);
            }
            readInto((byte[]) (buffer = new byte[length]), false, length, invert);
            return (byte[]) buffer;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Invert flips every bit of each byte read, e.g. 0x0F becomes 0xF0. Returns -1 if reading
     * throws, otherwise the length used.
     */
    private static final int readInto(byte[] target, final boolean readLength, int length, final boolean invert) {
        try {
            if (readLength) {
                for (int i = 0; i < 4; ++i) {
                    length |= resourceStream.read() << (i << 3);
                }
                target = new byte[length];
            }
            // A single read() call can return fewer than length bytes; the remaining slots keep
            // their previous contents.
            resourceStream.read(target, 0, length);
            if (invert) {
                for (int j = 0; j < length; ++j) {
                    target[j] = (byte) ~(target[j] & 0xFF);
                }
            }
        } catch (Exception exception) {
            return -1;
        }
        return length;
    }

    // Fills a nested byte/short array from the resource; the outermost call opens the file and reads its header.
    private static void readArray(final String path, final byte nestedDepth, final byte nestedSize, final Object target, final short nestedCount) {
        short count = 0;
        try {
            byte depth;
            byte elementSize;
            // A null stream marks the outermost call. Nested calls reuse the open stream and take
            // depth, size and count from the caller.
            if (resourceStream == null) {
                readDepth = 0;
                if (!openResource(path, 0)) {
                    return;
                }
                depth = (byte) resourceStream.readByte();
                elementSize = (byte) resourceStream.readByte();
                count = (short) resourceStream.readShort();
            } else {
                depth = (byte) nestedDepth;
                elementSize = (byte) nestedSize;
                count = (short) nestedCount;
            }
            for (int i = 0; i < count; ++i) {
                switch (depth) {
                    case 0: {
                        int value = 0;
                        for (int j = 0; j < elementSize; ++j) {
                            value |= resourceStream.read() << (j << 3);
                        }
                        // An element size of 1 fills a byte array; any other size fills a short
                        // array and keeps only the low 16 bits.
                        if (elementSize == 1) {
                            ((byte[]) target)[i] = (byte) value;
                            break;
                        }
                        ((short[]) target)[i] = (short) value;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        final short childLength = (short) resourceStream.readShort();
                        if (depth == 1) {
                            if (elementSize == 1) {
                                ((byte[][]) target)[i] = new byte[childLength];
                            } else {
                                ((short[][]) target)[i] = new short[childLength];
                            }
                        } else if (depth == 2) {
                            if (elementSize == 1) {
                                ((byte[][][]) target)[i] = new byte[childLength][];
                            } else {
                                ((short[][][]) target)[i] = new short[childLength][];
                            }
                        } else if (elementSize == 1) {
                            ((byte[][][][]) target)[i] = new byte[childLength][][];
                        } else {
                            ((short[][][][]) target)[i] = new short[childLength][][];
                        }
                        // readDepth counts nesting so that only the outermost call closes the
                        // stream in the finally block. Nested calls return with the stream still
                        // open.
                        ++readDepth;
                        readArray((String) null, (byte) (depth - 1), elementSize, ((Object[]) target)[i], (short) childLength);
                        --readDepth;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            if (readDepth == 0) {
                closeResource();
            }
        }
    }

    /**
     * Layout of /f.11: one length-prefixed image, five glyph tables each with a big-endian short
     * length, then a count byte and that many config bytes.
     */
    private static void loadSoundTables() {
        int count = 0;
        if (openResource("/f.11", 0)) {
            fontImages = new Image[1];
            fontImages[0] = readImage(true, false);
            glyphMetrics = new byte[5][];
            int table = 0;
            try {
                for (; table < 5; ++table) {
                    final short tableLength = (short) resourceStream.readShort();
                    glyphMetrics[table] = new byte[tableLength];
                    for (int i = 0; i < tableLength; ++i) {
                        glyphMetrics[table][i] = (byte) resourceStream.readByte();
                    }
                }
                // The count byte is signed; a value above 127 gives a negative size and throws,
                // leaving configData null.
                configData = new byte[(byte) (count = resourceStream.readByte())];
                for (int l = 0; l < count; ++l) {
                    configData[l] = (byte) resourceStream.readByte();
                }
            } catch (Exception ex) {
            } finally {
                closeResource();
            }
        }
    }

    /**
     * Builds a file name from the index, e.g. index 2 gives "/w2.11". Glyph tables from
     * loadSoundTables must already be loaded, because decodeArray measures text with them.
     */
    private static void loadWorld(final int index) {
        try {
            codeTable = new byte[70][][];
            readArray(new StringBuffer().append("/w").append(index).append(".11").toString(), (byte) 0, (byte) 0, codeTable, (short) 0);
            decodeArray(codeTable, 3);
        } catch (Exception ex) {
        }
        final int length;
        // levelBytes is a copy of codeTable[5][0] without its last two bytes, e.g. 12 bytes give a
        // 10-byte copy.
        System.arraycopy(codeTable[5][0], 0, levelBytes = new byte[length = codeTable[5][0].length - 2], 0, length);
    }

    // For depth 1, stores the pixel width of the text in its first byte; deeper levels recurse.
    private static final void decodeArray(final Object data, int depth) {
        try {
            int glyphWidth = 0;
            int code = 0;
            int total = 0;
            if (depth == 1) {
                final byte[] text = (byte[]) data;
                for (int i = 1; i < text.length; ++i) {
                    code = (text[i] & 0xFF);
                    glyphWidth = glyphMetrics[0][code];
                    for (int l = 0; l < configData.length; ++l) {
                        // A code listed in configData pairs with the next byte to form one glyph
                        // cell. The cell's width is the wider of the two, and the loop skips past
                        // the second byte.
                        if (configData[l] == code) {
                            code = (text[++i] & 0xFF);
                            glyphWidth = Math.max(glyphMetrics[0][code], glyphWidth);
                            break;
                        }
                    }
                    // Spacing from glyphMetrics[2][0] follows every cell and is removed once at
                    // the end. Widths 5 and 6 with spacing 1 give 5+1+6+1-1 = 12.
                    total += glyphWidth + glyphMetrics[2][0];
                }
                // Stored in a signed byte, so readers need & 0xFF for widths from 128 to 255.
                text[0] = (byte) (total - glyphMetrics[2][0]);
            } else if (depth == 2) {
                --depth;
                final byte[][] texts = (byte[][]) data;
                for (int i = 0; i < texts.length; ++i) {
                    decodeArray(texts[i], depth);
                }
            } else if (depth == 3) {
                --depth;
                final byte[][][] groups = (byte[][][]) data;
                for (int i = 0; i < groups.length; ++i) {
                    decodeArray(groups[i], depth);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void loadRecords() {
        DataInputStream stream = null;
        if (openRecordStore(true)) {
            int recordCount = -1;
            try {
                // Exactly four records, with ids 1 to 4, are expected. Any other count, including
                // -1 when the query throws, wipes the store and writes four fresh placeholder
                // records.
                if ((recordCount = recordStore.getNumRecords()) == 4) {
                    for (int i = 0; i < 4; ++i) {
                        if ((currentRecord = recordStore.getRecord(i + 1)) != null) {
                            try {
                                readRecord(stream = new DataInputStream(new ByteArrayInputStream(currentRecord)), i);
                            } catch (Exception ex) {
                            } finally {
                                if (stream != null) {
                                    stream.close();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex2) {
            } finally {
                closeRecordStore();
            }
            if (recordCount != 4) {
                deleteRecordStore();
                saveAllRecords();
            }
        }
    }

    private void saveAllRecords() {
        for (int i = 0; i < 4; ++i) {
            saveRecord(i, 1);
        }
    }

    /**
     * The slot is zero-based and RMS record ids start at 1, hence the increment. Modes 1 and 4
     * write a single 0xFF byte, mode 2 writes that slot's data, and any other mode writes the full
     * state.
     */
    private void saveRecord(int slot, final int mode) {
        ByteArrayOutputStream buffer = null;
        DataOutputStream stream = null;
        ++slot;
        if (openRecordStore(true)) {
            try {
                buffer = new ByteArrayOutputStream();
                stream = new DataOutputStream(buffer);
                switch (mode) {
                    case 1:
                    case 4: {
                        stream.writeByte(-1);
                        break;
                    }
                    case 2: {
                        writeRecord(stream, slot - 1);
                        break;
                    }
                    default: {
                        saveState(stream);
                        break;
                    }
                }
                // Mode 1 appends instead of replacing, so saveAllRecords must run on an empty
                // store to produce ids 1 to 4 in order.
                if (mode == 1) {
                    recordStore.addRecord(buffer.toByteArray(), 0, buffer.size());
                } else {
                    recordStore.setRecord(slot, buffer.toByteArray(), 0, buffer.size());
                }
            } catch (Exception ex) {
            } finally {
                try {
                    if (buffer != null) {
                        buffer.close();
                        stream.close();
                    }
                    closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }
    }

    private static void drawBackground(final boolean scrolled) {
        if (backBuffer == null) {
            try {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                offscreenGraphics = backBuffer.getGraphics();
            } catch (Exception ex) {
            }
        }
        // Two triangle fans share these points. Points 1 to 4 fan around point 0 in grey, and
        // points 6 to 9 fan around point 5 in white.
        int[] xs = {
            0,
            58,
            74,
            74,
            0,
            74,
            74,
            163,
            screenWidth,
            screenWidth
        };
        int[] ys = {
            97,
            39,
            39,
            screenHeight - 14,
            screenHeight - 14,
            screenHeight - 14,
            39,
            39,
            51,
            screenHeight - 14
        };
        if (scrolled) {
            for (int i = 0; i < ys.length; ++i) {
                // When scrolled, every y moves up by animFrame - bannerHeight; for example 20 - 8
                // moves each point up by 12 pixels.
                ys[i] -= (animFrame - bannerHeight);
            }
        }
        offscreenGraphics.setColor(0);
        // One extra row is filled so no unpainted line shows at the bottom.
        offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight + 1);
        offscreenGraphics.setColor(-4210753);
        for (int j = 0; j < 3; ++j) {
            offscreenGraphics.fillTriangle(xs[0], ys[0], xs[j + 1], ys[j + 1], xs[j + 2], ys[j + 2]);
        }
        offscreenGraphics.setColor(-1);
        for (int k = 0; k < 3; ++k) {
            // The index k+3+3 equals k+6, so this fan uses points 6 to 9 around point 5.
            offscreenGraphics.fillTriangle(xs[0 + 5], ys[0 + 5], xs[k + 3 + 3], ys[k + 3 + 3], xs[k + 3 + 4], ys[k + 3 + 4]);
        }
    }

    // Angle of the vector (dx, dy) in units of 4096 per full turn, taken from a lookup table.
    private static int computeAngle(int dx, int dy) {
        final long abs = Math.abs(dx);
        final long abs2 = Math.abs(dy);
        int angle;
        if (abs > abs2) {
            // With dx=3 and dy=1 the index is 1024/3 = 341, giving 1024 - sinTable[341].
            angle = 1024 - sinTable[(int) ((abs2 << 10) / abs)];
        } else {
            angle = (int) ((abs << 10) / abs2);
            angle = (int) sinTable[angle];
        }
        // Mirror across the axes: negative dy reflects about 2048, and negative dx reflects about
        // 4096.
        if (dy < 0) {
            angle = 2048 - angle;
        }
        if (dx < 0) {
            angle = 4096 - angle;
        }
        // Wraps the result into 0..4095.
        while (angle < 0) {
            angle += 4096;
        }
        while (angle >= 4096) {
            angle -= 4096;
        }
        return angle;
    }

    private void loadTables() {
        final short[][][] data = new short[8][][];
        // /t.s holds eight sections. Sections 4 to 6 store floats as pairs of shorts, low half
        // first.
        readArray("/t.s", (byte) 0, (byte) 0, data, (short) 0);
        sinTable = data[0][0];
        costTable = data[1];
        (meshCoordinates = new short[2][][])[0] = data[2];
        meshCoordinates[1] = data[3];
        matrixB = new int[data[4].length][];
        for (int i = 0; i < data[4].length; ++i) {
            matrixB[i] = new int[data[4][i].length >> 1];
            for (int j = 0; j < data[4][i].length; j += 2) {
                // Each float becomes 12-bit fixed point, e.g. 1.5f gives 6144. All rows except the
                // last four are also scaled by 1.08599.
                matrixB[i][j >> 1] = (int) (Float.intBitsToFloat((((data[4][i][j + 1]) & 0xFFFF) << 16) | ((data[4][i][j]) & 0xFFFF)) * ((i < data[4].length - 4) ? 1.08599F : 1.0F) * 4096.0f);
            }
        }
        animationTable = new int[4][];
        // Two extra trailing slots are left at zero beyond the decoded values.
        animationTable[0] = new int[(data[5][0].length >> 1) + 2];
        for (int k = 0; k < data[5][0].length; k += 2) {
            animationTable[0][k >> 1] = (int) (Float.intBitsToFloat((((data[5][0][k + 1]) & 0xFFFF) << 16) | ((data[5][0][k]) & 0xFFFF)) * 4096.0f);
        }
        markerPoints = new int[data[6].length][];
        for (int l = 0; l < data[6].length; ++l) {
            markerPoints[l] = new int[data[6][l].length >> 1];
            for (int j = 0; j < data[6][l].length; j += 2) {
                markerPoints[l][j >> 1] = (int) (Float.intBitsToFloat((((data[6][l][j + 1]) & 0xFFFF) << 16) | ((data[6][l][j]) & 0xFFFF)) * 4096.0f);
            }
        }
        // bgTiles loaded earlier is kept and not replaced by this file's copy.
        if (bgTiles == null) {
            bgTiles = data[7];
        }
        loadSkinData(-1, true);
        angleBuf = new int[2];
        labels = new String[5];
        for (int i = 0; i < 5; ++i) {
            labels[i] = new StringBuffer().append("/c").append(i).append(".s").toString();
        }
        (levelConfigs = new short[5][])[0] = new short[10];
        levelConfigs[0][0] = 0;
        levelConfigs[0][1] = 200;
        levelConfigs[0][2] = 220;
        levelConfigs[0][3] = 3;
        levelConfigs[0][4] = 40;
        levelConfigs[0][8] = 40;
        levelConfigs[0][5] = 64;
        levelConfigs[0][6] = 1;
        // Index 9 starts equal to index 7. Every value here fits a short, e.g. 131072 - 159608 =
        // -28536.
        levelConfigs[0][7] = (short) (8192 - 192);
        levelConfigs[0][9] = levelConfigs[0][7];
        (levelConfigs[1] = new short[10])[0] = 1;
        levelConfigs[1][1] = 208;
        levelConfigs[1][2] = 228;
        levelConfigs[1][3] = 6;
        levelConfigs[1][4] = 40;
        levelConfigs[1][8] = 40;
        levelConfigs[1][5] = 68;
        levelConfigs[1][6] = 1;
        levelConfigs[1][7] = (short) (16384 - 6384);
        levelConfigs[1][9] = levelConfigs[1][7];
        (levelConfigs[2] = new short[10])[0] = 2;
        levelConfigs[2][1] = 228;
        levelConfigs[2][2] = 248;
        levelConfigs[2][3] = 10;
        levelConfigs[2][4] = 50;
        levelConfigs[2][8] = 50;
        levelConfigs[2][5] = 84;
        levelConfigs[2][6] = 1;
        levelConfigs[2][7] = (short) (32768 - 13768);
        levelConfigs[2][9] = levelConfigs[2][7];
        (levelConfigs[3] = new short[10])[0] = 3;
        levelConfigs[3][1] = 236;
        levelConfigs[3][2] = 256;
        levelConfigs[3][3] = 8;
        levelConfigs[3][4] = 70;
        levelConfigs[3][8] = 70;
        levelConfigs[3][5] = 96;
        levelConfigs[3][6] = 1;
        levelConfigs[3][7] = (short) (65536 - 37536);
        levelConfigs[3][9] = levelConfigs[3][7];
        (levelConfigs[4] = new short[10])[0] = 4;
        levelConfigs[4][1] = 242;
        levelConfigs[4][2] = 262;
        levelConfigs[4][3] = 10;
        levelConfigs[4][4] = 100;
        levelConfigs[4][8] = 100;
        levelConfigs[4][5] = 80;
        levelConfigs[4][6] = 1;
        levelConfigs[4][7] = (short) (131072 - 159608);
        levelConfigs[4][9] = levelConfigs[4][7];
        cellFlags = new byte[5][11][3];
        for (int row = 0; row < 11; ++row) {
            // Row 9 and column 0 stay 0 in all five sets; every other row gets -1 in columns 1 and
            // 2.
            if (row != 9) {
                cellFlags[1][row][1] = -1;
                cellFlags[1][row][2] = -1;
                cellFlags[0][row][1] = -1;
                cellFlags[0][row][2] = -1;
                cellFlags[2][row][1] = -1;
                cellFlags[2][row][2] = -1;
                cellFlags[3][row][1] = -1;
                cellFlags[3][row][2] = -1;
                cellFlags[4][row][1] = -1;
                cellFlags[4][row][2] = -1;
            }
        }
    }

}
