import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class RaceRulesTest extends GameDriver {
    /**
     * The rules a race rests on: a car parked in an opponent's way stops it; a lap counts only at the
     * finish line after the checkpoint and a waypoint; places follow laps and waypoints; a win opens
     * only rows no hint opens (the hints open 0, 1, 2, 9, 10, 11, 18 and 19).
     */
    @Test
    public void collisionsLapsPlacesAndLinks() {
        RaceTest.newGameToFirstRace();
        short[][] races = get("raceRows");
        for (short[] race : races) {
            for (int hinted : new int[] {0, 1, 2, 9, 10, 11, 18, 19}) assertNotEquals(hinted, race[1]);
        }
        RaceTest.openFirstRace();

        // the player, braking just ahead of the opponent from the start, holds it back
        int[][] cars = get("carShapes");
        placeCar(cars[2][8] / 4096.0, cars[2][9] / 4096.0 - 5.5);
        canvas.keyPressed(DOWN);
        RaceTest.awaitStart();
        waitFor(() -> ((int[]) get("elapsedTimes"))[0] > 300, "300 ms of race");
        canvas.keyReleased(DOWN);
        assertTrue(cars[2][9] > -40 * 4096);

        int[] lapProgress = get("lapProgress");
        canvas.keyPressed(UP);
        RaceTest.drive(0, -190, -215);                 // past the first waypoint
        assertEquals(2, lapProgress[0]);
        assertEquals(1, ((int[]) get("places"))[0]);
        RaceTest.drive(0, -10, -25);                   // the finish line without the checkpoint
        assertEquals(0, (int) get("lapsDone"));
        RaceTest.drive(200, -40, -60);                 // the checkpoint, then the finish line with no waypoint
        RaceTest.drive(0, -10, -25);
        assertEquals(0, (int) get("lapsDone"));
        RaceTest.drive(200, -190, -215);               // the next waypoint, then the finish line: a lap
        RaceTest.drive(0, -10, -25);
        assertEquals(1, (int) get("lapsDone"));
        canvas.keyReleased(UP);
        canvas.keyPressed(DOWN);
        waitFor(() -> (Integer) get("speed") == 0, "the car to stop");
        canvas.keyReleased(DOWN);

        boolean[] done = get("doneFlags");
        // the game hands out a finished opponent's place on the tick after it sets its done flag
        waitFor(() -> done[1] && ((int[]) get("places"))[1] != 0, "the opponent's finish and place");
        assertEquals(2, ((int[]) get("places"))[0]);
        assertEquals(1, ((int[]) get("places"))[1]);
        assertFalse(done[0]);
        RaceTest.driveLaps(1);
        waitMenu(38);
        assertEquals(2, ((int[]) get("places"))[0]);
    }
}
