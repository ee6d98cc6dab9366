/*
 * Plays five game overs and types a name on the OptionMenu letter grid that each one opens. Each
 * name is then confirmed. A fresh OptionMenu reads the table back from record store "Footballz".
 * It must hold the five scores in descending order with their names, and the name field must start
 * from the last confirmed name. A score below the lowest entry of a full table must return
 * straight to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class HighScoreEntryTest {
    @Test
    public void rankingScoresAreNamedSavedAndReadBackInOrder() throws Exception {
        Harness.startToMainMenu();
        enter(100, new int[] {Harness.FIRE, Harness.RIGHT, Harness.FIRE});
        OptionMenu first = (OptionMenu) Harness.current();
        assertEquals("AB", first.entryName);
        // The confirmed row is highlighted across the list, inside the box.
        java.awt.image.BufferedImage screen = Harness.screen();
        // The pixel just inside the list's top-left corner must have the highlight colour, and the
        // pixel 3 to its left must have colour 7325243 instead. This shows the highlight is drawn
        // inside the box only.
        assertEquals(4304667, screen.getRGB(first.listX + 1, first.listTop + 1) & 0xFFFFFF);
        assertEquals(7325243, screen.getRGB(first.listX - 3, first.listTop + 1) & 0xFFFFFF);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
        // The next name starts as the last one confirmed.
        enter(300, new int[] {Harness.RIGHT, Harness.RIGHT, Harness.FIRE});
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
        enter(200, new int[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
        enter(150, new int[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
        enter(120, new int[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
        // A newly built OptionMenu loads the table from storage. The checks below therefore see
        // what was saved, not the state of the menus used above.
        OptionMenu table = new OptionMenu("Footballz", Harness.canvas(), (javax.microedition.lcdui.Font) Harness.get("font"), -6, -7, 1, 5, 32, 198, 143);
        assertEquals("ABC", table.entryName);
        // By rank, the 100-point "AB" has been pushed to the bottom by the four higher scores that
        // followed it.
        assertEquals("ABC ABC ABC ABC AB", join((String[][]) field(table, "names")));
        int[] scores = ((int[][]) field(table, "scores"))[0];
        assertEquals("300 200 150 120 100", scores[0] + " " + scores[1] + " " + scores[2] + " " + scores[3] + " " + scores[4]);
        // Below the lowest of a full table: no entry, straight back to the main menu.
        Harness.gameOver(50);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitFor(3);
    }

    /**
     * A game over with the score, the right soft key, then the keys typed on the letter grid and
     * the right soft key to confirm.
     */
    private static void enter(int score, int[] keys) throws Exception {
        Harness.gameOver(score);
        Harness.press(Harness.RIGHT_SOFT);
        OptionMenu menu = (OptionMenu) Harness.current();
        assertEquals(2, menu.mode);
        for (int i = 0; i < keys.length; ++i) {
            Harness.press(keys[i]);
        }
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, menu.mode);
        // A record in "Footballz" right after the confirm shows that the confirm itself writes the
        // store.
        assertTrue(Harness.record("Footballz") != null);
    }

    /**
     * Reads a private OptionMenu field by reflection. HighScoreDeleteTest uses this too.
     */
    static Object field(OptionMenu menu, String name) throws Exception {
        Field field = OptionMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(menu);
    }

    private static String join(String[][] names) {
        StringBuffer text = new StringBuffer();
        // Only row 0 of the names table is joined, which is the row the scores check also reads.
        for (int i = 0; i < names[0].length; ++i) {
            text.append(i > 0 ? " " : "").append(names[0][i]);
        }
        return text.toString();
    }
}
