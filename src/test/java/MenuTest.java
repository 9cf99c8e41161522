import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Options, then about and exit, on one MIDlet; exit ends it, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
    @BeforeClass
    public static void start() {
        startToMainMenu();
    }

    static byte[] tail(byte[] text, int from) {
        return Arrays.copyOfRange(text, from, text.length);
    }

    /** Options flips vibration and its text, opens the three help pages, and goes back. */
    @Test
    public void a_options() {
        // A key held over several game ticks acts once, as a phone key does.
        waitFor(GameDriver::settled, "the main menu");
        hold(DOWN, 300);
        assertEquals(1, SceneCanvas.cursor);
        press(SELECT);
        waitMenu(2);
        byte[][][] texts = get("codeTable");
        byte[] head = Arrays.copyOfRange(texts[2][0], 1, 6);
        for (int vibration : new int[] {46, 45}) {
            choose(0);
            waitMenu(2);
            assertEquals(vibration, ((Byte) get("vibrationWord")).intValue());
            assertArrayEquals(head, Arrays.copyOfRange(texts[2][0], 1, 6));
            assertEquals(0, texts[2][0][6]);
            assertArrayEquals(tail(texts[1][vibration], 1), tail(texts[2][0], 7));
        }
        for (int item = 1; item <= 3; item++) {
            choose(item);
            waitMenu(64 + item);
            press(BACK);
            waitMenu(2);
        }
        press(BACK);
        waitMenu(0);
    }

    /** About and "no" return to the main menu; "yes" ends the MIDlet through exitApp. */
    @Test
    public void b_aboutAndExit() throws Exception {
        choose(2);
        waitMenu(4);
        press(BACK);
        waitMenu(0);
        choose(3);
        waitMenu(3);
        choose(1);
        waitMenu(0);
        choose(3);
        waitMenu(3);
        DMNRMIDlet midlet = get("midlet");
        choose(0);
        waitFor(() -> !SceneCanvas.running, "the game loop to stop");
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        waitFor(() -> midlet.screen == null, "the screen to be released");
        assertTrue(destroyed.getBoolean(midlet));
    }
}
