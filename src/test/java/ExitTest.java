import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theExitRowEndsTheMidlet() throws Exception {
        Harness.startToMainMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() == MainMidlet.instance);
        exit();
        assertFalse(MIDletBridge.getCurrentMIDlet() == MainMidlet.instance);
        assertFalse(Harness.current() instanceof FootballCanvas);
    }

    /**
     * The classes stay loaded between two starts, as in the emulator's launcher.
     */
    @Test
    public void aSecondStartAfterExitPlays() throws Exception {
        Harness.startToMainMenu();
        exit();
        Harness.startToMainMenu();
        Harness.play();
    }

    private static void exit() throws Exception {
        while (Harness.getInt("menuSelection") != 5) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
    }
}
