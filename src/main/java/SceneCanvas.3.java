import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * All state is static, so every canvas shares one scene. buildScene builds the graph only on its
 * first call, and later calls only reset it.
 */
public final class SceneCanvas extends GameCanvas implements Runnable {

    private static DMNRMIDlet midlet;
    private static int[] values;
    public static DataInputStream resourceStream;
    public static int stage = 0;
    public static int currentChoice = -1;
    public static int lastChoice = -1;
    public static int frameCount;
    public static int level = 1;
    public static int pendingChoice = -1;
    public static int status;
    private static short[][] racerTemplates;
    private static short[][] raceData;
    private static int[][] propLayouts;
    private static int[][] routeTable;
    private static short[][] racers;
    private static int racerCount = 0;
    private static int[][] racerState;
    private static int[] currentRoute;
    private static int[] positions;
    private static Object sceneRoot = null;
    private static Object sharedTexture = null;
    private static Object gateGroup = null;
    private static Object barrierGroup = null;
    private static Object[] racerTransforms = null;
    private static int[][] markerPaths = (int[][]) null;
    private static int[][] pathSegments = (int[][]) null;
    private static int[][] entityData = (int[][]) null;
    private static short[][][] placementData;
    private static int raceFlag = 0;
    private static int tickCount = 0;
    private static int[] lapCounts = new int[3];
    private static int lapNumber = 0;
    private static int totalLaps = 0;
    private static int sceneChildCount = 0;
    private static int[][] markerPositions = (int[][]) null;
    private static int[] markerHits = null;
    private static int startHeading = 0;
    private static boolean showAllMarkers = false;
    private static boolean[] markerActive = new boolean[3];
    private static boolean[] markerCollected = null;

