/*
 * Drives the options screen from the main menu and compares the screen's five setting fields with
 * record store "A". openOptions moves the selection to the top row first, so each key sequence
 * starts from the same row whatever came before. The class reaches the main menu only once, so the
 * values the first test saves are the ones the second test starts from.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.startToMainMenu();
    }

    /**
     * Store "A" holds sound, sound volume, music, music volume and vibration. Keeping writes it;
     * dropping reloads it, as a restart does. Music is turned on after its volume, since the
     * emulator's music player has no volume control.
     */
    @Test
    public void theRightSoftKeyKeepsTheChangesAndTheLeftDropsThem() throws Exception {
        openOptions();
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.UP);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitFor(3);
        assertEquals(3, Harness.getInt("menuSelection"));
        // settings prints record bytes 0 to 4 in the same order that fields prints the screen's
        // values, so the strings compare directly.
        assertEquals("1 20 1 55 0", settings(Harness.record("A")));
        openOptions();
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.UP);
        Harness.press(Harness.LEFT);
        // The changes from this second visit show in the fields before the left soft key drops
        // them.
        assertEquals("1 15 1 55 1", fields());
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
        // Dropping restores both the fields and the record to what the first visit saved.
        assertEquals("1 20 1 55 0", fields());
        assertEquals("1 20 1 55 0", settings(Harness.record("A")));
    }

    @Test
    public void volumesMoveInStepsOfFiveWithinZeroAndAHundred() throws Exception {
        openOptions();
        Harness.press(Harness.DOWN);
        // LEFT is pressed only when music is on, so the volume steps below always run with music
        // off.
        if (((Boolean) Harness.get("musicOn")).booleanValue()) {
            Harness.press(Harness.LEFT);
        }
        Harness.press(Harness.DOWN);
        assertBounds("musicVolume");
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        assertBounds("volume");
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(3);
    }

    private static void assertBounds(String field) throws Exception {
        // 21 steps of 5 span more than the full 0 to 100 range, so the value must have stopped at
        // 0 wherever it began. The single RIGHT then shows a step of exactly 5.
        for (int i = 0; i < 21; ++i) {
            Harness.press(Harness.LEFT);
        }
        // Volumes are held as Byte, which can hold 100 because a byte goes up to 127.
        assertEquals(0, ((Byte) Harness.get(field)).byteValue());
        Harness.press(Harness.RIGHT);
        assertEquals(5, ((Byte) Harness.get(field)).byteValue());
        for (int i = 0; i < 21; ++i) {
            Harness.press(Harness.RIGHT);
        }
        assertEquals(100, ((Byte) Harness.get(field)).byteValue());
    }

    private static void openOptions() throws Exception {
        while (Harness.getInt("menuSelection") != 3) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        Harness.waitFor(8);
        // The screen does not always open on row 0, so this steps up until it does.
        while (Harness.getInt("optionSelection") != 0) {
            Harness.press(Harness.UP);
        }
    }

    private static String settings(byte[] record) {
        return record[0] + " " + record[1] + " " + record[2] + " " + record[3] + " " + record[4];
    }

    private static String fields() throws Exception {
        String[] names = new String[] {"soundOn", "volume", "musicOn", "musicVolume", "vibrationOn"};
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < names.length; ++i) {
            // Booleans print as 1 or 0 and volumes as their number, matching how settings prints
            // the stored bytes.
            Object value = Harness.get(names[i]);
            text.append(i > 0 ? " " : "").append(value instanceof Boolean ? (((Boolean) value).booleanValue() ? "1" : "0") : value.toString());
        }
        return text.toString();
    }
}
