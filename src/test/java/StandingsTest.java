import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class StandingsTest extends GameDriver {
    /** A race's places give points; menu 8's item 2 (menu 64) ranks the four by points. */
    @Test
    public void standingsRankTheFourByPoints() throws Exception {
        RaceTest.newGameToFirstRace();
        RaceTest.enterFirstRace();
        boolean[] done = get("doneFlags");
        waitFor(() -> done[1], "the opponent's two laps");
        RaceTest.driveLaps(2);
        waitMenu(38);
        choose(0);
        waitMenu(-1);
        assertArrayEquals(new short[] {1, 2, 0, 0}, get("standingPoints"));
        sleep(100);
        press(BACK);
        waitMenu(8);
        choose(2);
        waitMenu(64);
        byte[][][] texts = get("codeTable");
        byte[][] points = get("optionList");
        // rank 0: the opponent (2 points), rank 1: the player (1), then the other two (0) in order
        byte[][] names = {texts[1][40], texts[5][0], texts[1][41], texts[1][42]};
        int[] expected = {2, 1, 0, 0};
        for (int rank = 0; rank < 4; rank++) {
            assertArrayEquals(names[rank], texts[64][rank]);
            assertEquals(2, points[rank].length);
            assertEquals(expected[rank] + 1, points[rank][1]);
        }
        press(BACK);
        waitMenu(8);

        // Cup row 9's results: participant 1 takes the cup leader's entry (1 of 0..2, points
        // before this race), and participant 2 another one, also when it finishes ahead.
        SceneCanvas.pauseGame();
        sleep(100);
        SceneCanvas.level = 9;
        set("opponentCount", 2);
        set("places", new int[] {1, 3, 2});
        set("doneFlags", new boolean[] {true, true, true});
        set("elapsedTimes", new int[] {1000, 3000, 2000});
        set("standingPoints", new short[] {0, 0, 1, 1});
        Method results = SceneCanvas.class.getDeclaredMethod("setupMenu", int.class);
        results.setAccessible(true);
        results.invoke(null, 38);
        int[] entries = get("elapsedTimes");
        assertEquals(2, entries[1]);
        assertNotEquals(2, entries[2]);
    }
}
