/*
 * Checks how play pauses and what the pause rows do. The first test's asserts show state 17 for
 * the pause menu and 5 for play. Losing the display to another screen must also pause, and
 * resuming must let frameTimer advance. The second test walks the rows: start over resets the
 * game, options open as state 18 and either soft key returns to pause. The save row returns to the
 * main menu with record "C" written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.startToMainMenu();
    }

    @Test
    public void eitherSoftKeyOrLeavingTheScreenPauses() throws Exception {
        Harness.play();
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(17, Harness.state());
        Harness.press(Harness.FIRE);
        assertEquals(5, Harness.state());
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(17, Harness.state());
        Harness.press(Harness.FIRE);
        assertEquals(5, Harness.state());
        // Another screen takes the display, as a call would, and hands it back.
        Harness.display().setCurrent(new Form(""));
        Harness.display().setCurrent(Harness.canvas());
        Harness.waitFor(17);
        Harness.press(Harness.FIRE);
        // frameTimer is read after resuming and must have grown 200 ms later, so play continues
        // after the screen came back.
        long frameTimer = ((Long) Harness.get("frameTimer")).longValue();
        Thread.sleep(200L);
        assertEquals(5, Harness.state());
        assertTrue(((Long) Harness.get("frameTimer")).longValue() > frameTimer);
    }

    @Test
    public void theRowsStartOverOpenOptionsAndSave() throws Exception {
        Harness.play();
        Harness.set("level", Integer.valueOf(2));
        Harness.set("score", Integer.valueOf(100));
        Harness.set("lives", Integer.valueOf(1));
        Harness.press(Harness.LEFT_SOFT);
        // One DOWN from the top pause row reaches start over. The game must reset to level 0,
        // score 0 and 3 lives.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitFor(13);
        assertEquals(0, Harness.getInt("level"));
        assertEquals(0, Harness.getInt("score"));
        assertEquals(3, Harness.getInt("lives"));
        Harness.press(Harness.FIRE);
        Harness.waitFor(5);
        Harness.press(Harness.LEFT_SOFT);
        // Options over the field; either soft key goes back to the pause menu.
        int[] softKeys = new int[] {Harness.LEFT_SOFT, Harness.RIGHT_SOFT};
        for (int i = 0; i < softKeys.length; ++i) {
            Harness.press(Harness.DOWN);
            Harness.press(Harness.DOWN);
            Harness.press(Harness.FIRE);
            assertEquals(18, Harness.state());
            Harness.press(softKeys[i]);
            assertEquals(17, Harness.state());
        }
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor(3);
        assertEquals(0, Harness.getInt("menuSelection"));
        // The save writes record store "C", and the main menu then opens on row 0, the continue
        // row that MainMenuTest checks.
        assertTrue(Harness.record("C") != null);
    }
}
