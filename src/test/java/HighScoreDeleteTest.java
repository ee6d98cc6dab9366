/*
 * From a 10-point game over, the name-entry screen (mode 2) must ignore the left soft key on an
 * empty name and stay current. After fire and the left soft key, the first stored name must still
 * be empty.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreDeleteTest {
    @Test
    public void deleteOnAnEmptyNameChangesNothing() throws Exception {
        Harness.startToMainMenu();
        Harness.gameOver(10);
        Harness.press(Harness.RIGHT_SOFT);
        OptionMenu menu = (OptionMenu) Harness.current();
        assertEquals("", menu.entryName);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals("", menu.entryName);
        assertEquals(2, menu.mode);
        assertEquals(menu, Harness.current());
        Harness.press(Harness.FIRE);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals("", menu.entryName);
        assertEquals("", ((String[][]) HighScoreEntryTest.field(menu, "names"))[0][0]);
    }
}
