import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceTest extends GameDriver {
    /** Race row 0's marker in the hub (units), where the first hint opens it. */
    static final double MARKER_X = -243.41643, MARKER_Z = -102.83915;

    /** A new game in slot 0, through the tutorial to the first hint (52, 53), which opens race row 0. */
    static void newGameToFirstRace() {
        newGameIntoHub();
        for (int page = 39; page <= 51; page++) {
            waitMenu(page);
            press(SELECT);
        }
        waitFor(() -> (Integer) get("hintShown") == 3, "the first hint");
        firstHint();
    }

    /** Places the car short of race row 0's marker, drives into it and starts the race from its dialog (32). */
    static void enterFirstRace() {
        openFirstRace();
        awaitStart();
    }

    static void openFirstRace() {
        sleep(100);
        placeCar(MARKER_X, MARKER_Z + 25);
        canvas.keyPressed(UP);
        waitFor(() -> SceneCanvas.menuId == 32, "the race dialog");
        canvas.keyReleased(UP);
        waitFor(() -> (Integer) get("keyState") == 0, "the key release");
        choose(0);
        waitFor(() -> SceneCanvas.menuId == 34, "the countdown");
    }

    /** Waits through the countdown (34..37) until the race clock runs. */
    static void awaitStart() {
        waitFor(() -> SceneCanvas.menuId >= 34 && SceneCanvas.menuId <= 37, "the countdown");
        waitFor(() -> SceneCanvas.menuId == 37, "the countdown's end");
        waitFor(() -> SceneCanvas.menuId == -1 && ((int[]) get("elapsedTimes"))[0] > 0, "the race clock");
    }

    /** Places the car at x, z and drives (heading -z) until it is past untilZ. */
    static void drive(double x, double z, double untilZ) {
        int[] car = ((int[][]) get("carShapes"))[1];
        placeCar(x, z);
        long end = System.currentTimeMillis() + 5000;
        while (car[9] >= untilZ * 4096) {
            assertTrue("driving past z " + untilZ, System.currentTimeMillis() < end);
            sleep(1);
        }
    }

    /** Drives the loop course's laps: across the checkpoint, past the next waypoint, across the finish line. */
    static void driveLaps(int laps) {
        canvas.keyPressed(UP);
        for (int lap = 0; lap < laps; lap++) {
            drive(200, -40, -60);
            int[] way = get("waypoints");
            int next = ((int[]) get("lapProgress"))[0] % way.length;
            drive(way[next] / 4096.0, way[next + 1] / 4096.0 + 10, way[next + 1] / 4096.0 - 15);
            drive(0, -10, -25);
        }
        canvas.keyReleased(UP);
    }

    /** The time a results row shows, in hundredths: its last eight codes, digit d as d + 1. */
    static int shownTime(byte[] row) {
        int n = row.length;
        int[] weight = {1, 10, 0, 100, 1000, 0, 6000, 60000};
        int time = 0;
        for (int i = 0; i < 8; i++) time += weight[i] == 0 ? 0 : (row[n - 1 - i] - 1) * weight[i];
        return time;
    }

    static void assertRow(byte[] name, int hundredths, byte[] row) {
        for (int i = 1; i < name.length; i++) assertEquals(name[i], row[i]);
        assertEquals(73, row[name.length]);
        if (hundredths >= 0) assertEquals(hundredths, shownTime(row));
    }

    /** The race opens from its marker, is lost, raced again from the results, won and paid. */
    @Test
    public void raceFromTheHubIsLostRacedAgainAndWon() {
        newGameToFirstRace();
        enterFirstRace();
        // The clock starts with the race, after the countdown's last one-second tick.
        assertTrue(((int[]) get("elapsedTimes"))[0] < 500);
        boolean[] done = get("doneFlags");
        waitFor(() -> done[1], "the opponent's two laps");
        driveLaps(2);
        waitFor(() -> done[0], "the player's finish");
        int time = ((int[]) get("elapsedTimes"))[0];
        waitMenu(38);
        byte[][][] texts = get("codeTable");
        assertArrayEquals(new int[] {2, 1, 0}, get("places"));
        assertEquals(2, SceneCanvas.itemCount);
        assertRow(texts[1][40], -1, texts[38][1]);
        assertRow(texts[5][0], time / 10, texts[38][2]);
        assertEquals(300, SceneCanvas.coins);

        choose(1);
        awaitStart();
        driveLaps(2);
        waitFor(() -> ((boolean[]) get("doneFlags"))[0], "the player's finish");
        time = ((int[]) get("elapsedTimes"))[0];
        waitMenu(38);
        assertArrayEquals(new int[] {1, 2, 0}, get("places"));
        assertEquals(1, SceneCanvas.itemCount);
        assertRow(texts[5][0], time / 10, texts[38][1]);
        press(SELECT);
        waitMenu(-1);
        assertEquals(1, SceneCanvas.currentState);
        short[][] races = get("raceRows");
        assertEquals(300 + races[0][5], SceneCanvas.coins);
        assertEquals(1, races[0][0]);
        assertEquals(0, races[races[0][1]][0]);
        assertArrayEquals(((int[][]) get("markerPoints"))[races[0][1]], ((int[][]) get("pathSegments"))[22]);
        sleep(100);
        press(SELECT);
        waitMenu(54);
    }
}
