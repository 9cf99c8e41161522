import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game canvas: opponent updates, collision tests and per-state frame dispatch.
 * Paints menu, shop, transition and race screens, mixing 2D drawing with M3G rendering through
 * graphics3D.
 */
public final class SceneCanvas extends GameCanvas implements Runnable {
    private static DMNRMIDlet midlet;
    public Thread gameThread;
    public Thread stateThread;
    private static Stack pressedKeys = new Stack();
    private static Stack releasedKeys = new Stack();
    /**
     * The low three bits hold the highlighted option. Bit 3 or 4 records the key (1 or 2) that
     * closed a menu.
     */
    public static int cursor;
    private static int rearWheelIndices[];
    private static int frontWheelIndicesA[];
    private static int frontWheelIndicesB[];
    public static int currentState;    // current state
    public static int lastMode;        // previous game mode
    public static boolean running;
    public static boolean active;
    public static short screenWidth;        // GameCanvas width
    public static short screenHeight;        // GameCanvas height
    public static SceneCanvas instance;
    public static DataInputStream resourceStream;
    private static byte readDepth;
    private static byte vibrationWord;
    public static int animFrame = 0;
    public static int leftSoftWord = -1;
    public static int rightSoftWord = -1;
    public static int bannerHeight;
    public static int itemCount;
    public static int menuId;
    public static int menuTop;
    public static int contentHeight;
    public static int rowGap;
    public static int rowPositions[];
    public static int scrollY;
    public static int headerWord;
    public static int saveSlot;
    public static int editPosition;
    public static int tapIndex = 1;
    public static int lastTapKey = -1;
    public static int level;
    public static int selectedSlot;
    public static short carStats[][];
    public static short forSale[];
    public static int currentSlot;
    public static int shownCar;
    public static int coins;
    private static byte upgradeFlags[][][];
    private static short costTable[][];
    private static short carTemplates[][];
    private static short raceRows[][];
    private static int propLayouts[][];
    private static int routeTable[][];
    private static short kartParams[][];
    private static int opponentCount = 0;
    private static int opponentData[][];
    private static int waypoints[];
    private static int lapProgress[];
    private static short atanTable[];
    private static String tableNames[];
    public Graphics3D graphics3D;
    private static World world;
    private static Camera camera;
    private static Camera backCamera;
    private static Light spotLight;
    private static Light ambientLight;
    private static Group sceneGroups[];
    private static Group sceneRoot;
    private static Texture2D textures[];
    private static Image2D backgroundImage;
    private static Transform cameraTransform;
    private static Texture2D sharedTexture;
    private static Group gateGroup;
    private static Group barrierGroup;
    private static Transform racerTransforms[];
    private static int markerPoints[][];
    private static int pathSegments[][];
    private static int carShapes[][];
    private static int courseSegments[][];
    private static int moveVector[];
    private static short placementData[][][];
    private int driftLevel;
    private int bodyYaw;
    private int bodyBank;
    private int bodyPitch;
    private int viewHeading;
    private int cameraHeight;
    private int speed;
    private int acceleration;
    private int cameraPull;
    private boolean drifting;
    private int throttleFrames;
    private boolean finished;
    private boolean turningLeft;
    private boolean turningRight;
    public static boolean actionPending;
    private static int turnRate;
    private static int courseRowCount;
    private static int lapState;
    private static int lapsDone;
    private static int places[] = new int[3];
    private static int nextPlace;
    private static int totalLaps;
    private static int childTotal;
    private static int markerPositions[][];
    private static int elapsedTimes[];
    private static short standingPoints[];
    // Heading in units of 4096 per full turn
    private static int heading;
    private static int wheelSteer;
    private static int bobPhase;
    private static boolean showAllMarkers;
    private static boolean markerActive[] = new boolean[3];
    private static boolean doneFlags[];
    /**
     * Tutorial stage counter. Odd values 3..17 mean a hint is waiting to be shown.
     */
    private static int hintShown;
    private static Image backBuffer;
    private static Graphics offscreenGraphics;
    private static Image bannerImages[];
    private static Image hudImages[];
    private static Image hudIcons[];
    private static Image fontImages[];
    private static byte glyphMetrics[][];
    private static byte stackedCodes[];
    private static byte codeTable[][][];
    private static byte optionList[][];
    private static byte currentRecord[];
    private static RecordStore recordStore;
    private static String gameName;
    private static byte nameStem[];

    private static int wheelRoll = 0;
    public static int frameCount;
    // bitmask of currently held keys
    private static int keyState = 0;
    public static int     pickedSlot;

    public static int spinnerFrame = 0;

