import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class StandingsTest extends GameDriver {
    /** Job 13: a race's places give points; menu 8's item 2 (menu 64) ranks the four by points. */
    @Test
    public void standingsRankTheFourByPoints() {
        RaceTest.newGameToFirstRace();
        RaceTest.enterFirstRace();
        boolean[] done = get("doneFlags");
        waitFor(() -> done[1], "the opponent's two laps");
        RaceTest.driveLaps(2);
        waitMenu(38);
        choose(0);
        waitMenu(-1);
        assertArrayEquals(new short[] {1, 2, 0, 0}, get("hudBytes"));
        sleep(100);
        press(BACK);
        waitMenu(8);
        choose(2);
        waitMenu(64);
        byte[][][] texts = get("codeTable");
        byte[][] points = get("blobData");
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
    }
}
