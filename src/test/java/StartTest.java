import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends GameDriver {
    /** The language menu, then a language's texts and the title, ending on the main menu. */
    @Test
    public void startsOnTheLanguageMenuAndEndsOnTheMainMenu() {
        startMidlet();
        assertEquals(4, SceneCanvas.itemCount);
        press(DOWN);
        press(SELECT);
        waitMenu(0);
        byte[][][] texts = get("codeTable");
        assertNotNull(texts);
        assertEquals(4, SceneCanvas.itemCount);
    }
}