    public SceneCanvas(DMNRMIDlet app) {
        // Passing false keeps key events delivered to the canvas as well as through key-state
        // polling.
        super(false);
        driftLevel = 0;
        bodyYaw = 0;
        bodyBank = 0;
        bodyPitch = 0;
        viewHeading = 0;
        cameraHeight = -96;
        speed = 0;
        acceleration = 0;
        cameraPull = 0;
        drifting = false;
        throttleFrames = 0;
        finished = true;
        turningLeft = false;
        turningRight = false;
        setFullScreenMode(true);
        midlet = app;
        instance = this;
        gameName = "NightRacing";
        // Read after setFullScreenMode so the stored size covers the full screen.
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        // Font images and glyph tables load before any menu setup that may need to measure text.
        loadFont();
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

    public final void saveAndRelease() {
        // State is saved only while in mode 1. The value in saveSlot is passed as the zero-based
        // slot.
        if (currentState == lastMode && (currentState & 0x1f) == 1)
            saveRecord(saveSlot, 3);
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
        final InputStream resourceAsStream = midlet.getClass().getResourceAsStream(path);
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
        int offset = 0;
        try {
            int length = 0;
            for (int i = 0; i < 4; ++i) {
                // The 4-byte length is little-endian: bytes 0x10, 0x02, 0x00, 0x00 give 0x0210 =
                // 528.
                length |= resourceStream.read() << (i << 3);
            }
            if (load) {
                byte[] buffer = new byte[length];
                readInto(buffer, false, length, invert);
                return Image.createImage(buffer, offset, length);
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
        try {
            int length = 0;
            for (int i = 0; i < 4; ++i) {
                length |= resourceStream.read() << (i << 3);
            }
            byte[] buffer = new byte[length];
            readInto(buffer, false, length, invert);
            return buffer;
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
                depth = resourceStream.readByte();
                elementSize = resourceStream.readByte();
                count = resourceStream.readShort();
            } else {
                depth = nestedDepth;
                elementSize = nestedSize;
                count = nestedCount;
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
                        final short childLength = resourceStream.readShort();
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
                        readArray(null, (byte) (depth - 1), elementSize, ((Object[]) target)[i], childLength);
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
    private static void loadFont() {
        int count = 0;
        if (openResource("/f.11", 0)) {
            fontImages = new Image[1];
            fontImages[0] = readImage(true, false);
            glyphMetrics = new byte[5][];
            int table = 0;
            try {
                for (; table < 5; ++table) {
                    final short tableLength = resourceStream.readShort();
                    glyphMetrics[table] = new byte[tableLength];
                    for (int i = 0; i < tableLength; ++i) {
                        glyphMetrics[table][i] = resourceStream.readByte();
                    }
                }
                // The count byte is signed; a value above 127 gives a negative size and throws,
                // leaving stackedCodes null.
                stackedCodes = new byte[(byte) (count = resourceStream.readByte())];
                for (int l = 0; l < count; ++l) {
                    stackedCodes[l] = resourceStream.readByte();
                }
            } catch (Exception ex) {
            } finally {
                closeResource();
            }
        }
    }

    /**
     * Builds a file name from the index, e.g. index 2 gives "/w2.11". Glyph tables from
     * loadFont must already be loaded, because decodeArray measures text with them.
     */
    private static void loadTexts(final int index) {
        try {
            codeTable = new byte[70][][];
            readArray("/w" + index + ".11", (byte) 0, (byte) 0, codeTable, (short) 0);
            decodeArray(codeTable, 3);
        } catch (Exception ex) {
        }
        final int length;
        // nameStem is a copy of codeTable[5][0] without its last two bytes, e.g. 12 bytes give a
        // 10-byte copy.
        System.arraycopy(codeTable[5][0], 0, nameStem = new byte[length = codeTable[5][0].length - 2], 0, length);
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
                    for (int l = 0; l < stackedCodes.length; ++l) {
                        // A code listed in stackedCodes pairs with the next byte to form one glyph
                        // cell. The cell's width is the wider of the two, and the loop skips past
                        // the second byte.
                        if (stackedCodes[l] == code) {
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
            // This fan uses points 6 to 9 around point 5.
            offscreenGraphics.fillTriangle(xs[5], ys[5], xs[k + 6], ys[k + 6], xs[k + 7], ys[k + 7]);
        }
    }

    // Angle of the vector (dx, dy) in units of 4096 per full turn, taken from a lookup table.
    private static int computeAngle(int dx, int dy) {
        final long abs = Math.abs(dx);
        final long abs2 = Math.abs(dy);
        int angle;
        if (abs > abs2) {
            // With dx=3 and dy=1 the index is 1024/3 = 341, giving 1024 - atanTable[341].
            angle = 1024 - atanTable[(int) ((abs2 << 10) / abs)];
        } else {
            angle = (int) ((abs << 10) / abs2);
            angle = atanTable[angle];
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
        atanTable = data[0][0];
        costTable = data[1];
        (placementData = new short[2][][])[0] = data[2];
        placementData[1] = data[3];
        pathSegments = new int[data[4].length][];
        for (int i = 0; i < data[4].length; ++i) {
            pathSegments[i] = new int[data[4][i].length >> 1];
            for (int j = 0; j < data[4][i].length; j += 2) {
                // Each float becomes 12-bit fixed point, e.g. 1.5f gives 6144. All rows except the
                // last four are also scaled by 1.08599.
                pathSegments[i][j >> 1] = (int) (Float.intBitsToFloat((((data[4][i][j + 1]) & 0xFFFF) << 16) | ((data[4][i][j]) & 0xFFFF)) * ((i < data[4].length - 4) ? 1.08599F : 1.0F) * 4096.0f);
            }
        }
        carShapes = new int[4][];
        // Two extra trailing slots are left at zero beyond the decoded values.
        carShapes[0] = new int[(data[5][0].length >> 1) + 2];
        for (int k = 0; k < data[5][0].length; k += 2) {
            carShapes[0][k >> 1] = (int) (Float.intBitsToFloat((((data[5][0][k + 1]) & 0xFFFF) << 16) | ((data[5][0][k]) & 0xFFFF)) * 4096.0f);
        }
        markerPoints = new int[data[6].length][];
        for (int l = 0; l < data[6].length; ++l) {
            markerPoints[l] = new int[data[6][l].length >> 1];
            for (int j = 0; j < data[6][l].length; j += 2) {
                markerPoints[l][j >> 1] = (int) (Float.intBitsToFloat((((data[6][l][j + 1]) & 0xFFFF) << 16) | ((data[6][l][j]) & 0xFFFF)) * 4096.0f);
            }
        }
        // raceRows loaded earlier is kept and not replaced by this file's copy.
        if (raceRows == null) {
            raceRows = data[7];
        }
        loadCourseData(-1, true);
        moveVector = new int[2];
        tableNames = new String[5];
        for (int i = 0; i < 5; ++i) {
            tableNames[i] = "/c" + i + ".s";
        }
        (carTemplates = new short[5][])[0] = new short[10];
        carTemplates[0][0] = 0;
        carTemplates[0][1] = 200;
        carTemplates[0][2] = 220;
        carTemplates[0][3] = 3;
        carTemplates[0][4] = 40;
        carTemplates[0][8] = 40;
        carTemplates[0][5] = 64;
        carTemplates[0][6] = 1;
        // Index 9 starts equal to index 7. Every value here fits a short, e.g. 131072 - 159608 =
        // -28536.
        carTemplates[0][7] = (short) (8192 - 192);
        carTemplates[0][9] = carTemplates[0][7];
        (carTemplates[1] = new short[10])[0] = 1;
        carTemplates[1][1] = 208;
        carTemplates[1][2] = 228;
        carTemplates[1][3] = 6;
        carTemplates[1][4] = 40;
        carTemplates[1][8] = 40;
        carTemplates[1][5] = 68;
        carTemplates[1][6] = 1;
        carTemplates[1][7] = (short) (16384 - 6384);
        carTemplates[1][9] = carTemplates[1][7];
        (carTemplates[2] = new short[10])[0] = 2;
        carTemplates[2][1] = 228;
        carTemplates[2][2] = 248;
        carTemplates[2][3] = 10;
        carTemplates[2][4] = 50;
        carTemplates[2][8] = 50;
        carTemplates[2][5] = 84;
        carTemplates[2][6] = 1;
        carTemplates[2][7] = (short) (32768 - 13768);
        carTemplates[2][9] = carTemplates[2][7];
        (carTemplates[3] = new short[10])[0] = 3;
        carTemplates[3][1] = 236;
        carTemplates[3][2] = 256;
        carTemplates[3][3] = 8;
        carTemplates[3][4] = 70;
        carTemplates[3][8] = 70;
        carTemplates[3][5] = 96;
        carTemplates[3][6] = 1;
        carTemplates[3][7] = (short) (65536 - 37536);
        carTemplates[3][9] = carTemplates[3][7];
        (carTemplates[4] = new short[10])[0] = 4;
        carTemplates[4][1] = 242;
        carTemplates[4][2] = 262;
        carTemplates[4][3] = 10;
        carTemplates[4][4] = 100;
        carTemplates[4][8] = 100;
        carTemplates[4][5] = 80;
        carTemplates[4][6] = 1;
        carTemplates[4][7] = (short) (131072 - 159608);
        carTemplates[4][9] = carTemplates[4][7];
        upgradeFlags = new byte[5][11][3];
        for (int row = 0; row < 11; ++row) {
            // Row 9 and column 0 stay 0 in all five sets; every other row gets -1 in columns 1 and
            // 2.
            if (row != 9) {
                upgradeFlags[1][row][1] = -1;
                upgradeFlags[1][row][2] = -1;
                upgradeFlags[0][row][1] = -1;
                upgradeFlags[0][row][2] = -1;
                upgradeFlags[2][row][1] = -1;
                upgradeFlags[2][row][2] = -1;
                upgradeFlags[3][row][1] = -1;
                upgradeFlags[3][row][2] = -1;
                upgradeFlags[4][row][1] = -1;
                upgradeFlags[4][row][2] = -1;
            }
        }
    }


    /**
     * This is one frame of the controlled car. It reads the keys, updates speed,
     * heading, drift state, lap counting and race place, then poses the car and cameras.
     * Key bit 0x80 leaves through setupMenu(69) before anything changes.
     */
    private void updatePhysics(int inputs, boolean menuMode) {
        if ((inputs & 0x80) != 0) {
            setupMenu(69);
            return;
        }
        short targetSpeed = carStats[currentSlot][1];
        int steer = 0;
        int alignHeading = 0;
        int headingGap = 0;
        int oldHeading = heading;
        turnRate = carStats[currentSlot][5];
        acceleration = 0;
        int lastIndex = sceneGroups[shownCar].getChildCount() - 1;

        Group carGroup = (Group) sceneGroups[shownCar].getChild(lastIndex);
        int childCount = carGroup.getChildCount();

        // Show or hide the car parts tagged 87 and 90 according to the pressed keys
        for (int partIndex = 0; partIndex < childCount; partIndex++) {
            Node part = carGroup.getChild(partIndex);

            if (part.getUserID() == 87) {
                // The mask keeps keys 0x1, 0x2, 0x10 and 0x200. Part 87 only shows when 0x2 is the
                // sole one held, and part 90 only when 0x10 is, with boost charge left.
                if ((inputs & 0x213) != 2) {
                    part.setRenderingEnable(false);
                } else {
                    part.setRenderingEnable(true);
                }
            } else if (part.getUserID() == 90) {
                if ((inputs & 0x213) != 16) {
                    part.setRenderingEnable(false);
                } else if (carStats[currentSlot][4] > 0) {
                    part.setRenderingEnable(true);
                    bobPhase = 1 - bobPhase;
                    // bobPhase flips every frame, so the part steps 0.25 one way and then back
                    // while shown.
                    part.translate(0.0F, 0.0F, 0.25F * (bobPhase == 0 ? -1 : 1));
                } else {
                    part.setRenderingEnable(false);
                }
            }
        }

        // heading is converted to degrees, so 1024 is 90 degrees, giving a sine of 409600 at this
        // scale.
        float sinHeading = (float) Math.sin(Math.toRadians(heading / 4096.0F * 360.0F));
        float cosHeading = (float) Math.cos(Math.toRadians(heading / 4096.0F * 360.0F));
        int trackHit = findIntersection(carShapes[1], (int) (sinHeading * 409600.0F), (int) (cosHeading * 409600.0F), speed, menuMode ? -1 : 0);

        // trackHit packs a zone in its low 7 bits and an action code in the next 8 bits. The zone
        // is offset so that 22 becomes zone 0 and anything below gives -1. Zones 3 and 4 pick
        // opponentData rows 0 and 1.
        int zone = Math.max(-1, (trackHit & 0x7F) - 22);
        int action = trackHit >> 7 & 0xFF;
        if (!menuMode && doneFlags[0]) {
            // After this car is done it slows to a stop by up to 7 per frame. Once 40 frames have
            // passed and it is stopped, the race ends when every opponent is done. After 200
            // frames it ends anyway, and unfinished opponents get the remaining places in loop
            // order.
            if (animFrame >= 40 && speed <= 0) {
                if (opponentCount == 1 && doneFlags[1]) {
                    setupMenu(38);
                } else if (opponentCount == 2 && doneFlags[1] && doneFlags[2]) {
                    setupMenu(38);
                } else if (animFrame > 200) {
                    for (int i = 0; i < opponentCount; i++) {
                        if (!doneFlags[i + 1]) {
                            places[i + 1] = nextPlace++;
                        }
                    }
                    setupMenu(38);
                }
            } else {
                // Taking -speed when close makes the speed land exactly on 0.
                if (Math.abs(speed) < 7) {
                    acceleration = -speed;
                } else if (speed > 0) {
                    acceleration = -7;
                } else {
                    acceleration = 7;
                }
                bodyPitch -= 32;
                if (bodyPitch < -56) {
                    bodyPitch = -56;
                }
                speed += acceleration;
            }
            animFrame += 1;
            if (!turningLeft && !turningRight) {
                addOffset(carShapes[1], moveVector);
            }
        } else {
            if (menuMode) {
                switch (action) {
                    case 19:
                    case 20:
                    case 21:
                        if (!actionPending && showAllMarkers) {
                            actionPending = true;
                            selectedSlot = action - 18;
                            setupMenu(11);
                        }
                        break;
                    case 22:
                    case 23:
                    case 24:
                        if (!actionPending && markerActive[action - 22]) {
                            selectedSlot = action - 22;

                            // This picks the first raceRows row with column 0 equal to 0 and column
                            // 2 equal to the slot. If none matches, level keeps its value.
                            for (int i = 0; i < raceRows.length; i++) {
                                if (raceRows[i][0] == 0 && raceRows[i][2] == selectedSlot) {
                                    level = i;
                                    break;
                                }
                            }

                            setupMenu(32);
                            // actionPending stops the trigger from firing again each frame while
                            // the car stays on it; any other action clears it.
                            actionPending = true;
                        }
                        break;
                    default:
                        actionPending = false;
                        break;
                }
            } else {
                switch (zone) {
                    case 4:
                        // Zone 4 only counts with two opponents; it falls through so that zone -=
                        // 3 gives row 1.
                        if (opponentCount < 2) {
                            break;
                        }
                        // falls through
                    case 3:
                        zone -= 3;
                        switch (action) {
                            case 0:
                                opponentData[zone][2] += turnRate;
                                break;
                            case 2:
                                opponentData[zone][3] += 20;
                                break;
                            case 4:
                                opponentData[zone][2] -= turnRate;
                                break;
                            case 6:
                                opponentData[zone][3] -= 20;
                                if (opponentData[zone][3] < 0) {
                                    opponentData[zone][3] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Actions 23 and 22, with a waypoint pass between them, count laps. Action 23
                // moves lapState from 0 to 1, or from a negative value to 2. A waypoint pass turns
                // a positive lapState into -1, and only then does action 22 add one to lapsDone.
                // When lapsDone reaches totalLaps this car is done. For raceRows[level][2] of 1 or 2,
                // the first action 22 finishes at once.
                switch (action) {
                    case 22:
                        switch (raceRows[level][2]) {
                            case 0:
                                if (lapState == -1) {
                                    lapState = 0;
                                    lapsDone += 1;
                                    if (lapsDone >= totalLaps) {
                                        doneFlags[0] = true;
                                    }
                                }
                                break;
                            case 1:
                                doneFlags[0] = true;
                                break;
                            case 2:
                                doneFlags[0] = true;
                                break;
                            default:
                                break;
                        }
                        if (doneFlags[0]) {
                            // nextPlace++ hands out places in the order cars finish, which freezes this
                            // car's place.
                            places[0] = nextPlace++;
                        }
                        break;
                    case 23:
                        if (lapState == 0) {
                            lapState += 1;
                            break;
                        }
                        if (lapState < 0) {
                            lapState = 2;
                        }
                        break;
                    default:
                        break;
                }
            }

            // With vibrationWord 45, a 200 ms vibration is requested on every frame of a turn.
            if ((turningRight || turningLeft) && vibrationWord == 45) {
                midlet.display.vibrate(200);
            }
            if (turningLeft) {
                heading -= turnRate;
                if ((inputs & 0x8) != 0) {
                    if (speed <= 0) {
                        // When stopped or reversing, the facing target is half a turn (2048)
                        // behind heading. Holding the key sheds 30 speed per frame, otherwise 15.
                        viewHeading = heading + 2048;
                    } else {
                        viewHeading = heading;
                    }
                    bodyYaw = heading;
                    if (Math.abs(speed) < 30) {
                        speed = 0;
                    } else if (speed > 0) {
                        speed -= 30;
                    } else if (speed < 0) {
                        speed += 30;
                    }
                    bodyBank = 0;
                } else {
                    bodyYaw -= turnRate;
                    viewHeading -= turnRate;

                    if (Math.abs(speed) < 15) {
                        speed = 0;
                    } else if (speed > 0) {
                        speed -= 15;
                    } else if (speed < 0) {
                        speed += 15;
                    }
                }
            } else if (turningRight) {
                heading += turnRate;
                if ((inputs & 0x4) != 0) {
                    if (speed <= 0) {
                        viewHeading = heading + 2048;
                    } else {
                        viewHeading = heading;
                    }
                    bodyYaw = heading;
                    if (Math.abs(speed) < 30) {
                        speed = 0;
                    } else if (speed > 0) {
                        speed -= 30;
                    } else if (speed < 0) {
                        speed += 30;
                    }
                    bodyBank = 0;
                } else {
                    bodyYaw += turnRate;
                    viewHeading += turnRate;

                    if (Math.abs(speed) < 15) {
                        speed = 0;
                    } else if (speed > 0) {
                        speed -= 15;
                    } else if (speed < 0) {
                        speed += 15;
                    }
                }
            } else {
                addOffset(carShapes[1], moveVector);

                // When accelerating, carStats column 3 applies only while throttleFrames is between 11
                // and 159, otherwise 1; throttleFrames counts the frames held.
                if ((inputs & 0x213) == 1) {
                    if (throttleFrames > 10 && throttleFrames < 160) {
                        acceleration = carStats[currentSlot][3];
                    } else {
                        acceleration = 1;
                    }
                    throttleFrames += 1;
                } else if ((inputs & 0x213) == 512) {
                    if (speed > -30 && speed <= 0) {
                        acceleration = -15;
                    }
                } else if ((inputs & 0x213) == 2) {
                    if (Math.abs(speed) < 15) {
                        acceleration = -speed;
                    } else if (speed > 0) {
                        acceleration = -15;
                    } else {
                        acceleration = 15;
                    }
                    if (speed > 0) {
                        steer = -10;
                    }
                    bodyPitch -= 32;
                    if (bodyPitch < -56) {
                        bodyPitch = -56;
                    }
                    throttleFrames = 0;
                } else if ((inputs & 0x213) == 16) {
                    if (carStats[currentSlot][4] > 0) {
                        acceleration = 24;
                        targetSpeed = carStats[currentSlot][2];
                        if (speed <= targetSpeed) {
                            steer = 20;
                        }
                        bodyPitch = 0;
                        carStats[currentSlot][4] -= 1;
                    } else {
                        acceleration = 1;
                    }
                }

                // With no key held, throttleFrames decays by 1 to a floor of 0, so a short release
                // keeps the stronger acceleration.
                if ((inputs & 0x213) == 0) {
                    if (speed > 0) {
                        if (throttleFrames > 4 && throttleFrames < 100) {
                            acceleration = carStats[currentSlot][3];
                        } else {
                            acceleration = 2;
                        }
                        steer = 0;
                        bodyPitch = 0;
                    }
                    throttleFrames -= 1;
                    if (throttleFrames < 0) {
                        throttleFrames = 0;
                    }
                }

                // This limits acceleration so speed meets targetSpeed exactly. With target 100,
                // speed 95 and acceleration 8, the step becomes 5. Above the target, as when a
                // boost ends, a positive acceleration turns into braking by carStats column 3.
                int speedDelta = targetSpeed - speed;
                if (speedDelta == 0) {
                    if (acceleration > 0) {
                        acceleration = 0;
                    }
                } else if (speedDelta < acceleration) {
                    if (Math.abs(speedDelta) < acceleration) {
                        acceleration = speedDelta;
                    } else if (acceleration > 0) {
                        acceleration = -carStats[currentSlot][3];
                    }
                }

                // cameraPull eases towards steer by at most 15 per frame.
                if (Math.abs(steer - cameraPull) <= 15) {
                    cameraPull = steer;
                } else if (cameraPull < steer) {
                    cameraPull += 15;
                } else if (cameraPull > steer) {
                    cameraPull -= 15;
                }

                // While finished is true the speed is not applied; the flag is cleared once the
                // view heading first reaches its target.
                if (!finished) {
                    speed += acceleration;
                }
                if (speed < -30) {
                    speed = -30;
                    acceleration = 0;
                }

                if (speed == 0) {
                    if (bodyPitch + turnRate < 0) {
                        bodyPitch += turnRate;
                    } else {
                        bodyPitch = 0;
                    }
                }

                // When reversing, the left and right keys swap roles
                if (speed < 0) {
                    int brakeBit = inputs & 0x8;
                    int turnBit = inputs & 0x4;
                    // -13 is ~0xC, which clears both turn bits before they are set back swapped.
                    inputs &= -13;
                    if (brakeBit != 0) {
                        inputs |= 4;
                    }
                    if (turnBit != 0) {
                        inputs |= 8;
                    }
                }

                if (speed != 0) {
                    // Outside menu mode, steering is disabled when raceRows[level][2] is 1.
                    if (menuMode || raceRows[level][2] != 1) {
                        wheelRoll += speed >> 1;
                        if (wheelRoll >= 4096) {
                            wheelRoll -= 4096;
                        }
                        if ((inputs & 0x8) != 0) {
                            heading += turnRate;

                            wheelSteer = speed < 0 ? -256 : 256;
                            bodyBank -= 16;
                            if (bodyBank < -68) {
                                bodyBank = -68;
                            }
                            // Braking alone at speed 140 or more while turning starts a drift;
                            // driftLevel jumps to at least 11 and then grows to 15.
                            if ((inputs & 0x213) == 2 && speed >= 140) {
                                drifting = true;
                                if (this.driftLevel < 10) {
                                    this.driftLevel = 10;
                                }
                                this.driftLevel += 1;
                                if (this.driftLevel > 15) {
                                    this.driftLevel = 15;
                                }
                            }
                        } else if ((inputs & 0x4) != 0) {
                            heading -= turnRate;
                            wheelSteer = speed < 0 ? 256 : -256;
                            bodyBank += 16;
                            if (bodyBank > 68) {
                                bodyBank = 68;
                            }
                            if ((inputs & 0x213) == 2 && speed >= 140) {
                                drifting = true;
                                if (this.driftLevel < 10) {
                                    this.driftLevel = 10;
                                }
                                this.driftLevel += 1;
                                if (this.driftLevel > 15) {
                                    this.driftLevel = 15;
                                }
                            }
                        } else if ((inputs & 0xC) == 0) {
                            bodyBank = 0;
                            alignHeading = 1;
                            wheelSteer = 0;
                        }
                    }
                } else {
                    bodyBank = 0;
                    alignHeading = 1;
                    this.driftLevel = 0;
                    wheelSteer = 0;
                }

                // heading is kept in 0..4095. viewHeading and bodyYaw shift by the same 4096, so
                // their differences from heading are preserved.
                if (heading >= 4096) {
                    heading -= 4096;
                    viewHeading -= 4096;
                    bodyYaw -= 4096;
                }
                if (heading < 0) {
                    heading += 4096;
                    viewHeading += 4096;
                    bodyYaw += 4096;
                }

                int abs = Math.abs(heading - bodyYaw);
                // slack grows from 0 to 5 steps as driftLevel goes from 10 to 15. With turnRate 64
                // and driftLevel 13, bodyYaw is set 192 units (about 17 degrees) beyond heading, on the
                // side away from viewHeading.
                int slack = turnRate * (this.driftLevel - 10);
                if (this.driftLevel > 10) {
                    if (heading < viewHeading) {
                        bodyYaw = heading - slack;
                    } else if (heading > viewHeading) {
                        bodyYaw = heading + slack;
                    }
                } else if (drifting) {
                    carStats[currentSlot][4] += carStats[currentSlot][8] / 5;
                    if (carStats[currentSlot][4] > carStats[currentSlot][8]) {
                        carStats[currentSlot][4] = carStats[currentSlot][8];
                    }
                    if (abs < turnRate) {
                        heading = bodyYaw;
                        drifting = false;
                    } else if (heading < bodyYaw) {
                        heading += turnRate;
                    } else if (heading > bodyYaw) {
                        heading -= turnRate;
                    }
                } else {
                    bodyYaw = heading;
                }
                headingGap = Math.abs(heading - viewHeading);

                // A gap of 320 units (about 28 degrees) between heading and view at speed 140 or
                // more builds drift; otherwise driftLevel decays.
                if (headingGap >= 320) {
                    if (speed >= 140) {
                        this.driftLevel += 1;
                        if (this.driftLevel > 15) {
                            this.driftLevel = 15;
                        }
                        if (this.driftLevel > 10) {
                            drifting = true;
                        }
                    } else if (this.driftLevel > 0) {
                        this.driftLevel -= 1;
                    }
                    alignHeading = 1;
                } else if (this.driftLevel > 0) {
                    this.driftLevel -= 1;
                }
            }
        }

        // The turn rate is fixed at 256 per frame in the start state or when reversing, and at 512
        // once done. Reversing aims the view half a turn round; after finishing, the offset is
        // 1792, a half turn less 256.
        if (finished) {
            turnRate = 256;
            alignHeading = 1;
        }
        int camTarget = heading;

        if (speed < 0) {
            alignHeading = 1;
            camTarget = heading + 2048;
            headingGap = Math.abs(camTarget - viewHeading);
            turnRate = 256;
        }
        if (!menuMode && doneFlags[0]) {
            alignHeading = 1;
            camTarget = heading + 1792;
            headingGap = Math.abs(camTarget - viewHeading);
            turnRate = 512;
        }

        // Turn the view heading towards the target heading
        if (alignHeading != 0) {
            // The heading snaps to the target when within one step. The first snap while finished
            // is set opens menu 33 in a race, or menu 39 in menu mode when hintShown is 0.
            if (headingGap < turnRate) {
                viewHeading = camTarget;
                if (finished && !menuMode) {
                    setupMenu(33);
                } else if (finished && menuMode && hintShown == 0) {
                    setupMenu(39);
                }
                finished = false;
            } else if (camTarget < viewHeading) {
                viewHeading -= turnRate;
            } else if (camTarget > viewHeading) {
                viewHeading += turnRate;
            }
        }


        // Advance along the waypoints and work out the player's race position
        if (!menuMode && waypoints != null) {
            // waypoints is a flat x, y list. lapProgress[0] is the index of this car's next x, so
            // +1 is its y, and the modulo wraps past the end.
            int dx = carShapes[1][8] - waypoints[lapProgress[0] % waypoints.length];
            int dy = carShapes[1][9] - waypoints[(lapProgress[0] + 1) % waypoints.length];
            int gap;
            // A waypoint is passed when the angle of dx, dy differs from heading by a quarter to
            // three quarters of a turn and the car is within 163840 of it on both axes.
            if ((gap = Math.abs(computeAngle(dx, dy) - heading)) > 1024 && gap < 3072 && Math.abs(dx) < 163840
                    && Math.abs(dy) < 163840) {
                lapProgress[0] += 2;
                if (lapState > 0) {
                    lapState = -1;
                }
            }
            // Squared distances scaled by 1/4096 are enough for comparing, so no square root is
            // taken.
            long distSq = (long) (dx / 4096.0F * dx + dy / 4096.0F * dy);

            // The place starts last, at opponentCount + 1, and moves up one for each opponent that
            // is on fewer counted laps, on the same lap but at a lower waypoint index, or at the
            // same waypoint but farther from it. A tie in distance does not count.
            if (!doneFlags[0]) {
                places[0] = opponentCount + 1;
                for (int k = 0; k < opponentCount; k++) {
                    if (opponentData[k][4] <= lapsDone) {
                        if (opponentData[k][4] < lapsDone) {
                            places[0] -= 1;
                        } else if (lapProgress[0] > lapProgress[k + 1]) {
                            places[0] -= 1;
                        } else if (lapProgress[0] == lapProgress[k + 1]) {
                            int dxo = carShapes[k + 2][8] - waypoints[lapProgress[0] % waypoints.length];
                            int dyo = carShapes[k + 2][9] - waypoints[(lapProgress[0] + 1) % waypoints.length];
                            long otherDistSq;
                            if ((otherDistSq = (long) (dxo / 4096.0F * dxo + dyo / 4096.0F * dyo)) > distSq) {
                                places[0] -= 1;
                            }
                        }
                    }
                }
            }
        }

        // Spin every child of the selected group by 5 degrees per frame
        Group markerGroup = (Group) sceneRoot.getChild(childTotal - 1);
        int markerCount = markerGroup.getChildCount();
        for (int n = 0; n < markerCount; n++) {
            Node marker = markerGroup.getChild(n);
            marker.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
        }

        // The rotation test only runs when the heading changed; its result is not used here.
        if (heading - oldHeading != 0) {
            float sinHead = (float) Math.sin(Math.toRadians(heading / 4096.0F * 360.0F));
            float cosHead = (float) Math.cos(Math.toRadians(heading / 4096.0F * 360.0F));
            collideWithTrack(carShapes[1], (int) (sinHead * 409600.0F), (int) (cosHead * 409600.0F), menuMode ? -1 : 0);
        }

        applyPose(shownCar, bodyBank, bodyPitch, bodyYaw, carShapes[1][8], carShapes[1][9]);

        // Through cameraPull, boost raises the second argument by up to 20, and braking while
        // moving lowers it by 10.
        setCameraDistance(245, 120 + cameraPull);
        applyCameras(bodyYaw, cameraHeight, viewHeading, carShapes[1][8], carShapes[1][9]);
    }

    /**
     * Rotates the outline points of track by the given sine and cosine (scaled by 409600)
     * around its centre in track[8], track[9], and tests each point's movement against
     * the collision lines. On a hit the centre is moved back so that the hitting point
     * stays where it was.
     */
    private boolean collideWithTrack(int[] track, int sin, int cos, int skip) {
        int[] original = new int[track.length];
        System.arraycopy(track, 0, original, 0, track.length);

        // The last pair is skipped because it holds the centre, read from track[8] and track[9].
        // Those must be the final pair; with any other length the centre would be overwritten
        // partway through the loop.
        for (int i = 0; i < track.length - 2; i += 2) {
            // The long casts are needed because a coordinate above about 5243 times 409600
            // overflows an int. With sin 409600 and cos 0 (a quarter turn), the local point (10,
            // 0) becomes (0, -10) before the centre is added.
            track[i] = (int) (((long) carShapes[0][i] * cos + (long) carShapes[0][i + 1] * sin) / 409600L);

            track[i + 1] = (int) (-((long) carShapes[0][i] * sin - (long) carShapes[0][i + 1] * cos) / 409600L);

            track[i] += track[8];
            track[i + 1] += track[9];
        }

        boolean collision = false;
        int crossX = 0;
        int lower = pathSegments.length;

        if ((currentState & 0x1F) == 16) {
            lower++;
        }

        int vertex;
        pointLoop: for (vertex = 0; vertex < track.length - 2; vertex += 2) {
            int px1 = original[vertex];
            int px2 = track[vertex];
            int py1 = original[vertex + 1];
            int py2 = track[vertex + 1];
            // The moving point's path is the line dy*x + dx*y = c through its old and new
            // positions.
            long dy = py2 - py1;
            long dx = px1 - px2;
            long c = (long) px1 * py2 - (long) py1 * px2;

            // This loop runs over every row of pathSegments, then over courseSegments[level] when the low
            // five bits of currentState are 16.
            for (int l = 0; l < lower; l++) {
                boolean isPathRow = l < pathSegments.length;
                int[] currentLine;
                int lineLength;
                if (isPathRow) {
                    if ((currentLine = pathSegments[l]) == null || currentLine.length <= 2) {
                        continue;
                    }
                    lineLength = currentLine.length;
                    // With skip set, the row whose position among the last opponentCount + 1 rows
                    // equals skip is ignored, and the other rows of that block lose their final
                    // point. For example, 25 rows and two opponents make rows 22 to 24 the block,
                    // and skip 0 drops row 22. Rows from 19 below the block are always ignored,
                    // and with skip -1 the block is ignored too.
                    if (skip != -1) {
                        if (skip == l - pathSegments.length + opponentCount + 1) {
                            continue;
                        }
                        if (l >= pathSegments.length - opponentCount - 1) {
                            lineLength -= 2;
                        } else if (l >= 19) {
                            continue;
                        }
                    } else if (l >= 19) {
                        continue;
                    }
                } else {
                    if ((currentLine = courseSegments[level]) == null || currentLine.length <= 1) {
                        continue;
                    }
                    lineLength = currentLine.length;
                }

                // pathSegments rows are read as x, y pairs; courseSegments rows are read four values at a
                // time.
                for (int i3 = 0; i3 < lineLength; i3 += isPathRow ? 2 : 4) {
                    int x1 = currentLine[i3];
                    int y1 = currentLine[i3 + 1];
                    int x2;
                    int y2;
                    // The last point is joined back to the first, so each pathSegments row forms a
                    // closed outline.
                    if (i3 >= lineLength - 2) {
                        x2 = currentLine[0];
                        y2 = currentLine[1];
                    } else {
                        x2 = currentLine[i3 + 2];
                        y2 = currentLine[i3 + 3];
                    }

                    if (!isDisjoint(x1, x2, px1, px2) && !isDisjoint(y1, y2, py1, py2)) {
                        long db = y2 - y1;
                        long dd = x1 - x2;
                        long e = (long) x1 * y2 - (long) y1 * x2;

                        // f is the determinant of the two line equations, and crossY and crossX
                        // are solved by Cramer's rule. Zero means the lines are parallel, and no
                        // hit is taken.
                        long f = dd * dy - dx * db;
                        if (f != 0L) {
                            int crossY = (int) ((e * dy - c * db) / f);
                            collision = isBetween(crossY, y1, y2, py1, py2);
                            if (collision) {
                                if (dy != 0L) {
                                    // x comes from the path line unless its y change is zero, and
                                    // then from the outline edge.
                                    crossX = (int) ((c - crossY * dx) / dy);
                                } else if (db != 0L) {
                                    crossX = (int) ((e - crossY * dd) / db);
                                }

                                collision = isBetween(crossX, x1, x2, px1, px2);
                                if (collision) {
                                    // The first hit ends the search, leaving vertex at the point
                                    // that hit.
                                    break pointLoop;
                                }
                            }
                        }
                    }
                }
            }
        }

        // On a hit the centre is moved so the hitting point, rotated about the new centre, lands
        // exactly on its old position: centre = old point + rotation of the negated local offset.
        // The other rotated points in track keep the values computed above.
        if (collision) {
            int newX = -carShapes[0][vertex];
            int newY = -carShapes[0][vertex + 1];
            int rotX = (int) (((long) newX * cos + (long) newY * sin) / 409600L);

            int rotY = (int) (-((long) newX * sin - (long) newY * cos) / 409600L);

            track[8] = original[vertex] + rotX;
            track[9] = original[vertex + 1] + rotY;
        }

        return collision;
    }

    private static void loadCourseData(int index, boolean all) {
        short[][][] courseData = new short[5][][];
        readArray("/r.s", (byte) 0, (byte) 0, courseData, (short) 0);
        courseRowCount = courseData[0].length;
        courseSegments = new int[courseRowCount][];
        int i = 0;
        while (i < courseRowCount) {
            // Unless all is set, only the requested row is filled and every other row stays null.
            if (i == index || all) {
                // Rows hold two shorts per int, so each row must have even length or the j + 1
                // read runs past its end.
                courseSegments[i] = new int[courseData[0][i].length >> 1];
                int j = 0;
                while (j < courseData[0][i].length) {
                    // Each value is two shorts, low half first, read as IEEE float bits and scaled
                    // to 4096ths; shorts 0x0000, 0x3F80 give 1.0f, stored as 4096.
                    courseSegments[i][j >> 1] = (int) (Float.intBitsToFloat((courseData[0][i][j + 1] & 65535) << 16 | courseData[0][i][j] & 65535) * 4096.0F);
                    j += 2;
                }
            }
            i++;
        }
        propLayouts = new int[courseData[3].length][];
        i = 0;
        while (i < propLayouts.length) {
            // propLayouts holds two rows per index; index 2 loads rows 4 and 5.
            if (i == index << 1 || i == (index << 1) + 1 || all) {
                propLayouts[i] = new int[courseData[3][i].length >> 1];
                int j = 0;
                while (j < courseData[3][i].length) {
                    // Same low-then-high short pairing as courseSegments, but kept as raw ints with no
                    // float conversion or scaling.
                    propLayouts[i][j >> 1] = (courseData[3][i][j + 1] & 65535) << 16 | courseData[3][i][j] & 65535;
                    j += 2;
                }
            }
            i++;
        }
        routeTable = new int[courseData[4].length][];
        i = 0;
        while (i < courseData[4].length) {
            if (i == index || all) {
                routeTable[i] = new int[courseData[4][i].length >> 1];
                int j = 0;
                while (j < courseData[4][i].length) {
                    // Unlike the tables above, the first short here is the high half; the second
                    // is masked so its sign bit does not spread into the top 16 bits.
                    routeTable[i][j >> 1] = courseData[4][i][j] << 16 | courseData[4][i][j + 1] & 65535;
                    j += 2;
                }
            }
            i++;
        }
    }

    private static void buildBannerImages() {
        Image image = null;
        try {
            image = Image.createImage(screenWidth, screenHeight);
        } catch (Exception exception) {
        }
        bannerHeight = 14;
        image.getGraphics().setColor(-8355712);
        image.getGraphics().fillRect(0, screenHeight - bannerHeight, screenWidth, screenHeight - bannerHeight);
        // Anchor 20 is TOP | LEFT; the -bannerHeight offset cuts the top 14 rows of the source
        // image.
        image.getGraphics().drawImage(bannerImages[3], 0, -bannerHeight, 20);
        int areaWidth = backBuffer.getWidth();
        int areaHeight = backBuffer.getHeight();
        int argb[] = new int[areaWidth * areaHeight];
        backBuffer.getRGB(argb, 0, areaWidth, 0, 0, areaWidth, areaHeight);
        for (int i = 0; i < argb.length; i++) {
            // -1 is opaque white (0xFFFFFFFF); it is rewritten with alpha 0xCC.
            if (argb[i] == -1) {
                // white pixels become translucent
                argb[i] = (argb[i]&16777215 | 0xcc000000);
            } else if (argb[i] != -4210753 && (argb[i] & 0xf0b0b0b0) != -256855888) {
                argb[i] &= 16777215;
            }
        }
        // Subtraction binds tighter than >>, so this centres the overlay; a 240 wide screen with a
        // 176 wide buffer starts at x = 32. The final true makes drawRGB honour the alpha set
        // above.
        image.getGraphics().drawRGB(argb, 0, areaWidth, screenWidth - areaWidth >> 1, screenHeight - areaHeight >> 1, areaWidth, areaHeight, true);
        // The full-screen source is dropped once composited; hudImages[0] takes its place.
        bannerImages[3] = null;
        hudImages = new Image[2];
        hudImages[0] = image;
        hudImages[1] = bannerImages[2];
    }

    private void showModelScene(int index) {
        // M3G refuses to add a node that already has a parent, so everything is detached before
        // being added to the world again.
        detachFromWorld();
        try {
            if (graphics3D == null) {
                graphics3D = Graphics3D.getInstance();
            }
            if (world == null) {
                world = new World();
                Background background = new Background();
                world.setBackground(background);
            }
            setupCameras(25, 18);
            setupLights(-1, 0);
            buildCar(index, -1);
            world.addChild(sceneGroups[index]);
            world.addChild(camera);
            world.addChild(ambientLight);
            world.setActiveCamera(camera);
            wheelSteer = 0;
            setCameraDistance(100, 120);
            applyPose(shownCar, 0, 0, 2048, 0, 0);
            applyCameras(0, -24, 0, 0, 0);
            Background background = world.getBackground();
            if (backgroundImage == null) {
                Image image = Image.createImage(91, 204);
                image.getGraphics().drawImage(hudImages[0], -78, -39, 20);
                // A Background image must be RGB or RGBA.
                backgroundImage = new Image2D(Image2D.RGB, image);
            }
            if (background.getImage() == null) {
                background.setImage(backgroundImage);
            }
            // The visible 50-row band follows scrollY, starting 39 rows above it.
            background.setCrop(0, scrollY - 39, 91, 50);
        } catch (Exception exception) {
        }
    }

    private void releaseResources(boolean all) {
        // sceneRoot is emptied before its reference is dropped.
        clearGroup(sceneRoot, true);
        world = null;
        camera = null;
        cameraTransform = null;
        backCamera = null;
        spotLight = null;
        ambientLight = null;
        if (sceneGroups != null) {
            for (int i = 0; i < sceneGroups.length; i++) {
                clearGroup(sceneGroups[i], true);
                sceneGroups[i] = null;
            }
        }
        sceneGroups = null;
        sceneRoot = null;
        graphics3D = null;
        backgroundImage = null;
        cameraTransform = null;
        sharedTexture = null;
        gateGroup = null;
        barrierGroup = null;
        racerTransforms = null;
        if (all) {
            textures = null;
            backBuffer = null;
            offscreenGraphics = null;
            carStats = null;
            forSale = null;
            upgradeFlags = null;
            costTable = null;
            carTemplates = null;
            tableNames = null;
            fontImages = null;
            glyphMetrics = null;
            stackedCodes = null;
            codeTable = null;
            optionList = null;
            // After a full release these stacks and tables are null and must be rebuilt before
            // use.
            pressedKeys = null;
            releasedKeys = null;
            markerPositions = null;
            bannerImages = null;
            hudImages = null;
            hudIcons = null;
            clearTables();
            resourceStream = null;
            closeResource();
        }
        // Requests collection, then blocks the calling thread for 1.5 s.
        System.gc();
        try {
            Thread.sleep(1500L);
        } catch (Exception exception) {
            return;
        }
    }

    private static void clearTables() {
        // The tables of loadTables, loadCourseData, setupTrack and setupRacers that
        // releaseResources does not drop itself.
        atanTable = null;
        placementData = null;
        pathSegments = null;
        carShapes = null;
        markerPoints = null;
        raceRows = null;
        moveVector = null;
        courseSegments = null;
        propLayouts = null;
        routeTable = null;
        waypoints = null;
        places = null;
        elapsedTimes = null;
        doneFlags = null;
        kartParams = null;
        opponentData = null;
        lapProgress = null;
    }


    private void applyCurrentState() {
        // Only the low 5 bits of currentState pick the case.
        switch (currentState & 31) {
            // Falls through, so state 16 also runs the flag reset and detach below, and
            // showAllMarkers ends false.
            case 16:
                showAllMarkers = true;
            case 1:
            case 2:
            case 8:
                if (markerActive != null) {
                    markerActive[0] = false;
                    markerActive[1] = false;
                    markerActive[2] = false;
                }
                showAllMarkers = false;
                detachFromWorld();
                return;
            case 4:
                bannerImages = null;
                return;
            default:
                return;
        }
    }

    private void clearGroup(Object node, boolean recursive) {
        Group group;
        if ((group = (Group) node) != null) {
            // Always takes child 0 until the group is empty; child groups are emptied depth-first
            // before being removed.
            for (Object child = null; group.getChildCount() > 0;) {
                if ((child = group.getChild(0)) instanceof Group) {
                    clearGroup(child, recursive);
                }
                group.removeChild((Node) child);
            }
        }
    }

    private static void detachFromWorld() {
        if (world != null) {
            if (sceneRoot != null) {
                world.removeChild(sceneRoot);
                sceneRoot.getParent();
            }
            // When world is set, sceneGroups must be non-null.
            for (int i = 0; i < sceneGroups.length; i++) {
                if (sceneGroups[i] != null) {
                    world.removeChild(sceneGroups[i]);
                    sceneGroups[i].getParent();
                }
            }
            world.removeChild(camera);
            camera.getParent();
            world.removeChild(ambientLight);
            ambientLight.getParent();
        }
    }

    private void updateScene() {
        try {
            switch (lastMode & 31) {
                case 1:
                    if (graphics3D == null) {
                        graphics3D = Graphics3D.getInstance();
                    }
                    Background background = null;
                    if (world == null) {
                        world = new World();
                        background = new Background();
                        world.setBackground(background);
                    }
                    setupCameras(45, 11);
                    setupLights(-1, 0);
                    buildScene();
                    buildCar(currentSlot, -1);
                    // -1 keeps heading, bodyYaw and carShapes[1]; case 16 passes 0 to reset them.
                    resetMotion(-1);
                    world.addChild(sceneRoot);
                    world.addChild(sceneGroups[currentSlot]);
                    world.addChild(camera);
                    world.addChild(ambientLight);
                    world.setActiveCamera(camera);
                    if (background == null) {
                        background = world.getBackground();
                    }
                    if (background != null) {
                        background.setImage(null);
                        // Clearing the image lets the opaque black colour (0xFF000000) fill the
                        // background.
                        background.setColor(-16777216);
                    }
                    if (hintShown > 1) {
                        showAllMarkers = true;
                        placeMarkers();
                    }
                    loadHudImages();
                    setupMenu(-1);
                    bodyYaw = heading;
                    viewHeading = bodyYaw - 4096;
                    finished = true;
                    setCameraDistance(245, 120 + cameraPull);
                    applyPose(shownCar, bodyBank, bodyPitch, bodyYaw, carShapes[1][8], carShapes[1][9]);
                    applyCameras(bodyYaw, cameraHeight, viewHeading, carShapes[1][8], carShapes[1][9]);
                    saveRecord(saveSlot, 3);
                    return;
                case 2:
                    // Only the low 5 bits select a mode; 290 & 31 is 2.
                    lastMode = 290;
                    currentState = lastMode;
                    setupMenu(8);
                    return;
                case 4:
                    if (openResource("/l.11", 1)) {
                        bannerImages = new Image[4];
                        bannerImages[0] = readImage(true, true);
                        bannerImages[1] = readImage(true, true);
                        bannerImages[2] = readImage(true, true);
                        bannerImages[3] = readImage(true, true);
                        // The screen size is taken from the fourth image, which buildBannerImages
                        // then treats as full-screen.
                        if (screenWidth != bannerImages[3].getWidth() || screenHeight != bannerImages[3].getHeight()) {
                            screenWidth = (short) bannerImages[3].getWidth();
                            screenHeight = (short) bannerImages[3].getHeight();
                        }
                    }
                    // Called whether or not the open succeeded.
                    closeResource();
                    return;
                case 8:
                    showModelScene(currentSlot);
                    if (selectedSlot == 1) {
                        setupMenu(13);
                        return;
                    } else if (selectedSlot == 2) {
                        setupMenu(14);
                        return;
                    } else {
                        if (selectedSlot == 3) {
                            setupMenu(12);
                            return;
                        }
                        return;
                    }
                case 16:
                    if (graphics3D == null) {
                        graphics3D = Graphics3D.getInstance();
                    }
                    background = null;
                    if (world == null) {
                        world = new World();
                        background = new Background();
                        world.setBackground(background);
                    }
                    setupCameras(45, 11);
                    setupLights(-1, 0);
                    buildScene();
                    buildCar(currentSlot, -1);
                    resetMotion(0);
                    setupTrack(level);
                    setupRacers(level);
                    world.addChild(sceneRoot);
                    world.addChild(sceneGroups[currentSlot]);
                    world.addChild(camera);
                    world.addChild(ambientLight);
                    world.setActiveCamera(camera);
                    if (background == null) {
                        background = world.getBackground();
                    }
                    background.setImage(null);
                    background.setColor(-16777216);
                    loadHudImages();
                    setupMenu(-1);
                    bodyYaw = heading;
                    viewHeading = bodyYaw - 4096;
                    finished = true;
                    carStats[currentSlot][4] = carStats[currentSlot][8];
                    setCameraDistance(245, 120 + cameraPull);
                    applyPose(shownCar, bodyBank, bodyPitch, bodyYaw, carShapes[1][8], carShapes[1][9]);
                    applyCameras(bodyYaw, cameraHeight, viewHeading, carShapes[1][8], carShapes[1][9]);
                    actionPending = false;
                    return;
                default:
                    return;
            }
        } catch (Exception exception) {
        }
    }

    private static void initCarTables() {
        carStats = new short[5][];
        // Every slot starts as its own parent, so all five count as active in selectCar.
        forSale = new short[5];
        forSale[0] = 0;
        forSale[1] = 1;
        forSale[2] = 2;
        forSale[3] = 3;
        forSale[4] = 4;
        currentSlot = 0;
        // codeTable must already have at least 28 entries; these one-row placeholders read as
        // empty lists in selectCar.
        codeTable[21] = new byte[5][1];
        codeTable[22] = new byte[1][1];
        standingPoints = new short[4];
        coins = 300;
    }

    private static void selectCar(short slot, boolean select, boolean primary) {
        // A single row of length 2 or less counts as an empty list. The idle count is kept one
        // higher than the row count, which is why the allocations below subtract 1; three rows in
        // codeTable[22] give idleEntries 4.
        int activeEntries = codeTable[21].length == 1 && codeTable[21][0].length <= 2 ? 0 : codeTable[21].length;
        int idleEntries = codeTable[22].length == 1 && codeTable[22][0].length <= 2 ? 0 : codeTable[22].length + 1;
        // Slots 5 and above are ignored, leaving every table untouched.
        if (slot >= 5) {
            return;
        }
        if (primary) {
            if (!select) {
                // The old current slot becomes active again, and the chosen slot is marked
                // inactive with stats copied fresh from its 10-entry carTemplates row.
                forSale[currentSlot] = (short) currentSlot;
                forSale[slot] = -1;
                carStats[slot] = new short[10];
                System.arraycopy(carTemplates[slot], 0, carStats[slot], 0, 10);
            }
            currentSlot = slot;
        } else {
            activeEntries = select ? activeEntries + 1 : activeEntries - 1;
            idleEntries = select ? idleEntries - 1 : idleEntries + 1;
            forSale[slot] = select ? slot : (short) -1;
            if (!select) {
                carStats[slot] = new short[10];
                System.arraycopy(carTemplates[slot], 0, carStats[slot], 0, 10);
                currentSlot = slot;
            } else {
                // Selecting a slot into the active set drops its per-slot stats.
                carStats[slot] = null;
            }
        }
        codeTable[21] = new byte[activeEntries][];
        codeTable[20] = new byte[activeEntries][];
        codeTable[22] = new byte[idleEntries - 1][];
        codeTable[27] = new byte[idleEntries - 1][];
        int ii = 0;
        int jj = 0;
        for (int i = 0; i < 5; i++) {
            // A slot whose forSale entry equals its own index is active; its codeTable[23] row
            // goes to lists 21 and 20. Other slots, except currentSlot, go to 22 and 27. arraycopy
            // copies row references, so the lists share rows with codeTable[23].
            if (forSale[i] != i) {
                if (i != currentSlot) {
                    System.arraycopy(codeTable[23], i, codeTable[22], jj, 1);
                    System.arraycopy(codeTable[23], i, codeTable[27], jj, 1);
                    jj++;
                }
            } else {
                System.arraycopy(codeTable[23], i, codeTable[21], ii, 1);
                System.arraycopy(codeTable[23], i, codeTable[20], ii, 1);
                ii++;
            }
        }
    }

    private static void activateSlot(int slot) {
        // A bought car is worth its base price and has no upgrades, as loadTables sets up every
        // car and as selling it leaves it.
        carTemplates[slot][9] = carTemplates[slot][7];
        for (int d = 0; d < 11; d++) {
            upgradeFlags[slot][d][0] = 0;
            upgradeFlags[slot][d][1] = (byte) (d == 9 ? 0 : -1);
            upgradeFlags[slot][d][2] = upgradeFlags[slot][d][1];
        }
    }


    private void resetMotion(int layer) {
        speed = 0;
        acceleration = 0;
        cameraPull = 0;
        wheelSteer = 0;
        driftLevel = 0;
        throttleFrames = 0;
        if (layer != -1) {
            heading = 0;
            bodyYaw = 0;
            // A fresh copy lets row 1 change without altering the template in row 0, which must
            // already be loaded.
            carShapes[1] = new int[carShapes[0].length];
            System.arraycopy(carShapes[0], 0, carShapes[1], 0, carShapes[1].length);
        }
    }

    private static void setupLights(int lightidx0, int lightidx) {
        if (lightidx0 != -1) {
            if (spotLight == null) {
                spotLight = new Light();
            }
            spotLight.setMode(131);
            spotLight.setColor(16777215);
            spotLight.setSpotExponent(128.0F);
            spotLight.setSpotAngle(90.0F);
            spotLight.setIntensity(10.0F);
        }
        if (lightidx != -1) {
            // A new ambient light is made on every call; the old one must already be out of the
            // world, as detachFromWorld ensures.
            ambientLight = new Light();
            ambientLight.setColor(16777215);
            ambientLight.setMode(128);
            ambientLight.setIntensity(4.0F);
        }
    }

    private static void setupCameras(int fieldOfView, int aspectTenths) {
        if (camera == null) {
            camera = new Camera();
        }
        camera.setPerspective((float) fieldOfView, (float) aspectTenths / 10.0F, 1.0F, 100.0F);
        camera.setTranslation(0.0F, 0.0F, 0.0F);
        if (backCamera == null) {
            backCamera = new Camera();
        }
        if (cameraTransform == null) {
            cameraTransform = new Transform();
        }
        backCamera.setPerspective(fieldOfView, 1.0F, 149.0F, 152.0F);
    }

    /**
     * All state is static, so every canvas shares one scene. buildScene builds the graph only on its
     * first call, and later calls only reset it.
     */
    private void buildScene() throws Exception {
        if (sceneRoot == null) {
            String[] starts = {"-350135,-456243", "593407,-107787", "988676,-1123033"};
            // Rows 0 to 2 hold the start points as ints; rows 3 to 5 are filled by placeMarker and
            // cleared by setupTrack.
            markerPositions = new int[6][2];
            for (int i = 0; i < 3; i++) {
                markerPositions[i] = (int[]) parseNumbers(starts[i], 1, ',');
            }
            sceneRoot = new Group();
            byte[][] modelBlocks = null;

            PolygonMode smoothMode = new PolygonMode();
            smoothMode.setPerspectiveCorrectionEnable(true);
            smoothMode.setWinding(PolygonMode.WINDING_CCW);
            smoothMode.setShading(PolygonMode.SHADE_SMOOTH);

            PolygonMode flatMode = new PolygonMode();
            flatMode.setPerspectiveCorrectionEnable(false);
            flatMode.setWinding(PolygonMode.WINDING_CCW);
            flatMode.setShading(PolygonMode.SHADE_FLAT);

            Material frontMaterial = new Material();
            frontMaterial.setShininess(12.8f);
            frontMaterial.setColor(Material.AMBIENT, 0xFFFF9C00);
            frontMaterial.setColor(Material.DIFFUSE, 0xFFEEEEEE);

            Material backMaterial = new Material();
            backMaterial.setShininess(0.0f);
            backMaterial.setColor(Material.AMBIENT, 0xFF333333);
            backMaterial.setColor(Material.DIFFUSE, 0xFFEEEEEE);

            CompositingMode compositing = new CompositingMode();
            compositing.setColorWriteEnable(true);
            compositing.setAlphaWriteEnable(false);
            compositing.setBlending(CompositingMode.REPLACE);

            // The resource holds a count followed by that many model blocks
            if (openResource("/tn.s", 0)) {
                int ca = 0;
                try {
                    ca = resourceStream.read();
                } catch (Exception e) {}
                // The count is one byte. Blocks are used by index: 0 texture image, 1 track
                // meshes, 2 meshes placed from placementData[0], 3 props placed from
                // placementData[1], 4 marker mesh.
                modelBlocks = new byte[ca][];
                for (int i = 0; i < ca; i++) {
                    modelBlocks[i] = readBytes(true);
                }
            }
            // Runs whether or not the resource opened.
            closeResource();

            sharedTexture = new Texture2D((Image2D) Loader.load(modelBlocks[0], 0)[0]);
            // Each block is dropped once loaded so its bytes can be collected.
            modelBlocks[0] = null;
            sharedTexture.setBlending(Texture2D.FUNC_REPLACE);

            Appearance frontAppearance = new Appearance();
            frontAppearance.setPolygonMode(smoothMode);
            frontAppearance.setTexture(0, sharedTexture);
            frontAppearance.setMaterial(frontMaterial);
            frontAppearance.setCompositingMode(compositing);
            // M3G draws lower layers first, so faces using the -20 appearance are drawn before
            // those at -10.
            frontAppearance.setLayer(-10);

            Appearance backAppearance = new Appearance();
            backAppearance.setPolygonMode(smoothMode);
            backAppearance.setTexture(0, sharedTexture);
            backAppearance.setMaterial(backMaterial);
            backAppearance.setCompositingMode(compositing);
            backAppearance.setLayer(-20);

            Object3D[] objects = Loader.load(modelBlocks[1], 0);
            modelBlocks[1] = null;
            Group trackGroup = new Group();

            for (int i = 0; i < objects.length; i++) {
                int ca = objects[i].getUserID();
                Mesh mesh = (Mesh) objects[i];

                if (ca == 134) {
                    mesh.setAppearance(0, frontAppearance);
                    // A node is drawn or lit only when its scope ANDs nonzero with the camera's or
                    // light's scope, so the two scope values let them pick these meshes apart.
                    mesh.setScope(2);
                } else {
                    mesh.setAppearance(0, backAppearance);
                    mesh.setScope(1);
                }

                trackGroup.addChild(mesh);
            }

            sceneRoot.addChild(trackGroup);

            objects = Loader.load(modelBlocks[2], 0);
            modelBlocks[2] = null;

            // Placement floats are stored as pairs of 16-bit halves
            float[][] trackPlacements = new float[placementData[0].length][];
            for (int ca = 0; ca < placementData[0].length; ca++) {
                // Two shorts make one float, so every placement row must have an even length.
                trackPlacements[ca] = new float[placementData[0][ca].length >> 1];

                for (int ca1 = 0; ca1 < placementData[0][ca].length; ca1 += 2) {
                    // The second short is the high half and the first the low half; masking stops
                    // a negative low short from sign-extending over the high half. Halves 0x0000
                    // then 0x3F80 give 0x3F800000, which is 1.0f.
                    int floatBits = ((placementData[0][ca][ca1 + 1] & 0x0000FFFF) << 16) | (placementData[0][ca][ca1] & 0x0000FFFF);
                    trackPlacements[ca][ca1 >> 1] = Float.intBitsToFloat(floatBits);
                }
            }

            for (int i = 0; i < objects.length; i++) {
                objects[i].getUserID();
                // Placement rows are matched to meshes by index, so placementData[0] needs a row
                // for every mesh in block 2.
                int ca1 = trackPlacements[i].length;

                Mesh mesh = (Mesh) objects[i];
                mesh.setAppearance(0, frontAppearance);

                // Each placement is three floats: x, z and an angle in degrees about Y. The height
                // is fixed.
                for (int si = 0; si < ca1; si += 3) {
                    Node node = (Node) mesh.duplicate();
                    node.setOrientation(trackPlacements[i][si + 2], 0.0f, 1.0f, 0.0f);
                    node.setTranslation(trackPlacements[i][si], 0.12091f, trackPlacements[i][si + 1]);
                    sceneRoot.addChild(node);
                }
            }

            // Number of floats per placement for each mesh of the next block
            int[] propStrides = new int[] {3, 3, 7, 3, 4, 4, 4, 3, 3};

            float[][] propPlacements = new float[placementData[1].length][];
            for (int a = 0; a < placementData[1].length; a++) {
                propPlacements[a] = new float[placementData[1][a].length >> 1];

                for (int a1 = 0; a1 < placementData[1][a].length; a1 += 2) {
                    int floatBits = ((placementData[1][a][a1 + 1] & 0x0000FFFF) << 16) | (placementData[1][a][a1] & 0x0000FFFF);
                    propPlacements[a][a1 >> 1] = Float.intBitsToFloat(floatBits);
                }
            }

            barrierGroup = new Group();
            gateGroup = new Group();

            objects = Loader.load(modelBlocks[3], 0);
            modelBlocks[3] = null;
            Group propGroup = new Group();

            Appearance propAppearance = new Appearance();
            propAppearance.setPolygonMode(flatMode);
            propAppearance.setTexture(0, sharedTexture);
            propAppearance.setMaterial(backMaterial);
            propAppearance.setCompositingMode(compositing);
            propAppearance.setLayer(-10);

            for (int a = 0; a < objects.length; a++) {
                objects[a].getUserID();
                int rowLength = propPlacements[a].length;

                Mesh mesh = (Mesh) objects[a];
                mesh.setAppearance(0, propAppearance);

                // Mesh 0 is added itself, not copied; setupTrack positions it and duplicates it
                // for each track layout.
                if (a == 0) {
                    barrierGroup.addChild(mesh);
                } else if (a != 9) {
                    // propStrides holds strides for meshes 0 to 8 only, so mesh 9 gets no copies. Each propPlacements
                    // row length must be a multiple of its stride.
                    for (int a1 = 0; a1 < rowLength; a1 += propStrides[a]) {
                        Node node = (Node) mesh.duplicate();

                        switch (a) {
                            case 0:
                                node.setOrientation(propPlacements[a][a1 + 2], 0.0f, 1.0f, 0.0f);
                                node.setTranslation(propPlacements[a][a1], 3.1183f, propPlacements[a][a1 + 1]);
                                break;
                            // Seven floats: x, y, z, then the angle and the rotation axis.
                            case 2:
                                node.setOrientation(propPlacements[a][a1 + 3], propPlacements[a][a1 + 4], propPlacements[a][a1 + 5], propPlacements[a][a1 + 6]);
                                node.setTranslation(propPlacements[a][a1], propPlacements[a][a1 + 1], propPlacements[a][a1 + 2]);
                                break;
                            // Four floats: x, z, y, angle, so the height is stored third.
                            case 4:
                            case 5:
                                node.setOrientation(propPlacements[a][a1 + 3], 0.0f, 1.0f, 0.0f);
                                node.setTranslation(propPlacements[a][a1], propPlacements[a][a1 + 2], propPlacements[a][a1 + 1]);
                                break;
                            case 6:
                                node.setOrientation(propPlacements[a][a1 + 3], 0.0f, 1.0f, 0.0f);
                                node.setTranslation(propPlacements[a][a1], propPlacements[a][a1 + 1], propPlacements[a][a1 + 2]);
                                break;
                            // Three floats with the angle first, then x and z.
                            case 8:
                                node.setOrientation(propPlacements[a][a1], 0.0f, 1.0f, 0.0f);
                                node.setTranslation(propPlacements[a][a1 + 1], 0.5f, propPlacements[a][a1 + 2]);
                                gateGroup.addChild(node);
                                break;
                            // Three floats as x, z, y, with no rotation.
                            default:
                                node.setTranslation(propPlacements[a][a1], propPlacements[a][a1 + 2], propPlacements[a][a1 + 1]);
                                break;
                        }

                        // Gate copies already have gateGroup as parent, and an M3G node may have
                        // only one parent, so they are kept out of sceneRoot.
                        if (a != 8) sceneRoot.addChild(node);
                    }
                }
            }

            gateGroup.setRenderingEnable(false);
            barrierGroup.setRenderingEnable(false);
            sceneRoot.addChild(barrierGroup);
            sceneRoot.addChild(gateGroup);
            sceneRoot.addChild(propGroup);

            // x, z, angle, colour, user id of each marker
            String markerSpecs[] = {"-102.0733,-78.44751,-45,16776960,2201",
                    "161.80593,-44.36197,-45,65280,2203", "217.61832,-270.39,-90,16711680,2202",
                    "-363.67828,-103.19657,0,16777215,2204", "-363.67828,-103.19657,0,16777215,2205",
                    "-363.67828,-103.19657,0,16777215,2206"};
            float[][] markerValues = new float[markerSpecs.length][];
            for (int i = 0; i < markerValues.length; i++) {
                markerValues[i] = (float[]) parseNumbers(markerSpecs[i], 0, ',');
            }

            objects = Loader.load(modelBlocks[4], 0);
            modelBlocks[4] = null;

            objects[0].getUserID();
            Mesh mesh = (Mesh) objects[0];
            Group markers = new Group();
            for (int i = 0; i < markerValues.length; i++) {
                Material markerMaterial = new Material();
                // Colours below 2^24 parse exactly as floats. The low 24 bits are kept and alpha
                // is forced opaque, so 16776960 becomes 0xFFFFFF00.
                markerMaterial.setColor(Material.AMBIENT, 0xFF000000 | ((int) markerValues[i][3]) & 0x00FFFFFF);

                Appearance markerAppearance = new Appearance();
                markerAppearance.setPolygonMode(smoothMode);
                markerAppearance.setCompositingMode(compositing);
                markerAppearance.setMaterial(markerMaterial);

                mesh.setAppearance(0, markerAppearance);

                // Duplicating a mesh copies the node but shares its appearance, so each copy keeps
                // the appearance set just above for this marker. The template mesh itself never
                // joins the scene.
                Node node = (Node) mesh.duplicate();
                node.setUserID((int) markerValues[i][4]);
                node.setTranslation(markerValues[i][0], 0.1f, markerValues[i][1]);
                markers.addChild(node);

                // The last three markers follow markerActive slots 0 to 2; the others show only
                // when showAllMarkers is set.
                if (i >= markerValues.length - 3) {
                    node.setRenderingEnable(markerActive[i - markerValues.length + 3]);
                } else {
                    node.setRenderingEnable(showAllMarkers);
                }
            }
            sceneRoot.addChild(markers);
            // refreshMarkers and placeMarker find the marker group as child childTotal - 1,
            // so it must stay the last child added here.
            childTotal = sceneRoot.getChildCount();
            return;
        }

        gateGroup.setRenderingEnable(false);
        barrierGroup.setRenderingEnable(false);

        // The scene is already built, so barriers and gates are hidden and parked at the origin
        // until setupTrack lays out the next track.
        int isize = barrierGroup.getChildCount();
        for (int a = 0; a < isize; a++) {
            Node node = barrierGroup.getChild(a);
            node.setTranslation(0.0f, 0.0f, 0.0f);
            node.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
            node.setRenderingEnable(false);
        }
        isize = gateGroup.getChildCount();
        for (int a = 0; a < isize; a++) {
            Node node = gateGroup.getChild(a);
            node.setTranslation(0.0f, 0.0f, 0.0f);
            node.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
            node.setRenderingEnable(false);
        }
        refreshMarkers();
    }

    private static void refreshMarkers() {
        Group markers = (Group) sceneRoot.getChild(childTotal - 1);
        int isize = markers.getChildCount();
        for (int a = 0; a < isize; a++) {
            Node node = markers.getChild(a);
            // The last three markers are the collectable ones
            if (a >= isize - 3) {
                // Maps the last three children to markerActive slots 0, 1 and 2.
                node.setRenderingEnable(markerActive[a - isize + 3]);
            } else {
                node.setRenderingEnable(showAllMarkers);
            }
        }
    }

    private static void trimPathSegments() {
        // Keeps only the 22 base path rows, dropping rows that markers, gates or racers added at
        // 22 and above.
        int[][] is = new int[22][];
        System.arraycopy(pathSegments, 0, is, 0, 22);
        pathSegments = is;
    }

    private static void growPathTable() {
        // The opposite of trimPathSegments: rows 22 to 24 are made for the three marker zones,
        // and every row already there is kept.
        int[][] is = new int[Math.max(pathSegments.length, 25)][];
        System.arraycopy(pathSegments, 0, is, 0, pathSegments.length);
        pathSegments = is;
    }


    private void placeMarkers() {
        markerActive[0] = false;
        markerActive[1] = false;
        markerActive[2] = false;
        trimPathSegments();
        for (int i = 0; i < raceRows.length; i++) {
            // Only the first row with [0] == 0 for each marker slot places a marker. The slot in
            // [2] must be 0 to 2.
            if (raceRows[i][0] == 0 && !markerActive[raceRows[i][2]]) {
                markerActive[raceRows[i][2]] = true;
                placeMarker(i);
            }
        }
        refreshMarkers();
    }

    private void placeMarker(int i) {
        String[] markerSpots = {"-243.41643,-102.83915", "345.68676,-352.62664",
                "360.84516,-182,45584", "-15.24354,-353.79508", "342.87539,162.4653", "146.52331,-67.88746",
                "183.39309,161.79345", "-200.63838,-352.62664", "31.16698,163.26805", "-76.83332,102.1957",
                "43.08276,-43.91315", "-39.33895,158.37325", "-145.22428,-285.83506", "142.39021,108.11104",
                "414.60594,-71.57098", "-68.16958,15.06101", "-80.43304,-50.1669", "40.26804,70.21714",
                "31.16698,163.26805", "-221.18504,-280.09625"};
        float[][] p = new float[markerSpots.length][];
        for (int si = 0; si < markerSpots.length; si++) {
            p[si] = (float[]) parseNumbers(markerSpots[si], 0, ',');
        }

        Group markers = (Group) sceneRoot.getChild(childTotal - 1);
        // The three collectable markers are the last children of the marker group, in slot order.
        int markerIndex = markers.getChildCount() - 3 + raceRows[i][2];

        Node node = markers.getChild(markerIndex);
        // The raceRows row index also selects the markerSpots entry and markerPoints row, so it must be
        // below 20, and markerPoints[i] must hold 8 ints.
        node.setTranslation(p[i][0], 0.1f, p[i][1]);
        node.setRenderingEnable(true);

        // Marker positions are kept in 20.12 fixed point
        markerPositions[raceRows[i][2] + 3][0] = (int) (p[i][0] * 4096f);
        markerPositions[raceRows[i][2] + 3][1] = (int) (p[i][1] * 4096f);

        // Grows the array just enough for row 22 + slot to exist; earlier rows are kept by
        // reference.
        int[][] is = new int[Math.max(pathSegments.length, 23 + raceRows[i][2])][];
        System.arraycopy(pathSegments, 0, is, 0, pathSegments.length);
        is[22 + raceRows[i][2]] = new int[8];
        for (int si = 0; si < 8; si++) {
            is[22 + raceRows[i][2]][si] = markerPoints[i][si];
        }
        pathSegments = is;
    }

    private void setupRacers(int track) {
        opponentCount = raceRows[track][4];
        kartParams = new short[opponentCount][10];
        short first = raceRows[track][6];
        short second = raceRows[track][7];
        short firstId = raceRows[track][8];
        short secondId = raceRows[track][9];
        // Row layout from index 11: for each racer x high, x low, z high, z low, heading. Then
        // come four coordinate shorts for carShapes[1] and heading. With two racers that is
        // 11 to 20, 21 to 24 and 25.
        int pos = 11;
        System.arraycopy(carTemplates[first], 0, kartParams[0], 0, 10);
        kartParams[0][0] = firstId;
        // Only the first two racers get templates and ids; any further rows stay zero.
        if (opponentCount == 2) {
            System.arraycopy(carTemplates[second], 0, kartParams[1], 0, 10);
            kartParams[1][0] = secondId;
        }
        opponentData = new int[opponentCount][7];
        racerTransforms = new Transform[opponentCount];
        lapProgress = new int[opponentCount + 1];
        int r = 0;
        try {
            for (; r < opponentCount; r++) {
                buildCar(kartParams[r][0], 0);
                carShapes[2 + r] = new int[carShapes[0].length];
                // Each coordinate is stored as a high and a low 16-bit half
                carShapes[2 + r][8] = raceRows[track][pos++] << 16 | raceRows[track][pos++] & 0xFFFF;
                carShapes[2 + r][9] = raceRows[track][pos++] << 16 | raceRows[track][pos++] & 0xFFFF;
                opponentData[r][2] = raceRows[track][pos++];
                opponentData[r][0] = 0;
                opponentData[r][1] = 0;
                opponentData[r][4] = 0;
                opponentData[r][6] = 1;
                float x = carShapes[2 + r][8] / 4096.0f;
                float z = carShapes[2 + r][9] / 4096.0f;
                // Heading is a fraction of a full turn in 4096ths, so 1024 turns 90 degrees.
                racerTransforms[r] = new Transform();
                racerTransforms[r].postRotate(opponentData[r][2] / 4096.0f * 360.0f, 0.0f, 1.0f, 0.0f);
                racerTransforms[r].postTranslate(x, 0.0f, z);
            }
        } catch (Exception e) {}
        carShapes[1][8] = raceRows[track][pos++] << 16 | raceRows[track][pos++] & 0xFFFF;
        carShapes[1][9] = raceRows[track][pos++] << 16 | raceRows[track][pos++] & 0xFFFF;
        heading = raceRows[track][pos];
        int count = opponentCount + 1;
        // Keeps the 24 rows setupTrack leaves and appends carShapes rows from 1 onward. These are
        // the same arrays, so later changes to carShapes show through pathSegments. pathSegments
        // must already have at least 24 rows.
        int[][] is = new int[24 + count][];
        System.arraycopy(pathSegments, 0, is, 0, 24);
        for (int si = 0; si < count; si++) {
            is[24 + si] = carShapes[si + 1];
        }
        pathSegments = is;
    }

    private static void setupTrack(int track) {
        lapState = 0;
        for (int i = 0; i < 3; i++) {
            // Clears the placed-marker positions in slots 3 to 5; slots 0 to 2 keep the start
            // points.
            markerPositions[i + 3][0] = 0;
            markerPositions[i + 3][1] = 0;
        }
        float[] props = new float[propLayouts[track << 1].length];
        for (int i = 0; i < props.length; i++) {
            props[i] = Float.intBitsToFloat(propLayouts[track << 1][i]);
        }
        int pos = 0;
        int isize = barrierGroup.getChildCount();
        Node node = barrierGroup.getChild(0);
        if (props.length >= 3) {
            float px = props[pos++];
            float pz = props[pos++];
            float angle = props[pos++];
            node.setTranslation(px, 3.136778f, pz);
            node.setOrientation(angle, 0.0f, 1.0f, 0.0f);
            barrierGroup.setRenderingEnable(true);
            node.setRenderingEnable(true);
        } else {
            barrierGroup.setRenderingEnable(false);
            node.setRenderingEnable(false);
            // With fewer than three floats, setting pos to 3 makes the loop below hide every other
            // barrier too.
            pos = 3;
        }
        for (int a = 1; a < isize; a++) {
            node = barrierGroup.getChild(a);
            if (pos < props.length) {
                float px = props[pos++];
                float pz = props[pos++];
                float angle = props[pos++];
                node.setTranslation(px, 3.136778f, pz);
                node.setOrientation(angle, 0.0f, 1.0f, 0.0f);
                node.setRenderingEnable(true);
            } else {
                node.setRenderingEnable(false);
            }
        }
        // Add copies while the layout has more entries than existing nodes
        for (; isize < props.length / 3 && pos < props.length; isize = barrierGroup.getChildCount()) {
            float px = props[pos++];
            float pz = props[pos++];
            float angle = props[pos++];
            // Copies the last existing barrier. With 12 floats and 2 nodes, two copies are added
            // for four barriers. Copies stay for later tracks and are hidden when unused.
            Node copy = (Node) node.duplicate();
            copy.setTranslation(px, 3.136778f, pz);
            copy.setOrientation(angle, 0.0f, 1.0f, 0.0f);
            copy.setRenderingEnable(true);
            barrierGroup.addChild(copy);
        }

        // The gate layout needs at least 14 floats. That is x, z and angle for each of two gates,
        // then two rows of four path values.
        float[] gates = new float[propLayouts[(track << 1) + 1].length];
        for (int i = 0; i < gates.length; i++) {
            gates[i] = Float.intBitsToFloat(propLayouts[(track << 1) + 1][i]);
        }
        int gatePos = 0;
        gateGroup.setRenderingEnable(true);
        gateGroup.getChildCount();
        Node gate1 = gateGroup.getChild(0);
        float gx1 = gates[gatePos++];
        float gz1 = gates[gatePos++];
        gate1.setTranslation(gx1, -4.8f, gz1);
        gate1.setOrientation(gates[gatePos++], 0.0f, 1.0f, 0.0f);
        gate1.setRenderingEnable(true);
        Node gate2 = gateGroup.getChild(1);
        float gx2 = gates[gatePos++];
        float gz2 = gates[gatePos++];
        gate2.setTranslation(gx2, -4.8f, gz2);
        gate2.setOrientation(gates[gatePos++], 0.0f, 1.0f, 0.0f);
        gate2.setRenderingEnable(true);

        int[][] trackSegments = new int[24][];
        // Only the 22 base rows are kept. Marker rows from placeMarker are dropped, and rows 22
        // and 23 become the gate rows.
        System.arraycopy(pathSegments, 0, trackSegments, 0, 22);
        for (int gateRow = 0; gateRow < 2; gateRow++) {
            trackSegments[22 + gateRow] = new int[4];
            for (int column = 0; column < 4; column++) {
                // Stored in 20.12 fixed point, so 2.5 becomes 10240.
                trackSegments[22 + gateRow][column] = (int) (gates[gatePos++] * 4096.0f);
            }
        }
        pathSegments = trackSegments;
        waypoints = routeTable[track];
        places = places == null ? new int[3] : places;
        for (int i = 0; i < 3; i++) {
            places[i] = 0;
        }
        lapsDone = 0;
        // When raceRows[track][2] is 0 the lap count comes from [3]; otherwise the race has one
        // lap.
        totalLaps = raceRows[track][2] == 0 ? (int) raceRows[track][3] : 1;
        nextPlace = 1;
        elapsedTimes = new int[3];
        doneFlags = new boolean[3];
    }

    private void buildCar(int carType, int textureIndex)
            throws Exception {
      
        // Four textures are read in a fixed order, and only index 3 is used below. The array is
        // created before the open, so a failed open is not retried and leaves null entries.
        if(textures == null)
        {
            textures = new Texture2D[4];

            if (openResource("/d.s", 1))
            {
                for (int i = 0; i < 4; ++i)
                {
                    textures[i] = new Texture2D((Image2D) Loader.load(readBytes(true), 0)[0]);
                }
                
            }

            // closeResource runs whether or not the open succeeded.
            closeResource();
        }
       
        // The four arrays are allocated together and indexed by carType, which gives one slot per
        // car type.
        if(sceneGroups == null)
        {
            sceneGroups = new Group[5];
           
            rearWheelIndices = new int[5];
           
            frontWheelIndicesA = new int[5];
           
            frontWheelIndicesB = new int[5];
        }
       

        // Already built: only refresh the body meshes and the texture
        if(sceneGroups[carType] != null)
        {
            // The body group is always the last child, because the build path adds it after every
            // part group.
            int num = sceneGroups[carType].getChildCount() - 1;
          
            Group bodyGroup = (Group) sceneGroups[carType].getChild(num);
            
            int childCount=bodyGroup.getChildCount();
            
            Node node = null;
           
            for(int i = 0; i < childCount; ++i)
            {
                node = bodyGroup.getChild(i);
               
                if(node.getUserID() == 87) continue;
                updateNodeVisibility(node, carType);
            }
            setMeshTexture(textureIndex, carType);
           
            return;
        }
       
      
        sceneGroups[carType] = new Group();
        
        Group bodyGroup = new Group();

        Texture2D texture = null;

        Mesh mesh = null;
        
        PolygonMode pm = null;
        
        pm = new PolygonMode();
       
        pm.setPerspectiveCorrectionEnable(false);
       
        pm.setWinding(PolygonMode.WINDING_CCW);
        
        pm.setShading(PolygonMode.SHADE_SMOOTH);

        PolygonMode backPm = null;
      
        backPm = new PolygonMode();
        
        backPm.setPerspectiveCorrectionEnable(false);
    
        // Only type 1 uses clockwise winding for the part meshes.
        if(carType == 1)
            backPm.setWinding(PolygonMode.WINDING_CW);
        else
            backPm.setWinding(PolygonMode.WINDING_CCW);
       
        backPm.setShading(PolygonMode.SHADE_SMOOTH);
        
        Material material = new Material();
       
        material.setShininess(12.8f);
        
        material.setColor(Material.AMBIENT, 0xff777777);

        material.setColor(Material.DIFFUSE, 0xffeeeeee);


        // REPLACE with alpha writes off draws the car opaque and leaves the buffer's alpha as it
        // was.
        CompositingMode compMode = new CompositingMode();
      
        compMode.setColorWriteEnable(true);
      
        compMode.setAlphaWriteEnable(false);
     
        compMode.setBlending(CompositingMode.REPLACE);

        byte[] model = null;

        // The resource stores the texture image first and the model second, so the two reads must
        // stay in this order.
        if(openResource(tableNames[carType],1))
        {
            byte[] textureBytes = readBytes(true);
           
            texture = new Texture2D( (Image2D)  Loader.load(textureBytes, 0)[0]);
           
            model = readBytes(true);
        }

        closeResource();


        Appearance frontApp = null;
        
        frontApp = new Appearance();
        
        frontApp.setPolygonMode(pm);
      
        frontApp.setTexture(0, texture);
       
        frontApp.setMaterial(material);
       
        frontApp.setCompositingMode(compMode);
    
        frontApp.setLayer(10);
        
        
        Appearance backApp = null;
    
        backApp = new Appearance();
       
        backApp.setPolygonMode(backPm);
       
        backApp.setTexture(0, textures[3]);
      
        backApp.setMaterial(material);
       
        backApp.setCompositingMode(compMode);
      
        backApp.setLayer(10);

        // Offsets of the three separately placed parts, per car type
        String[][] fs=
        {
            {
                "0,-.383242,-1.602762", "-.965822,-.383242,1.684212",
                "1.259719,-.383242,1.684213"
            },
            {
                "0,-.371548,-1.671224", "-.877003,-.371548,1.683901",
                "1.208279,-.371548,1.683901"
            },
            {
                "0,-.421123,-1.604202", "-.969081,-.421123,1.993846",
                "1.316319,-.421123,1.993846"
            },
            {
                "0,-.3801,-1.628536", "-.959713,-.3801,2.014483",
                "1.307031,-.3801,2.014483"
            },
            {
                "0,-.480316,-1.667129", "-.82031,-.480316,2.351768",
                "1.314601,-.480316,2.351768"
            }
        };
        // Each string is "x,y,z" split on ','. For example, type 0, part 0 gives 0, -.383242 and
        // -1.602762. There are five rows, so carType must be 0 to 4.
        float [][] fs2 = new float[3][];
   
        for(int i = 0; i < 3; ++i)
        {
             fs2[i] = (float[])parseNumbers(fs[carType][i], 0, ',');
        }
    
        // Every loaded object is cast to Mesh. Any other object type in the model data throws
        // ClassCastException.
        Object3D[] objs = Loader.load(model, 0);
  
        for (int i = 0; i < objs.length; ++i)
        {
            int userID = objs[i].getUserID();
     
            mesh = (Mesh)objs[i];
       
            // User IDs 89, 84 and 88 select offset rows 0, 1 and 2. Each such mesh gets its own
            // wrapping Group, which carries the offset, so the mesh's own transform is left
            // untouched.
            if(userID == 89)
            {
                mesh.setAppearance(0, backApp);

                Group g = new Group();
            
                g.addChild(mesh);

                Transform trans = new Transform();
          
                trans.setIdentity();
           
                trans.postTranslate(fs2[0][0], fs2[0][1], fs2[0][2]);
           
                g.setTransform(trans);
           
                sceneGroups[carType].addChild(g);
           
                // The stored value is the child position in the car group. It stays valid because
                // the body group is appended only after all parts.
                rearWheelIndices[carType] = sceneGroups[carType].getChildCount() - 1;
            }
            else if(userID == 84)
            {
                mesh.setAppearance(0, backApp);

                Group g = new Group();
            
                g.addChild(mesh);
           
                Transform trans = new Transform();
            
                trans.setIdentity();
          
                trans.postTranslate(fs2[1][0], fs2[1][1], fs2[1][2]);
           
                g.setTransform(trans);
            
                sceneGroups[carType].addChild(g);
            
                frontWheelIndicesA[carType] = sceneGroups[carType].getChildCount() - 1;
            }
            else if(userID == 88)
            {
                mesh.setAppearance(0, backApp);

                Group g = new Group();
            
                g.addChild(mesh);
           
                Transform trans = new Transform();
            
                trans.setIdentity();
           
                trans.postTranslate(fs2[2][0], fs2[2][1], fs2[2][2]);
           
                g.setTransform(trans);
           
                sceneGroups[carType].addChild(g);

                frontWheelIndicesB[carType] = sceneGroups[carType].getChildCount() - 1;
            }
            else
            {
                mesh.setAppearance(0, frontApp);
          
                updateNodeVisibility(mesh, carType);
            
                bodyGroup.addChild(mesh);
            }
        }
        // The texture is applied after all body meshes are attached, matching the order used in
        // the refresh path.
        setMeshTexture(textureIndex, carType);

        sceneGroups[carType].addChild(bodyGroup);
    
        // An angle of 0 resets any rotation left on both groups.
        bodyGroup.setOrientation(0, 0, 0, 0);
    
        sceneGroups[carType].setOrientation(0, 0, 0, 0);
    }

    private static void loadHudImages()
    {
          // If the open fails, the list stays null and the next call tries again. The five images
          // must be read in file order.
          if (hudIcons == null) {
            if (openResource("/in.11", 1)) {
                hudIcons = new Image[5];
            
                hudIcons[0] = readImage(true, false);
              
                hudIcons[1] = readImage(true, false);
               
                hudIcons[2] = readImage(true, false);
               
                hudIcons[3] = readImage(true, false);
               
                hudIcons[4] = readImage(true, false);
            }

            closeResource();
        }
    }

    /**
     * This appends codeTable[1][id] to optionList for each argument that is not -1, keeping argument
     * order. For example, (-1, 26, -1, -1) on an empty list gives one entry.
     */
    private static void appendOptions(int i, int j, int k, int l)
    {
        int m = (optionList != null) ? optionList.length : 0;
        
        int ids[] = null;
       
        ids = new int[] {
            i, j, k, l
        };
        
        // -1 marks an unused option slot
        for (int i1 = 0; i1 < ids.length; ++i1)
        {
            if (ids[i1] == -1)
                continue;
           
            byte grownList[][] = new byte[m + 1][];
           
            if (optionList != null)
            {
                System.arraycopy(optionList, 0, grownList, 0, m);
            }
            optionList = grownList;
           
            optionList[optionList.length - 1] = codeTable[1][ids[i1]];
           
            ++m;
        }
    }

    private static void setupMenu(int screen) {
        
        // Bits 8 to 15 of the mode choose the entry layout at the end. Several screens take these
        // bits from lastMode instead.
        int state = (currentState >> 8) & 0xFF;
       
        cursor = 0;
       
        optionList = null;
       
        // menuId equals the screen id, so codeTable[menuId] is this screen's text row.
        menuId = screen;
       
        rightSoftWord = -1;
       
        leftSoftWord = -1;
      
        headerWord = 6;
      
        shownCar = currentSlot;
       
        rowPositions = null;
      
        switch(screen)
        {
            case -1:
                itemCount = 1;
                optionList = null;
                break;


            case 0:
                leftSoftWord = 0;
             
                itemCount = codeTable[menuId].length;
             
                rowGap = 5;
              
                // This centres itemCount rows, 10 tall with 5-unit gaps, in a 154-unit span that
                // starts at 39. For example, 4 rows: 40 + 15 = 55, (154 - 55) >> 1 = 49, giving
                // 88.
                menuTop = 39 + ((154 - (10 * itemCount +
                                       (itemCount - 1) * 5)) >> 1);
                break;


            case 2: 
                leftSoftWord = 0;
                rightSoftWord = 1; 
               
                itemCount = codeTable[menuId].length;
              
                rowGap = 5;
               
                menuTop = 39 + ((154 - (10 * itemCount +
                                       (itemCount - 1) * 5)) >> 1);
                headerWord = 5;
                
                // Row 0 of this screen is replaced inside codeTable, so later reads of that row
                // see the new bytes.
                codeTable[menuId][0] =
                    appendSegment(codeTable[menuId][0], 6,
                                  codeTable[1][vibrationWord]);
                                
                break;

            // Screens 3 and 17 fall through with optionList already set, so the null check keeps
            // their order (2, 3). Screens 11, 28 and 29 get (3, 2).
            case 3:
            case 17:
                optionList = new byte[][] {
                    codeTable[1][2], codeTable[1][3]
                };
            case 11:
            case 28:
            case 29:
                if(optionList == null)
                  optionList = new byte[][] {
                      codeTable[1][3], codeTable[1][2]
                  };
                itemCount = optionList.length;
               
                rowGap = 11;
                
                // This allows 10 per option, 1-unit gaps and 10 of padding. For example, 2 options
                // give 31, which is then centred on the screen height.
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
               
                menuTop = (screenHeight - contentHeight) >> 1;
               
                state = (lastMode >> 8) & 0xFF;
                break;

            case 4:
                itemCount = codeTable[menuId].length;
                rowGap = 2;
                contentHeight = itemCount * 8 + (itemCount - 1) * rowGap + 16;
                menuTop = (screenHeight - contentHeight) >> 1;
                break;

            case 5:
            case 8:
                leftSoftWord = 0;
                rightSoftWord = 1;
                itemCount = codeTable[menuId].length;
                rowGap = 5;
                menuTop = 39 + ((154 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                headerWord = 8;
                // Screen 5 uses 4, and screen 8 keeps 8.
                if ((menuId == 5)) {
                    headerWord = 4;
                }
                break;

            case 7:
                optionList = new byte[][] {
                    codeTable[1][2], codeTable[1][7]
                };
                itemCount = optionList.length;
                rowGap = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                menuTop = (screenHeight - contentHeight) >> 1;
                codeTable[menuId][1] = codeTable[5][saveSlot];
                editPosition = codeTable[5][saveSlot].length - 1;
                break;

            case 9:
            case 10:
                optionList = new byte[][] {
                    codeTable[5][0], codeTable[5][1], codeTable[5][2], codeTable[5][3]
                };
                itemCount = optionList.length;
                rowGap = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                menuTop = (screenHeight - contentHeight) >> 1;
                saveSlot = 0;
                break;

            case 12:
            case 14:
                updateSelection();
                leftSoftWord = 0;
                rightSoftWord = 1;
                itemCount = codeTable[menuId].length;
                rowGap = 5;
                menuTop = 92 + ((102 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                headerWord = 9;
                state = (lastMode >> 8) & 0xFF;
                break;
            case 13:
                leftSoftWord = 0;
                rightSoftWord = 1;
                itemCount = codeTable[menuId].length;
                rowGap = 5;
                menuTop = 92 + ((102 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                headerWord = 31;
                
                state = (lastMode >> 8) & 0xFF;
                
                instance.showModelScene(shownCar);
                break;
            case 15:
                leftSoftWord = 0;
                rightSoftWord = 1;
                headerWord = 12 + selectedSlot;
                appendOptions(23, 24, 25, -1);
                rowGap = 10;
                itemCount = codeTable[menuId].length;
                menuTop = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                break;
            case 16:
                leftSoftWord = 0;
                rightSoftWord = 1;
                headerWord = 12 + selectedSlot;
                appendOptions(-1, 26, -1, -1);
                updateSelection();
                rowGap = 10;
                itemCount = codeTable[menuId].length;
                menuTop = 110 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                break;

            case 18:
            case 19:
            case 30:
            case 31:
                itemCount = codeTable[menuId].length;
                rowGap = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                menuTop = (screenHeight - contentHeight) >> 1;

                state = (lastMode >> 8) & 0xFF;
                break;

            case 20:
            case 21:
                leftSoftWord = 0;
                rightSoftWord = 1;
                headerWord = 31;
                appendOptions(23, 24, 25, -1);
                rowGap = 5;
                itemCount = codeTable[menuId].length;  
                menuTop = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                
                // This picks the first slot that is its own parent. If there is none, shownCar
                // keeps currentSlot. forSale must have at least 5 entries.
                for (int i = 0; i < 5; ++i) {
                    if (forSale[i] == i) {
                        shownCar = i;
                        break;
                    }
                }

                instance.showModelScene(shownCar);

                break;

            case 22:
            case 27:
              // This picks the first slot that is neither its own parent nor currentSlot.
              // Otherwise shownCar keeps currentSlot.
              for (int i = 0; i < 5; ++i) {
                    if (forSale[i] == i || i == currentSlot) {
                        continue;
                    }

                    shownCar = i;
                    break;
                }
                leftSoftWord = 0;
                rightSoftWord = 1;
                headerWord = 9;
                appendOptions(23, 24, 25, 26);
                rowGap = 5;
                itemCount = codeTable[menuId].length;  
                menuTop = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
              
                instance.showModelScene(shownCar);
              
                break;

            case 24:
            case 25:
                optionList = new byte[][]
                {
                    codeTable[1][2], codeTable[1][3]
                };
                itemCount = optionList.length;
                rowGap = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                menuTop = (screenHeight - contentHeight) >> 1;
                state = (lastMode >> 8) & 0xFF;
                break;

            case 26:
                shownCar = currentSlot;
                leftSoftWord = 0;
                rightSoftWord = 1;
                headerWord = 9;
                appendOptions(23, 24, 25, 26);
                rowGap = 5;
                itemCount = codeTable[menuId].length;
                menuTop = 120 + ((72 - (10 * itemCount + (itemCount - 1) * 5)) >> 1);
                instance.showModelScene(shownCar);
                break;

            case 32: 
            {
                optionList = new byte[][] {
                    codeTable[1][34], codeTable[1][33]
                };
                // Strict < keeps the lowest index among equal highest values, so selectedSlot is 0
                // to 2. It ends up -2 only if all three values are below 0.
                if ((level == 9) || (level == 19)) {
                    selectedSlot = cupLeader();
                }

                int index = indexOfByte(codeTable[menuId][0], 0);

                // Column 2 of the level row picks the text entry. Min(..., 1) limits the second
                // row to entry 38 or 39.
                codeTable[menuId][0] = appendSegment(codeTable[menuId][0], index, codeTable[1][35 + raceRows[level][2]]);

                codeTable[menuId][1] = appendSegment(codeTable[menuId][1], 0, codeTable[1][38 + Math.min(raceRows[level][2], 1)]);
               
                // The number is inserted one byte past the segment added just above.
                codeTable[menuId][1] = appendEncodedSegment(codeTable[menuId][1], codeTable[1][38 + Math.min(raceRows[level][2], 1)].length + 1, raceRows[level][3]);

                index = indexOfByte(codeTable[menuId][2], 0);
                codeTable[menuId][2] = appendEncodedSegment(codeTable[menuId][2], index, raceRows[level][4]);

                index = indexOfByte(codeTable[menuId][3], 0);
                codeTable[menuId][3] = appendEncodedSegment(codeTable[menuId][3], index, raceRows[level][5]);

                itemCount = optionList.length;
                rowGap = 11;
                // The extra 34 reserves space below the options.
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10 + 34;
                menuTop = (screenHeight - contentHeight) >> 1;
                state = (lastMode >> 8) & 0xFF;
                break;
            }

            case 38: 
            {
                // When places[0] is 1, only one option is offered.
                optionList = new byte[((places[0] == 1)) ? 1 : 2][];
             
                optionList[0] = codeTable[1][33];
                if (places[0] != 1) {
                    optionList[1] = codeTable[1][43];
                }

                itemCount = optionList.length;
             
                rowGap = 11;
              
                contentHeight = (10 * itemCount + 10) + (opponentCount + 1) * 37;
              
                menuTop = (screenHeight - contentHeight) >> 1;
              
                // rowPositions is made non-null here, so the shared layout block at the end of this
                // method is skipped for this screen. The screen's row must hold at least
                // opponentCount + 2 entries, because entry 0 and one entry per finishing place are
                // filled.
                rowPositions = new int[codeTable[menuId].length];
                rowPositions[0] = menuTop + 10;
               
                state = (lastMode >> 8) & 0xFF;
                int secondRival = 0;
                int firstRival = raceRows[level][2];
                // Participant 1 takes the cup leader before this race's points are added, so the
                // others can avoid its entry whatever the finishing order.
                if ((level == 9) || (level == 19)) {
                    firstRival = cupLeader();
                }

                // i is the finishing place counted from 0, and places[j] holds participant j's
                // place counted from 1. Each matching row is drawn 37 units apart: with menuTop =
                // 50, place 0 sits at 73 and place 1 at 110.
                for (int i = 0; i < opponentCount + 1; ++i) 
                {

                    for (int j = 0; j < opponentCount + 1; ++j) 
                    {
                        if (places[j] != i + 1) continue;

                        rowPositions[i + 1] = menuTop + 3 + 20 + 37 * i;

                        switch (j) {
                            case 0:
                                codeTable[menuId][i + 1] = buildScoreRecord(codeTable[menuId][i + 1], 0, codeTable[5][saveSlot], elapsedTimes[j]);
                                elapsedTimes[j] = 0;
                                break;
                            case 1:

                                if (doneFlags[j]) {
                                    codeTable[menuId][i + 1] = buildScoreRecord(codeTable[menuId][i + 1], 0, codeTable[1][40 + firstRival], elapsedTimes[j]);
                                } 
                                else {
                                    codeTable[menuId][i + 1] = concatWithMarker(codeTable[menuId][i + 1], 0, codeTable[1][40 + firstRival], codeTable[1][44]);
                                }
                                // From here on, elapsedTimes[j] holds an index into standingPoints (1 to
                                // 3 for this participant) rather than a time. For participant 0 it
                                // is set to 0 instead.
                                elapsedTimes[j] = firstRival + 1;
                                break;

                            case 2:
                                // pick a value other than the one chosen above
                                do {
                                    // This loop exits only once the clock's value mod 3 differs
                                    // from firstRival. When firstRival is 0 to 2, it can spin until the
                                    // millisecond changes.
                                    secondRival = (int) (System.currentTimeMillis() % 3);
                                } while (secondRival == firstRival);

                                if (doneFlags[j]) {
                                    codeTable[menuId][i + 1] = buildScoreRecord(codeTable[menuId][i + 1], 0, codeTable[1][40 + secondRival], elapsedTimes[j]);
                                } else {
                                    codeTable[menuId][i + 1] = concatWithMarker(codeTable[menuId][i + 1], 0, codeTable[1][40 + secondRival], codeTable[1][44]);
                                }

                                elapsedTimes[j] = secondRival + 1;
                        }

                        if (doneFlags[j]) {
                            // Points awarded are opponentCount - i + 1. With two opponents, first
                            // place adds 3, second adds 2 and third adds 1.
                            standingPoints[elapsedTimes[j]] += opponentCount - i + 1;
                        }
                    }
                }

                break;
            }

            // Screen 39 inserts the name first and then falls through to the shared layout for 40
            // to 51.
            case 39: 
            {
                int index = indexOfByte(codeTable[menuId][0], 0);
                codeTable[menuId][0] = appendSegment(codeTable[menuId][0], index, codeTable[5][saveSlot]);
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                if ((screen == 39) || (screen == 45)) {
                    optionList = new byte[][] {
                        codeTable[1][32]
                    };
                } else if ((screen == 44) || (screen == 51)) {
                    optionList = new byte[][] {
                        codeTable[1][33], codeTable[1][1]
                    };
                } else {
                    optionList = new byte[][] {
                        codeTable[1][32], codeTable[1][1]
                    };
                }

                // itemCount first sizes the height from the text rows and is then replaced by the
                // option count.
                itemCount = codeTable[menuId].length;
                rowGap = 11;
                contentHeight = itemCount * 9 + 10;
                menuTop = (screenHeight - contentHeight) >> 1;
                itemCount = optionList.length;
                break;

            case 52:
            case 53:
            case 54:
            case 55: 
            case 58: 
            case 62:
            case 57:
            case 61:
            case 56:
            case 60:
            case 59:
            case 63: 
                if (((screen == 52) || (screen == 56)) || ((screen == 60) || (screen == 58))) {
                    optionList = new byte[][] {
                        codeTable[1][32]
                    };
                } else if (((screen == 53) || (screen == 57)) || ((screen == 61) || (screen == 59))) {
                    optionList = new byte[][] {
                        codeTable[1][33], codeTable[1][1]
                    };
                } else {
                    optionList = new byte[][] {
                        codeTable[1][33]
                    };
                    // This sets 1 for screen 54 and 2 for screen 55. Screens 62 and 63 are
                    // reassigned just below.
                    selectedSlot = menuId - 52 - 1;
                }

                if ((screen == 53) || (screen == 52)) {
                    selectedSlot = 0;
                } else if (((screen == 57) || (screen == 56)) || ((screen == 61) || (screen == 60)) || ((screen == 63) || (screen == 62))) {
                    selectedSlot = cupLeader();
                } else if ((screen == 59) || (screen == 58)) {
                    selectedSlot = 1;
                }

                itemCount = codeTable[menuId].length;
                rowGap = 11;
                // The taller of the text block and the option block sets the height.
                contentHeight = Math.max(itemCount * 9 + 10, optionList.length * rowGap + 10 + 34);
                menuTop = (screenHeight - contentHeight) >> 1;
                itemCount = optionList.length;
                break;

            case 64:
                rightSoftWord = 1;
                rowGap = 20;
                headerWord = 26;

                // rank the four entries by score, 0 = highest
                elapsedTimes = new int[] {3, 3, 3, 3};
                // Each of the six pairs lowers the rank of exactly one entry, and ties go to the
                // lower index, so the ranks 0 to 3 come out distinct. For example, scores
                // {5,9,5,1} give ranks {1,0,2,3}.
                for (int it = 0; it < 4; ++it) 
                {
                    for (int it2 = it + 1; it2 < 4; ++it2) 
                    {
                        if (standingPoints[it] >= standingPoints[it2]) 
                        {
                            --elapsedTimes[it];
                        } 
                        else 
                        {
                            --elapsedTimes[it2];
                        }
                    }
                }

                optionList = new byte[4][];
                // This replaces the screen's row array in codeTable itself, so later visits to
                // this screen see the ranked rows.
                codeTable[menuId] = new byte[4][];
                for (int it = 0; it < 4; ++it) {
                    if (it == 0) {
                        // Each row is stored at its rank, so row 0 shows the top scorer. Entry 0
                        // shows the codeTable[5] name, and entries 1 to 3 show codeTable[1][40] to
                        // [42].
                        codeTable[menuId][elapsedTimes[it]] = codeTable[5][saveSlot];
                    } else {
                        codeTable[menuId][elapsedTimes[it]] = codeTable[1][40 + it - 1];
                    }

                    optionList[elapsedTimes[it]] = toDigitBytes(standingPoints[it]);
                }

                itemCount = codeTable[menuId].length;
                menuTop = 65;

                loadHudImages();
                
                break;

            case 65:
            case 66:
            case 67:
                itemCount = codeTable[menuId].length;
                rowGap = 2;
                contentHeight = itemCount * 8 + 16;
                menuTop = (screenHeight - contentHeight) >> 1;
                break;

            case 68: 
                itemCount = 4;
                optionList = new byte[][] {
                    new byte[] {0, 27, 30, 28, 28, 21, 19, 20}, new byte[] {0, 47, 56, 49, 54, 51, 61, 50}, new byte[] {0, 30, 21, 27, 11, 82, 51, 24, 28, 39, 21, 11}, new byte[] {0, 47, 61, 58, 43, 83, 56, 57, 54}
                };

                decodeArray(optionList, 2);
                rowGap = 10;
                menuTop = (screenHeight >> 1);
                break;

            case 69:
                itemCount = codeTable[menuId].length;
                rowGap = 11;
                contentHeight = itemCount * 10 + (itemCount - 1) * 1 + 10;
                menuTop = (screenHeight - contentHeight) >> 1;
                break;

            default:
                break;
        }

        // This runs only when no case built rowPositions. State 1 places every row at 203 and returns.
        // States 0 and 2 stack rows 10 + rowGap apart: with menuTop = 88 and rowGap = 5,
        // rows sit at 88, 103 and 118. Any other state leaves zeros and scrollY unchanged.
        if (rowPositions == null)
        {
            rowPositions = new int[itemCount];
            if (state == 1)
            {
                int i = 0;
               
                for ( ; i < itemCount; ++i)
                {
                    rowPositions[i] = 203;
                }

                scrollY = 203;
                return;
            }
            if((state == 2) || (state == 0))
            {
                int i = 0;
                
                for ( ; i < itemCount; ++i)
                {
                    rowPositions[i] = menuTop + (10 + rowGap) * i;
                }

                scrollY = 49;
            }
        }
    }

    // The opponent (0 to 2) with the most standing points, the lowest on a tie; -2 if all are below 0.
    private static int cupLeader() {
        int place = -1;
        int max = -1;
        for (int it = 1; it < 4; ++it) {
            if (max < standingPoints[it]) {
                max = standingPoints[it];
                place = it;
            }
        }
        return place - 1;
    }

    /**
     * Elements are signed bytes, so a value outside -128..127 never matches. An empty array
     * returns -1.
     */
    private static int indexOfByte(byte[] text, int value) {
        for (int i = 0; i < text.length; ++i) {
            if (text[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The output has length + segment.length + 3 + tail.length bytes. The first bytes of
     * segment and tail are skipped and their slots stay zero, as do the last two bytes. With
     * length 4 and source lengths 3 and 2, the 12 bytes are: text in 0..3, zero, segment in
     * 5..6, 73 at 7, zero, tail at 9, and zeros in 10..11. Both arrays must be non-empty, or
     * the copy length of -1 throws.
     */
    private static byte[] concatWithMarker(byte[] text, int length, byte[] segment, byte[] tail) {
        byte[] result = new byte[length + segment.length + 3 + tail.length];
        System.arraycopy(text, 0, result, 0, Math.min(length, text.length));
        System.arraycopy(segment, 1, result, length + 1, segment.length - 1);
        int pos = length + segment.length;
        result[pos++] = 73;
        System.arraycopy(tail, 1, result, pos + 1, tail.length - 1);
        return result;
    }

    /**
     * Builds length + segment.length + 11 bytes: the first length bytes of text, segment from
     * its second byte on, byte 73, then eight digit slots ending at the last index. Index length
     * and the two bytes after the 73 stay zero before decodeArray runs.
     */
    private static byte[] buildScoreRecord(byte[] text, int length, byte[] segment, int score) {
        int pos = length + segment.length + 11;
        // Integer division drops the last decimal digit, so 12345 and 12349 give the same record.
        int value = score / 10;
        byte[] result = new byte[pos];
        System.arraycopy(text, 0, result, 0, Math.min(length, text.length));
        System.arraycopy(segment, 1, result, length + 1, segment.length - 1);
        pos -= 11;
        result[pos] = 73;
        pos += 10;
        // Writes the value backwards as 8 digit slots, with separators at slots 2 and 5
        int digit = 0;
        // From the right the bases are 10, 10, separator, 10, 6, separator, 10, 10, and each slot
        // stores its digit plus one. For score 12345, value 1234 gives the last eight bytes 1, 1,
        // 73, 2, 3, 73, 4, 5. The bases multiply to 600000, so higher parts of value are dropped.
        // A negative score gives negative remainders.
        while (digit < 8) {
            if (digit != 2 && digit != 5) {
                if (digit == 4) {
                    result[pos] = (byte)(value % 6 + 1);
                    value /= 6;
                } else {
                    result[pos] = (byte)(value % 10 + 1);
                    value /= 10;
                }
            } else {
                result[pos] = 73;
            }
            ++digit;
            --pos;
        }
        decodeArray(result, 1);
        return result;
    }

    /**
     * The result is length + segment.length bytes. segment's first byte is not copied, so index
     * length stays zero, and an empty segment throws on the negative copy length. If text is
     * shorter than length, the gap is zero-filled.
     */
    private static byte[] appendSegment(byte[] text, int length, byte[] segment) {
        byte[] result = new byte[length + segment.length];
        System.arraycopy(text, 0, result, 0, Math.min(length, text.length));
        System.arraycopy(segment, 1, result, length + 1, segment.length - 1);
        decodeArray(result, 1);
        return result;
    }

    private static byte[] appendEncodedSegment(byte[] text, int length, int value) {
        byte[] segment = toDigitBytes(value);
        return appendSegment(text, length, segment);
    }

    /**
     * One Runnable serves two threads. gameThread runs the frame loop, and a short-lived thread is
     * created on each state change to apply it. run() tells them apart by comparing
     * Thread.currentThread().
     */
    public final void run() {
        if (Thread.currentThread() == this.gameThread) {
            // sleepMillis keeps its last value across ticks, so each branch sets the pause it
            // needs.
            long sleepMillis = 300L;
            int introTicks = 0;
            long lastTick = 0L;
            while (running) {
                if (active) {
                    // Per-state work runs only while no state change is in flight. While
                    // currentState and lastMode differ, the loop only sleeps 50 ms and redraws.
                    if (currentState == lastMode) {
                        // Queued presses are applied before the state logic reads keyState.
                        while (!pressedKeys.empty()) {
                            setKeyState(((Integer)pressedKeys.pop()).intValue(), true);
                        }
                        // Key bits 0x20 and 0x40 become cursor bits 8 and 0x10 and take priority
                        // over all per-state handling this tick. They reach handleKey below as 1
                        // or 2.
                        if ((keyState & 0x20) != 0) {
                            cursor |= 8;
                            keyState = 0;
                        } else if ((keyState & 0x40) != 0) {
                            cursor |= 0x10;
                            keyState = 0;
                        } else {
                            // The low five bits pick the mode (1, 2, 4, 8 or 16), bit 0x20 marks a
                            // transition, and bits 8..15 hold its step. For 548 (0x224) that is
                            // mode 4, transition, step 2.
                            switch (currentState & 0x1F) {
                                case 1: {
                                    switch (menuId) {
                                        case -1: {
                                            sleepMillis = 1L;
                                            this.updatePhysics(keyState, true);
                                            // Intro counts are in ticks, not time. Step 1 waits
                                            // 400 ticks, then sets up menu 45. Step 2 waits 100
                                            // ticks, then advances.
                                            if (hintShown == 1) {
                                                if (++introTicks >= 400) {
                                                    introTicks = 0;
                                                    setupMenu(45);
                                                }
                                                break;
                                            }
                                            if (hintShown == 2 && ++introTicks >= 100) {
                                                introTicks = 0;
                                                ++hintShown;
                                            }
                                            break;
                                        }
                                        case 11: 
                                        case 32: {
                                            sleepMillis = 1L;
                                            this.turnView();
                                            if (keyState != 0 && itemCount > 0) {
                                                sleepMillis = 20L;
                                                handleKeyInput(keyState, itemCount);
                                            }
                                            break;
                                        }
                                        // Phase 69 slows the loop to 30 ms and ignores keys.
                                        case 69: {
                                            this.turnView();
                                            sleepMillis = 30L;
                                            break;
                                        }
                                        default: {
                                            sleepMillis = 1L;
                                            this.turnView();
                                            if (keyState != 0 && itemCount > 0) {
                                                sleepMillis = 20L;
                                                handleKeyInput(keyState, itemCount);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if ((currentState & 0x20) == 32) {
                                        int subState = currentState >> 8 & 0xFF;
                                        sleepMillis = 50L;
                                        switch (subState) {
                                            case 1: {
                                                ++animFrame;
                                                for (int i = 0; i < itemCount; ++i) {
                                                    // Cars slide left 18 per tick toward evenly spaced
                                                    // targets. The break moves one car per tick, so a
                                                    // car starts only once all cars before it are
                                                    // placed. With menuTop 20 and rowGap 2, car 1
                                                    // targets 32.
                                                    int target = menuTop + (10 + rowGap) * i;
                                                    if (rowPositions[i] - 18 > target) {
                                                        rowPositions[i] -= 18;
                                                        break;
                                                    }
                                                    rowPositions[i] = target;
                                                    // The slide ends when the last car is placed and
                                                    // scrollY has reached 49, or, with no cars, once
                                                    // scrollY reaches 49.
                                                    if (i == itemCount - 1 && scrollY == 49) {
                                                        lastMode = 2;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                if (scrollY - 30 > 49) {
                                                    scrollY -= 30;
                                                } else {
                                                    scrollY = 49;
                                                    if (itemCount <= 0) {
                                                        lastMode = 2;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                // The crop happens only in phases 26, 22 and 27. Its
                                                // top is scrollY - 39, so 10 at the resting 49 and
                                                // 164 at 203.
                                                if (menuId != 26 && menuId != 22 && menuId != 27) break;
                                                world.getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                            case 2: {
                                                --animFrame;
                                                if (itemCount <= 0) {
                                                    if (scrollY + 30 < 203) {
                                                        scrollY += 30;
                                                    } else {
                                                        scrollY = 203;
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                // Cars leave from the last index down. scrollY moves
                                                // only when the loop reaches car 0, which happens
                                                // once every later car sits at 203. When both reach
                                                // 203, the frame is redrawn and the pending cursor
                                                // choice goes to handleKey.
                                                for (int i = itemCount - 1; i >= 0; --i) {
                                                    if (i == 0) {
                                                        if (scrollY + 30 < 203) {
                                                            scrollY += 30;
                                                        } else {
                                                            scrollY = 203;
                                                        }
                                                    }
                                                    if (rowPositions[i] + 15 < 203) {
                                                        rowPositions[i] += 15;
                                                        break;
                                                    }
                                                    rowPositions[i] = 203;
                                                    if (i == 0 && scrollY == 203) {
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                if (menuId != 26 && menuId != 22 && menuId != 27) break;
                                                world.getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    if (keyState != 0 && itemCount > 0) {
                                        handleKeyInput(keyState, itemCount);
                                    }
                                    // Outside a transition, mode 2 ticks only in phases 26, 22 and
                                    // 27.
                                    if (menuId != 26 && menuId != 22 && menuId != 27) break;
                                    this.turnView();
                                    break;
                                }
                                case 4: {
                                    if ((currentState & 0x20) != 32) {
                                        // Outside a transition, mode 4 reacts to keys only in
                                        // phase 68.
                                        if (menuId == 68) {
                                            handleKeyInput(keyState, itemCount);
                                        }
                                        break;
                                    }
                                    int subState = currentState >> 8 & 0xFF;
                                    sleepMillis = 50L;
                                    switch (subState) {
                                        case 1: {
                                            ++animFrame;
                                            // Each step sets lastMode and currentState together,
                                            // so the next step runs on the next tick without a
                                            // worker thread. The chain runs 548, 804, ... 2084
                                            // (steps 2 to 8 of mode 4), then 290, which is mode 2
                                            // at transition step 1.
                                            if (animFrame >= frameCount) {
                                                lastMode = 548;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // The 250 ms and 600 ms pauses in steps 2 and 6 hold a
                                            // frame longer.
                                            sleepMillis = 250L;
                                            lastMode = 804;
                                            currentState = lastMode;
                                            break;
                                        }
                                        case 3: {
                                            --animFrame;
                                            if (animFrame <= 0) {
                                                lastMode = 1060;
                                                currentState = lastMode;
                                                // Step 4 counts animFrame up by 5 to this height.
                                                frameCount = screenHeight;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            animFrame += 5;
                                            if (animFrame >= frameCount) {
                                                lastMode = 1316;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            animFrame -= 5;
                                            if (animFrame <= 0) {
                                                lastMode = 1572;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            sleepMillis = 600L;
                                            lastMode = 1828;
                                            currentState = lastMode;
                                            // Step 7 then runs animFrame 0, 2, ... 14, which takes
                                            // seven ticks.
                                            frameCount = 14;
                                            animFrame = 0;
                                            break;
                                        }
                                        case 7: {
                                            animFrame += 2;
                                            sleepMillis = 50L;
                                            drawBackground(true);
                                            if (animFrame >= frameCount) {
                                                lastMode = 2084;
                                                currentState = lastMode;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            buildBannerImages();
                                            lastMode = 290;
                                            currentState = lastMode;
                                            setupMenu(0);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 8: {
                                    if ((currentState & 0x20) == 32) {
                                        int subState = currentState >> 8 & 0xFF;
                                        sleepMillis = 50L;
                                        switch (subState) {
                                            case 1: {
                                                ++animFrame;
                                                // This is the same slide as mode 2, but it ends in
                                                // mode 8 and crops the background in every phase.
                                                for (int i = 0; i < itemCount; ++i) {
                                                    int target = menuTop + (10 + rowGap) * i;
                                                    if (rowPositions[i] - 18 > target) {
                                                        rowPositions[i] -= 18;
                                                        break;
                                                    }
                                                    rowPositions[i] = target;
                                                    if (i == itemCount - 1 && scrollY == 49) {
                                                        lastMode = 8;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                if (scrollY - 30 > 49) {
                                                    scrollY -= 30;
                                                } else {
                                                    scrollY = 49;
                                                    if (itemCount <= 0) {
                                                        lastMode = 8;
                                                        currentState = lastMode;
                                                    }
                                                }
                                                world.getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                            case 2: {
                                                --animFrame;
                                                if (itemCount <= 0) {
                                                    if (scrollY + 30 < 203) {
                                                        scrollY += 30;
                                                    } else {
                                                        scrollY = 203;
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                for (int i = itemCount - 1; i >= 0; --i) {
                                                    if (i == 0) {
                                                        if (scrollY + 30 < 203) {
                                                            scrollY += 30;
                                                        } else {
                                                            scrollY = 203;
                                                        }
                                                    }
                                                    if (rowPositions[i] + 15 < 203) {
                                                        rowPositions[i] += 15;
                                                        break;
                                                    }
                                                    rowPositions[i] = 203;
                                                    if (i == 0 && scrollY == 203) {
                                                        this.drawFrame(null);
                                                        this.handleKey((cursor & 0x18) >> 3);
                                                    }
                                                }
                                                world.getBackground().setCrop(0, scrollY - 39, 91, 50);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    this.turnView();
                                    if (keyState != 0 && itemCount > 0) {
                                        handleKeyInput(keyState, itemCount);
                                    }
                                    break;
                                }
                                case 16: {
                                    long now = System.currentTimeMillis();
                                    // Milliseconds since the previous mode-16 tick.
                                    int elapsed = (int)(now - lastTick);
                                    lastTick = now;
                                    switch (menuId) {
                                        case -1: {
                                            sleepMillis = 1L;
                                            if (!this.finished) {
                                                // Unfinished racers keep counting time; finished ones get their place
                                                for (int i = 0; i < opponentCount; ++i) {
                                                    // Index 0 is the player and opponents use
                                                    // 1..opponentCount, so elapsedTimes and doneFlags
                                                    // need opponentCount + 1 entries. places has 3
                                                    // entries, which allows at most two opponents. A
                                                    // places entry of 0 counts as not yet assigned.
                                                    if (!doneFlags[i + 1]) {
                                                        elapsedTimes[i + 1] += elapsed;
                                                    } else if (places[i + 1] == 0) {
                                                        places[i + 1] = nextPlace++;
                                                    }
                                                }
                                                if (!doneFlags[0]) {
                                                    elapsedTimes[0] += elapsed;
                                                }
                                            }
                                            this.updatePhysics(keyState, false);
                                            this.updateOpponents();
                                            break;
                                        }
                                        case 33: 
                                        case 34: 
                                        case 35: 
                                        case 36: 
                                        case 37: {
                                            // Phases 33 to 37 advance one per one-second tick.
                                            // After five ticks phase passes 37, the menu is set up
                                            // and the first three times are cleared, so
                                            // elapsedTimes needs at least 3 entries.
                                            ++menuId;
                                            sleepMillis = 1000L;
                                            applyPose(shownCar, this.bodyBank, this.bodyPitch, this.bodyYaw, carShapes[1][8], carShapes[1][9]);
                                            // finished is true only for this updateOpponents call,
                                            // then false so the phase -1 branch counts time.
                                            this.finished = true;
                                            this.updateOpponents();
                                            this.finished = false;
                                            // Holding key bit 0x10 adds 5 to throttleFrames on each
                                            // countdown tick.
                                            if ((keyState & 0x10) == 16) {
                                                this.throttleFrames += 5;
                                            }
                                            if (menuId > 37) {
                                                setupMenu(-1);
                                                elapsedTimes[0] = 0;
                                                elapsedTimes[1] = 0;
                                                elapsedTimes[2] = 0;
                                                // The clock starts when this tick's sleep ends.
                                                lastTick = System.currentTimeMillis() + sleepMillis;
                                            }
                                            break;
                                        }
                                        case 38: {
                                            if (keyState != 0 && itemCount > 0) {
                                                sleepMillis = 50L;
                                                handleKeyInput(keyState, itemCount);
                                            }
                                            break;
                                        }
                                        case 69: {
                                            sleepMillis = 30L;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // Releases are applied only while no presses are pending, so a press is
                        // handled before its release.
                        while (!releasedKeys.empty() && pressedKeys.empty()) {
                            setKeyState(((Integer)releasedKeys.pop()).intValue(), false);
                        }
                        int pending;
                        // Cursor choices are acted on only outside transitions. Afterwards
                        // keyState is cleared and both stacks are replaced, dropping queued input.
                        if ((currentState & 0x20) != 32 && (pending = cursor & 0x18) != 0) {
                            cursor &= ~pending;
                            this.handleKey(pending >> 3);
                            keyState = 0;
                            pressedKeys = new Stack();
                            releasedKeys = new Stack();
                        }
                        // A state change is carried out on the worker thread
                        if (currentState != lastMode) {
                            try {
                                // animFrame is reset before the worker starts, since transition
                                // steps count from 0. Exceptions while starting the worker are
                                // ignored.
                                animFrame = 0;
                                this.stateThread = new Thread(instance);
                                this.stateThread.start();
                            } catch (Exception exception) {
                            }
                        }
                    } else {
                        sleepMillis = 50L;
                    }
                    // running or active may have changed during this tick, so both are checked
                    // again before drawing.
                    if (running && active) {
                        this.drawFrame(null);
                    }
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception exception) {
                }
            }
            return;
        }
        if (Thread.currentThread() == this.stateThread) {
            try {
                // The worker applies the new state, then waits a second before making currentState
                // equal lastMode, which lets the frame loop resume per-state work. Input is then
                // cleared and both stacks replaced, so keys pressed during the change are dropped.
                // Any exception ends the worker without further action.
                this.applyCurrentState();
                this.updateScene();
                Thread.sleep(1000L);
                currentState = lastMode;
                keyState = 0;
                pressedKeys = new Stack();
                releasedKeys = new Stack();
                Thread.sleep(1000L);
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }
    
    
    /**
     * Handles one key press as a two-level state machine: currentState picks the mode and
     * menuId the open menu. Only keyCode 1 and 2 are tested, and the highlighted option is
     * always read as cursor & 7. Many paths leave by setting currentState to lastMode | 0x220 and
     * storing the key in bit 3 or 4 of cursor, which the 546 branch then clears.
     */
    private void handleKey(int keyCode)
    {
        switch (currentState)
        {
            case 1:
                switch (menuId)
                {
                    case -1:
                        if (keyCode == 1)
                        {
                            int next = -1;
                            switch(hintShown)
                            {
                            // Only odd stages 3..17 open a hint menu. The increment below makes
                            // the stage even, so the same hint does not reopen on the next press.
                            case 3:
                                next = 52;
                                break;
                            case 5:
                                next = 54;
                                break;
                            case 7:
                                next = 55;
                                break;
                            case 9:
                                next = 56;
                                break;
                            case 11:
                                next = 62;
                                break;
                            case 13:
                                next = 58;
                                break;
                            case 15:
                                next = 60;
                                break;
                            case 17:
                                next = 63;
                                break;
                            default:
                                break;
                            }
                                
                            if(next != -1)
                            {
                                setupMenu(next);
                                hintShown++;
                            }
                            break;
                        }
                        // Keys other than 1 leave this mode. Key 1 with no pending hint does
                        // nothing.
                        lastMode = 2;
                        break;
                    case 11:
                        if(keyCode == 1 && (cursor & 7) == 1)
                        {
                            lastMode = 296;
                            break;
                        }
                        // fall through
                    case 69:
                        setupMenu(-1);
                        break;
                    case 32:                   
                        if(keyCode == 1 && (cursor & 7) == 0)
                        {
                            saveRecord(saveSlot, 3);
                            lastMode          = 16;
                            break;
                        }
                        setupMenu(-1);
                        break;
                    case 39:
                    case 45:
                    case 52:
                    case 56:
                    case 58:
                    case 60: 
                        // Each page's successor is menuId + 1, so page ids in a sequence must
                        // stay consecutive.
                        setupMenu(++menuId);
                        break;
                    case 40:
                    case 41:
                    case 42:
                    case 43: 
                    case 44:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 53:
                    case 57:
                    case 59:
                    case 61:
                        // Option 0 moves forward and option 1 moves back one page. Pages 44, 51,
                        // 53, 57, 59 and 61 end their sequence on option 0 instead.
                        switch(cursor & 7)
                        {
                        case 0:
                            if(menuId == 44)
                            {
                                setupMenu(-1);
                                hintShown++;
                            }
                            else if(menuId == 51)
                            {
                                setupMenu(-1);
                                hintShown++;
                                showAllMarkers = true;
                                refreshMarkers();
                            }
                            else if(menuId == 53)
                            {
                                raceRows[0][0] = 0;
                                placeMarkers();
                                setupMenu(-1);
                            }
                            else if(menuId == 57)
                            {
                                raceRows[9][0] = 0;
                                placeMarkers();
                                setupMenu(-1);
                            }
                            else if(menuId == 61)
                            {
                                raceRows[19][0] = 0;
                                placeMarkers();                                
                                setupMenu(-1);
                            }
                            else if(menuId == 59)
                            {
                                raceRows[18][0] = 0;
                                placeMarkers();                                
                                setupMenu(-1);
                            }
                            else
                                setupMenu(++menuId);
                            break;
                        case 1:
                            setupMenu(--menuId);
                            break;
                        default:
                            break;
                        }
                        break;                        
                    case 54:                       
                    case 55:
                        // Menu 54 clears row 1 and menu 55 clears row 2.
                        raceRows[menuId - 54 + 1][0] = 0;
                        placeMarkers();                                                
                        setupMenu(-1);
                        break;
                    case 62:
                        raceRows[10][0] = 0;
                        raceRows[11][0] = 0;
                        placeMarkers();
                        setupMenu(-1);
                        break;                        
                    case 63:
                        growPathTable();
                        setupMenu(-1);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
            {
                int next = -1;
                menuSwitch:
                switch(menuId)
                {
                case 0:
                    if(keyCode == 2)
                        return;
                    switch(cursor & 7)
                    {
                        case 2:
                            next = 4;
                            break;
                        case 3:                   
                            next = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if(keyCode == 2)
                        break;
                    switch(cursor & 7)
                    {
                    case 0:
                        // toggles between '-' and '.'
                        vibrationWord = (byte)(91 - vibrationWord);                                        
                        setupMenu(2);
                        return;
                    case 1:
                        next = 65;
                        break;                            
                    case 2:
                        next = 66;
                        break;
                    case 3:
                        next = 67;
                        break;                            
                    default:
                        break;
                    } 
                    break;
                case 3:
                    switch(cursor & 7)
                    {
                    case 0:
                        if(keyCode == 1)
                        {
                            // cursor is cleared before exiting so no option or key bits are left
                            // set.
                            cursor = 0;
                            midlet.exitApp();
                            return;
                        }
                        break;
                    case 1:
                        break;
                    default:
                        // Leaves the outer switch with next still -1, so the common exit runs.
                        break menuSwitch;
                    }
                    next = 0;
                    break;
                case 4:                   
                    if(keyCode == 2)
                    {
                        next = 0;
                        break;
                    }
                    return;
                case 5:
                    if(keyCode == 2)
                        break;
                    try
                    {
                        saveSlot  = cursor & 7;
                        // Options 4 and up are not save slots: they open menu 9 and leave saveSlot
                        // at 0.
                        if (saveSlot >= 4) {                                
                            saveSlot = 0;
                            next = 9;
                            break;
                        }
                        DataInputStream stateStream = null;
                        if (openRecordStore(true)) {
                            try {
                                if ( recordStore.getNumRecords() > saveSlot ) {
                                    // saveSlot holds the chosen save slot here. Record ids start
                                    // at 1, so slot n is stored as record n + 1. The count check
                                    // above treats ids as contiguous from 1.
                                    currentRecord = recordStore.getRecord(saveSlot + 1);
                                    if (currentRecord != null) {
                                        try {
                                            stateStream = new DataInputStream(new ByteArrayInputStream(currentRecord));
                                            boolean loaded = false;
                                            // A parse failure is treated the same as no saved
                                            // state, and a fresh level is started.
                                            try { loaded = loadState(stateStream, saveSlot); } catch (Exception ex) { 
                                            }
                                            // A successful load opens no menu, so next stays -1
                                            // and the common exit takes currentState from
                                            // lastMode.
                                            if (loaded) next = -1;
                                            else {
                                                startNewGame(saveSlot);
                                                next = 7;
                                            }
                                        } catch (Exception exception) {

                                        } finally {
                                            if (stateStream != null)
                                                stateStream.close();
                                        }
                                    } else {
                                        startNewGame(saveSlot);
                                        next = 7;
                                    }
                                }
                            } catch (Exception e) {
                                startNewGame(saveSlot);
                                next = 7;
                            } finally {
                                // Runs on every path after a successful open, including errors and
                                // a fresh start.
                                closeRecordStore();
                            }
                        }
                    }
                    catch(Exception exception2) {
                        
                    }
                    break;
                case 7:
                    if(keyCode == 2)
                    {
                        next = 5;
                        break;
                    }
                    switch (cursor & 7)
                    {
                    case 0:
                        decodeArray(codeTable[5][saveSlot], 1);
                        saveRecord(saveSlot, 2);
                        setupMenu(5);
                        break;
                    case 1:                       
                        {                                
                            // remove the entry under the cursor
                            int size = codeTable[5][saveSlot].length - 1;
                            // At least two entries are always kept: an array of length 2 or less
                            // is left unchanged.
                            if (size <= 1) return;
                            byte array[] = new byte[size];
                            // Copies everything except the entry at editPosition. For example,
                            // length 5 with editPosition 2 keeps [0,2) and then [3,5), giving
                            // length 4. editPosition must be below the old length or arraycopy
                            // throws.
                            System.arraycopy(codeTable[5][saveSlot], 0, array, 0, editPosition);
                            System.arraycopy(codeTable[5][saveSlot], editPosition + 1, array, editPosition, size - editPosition);
                            // After removing the last entry, editPosition is moved back onto the
                            // new last index. For example, 4 becomes 3 when the length drops from
                            // 5 to 4.
                            if ( editPosition >= size )
                                editPosition--;
                            codeTable[5][saveSlot] = array;
                            // The entry was replaced by a new array rather than changed in place,
                            // so the menu's own reference is pointed at the new array as well.
                            codeTable[menuId][1] = codeTable[5][saveSlot];                                
                            return;
                        }
                    default:
                        break;
                    }
                    break;                
                case 9:
                    if(keyCode == 2)
                    {
                        next = 5;
                        break;
                    }
                    saveSlot  = cursor & 7; 
                    if (saveSlot >= 4)
                        return;
                    startNewGame(saveSlot); 
                    next = 10;
                    break;
                case 10:
                    next = 5;
                    break;
                case 22:
                    if (keyCode == 1 && itemCount > 0) {
                        selectedSlot = cursor & 7;
                        byte found = 0;
                        // Maps the visible option index to a slot. Only slots 0..4 that are not
                        // their own parent and are not currentSlot are listed. For example, with
                        // currentSlot 1 and slots 0, 2 and 3 listed, option 1 gives slot 2.
                        for ( byte b = 0; b < 5; b++ ) {
                            if ( forSale[b] != b && b != currentSlot ) {
                                if ( found == selectedSlot ) {
                                    found = b;
                                    break;
                                }
                                found++;
                            }
                        }
                        selectedSlot = found;
                        next = 28;
                        break;
                    }
                    // With no items, any key is treated as key 2, so the common exit records the
                    // back key in cursor.
                    keyCode = 2;
                    break;
                case 27:
                    if (keyCode == 1) {
                        selectedSlot = currentSlot;
                        byte found = 0;
                        for ( byte b = 0; b < 5; b++ ) {
                            if ( forSale[b] != b && b != currentSlot ) {
                                if ( found == (cursor & 7) )
                                    selectedSlot = b;
                                found++;
                            }
                        }
                        // currentSlot is never listed, so this matches only when no listed slot
                        // matched the option (nothing to sell).
                        if (selectedSlot == currentSlot)
                            next = 30;
                        else
                            next = 29;
                    }
                    break;
                case 28:                                       
                    if(keyCode == 2)
                        return;
                    switch(cursor & 7)
                    {
                    case 0:                           
                        break;
                    case 1:
                        selectCar((short)selectedSlot , true, true);                            
                        break;                                                       
                    default:
                        break menuSwitch;
                    } 
                    setupMenu(22);
                    return;
                case 29:
                    if(keyCode == 1)
                    {
                        switch(cursor & 7)
                        {
                        case 1:                            
                            selectCar((short)selectedSlot , true, false);
                            // Refunds half the unsigned [9] value. For example, 50000 stored as
                            // the short -15536 reads as 50000 and refunds 25000. [9] is then reset
                            // to the base value in [7].
                            coins += (carTemplates[selectedSlot][9] & 0xFFFF) >> 1;
                            carTemplates[selectedSlot][9] = carTemplates[selectedSlot][7];
                            // Resets columns 1 and 2 of all 11 rows of this slot. -1 makes menus
                            // 15 and 16 open menu 19 for that option, and row 9 goes back to 0,
                            // the buyable state.
                            for ( int d = 0; d < 11; d++ ) { 
                                if ( d != 9 ) {
                                    upgradeFlags[selectedSlot][d][1] = -1;
                                    upgradeFlags[selectedSlot][d][2] = -1;
                                } else {                                   
                                    upgradeFlags[selectedSlot][d][1] = 0;
                                    upgradeFlags[selectedSlot][d][2] = 0;
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    setupMenu(27);
                    return;                
                case 30:
                case 31:
                    setupMenu(27);
                    return;
                case 64:                   
                    if(keyCode != 2)
                        return;
                    break;               
                case 65:
                case 66:
                case 67:
                    if(keyCode == 2)
                    {
                        next = 2;
                        break;
                    }
                    return;
                default:
                    break;
                }
                if(next != -1)
                {
                    if(next != 0)
                    {
                        // The back buffer is created once, on first need, and reused by every
                        // later overlay.
                        if (offscreenGraphics == null || backBuffer == null)
                        {
                            try
                            {                                
                                backBuffer = Image.createImage(screenWidth, screenHeight);                                    
                                offscreenGraphics = backBuffer.getGraphics();                                    
                            }
                            catch(Exception exception1) {                                
                            }
                        }
                        drawFrame(offscreenGraphics);
                        // dim the frame with a translucent white layer
                        int j = screenWidth * screenHeight;
                        int ai[] = new int[j];
                        for(int k = 0; k < j; k++)
                            ai[k] = 1728053247;

                        // drawRGB respects the clip, so the clip is reset first to make the
                        // overlay cover the whole buffer whatever drawFrame left set.
                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);                        
                        offscreenGraphics.drawRGB(ai, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);                        
                    }
                    setupMenu(next);                    
                    return;
                }
                // Common exit when no follow-up menu was chosen. For example, lastMode 2 becomes
                // 0x222 = 546, and that state is handled further down.
                lastMode  |= 0x220;
                currentState = lastMode;
                // Records which key closed the menu: keyCode 1 sets 0x08 and keyCode 2 sets 0x10.
                // The low three option bits stay untouched.
                cursor |= keyCode<<3;
                return;
            }
            case 4:
                if(menuId == 68)
                {
                    switch(cursor & 7)
                    {
                    case 0:
                        loadTexts(1);
                        break;
                    case 1:
                        loadTexts(2);
                        break;
                    case 2:
                        loadTexts(3);
                        break;
                    case 3:
                        loadTexts(4);
                        break;
                    default:
                        break;
                    }                   
                    // Adds 0x120 instead of 0x220, so the state after world loading differs from
                    // the menu-exit states 546 and 552.
                    lastMode    |= 0x120;                    
                    setupMenu(-1);                                  
                    currentState = lastMode;
                    loadTables();
                    initCarTables();
                    selectCar((short) 0, false, false);
                    // Starts at 45 so that 91 - value in menu 2 alternates between 45 and 46.
                    vibrationWord = 45;
                    loadRecords();                
                    resetMotion(-2);
                    return;
                }
                break;
            case 8:
                switch(menuId)
                {
                case 15:
                case 16:
                    if (keyCode == 1)
                    {
                        int next = -1;
                        switch (upgradeFlags[currentSlot][selectedSlot][cursor & 7])
                        {
                        case -1:
                            next = 19;
                            break;
                        case 0:
                            // Each option uses six cost values, and the sixth is compared with
                            // coins. For example, option 2 reads index 2*6 + 5 = 17.
                            if ( costTable[selectedSlot][(cursor & 7)*6 + 5] > coins )
                            {
                                next = 18;
                                break;
                            }
                            next = 17;
                            if ( selectedSlot == 9 )
                                upgradeFlags[currentSlot][selectedSlot][cursor & 7] = -2;
                            break;
                        case 1:
                            next = -1;
                            break;
                        default:
                            break;
                        }
                        if ( next != -1 )
                        {
                            // This branch does not create the back buffer and relies on
                            // offscreenGraphics already being set.
                            drawFrame(offscreenGraphics);
                            int j = screenWidth * screenHeight;
                            int ai[] = new int[j];
                            for(int k = 0; k < j; k++)
                                ai[k] = 1728053247;

                            offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);                        
                            offscreenGraphics.drawRGB(ai, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                            setupMenu(next);
                            return;
                        }
                        return;
                    }
                    // fall through
                case 12:
                    // Reached from menus 15 and 16 only when keyCode is not 1, so selectedSlot is
                    // left unchanged and the common exit runs.
                    if (keyCode == 1)
                        selectedSlot = cursor & 7;
                    break;
                case 13:
                    break;
                case 14:
                    lastMode |= 0x220;
                    currentState = lastMode;
                    cursor |= keyCode<<3;
                    if (keyCode == 1)
                        selectedSlot = 5 + (cursor & 7);
                    return;
                case 17:
                    if (keyCode == 2)
                        return;
                    switch (cursor & 7)
                    {
                    case 0:
                        applyItem(selectedSlot, currentSlot);
                        // fall through
                    case 1:
                        if (selectedSlot >= 5)
                            setupMenu(16);
                        else
                            setupMenu(15);
                        break;
                    default:
                        break;
                    }
                    return;
                case 18:
                case 19:
                    if (selectedSlot >= 5)
                    {
                        setupMenu(16);
                        return;
                    }
                    if (selectedSlot >= 0)
                    {
                        setupMenu(15);
                        return;
                    }
                    // Reached only with a negative selectedSlot set by menus 20 or 21. For
                    // example, -2 + 22 = 20 and -1 + 22 = 21.
                    setupMenu(20 + selectedSlot + 2);
                    return;
                case 20:
                case 21:
                    if (keyCode == 1 && itemCount > 0)
                    {
                        selectedSlot = cursor & 7;
                        byte found = -1;
                        for ( byte b = 0; b < 5; b++ ) {
                            if ( forSale[b] == b && ++found == selectedSlot ) {
                                found = b;
                                break;
                            }
                        }
                        // The frame is dimmed before the price check because both outcomes open a
                        // menu over it.
                        drawFrame(offscreenGraphics);
                        int j = screenWidth * screenHeight;
                        int ai[] = new int[j];
                        for(int k = 0; k < j; k++)
                            ai[k] = 1728053247;

                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);                        
                        offscreenGraphics.drawRGB(ai, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                        // The & 0xFFFF reads the short as unsigned (0..65535), so values above
                        // 32767 do not go negative. Menu 21 leads to 25 and menu 20 to 24.
                        if (menuId == 21 && coins >= (carTemplates[found][7] & 0xFFFF))
                            setupMenu(24 + menuId - 20);
                        else if (menuId == 20 && coins >= Math.max(0, (carTemplates[found][7] & 0xFFFF) - ((carTemplates[currentSlot][9] & 0xFFFF) >> 1)))
                            setupMenu(24 + menuId - 20);
                        else
                        {
                            // A negative selectedSlot encodes which list to go back to: menu 20
                            // gives -2 and menu 21 gives -1. Menu 18 later turns this back into 20
                            // or 21.
                            selectedSlot = menuId - 20 - 2;
                            setupMenu(18);
                        }
                        return;
                    }
                    lastMode |= 0x220;
                    currentState = lastMode;
                    // 0x10 is the same bit keyCode 2 would set, so this exit is always recorded as
                    // key 2, whatever key was pressed.
                    cursor |= 0x10;
                    return;
                case 24:
                case 25:
                    if (keyCode == 1)
                    {
                        switch (cursor & 7)
                        {
                        case 0:
                            {
                                // selectedSlot still holds the option index from menus 20 or 21,
                                // not a slot. The scan must therefore match the one there, so the
                                // slot charged is the slot that was priced.
                                byte found = -1;
                                for ( byte b = 0; b < 5; b++ ) {
                                    if ( forSale[b] == b && ++found == selectedSlot ) {
                                        found = b;
                                        pickedSlot = b;
                                        break;
                                    }
                                }
                                // trading in the current item refunds half its value
                                if (menuId == 25)
                                    coins -= carTemplates[found][7] & 0xFFFF;
                                else
                                    coins -= Math.max(0, (carTemplates[found][7] & 0xFFFF) - ((carTemplates[currentSlot][9] & 0xFFFF) >> 1));
                                // The third argument is true only when buying through menu 24.
                                selectCar((short) pickedSlot, false, menuId == 24);
                                activateSlot(pickedSlot);
                                setupMenu(20 + menuId - 24);
                                break;
                            }
                        case 1:
                            setupMenu(20 + menuId - 24);
                            break;
                        default:
                            break;
                        }
                        return;
                    }
                    lastMode |= 0x220;
                    currentState = lastMode;
                    cursor |= keyCode<<3;
                    return;
                default:
                    return;
                }
                lastMode |= 0x220;
                currentState = lastMode;
                cursor |= keyCode<<3;
                return;
            case 16:
                switch(menuId)
                {
                case -1:
                    if (keyCode == 2)
                        lastMode = 2;
                    break;
                case 38:
                    // While places[0] is 1, any key claims the reward, whatever the option or
                    // key.
                    if (places[0] == 1)
                    {
                        coins += raceRows[level][5];
                        raceRows[level][0]++;
                        // Column 1 links to another row whose counter also advances; -1 means no
                        // link.
                        if (raceRows[level][1] != -1)
                            raceRows[raceRows[level][1]][0]++;
                        switch (raceRows[level][10])
                        {
                        case 1:
                        case 2:
                            hintShown++;
                            break;
                        case 9:
                        case 19:
                            // For types 9 and 19 the value in column 10 is also used as a row
                            // index. Writing -1 means the hint is counted only while that row's
                            // counter is still 0.
                            if (raceRows[raceRows[level][10]][0] == 0)
                            {
                                hintShown++;
                                raceRows[raceRows[level][10]][0] = -1;
                            }
                            break;
                        case 10:
                        case 18:
                        case 20:
                            hintShown++;
                            break;
                        default:
                            break;
                        }
                        saveRecord(saveSlot, 3);
                        lastMode = 1;
                        break;
                    }
                    if (keyCode == 1)
                    {
                        switch (cursor & 7)
                        {
                        case 0:
                            saveRecord(saveSlot, 3);
                            lastMode = 1;
                            break;
                        case 1:
                            currentState = 1;
                            lastMode = 16;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 69:
                    setupMenu(-1);
                    break;
                default:
                    break;
                }
                return;
            case 546:
                // Clears only the bit this key set on the way in. For example, cursor 0x0B (option
                // 3 plus the key-1 bit) with keyCode 1 becomes 0x03.
                cursor &= ~(keyCode << 3);
                switch(menuId)
                {
                case 0:
                    if (keyCode == 2)
                        return;
                    switch(cursor & 7)
                    {
                    case 0:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(5);
                        break;
                    case 1:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(2);                    
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    lastMode = 290;
                    currentState = lastMode;
                    setupMenu(0);                
                    break;
                case 5:
                    if (keyCode == 2)
                    {
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(0);
                        break;
                    }
                    // This stores the same array reference, not a copy. Changes made through
                    // either codeTable[1][8] or codeTable[5][saveSlot] are seen through the other.
                    codeTable[1][8] = codeTable[5][saveSlot];
                    lastMode = 290;
                    currentState = lastMode;
                    setupMenu(8);
                    break;
                case 8:
                    if (keyCode == 2)
                    {
                        // Going back from menu 8 saves first with mode 3, the same mode used after
                        // a reward.
                        saveRecord(saveSlot, 3);
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(5);
                        break;
                    }
                    switch(cursor & 7)
                    {
                    case 0:       
                        lastMode = 1;
                        break;
                    case 1:
                        lastMode = 290;                    
                        currentState = lastMode;
                        setupMenu(26);
                        break;
                    case 2:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(64);                    
                        break;
                    default:
                        break;
                    }                                                  
                    break;
                case 22:
                case 27:
                    lastMode = 290;
                    currentState = lastMode;
                    setupMenu(26);                                               
                    break;
                case 26:
                    if (keyCode == 2)
                    {
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(8);
                        break;
                    }
                    switch(cursor & 7)
                    {
                    case 0:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(22);
                        break;
                    case 1:
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(27);
                        break;
                    default:
                        break;
                    }
                    break;
                case 64:
                    if (keyCode == 2)
                    {
                        lastMode = 290;
                        currentState = lastMode;
                        setupMenu(8);                
                    }
                    break;
                default:
                    break;
                }
                return;
            case 552:
                if (keyCode == 2)
                {
                    switch(menuId)
                    {
                    case 12:
                    case 13:
                    case 14:
                        lastMode = 1;
                        break;
                    case 15:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(12);
                        break;
                    case 16:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(14);
                        break;
                    case 20:
                    case 21:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(13);
                        break;
                    case 24:
                    case 25:
                        lastMode = 296;
                        currentState = lastMode;
                        setupMenu(20 + menuId - 24);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                switch(menuId)
                {                
                case 12:
                    lastMode = 296;
                    currentState = lastMode;
                    setupMenu(15);
                    break;
                case 13:
                    lastMode = 296;
                    currentState = lastMode;
                    // Option 0 leads to the full-price list (menu 21) and any other option to menu
                    // 20.
                    if ( (cursor & 7) == 0 )
                    {
                        setupMenu(21);
                        break;
                    }
                    setupMenu(20);
                    break;
                case 14:
                    lastMode = 296;
                    currentState = lastMode;
                    setupMenu(16);
                    break;
                default:
                    break;
                }
                return;
            default:
                break;
        }
    }

    private static void applyItem(int category, int slot) {
        int entry;
        // Stops at the first negative flag. After the decrement, entry is the last non-negative
        // row, or -1 when row 0 is negative, and then nothing is bought. Category 9 skips the
        // decrement and takes the first negative row itself.
        for (entry = 0; entry < upgradeFlags[slot][category].length && upgradeFlags[slot][category][entry] >= 0; entry++) {
        }
        entry--;
        if (category == 9) {
            entry++;
        }
        if (entry != -1) {
            // Each entry owns six shorts: percentages at offsets 0 to 4 and the price at 5. Half
            // the price is added to carTemplates, so a price of 200 takes 200 coins and adds 100.
            coins -= costTable[category][entry * 6 + 5];
            carTemplates[currentSlot][9] += costTable[category][entry * 6 + 5] >> 1;
            upgradeFlags[slot][category][entry] = 1;
            if (category == 9) {
                upgradeFlags[slot][category][0] = 0;
                upgradeFlags[slot][category][1] = 0;
                upgradeFlags[slot][category][2] = 0;
                // Texture 3 is the applied one that setMeshTexture reads for -1, so the chosen
                // texture is swapped into that place.
                Texture2D tmp = textures[entry];
                textures[entry] = textures[3];
                textures[3] = tmp;
            }
            // Buying a row changes the next row from -1 to 0.
            if (entry + 1 < upgradeFlags[slot][category].length && upgradeFlags[slot][category][entry + 1] == -1) {
                upgradeFlags[slot][category][entry + 1] = 0;
            }
            // Percent growth truncates and is then capped: stat 1 at 200 with 10 percent becomes
            // 220, and never exceeds 300. The compound assignment narrows the sum back to short.
            carStats[slot][1] += (costTable[category][entry * 6 + 0] * carStats[slot][1] / 100);
            carStats[slot][1] = (short) Math.min(carStats[slot][1], 300);
            carStats[slot][2] += (costTable[category][entry * 6 + 0] * carStats[slot][2] / 100);
            carStats[slot][2] = (short) Math.min(carStats[slot][2], 350);
            carStats[slot][3] += (costTable[category][entry * 6 + 1] * carStats[slot][3] / 100);
            carStats[slot][3] = (short) Math.min(carStats[slot][3], 24);
            carStats[slot][5] += (costTable[category][entry * 6 + 2] * carStats[slot][5] / 100);
            carStats[slot][5] = (short) Math.min(carStats[slot][5], 128);
            // Stat 6 rises by at least 3 per purchase even when its percentage is zero.
            carStats[slot][6] += Math.max(costTable[category][entry * 6 + 3] * carStats[slot][6] / 100, 3);
            carStats[slot][6] = (short) Math.min(carStats[slot][6], 100);
            // standingPoints[0] gains at most 2 per purchase.
            standingPoints[0] += Math.min(costTable[category][entry * 6 + 3], 2);
            carStats[slot][8] = (short) (carStats[slot][8] + (costTable[category][entry * 6 + 4] * carStats[slot][8] / 100));
            // Stat 4 is overwritten with stat 8 after every purchase.
            carStats[slot][4] = carStats[slot][8];
        }
    }

    private static void setMeshTexture(int textureIndex, int slot) {
        Mesh mesh;
        Appearance appearance;
        mesh = (Mesh) ((Group) sceneGroups[slot].getChild(rearWheelIndices[slot])).getChild(0);
        appearance = mesh.getAppearance(0);
        // -1 selects texture 3, the applied one.
        appearance.setTexture(0, textures[textureIndex == -1 ? 3 : textureIndex]);
    }

    // Shows or hides a part node by the installed upgrade level; some parts also move vertically per level.
    private static void updateNodeVisibility(Object nodeObj, int slot) {
        Node node = (Node) nodeObj;
        int userID = node.getUserID();
        int layer = -1;
        int visibleIndex = -1;
        float[] offsets = null;
        String[] texts = null;
        switch (userID) {
            case 82: {
                layer = 10;
                break;
            }
            case 83: {
                texts = new String[]{"1.026005,1.056005,1.086005", "1.099046,1.129046,1.159046", "1.08269,1.11269,1.14269",
                        "-.749628,-.719628,-.689628", "-3.068346,-3.038346,-3.008346"};
                layer = 8;
                break;
            }
            case 85: {
                layer = 5;
                texts = new String[]{"2.081071,2.048359,1.975987", " .293214,.264453,.190257", " .570777,.470777,.370777",
                        " .561788,.461788,.361788", " 1.505098,1.405098,1.305098"};
                break;
            }
            case 86: {
                texts = new String[]{"1.614358,1.646542,1.687849", "1.727232,1.747232,1.767232", "-.53615,-.51615,-.49615",
                        "1.91632,1.93632,1.95632", "1.753404,1.773404,1.793404"};
                layer = 7;
                break;
            }
            case 91: {
                texts = new String[]{"1.420924,1.520924,1.620924", "1.420726,1.450726,1.480726", "1.441424,1.471424,1.501424",
                        "1.520142,1.550142,1.580142", "1.512711,1.542711,1.572711"};
                layer = 6;
                break;
            }
            case 92: {
                texts = new String[]{"1.313457,1.413457,1.513457", "1.332092,1.362092,1.392092", "1.50029,1.53029,1.56029",
                        "1.573825,1.603825,1.633825", "1.437941,1.467941,1.497941"};
                layer = 6;
                break;
            }
            default:
                break;
        }
        if (layer != -1) {
            // The highest row from 0 to 2 with a positive flag decides what shows.
            int row = 2;
            while (row >= 0) {
                if (upgradeFlags[slot][layer][row] > 0) {
                    visibleIndex = row;
                    break;
                }
                row--;
            }
            // With no row set, node 82 stays visible and the others are hidden.
            if (visibleIndex == -1) {
                if (userID == 82) {
                    node.setRenderingEnable(true);
                    return;
                }
                node.setRenderingEnable(false);
                return;
            }
            node.setRenderingEnable(true);
            if (texts != null) {
                // The strings are picked by slot, so slot must be 0 to 4. Each string holds three
                // Y positions, one per row.
                offsets = (float[]) (float[]) parseNumbers(texts[slot], 0, ',');
            }
            if (offsets != null) {
                float[] translation = new float[3];
                node.getTranslation(translation);
                // Only Y is replaced. X and Z keep the node's current values.
                node.setTranslation(translation[0], offsets[visibleIndex], translation[2]);
                return;
            }
            return;
        }
        // User IDs not listed above are hidden.
        node.setRenderingEnable(false);
    }

    private static void updateSelection() {
        int lastChildIndex = sceneGroups[shownCar].getChildCount() - 1;
        Group group = (Group) sceneGroups[shownCar].getChild(lastChildIndex);
        int childCount = group.getChildCount();
        int j;
        switch (menuId) {

            case 14: {
                j = 0;
                while (j < childCount) {
                    Node child;
                    // Nodes with user ID 87 are never changed by this refresh.
                    if ((child = group.getChild(j)).getUserID() != 87) {
                        updateNodeVisibility(child, shownCar);
                    }
                    j++;
                }
                setMeshTexture(-1, shownCar);
                // Restores the applied texture, a neutral pose and a zero camera orientation and
                // translation. The distance set here stays in the generic matrix.
                setCameraDistance(100, 120);
                applyPose(shownCar, 0, 0, 0, 0, 0);
                camera.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                camera.setTranslation(0.0f, 0.0f, 0.0f);
                return;
            }
            case 16: {
                // Preview the highlighted upgrade, then restore the real state
                byte saved = upgradeFlags[shownCar][selectedSlot][cursor & 7];
                upgradeFlags[shownCar][selectedSlot][cursor & 7] = 1;
                int j2 = 0;
                while (j2 < childCount) {
                    Node child;
                    if ((child = group.getChild(j2)).getUserID() != 87) {
                        updateNodeVisibility(child, shownCar);
                    }
                    j2++;
                }
                upgradeFlags[shownCar][selectedSlot][cursor & 7] = saved;
                // Frames the camera per category. Yaw 1024 is a quarter turn, and offset 8064 is
                // about 1.97 units.
                switch (selectedSlot) {

                    case 5:
                    case 10: {
                        setCameraDistance(100, 120);
                        applyPose(shownCar, 0, 0, 1024, 0, 0);
                        return;
                    }
                    case 6: {
                        setCameraDistance(120, 50);
                        applyPose(shownCar, 0, 0, -682, 8064, 0);
                        return;
                    }
                    case 7: {
                        setCameraDistance(190, 40);
                        applyPose(shownCar, 0, 0, 1365, 0, 0);
                        camera.setOrientation(-10.0f, 1.0f, 0.0f, 0.0f);
                        return;
                    }
                    case 8: {
                        setCameraDistance(120, 40);
                        applyPose(shownCar, 0, 0, 1365, 8064, 0);
                        return;
                    }
                    case 9: {
                        setMeshTexture(cursor & 7, shownCar);
                        setCameraDistance(60, 40);
                        applyPose(shownCar, 0, 0, 1024, 8064, 0);
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    private void turnView() {
        if (menuId == 16) {
            return;
        }
        // These screens spin the model 5 degrees per tick, and the rest orbit the camera. Screen
        // 16 returns earlier so the preview pose stays still.
        if (menuId != 32 && menuId != 11 && menuId < 39 && menuId != 69) {
            if (sceneGroups == null || sceneGroups[shownCar] == null) {
                return;
            }
            sceneGroups[shownCar].postRotate(5.0f, 0.0f, 1.0f, 0.0f);
            return;
        }
        setCameraDistance(245, 120);
        this.viewHeading += 16;
        // A step of 16 is about 1.4 degrees, so a full lap takes 256 ticks. A value of exactly
        // 4096 is kept before the wrap happens.
        if (this.viewHeading > 4096) {
            this.viewHeading -= 4096;
        }
        applyCameras(this.bodyYaw, this.cameraHeight, this.viewHeading, carShapes[1][8], carShapes[1][9]);
    }

    private static void setCameraDistance(int height, int distance) {
        Transform transform = new Transform();
        transform.setIdentity();
        // Height is in hundredths and distance in tenths, so (100, 120) puts the camera 1.0 up and
        // 12.0 back.
        transform.postTranslate(0.0f, height / 100.0f, distance / 10.0f);
        camera.setTransform(transform);
    }

    // Angles are in 4096ths of a full turn.
    private static void applyPose(int slot, int bank, int pitch, int yaw, int offsetX, int offsetZ) {
        float yawDeg = yaw / 4096.0f * 360.0f;
        float bankDeg = bank / 4096.0f * 360.0f;
        float steerDeg = wheelSteer / 4096.0f * 360.0f;
        float rollDeg = -wheelRoll / 4096.0f * 360.0f;
        float pitchDeg = pitch / 4096.0f * 360.0f;
        if (spotLight != null) {
            spotLight.setTranslation(0.0f, 0.0f, 0.0f);
            spotLight.setOrientation(yawDeg, 0.0f, 1.0f, 0.0f);
            spotLight.setTranslation(offsetX / 4096.0f, 0.0f, offsetZ / 4096.0f);
        }
        if (sceneGroups[shownCar] != null) {
            sceneGroups[slot].setTranslation(offsetX / 4096.0f, 0.0f, offsetZ / 4096.0f);
            int lastChild = sceneGroups[slot].getChildCount() - 1;
            sceneGroups[slot].getChild(lastChild).setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
            sceneGroups[slot].getChild(lastChild).preRotate(bankDeg, 0.0f, 0.0f, 1.0f);
            sceneGroups[slot].getChild(lastChild).preRotate(pitchDeg, 1.0f, 0.0f, 0.0f);
            Transform transform = new Transform();
            float[] fs = new float[16];
            int[] array = new int[3];
            array[0] = rearWheelIndices[slot];
            array[1] = frontWheelIndicesA[slot];
            array[2] = frontWheelIndicesB[slot];
            int k = 0;
            while (k < 3) {
                Node wheel = sceneGroups[slot].getChild(array[k]);
                wheel.setOrientation(rollDeg, 1.0f, 0.0f, 0.0f);
                if (k > 0) {
                    wheel.preRotate(steerDeg, 0.0f, 1.0f, 0.0f);
                }
                // getTransform reads only the node's generic matrix, and Transform.get fills it
                // row-major, so elements 3, 7 and 11 are its translation. The node's own
                // translation is set to the negation of that. transform is reused for all three
                // nodes because get overwrites it.
                wheel.getTransform(transform);
                transform.get(fs);
                wheel.setTranslation(-fs[3], -fs[7], -fs[11]);
                k++;
            }
            sceneGroups[slot].setOrientation(yawDeg, 0.0f, 1.0f, 0.0f);
        }
    }

    private static void applyCameras(int backYaw, int pitch, int yaw, int offsetX, int offsetZ) {
        float pitchDeg = pitch / 4096.0f * 360.0f;
        float yawDeg = yaw / 4096.0f * 360.0f;
        float backYawDeg = backYaw / 4096.0f * 360.0f;
        if (camera != null) {
            camera.setTranslation(0.0f, 0.0f, 0.0f);
            camera.setOrientation(yawDeg, 0.0f, 1.0f, 0.0f);
            camera.postRotate(pitchDeg, 1.0f, 0.0f, 0.0f);
            camera.setTranslation(offsetX / 4096.0f, 0.0f, offsetZ / 4096.0f);
        }
        if (backCamera != null) {
            backCamera.setTranslation(0.0f, 0.0f, 0.0f);
            backCamera.setOrientation(backYawDeg, 0.0f, 1.0f, 0.0f);
            backCamera.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            backCamera.setTranslation(offsetX / 4096.0f, 150.0f, offsetZ / 4096.0f);
        }
    }

    private static void handleKeyInput(int keys, int count) {
        if (menuId == 7) {
            // Keys 512 and 2048 through 262144 map to codeTable[6] lists 8 and 0 through 7.
            if ((keys & 512) != 0) {
                if (lastTapKey != 8) {
                    tapIndex = 1;
                }
                // Pressing the same key again cycles through its list from index 1 and wraps back
                // to 1. A different key restarts at 1, so entry 0 of a list is never copied.
                codeTable[5][saveSlot][editPosition] = codeTable[6][8][tapIndex++];
                if (tapIndex >= codeTable[6][8].length) {
                    tapIndex = 1;
                }
                lastTapKey = 8;
            } else if ((keys & 2048) != 0) {
                if (lastTapKey != 0) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][0][tapIndex++];
                if (tapIndex >= codeTable[6][0].length) {
                    tapIndex = 1;
                }
                lastTapKey = 0;
            } else if ((keys & 4096) != 0) {
                if (lastTapKey != 1) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][1][tapIndex++];
                if (tapIndex >= codeTable[6][1].length) {
                    tapIndex = 1;
                }
                lastTapKey = 1;
            } else if ((keys & 8192) != 0) {
                if (lastTapKey != 2) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][2][tapIndex++];
                if (tapIndex >= codeTable[6][2].length) {
                    tapIndex = 1;
                }
                lastTapKey = 2;
            } else if ((keys & 16384) != 0) {
                if (lastTapKey != 3) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][3][tapIndex++];
                if (tapIndex >= codeTable[6][3].length) {
                    tapIndex = 1;
                }
                lastTapKey = 3;
            } else if ((32768 & keys) != 0) {
                if (lastTapKey != 4) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][4][tapIndex++];
                if (tapIndex >= codeTable[6][4].length) {
                    tapIndex = 1;
                }
                lastTapKey = 4;
            } else if ((65536 & keys) != 0) {
                if (lastTapKey != 5) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][5][tapIndex++];
                if (tapIndex >= codeTable[6][5].length) {
                    tapIndex = 1;
                }
                lastTapKey = 5;
            } else if ((131072 & keys) != 0) {
                if (lastTapKey != 6) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][6][tapIndex++];
                if (tapIndex >= codeTable[6][6].length) {
                    tapIndex = 1;
                }
                lastTapKey = 6;
            } else if ((262144 & keys) != 0) {
                if (lastTapKey != 7) {
                    tapIndex = 1;
                }
                codeTable[5][saveSlot][editPosition] = codeTable[6][7][tapIndex++];
                if (tapIndex >= codeTable[6][7].length) {
                    tapIndex = 1;
                }
                lastTapKey = 7;
            } else if ((keys & 1) != 0) {
                // Adding count keeps the result non-negative. count must be positive.
                cursor = (cursor - 1 + count) % count;
            } else if ((keys & 2) != 0) {
                cursor = (cursor + 1) % count;
            } else if ((keys & 8) != 0) {
                editPosition--;
                // Position 0 is never edited, so editPosition stays at least 1.
                if (editPosition < 1) {
                    editPosition = 1;
                }
                tapIndex = 1;
                lastTapKey = -1;
            } else if ((keys & 4) != 0) {
                editPosition++;
                // The code grows by one byte per step up to length 10, so positions run from 1 to
                // 9.
                if (editPosition > codeTable[5][saveSlot].length - 1) {
                    if (editPosition >= 10) {
                        editPosition = codeTable[5][saveSlot].length - 1;
                    } else {
                        int length;
                        byte[] grown = new byte[(length = codeTable[5][saveSlot].length) + 1];
                        System.arraycopy(codeTable[5][saveSlot], 0, grown, 0, length);
                        codeTable[5][saveSlot] = grown;
                        // menuId is 7 here, so codeTable[7][1] is pointed at the same grown
                        // array.
                        codeTable[menuId][1] = codeTable[5][saveSlot];
                    }
                }
                tapIndex = 1;
                lastTapKey = -1;
            } else if ((keys & 16) != 0) {
                cursor |= 8;
            }
        } else if ((keys & 1) != 0) {
            cursor = (cursor - 1 + count) % count;
        } else if ((keys & 2) != 0) {
            cursor = (cursor + 1) % count;
        } else if ((keys & 16) != 0) {
            cursor |= 8;
        }
        if (menuId == 16) {
            updateSelection();
        } else if (menuId == 22 || menuId == 27) {
            byte matches = -1;
            shownCar = currentSlot;
            byte carIndex = 0;
            // Picks the (cursor & 7)-th slot of 0 to 4 whose forSale entry differs from its
            // index, skipping currentSlot. With no match, currentSlot stays.
            while (carIndex < 5) {
                if (forSale[carIndex] != carIndex) {
                    if (carIndex != currentSlot && ++matches == (cursor & 7)) {
                        shownCar = carIndex;
                        break;
                    }
                }
                carIndex++;
            }
            instance.showModelScene(shownCar);
        } else if (menuId == 21 || menuId == 20) {
            byte matches = -1;
            shownCar = currentSlot;
            byte carIndex = 0;
            // Same count, but over slots whose forSale entry equals its index, currentSlot
            // included.
            while (carIndex < 5) {
                if ((forSale[carIndex] == carIndex) && ++matches == (cursor & 7)) {
                    shownCar = carIndex;
                    break;
                }
                carIndex++;
            }
            instance.showModelScene(shownCar);
        }
        keyState = 0;
    }

    static {
        leftSoftWord = -1;
        rightSoftWord = -1;
        // 1 is the same restart value the multi-tap entry uses.
        tapIndex = 1;
        lastTapKey = -1;
        SceneCanvas.textures = null;
    }

    /**
     * Places the rotated player shape into outPoly and casts two rays along the movement against
     * all segments. Returns the nearest hit segment index in the low 7 bits and the edge (or the
     * extra zone index) above them.
     */
    private int findIntersection(int[] outPoly, int sinV, int cosV, int speed, int ignoreIndex) {
        int hitX = 0;
        // Angles use 4096 units per full turn. With sinV scaled by 409600, the offset is speed ×
        // sin × 100, written to the shared moveVector scratch that the caller then uses to move the
        // shape.
        moveVector[0] = -speed * sinV / 4096;
        moveVector[1] = -speed * cosV / 4096;
        long leftDistance = 0L;
        long rightDistance = 0L;
        int leftExtra = -1;
        int rightExtra = -1;
        int segmentCount = pathSegments.length;
        // In state 16 the series' extra segment layer is tested as one more index after the static
        // entities.
        if ((currentState & 0x1F) == 16) {
            ++segmentCount;
        }
        int leftHit = -1;
        int rightHit = -1;
        int leftEdge = -1;
        int rightEdge = -1;
        turningLeft = false;
        turningRight = false;
        // The loop stops before the last pair because indices 8 and 9 hold the centre. The four
        // corners of carShapes[0] are rotated by the fixed-point sin/cos (scaled by 409600) and
        // moved to that centre.
        for (int i = 0; i < outPoly.length - 2; i += 2) {
            outPoly[i] = (int)(((long)carShapes[0][i] * cosV + (long)carShapes[0][i + 1] * sinV) / 409600L);
            outPoly[i + 1] = (int)(-((long)carShapes[0][i] * sinV - (long)carShapes[0][i + 1] * cosV) / 409600L);
            outPoly[i] += outPoly[8];
            outPoly[i + 1] += outPoly[9];
        }
        // The polygon is still placed, and both flags cleared, before this early return for a zero
        // movement vector.
        if (moveVector[0] == 0 && moveVector[1] == 0) {
            return -1;
        }
        int leftStartX = outPoly[2] + outPoly[0] >> 1;
        int leftStartY = outPoly[3] + outPoly[1] >> 1;
        int rightStartX = outPoly[4] + outPoly[6] >> 1;
        int rightStartY = outPoly[5] + outPoly[7] >> 1;
        int leftEndX;
        int leftEndY;
        int rightEndX;
        int rightEndY;
        if (speed > 0) {
            leftEndX = outPoly[0] + moveVector[0];
            leftEndY = outPoly[1] + moveVector[1];
            rightEndX = outPoly[6] + moveVector[0];
            rightEndY = outPoly[7] + moveVector[1];
        } else {
            leftEndX = outPoly[4] + moveVector[0];
            leftEndY = outPoly[5] + moveVector[1];
            rightEndX = outPoly[2] + moveVector[0];
            rightEndY = outPoly[3] + moveVector[1];
            // both rays start from the same midpoint when reversing
            leftStartX = rightStartX;
            leftStartY = rightStartY;
        }
        long leftA = leftEndY - leftStartY;
        long leftB = leftStartX - leftEndX;
        long leftC = (long)leftStartX * leftEndY - (long)leftStartY * leftEndX;
        long rightA = rightEndY - rightStartY;
        long rightB = rightStartX - rightEndX;
        long rightC = (long)rightStartX * rightEndY - (long)rightStartY * rightEndX;
        for (int index = 0; index < segmentCount; index++) {
            boolean isStatic;
            int[] points;
            int pointCount;
            if (isStatic = index < pathSegments.length) {
                if ((points = pathSegments[index]) == null || points.length <= 2) {
                    continue;
                }
                pointCount = points.length;
                if (ignoreIndex != -1) {
                    // Vehicle shapes are the last opponentCount + 1 static entities. Slot
                    // ignoreIndex within that block is the moving shape itself and is skipped.
                    if (ignoreIndex == index - pathSegments.length + opponentCount + 1) {
                        continue;
                    }
                    if (index >= pathSegments.length - opponentCount - 1) {
                        // Vehicle shapes store their centre as the last pair, so it is dropped
                        // from the outline.
                        pointCount -= 2;
                    }
                }
            } else {
                if ((points = courseSegments[level]) == null || points.length <= 1) {
                    continue;
                }
                pointCount = points.length;
            }
            // Static entities are closed outlines stepped by one point, with the last edge
            // wrapping to point 0. The extra layer holds separate segments, four values each.
            for (int p = 0; p < pointCount; p += isStatic ? 2 : 4) {
                long cross = -1L;
                int x1 = points[p];
                int y1 = points[p + 1];
                int x2;
                int y2;
                if (p >= pointCount - 2) {
                    x2 = points[0];
                    y2 = points[1];
                } else {
                    x2 = points[p + 2];
                    y2 = points[p + 3];
                }
                long segA = y2 - y1;
                long segB = x1 - x2;
                // A cheap range rejection before solving for the intersection.
                if (!isDisjoint(x1, x2, leftStartX, leftEndX) && !isDisjoint(y1, y2, leftStartY, leftEndY)) {
                    cross = (long)x1 * y2 - (long)y1 * x2;
                    long det;
                    int hitY;
                    // Cramer's rule on the two line equations; a zero determinant means parallel
                    // lines and is skipped. Ranges are compared after >> 12, so only whole units
                    // count.
                    if ((det = segB * leftA - leftB * segA) != 0L && isBetween((hitY = (int)((cross * leftA - leftC * segA) / det))
                            >> 12, y1 >> 12, y2 >> 12, leftStartY >> 12, leftEndY >> 12)) {
                        // A horizontal segment (segA == 0) gives no X from its own equation, so
                        // the ray's equation is used instead.
                        if (segA != 0L) {
                            hitX = (int)((cross - hitY * segB) / segA);
                        } else if (leftA != 0L) {
                            hitX = (int)((leftC - hitY * leftB) / leftA);
                        }
                        if (isBetween(hitX >> 12, x1 >> 12, x2 >> 12, leftStartX >> 12, leftEndX >> 12)) {
                            int dx = hitX - leftStartX;
                            int dy = hitY - leftStartY;
                            long distance = ((long)dx * dx >> 12) + ((long)dy * dy >> 12);
                            if (turningLeft && distance <= leftDistance || !turningLeft) {
                                // Indices 19 and up are pass-through zones. They are recorded as
                                // extras without blocking the ray. When ignoreIndex is set,
                                // indices from 24 up count as solid again.
                                if (index >= 19 && (ignoreIndex == -1 || index < 24)) {
                                    leftExtra = index;
                                } else {
                                    turningLeft = true;
                                    leftDistance = distance;
                                    leftHit = index;
                                    leftEdge = p;
                                }
                            }
                        }
                    }
                }
                if (!isDisjoint(x1, x2, rightStartX, rightEndX) && !isDisjoint(y1, y2, rightStartY, rightEndY)) {
                    if (cross == -1L) {
                        cross = (long)x1 * y2 - (long)y1 * x2;
                    }
                    long det;
                    int hitY;
                    if ((det = segB * rightA - rightB * segA) != 0L && isBetween((hitY = (int)((cross * rightA - rightC * segA) / det))
                            >> 12, y1 >> 12, y2 >> 12, rightStartY >> 12, rightEndY >> 12)) {
                        if (segA != 0L) {
                            hitX = (int)((cross - hitY * segB) / segA);
                        } else if (rightA != 0L) {
                            hitX = (int)((rightC - hitY * rightB) / rightA);
                        }
                        if (isBetween(hitX >> 12, x1 >> 12, x2 >> 12, rightStartX >> 12, rightEndX >> 12)) {
                            int dx = hitX - rightStartX;
                            int dy = hitY - rightStartY;
                            long distance = ((long)dx * dx >> 12) + ((long)dy * dy >> 12);
                            if (turningRight && distance <= rightDistance || !turningRight) {
                                if (index >= 19 && (ignoreIndex == -1 || index < 24)) {
                                    rightExtra = index;
                                } else {
                                    turningRight = true;
                                    rightDistance = distance;
                                    rightHit = index;
                                    rightEdge = p;
                                }
                            }
                        }
                    }
                }
            }
        }
        // When both rays hit, only the nearer one is kept. The caller reads these flags as
        // "blocked on this side".
        if (turningLeft && turningRight) {
            if (leftDistance > rightDistance) {
                turningLeft = false;
            } else {
                turningRight = false;
            }
        }
        // The upper bits hold the vertex offset of the hit edge (0, 2, 4 or 6) only when a vehicle
        // shape was hit with ignoreIndex set. Otherwise they hold the extra zone index. With no
        // solid hit and no zone, 0x7F | -1 << 7 equals -1, the same value as the no-movement
        // return.
        int result;
        if (turningLeft) {
            if (ignoreIndex >= 0 && leftHit >= pathSegments.length - opponentCount - 1) {
                result = leftHit | leftEdge << 7;
            } else {
                result = leftHit | leftExtra << 7;
            }
        } else if (turningRight) {
            if (ignoreIndex >= 0 && rightHit >= pathSegments.length - opponentCount - 1) {
                result = rightHit | rightEdge << 7;
            } else {
                result = rightHit | rightExtra << 7;
            }
        } else if (leftExtra >= 0) {
            result = 0x7F | leftExtra << 7;
        } else {
            result = 0x7F | rightExtra << 7;
        }
        return result;
    }

    /** Translates every point of the polygon by the given offset. */
    private static void addOffset(int[] pointA, int[] offset) {
        for (int i = 0; i < pointA.length; i += 2) {
            pointA[i] += offset[0];
            pointA[i + 1] += offset[1];
        }
    }

    /** Tests whether a coordinate falls within both ranges given by their endpoints. */
    private static boolean isBetween(int value, int end1, int end2, int otherEnd1, int otherEnd2) {
        if (value < (end1 < end2 ? end1 : end2) || value > (end1 < end2 ? end2 : end1) || value < (otherEnd1 < otherEnd2 ? otherEnd1 : otherEnd2) || value > (otherEnd1 < otherEnd2 ? otherEnd2 : otherEnd1)) {
            return false;
        }
        return true;
    }

    /** Returns true if the ranges [a1, a2] and [b1, b2] do not overlap. */
    private static boolean isDisjoint(int a1, int a2, int b1, int b2) {
        if ((b1 < b2 ? b1 : b2) > (a1 < a2 ? a2 : a1) || (b1 < b2 ? b2 : b1) < (a1 < a2 ? a1 : a2)) {
            return true;
        }
        return false;
    }

    private void updateOpponents() {
        for (int i = 0; i < opponentCount; i++) {
            if (!finished) {
                int previousAngle = opponentData[i][2];
                // Rubber-banding compares waypoint progress with slot 0. An opponent more than 1
                // behind speeds up to at most 350. One more than 2 ahead slows to at least 40.
                if (lapProgress[0] - lapProgress[i + 1] > 1) {
                    opponentData[i][3] += 10;
                    if (opponentData[i][3] > 350) {
                        opponentData[i][3] = 350;
                    }
                    opponentData[i][0] = 1;
                } else if (lapProgress[i + 1] - lapProgress[0] > 2) {
                    opponentData[i][3] -= 10;
                    if (opponentData[i][3] < 40) {
                        opponentData[i][3] = 40;
                    }
                    opponentData[i][1] = 1;
                } else {
                    opponentData[i][0] = 0;
                    opponentData[i][1] = 0;
                }
                float sin = (float)Math.sin(Math.toRadians(opponentData[i][2] / 4096.0f * 360.0f));
                float cos = (float)Math.cos(Math.toRadians(opponentData[i][2] / 4096.0f * 360.0f));
                int hit;
                // The return value packs two fields. The low 7 bits hold the hit segment index,
                // offset here by 22 so that indices 24, 25 and 26 become cases 2, 3 and 4. The
                // bits above hold the edge offset or the extra zone. A return of -1 gives 127 - 22
                // = 105 and edge 255, so both switches fall to their defaults.
                int hitIndex = ((hit = findIntersection(carShapes[i + 2], (int)(sin * 409600.0f), (int)(cos * 409600.0f), opponentData[i][3], i + 1))
                        & 0x7F) - 22;
                int edge = hit >> 7 & 0xFF;
                // Index 24 pushes the player angle or speed. Indices 25 and 26 push opponents 0
                // and 1. Edges 0 and 4 turn by turnRate in opposite directions; edges 2 and 6 add
                // or remove 20 speed.
                switch (hitIndex) {
                    case 2:
                        if (doneFlags[i + 1]) {
                            break;
                        }
                        switch (edge) {
                            case 0:
                                heading -= turnRate;
                                break;
                            case 2:
                                speed += 20;
                                break;
                            case 4:
                                heading += turnRate;
                                break;
                            case 6:
                                speed -= 20;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Index 26 maps to opponentData[1], which is used only when a second
                        // opponent exists.
                        if (opponentCount < 2) {
                            break;
                        }
                        // falls through
                    case 3:
                        if (!doneFlags[i + 1]) {
                            hitIndex -= 3;
                            switch (edge) {
                                case 0:
                                    opponentData[hitIndex][2] -= turnRate;
                                    break;
                                case 2:
                                    opponentData[hitIndex][3] += 20;
                                    break;
                                case 4:
                                    opponentData[hitIndex][2] += turnRate;
                                    break;
                                case 6:
                                    opponentData[hitIndex][3] -= 20;
                                    if (opponentData[hitIndex][3] < 0) {
                                        opponentData[hitIndex][3] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Here edge is the zone index. The field [6] cycles 0 → 1 (zone 23) → -1 (next
                // waypoint reached) → 0 (zone 22). A lap is counted only on that last step, so
                // lingering inside zone 22 counts it once.
                switch (edge) {
                    case 22:
                        // Setting 0 counts laps against totalLaps. Settings 1 and 2 end the race
                        // on the first zone-22 contact.
                        switch (raceRows[level][2]) {
                            case 0:
                                if (opponentData[i][6] == -1) {
                                    opponentData[i][6] = 0;
                                    opponentData[i][4]++;
                                    if (opponentData[i][4] >= totalLaps) {
                                        doneFlags[i + 1] = true;
                                    }
                                }
                                break;
                            case 1:
                            case 2:
                                doneFlags[i + 1] = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        if (opponentData[i][6] == 0) {
                            opponentData[i][6]++;
                        }
                        break;
                    default:
                        break;
                }
                // A blocked ray turns the opponent by twice its turn rate and cuts speed. At
                // exactly 10 or 20 it backs off at -40; otherwise at 40 or below it stops.
                if (turningLeft) {
                    opponentData[i][2] -= kartParams[i][5] << 1;
                    if (opponentData[i][3] > 40) {
                        opponentData[i][3] -= 15;
                    } else if (opponentData[i][3] != 10 && opponentData[i][3] != 20) {
                        opponentData[i][3] = 0;
                    } else {
                        opponentData[i][3] = -40;
                    }
                } else if (turningRight) {
                    opponentData[i][2] += kartParams[i][5] << 1;
                    if (opponentData[i][3] > 40) {
                        opponentData[i][3] -= 15;
                    } else if (opponentData[i][3] != 10 && opponentData[i][3] != 20) {
                        opponentData[i][3] = 0;
                    } else {
                        opponentData[i][3] = -40;
                    }
                } else {
                    // Only an unblocked opponent moves. Its whole shape, centre included, is
                    // shifted by the movement vector and its Transform is rebuilt.
                    addOffset(carShapes[i + 2], moveVector);
                    Transform transform = racerTransforms[i];
                    transform.setIdentity();
                    transform.postTranslate(carShapes[i + 2][8] / 4096.0f, 0.0f, carShapes[i + 2][9] / 4096.0f);
                    transform.postRotate(opponentData[i][2] / 4096.0f * 360.0f, 0.0f, 1.0f, 0.0f);
                    if (doneFlags[i + 1]) {
                        opponentData[i][3] -= 15;
                        if (opponentData[i][3] < 0) {
                            opponentData[i][3] = 0;
                        }
                    } else {
                        int dx = carShapes[i + 2][8] - waypoints[lapProgress[i + 1] % waypoints.length];
                        int dz = carShapes[i + 2][9] - waypoints[(lapProgress[i + 1] + 1) % waypoints.length];
                        int targetAngle;
                        int diff = Math.abs((targetAngle = computeAngle(dx, dz)) - opponentData[i][2]);
                        int speedChange = kartParams[i][3];
                        // A target between a quarter and three quarters of a turn away means the
                        // waypoint is roughly behind. If it is within 122880 (30 units at 4096 per
                        // unit) on both axes, the next x/z pair becomes the target.
                        if (diff > 1024 && diff < 3072) {
                            if (Math.abs(dx) < 122880 && Math.abs(dz) < 122880) {
                                lapProgress[i + 1] += 2;
                                diff = Math.abs((targetAngle = computeAngle(carShapes[i + 2][8] - waypoints[lapProgress[i + 1] % waypoints.length],
                                        carShapes[i + 2][9] - waypoints[(lapProgress[i + 1] + 1) % waypoints.length])) - opponentData[i][2]);
                                if (opponentData[i][6] > 0) {
                                    opponentData[i][6] = -1;
                                }
                                // After the goal, the opponent stops at the waypoint pair at
                                // offset 2.
                                if (doneFlags[i + 1] && lapProgress[i + 1] % waypoints.length == 2) {
                                    speedChange = 0;
                                    kartParams[i][3] = 0;
                                    opponentData[i][3] = 0;
                                }
                            }
                        } else if (diff >= 3072) {
                            if (targetAngle > 2048) {
                                targetAngle -= 4096;
                            } else {
                                targetAngle += 4096;
                            }
                            diff = Math.abs(targetAngle - opponentData[i][2]);
                        }
                        if (diff < kartParams[0][5]) {
                            opponentData[i][2] = targetAngle;
                        } else if (opponentData[i][2] < targetAngle) {
                            opponentData[i][2] += kartParams[i][5];
                            // The cornering penalty scales with the remaining angle; for example,
                            // diff 1024 gives -7.
                            speedChange = -(15 * diff / 2048);
                            opponentData[i][1] = 1;
                        } else if (opponentData[i][2] > targetAngle) {
                            opponentData[i][2] -= kartParams[i][5];
                            speedChange = -(15 * diff / 2048);
                            opponentData[i][1] = 1;
                        }
                        while (opponentData[i][2] < 0) {
                            opponentData[i][2] += 4096;
                        }
                        while (opponentData[i][2] >= 4096) {
                            opponentData[i][2] -= 4096;
                        }
                        // Speed above kartParams[i][1] is shed by at most 15 per update,
                        // unless the opponent is behind.
                        if (opponentData[i][0] == 0 && opponentData[i][3] >= kartParams[i][1]) {
                            speedChange = -Math.min(opponentData[i][3] - kartParams[i][1], 15);
                        }
                        if (speedChange < 0) {
                            // Before the goal, braking never pushes speed below 20.
                            if (opponentData[i][3] <= 20 && !doneFlags[i + 1]) {
                                speedChange = 0;
                            } else if (opponentData[i][3] < 0 && doneFlags[i + 1]) {
                                opponentData[i][3] = 0;
                                speedChange = 0;
                            }
                        }
                        opponentData[i][3] += speedChange;
                    }
                }
                if (opponentData[i][2] - previousAngle != 0) {
                    float newSin = (float)Math.sin(Math.toRadians(opponentData[i][2] / 4096.0f * 360.0f));
                    float newCos = (float)Math.cos(Math.toRadians(opponentData[i][2] / 4096.0f * 360.0f));
                    if (collideWithTrack(carShapes[i + 2], (int)(newSin * 409600.0f), (int)(newCos * 409600.0f), i + 1) && turningLeft && turningRight) {
                        opponentData[i][3] = -40;
                    }
                }
            } else {
                Transform transform = racerTransforms[i];
                transform.setIdentity();
                transform.postTranslate(carShapes[i + 2][8] / 4096.0f, 0.0f, carShapes[i + 2][9] / 4096.0f);
                transform.postRotate(opponentData[i][2] / 4096.0f * 360.0f, 0.0f, 1.0f, 0.0f);
            }
        }
    }

    /**
     * Draws the frame for the current state, or the loading spinner while the state changes.
     * Flushes the GameCanvas after all draw calls.
     */
    private void drawFrame(Graphics screenGraphics) {
        // The spinner is drawn only when the state is changing and no Graphics is passed in.
        if (currentState != lastMode && screenGraphics == null) {
            if (screenGraphics == null) {
                screenGraphics = getGraphics();
            }
            drawSpinner(screenGraphics);
        } else {
            if (screenGraphics == null) {
                screenGraphics = getGraphics();
            }
            // Only the low 5 bits select the painter. Other values draw nothing but are still
            // flushed.
            switch (currentState & 0x1F) {
                case 2: {
                    paintMenu(screenGraphics);
                    break;
                }
                case 1: {
                    paintHub(screenGraphics);
                    break;
                }
                case 16: {
                    paintRace(screenGraphics);
                    break;
                }
                case 8: {
                    paintGarageView(screenGraphics);
                    break;
                }
                case 4: {
                    paintTransition(screenGraphics);
                }
            }
        }
        flushGraphics();
    }

    private static void drawSpinner(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(-25600);
        // There are seven 5-pixel squares on a 6-pixel pitch, ending 5 pixels from the right edge.
        // At width 240 they start at x 194.
        int startX = screenWidth - 5 - 7 * 5 - 6;
        int y = screenHeight - 5 - 5;
        // The frame advances before drawing, so the first frame drawn is 1.
        ++spinnerFrame;
        if (spinnerFrame >= 7) {
            spinnerFrame = 0;
        }
        int x = startX + spinnerFrame * 6;
        int i = 0;
        while (i < 3) {
            graphics.fillRect(x, y, 5, 5);
            x += 6;
            // Squares past the seventh slot wrap to the start. At frame 5 they land at 224, 230
            // and 194.
            if (i + spinnerFrame == 6) {
                x = screenWidth - 5 - 7 * 5 - 6;
            }
            ++i;
        }
    }

    private void paintGarageView(Graphics g) {
        // These states show the list over backBuffer instead of the 3D preview.
        if (menuId == 17 || menuId == 18 || menuId == 19
                || menuId == 24 || menuId == 25) {
            g.drawImage(backBuffer, 0, 0, 20);
            paintList(g, 0, 8);
            return;
        } else {
            g.drawImage(hudImages[0], 0, 0, 20);
            // releaseTarget sits in finally so the target is let go even when render throws. The
            // exception is swallowed, so the 2D HUD below is still painted.
            try {
                this.graphics3D.bindTarget(g, true, 0);
                this.graphics3D.setViewport(78, scrollY, 91, 50);
                this.graphics3D.render(world);
            } catch (Exception ex) {
            } finally {
                this.graphics3D.releaseTarget();
            }
            drawTable(g, codeTable[menuId], 117, menuTop, 0, (byte) 4, true, 0);
            if (headerWord != 6) {
                g.setClip(76, scrollY - 8, 97, 11);
                g.drawImage(hudImages[1], 26, scrollY - 8, 20);
                // The shift binds looser than the subtraction, so the text is centred in the
                // 97-pixel box. The first byte of the glyph string is its width, so width 37
                // starts at 74 + 30 = 104.
                drawGlyphs(g, codeTable[1][headerWord], 74 + (97 - codeTable[1][headerWord][0] >> 1), scrollY, 0);
            }

            if ((menuId == 21) || (menuId == 20)) {
                byte found = -1;
                // picks the (cursor & 7)-th slot whose entry equals its own index
                for (byte slot = 0; slot < 5; ++slot) {
                    if (forSale[slot] == slot && ++found == (cursor & 7)) {
                        found = slot;
                        break;
                    }
                }

                // Skipped only when none of slots 0..4 passes the test.
                if (found != -1) {
                    paintCarStats(g, carTemplates[found]);
                    drawGlyphs(g, codeTable[1][11], 4, screenHeight - 14 - 8 - 2, 0);
                    if (menuId == 20) {
                        // The fields are read as unsigned 16-bit values. The price drops by half
                        // the current slot's field 9 and never goes below 0, so 1200 - (800 >> 1)
                        // gives 800.
                        drawNumber(g, Math.max(0, (carTemplates[found][7] & 0xffff) - ((carTemplates[currentSlot][9] & 0xffff) >> 1)), 72, screenHeight - 14 - 8 - 2, (byte) 4, 0);
                    } else {
                        drawNumber(g, carTemplates[found][7] & 0xffff, 72, screenHeight - 14 - 8 - 2, (byte) 4, 0);
                    }
                }
            } else if ((menuId == 15) || (menuId == 16)) {
                paintCarStats(g, carStats[currentSlot]);

                for (int row = 0; row < codeTable[menuId].length; ++row) {
                    int marker = 27;
                    // costTable rows hold six entries per item, and the sixth, at 6 * row + 5, is
                    // the price. Unaffordable rows get 29.
                    if (costTable[selectedSlot][6 * row + 5] > coins) {
                        marker = 29;
                    }

                    // Flag 1 or -1 overrides the affordability marker.
                    if (upgradeFlags[currentSlot][selectedSlot][row] == 1) {
                        marker = 28;
                    } else if (upgradeFlags[currentSlot][selectedSlot][row] == -1) {
                        marker = 30;
                    }

                    drawGlyphs(g, codeTable[1][marker], 4, rowPositions[row], 0);
                }

                drawGlyphs(g, codeTable[1][11], 4, screenHeight - 14 - 8 - 2, 0);
                drawNumber(g, costTable[selectedSlot][6 * (cursor & 7) + 5], 72, screenHeight - 14 - 8 - 2, (byte) 4, 0);
            }

            drawGlyphs(g, codeTable[1][10], 4, screenHeight - 14 - 2, 0);
            drawNumber(g, coins, 72, screenHeight - 14 - 2, (byte) 4, 0);
            g.setColor(-8355712);
            // The clip limits the fill to the bottom 14-pixel strip and stays set for
            // drawSoftKeyLabels.
            g.setClip(0, screenHeight - 14, screenWidth, 14);
            g.fillRect(0, screenHeight - 14, screenWidth, 14);
            drawSoftKeyLabels(g);
        }
    }

    /**
     * Draws one bar per optionList row against a 90-pixel outline at x 79.
     */
    private void paintCarStats(Graphics g, short[] stats) {
        int barY = scrollY + 50 - 5;
        // menuId 16 moves the bars 20 pixels lower.
        if (menuId == 16) {
            barY += 20;
        }

        int barWidth = 0;
        drawTable(g, optionList, 72, barY, 10, (byte) 4, true, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Bars start 6 pixels above each text row and step 10, the same spacing drawTable uses
        // above.
        barY -= 6;

        int row;
        for (row = 0; row < optionList.length; ++row) {
            // Compared by reference, so each optionList row must be the very array held in
            // codeTable[1] to get its bar. A row matching none of the four keeps the previous
            // row's width, or 0 for the first row.
            if (optionList[row] == codeTable[1][23]) {
                // Each stat maps onto the 90-pixel outline drawn below. Here 100..300 becomes
                // 0..90, e.g. stats[1] = 200 gives (100 * 90) / 200 = 45.
                barWidth = (stats[1] - 100) * 90 / 200;
            } else if (optionList[row] == codeTable[1][24]) {
                barWidth = (stats[3] - 0) * 90 / 24;
            } else if (optionList[row] == codeTable[1][25]) {
                barWidth = (stats[5] - 10) * 90 / 118;
            } else if (optionList[row] == codeTable[1][26]) {
                barWidth = (stats[6] - 0) * 90 / 100;
            }

            g.setColor(-25600);
            g.fillRect(79, barY, barWidth, 6);
            g.setColor(-4210753);
            g.drawRect(79, barY, 90, 6);
            barY += 10;
        }
    }

    private void paintTransition(Graphics g) {
        // The transition phase lives in bits 8..15 of currentState.
        int phase = currentState >> 8 & 255;
        int[] pixels = null;
        int imageIndex = 1;
        int imgWidth = 0;
        int imgHeight = 0;
        int lift = 0;
        // Phase 8 leaves the frame untouched, with no clear at all.
        if (phase != 8) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (menuId == 68) {
                int rowY = menuTop;
                int selected = cursor & 7;
                for (int item = 0; item < itemCount; ++item) {
                    // Centres the entry as (screenWidth - width) / 2. The second byte selects the
                    // row height from glyphMetrics[1].
                    int left = screenWidth - (optionList[item][0] & 255) >> 1;
                    drawGlyphs(g, optionList[item], left, rowY, 0);
                    if (selected == item) {
                        g.setColor(-25600);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(left - 2, rowY - 4 - glyphMetrics[1][optionList[item][1]], (optionList[item][0] & 255) + 4, glyphMetrics[1][optionList[item][1]] + 6);
                    }

                    rowY += 13;
                }
            } else {
                switch (phase) {
                    case 1:
                    case 3: {
                        imageIndex = 1;
                        imgWidth = bannerImages[1].getWidth();
                        imgHeight = bannerImages[1].getHeight();
                        int pixelCount;
                        pixels = new int[pixelCount = imgWidth * imgHeight];
                        bannerImages[1].getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                        // pixels other than the key colour fade in with animFrame
                        for (int index = 0; index < pixelCount; ++index) {
                            pixels[index] &= 16777215;
                            // The test uses the top nibble of each channel, so any colour whose
                            // masked value is 0xF000F0 counts as the key, not just one exact
                            // value.
                            if ((pixels[index] & 0xf0f0f0) != 15728880) {
                                // Only the low four bits of animFrame survive this shift, so 0..15
                                // gives alpha 0..240 (8 gives 128) and 16 wraps back to fully
                                // transparent. Key-colour pixels keep alpha 0 from the mask above.
                                pixels[index] |= animFrame << 4 << 24;
                            }
                        }
                        break;
                    }
                    case 2: {
                        imageIndex = 1;
                        imgWidth = bannerImages[1].getWidth();
                        imgHeight = bannerImages[1].getHeight();
                        int pixelCount;
                        pixels = new int[pixelCount = imgWidth * imgHeight];
                        bannerImages[1].getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                        for (int index = 0; index < pixelCount; ++index) {
                            pixels[index] &= 16777215;
                            if ((pixels[index] & 0xf0f0f0) != 15728880) {
                                // Lifts each channel by 127, capped at 255, and forces full
                                // opacity. For example 60 becomes 187 and 200 becomes 255.
                                pixels[index] = 0xff000000 | Math.min(255, (pixels[index] >> 16 & 255) + 127) << 16 | Math.min(255, (pixels[index] >> 8 & 255) + 127) << 8 | Math.min(255, (pixels[index] >> 0 & 255) + 127) << 0;
                            }
                        }
                        break;
                    }
                    // Wipe: a line at row animFrame, with banner 0 clipped to the rows above it.
                    case 4:
                        g.setColor(-25600);
                        g.drawLine(0, animFrame, screenWidth, animFrame);
                        g.setClip(0, 0, screenWidth, animFrame - 1);
                        imageIndex = 0;
                        break;
                    // Banner 0 is drawn above the line and banner 3 below it.
                    case 5:
                        g.setColor(-25600);
                        g.drawLine(0, animFrame, screenWidth, animFrame);
                        g.setClip(0, 0, screenWidth, animFrame - 1);
                        imgWidth = bannerImages[0].getWidth();
                        imgHeight = bannerImages[0].getHeight();
                        g.drawImage(bannerImages[0], screenWidth - imgWidth >> 1, screenHeight - imgHeight >> 1, 20);
                        imageIndex = 3;
                        g.setClip(0, animFrame + 1, screenWidth, screenHeight - animFrame - 1);
                        break;
                    case 6:
                        imageIndex = 3;
                        break;
                    case 7: {
                        g.setColor(-8355712);
                        g.fillRect(0, screenHeight - 14, screenWidth, 14);
                        imageIndex = 3;
                        // Raises banner 3 by animFrame pixels.
                        lift = animFrame;
                        imgWidth = backBuffer.getWidth();
                        imgHeight = backBuffer.getHeight();
                        int pixelCount = imgWidth * imgHeight;
                        // pixels is filled only when animFrame is nonzero, and line 247 tests the
                        // same condition before drawing it.
                        if (animFrame != 0) {
                            pixels = new int[pixelCount];
                            backBuffer.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                            for (int index = 0; index < pixelCount; ++index) {
                                if (pixels[index] == -1) {
                                    // White pixels and the two matched colour groups fade in with
                                    // animFrame. Every other pixel is made fully transparent.
                                    pixels[index] = pixels[index] & 16777215 | animFrame << 4 << 24;
                                } else if (pixels[index] != -4210753 && (pixels[index] & 0xf0b0b0b0) != -256855888) {
                                    pixels[index] &= 16777215;
                                } else {
                                    pixels[index] = pixels[index] & 16777215 | animFrame << 4 << 24;
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                        return;
                    default:
                        break;
                }

                // Phases 1 to 3 draw only the processed banner. Phase 7 goes on to draw banner 3
                // raised by lift with the faded layer over it.
                if (pixels != null && phase != 7) {
                    g.drawRGB(pixels, 0, imgWidth, screenWidth - imgWidth >> 1, screenHeight - imgHeight >> 1, imgWidth, imgHeight, true);
                    return;
                }

                int width = bannerImages[imageIndex].getWidth();
                int height = bannerImages[imageIndex].getHeight();
                g.drawImage(bannerImages[imageIndex], screenWidth - width >> 1, (screenHeight - height >> 1) - lift, 20);
                if (pixels != null && animFrame != 0) {
                    g.drawRGB(pixels, 0, width, screenWidth - width >> 1, screenHeight - height >> 1, width, height, true);
                }
            }
        }
    }

    private void paintMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (menuId) {
            case 0:
            case 2:
            case 5:
            case 8:
            case 64:
                g.drawImage(hudImages[0], 0, 0, 20);
                drawTable(g, codeTable[menuId], 117, menuTop, 0, (byte) 4, true, 0);
                if (headerWord != 6) {
                    g.setClip(76, scrollY - 8, 97, 11);
                    g.drawImage(hudImages[1], 26, scrollY - 8, 20);
                    drawGlyphs(g, codeTable[1][headerWord], 74 + (97 - codeTable[1][headerWord][0] >> 1), scrollY, 0);
                }
                if (menuId == 64) {
                    for (int item = 0; item < itemCount; item++) {
                        // Each item's 34x34 clip selects frame item of the icon strip, on the row
                        // given by elapsedTimes[item].
                        g.setClip(135, rowPositions[elapsedTimes[item]] - 20, 34, 34);
                        g.drawImage(hudIcons[3], 135 - 34 * item, rowPositions[elapsedTimes[item]] - 20, 20);
                        drawGlyphs(g, optionList[elapsedTimes[item]], 72 - optionList[elapsedTimes[item]][0], rowPositions[elapsedTimes[item]], 0);
                    }
                }
                g.setColor(-8355712);
                g.setClip(0, screenHeight - 14, screenWidth, 14);
                g.fillRect(0, screenHeight - 14, screenWidth, 14);
                drawSoftKeyLabels(g);
                return;
            case 1:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            default:
                return;
            case 3:
            case 4:
            case 7:
            case 9:
            case 10:
            case 28:
            case 29:
            case 30:
            case 31:
            case 65:
            case 66:
            case 67:
                g.drawImage(backBuffer, 0, 0, 20);
                paintList(g, 0, 8);
                return;
            // These labels fall out of the switch into the 3D preview path below.
            case 22:
            case 26:
            case 27:
        }
        g.drawImage(hudImages[0], 0, 0, 20);
        try {
            this.graphics3D.bindTarget(g, true, 0);
            this.graphics3D.setViewport(78, scrollY, 91, 50);
            this.graphics3D.render(world);
        } catch (Exception ex) {
        } finally {
            this.graphics3D.releaseTarget();
        }
        drawTable(g, codeTable[menuId], 117, menuTop, 0, (byte) 4, true, 0);
        if (headerWord != 6) {
            g.setClip(76, scrollY - 8, 97, 11);
            g.drawImage(hudImages[1], 26, scrollY - 8, 20);
            drawGlyphs(g, codeTable[1][headerWord], 74 + (97 - codeTable[1][headerWord][0] >> 1), scrollY, 0);
        }
        if ((menuId == 22) || (menuId == 27)) {
            if (itemCount > 0) {
                paintCarStats(g, carStats[shownCar]);
                if (menuId == 27) {
                    drawGlyphs(g, codeTable[1][11], 4, screenHeight - 14 - 8 - 2, 0);
                    // The same halved field 9 is subtracted from the price in paintGarageView when
                    // menuId is 20. Here shownCar serves as the slot index.
                    drawNumber(g, (carTemplates[shownCar][9] & 0xFFFF) >> 1, 72, screenHeight - 14 - 8 - 2, (byte) 4, 0);
                }
            }
        } else {
            paintCarStats(g, carStats[currentSlot]);
        }
        drawGlyphs(g, codeTable[1][10], 4, screenHeight - 14 - 2, 0);
        drawNumber(g, coins, 72, screenHeight - 14 - 2, (byte) 4, 0);
        g.setColor(-8355712);
        g.setClip(0, screenHeight - 14, screenWidth, 14);
        g.fillRect(0, screenHeight - 14, screenWidth, 14);
        drawSoftKeyLabels(g);
    }

    /**
     * With optionList present, labels are drawn at x 67 and values at x 76. Without it, the text is
     * centred on screenWidth >> 1.
     */
    private void paintList(Graphics g, int rowOffset, int textSpacing) {
        g.setColor(-8355712);
        g.fillRect(0, menuTop, screenWidth, contentHeight);

        if (optionList != null) {
            g.setColor(-25600);
            // rowGap acts as the row pitch here (it is also passed as drawTable spacing
            // below), so the bar sits cursor rows down.
            g.fillRect(0, menuTop + rowOffset + 5 + rowGap * cursor, 69, 10);
            if (menuId == 7) {
                int markerX = 76;

                // advance over the glyphs before the active one, skipping entry 0
                for (int index = 1; index < editPosition; ++index) {
                    // x accumulates the width of each preceding glyph plus the gap in
                    // glyphMetrics[2][0], starting from the same x of 76 as the text drawn below.
                    // For example, widths 5 and 6 with a gap of 1 put editPosition 3 at 76 + 6 + 7
                    // = 89.
                    markerX += glyphMetrics[0][codeTable[menuId][1][index] & 255] + glyphMetrics[2][0];
                }

                g.fillRect(markerX - 1, menuTop + 8 + 8 - 1, glyphMetrics[0][codeTable[menuId][1][editPosition] & 255] + 2, 8);
            }
            drawTable(g, optionList, 67, menuTop + rowOffset + 5 + 8, rowGap, (byte) 4, true, 0);
            drawTable(g, codeTable[menuId], 76, menuTop + 8 + 6, textSpacing, (byte) 1, true, 0);
        } else {
            drawTable(g, codeTable[menuId], screenWidth >> 1, menuTop + 8 + 6, textSpacing, (byte) 2, true, 0);
        }
    }

    /**
     * setCamera is needed because immediate-mode render(Node, Transform) uses the camera set here,
     * not the World's active camera. It must follow render(World).
     */
    private void renderOpponents() {
        camera.getCompositeTransform(cameraTransform);
        graphics3D.setCamera(camera, cameraTransform);

        for (int kart = 0; kart < opponentCount; ++kart) {
            // Karts can share one sceneGroups entry through kartParams[kart][0]. The pose and the
            // part visibility below are therefore set again for each kart just before its own
            // render.
            applyPose(kartParams[kart][0], 0, 0, 0, 0, 0);

            // The last child of the kart group is taken to be the group of switchable parts.
            int lastIndex = sceneGroups[kartParams[kart][0]].getChildCount() - 1;
            Group parts = (Group) sceneGroups[kartParams[kart][0]].getChild(lastIndex);
            int partCount = parts.getChildCount();
            for (int index = 0; index < partCount; ++index) {
                Node part = parts.getChild(index);
                // parts tagged 87 and 90 are switched by the opponent's state flags
                if (part.getUserID() == 87) {
                    if (opponentData[kart][1] == 0) {
                        part.setRenderingEnable(false);
                    } else {
                        part.setRenderingEnable(true);
                    }
                } else if (part.getUserID() == 90) {
                    if (opponentData[kart][0] == 0) {
                        part.setRenderingEnable(false);
                    } else {
                        part.setRenderingEnable(true);
                    }
                }
            }

            this.graphics3D.render(sceneGroups[kartParams[kart][0]], racerTransforms[kart]);
        }

    }

    /**
     * Draws a 40x40 inset with backCamera. Texture and light changes made to shared appearances
     * here are undone at the end.
     */
    private void renderPreview(boolean withMarker, int offsetY) {
        Transform markerTransform = null;
        Mesh mesh = null;
        Appearance frontAppearance = null;
        Appearance rearAppearance = null;

        this.graphics3D.setViewport(5, 5 + offsetY, 40, 40);
        backCamera.getCompositeTransform(cameraTransform);
        this.graphics3D.setCamera(backCamera, cameraTransform);
        Group model = (Group) sceneRoot.getChild(0);
        mesh = (Mesh) model.getChild(0);
        (frontAppearance = mesh.getAppearance(0)).setTexture(0, null);
        mesh = (Mesh) model.getChild(model.getChildCount() - 1);
        (rearAppearance = mesh.getAppearance(0)).setTexture(0, null);
        ambientLight.setIntensity(1.0F);
        this.graphics3D.clear(null);
        this.graphics3D.render(model, null);
        if (withMarker) {
            markerTransform = new Transform();
            markerTransform.postTranslate(0.0F, 2.0F, 0.0F);

            this.graphics3D.render(gateGroup, markerTransform);
        }

        // Restored only when both renders return normally. A throw skips straight to the caller's
        // catch and leaves the textures off and the intensity at 1.
        frontAppearance.setTexture(0, sharedTexture);
        rearAppearance.setTexture(0, sharedTexture);
        ambientLight.setIntensity(3.0F);
    }

    /**
     * Renders the world, the opponents and the marked preview into the band between 10 pixels at
     * the top and 18 at the bottom. HUD, radar and overlays are drawn afterwards.
     */
    private void paintRace(Graphics g) {
        g.setClip(0, 10, screenWidth, screenHeight - 28);

        try {
            this.graphics3D.setViewport(0, 10, screenWidth, screenHeight - 28);
            this.graphics3D.bindTarget(g, true, 0);
            this.graphics3D.render(world);
            this.renderOpponents();
            this.renderPreview(true, 10);
        } catch (Exception ex) {
        } finally {
            this.graphics3D.releaseTarget();
        }

        this.drawHud(g, true, 28);
        this.drawRadar(g, false, 10);
        // menuId 34 and above paint a countdown, a glyph string, results or a paused list over
        // the scene.
        if (menuId >= 34) {
            g.setClip(0, 0, screenWidth, screenHeight);

            if (menuId == 37) {
                drawGlyphs(g, new byte[]{0, 49, 57, 71}, screenWidth >> 1, screenHeight >> 1, 0);
                return;
            } else if (menuId < 37) {
                // Counts down as menuId advances: 34 shows 3, 35 shows 2, 36 shows 1.
                drawNumber(g, 3 - menuId + 34, screenWidth >> 1, screenHeight >> 1, (byte) 4, 0);
                return;
            } else if (menuId == 38) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int pixelCount;
                int[] overlay = new int[pixelCount = screenWidth * screenHeight];

                // The translucent full-screen layer is allocated again on every paint, at one int
                // per pixel.
                for (int index = 0; index < pixelCount; ++index) {
                    overlay[index] = -1996488705;
                }

                g.drawRGB(overlay, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                this.paintList(g, 37 * (opponentCount + 1), -1);

                // places holds 1-based finishing places and has three entries, so this relies
                // on opponentCount + 1 being at most 3.
                for (int place = 0; place < opponentCount + 1; ++place) {
                    for (int racer = 0; racer < opponentCount + 1; ++racer) {
                        if (places[racer] == place + 1) {
                            g.setClip(5, menuTop + 3 + 37 * place, 34, 34);
                            // hudIcons[3] is a strip of 34-pixel frames. The 34x34 clip together
                            // with the negative x offset shows frame elapsedTimes[racer].
                            g.drawImage(hudIcons[3], 5 - elapsedTimes[racer] * 34, menuTop + 3 + 37 * place, 20);
                        }
                    }
                }
                return;
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                int pixelCount;
                int[] overlay = new int[pixelCount = screenWidth * screenHeight];

                for (int index = 0; index < pixelCount; ++index) {
                    overlay[index] = -1996488705;
                }

                g.drawRGB(overlay, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                paintList(g, 0, 8);
                return;
            }
        }
    }

    private void paintHub(Graphics g) {
        g.setClip(0, 10, screenWidth, screenHeight - 28);

        try {
            this.graphics3D.setViewport(0, 10, screenWidth, screenHeight - 28);
            this.graphics3D.bindTarget(g, true, 0);
            this.graphics3D.render(world);
            this.renderPreview(false, 10);
        } catch (Exception ex) {
        } finally {
            this.graphics3D.releaseTarget();
        }

        this.drawHud(g, false, 28);
        this.drawRadar(g, true, 10);
        // menuId -1 means no overlay.
        if (menuId != -1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int pixelCount;
            int[] overlay = new int[pixelCount = screenWidth * screenHeight];

            for (int index = 0; index < pixelCount; ++index) {
                overlay[index] = -1996488705;
            }

            g.drawRGB(overlay, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
            if (menuId == 32 || menuId == 52 || menuId == 53 || menuId == 54 || menuId == 55 || menuId == 56 || menuId == 57 || menuId == 62 || menuId == 63 || menuId == 58 || menuId == 59 || menuId == 60 || menuId == 61) {
                paintList(g, 37, 8);
                g.setClip(5, menuTop + 5, 34, 34);
                // List starts 37 pixels lower to make room for this 34x34 icon, which is frame
                // selectedSlot + 1 of the strip.
                g.drawImage(hudIcons[3], 5 - (selectedSlot + 1) * 34, menuTop + 5, 20);
                return;
            }
            paintList(g, 0, 8);
        }
    }

	private static void drawBlip(Graphics graphics, int dx, int dy, int color) {
		int abs = Math.abs(dx);
		int abs1 = Math.abs(dy);
		int px = 0;
		int py = 0;
		int limit = 232161;

		if(abs != 0 || abs1 != 0) {
			if(abs > abs1) {
				int size;
				if (abs >= limit) {
					size = 22;
				} else {
					// The distance along the dominant axis scales linearly to at most 22 pixels
					// from the centre. For abs = 116080 the size is 22*116080/232161 = 10.
					size = 22 * abs / limit;
				}

				if(dx > 0) {
					px = 24 - size;
				} else {
					px = 22 + size;
				}

				if(dy > 0) {
					// The minor axis keeps the ratio of the two offsets, so the blip lies on the
					// offset's bearing.
					py = 22 - (size * abs1 / abs + 2);
				} else {
					py = 22 + size * abs1 / abs;
				}
			} else {
				int size;
				if(abs1 >= limit) {
					size = 22;
				} else {
					size = 22 * abs1 / limit;
				}

				if(dy > 0) {
					py = 24 - size;
				} else {
					py = 22 + size;
				}

				if(dx > 0) {
					px = 22 - (size * abs / abs1 + 2);
				} else {
					px = 22 + size * abs / abs1;
				}
			}

			// Clamped to 2..44 so the 3x3 blip stays inside the frame drawn from 2 to 46.
			int clampedY = Math.max(Math.min(py, 44), 2);
			int clampedX = Math.max(Math.min(px, 44), 2);
			graphics.setColor(color);
			graphics.fillRect(clampedX, clampedY, 3, 3);
		}
	}

	private void drawRadar(Graphics graphics, boolean showMarkers, int top) {
		graphics.translate(0, top);
		graphics.setClip(0, 0, 48, 48);
		graphics.setColor(9208708);
		graphics.drawRect(4, 4, 40, 40);
		graphics.setColor(14210257);
		graphics.drawRect(3, 3, 42, 42);
		graphics.drawRect(2, 2, 44, 44);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16711680);
		graphics.setColor(-65281);
		graphics.fillRect(24, 24, 3, 3);
		// rotation in 16.16 fixed point
		long cos = (long)(Math.cos(Math.toRadians((double)(-bodyYaw / 4096.0F * 360.0F))) * 65536.0D);
		long sin = (long)(Math.sin(Math.toRadians((double)(-bodyYaw / 4096.0F * 360.0F))) * 65536.0D);
		int px = carShapes[1][8];
		int py = carShapes[1][9];
		if (showMarkers) {
			if (markerPositions == null) {
				graphics.translate(0, -top);
				return;
			}

			int[] colors = new int[]{16776960, 65280, 16711680, 16777215, 16777215, 16777215};
			for (int k = 0; k < markerPositions.length; k++) {
				// Only the last three enemies are gated by markerActive, and every enemy except
				// the last is shown only during battle. colors has six entries, so enemies may
				// hold at most six.
				if ((k < markerPositions.length - 3 || markerActive[k - markerPositions.length + 3]) 
					&& (k == markerPositions.length - 1 || showAllMarkers)) {
					drawBlip(graphics,
					 (int)-((markerPositions[k][0] - carShapes[1][8]) * cos - (-markerPositions[k][1] + carShapes[1][9]) * sin >> 16),
						(int)((markerPositions[k][0] - carShapes[1][8]) * sin + (-markerPositions[k][1] + carShapes[1][9]) * cos >> 16), 
						colors[k]);
				}
			}
		} else {
			for (int k = 0; k < opponentCount; k++) {
				drawBlip(graphics, 
					(int)-((carShapes[k + 2][8] - px) * cos - (-carShapes[k + 2][9] + py) * sin >> 16),
					(int)((carShapes[k + 2][8] - px) * sin + (-carShapes[k + 2][9] + py) * cos >> 16), -65536);
			}
		}

		graphics.translate(0, -top);
	}

	private void drawHud(Graphics graphics, boolean full, int barH) {
		if (full) {
			graphics.setClip(0, 0, screenWidth, 10);
			graphics.drawImage(hudIcons[4], 0, 0, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(hudIcons[0], screenWidth - hudIcons[0].getWidth(), 3, 20);
			drawNumber(graphics, places[0], screenWidth - 24, 14, (byte)4, 1);
			drawNumber(graphics, Math.min(lapsDone + 1, totalLaps), screenWidth - 11, 29, (byte)4, 1);
			drawNumber(graphics, opponentCount + 1, screenWidth - 17, 14, (byte)4, 0);
			drawNumber(graphics, totalLaps, screenWidth - 4, 29, (byte)4, 0);
			// Time digits are drawn right to left at the listed x positions. Position 3 is base 6
			// and the rest are base 10, so 12345 gives 5,4,3,0,2,0.
			int digits = elapsedTimes[0] / 10;
			int[] widths = (int[])parseNumbers("108,103,96,91,84,79", 1, ',');

			for(int d = 0; d < widths.length; d++) {
				if (d == 3) {
					drawNumber(graphics, digits % 6, widths[d], 8, (byte)1, 0);
					digits /= 6;
				} else {
					drawNumber(graphics, digits % 10, widths[d], 8, (byte)1, 0);
					digits /= 10;
				}
			}
		} else {
			graphics.setClip(0, 0, screenWidth, 10);
			graphics.drawImage(hudIcons[4], 0, -10, 20);
		}

		graphics.setClip(0, screenHeight - barH, screenWidth, barH);
		graphics.drawImage(hudIcons[4], 0, screenHeight - barH - 20 - 1, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int barX = screenWidth - 8;
		int barBottom = screenHeight - 55;
		// The bar is value [4] over maximum [8], scaled to 28 pixels and grown upward, so 50 of
		// 100 gives 14. A zero maximum draws nothing instead of dividing by zero.
		int barLen = (int)(carStats[currentSlot][8] > 0 ? carStats[currentSlot][4]
			* 28 / (int)carStats[currentSlot][8] : 0);
		int barTop = barBottom + (28 - barLen);
		graphics.setColor(-25600);
		graphics.fillRect(barX, barTop, 3, barLen);
		graphics.drawImage(hudIcons[1], screenWidth - hudIcons[1].getWidth(), screenHeight - hudIcons[1].getHeight() - 3, 20);
		drawNumber(graphics, Math.abs(speed), screenWidth - 8, screenHeight - 5, (byte)4, 1);
		if (speed == 0) {
			drawGlyphs(graphics, new byte[]{0, 56}, screenWidth - 32, screenHeight - 3, 0);
		} else if (speed < 0) {
			drawGlyphs(graphics, new byte[]{0, 60}, screenWidth - 32, screenHeight - 3, 0);
		} else {
			int power;
			// Positive speed maps to levels 1 to 5 at thresholds 20, 60, 100 and 150.
			if (speed < 20) {
				power = 1;
			} else if (speed < 60) {
				power = 2;
			} else if (speed < 100) {
				power = 3;
			} else if (speed < 150) {
				power = 4;
			} else {
				power = 5;
			}

			drawNumber(graphics, power, screenWidth - 32 + 4, screenHeight - 3, (byte)4, 0);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (!full && hintShown >= 3 && (hintShown & 1) == 1 && hudImages != null) {
			long time = System.currentTimeMillis();
			// Blinks, shown for 500 ms and hidden for the next 500 ms.
			if ((time / 500L & 1L) == 0L) {
				graphics.setClip(3, screenHeight - 3 - 11, 15, 11);
				graphics.drawImage(hudImages[1], -144, screenHeight - 3 - 11, 20);
			}
		}
	}

	private static byte[] toDigitBytes(int value) {
		int len = 0;
		byte[] bytes;
		(bytes = new byte[2])[1] = (byte)1;

		while (value > 0) {
			// Grows by one byte once index 1 is taken, copying the existing digits one place
			// right.
			if (len + 1 >= bytes.length) {
				byte[] grown = new byte[bytes.length + 1];
				System.arraycopy(bytes, 1, grown, 2, bytes.length - 1);
				bytes = grown;
			}

			// Each new digit goes into index 1 after the older digits shift right, so the result
			// reads most significant digit first. Codes are digit plus one because drawGlyphs
			// skips code 0, so 123 gives codes 2,3,4. Zero or a negative value gives the single
			// code 1. Index 0 is not a digit; drawNumber stores the width there.
			bytes[1] = (byte)(value % 10 + 1);
			value /= 10;
			len++;
		}

		decodeArray(bytes, 1);
		return bytes;
	}

	private void drawNumber(Graphics graphics, int value, int x, int y, byte align, int spacing) {
		int startX = 0;
		int total = 0;
		byte[][] metrics = new byte[][]{{0, 5, 2, 5, 5, 6, 5, 5, 5, 5, 5}, {1, 41, 44, 0, 5, 10, 16, 21, 26, 31, 36}};
		byte[] digits = toDigitBytes(value);
		if (spacing != 0) {
			for (int k = digits.length - 1; k > 0; k--) {
				// The width is each glyph's width plus a one-pixel gap, minus the trailing gap.
				// For 12 (codes 2 and 3) it is (2+1)+(5+1)-1 = 8.
				total += metrics[0][digits[k]] + metrics[1][0];
			}

			digits[0] = (byte)(total - metrics[1][0]);
		}

		switch(align) {
		case 1:
			startX = x;
			break;
		case 2:
			startX = x - (digits[0] >> 1);
			break;
		case 4:
			startX = x - digits[0];
		}

		if (spacing == 0) {
			drawGlyphs(graphics, digits, startX, y, 0);
		} else {
			for (int k = 1; k < digits.length; k++) {
				graphics.setClip(startX, y - 9, metrics[0][digits[k]], 9);
				graphics.drawImage(hudIcons[2], startX - metrics[1][digits[k]], y - 9, 20);
				startX += metrics[0][digits[k]] + spacing;
			}
		}
	}

	private static void drawGlyphs(Graphics graphics, byte[] text, int x, int y, int fontIndex) {

		for (int k = 1; k < text.length; k++) {
			// text[0] is never drawn, and code 0 advances the pen without drawing. Row 2 of
			// glyphMetrics is read unsigned so sheet x positions above 127 work.
			int code = text[k] & 255;
			int advance = glyphMetrics[0][code];
			int kern = 0;
			if (code > 0) {
				// a code listed in stackedCodes is drawn stacked above the following glyph
				for (int j = 0; j < stackedCodes.length; j++) {
					if (stackedCodes[j] == code) {
						int first = code;
						// The stacked code consumes the next byte, so such a code must not be the
						// last one in text. Both glyphs are centred on the wider of the two
						// widths.
						code = text[++k] & 255;
						advance = Math.max(glyphMetrics[0][code], advance);
						int drawX = x + (advance - glyphMetrics[0][first] + 1 >> 1);
						int drawY = y - glyphMetrics[1][first] + glyphMetrics[4][first]
							- glyphMetrics[1][code] + glyphMetrics[4][code];
						graphics.setClip(drawX, drawY, glyphMetrics[0][first], glyphMetrics[1][first]);
						graphics.drawImage(fontImages[fontIndex], drawX
							- (glyphMetrics[2][first] & 255), drawY - glyphMetrics[3][first], 20);
						kern = advance - glyphMetrics[0][code] + 1 >> 1;
						break;
					}
				}

				graphics.setClip(x + kern, y - glyphMetrics[1][code] + glyphMetrics[4][code], glyphMetrics[0][code], glyphMetrics[1][code]);
				graphics.drawImage(fontImages[fontIndex], x - (glyphMetrics[2][code] & 255)
					+ kern, y - glyphMetrics[3][code] - glyphMetrics[1][code] + glyphMetrics[4][code], 20);
			}

			x += advance + glyphMetrics[2][0];
		}
	}

	private void drawTable(Graphics graphics, byte[][] rows, int x, int y, int rowH, byte align, boolean parity, int mask) {
		int startX = 0;

		for (int r = 0; r < rows.length; r++) {
			// Each row consumes one mask bit. With parity true a row is shown when its bit is
			// clear, otherwise when its bit is set.
			if ((mask & 1) == 0 == parity) {
				switch(align) {
				case 1:
					startX = x;
					break;
				case 2:
					startX = x - ((rows[r][0] & 255) >> 1);
					break;
				case 4:
					startX = x - (rows[r][0] & 255);
				}

				// When rowH is 0, rows sit at rowPositions and get a background. The cursor bar is
				// drawn on row cursor & 7 unless state bit 32 is set.
				if (rowH == 0) {
					graphics.setClip(74, rowPositions[r] - 8, 50, 10);
					if ((currentState & 32) != 32 && r == (cursor & 7)) {
						graphics.setColor(-25600);
						graphics.fillRect(121, rowPositions[r] - 8, 3, 9);
					}

					graphics.drawImage(hudImages[1], 74, rowPositions[r] - 8, 20);
				}

				drawGlyphs(graphics, rows[r], startX, rowH > 0 ? y : rowPositions[r], 0);
			}

			mask >>= 1;
			y += rowH;
		}
	}

	private void drawSoftKeyLabels(Graphics graphics) {
		if (leftSoftWord != -1) {
			drawGlyphs(graphics, codeTable[1][leftSoftWord], 5, screenHeight - 5, 0);
		}

		if (rightSoftWord != -1) {
			drawGlyphs(graphics, codeTable[1][rightSoftWord], screenWidth - 5 - codeTable[1][rightSoftWord][0], screenHeight - 5, 0);
		}
	}

	public final void keyPressed(int keyCode) {
		if (!running) {
			return;
		}

		// Keys are not queued while state bit 32 is set.
		if ((currentState & 32) != 32) {
			pressedKeys.push(new Integer(keyCode));
		}
	}

	public final void keyReleased(int keyCode) {
		if (!running) {
			return;
		}

		if ((currentState & 32) != 32) {
			releasedKeys.push(new Integer(keyCode));
		}
	}

	public final void keyRepeated(int keyCode) {
		// Auto-repeat is queued like a fresh press.
		this.keyPressed(keyCode);
	}

	private static void setKeyState(int key, boolean down) {
		int bit = -1;
		// digit keys occupy bits from 9 upward
		int digitBit = 9 + key - KEY_NUM0;
		switch(key) {
		case -7:
			bit = 6;
			break;
		case -6:
			bit = 5;
			break;
		case -5:
		case KEY_NUM5:
			bit = 4;
			break;
		case -4:
		case KEY_NUM6:
			bit = 2;
			break;
		case -3:
		case KEY_NUM4:
			bit = 3;
			break;
		case -2:
		case KEY_NUM8:
			bit = 1;
			break;
		case -1:
		case KEY_NUM2:
			bit = 0;
			break;
		case KEY_POUND:
			bit = 8;
			break;
		case KEY_STAR:
			bit = 7;
		}

		if (bit != -1) {
			if (down) {
				keyState |= 1 << bit;
			} else {
				keyState &= ~(1 << bit);
			}
		}

		if (digitBit >= 9 && digitBit <= 18) {
			if (down) {
				keyState |= 1 << digitBit;
			} else {
				keyState &= ~(1 << digitBit);
			}
		}
	}
	
	/**
	 * Returns false instead of throwing when the store cannot be opened.
	 */
	private static final boolean openRecordStore(boolean write) {
		boolean opened;
		try {
			recordStore = RecordStore.openRecordStore(gameName, write);
			opened = true;
		} catch (Exception ex) {
			opened = false;
		}

		return opened;
	}

	private static final void closeRecordStore() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
			//not open record store
		} catch (Exception ex) {
		}
	}

	private static final void deleteRecordStore() {
		// Deletion fails on an open store, so each failure closes it and tries again.
		while(true) {
			try {
				RecordStore.deleteRecordStore(gameName);
				return;
			} catch (Exception ex) {
				closeRecordStore();
			}
		}
	}

	private static final boolean readRecord(DataInputStream stream, int slot) throws IOException {
		byte len;
		// A length byte of -1 marks an empty slot and returns true. The length is a signed byte,
		// so records longer than 127 bytes cannot round-trip.
		if ((len = stream.readByte()) != (byte)-1) {
			codeTable[5][slot] = new byte[len];

			for (int j = 0; j < len; j++) {
				codeTable[5][slot][j] = stream.readByte();
			}

			return false;
		} else {
			return true;
		}
	}

	private static final void writeRecord(DataOutputStream stream, int slot) throws IOException {
		stream.writeByte(codeTable[5][slot].length);

		for (int j = 0; j < codeTable[5][slot].length; j++) {
			stream.writeByte(codeTable[5][slot][j]);
		}
	}

	private final void startNewGame(int slot) {
		codeTable[5][saveSlot] = appendSegment(nameStem, nameStem.length, new byte[]{0, (byte)(slot + 2)});
		decodeArray(codeTable[5][slot], 1);

		for (int i = 0; i < 20; i++) {
			raceRows[i][0] = -1;
		}

		// Tiles 9 and 19 get -3, and the other 18 get -1.
		raceRows[9][0] = -3;
		raceRows[19][0] = -3;
		hintShown = 0;
		initCarTables();
		selectCar((short)0, false, false);
		resetMotion(-2);

		for (int i = 0; i < 5; i++) {
			carTemplates[i][9] = carTemplates[i][7];
		}

		upgradeFlags = new byte[5][11][3];

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 11; j++) {
				// Column 9 keeps 0 in both flag bytes, and every other cell starts at -1.
				if (j != 9) {
					upgradeFlags[i][j][1] = -1;
					upgradeFlags[i][j][2] = -1;
				}
			}
		}

		saveRecord(saveSlot, 4);
	}

	private final void saveState(DataOutputStream stream) throws IOException {
		writeRecord(stream, saveSlot);

		for (int i = 0; i < 20; i++) {
			stream.writeShort(raceRows[i][0]);
		}

		stream.writeByte((byte)hintShown);

		for (int i = 0; i < 5; i++) {
			// Rows that are null, or whose forSale entry points to themselves, are written as
			// a single -1 short instead of ten shorts.
			if (carStats[i] != null && forSale[i] != (short)i) {
				for (int j = 0; j < 10; j++) {
					stream.writeShort(carStats[i][j]);
				}
			} else {
				stream.writeShort(-1);
			}
		}

		stream.writeInt(coins);

		for (int i = 0; i < 4; i++) {
			stream.writeShort(standingPoints[i]);
		}

		stream.writeByte((byte)currentSlot);
		if (carShapes[1] != null) {
			stream.writeInt(carShapes[1][8]);
			stream.writeInt(carShapes[1][9]);
		} else {
			stream.writeInt(0);
			stream.writeInt(0);
		}

		stream.writeInt(bodyYaw);
		stream.writeInt(heading);

		for (int i = 0; i < 5; i++) {
			stream.writeShort(carTemplates[i][9]);
		}

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 11; j++) {
				stream.writeByte(upgradeFlags[i][j][0]);
				stream.writeByte(upgradeFlags[i][j][1]);
				stream.writeByte(upgradeFlags[i][j][2]);
			}
		}
	}

	/**
	 * Reads fields in exactly the order saveState writes them, so a change to one must be mirrored
	 * in the other. Returns false, reading nothing more, when the slot's record is empty.
	 */
	private final boolean loadState(DataInputStream stream, int slot) throws IOException {
		if (readRecord(stream, slot)) {
			return false;
		} else {
			for (int i = 0; i < 20; i++) {
				raceRows[i][0] = stream.readShort();
			}

			hintShown = stream.readByte();
			initCarTables();

			for (int i = 0; i < 5; i++) {
				short readShort;
				// A first short of -1 marks a skipped row, so a saved stats row must never start
				// with -1.
				if ((readShort = stream.readShort()) != (short)-1) {
					selectCar((short)((byte)i), false, false);
					carStats[i][0] = readShort;

					for (int j = 1; j < 10; j++) {
						carStats[i][j] = stream.readShort();
					}
				}
			}

			coins = stream.readInt();

			for (int i = 0; i < 4; i++) {
				standingPoints[i] = stream.readShort();
			}

			currentSlot = stream.readByte();
			resetMotion(-2);
			carShapes[1][8] = stream.readInt();
			carShapes[1][9] = stream.readInt();
			bodyYaw = stream.readInt();
			heading = stream.readInt();

			for (int i = 0; i < 5; i++) {
				carTemplates[i][9] = stream.readShort();
			}

			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 11; j++) {
					upgradeFlags[i][j][0] = stream.readByte();
					upgradeFlags[i][j][1] = stream.readByte();
					upgradeFlags[i][j][2] = stream.readByte();
				}
			}

			return true;
		}
	}

	private static Object parseNumbers(String text, int mode, char separator) {
		float[] floats = null;
		int[] ints = null;
		int length = text.length();
		int count = 1;
		int pos = 0;
		char[] chars = new char[length];
		text.getChars(0, length, chars, 0);

		// count is the number of separators plus one, so a trailing separator adds a trailing 0.
		for (int k = 0; k < length; k++) {
			if (chars[k] == separator) {
				count++;
			}
		}

		if (mode == 0) {
			floats = new float[count];
		} else {
			ints = new int[count];
		}

		for (int k = 0; k < count; k++) {
			int start = pos;
			if ((pos = text.indexOf(separator, start)) == -1) {
				pos = length;
			}

			// An unparseable or empty token leaves 0 in its slot, so "1,,3" gives {1,0,3}. In mode
			// 0, tokens containing a dot are parsed as float.
			try {
				String token = new String(chars, start, pos - start);
				if (mode == 0) {
					if (token.indexOf('.') != -1) {
						floats[k] = Float.parseFloat(token);
					} else {
						floats[k] = Integer.parseInt(token);
					}
				} else {
					ints[k] = Integer.parseInt(token);
				}
			} catch (Exception ex) {
				//cannot parse to number
			}

			pos++;
		}

		if (mode == 0) {
			return floats;
		} else {
			return ints;
		}
	}
}
