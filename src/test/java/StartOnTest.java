/*
 * Starts the app and answers the startup prompt with the left soft key. checkPrompt, shared with
 * StartOffTest, checks that the prompt is drawn and the menu is reached quickly. It also checks
 * that the choice is stored and held in soundOn and musicOn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartOnTest {
    @Test
    public void leftSoftKeyTurnsMusicAndSoundOnAndFireSkipsToTheMenu() throws Exception {
        Harness.start();
        checkPrompt(Harness.LEFT_SOFT, true);
    }

    /**
     * Shared with StartOffTest: the prompt shows, the key saves its choice in store "A" (sound at
     * byte 0, music at byte 2), and fire releases skip the three 3-second waits to the menu.
     */
    static void checkPrompt(int key, boolean on) throws Exception {
        BufferedImage prompt = Harness.screen();
        assertEquals(0, prompt.getRGB(2, 2) & 0xFFFFFF);
        assertTrue(Harness.count(prompt, 0xFFFFFF, 208) > 0);
        // The 3000 ms limit is shorter than even one of the three waits, so passing it shows that
        // the fire releases skipped them.
        long begin = System.currentTimeMillis();
        assertEquals("1 2 16 3", Harness.toMainMenu(key));
        assertTrue(System.currentTimeMillis() - begin < 3000L);
        byte[] settings = Harness.record("A");
        assertEquals(on, settings[0] != 0);
        assertEquals(on, settings[2] != 0);
        assertEquals(on, ((Boolean) Harness.get("soundOn")).booleanValue());
        assertEquals(on, ((Boolean) Harness.get("musicOn")).booleanValue());
        // Pixels of the main menu row colour show that the menu itself is drawn.
        assertTrue(Harness.count(Harness.screen(), 16730112, 208) > 0);
    }
}