    private void buildScene() throws Exception {
        if (sceneRoot == null) {
            String[] starts = {"-350135,-456243", "593407,-107787", "988676,-1123033"};
            // Rows 0 to 2 hold the start points as ints; rows 3 to 5 are filled by placeMarker and
            // cleared by setupTrack.
            markerPositions = new int[6][2];
            for (int i = 0; i < 3; i++) {
                markerPositions[i] = (int[]) parseValues(starts[i], 1, ',');
            }
            sceneRoot = new Group();
            byte[][] p = (byte[][]) null;

            PolygonMode $vpm = new PolygonMode();
            $vpm.setPerspectiveCorrectionEnable(true);
            $vpm.setWinding(PolygonMode.WINDING_CCW);
            $vpm.setShading(PolygonMode.SHADE_SMOOTH);

            PolygonMode $vpm_s = new PolygonMode();
            $vpm_s.setPerspectiveCorrectionEnable(false);
            $vpm_s.setWinding(PolygonMode.WINDING_CCW);
            $vpm_s.setShading(PolygonMode.SHADE_FLAT);

            Material $vm_f = new Material();
            $vm_f.setShininess(12.8f);
            $vm_f.setColor(Material.AMBIENT, 0xFFFF9C00);
            $vm_f.setColor(Material.DIFFUSE, 0xFFEEEEEE);

            Material $vm_b = new Material();
            $vm_b.setShininess(0.0f);
            $vm_b.setColor(Material.AMBIENT, 0xFF333333);
            $vm_b.setColor(Material.DIFFUSE, 0xFFEEEEEE);

            CompositingMode $vcm = new CompositingMode();
            $vcm.setColorWriteEnable(true);
            $vcm.setAlphaWriteEnable(false);
            $vcm.setBlending(CompositingMode.REPLACE);

            // The resource holds a count followed by that many model blocks
            if (openResource("/tn.s", 0)) {
                int ca = 0;
                try {
                    ca = resourceStream.read();
                } catch (Exception e) {}
                // The count is one byte. Blocks are used by index: 0 texture image, 1 track
                // meshes, 2 meshes placed from placementData[0], 3 props placed from
                // placementData[1], 4 marker mesh.
                p = new byte[ca][];
                for (int i = 0; i < ca; i++) {
                    p[i] = readResourceBytes(true);
                }
            }
            // Runs whether or not the resource opened.
            closeResource();

            sharedTexture = new Texture2D((Image2D) Loader.load(p[0], 0)[0]);
            // Each block is dropped once loaded so its bytes can be collected.
            p[0] = null;
            ((Texture2D) sharedTexture).setBlending(Texture2D.FUNC_REPLACE);

            Appearance $va_f = new Appearance();
            $va_f.setPolygonMode($vpm);
            $va_f.setTexture(0, (Texture2D) sharedTexture);
            $va_f.setMaterial($vm_f);
            $va_f.setCompositingMode($vcm);
            // M3G draws lower layers first, so faces using the -20 appearance are drawn before
            // those at -10.
            $va_f.setLayer(-10);

            Appearance $va_b = new Appearance();
            $va_b.setPolygonMode($vpm);
            $va_b.setTexture(0, (Texture2D) sharedTexture);
            $va_b.setMaterial($vm_b);
            $va_b.setCompositingMode($vcm);
            $va_b.setLayer(-20);

            Object3D[] $vo = Loader.load(p[1], 0);
            p[1] = null;
            Group $vg = new Group();

            for (int i = 0; i < $vo.length; i++) {
                int ca = $vo[i].getUserID();
                Mesh $vmsh = (Mesh) $vo[i];

                if (ca == 134) {
                    $vmsh.setAppearance(0, $va_f);
                    // A node is drawn or lit only when its scope ANDs nonzero with the camera's or
                    // light's scope, so the two scope values let them pick these meshes apart.
                    $vmsh.setScope(2);
                } else {
                    $vmsh.setAppearance(0, $va_b);
                    $vmsh.setScope(1);
                }

                $vg.addChild($vmsh);
            }

            ((Group) sceneRoot).addChild($vg);

            $vo = Loader.load(p[2], 0);
            p[2] = null;

            // Placement floats are stored as pairs of 16-bit halves
            float[][] x1 = new float[placementData[0].length][];
            for (int ca = 0; ca < placementData[0].length; ca++) {
                // Two shorts make one float, so every placement row must have an even length.
                x1[ca] = new float[placementData[0][ca].length >> 1];

                for (int ca1 = 0; ca1 < placementData[0][ca].length; ca1 += 2) {
                    // The second short is the high half and the first the low half; masking stops
                    // a negative low short from sign-extending over the high half. Halves 0x0000
                    // then 0x3F80 give 0x3F800000, which is 1.0f.
                    int p1_int = ((placementData[0][ca][ca1 + 1] & 0x0000FFFF) << 16) | (placementData[0][ca][ca1] & 0x0000FFFF);
                    x1[ca][ca1 >> 1] = Float.intBitsToFloat(p1_int);
                }
            }

            for (int i = 0; i < $vo.length; i++) {
                $vo[i].getUserID();
                // Placement rows are matched to meshes by index, so placementData[0] needs a row
                // for every mesh in block 2.
                int ca1 = x1[i].length;

                Mesh $vmsh = (Mesh) $vo[i];
                $vmsh.setAppearance(0, $va_f);

                // Each placement is three floats: x, z and an angle in degrees about Y. The height
                // is fixed.
                for (int si = 0; si < ca1; si += 3) {
                    Node $vn1 = (Node) $vmsh.duplicate();
                    $vn1.setOrientation(x1[i][si + 2], 0.0f, 1.0f, 0.0f);
                    $vn1.setTranslation(x1[i][si], 0.12091f, x1[i][si + 1]);
                    ((Group) sceneRoot).addChild($vn1);
                }
            }

            // Number of floats per placement for each mesh of the next block
            int[] p2 = new int[] {3, 3, 7, 3, 4, 4, 4, 3, 3};

            float[][] x2 = new float[placementData[1].length][];
            for (int a = 0; a < placementData[1].length; a++) {
                x2[a] = new float[placementData[1][a].length >> 1];

                for (int a1 = 0; a1 < placementData[1][a].length; a1 += 2) {
                    int p2_int = ((placementData[1][a][a1 + 1] & 0x0000FFFF) << 16) | (placementData[1][a][a1] & 0x0000FFFF);
                    x2[a][a1 >> 1] = Float.intBitsToFloat(p2_int);
                }
            }

            barrierGroup = new Group();
            gateGroup = new Group();

            $vo = Loader.load(p[3], 0);
            p[3] = null;
            Group xTag = new Group();

            Appearance $va = new Appearance();
            $va.setPolygonMode($vpm_s);
            $va.setTexture(0, (Texture2D) sharedTexture);
            $va.setMaterial($vm_b);
            $va.setCompositingMode($vcm);
            $va.setLayer(-10);

            for (int a = 0; a < $vo.length; a++) {
                $vo[a].getUserID();
                int xM = x2[a].length;

                Mesh $vmsh = (Mesh) $vo[a];
                $vmsh.setAppearance(0, $va);

                // Mesh 0 is added itself, not copied; setupTrack positions it and duplicates it
                // for each track layout.
                if (a == 0) {
                    ((Group) barrierGroup).addChild($vmsh);
                } else if (a != 9) {
                    // p2 holds strides for meshes 0 to 8 only, so mesh 9 gets no copies. Each x2
                    // row length must be a multiple of its stride.
                    for (int a1 = 0; a1 < xM; a1 += p2[a]) {
                        Node $vn1 = (Node) $vmsh.duplicate();

                        switch (a) {
                            case 0:
                                $vn1.setOrientation(x2[a][a1 + 2], 0.0f, 1.0f, 0.0f);
                                $vn1.setTranslation(x2[a][a1], 3.1183f, x2[a][a1 + 1]);
                                break;
                            // Seven floats: x, y, z, then the angle and the rotation axis.
                            case 2:
                                $vn1.setOrientation(x2[a][a1 + 3], x2[a][a1 + 4], x2[a][a1 + 5], x2[a][a1 + 6]);
                                $vn1.setTranslation(x2[a][a1], x2[a][a1 + 1], x2[a][a1 + 2]);
                                break;
                            // Four floats: x, z, y, angle, so the height is stored third.
                            case 4:
                            case 5:
                                $vn1.setOrientation(x2[a][a1 + 3], 0.0f, 1.0f, 0.0f);
                                $vn1.setTranslation(x2[a][a1], x2[a][a1 + 2], x2[a][a1 + 1]);
                                break;
                            case 6:
                                $vn1.setOrientation(x2[a][a1 + 3], 0.0f, 1.0f, 0.0f);
                                $vn1.setTranslation(x2[a][a1], x2[a][a1 + 1], x2[a][a1 + 2]);
                                break;
                            // Three floats with the angle first, then x and z.
                            case 8:
                                $vn1.setOrientation(x2[a][a1], 0.0f, 1.0f, 0.0f);
                                $vn1.setTranslation(x2[a][a1 + 1], 0.5f, x2[a][a1 + 2]);
                                ((Group) gateGroup).addChild($vn1);
                                break;
                            // Three floats as x, z, y, with no rotation.
                            default:
                                $vn1.setTranslation(x2[a][a1], x2[a][a1 + 2], x2[a][a1 + 1]);
                                break;
                        }

                        // Gate copies already have gateGroup as parent, and an M3G node may have
                        // only one parent, so they are kept out of sceneRoot.
                        if (a != 8) ((Group) sceneRoot).addChild($vn1);
                    }
                }
            }

            ((Group) gateGroup).setRenderingEnable(false);
            ((Group) barrierGroup).setRenderingEnable(false);
            ((Group) sceneRoot).addChild((Group) barrierGroup);
            ((Group) sceneRoot).addChild((Group) gateGroup);
            ((Group) sceneRoot).addChild(xTag);

            // x, z, angle, colour, user id of each marker
            String p3[] = {"-102.0733,-78.44751,-45,16776960,2201",
                    "161.80593,-44.36197,-45,65280,2203", "217.61832,-270.39,-90,16711680,2202",
                    "-363.67828,-103.19657,0,16777215,2204", "-363.67828,-103.19657,0,16777215,2205",
                    "-363.67828,-103.19657,0,16777215,2206"};
            float[][] x3 = new float[p3.length][];
            for (int i = 0; i < x3.length; i++) {
                x3[i] = (float[]) parseValues(p3[i], 0, ',');
            }

            $vo = Loader.load(p[4], 0);
            p[4] = null;

            $vo[0].getUserID();
            Mesh $vmsh = (Mesh) $vo[0];
            Group markers = new Group();
            for (int i = 0; i < x3.length; i++) {
                Material $vm = new Material();
                // Colours below 2^24 parse exactly as floats. The low 24 bits are kept and alpha
                // is forced opaque, so 16776960 becomes 0xFFFFFF00.
                $vm.setColor(Material.AMBIENT, 0xFF000000 | ((int) x3[i][3]) & 0x00FFFFFF);

                Appearance $va_m = new Appearance();
                $va_m.setPolygonMode($vpm);
                $va_m.setCompositingMode($vcm);
                $va_m.setMaterial($vm);

                $vmsh.setAppearance(0, $va_m);

                // Duplicating a mesh copies the node but shares its appearance, so each copy keeps
                // the appearance set just above for this marker. The template mesh itself never
                // joins the scene.
                Node $vn1 = (Node) $vmsh.duplicate();
                $vn1.setUserID((int) x3[i][4]);
                $vn1.setTranslation(x3[i][0], 0.1f, x3[i][1]);
                markers.addChild($vn1);

                // The last three markers follow markerActive slots 0 to 2; the others show only
                // when showAllMarkers is set.
                if (i >= x3.length - 3) {
                    $vn1.setRenderingEnable(markerActive[i - x3.length + 3]);
                } else {
                    $vn1.setRenderingEnable(showAllMarkers);
                }
            }
            ((Group) sceneRoot).addChild(markers);
            // refreshMarkers and placeMarker find the marker group as child sceneChildCount - 1,
            // so it must stay the last child added here.
            sceneChildCount = ((Group) sceneRoot).getChildCount();
            return;
        }

        ((Group) gateGroup).setRenderingEnable(false);
        ((Group) barrierGroup).setRenderingEnable(false);

        // The scene is already built, so barriers and gates are hidden and parked at the origin
        // until setupTrack lays out the next track.
        int isize = ((Group) barrierGroup).getChildCount();
        for (int a = 0; a < isize; a++) {
            Node $vn1 = ((Group) barrierGroup).getChild(a);
            $vn1.setTranslation(0.0f, 0.0f, 0.0f);
            $vn1.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
            $vn1.setRenderingEnable(false);
        }
        isize = ((Group) gateGroup).getChildCount();
        for (int a = 0; a < isize; a++) {
            Node $vn1 = ((Group) gateGroup).getChild(a);
            $vn1.setTranslation(0.0f, 0.0f, 0.0f);
            $vn1.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
            $vn1.setRenderingEnable(false);
        }
        refreshMarkers();
    }

