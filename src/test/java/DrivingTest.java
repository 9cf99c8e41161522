import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Driving in the hub with its tutorial and hint pages, and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest extends GameDriver {
    static final int UNIT = 4096;

    static int speed() { return (Integer) get("speed"); }
    static int heading() { return (Integer) get("heading"); }
    static int[] car() { return DrivingTest.<int[][]>get("carShapes")[1]; }
    static short charge() { return SceneCanvas.carStats[SceneCanvas.currentSlot][4]; }

    /** Moves the car (centre and outline) so that its centre lands on x, z (4096ths). */
    static void place(int x, int z) {
        placeCar(x / (double) UNIT, z / (double) UNIT);
    }

    /** Puts the car 30 units short of a point on its heading and drives forward across it. */
    static void driveInto(int[] point) {
        double turn = heading() * Math.PI / 2048; // heading 0 drives towards -z
        place(point[0] + (int) (30 * UNIT * Math.sin(turn)), point[1] + (int) (30 * UNIT * Math.cos(turn)));
        hold(UP, 300);
    }

    /** A new game in slot 1, then the first drive: tutorial pages 39..44 and 45..51, in the hub. */
    static void toHub() {
        if (SceneCanvas.instance != null) return; // already there (methods of one class share a JVM)
        newGameIntoHub();
        waitMenu(39);
        for (int page = 40; page <= 44; page++) {
            press(SELECT);
            waitMenu(page);
        }
        press(SELECT);
        waitMenu(45); // after the 400 frames of free driving
        for (int page = 46; page <= 51; page++) {
            press(SELECT);
            waitMenu(page);
        }
        press(SELECT);
        waitMenu(-1);
        assertTrue((Boolean) get("showAllMarkers"));
        waitFor(() -> (Integer) get("hintShown") == 3, "the first hint");
    }

    /** Speed, brake, steering, boost, reverse, drift, the wall; the hint pages open races. */
    @Test
    public void a_drivesInTheHubAndTheHintsOpenRaces() throws Exception {
        toHub();
        place(0, 300 * UNIT);
        hold(UP, 60);
        int fast = speed();
        assertTrue("speed " + fast, fast > 0);
        hold(DOWN, 30);
        assertTrue(speed() < fast);
        canvas.keyPressed(UP);
        canvas.keyPressed(LEFT);
        sleep(30);
        canvas.keyReleased(LEFT);
        canvas.keyReleased(UP);
        assertNotEquals(0, heading());

        // Boost: above the top speed while the charge lasts, back down once it is spent.
        place(0, 0);
        AtomicInteger top = new AtomicInteger();
        Thread watch = new Thread(() -> { for (int i = 0; i < 300; i++) { top.accumulateAndGet(speed(), Math::max); sleep(1); } });
        watch.start();
        hold(FIRE, 300);
        watch.join();
        short topSpeed = SceneCanvas.carStats[0][1];
        assertTrue("boosted to " + top, top.get() > topSpeed);
        assertEquals(0, charge());
        assertTrue(speed() <= topSpeed);

        place(0, 0);
        hold(DOWN, 100);
        hold(48, 100); // key 0 reverses
        assertEquals(-30, speed());

        // Drift: braking while turning at speed refills the boost charge.
        hold(DOWN, 50);
        place(0, 0);
        canvas.keyPressed(UP);
        waitFor(() -> speed() >= 170, "speed");
        canvas.keyReleased(UP);
        canvas.keyPressed(DOWN);
        canvas.keyPressed(LEFT);
        sleep(20);
        canvas.keyReleased(LEFT);
        canvas.keyReleased(DOWN);
        sleep(200);
        assertTrue("charge " + charge(), charge() > 0);

        // The outer wall (440 units scaled by 1.08599) holds the car in.
        AtomicInteger far = new AtomicInteger();
        watch = new Thread(() -> { for (int i = 0; i < 1000; i++) { int[] c = car(); far.accumulateAndGet(Math.max(Math.abs(c[8]), Math.abs(c[9])), Math::max); sleep(1); } });
        watch.start();
        hold(UP, 1000);
        watch.join();
        assertTrue("reached " + far.get() / UNIT, far.get() > 470 * UNIT && far.get() <= 478 * UNIT);
        // Turning by 128 beside the wall: the front right corner (1, -2.3) would cross it, so the car
        // pivots on that corner and its centre moves in.
        int[] outline = DrivingTest.<int[][]>get("carShapes")[0], track = new int[10];
        track[9] = -4755 * UNIT / 10;
        for (int i = 0; i < 8; i++) track[i] = outline[i] + track[8 + i % 2];
        Method turn = SceneCanvas.class.getDeclaredMethod("collideWithTrack", int[].class, int.class, int.class, int.class);
        turn.setAccessible(true);
        assertTrue((Boolean) turn.invoke(canvas, track, (int) (Math.sin(Math.PI / 16) * 409600), (int) (Math.cos(Math.PI / 16) * 409600), -1));
        assertTrue(track[9] > -4755 * UNIT / 10);

        // Hint 52..53 opens race 0: its marker shows on the radar and its zone joins pathSegments.
        firstHint();
        int[][] zones = get("pathSegments");
        int[][] markerZones = get("markerPoints");
        assertEquals(23, zones.length);
        assertArrayEquals(markerZones[0], zones[22]);
        assertEquals(-243 * UNIT, DrivingTest.<int[][]>get("markerPositions")[3][0], UNIT);

        // The last hint (63) grows pathSegments to its three marker rows and keeps every row.
        set("hintShown", 17); // stands for the races won before it
        press(SELECT);
        waitMenu(63);
        press(SELECT);
        waitMenu(-1);
        int[][] grown = get("pathSegments");
        assertEquals(25, grown.length);
        assertSame(zones[22], grown[22]);
    }

    /** `*` pauses in the hub and in a race, select resumes; so do the host's pauseApp and startApp. */
    @Test
    public void b_pausesInTheHubAndInARace() throws Exception {
        toHub();
        press(STAR);
        waitMenu(69);
        press(SELECT);
        waitMenu(-1);

        MIDlet midlet = get("midlet");
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(69, SceneCanvas.menuId);
        assertFalse(SceneCanvas.active);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(SceneCanvas.active);
        press(SELECT);
        waitMenu(-1);

        if (!DrivingTest.<boolean[]>get("markerActive")[0]) {
            firstHint();
        }
        driveInto(DrivingTest.<int[][]>get("markerPositions")[3]);
        waitMenu(32);
        choose(0);
        waitFor(() -> SceneCanvas.menuId == 36, "the countdown");
        waitMenu(-1);
        sleep(1200);
        press(STAR);
        waitMenu(69);
        assertEquals(16, SceneCanvas.currentState);
        press(SELECT);
        waitMenu(-1);
    }
}
