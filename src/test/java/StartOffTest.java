/*
 * Runs StartOnTest's prompt check with the right soft key, expecting sound and music off.
 */
import org.junit.Test;

public class StartOffTest {
    @Test
    public void rightSoftKeyTurnsMusicAndSoundOff() throws Exception {
        Harness.start();
        StartOnTest.checkPrompt(Harness.RIGHT_SOFT, false);
    }
}