    private static void refreshMarkers() {
        Group $vd = (Group) ((Group) sceneRoot).getChild(sceneChildCount - 1);
        int isize = $vd.getChildCount();
        for (int a = 0; a < isize; a++) {
            Node $vn1 = $vd.getChild(a);
            // The last three markers are the collectable ones
            if (a >= isize - 3) {
                // Maps the last three children to markerActive slots 0, 1 and 2.
                $vn1.setRenderingEnable(markerActive[a - isize + 3]);
            } else {
                $vn1.setRenderingEnable(showAllMarkers);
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

    private void placeMarkers() {
        markerActive[0] = false;
        markerActive[1] = false;
        markerActive[2] = false;
        trimPathSegments();
        for (int i = 0; i < raceData.length; i++) {
            // Only the first row with [0] == 0 for each marker slot places a marker. The slot in
            // [2] must be 0 to 2.
            if (raceData[i][0] == 0 && !markerActive[raceData[i][2]]) {
                markerActive[raceData[i][2]] = true;
                placeMarker(i);
            }
        }
        refreshMarkers();
    }

    private void placeMarker(int i) {
        String[] psm = {"-243.41643,-102.83915", "345.68676,-352.62664",
                "360.84516,-182,45584", "-15.24354,-353.79508", "342.87539,162.4653", "146.52331,-67.88746",
                "183.39309,161.79345", "-200.63838,-352.62664", "31.16698,163.26805", "-76.83332,102.1957",
                "43.08276,-43.91315", "-39.33895,158.37325", "-145.22428,-285.83506", "142.39021,108.11104",
                "414.60594,-71.57098", "-68.16958,15.06101", "-80.43304,-50.1669", "40.26804,70.21714",
                "31.16698,163.26805", "-221.18504,-280.09625"};
        float[][] p = new float[psm.length][];
        for (int si = 0; si < psm.length; si++) {
            p[si] = (float[]) parseValues(psm[si], 0, ',');
        }

        Group $vd = (Group) ((Group) sceneRoot).getChild(sceneChildCount - 1);
        // The three collectable markers are the last children of the marker group, in slot order.
        int tvi = $vd.getChildCount() - 3 + raceData[i][2];

        Node $vn1 = $vd.getChild(tvi);
        // The raceData row index also selects the psm entry and markerPaths row, so it must be
        // below 20, and markerPaths[i] must hold 8 ints.
        $vn1.setTranslation(p[i][0], 0.1f, p[i][1]);
        $vn1.setRenderingEnable(true);

        // Marker positions are kept in 20.12 fixed point
        markerPositions[raceData[i][2] + 3][0] = (int) (p[i][0] * 4096f);
        markerPositions[raceData[i][2] + 3][1] = (int) (p[i][1] * 4096f);

        // Grows the array just enough for row 22 + slot to exist; earlier rows are kept by
        // reference.
        int[][] is = new int[Math.max(pathSegments.length, 23 + raceData[i][2])][];
        System.arraycopy(pathSegments, 0, is, 0, pathSegments.length);
        is[22 + raceData[i][2]] = new int[8];
        for (int si = 0; si < 8; si++) {
            is[22 + raceData[i][2]][si] = markerPaths[i][si];
        }
        pathSegments = is;
    }

    private void setupRacers(int track) {
        racerCount = raceData[track][4];
        racers = new short[racerCount][10];
        short first = raceData[track][6];
        short second = raceData[track][7];
        short firstId = raceData[track][8];
        short secondId = raceData[track][9];
        // Row layout from index 11: for each racer x high, x low, z high, z low, heading. Then
        // come four coordinate shorts for entityData[1] and startHeading. With two racers that is
        // 11 to 20, 21 to 24 and 25.
        int pos = 11;
        System.arraycopy(racerTemplates[first], 0, racers[0], 0, 10);
        racers[0][0] = firstId;
        // Only the first two racers get templates and ids; any further rows stay zero.
        if (racerCount == 2) {
            System.arraycopy(racerTemplates[second], 0, racers[1], 0, 10);
            racers[1][0] = secondId;
        }
        racerState = new int[racerCount][7];
        racerTransforms = new Object[racerCount];
        positions = new int[racerCount + 1];
        int r = 0;
        try {
            for (; r < racerCount; r++) {
                loadEntity(racers[r][0], 0);
                entityData[2 + r] = new int[entityData[0].length];
                // Each coordinate is stored as a high and a low 16-bit half
                entityData[2 + r][8] = raceData[track][pos++] << 16 | raceData[track][pos++] & 0xFFFF;
                entityData[2 + r][9] = raceData[track][pos++] << 16 | raceData[track][pos++] & 0xFFFF;
                racerState[r][2] = raceData[track][pos++];
                racerState[r][0] = 0;
                racerState[r][1] = 0;
                racerState[r][4] = 0;
                racerState[r][6] = 1;
                float x = entityData[2 + r][8] / 4096.0f;
                float z = entityData[2 + r][9] / 4096.0f;
                // Heading is a fraction of a full turn in 4096ths, so 1024 turns 90 degrees.
                racerTransforms[r] = new Transform();
                ((Transform) racerTransforms[r]).postRotate(racerState[r][2] / 4096.0f * 360.0f, 0.0f, 1.0f, 0.0f);
                ((Transform) racerTransforms[r]).postTranslate(x, 0.0f, z);
            }
        } catch (Exception e) {}
        entityData[1][8] = raceData[track][pos++] << 16 | raceData[track][pos++] & 0xFFFF;
        entityData[1][9] = raceData[track][pos++] << 16 | raceData[track][pos++] & 0xFFFF;
        startHeading = raceData[track][pos];
        int count = racerCount + 1;
        // Keeps the 24 rows setupTrack leaves and appends entityData rows from 1 onward. These are
        // the same arrays, so later changes to entityData show through pathSegments. pathSegments
        // must already have at least 24 rows.
        int[][] is = new int[24 + count][];
        System.arraycopy(pathSegments, 0, is, 0, 24);
        for (int si = 0; si < count; si++) {
            is[24 + si] = entityData[si + 1];
        }
        pathSegments = is;
    }

    private static void setupTrack(int track) {
        stage = 0;
        lapNumber = 1;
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
        int isize = ((Group) barrierGroup).getChildCount();
        Node $vn1 = ((Group) barrierGroup).getChild(0);
        if (props.length >= 3) {
            float px = props[pos++];
            float pz = props[pos++];
            float angle = props[pos++];
            $vn1.setTranslation(px, 3.136778f, pz);
            $vn1.setOrientation(angle, 0.0f, 1.0f, 0.0f);
            ((Group) barrierGroup).setRenderingEnable(true);
            $vn1.setRenderingEnable(true);
        } else {
            ((Group) barrierGroup).setRenderingEnable(false);
            $vn1.setRenderingEnable(false);
            // With fewer than three floats, setting pos to 3 makes the loop below hide every other
            // barrier too.
            pos = 3;
        }
        for (int a = 1; a < isize; a++) {
            $vn1 = ((Group) barrierGroup).getChild(a);
            if (pos < props.length) {
                float px = props[pos++];
                float pz = props[pos++];
                float angle = props[pos++];
                $vn1.setTranslation(px, 3.136778f, pz);
                $vn1.setOrientation(angle, 0.0f, 1.0f, 0.0f);
                $vn1.setRenderingEnable(true);
            } else {
                $vn1.setRenderingEnable(false);
            }
        }
        // Add copies while the layout has more entries than existing nodes
        for (; isize < props.length / 3 && pos < props.length; isize = ((Group) barrierGroup).getChildCount()) {
            float px = props[pos++];
            float pz = props[pos++];
            float angle = props[pos++];
            // Copies the last existing barrier. With 12 floats and 2 nodes, two copies are added
            // for four barriers. Copies stay for later tracks and are hidden when unused.
            Node $vn2 = (Node) $vn1.duplicate();
            $vn2.setTranslation(px, 3.136778f, pz);
            $vn2.setOrientation(angle, 0.0f, 1.0f, 0.0f);
            $vn2.setRenderingEnable(true);
            ((Group) barrierGroup).addChild($vn2);
        }

        // The gate layout needs at least 14 floats. That is x, z and angle for each of two gates,
        // then two rows of four path values.
        float[] gates = new float[propLayouts[(track << 1) + 1].length];
        for (int i = 0; i < gates.length; i++) {
            gates[i] = Float.intBitsToFloat(propLayouts[(track << 1) + 1][i]);
        }
        int gpos = 0;
        ((Group) gateGroup).setRenderingEnable(true);
        ((Group) gateGroup).getChildCount();
        Node gate1 = ((Group) gateGroup).getChild(0);
        float gx1 = gates[gpos++];
        float gz1 = gates[gpos++];
        gate1.setTranslation(gx1, -4.8f, gz1);
        gate1.setOrientation(gates[gpos++], 0.0f, 1.0f, 0.0f);
        gate1.setRenderingEnable(true);
        Node gate2 = ((Group) gateGroup).getChild(1);
        float gx2 = gates[gpos++];
        float gz2 = gates[gpos++];
        gate2.setTranslation(gx2, -4.8f, gz2);
        gate2.setOrientation(gates[gpos++], 0.0f, 1.0f, 0.0f);
        gate2.setRenderingEnable(true);

        int[][] is = new int[24][];
        // Only the 22 base rows are kept. Marker rows from placeMarker are dropped, and rows 22
        // and 23 become the gate rows.
        System.arraycopy(pathSegments, 0, is, 0, 22);
        for (int si = 0; si < 2; si++) {
            is[22 + si] = new int[4];
            for (int sj = 0; sj < 4; sj++) {
                // Stored in 20.12 fixed point, so 2.5 becomes 10240.
                is[22 + si][sj] = (int) (gates[gpos++] * 4096.0f);
            }
        }
        pathSegments = is;
        currentRoute = routeTable[track];
        lapCounts = lapCounts == null ? new int[3] : lapCounts;
        for (int i = 0; i < 3; i++) {
            lapCounts[i] = 0;
        }
        tickCount = 0;
        // When raceData[track][2] is 0 the lap count comes from [3]; otherwise the race has one
        // lap.
        totalLaps = raceData[track][2] == 0 ? (int) raceData[track][3] : 1;
        raceFlag = 1;
        markerHits = new int[3];
        markerCollected = new boolean[3];
    }
}
