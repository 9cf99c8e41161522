import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The garage (menu 8 item 1, menu 26) switches between owned cars and sells them. */
public class GarageTest extends GameDriver {
    @Test
    public void switchesAndSellsCars() {
        DrivingTest.toHub();
        short[][] cars = get("carTemplates");
        ShopTest.enterShop(0, 13); // buy car 1 at the dealer
        choose(0);
        waitMenu(21);
        SceneCanvas.coins = cars[1][7] + 100;
        choose(0);
        waitMenu(25);
        choose(0);
        waitMenu(21);
        press(BACK);
        waitMenu(13);
        press(BACK);
        waitMenu(-1);
        press(BACK);
        waitMenu(8);

        choose(1);
        waitMenu(26);
        choose(0);
        waitMenu(22);
        assertEquals(1, SceneCanvas.itemCount); // car 0, the one not driven
        choose(0);
        waitMenu(28);
        choose(1);
        waitMenu(22);
        assertEquals(0, SceneCanvas.currentSlot);

        press(BACK);
        waitMenu(26);
        choose(1);
        waitMenu(27);
        assertEquals(1, SceneCanvas.itemCount); // car 1
        choose(0);
        waitMenu(29);
        choose(0); // no
        waitMenu(27);
        assertEquals(100, SceneCanvas.coins);
        assertEquals(-1, SceneCanvas.forSale[1]);
        choose(0);
        waitMenu(29);
        choose(1); // yes
        waitMenu(27);
        assertEquals(100 + cars[1][7] / 2, SceneCanvas.coins);
        assertEquals(1, SceneCanvas.forSale[1]); // back at the dealer
        assertEquals(0, SceneCanvas.itemCount);
        assertEquals(0, DrivingTest.<byte[][][]>get("codeTable")[27].length);
        press(SELECT); // on the empty list: nothing to sell (menu 30), not car 1 again
        waitMenu(30);
        press(SELECT);
        waitMenu(27);
        assertEquals(100 + cars[1][7] / 2, SceneCanvas.coins);
    }
}
