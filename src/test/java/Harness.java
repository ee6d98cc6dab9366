import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MainMidlet inside MicroEmulator 2.0.1 in this process, with no window: the
 * display paints into an image that tests read, record stores live in memory and start empty,
 * and key codes go in as the emulator's window hands them on. The canvas keeps its state static,
 * so a process runs one game; surefire forks one process per test class.
 */
final class Harness {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    private static J2SEMutableImage screen;

    private Harness() {
    }

    /**
     * Starts the MIDlet and waits until its canvas, at the start prompt, is current.
     */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            private final DisplayComponent displayComponent = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return screen;
                }

                public void repaintRequest(int x, int y, int width, int height) {
                    synchronized (screen) {
                        ((J2SEDeviceDisplay) deviceDisplay).paintDisplayable(screen.getImage().getGraphics(), x, y, width, height);
                    }
                }
            };

            public DisplayComponent getDisplayComponent() {
                return this.displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return this.inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return this.fontManager;
            }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.initDevice(new ArrayList(Arrays.asList(new String[] {"--device", "device/football.xml"})), null);
        screen = new J2SEMutableImage(DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(), DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
        common.startMidlet(MainMidlet.class, null);
        waitFor(19);
    }

    /**
     * Answers the start prompt and releases fire on each splash and loading screen, which skips
     * its wait, until the main menu shows. Returns the states passed on the way.
     */
    static String toMainMenu(int promptKey) throws Exception {
        release(promptKey);
        StringBuffer states = new StringBuffer();
        int last = -1;
        long end = System.currentTimeMillis() + 10000L;
        while (last != 3 && System.currentTimeMillis() < end) {
            int state = state();
            if (state != last) {
                states.append(' ').append(state);
                last = state;
            }
            release(FIRE);
            Thread.sleep(5L);
        }
        waitFor(3);
        return states.toString().trim();
    }

    /**
     * From the main menu: a new game, the score set, then the last life lost to an enemy put on
     * the player. Ends at the game-over screen.
     */
    static void gameOver(int score) throws Exception {
        while (getInt("menuSelection") != 1) {
            press(UP);
        }
        press(FIRE);
        if (state() == 13) {
            press(FIRE);
        }
        waitFor(5);
        set("score", Integer.valueOf(score));
        set("lives", Integer.valueOf(1));
        int[] enemySpeed = (int[]) get("enemySpeed");
        enemySpeed[99] = 0;
        ((int[]) get("enemyY"))[99] = getInt("playerY");
        ((int[]) get("enemyX"))[99] = getInt("playerX");
        waitFor(15);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    /**
     * Polls screenState for up to ten seconds.
     */
    static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            if (current() instanceof FootballCanvas && state() == state) {
                return;
            }
            Thread.sleep(10L);
        }
        throw new AssertionError("state " + state + " not reached, it is " + state());
    }

    /**
     * A field of FootballCanvas; instance fields are read from the canvas the MIDlet made.
     */
    static Object get(String name) throws Exception {
        Field field = FootballCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas());
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = FootballCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas(), value);
    }

    static FootballCanvas canvas() throws Exception {
        Field field = MainMidlet.class.getDeclaredField("canvas");
        field.setAccessible(true);
        return (FootballCanvas) field.get(MainMidlet.instance);
    }

    /**
     * What the current screen shows after a repaint is served.
     */
    static BufferedImage screen() {
        ((javax.microedition.lcdui.Canvas) current()).repaint();
        display().serviceRepaints();
        synchronized (screen) {
            BufferedImage image = (BufferedImage) screen.getImage();
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(image, 0, 0, null);
            return copy;
        }
    }

    /**
     * The first record of a store, or null when the store does not exist.
     */
    static byte[] record(String storeName) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(storeName, false);
        }
        catch (Exception e) {
            return null;
        }
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return data;
    }
}
