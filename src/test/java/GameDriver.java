import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts DMNRMIDlet the way MicroEmulator's Headless does and plays it through the canvas's key
 * events. Each test class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public abstract class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7, STAR = 42;

    static SceneCanvas canvas;

    /** Starts the MIDlet and waits for its language menu (menu 68). */
    static void startMidlet() {
        SceneCanvas.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DMNRMIDlet"});
        waitFor(() -> SceneCanvas.instance != null, "the canvas");
        canvas = SceneCanvas.instance;
        waitMenu(68);
    }

    /** Starts the MIDlet, picks the first language and waits for the main menu. */
    static void startToMainMenu() {
        startMidlet();
        press(SELECT);
        waitMenu(0);
    }

    static boolean settled() {
        return SceneCanvas.currentState == SceneCanvas.lastMode && (SceneCanvas.currentState & 0x20) == 0;
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void waitMenu(int menu) {
        waitFor(() -> SceneCanvas.menuId == menu && settled(), "menu " + menu + " (now " + SceneCanvas.menuId + ")");
    }

    /** Presses and releases a key once the game takes keys again. */
    static void press(int key) {
        waitFor(GameDriver::settled, "the game to take keys");
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        sleep(150);
    }

    /** Moves the cursor to item and selects it. */
    static void choose(int item) {
        waitFor(GameDriver::settled, "the game to take keys");
        while ((SceneCanvas.cursor & 7) != item) press(DOWN);
        press(SELECT);
    }

    static void hold(int key, int millis) {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(String name) {
        try {
            Field f = SceneCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            return (T) field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the car (its centre and outline) to x, z in units. */
    static void placeCar(double x, double z) {
        int[] car = ((int[][]) get("carShapes"))[1];
        int dx = (int) (x * 4096) - car[8], dz = (int) (z * 4096) - car[9];
        for (int i = 0; i < car.length; i += 2) {
            car[i] += dx;
            car[i + 1] += dz;
        }
    }

    /** A new game in slot 0 under its default name, then the first drive (menu 8 item 0). */
    static void newGameIntoHub() {
        startToMainMenu();
        choose(0);
        waitMenu(5);
        choose(0);
        waitMenu(7);
        press(SELECT);
        waitMenu(8);
        choose(0);
    }

    /** The first hint (pages 52, 53), which opens race row 0. */
    static void firstHint() {
        press(SELECT);
        waitMenu(52);
        press(SELECT);
        waitMenu(53);
        press(SELECT);
        waitMenu(-1);
    }
}
