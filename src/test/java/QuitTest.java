/*
 * Plays a new game through tutorial pages 39..44, drives forward, then brakes until the speed is 0
 * and notes the car's centre and heading. It then calls destroyApp and checks that the canvas's
 * tables are null and that record 1 of the "NightRacing" store holds the race states, the tutorial
 * step, coins and that exact position.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class QuitTest extends GameDriver {
    /** Quitting from the host in the hub saves the hub state into the slot's record and releases the tables. */
    @Test
    public void destroyAppSavesTheHubStateAndReleases() throws Exception {
        newGameIntoHub();
        // Only pages 39..44 are passed, so the record shows the first tutorial part done.
        for (int page = 39; page <= 44; page++) {
            waitMenu(page);
            press(SELECT);
        }
        waitMenu(-1);
        hold(UP, 100);
        canvas.keyPressed(DOWN);
        waitFor(() -> (Integer) get("speed") == 0, "the car to stop");
        canvas.keyReleased(DOWN);
        int[] car = ((int[][]) get("carShapes"))[1];
        int x = car[8], z = car[9], heading = get("heading");
        // A nonzero z shows the car has left its start, so the saved position is a real check.
        assertNotEquals(0, z);

        ((DMNRMIDlet) get("midlet")).destroyApp(true);

        assertNull(get("codeTable"));
        assertNull(get("pathSegments"));
        assertNull(get("raceRows"));
        RecordStore store = RecordStore.openRecordStore("NightRacing", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        record.skipBytes(record.readByte());               // the name
        // Rows 9 and 19 are stored as -3, every other race as -1.
        for (int race = 0; race < 20; race++) assertEquals(race == 9 || race == 19 ? -3 : -1, record.readShort());
        assertEquals(1, record.readByte());                // the tutorial's first part is done
        record.skipBytes(20);                              // car 0's stats
        for (int car2 = 1; car2 < 5; car2++) assertEquals(-1, record.readShort());
        assertEquals(300, record.readInt());               // coins
        record.skipBytes(8 + 1);                           // points, current car
        assertEquals(x, record.readInt());
        assertEquals(z, record.readInt());
        // The int between z and heading is read only to step past it.
        record.readInt();
        assertEquals(heading, record.readInt());
    }
}
