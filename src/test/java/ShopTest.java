import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The three shops of the hub. */
public class ShopTest extends GameDriver {
    static int[][] shops() { return get("markerPositions"); } // radar points 0..2 are the shop entries

    /** Drives into a shop's zone and says yes to the question (menu 11). */
    static void enterShop(int shop, int menu) {
        DrivingTest.driveInto(shops()[shop]);
        waitMenu(11);
        choose(1);
        waitMenu(menu);
        assertEquals(8, SceneCanvas.currentState);
    }

    @Test
    public void tunesTradesInAndBuysCars() {
        DrivingTest.toHub();
        short[][] costs = get("costTable");
        byte[][][] flags = get("upgradeFlags");
        short[][] cars = get("carTemplates");

        // Tuning: category 5 (item 0 of menu 14). Level 1 is locked, level 0 first too dear.
        enterShop(1, 14);
        choose(0);
        waitMenu(16);
        choose(1);
        waitMenu(19);
        press(SELECT);
        waitMenu(16);
        int price = costs[5][5]; // level 0: five percentages, then the price
        choose(0);
        waitMenu(18); // 300 coins
        press(SELECT);
        waitMenu(16);
        SceneCanvas.coins = 1000;
        choose(0);
        waitMenu(17);
        choose(0);
        waitMenu(16);
        assertEquals(1000 - price, SceneCanvas.coins);
        short[] stats = SceneCanvas.carStats[0];
        int percent = costs[5][0];
        assertEquals(200 + 200 * percent / 100, stats[1]);
        assertEquals(220 + 220 * percent / 100, stats[2]);
        assertEquals(1 + 3, stats[6]);
        assertArrayEquals(new byte[] {1, 0, -1}, flags[0][5]);
        press(BACK);
        waitMenu(14);
        press(BACK);
        waitMenu(-1);

        // Dealer, trade-in (menu 20): car 1 costs its price less half the value of car 0.
        enterShop(0, 13);
        choose(1);
        waitMenu(20);
        int tradeIn = cars[1][7] - (cars[0][9] >> 1);
        SceneCanvas.coins = tradeIn - 1;
        choose(0);
        waitMenu(18);
        press(SELECT);
        waitMenu(20);
        SceneCanvas.coins = tradeIn;
        choose(0);
        waitMenu(24);
        choose(0);
        waitMenu(20);
        assertEquals(0, SceneCanvas.coins);
        assertEquals(1, SceneCanvas.currentSlot);
        assertArrayEquals(cars[1], SceneCanvas.carStats[1]);

        // Full price (menu 21): car 0 comes back as new, without the tuning it went away with.
        press(BACK);
        waitMenu(13);
        choose(0);
        waitMenu(21);
        SceneCanvas.coins = cars[0][7];
        choose(0);
        waitMenu(25);
        choose(0);
        waitMenu(21);
        assertEquals(0, SceneCanvas.coins);
        assertEquals(0, SceneCanvas.currentSlot);
        assertEquals(200, SceneCanvas.carStats[0][1]);
        assertEquals(cars[0][7], cars[0][9]);
        assertArrayEquals(new byte[] {0, -1, -1}, flags[0][5]);
        press(BACK);
        waitMenu(13);
        press(BACK);
        waitMenu(-1);

        // Parts: menu 12 lists categories 0..4, each opening its levels (menu 15).
        enterShop(2, 12);
        choose(0);
        waitMenu(15);
        press(BACK);
        waitMenu(12);
        press(BACK);
        waitMenu(-1);
        assertEquals(1, SceneCanvas.currentState);
    }
}
