/*
 * Tests call startToMainMenu, then move between screens with press, play and waitFor. They arrange
 * and check the game by reading and writing FootballCanvas fields through reflection. screenState
 * holds the screen as a number: 19 the start prompt, 3 the main menu, 5 play, 15 game over. Every
 * key event and screen read first waits in settle, so none overlaps a paint; the shared image's
 * lock makes that wait possible.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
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
 * so a process runs one game at a time; surefire forks one process per test class.
 */
final class Harness {
    /**
     * Negative key codes for the soft keys and navigation keys, passed to the display unchanged.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    /**
     * The single image every paint draws into. Its monitor is held while a paint runs, and settle
     * and screen take it too.
     */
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
                // No repaint listeners are kept; only the tests read the image.
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return screen;
                }

                // Paints the requested area straight into the image on the calling thread, holding
                // its lock for the whole paint.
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
        // Record stores live in memory, so every process starts with none.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // Loads the device described by device/football.xml; the screen image is then sized from
        // its display.
        common.initDevice(new ArrayList(Arrays.asList(new String[] {"--device", "device/football.xml"})), null);
        // Made before the MIDlet starts, since repaintRequest locks on it and getDisplayImage
        // returns it.
        screen = new J2SEMutableImage(DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(), DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
        common.startMidlet(MainMidlet.class, null);
        waitFor(19);
    }

    /**
     * Answers the start prompt and releases fire on each splash and loading screen, which skips
     * its wait, until the main menu shows. Returns the states passed on the way.
     */
    static String toMainMenu(int promptKey) throws Exception {
        // The answer to the start prompt; startToMainMenu gives right soft.
        release(promptKey);
        StringBuffer states = new StringBuffer();
        int last = -1;
        long end = System.currentTimeMillis() + 10000L;
        // Records each change of state once, for example starting at 19 and ending at 3. After ten
        // seconds it stops, and waitFor then throws.
        while (last != 3 && System.currentTimeMillis() < end) {
            int state = state();
            if (state != last) {
                states.append(' ').append(state);
                last = state;
            }
            // Only a release, which the splash and loading screens take as the skip.
            release(FIRE);
            Thread.sleep(5L);
        }
        // Fails unless the main menu is current.
        waitFor(3);
        return states.toString().trim();
    }

    /**
     * Starts the MIDlet, turns music and sound off at the prompt and goes on to the main menu.
     */
    static void startToMainMenu() throws Exception {
        start();
        toMainMenu(RIGHT_SOFT);
    }

    /**
     * A new game, the score set, then the last life lost to an enemy put on the player. Ends at
     * the game-over screen.
     */
    static void gameOver(int score) throws Exception {
        // Works from the main menu or from any game screen.
        play();
        set("score", Integer.valueOf(score));
        set("lives", Integer.valueOf(1));
        putEnemyOnPlayer();
        // State 15 is game over.
        waitFor(15);
    }

    /**
     * Goes on to play from the main menu (a new game) or from any screen of a game, with the
     * keys a user would press there.
     */
    static void play() throws Exception {
        // At most 20 rounds. Each answers the current screen and, unless it used continue, presses
        // fire.
        for (int i = 0; i < 20 && state() != 5; ++i) {
            int state = state();
            if (state == 3) {
                // Main menu row 1 starts a new game.
                while (getInt("menuSelection") != 1) {
                    press(DOWN);
                }
            } else if (state == 15) {
                set("score", Integer.valueOf(0));
                // Game over: the score is zeroed first, then right soft leaves without fire.
                press(RIGHT_SOFT);
                continue;
            } else if (state == 17) {
                // State 17: row 0 is chosen before fire.
                while (getInt("menuSelection") != 0) {
                    press(UP);
                }
            } else if (state == 18) {
                // State 18: right soft alone moves on.
                press(RIGHT_SOFT);
                continue;
            }
            press(FIRE);
        }
        // Fails if play was not reached.
        waitFor(5);
    }

    static void clearEnemies() throws Exception {
        // Frees every enemy slot at once.
        Arrays.fill((int[]) get("enemyX"), -1979);
    }

    static int enemyCount() throws Exception {
        return slotsInUse("enemyX");
    }

    /**
     * Slots of an int array field that do not hold -1979, the canvas's mark of a free slot.
     */
    static int slotsInUse(String name) throws Exception {
        int[] slots = (int[]) get(name);
        int count = 0;
        for (int i = 0; i < slots.length; ++i) {
            // Negative positions other than -1979 still count as in use.
            if (slots[i] != -1979) {
                ++count;
            }
        }
        return count;
    }

    /**
     * An enemy standing still on the player, in the slot spawnEnemy fills first.
     */
    static void putEnemyOnPlayer() throws Exception {
        ((int[]) get("enemySpeed"))[99] = 0;
        ((int[]) get("enemyY"))[99] = getInt("playerY");
        ((int[]) get("enemyX"))[99] = getInt("playerX");
    }

    /**
     * Puts the player where its hitbox meets the one of the thing at (x, y), and waits until
     * the given field changes and the frame that changed it has ended.
     */
    static void touch(String xField, String yField, String changes) throws Exception {
        int before = getInt(changes);
        set("playerY", Integer.valueOf(getInt(yField) - 2));
        set("playerX", Integer.valueOf(getInt(xField)));
        // Gives the change five seconds; on timeout it goes on without failing.
        long end = System.currentTimeMillis() + 5000L;
        while (getInt(changes) == before && System.currentTimeMillis() < end) {
            Thread.sleep(5L);
        }
        // Frames run one at a time from the display's serial queue: a call queued now runs after
        // the rest of that frame, such as the score and the bonus countdown.
        final CountDownLatch frameEnded = new CountDownLatch(1);
        // Queued behind the frame in progress, so the latch opens only after that frame finishes.
        Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
            public void run() {
                frameEnded.countDown();
            }
        });
        // Waits five seconds at most, with no error on timeout.
        frameEnded.await(5L, TimeUnit.SECONDS);
    }

    static void touchBall() throws Exception {
        touch("targetX", "targetY", "ballsLeft");
    }

    /**
     * Pixels of one colour in the HUD strip at the top of the field.
     */
    static int hudCount(int rgb) throws Exception {
        // Covers rows 0 to hudHeight - 1 across the full width.
        return count(screen(), rgb, getInt("hudHeight"));
    }

    /**
     * Pixels of one colour in the top rows of an image.
     */
    static int count(BufferedImage image, int rgb, int rows) {
        int count = 0;
        for (int x = 0; x < image.getWidth(); ++x) {
            for (int y = 0; y < rows; ++y) {
                // Alpha is masked off, so rgb is given as 0xRRGGBB.
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    ++count;
                }
            }
        }
        return count;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(int keyCode) throws Exception {
        // settle runs before keyPressed and again, inside release, before keyReleased, so neither
        // half lands during a paint.
        settle();
        display().keyPressed(keyCode);
        release(keyCode);
    }

    static void release(int keyCode) throws Exception {
        settle();
        display().keyReleased(keyCode);
    }

    /**
     * Waits until no paint is pending or running. A phone serializes paints with key events;
     * MicroEmulator paints on a thread of its own, and the canvas shares textBuffer between the
     * two. Display.serviceRepaints is no help here: it wakes one waiter only, and the canvas
     * waits there too.
     */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 2000L;
        // Waits up to two seconds for a queued paint to start.
        while (display().isRepaintPending() && System.currentTimeMillis() < end) {
            Thread.sleep(1L);
        }
        Thread.sleep(2L);
        // A paint that has started holds the screen until it ends.
        synchronized (screen) {
            // Entering the block waits for any paint in progress to release the lock.
            screen.getImage();
        }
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
            // The state alone is not enough: the canvas must also be the current screen.
            if (current() instanceof FootballCanvas && state() == state) {
                return;
            }
            Thread.sleep(10L);
        }
        // Names the state it stopped at.
        throw new AssertionError("state " + state + " not reached, it is " + state());
    }

    /**
     * A field of FootballCanvas; instance fields are read from the canvas the MIDlet made.
     */
    static Object get(String name) throws Exception {
        // Only fields that FootballCanvas itself declares; setAccessible opens private ones.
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
        // The canvas is null until startApp has run.
        Field field = MainMidlet.class.getDeclaredField("canvas");
        field.setAccessible(true);
        return (FootballCanvas) field.get(MainMidlet.instance);
    }

    /**
     * What the current screen shows after a repaint is served.
     */
    static BufferedImage screen() throws Exception {
        ((javax.microedition.lcdui.Canvas) current()).repaint();
        // Gives the repaint time to be queued before settle waits for it.
        Thread.sleep(5L);
        settle();
        synchronized (screen) {
            BufferedImage image = (BufferedImage) screen.getImage();
            // A copy, so later paints do not change what the test reads; TYPE_INT_RGB has no
            // alpha.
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
            // With false, a missing store throws instead of being created, and that reads as null.
            store = RecordStore.openRecordStore(storeName, false);
        }
        catch (Exception e) {
            return null;
        }
        // With no filter or comparator the order is undefined, so this suits a store with one
        // record.
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return data;
    }
}
