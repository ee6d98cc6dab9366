/*
 * Checks the main menu selection with no save: it starts at row 1 and wraps between 1 and 5. After
 * saving from the pause menu, it must start at row 0 and wrap between 0 and 5, and more row pixels
 * must be drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownWrapAndContinueShowsOnlyWithASave() throws Exception {
        Harness.startToMainMenu();
        assertEquals(1, Harness.getInt("menuSelection"));
        Harness.press(Harness.UP);
        assertEquals(5, Harness.getInt("menuSelection"));
        Harness.press(Harness.DOWN);
        assertEquals(1, Harness.getInt("menuSelection"));
        int rowsWithoutSave = rowPixels();
        // Save and return to the main menu from the pause menu: the continue row shows, selected.
        Harness.play();
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor(3);
        assertEquals(0, Harness.getInt("menuSelection"));
        assertTrue(rowPixels() > rowsWithoutSave);
        Harness.press(Harness.UP);
        assertEquals(5, Harness.getInt("menuSelection"));
        Harness.press(Harness.DOWN);
        assertEquals(0, Harness.getInt("menuSelection"));
    }

    /**
     * Pixels of the menu's row colours, selected and not.
     */
    private static int rowPixels() throws Exception {
        java.awt.image.BufferedImage image = Harness.screen();
        // Both row colours are counted and summed, so the extra continue row adds pixels whether
        // it is drawn selected or not.
        return Harness.count(image, 16730112, 208) + Harness.count(image, 7325243, 208);
    }
}
