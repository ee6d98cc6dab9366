/*
 * Checks that the main menu's exit row ends the MIDlet and takes the canvas off the display.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /**
     * Then a second start in this process, as from the emulator's launcher, where the classes
     * stay loaded, plays. One case: a later case would start over a MIDlet still playing.
     */
    @Test
    public void theExitRowEndsTheMidlet() throws Exception {
        Harness.startToMainMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() == MainMidlet.instance);
        // Row 5 of the main menu is exit.
        while (Harness.getInt("menuSelection") != 5) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertFalse(MIDletBridge.getCurrentMIDlet() == MainMidlet.instance);
        assertFalse(Harness.current() instanceof FootballCanvas);
        Harness.startToMainMenu();
        Harness.play();
    }
}
