import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class SceneCanvas extends GameCanvas implements Runnable {
    private static DMNRMIDlet  midlet;

    private static Stack gotoStack = new Stack();

    private static Stack lastDirtyStack = new Stack();
    public Thread thread = null;
    public Object graphics3D = null;
    private static int[] facesCountInt;
    private static int[] auxIndices;
    public static int currentState;
    public static int lastMode;
    public static short screenWidth;
    public static short screenHeight;
    public static DataInputStream resourceStream;
    public static int selectedIndex = -1;
    public static int hitIndex = -1;
    public static int bannerHeight;
    public static int contentHeight;
    public static int pickedIndex;
    public static int scrollY;
    public static int carY;
    public static int carSpeed;
    public static int activeCount;
    public static int XpModifier;
    public static int selectedSlot;
    public static short[][] carStats;
    public static short[] boneParents;
    public static int currentSlot;
    public static int cameraYaw;
    public static int coins;
    private static int opponentCount = 0;
    private static String[] labels;
    private static Object world = null;
    private static Object camera = null;
    private static Object backCamera = null;
    private static Object cacheD = null;
    private static Object ambientLight = null;
    private static Object[] sceneGroups = null;
    private static Object cacheF = null;
    private static Object[] textures = null;
    private static Object backgroundImage = null;
    private static Object cacheH = null;
    private static Object cacheI = null;
    private static Object cacheJ = null;
    private static Object cacheK = null;
    private static Object[] cacheArr3 = null;
    private static int[][] animationTable = (int[][]) null;
    private static int[][] matrixD = (int[][]) null;
    private int driftLevel = 0;
    private int camX = 0;
    private int camY = 0;
    private int bounceOffset = 0;
    private int desiredHeading = 0;
    private int cameraHeight = -96;
    private int offsetX = 0;
    private int acceleration = 0;
    private int bankAngle = 0;
    private int extraScore = 0;
    private boolean finished = true;
    public static boolean actionPending = false;
    private static int cameraY = 0;
    private static int[][] keyFrames;
    private static int[][] driverTable;
    private static short[][] levelConfigs;
    private static byte[][][] cellFlags;
    private static short[][] costTable;
    private static short[] hudBytes = null;
    private static int baseX = 0;
    private static int fadeCount = 0;
    private static boolean battleActive = false;
    private static boolean[] enabledFlags = new boolean[3];
    private static int hintShown = 0;
    private static int[][] enemies = (int[][]) null;
    private static Image backBuffer;
    private static Graphics offscreenGraphics;
    private static Image[] bannerImages;
    private static Image[] hudImages;
    private static Image[] iconImages;
    private static Image[] fontImages;
    private static byte[][] glyphMetrics;
    private static byte[] configData;
    private static byte[][][] codeTable;
    private static byte[][] blobData;

    private static void loadSkinData(int index, boolean all) {
        short[][][] skinData = new short[5][][];
        readArray("/r.s", (byte) 0, (byte) 0, skinData, (short) 0);
        cameraY = skinData[0].length;
        matrixD = new int[cameraY][];
        int i = 0;
        while (i < cameraY) {
            // Unless all is set, only the requested row is filled and every other row stays null.
            if (i == index || all) {
                // Rows hold two shorts per int, so each row must have even length or the j + 1
                // read runs past its end.
                matrixD[i] = new int[skinData[0][i].length >> 1];
                int j = 0;
                while (j < skinData[0][i].length) {
                    // Each value is two shorts, low half first, read as IEEE float bits and scaled
                    // to 4096ths; shorts 0x0000, 0x3F80 give 1.0f, stored as 4096.
                    matrixD[i][j >> 1] = (int) (Float.intBitsToFloat((skinData[0][i][j + 1] & 65535) << 16 | skinData[0][i][j] & 65535) * 4096.0F);
                    j += 2;
                }
            }
            i++;
        }
        keyFrames = new int[skinData[3].length][];
        i = 0;
        while (i < keyFrames.length) {
            // keyFrames holds two rows per index; index 2 loads rows 4 and 5.
            if (i == index << 1 || i == (index << 1) + 1 || all) {
                keyFrames[i] = new int[skinData[3][i].length >> 1];
                int j = 0;
                while (j < skinData[3][i].length) {
                    // Same low-then-high short pairing as matrixD, but kept as raw ints with no
                    // float conversion or scaling.
                    keyFrames[i][j >> 1] = (skinData[3][i][j + 1] & 65535) << 16 | skinData[3][i][j] & 65535;
                    j += 2;
                }
            }
            i++;
        }
        driverTable = new int[skinData[4].length][];
        i = 0;
        while (i < skinData[4].length) {
            if (i == index || all) {
                driverTable[i] = new int[skinData[4][i].length >> 1];
                int j = 0;
                while (j < skinData[4][i].length) {
                    // Unlike the tables above, the first short here is the high half; the second
                    // is masked so its sign bit does not spread into the top 16 bits.
                    driverTable[i][j >> 1] = skinData[4][i][j] << 16 | skinData[4][i][j + 1] & 65535;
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
        int rgbD[] = new int[areaWidth * areaHeight];
        backBuffer.getRGB(rgbD, 0, areaWidth, 0, 0, areaWidth, areaHeight);
        for (int i = 0; i < rgbD.length; i++) {
            // -1 is opaque white (0xFFFFFFFF); it is rewritten with alpha 0xCC.
            if (rgbD[i] == -1) {
                // white pixels become translucent
                rgbD[i] = (rgbD[i]&16777215 | 0xcc000000);
            } else if (rgbD[i] != -4210753 && (rgbD[i] & 0xf0b0b0b0) != -256855888) {
                rgbD[i] &= 16777215;
            }
        }
        // Subtraction binds tighter than >>, so this centres the overlay; a 240 wide screen with a
        // 176 wide buffer starts at x = 32. The final true makes drawRGB honour the alpha set
        // above.
        image.getGraphics().drawRGB(rgbD, 0, areaWidth, screenWidth - areaWidth >> 1, screenHeight - areaHeight >> 1, areaWidth, areaHeight, true);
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
                ((World) world).setBackground(background);
            }
            setupCameras(25, 18);
            setupLights(-1, 0);
            refreshScene(index, -1);
            ((World) world).addChild((Group) sceneGroups[index]);
            ((World) world).addChild((Camera) camera);
            ((World) world).addChild((Light) ambientLight);
            ((World) world).setActiveCamera((Camera) camera);
            fadeCount = 0;
            setCameraDistance(100, 120);
            applyPose(cameraYaw, 0, 0, 2048, 0, 0);
            applyCameras(0, -24, 0, 0, 0);
            Background background = ((World) world).getBackground();
            if (backgroundImage == null) {
                Image image;
                (image = Image.createImage(91, 204)).getGraphics().drawImage(hudImages[0], -78, -39, 20);
                // 99 is Image2D.RGB; a Background image must be RGB or RGBA.
                backgroundImage = new Image2D(99, image);
            }
            if (background.getImage() == null) {
                background.setImage((Image2D) backgroundImage);
            }
            // The visible 50-row band follows scrollY, starting 39 rows above it.
            background.setCrop(0, scrollY + 0 - 39, 91, 50);
        } catch (Exception exception) {
        }
    }

    private void releaseResources(boolean all) {
        // cacheF is emptied before its reference is dropped.
        clearGroup(cacheF, true);
        world = null;
        camera = null;
        cacheH = null;
        backCamera = null;
        cacheD = null;
        ambientLight = null;
        if (sceneGroups != null) {
            for (int i = 0; i < sceneGroups.length; i++) {
                clearGroup(sceneGroups[i], true);
                sceneGroups[i] = null;
            }
        }
        sceneGroups = null;
        cacheF = null;
        graphics3D = null;
        backgroundImage = null;
        cacheH = null;
        cacheI = null;
        cacheJ = null;
        cacheK = null;
        cacheArr3 = null;
        if (all) {
            textures = null;
            backBuffer = null;
            offscreenGraphics = null;
            carStats = (short[][]) null;
            boneParents = null;
            cellFlags = (byte[][][]) null;
            costTable = (short[][]) null;
            levelConfigs = (short[][]) null;
            labels = null;
            fontImages = null;
            glyphMetrics = (byte[][]) null;
            configData = null;
            codeTable = (byte[][][]) null;
            blobData = (byte[][]) null;
            // After a full release these stacks and tables are null and must be rebuilt before
            // use.
            gotoStack = null;
            lastDirtyStack = null;
            enemies = (int[][]) null;
            bannerImages = null;
            hudImages = null;
            iconImages = null;
            clearTables();
            resourceStream = null;
            closeResource();
        }
        // Requests collection, then blocks the calling thread for 1.5 s.
        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(1500L);
        } catch (Exception exception) {
            return;
        }
    }

    private void applyCurrentState() {
        // Only the low 5 bits of currentState pick the case.
        switch (currentState & 31) {
            // Falls through, so state 16 also runs the flag reset and detach below, and
            // battleActive ends false.
            case 16:
                battleActive = true;
            case 1:
            case 2:
            case 8:
                if (enabledFlags != null) {
                    enabledFlags[0] = false;
                    enabledFlags[1] = false;
                    enabledFlags[2] = false;
                }
                battleActive = false;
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
            if ((Group) cacheF != null) {
                ((World) world).removeChild((Group) cacheF);
                ((Node) cacheF).getParent();
            }
            // When world is set, sceneGroups must be non-null.
            for (int i = 0; i < sceneGroups.length; i++) {
                if ((Group) sceneGroups[i] != null) {
                    ((World) world).removeChild((Group) sceneGroups[i]);
                    ((Node) sceneGroups[i]).getParent();
                }
            }
            ((World) world).removeChild((Camera) camera);
            ((Node) camera).getParent();
            ((World) world).removeChild((Light) ambientLight);
            ((Node) ambientLight).getParent();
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
                        ((World) world).setBackground(background);
                    }
                    setupCameras(45, 11);
                    setupLights(-1, 0);
                    buildScene();
                    refreshScene(currentSlot, -1);
                    // -1 keeps baseX, camX and animationTable[1]; case 16 passes 0 to reset them.
                    resetLayer(-1);
                    ((World) world).addChild((Group) cacheF);
                    ((World) world).addChild((Group) sceneGroups[currentSlot]);
                    ((World) world).addChild((Camera) camera);
                    ((World) world).addChild((Light) ambientLight);
                    ((World) world).setActiveCamera((Camera) camera);
                    if (background == null) {
                        background = ((World) world).getBackground();
                    }
                    if (background != null) {
                        background.setImage(null);
                        // Clearing the image lets the opaque black colour (0xFF000000) fill the
                        // background.
                        background.setColor(-16777216);
                    }
                    if (hintShown > 1) {
                        battleActive = true;
                        resetSlots();
                    }
                    loadBackgrounds();
                    setupMenu(-1);
                    camX = baseX;
                    desiredHeading = camX - 4096;
                    finished = true;
                    setCameraDistance(245, 120 + bankAngle);
                    applyPose(cameraYaw, camY, bounceOffset, camX, animationTable[1][8], animationTable[1][9]);
                    applyCameras(camX, cameraHeight, desiredHeading, animationTable[1][8], animationTable[1][9]);
                    saveRecord(carSpeed, 3);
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
                        ((World) world).setBackground(background);
                    }
                    setupCameras(45, 11);
                    setupLights(-1, 0);
                    buildScene();
                    refreshScene(currentSlot, -1);
                    resetLayer(0);
                    setupSegments(XpModifier);
                    placeSegments(XpModifier);
                    ((World) world).addChild((Group) cacheF);
                    ((World) world).addChild((Group) sceneGroups[currentSlot]);
                    ((World) world).addChild((Camera) camera);
                    ((World) world).addChild((Light) ambientLight);
                    ((World) world).setActiveCamera((Camera) camera);
                    if (background == null) {
                        background = ((World) world).getBackground();
                    }
                    background.setImage(null);
                    background.setColor(-16777216);
                    loadBackgrounds();
                    setupMenu(-1);
                    camX = baseX;
                    desiredHeading = camX - 4096;
                    finished = true;
                    carStats[currentSlot][4] = carStats[currentSlot][8];
                    setCameraDistance(245, 120 + bankAngle);
                    applyPose(cameraYaw, camY, bounceOffset, camX, animationTable[1][8], animationTable[1][9]);
                    applyCameras(camX, cameraHeight, desiredHeading, animationTable[1][8], animationTable[1][9]);
                    actionPending = false;
                    return;
                default:
                    return;
            }
        } catch (Exception exception) {
        }
    }

    private static void initBoneTables() {
        carStats = new short[5][];
        // Every slot starts as its own parent, so all five count as active in selectBone.
        boneParents = new short[5];
        boneParents[0] = 0;
        boneParents[1] = 1;
        boneParents[2] = 2;
        boneParents[3] = 3;
        boneParents[4] = 4;
        currentSlot = 0;
        // codeTable must already have at least 28 entries; these one-row placeholders read as
        // empty lists in selectBone.
        codeTable[21] = new byte[5][1];
        codeTable[22] = new byte[1][1];
        hudBytes = new short[4];
        coins = 300;
    }

    private static void selectBone(short slot, boolean select, boolean primary) {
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
                // inactive with stats copied fresh from its 10-entry levelConfigs row.
                boneParents[currentSlot] = (short) ((short) currentSlot);
                boneParents[slot] = -1;
                carStats[slot] = new short[10];
                System.arraycopy(levelConfigs[slot], 0, carStats[slot], 0, 10);
            }
            currentSlot = slot;
        } else {
            activeEntries = select ? activeEntries + 1 : activeEntries - 1;
            idleEntries = select ? idleEntries - 1 : idleEntries + 1;
            boneParents[slot] = select ? slot : (short) -1;
            if (!select) {
                carStats[slot] = new short[10];
                System.arraycopy(levelConfigs[slot], 0, carStats[slot], 0, 10);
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
            // A slot whose boneParents entry equals its own index is active; its codeTable[23] row
            // goes to lists 21 and 20. Other slots, except currentSlot, go to 22 and 27. arraycopy
            // copies row references, so the lists share rows with codeTable[23].
            if (boneParents[i] != i) {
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

    private void resetLayer(int layer) {
        offsetX = 0;
        acceleration = 0;
        bankAngle = 0;
        fadeCount = 0;
        driftLevel = 0;
        extraScore = 0;
        if (layer != -1) {
            baseX = 0;
            camX = 0;
            // A fresh copy lets row 1 change without altering the template in row 0, which must
            // already be loaded.
            animationTable[1] = new int[animationTable[0].length];
            System.arraycopy(animationTable[0], 0, animationTable[1], 0, animationTable[1].length);
        }
    }

    private static void setupLights(int lightidx0, int lightidx) {
        if (lightidx0 != -1) {
            if (cacheD == null) {
                cacheD = new Light();
            }
            ((Light) cacheD).setMode(131);
            ((Light) cacheD).setColor(16777215);
            ((Light) cacheD).setSpotExponent(128.0F);
            ((Light) cacheD).setSpotAngle(90.0F);
            ((Light) cacheD).setIntensity(10.0F);
        }
        if (lightidx != -1) {
            // A new ambient light is made on every call; the old one must already be out of the
            // world, as detachFromWorld ensures.
            ambientLight = new Light();
            ((Light) ambientLight).setColor(16777215);
            ((Light) ambientLight).setMode(128);
            ((Light) ambientLight).setIntensity(4.0F);
        }
    }

    private static void setupCameras(int minFar, int far) {
        if (camera == null) {
            camera = new Camera();
        }
        ((Camera) camera).setPerspective((float) minFar, (float) far / 10.0F, 1.0F, 100.0F);
        ((Camera) camera).setTranslation(0.0F, 0.0F, 0.0F);
        if (backCamera == null) {
            backCamera = new Camera();
        }
        if (cacheH == null) {
            cacheH = new Transform();
        }
        ((Camera) backCamera).setPerspective(minFar, 1.0F, 149.0F, 152.0F);
    }
}
