import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** New game in an empty slot, new game over a slot, continue: in this order on one MIDlet, each starts where the one before ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSlotTest extends GameDriver {
    static final byte[] EMPTY = {-1};

    @BeforeClass
    public static void start() {
        startToMainMenu();
    }

    /** The slot's record, read through the game's own record store. */
    static byte[] record(int slot) throws Exception {
        Method open = SceneCanvas.class.getDeclaredMethod("openRecordStore", boolean.class);
        Method close = SceneCanvas.class.getDeclaredMethod("closeRecordStore");
        open.setAccessible(true);
        close.setAccessible(true);
        assertTrue((Boolean) open.invoke(null, false));
        try {
            return ((RecordStore) get("recordStore")).getRecord(slot + 1);
        } finally {
            close.invoke(null);
        }
    }

    static byte[] name(int slot) {
        return ((byte[][][]) get("codeTable"))[5][slot];
    }

    /** What startNewGame names a fresh slot: slot 0's name without its number, a blank, the slot's digit. */
    static byte[] freshName(int slot) {
        byte[] start = get("nameStem");
        byte[] name = Arrays.copyOf(start, start.length + 2);
        name[start.length + 1] = (byte) (slot + 2);
        return Arrays.copyOfRange(name, 1, name.length);
    }

    /** An empty slot opens the name entry; the kept name heads menu 8 and is the slot's record. */
    @Test
    public void a_newGameInEmptySlot() throws Exception {
        choose(0);
        waitMenu(5);
        assertArrayEquals(EMPTY, record(1));
        choose(1);
        waitMenu(7);
        // The back key leaves the slot empty, and coming back starts the name afresh.
        press('5');
        press(BACK);
        waitMenu(5);
        assertArrayEquals(EMPTY, record(1));
        choose(1);
        waitMenu(7);
        assertArrayEquals(freshName(1), Arrays.copyOfRange(name(1), 1, name(1).length));
        choose(1);
        // Item 1 deletes letter after letter; the last delete is refused, one letter stays.
        for (int i = 0; i < freshName(1).length; i++) press(SELECT);
        assertEquals(2, name(1).length);
        byte[][] taps = ((byte[][][]) get("codeTable"))[6];
        press('2');
        press('2');
        press(RIGHT);
        press('3');
        press(RIGHT);
        press('0');
        press(LEFT);
        press('4');
        assertArrayEquals(new byte[] {taps[0][2], taps[2][1], taps[8][1]}, Arrays.copyOfRange(name(1), 1, 4));
        choose(0);
        waitMenu(8);
        byte[] kept = name(1);
        assertEquals(4, kept.length);
        assertTrue(kept[0] > 0); // measured once kept
        assertArrayEquals(kept, ((byte[][][]) get("codeTable"))[1][8]);
        byte[] saved = record(1);
        assertEquals(kept.length, saved[0]);
        assertArrayEquals(kept, Arrays.copyOfRange(saved, 1, saved.length));
    }

    /** Menu 5's fifth item, a slot, menu 10, back to 5: the slot starts over. */
    @Test
    public void b_newGameOverASlot() throws Exception {
        press(BACK); // leaving menu 8 saves the game into slot 1
        waitMenu(5);
        assertTrue(record(1).length > name(1).length + 1);
        choose(4);
        waitMenu(9);
        choose(1);
        waitMenu(10);
        press(SELECT);
        waitMenu(5);
        assertArrayEquals(EMPTY, record(1));
        assertArrayEquals(freshName(1), Arrays.copyOfRange(name(1), 1, name(1).length));
    }

    /** A slot saved on leaving menu 8 continues into menu 8 with its state after the MIDlet restarts. */
    @Test
    public void c_continueAfterRestart() throws Exception {
        choose(0);
        waitMenu(7);
        choose(0);
        waitMenu(8);
        // A game played so far: coins, a second car bought and driven, a race won, a place in the hub.
        SceneCanvas.coins = 4321;
        Method buy = SceneCanvas.class.getDeclaredMethod("selectCar", short.class, boolean.class, boolean.class);
        buy.setAccessible(true);
        buy.invoke(null, (short) 2, false, false);
        short[] car = ((short[][]) get("carStats"))[2].clone();
        car[0] += 7;
        ((short[][]) get("carStats"))[2][0] = car[0];
        ((short[][]) get("raceRows"))[0][0] = 1;
        int[] place = {5 * 4096, -7 * 4096};
        ((int[][]) get("carShapes"))[1][8] = place[0];
        ((int[][]) get("carShapes"))[1][9] = place[1];
        byte[] kept = name(0);
        press(BACK);
        waitMenu(5);
        press(BACK);
        waitMenu(0);
        choose(3);
        waitMenu(3);
        choose(0);
        waitFor(() -> !SceneCanvas.running, "the MIDlet to end");
        canvas.gameThread.join();

        // MicroEmulator starts the MIDlet again in this JVM, on the same record store.
        SceneCanvas first = canvas;
        SceneCanvas.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> SceneCanvas.instance != null, "the canvas");
        canvas = SceneCanvas.instance;
        assertNotSame(first, canvas);
        waitMenu(68);
        press(SELECT);
        waitMenu(0);
        assertEquals(300, SceneCanvas.coins);
        choose(0);
        waitMenu(5);
        choose(0);
        waitMenu(8);
        assertArrayEquals(kept, ((byte[][][]) get("codeTable"))[1][8]);
        assertEquals(4321, SceneCanvas.coins);
        assertEquals(2, SceneCanvas.currentSlot);
        assertEquals(-1, ((short[]) get("forSale"))[2]);
        assertArrayEquals(car, ((short[][]) get("carStats"))[2]);
        assertEquals(1, ((short[][]) get("raceRows"))[0][0]);
        assertEquals(-1, ((short[][]) get("raceRows"))[1][0]);
        assertEquals(place[0], ((int[][]) get("carShapes"))[1][8]);
        assertEquals(place[1], ((int[][]) get("carShapes"))[1][9]);
    }
}
