/*
 * Opens help from the main menu through Harness and checks the help text. Every wrapped line must
 * be under 182 pixels wide, and the page count must match the lines. Paging must stop at both
 * ends. Fire or the left soft key must leave help with the main menu still selecting the help row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesTurnWithinTheTextAndFireOrBackReturn() throws Exception {
        Harness.startToMainMenu();
        openHelp();
        int pages = Harness.getInt("pageCount");
        assertTrue(pages >= 2);
        Vector lines = (Vector) Harness.get("helpLines");
        Font font = (Font) Harness.get("font");
        for (int i = 0; i < lines.size(); ++i) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) < 182);
        }
        // Ceiling division: for example, 25 lines at 12 per page gives (25 + 11) / 12 = 3 pages.
        assertEquals(pages, (lines.size() + Harness.getInt("linesPerPage") - 1) / Harness.getInt("linesPerPage"));
        Harness.press(Harness.UP);
        assertEquals(0, Harness.getInt("pageIndex"));
        // This makes one press more than there are pages, so the last DOWN checks that paging
        // holds at the last page.
        for (int i = 0; i <= pages; ++i) {
            Harness.press(Harness.DOWN);
        }
        assertEquals(pages - 1, Harness.getInt("pageIndex"));
        Harness.press(Harness.UP);
        assertEquals(pages - 2, Harness.getInt("pageIndex"));
        Harness.press(Harness.FIRE);
        Harness.waitFor(3);
        assertEquals(2, Harness.getInt("menuSelection"));
        openHelp();
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
        assertEquals(2, Harness.getInt("menuSelection"));
    }

    private static void openHelp() throws Exception {
        // Steps down until row 2, the help row, is selected, wherever the selection started.
        while (Harness.getInt("menuSelection") != 2) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        Harness.waitFor(11);
    }
}
