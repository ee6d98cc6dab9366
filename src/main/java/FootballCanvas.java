/*
 * Runs a full-screen game on a 208-pixel square as a state machine keyed by the static
 * screenState. run is queued through Display.callSerially and throttled to one update per 30 ms.
 * It advances the splash timers, the one-time image loading and the play tick, in which enemies
 * move, the player moves against wall tiles, and Hitbox overlaps handle targets, bonuses and hits.
 * keyPressed and keyReleased turn keys into held-direction bits and flags and switch states, while
 * paint draws whatever the state names, with menus, help and options built from shared panel
 * helpers. Settings and one saved game live in record stores "A" and "C", and all texts are looked
 * up by key in a bundled resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is static, so it outlives the canvas and would be shared by any second
 * instance; the loaded images, draw list, audio players and menus belong to each instance.
 */
final class FootballCanvas extends GameCanvas implements GameView, Runnable, PlayerListener {
    /**
     * Image drawn centred behind the splash, loading and menu screens; run swaps it for another
     * resource as the splash stages advance, clearing the old one first so both are not held at
     * once.
     */
    static Image splashImage;
    /**
     * Scratch buffer shared by the paint helpers, the HUD digits and loadHelpText; every user
     * resets its length before writing, and the help wrapping in keyPressed reads it right after
     * loadHelpText fills it.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Filled in state 16 from "/0.png" to "/8.png" by index. Index 0 is a strip of ten digit
     * glyphs, 1 to 4 are the frame sheets for the player, enemy, target and bonus sprites, 5 is
     * the background tile, 6 the wall tile, 7 the icon repeated once per life and 8 the icon
     * beside the remaining-target count. An image that fails to load stays null.
     */
    private Image[] images = new Image[9];
    /**
     * imageCount and loadIndex drive the loading bar in paint: loadIndex is the image being read,
     * imageCount the total.
     */
    private static int imageCount = 0;
    private static int loadIndex = 0;
    private boolean imagesLoaded = false;
    /**
     * Per-frame draw list rebuilt by drawGameField: sprites holds the Sprite objects and the four
     * int arrays hold the matching position, sort key and frame. Empty sprite slots are null and
     * empty int slots hold -1979; since all five are cleared and filled in the same order, the nth
     * used entry of each describes the same sprite.
     */
    private Sprite[] sprites = null;
    private int[] spriteXs = null;
    private int[] spriteYs = null;
    private int[] spriteSortKeys = null;
    private int[] spriteFrames = null;
    private static Sprite playerSprite;
    private static int playerHalfWidth;
    private static int playerHalfHeight;
    /**
     * Player frame height divided by three; it sizes the player's hitbox and sets its draw sort
     * key.
     */
    private static int playerRadius;
    private static Sprite enemySprite;
    private static int enemyHalfWidth;
    private static int enemyHeight;
    private static int enemyHalfHeight;
    private static Sprite targetSprite;
    private static int targetWidth;
    private static int targetHalfWidth;
    private static int targetHalfHeight;
    private static Sprite bonusSprite;
    private static int bonusHalfWidth;
    private static int bonusHalfHeight;
    private static Sprite wallSprite;
    private Hashtable stringCache = new Hashtable();
    /**
     * Small plain system font used for all text; lineHeight is its height plus one.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lineHeight;
    /**
     * Selects what run, paint and the key handlers do. Values used: 19 sound prompt at start, 1
     * and 2 splash images, 16 loading, 3 main menu, 8 options, 11 help pages, 5 play, 17 pause
     * menu, 18 options over the paused field, 6 level cleared, 12 life lost, 13 ready to start, 15
     * game over, and 0 while another displayable is shown or the app quits.
     */
    private static int screenState;
    /**
     * Countdown in milliseconds for the splash and loading screens, lowered by 30 per tick, so
     * 3000 lasts about 100 ticks; releasing the confirm key sets it to 0.
     */
    private static int splashTimer = 3000;
    /**
     * Time of the last tick that reached the end of run; ticks closer than 30 ms to it are
     * re-queued without doing any work.
     */
    private static long lastFrameTime = 0L;
    /**
     * These flags are rebuilt on each key event by updateKeyFlags and are true only while keyHeld
     * is set.
     */
    private static boolean leftSoftPressed;
    private static boolean rightSoftPressed;
    private static boolean confirmPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean upLeftPressed;
    private static boolean upRightPressed;
    private static boolean downLeftPressed;
    private static boolean downRightPressed;
    /**
     * Left margin and total horizontal inset of the menu panels, set to 34 and 68 by
     * drawBackground, so panels are 140 pixels wide and centred on the 208-pixel screen. They stay
     * 0 until drawBackground first runs.
     */
    private int panelLeft = 0;
    private int panelInset = 0;
    private int inputTimeout = 200;
    private static RecordStore settingsStore = null;
    private static RecordStore saveStore = null;
    private static String playerName = "";
    /**
     * Particle pool of 40 slots as parallel arrays; particleX of -1979 marks a free slot.
     * Velocities are in tenths of a pixel per tick, and accelerations change them by whole units
     * each tick.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static int[] particleAX;
    private static int[] particleAY;
    private static int[] particleColor;
    private static int[] particleSize;
    private static int[] particleLife;
    /**
     * Shared generator for spawn positions, enemy directions, bonus types and particle motion.
     */
    private static Random random;
    private static boolean soundOn;
    /**
     * Sound volume in percent; the options screen moves it in steps of 5 between 0 and 100, and
     * playSound passes it to the player's VolumeControl. musicVolume below works the same way for
     * music.
     */
    private static byte volume;
    /**
     * Only ever set to 0, so the test in playSound that reads it always passes.
     */
    private int soundCooldown = 0;
    /**
     * Two sound channels, each with its player, the resource name it was built from and whether it
     * is playing, kept per index by playSound and playerUpdate.
     */
    private Player[] soundPlayers = new Player[2];
    private String[] soundNames = new String[2];
    private boolean[] soundStarted = new boolean[2];
    private static boolean musicOn;
    private static byte musicVolume;
    /**
     * Current music player, or null when none; stopMusic closes it and playMusic replaces it.
     */
    private Player musicPlayer = null;
    private static boolean vibrationOn;
    private OptionMenu menu = null;
    /**
     * Whether record store "C" holds a saved game; refreshed by showMenu and used to show or hide
     * the first main menu item.
     */
    private static boolean hasSave;
    /**
     * Height of the top HUD strip, set by setupLevel to the life icon width plus 4; the play area
     * and all spawn and collision tests start below it.
     */
    private static int hudHeight;
    private static int level;
    private static boolean moveLeft;
    private static boolean moveRight;
    private static boolean moveUp;
    private static boolean moveDown;
    /**
     * Cycles 0, 1, 2 and is added to the direction's base frame, so each direction animates
     * through three frames.
     */
    private static int playerAnimFrame;
    /**
     * Targets still to collect in this level; the level ends when it reaches 0.
     */
    private static int ballsLeft;
    /**
     * paint redraws the HUD strip only while this is set; otherwise nothing drawn in play touches
     * that strip, since the field background is clipped to start below it.
     */
    private static boolean redrawHud;
    /**
     * Set when finishing a level also grants a life, so the level-cleared screen shows the extra
     * line.
     */
    private static boolean extraLifeAwarded;
    private static int backgroundTileSize;
    private static int lifeIconWidth;
    private static int scoreIconWidth;
    private static int digitWidth;
    private static int digitHeight;
    private static int playerX;
    private static int playerY;
    private static int playerWidth;
    private static int lives;
    private static int score;
    /**
     * powerUpType is the kind of the last collected bonus and powerUpTimer its remaining ticks,
     * 200 at pickup and lowered once per play tick. Type 0 slows enemies to 0 or 1 pixel a tick, 1
     * makes touching an enemy remove it for 40 points, 2 doubles the base target points to 10 and
     * 3 adds 2 to the player's speed.
     */
    private static int powerUpType;
    private static int powerUpTimer;
    private static int targetX;
    private static int targetY;
    /**
     * targetFrame and bonusFrame run 0, 1, 2, -2, -1, 0 and so on, and their absolute value is the
     * sprite frame, so the animation goes back and forth over frames 0 to 2.
     */
    private static int targetFrame;
    /**
     * bonusX of -1979 means no bonus is on the field. bonusCooldown counts the target pickups left
     * before spawnBonus places the next one.
     */
    private static int bonusX;
    private static int bonusY;
    private static int bonusType;
    private static int bonusValue;
    private static int bonusCooldown;
    private static int bonusFrame;
    private static int bonusImageWidth;
    /**
     * wallWidth is the wall tile's width, wallHeight the row spacing picked from it in state 16,
     * and wallSize equals wallWidth; collidesWithWall uses wallSize as each tile's vertical
     * extent, while setupLevel spaces rows by wallHeight.
     */
    private static int wallWidth;
    private static int wallHeight;
    private static int wallSize;
    /**
     * Hitboxes are recomputed in place before each test rather than created per frame.
     */
    private static Hitbox playerHitbox;
    private static Hitbox targetHitbox;
    private static Hitbox bonusHitbox;
    /**
     * Up to 30 wall tiles by top-left corner; wallX of -1979 marks an unused slot.
     */
    private static int[] wallX;
    private static int[] wallY;
    /**
     * Up to 100 enemies by centre point; enemyX of -1979 marks a free slot. enemyDirection 0 moves
     * left, 1 right, 2 up and 3 down, and enemySpeed is pixels per tick.
     */
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyDirection;
    private static int[] enemySpeed;
    private static Hitbox enemyHitbox;
    /**
     * Points scored since the level began; reset by setupLevel and startNewGame and raised by
     * addScore.
     */
    private static int levelPoints;
    /**
     * 9999 marks no game action; the key handlers leave it there for the soft keys, which skip
     * getGameAction.
     */
    private int currentGameAction = 9999;
    /**
     * Held direction bits: 2 up, 4 left, 0x20 right, 0x40 down and 0x100 fire. keyPressed sets
     * them, keyReleased clears them and run reads them on each play tick.
     */
    private int moveKeys = 0;
    private boolean keyHeld = false;
    private int lastKeyCode = 0;
    /**
     * helpLines holds the wrapped help text, linesPerPage how many lines fit on one screen, and
     * pageIndex and pageCount the paging position.
     */
    private Vector helpLines;
    private int linesPerPage;
    private int pageIndex;
    private int pageCount;
    /**
     * Highlighted row in the main menu or the pause menu, whichever is showing; in the main menu,
     * row 0 is hidden and skipped unless a save exists.
     */
    private static int menuSelection;
    /**
     * Highlighted options row, 0 to 4: vibration, music, music volume, sound and sound volume, in
     * the order drawOptionsMenu lists them.
     */
    private static int optionSelection;
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    private static boolean initialized = false;
    /**
     * Milliseconds since the last target was collected, raised by 30 per play tick and used for
     * the quick-collect bonus.
     */
    private long frameTimer = 0L;

    static {
        // Slots start at 0, not -1979, so setupLevel must clear the particle, wall and enemy
        // arrays before any frame of play is drawn or updated.
        particleX = new int[40];
        particleY = new int[40];
        particleVX = new int[40];
        particleVY = new int[40];
        particleAX = new int[40];
        particleAY = new int[40];
        particleColor = new int[40];
        particleSize = new int[40];
        particleLife = new int[40];
        random = new Random();
        playerHitbox = new Hitbox();
        targetHitbox = new Hitbox();
        bonusHitbox = new Hitbox();
        wallX = new int[30];
        wallY = new int[30];
        enemyX = new int[100];
        enemyY = new int[100];
        enemyDirection = new int[100];
        enemySpeed = new int[100];
        enemyHitbox = new Hitbox();
    }

    /**
     * Reads the text table from the start on every call: an int count, then count pairs of UTF
     * strings, key before value. It returns the trimmed value of the first matching key, and null
     * when none matches, when the count is 0, or when any read fails, including a missing
     * resource. paint calls it several times per frame, so each call rescans the resource;
     * getCachedText stores results instead.
     */
    private String lookupText(String key) {
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream("/s.b");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // The count at the head of the resource bounds the scan; a count of 0 or less ends it
            // at once with null.
            int count = dataInputStream.readInt();
            while (count > 0) {
                String entryKey = dataInputStream.readUTF();
                String entryValue = dataInputStream.readUTF();
                if (entryKey.equals(key)) {
                    return entryValue.trim();
                }
                --count;
            }
            return null;
        }
        catch (Throwable throwable) {
            return null;
        }
        finally {
            // Closing in finally runs on every exit, including the early return on a match.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Throwable throwable) {}
            }
        }
    }

    /**
     * Returns the stored string after the first lookup of a key, so later calls do not reopen the
     * resource.
     */
    private String getCachedText(String key) {
        if (this.stringCache.containsKey(key)) {
            return (String)this.stringCache.get(key);
        }
        String value = this.lookupText(key);
        this.stringCache.put(key, value);
        return value;
    }

    /**
     * Centres text in the current clip: for a clip starting at 0 that is 208 wide and text 40
     * pixels wide, x is 84. Callers set the clip first to centre within a bar or panel.
     */
    private static void drawCenteredText(String text, int y, Graphics g) {
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Averages the clip's left edge with the canvas width instead of using the clip width: with
     * clip x 0, a 208-pixel canvas and 50-pixel text, x is 79, so narrowing the clip from the
     * right does not move the text.
     */
    private static void drawCenteredInCanvas(String text, int y, Graphics g, Canvas canvas) {
        int x = (g.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawLeftText(String text, int y, Graphics g) {
        g.drawString(text, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Places text so it ends 3 pixels inside the clip's right edge, mirroring drawLeftText's
     * 3-pixel left margin.
     */
    private static void drawRightText(String text, int y, Graphics g) {
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(text) - 3);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each digit by clipping to one glyph cell and drawing the whole strip shifted left by
     * digitWidth times the digit value, so only that glyph falls inside the clip. For digitWidth
     * 6, the digit 7 draws the strip at x - 42. Characters that are not digits leave a 3-pixel
     * gap. The clip is left on the last glyph, so callers reset it.
     */
    private void drawDigits(String text, int x, int y, Graphics g) {
        Image digits = this.images[0];
        for (int i = 0; i < text.length(); ++i) {
            int digitIndex = "0123456789".indexOf(text.charAt(i));
            if (digitIndex < 0) {
                x += 3;
                continue;
            }
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(digits, x - digitWidth * digitIndex, y, Graphics.TOP | Graphics.LEFT);
            x += digitWidth + 1;
        }
    }

    /**
     * Decodes UTF-8 by the lead byte alone: below 128 is one byte, below 224 starts a two-byte
     * sequence and anything else a three-byte one, with continuation bytes contributing their low
     * six bits. For 0xC3 0xA9, (0x03 << 6) | 0x29 gives 0xE9. The input must end on a complete
     * sequence. The output never has more characters than the input has bytes, so the array sized
     * to the input always fits.
     */
    private static String decodeUtf8(byte[] data) {
        int len = data.length;
        char[] chars = new char[len];
        int i = 0;
        int j = 0;
        while (i < len) {
            int second;
            int c = data[i] & 0xFF;
            if (c < 128) {
                chars[j] = (char)c;
                ++j;
            } else if (c < 224) {
                ++i;
                second = data[i] & 0x3F;
                chars[j] = (char)((c & 0x1F) << 6 | second);
                ++j;
            } else {
                ++i;
                second = data[i] & 0x3F;
                ++i;
                int third = data[i] & 0x3F;
                int code = (c & 0xF) << 12 | second << 6 | third;
                // skip the byte order mark
                if (code == 65279) {
                    // The shared ++i at the bottom is skipped by continue, so this one moves past
                    // the third byte.
                    ++i;
                    continue;
                }
                chars[j] = (char)code;
                ++j;
            }
            ++i;
        }
        // j counts decoded characters, which is fewer than the byte count whenever a multibyte
        // sequence or byte order mark was read.
        return new String(chars, 0, j);
    }

    /**
     * One tick of the game loop, queued on the event thread by Display.callSerially. Each branch
     * that keeps running re-queues itself; states without a case here, such as the pause menu,
     * fall through without re-queuing, so the loop stops until a key handler queues it again. The
     * loop also stops while another displayable is current.
     */
    public final void run() {
        Thread.yield();
        // Seeds the throttle on the first tick so the 30 ms test below has a starting point.
        if (lastFrameTime == 0L) {
            lastFrameTime = System.currentTimeMillis();
        }
        // Ticks closer than 30 ms to the last completed one re-queue themselves and do nothing
        // else, which spaces game updates at least 30 ms apart.
        if (System.currentTimeMillis() - lastFrameTime < 30L) {
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            return;
        }
        // Returns without re-queuing, so no updates run while the OptionMenu or another
        // displayable is shown.
        if (Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
            return;
        }
        switch (screenState) {
            // First splash: count down, then free the current image, load the next one and move to
            // state 2 with a fresh 3000 ms timer.
            case 1: {
                if (splashTimer > 0) {
                    splashTimer -= 30;
                } else {
                    splashImage = null;
                    System.gc();
                    splashImage = FootballCanvas.loadImage("/l.png");
                    screenState = 2;
                    splashTimer = 3000;
                    this.repaint();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            }
            // The second splash works the same way and leads to the loading state 16.
            case 2: {
                if (splashTimer > 0) {
                    splashTimer -= 30;
                } else {
                    splashImage = null;
                    System.gc();
                    splashImage = FootballCanvas.loadImage("/s.png");
                    screenState = 16;
                    splashTimer = 3000;
                    this.repaint();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            }
            // Play tick. Enemies move and are tested first, against the player box left by the
            // previous tick; a hit may change screenState, which is why each later step checks
            // that it is still 5.
            case 5: {
                this.updateEnemies();
                if (screenState == 5) {
                    System.out.println("update player");
                    // Diagonals are tested first so two held bits combine; digit keys 1, 3, 7 and
                    // 9 also reach diagonals through their own flags. Speed is 3 pixels, or 5
                    // while power-up type 3 is active.
                    FootballCanvas.moveLeft = (this.moveKeys & 4) != 0;
                    FootballCanvas.moveRight = (this.moveKeys & 32) != 0;
                    FootballCanvas.moveUp = (this.moveKeys & 2) != 0;
                    FootballCanvas.moveDown = (this.moveKeys & 64) != 0;
                    int speed = 3;
                    if (FootballCanvas.powerUpTimer > 0 && FootballCanvas.powerUpType == 3) {
                        speed += 2;
                    }
                    int newX = FootballCanvas.playerX;
                    int newY = FootballCanvas.playerY;
                    // The player sheet is 8 by 3, 24 frames. Each direction has three consecutive
                    // frames from its base: left 0, up-left 3, up 6, up-right 9, right 12, down
                    // 15, down-left 18 and down-right 21, and playerAnimFrame picks one of the
                    // three.
                    if (FootballCanvas.playerAnimFrame < 2) {
                        ++FootballCanvas.playerAnimFrame;
                    } else {
                        FootballCanvas.playerAnimFrame = 0;
                    }
                    if (FootballCanvas.moveLeft && FootballCanvas.moveUp || FootballCanvas.upLeftPressed) {
                        newX -= speed;
                        newY -= speed;
                        FootballCanvas.playerSprite.setFrame(3 + FootballCanvas.playerAnimFrame);
                    } else if (FootballCanvas.moveLeft && FootballCanvas.moveDown || FootballCanvas.downLeftPressed) {
                        newX -= speed;
                        newY += speed;
                        FootballCanvas.playerSprite.setFrame(18 + FootballCanvas.playerAnimFrame);
                    } else if (FootballCanvas.moveDown && FootballCanvas.moveRight || FootballCanvas.downRightPressed) {
                        newX += speed;
                        newY += speed;
                        FootballCanvas.playerSprite.setFrame(21 + FootballCanvas.playerAnimFrame);
                    } else if (FootballCanvas.moveRight && FootballCanvas.moveUp || FootballCanvas.upRightPressed) {
                        newX += speed;
                        newY -= speed;
                        FootballCanvas.playerSprite.setFrame(9 + FootballCanvas.playerAnimFrame);
                    } else if (FootballCanvas.moveLeft) {
                        newX -= speed;
                        FootballCanvas.playerSprite.setFrame(0 + FootballCanvas.playerAnimFrame);
                    } else if (FootballCanvas.moveDown) {
                        newY += speed;
                        FootballCanvas.playerSprite.setFrame(15 + FootballCanvas.playerAnimFrame);
                    } else if (FootballCanvas.moveRight) {
                        newX += speed;
                        FootballCanvas.playerSprite.setFrame(12 + FootballCanvas.playerAnimFrame);
                    } else if (FootballCanvas.moveUp) {
                        newY -= speed;
                        FootballCanvas.playerSprite.setFrame(6 + FootballCanvas.playerAnimFrame);
                    }
                    // The hitbox takes the proposed position before the wall test, so if the move
                    // is refused the box still sits at the refused spot for this tick's bonus and
                    // target tests. The wall test checks the centre point only, not the box.
                    FootballCanvas.updatePlayerHitbox(newX, newY);
                    if (!FootballCanvas.collidesWithWall(newX, newY)) {
                        FootballCanvas.playerX = newX;
                        FootballCanvas.playerY = newY;
                    }
                }
                // A collected bonus starts its power-up for 200 ticks, replacing any active one,
                // and gives 30 points.
                if (screenState == 5 && FootballCanvas.bonusX != -1979) {
                    if (FootballCanvas.bonusFrame < 2) {
                        ++FootballCanvas.bonusFrame;
                    } else {
                        FootballCanvas.bonusFrame = -2;
                    }
                    FootballCanvas.bonusSprite.setFrame(Math.abs(FootballCanvas.bonusFrame));
                    if (FootballCanvas.bonusHitbox.intersects(FootballCanvas.playerHitbox)) {
                        FootballCanvas.spawnParticleBurst(FootballCanvas.bonusX, FootballCanvas.bonusY, 6531552, 12);
                        FootballCanvas.bonusX = -1979;
                        FootballCanvas.powerUpType = FootballCanvas.bonusType;
                        FootballCanvas.powerUpTimer = 200;
                        this.playMenuSound();
                        FootballCanvas.addScore(30);
                    }
                }
                if (screenState == 5) {
                    // frameTimer counts 30 ms per tick rather than reading the clock, so it
                    // measures ticks since the last target pickup.
                    this.frameTimer += 30L;
                    if (FootballCanvas.targetFrame < 2) {
                        ++FootballCanvas.targetFrame;
                    } else {
                        FootballCanvas.targetFrame = -2;
                    }
                    FootballCanvas.targetSprite.setFrame(Math.abs(FootballCanvas.targetFrame));
                    // Collecting a target lowers ballsLeft and forces a HUD redraw for the new
                    // count.
                    if (FootballCanvas.targetHitbox.intersects(FootballCanvas.playerHitbox)) {
                        FootballCanvas.spawnParticleBurst(FootballCanvas.targetX, FootballCanvas.targetY, 0xFFFFFF, 12);
                        --FootballCanvas.ballsLeft;
                        FootballCanvas.redrawHud = true;
                        // Level cleared: level advances first, then a life is added when the new
                        // level plus one is a multiple of 3 and lives are below 3. Starting from
                        // level 0, that happens on clearing the second, fifth and eighth levels.
                        if (FootballCanvas.ballsLeft == 0) {
                            System.gc();
                            ++FootballCanvas.level;
                            screenState = 6;
                            FootballCanvas.extraLifeAwarded = false;
                            if ((FootballCanvas.level + 1) % 3 == 0 && FootballCanvas.lives < 3) {
                                ++FootballCanvas.lives;
                                FootballCanvas.extraLifeAwarded = true;
                            }
                            this.playMusic("/mlc.mid", 1);
                            this.frameTimer = 0L;
                            this.repaint();
                            Display.getDisplay(MainMidlet.instance).callSerially(this);
                        } else {
                            // Points are 5, or 10 with power-up type 2. Within 3000 ms both shifts
                            // apply, a factor of 8; within 6000 ms only the second, a factor of 2.
                            // So a base of 5 gives 40, 10 or 5.
                            int points = 5;
                            if (FootballCanvas.powerUpTimer > 0 && FootballCanvas.powerUpType == 2) {
                                points = 10;
                            }
                            if (this.frameTimer <= 3000L) {
                                points <<= 2;
                            }
                            if (this.frameTimer <= 6000L) {
                                points <<= 1;
                            }
                            this.frameTimer = 0L;
                            FootballCanvas.addScore(points);
                            this.stopMusic();
                            this.playSound(0, 0, 0);
                            // Each pickup moves the target, adds one more enemy and counts down
                            // toward the next bonus, so enemies build up through a level.
                            this.placeTarget();
                            this.spawnEnemy();
                            this.spawnBonus();
                        }
                    }
                }
                // Power-up time runs down only during play, not in menus or while paused.
                if (screenState == 5 && FootballCanvas.powerUpTimer > 0) {
                    --FootballCanvas.powerUpTimer;
                }
                // Particles still move on the tick that switches to state 12 or 15, so the frame
                // painted then shows them one step on.
                FootballCanvas.updateParticles();
                this.repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            }
            case 13: {
                this.repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            }
            // Loading runs once per canvas, on the first tick in this state, and blocks that tick
            // until all nine images are read.
            case 16: {
                if (!imagesLoaded) {
                    this.playMenuMusic();
                    this.playMenuMusic();
                    byte[] imageIndices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                    FootballCanvas.imageCount = imageIndices.length;
                    for (int i = 0; i < imageIndices.length; ++i) {
                        FootballCanvas.loadIndex = i;
                        // Repaints and services the repaint before each blocking load, so the
                        // progress bar shows the image about to be read.
                        this.repaint();
                        this.serviceRepaints();
                        System.gc();
                        try {
                            this.images[imageIndices[i]] = Image.createImage("/" + imageIndices[i] + ".png");
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                    }
                    this.imagesLoaded = true;
                    this.sprites = new Sprite[50];
                    this.spriteXs = new int[50];
                    this.spriteYs = new int[50];
                    this.spriteSortKeys = new int[50];
                    this.spriteFrames = new int[50];
                    // Each sheet is cut into equal frames by createSprite: the player 8 by 3, the
                    // enemy, target and bonus 3 by 1 each, and the wall a single frame. The half
                    // sizes taken here centre sprites on their positions and size the hitboxes.
                    FootballCanvas.playerSprite = FootballCanvas.createSprite(this.images[1], 8, 3);
                    FootballCanvas.playerHalfWidth = FootballCanvas.playerSprite.getWidth() / 2;
                    FootballCanvas.playerHalfHeight = FootballCanvas.playerSprite.getHeight() / 2;
                    FootballCanvas.playerRadius = FootballCanvas.playerSprite.getHeight() / 3;
                    FootballCanvas.enemySprite = FootballCanvas.createSprite(this.images[2], 3, 1);
                    FootballCanvas.enemyHalfWidth = FootballCanvas.enemySprite.getWidth() / 2;
                    FootballCanvas.enemyHeight = FootballCanvas.enemySprite.getHeight();
                    FootballCanvas.enemyHalfHeight = FootballCanvas.enemySprite.getHeight() / 2;
                    FootballCanvas.targetSprite = FootballCanvas.createSprite(this.images[3], 3, 1);
                    FootballCanvas.targetWidth = FootballCanvas.targetSprite.getWidth();
                    FootballCanvas.targetHalfWidth = FootballCanvas.targetSprite.getWidth() / 2;
                    FootballCanvas.targetHalfHeight = FootballCanvas.targetSprite.getHeight() / 2;
                    FootballCanvas.bonusSprite = FootballCanvas.createSprite(this.images[4], 3, 1);
                    FootballCanvas.bonusHalfWidth = FootballCanvas.bonusSprite.getWidth() / 2;
                    FootballCanvas.bonusHalfHeight = FootballCanvas.bonusSprite.getHeight() / 2;
                    FootballCanvas.wallSprite = FootballCanvas.createSprite(this.images[6], 1, 1);
                    FootballCanvas.wallWidth = FootballCanvas.wallSprite.getWidth();
                    // wallHeight is chosen from a table keyed by the wall image's width; widths
                    // not in the table get 8.
                    switch (FootballCanvas.wallWidth) {
                        case 9: {
                            FootballCanvas.wallHeight = 5;
                            break;
                        }
                        case 11: {
                            FootballCanvas.wallHeight = 8;
                            break;
                        }
                        case 16: {
                            FootballCanvas.wallHeight = 13;
                            break;
                        }
                        case 27: {
                            FootballCanvas.wallHeight = 20;
                            break;
                        }
                        case 38: {
                            FootballCanvas.wallHeight = 29;
                            break;
                        }
                        default: {
                            FootballCanvas.wallHeight = 8;
                            break;
                        }
                    }
                    FootballCanvas.wallSize = FootballCanvas.wallWidth;
                    FootballCanvas.playerWidth = FootballCanvas.playerSprite.getWidth();
                    FootballCanvas.powerUpTimer = 0;
                    FootballCanvas.backgroundTileSize = this.images[5].getWidth();
                    FootballCanvas.lifeIconWidth = this.images[7].getWidth();
                    FootballCanvas.scoreIconWidth = this.images[8].getWidth();
                    // The digit strip holds ten glyphs side by side, so one digit is a tenth of
                    // its width.
                    FootballCanvas.digitWidth = this.images[0].getWidth() / 10;
                    FootballCanvas.digitHeight = this.images[0].getHeight();
                }
                // The wait counts only ticks after loading finished, since the timer is not
                // lowered while images load.
                if (splashTimer > 0) {
                    splashTimer -= 30;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    break;
                }
                // Returns without updating lastFrameTime or re-queuing; showMenu queues the next
                // tick itself.
                this.showMenu();
                return;
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Recomputes every input flag from one key code plus currentGameAction; each needs keyHeld, so
     * calling it while no key is held, or with 9999, clears them all. Soft keys are matched by
     * absolute value, so -6 and 6 both set the left flag.
     */
    private void updateKeyFlags(int key) {
        FootballCanvas.leftSoftPressed = Math.abs(key) == Math.abs(-6) & this.keyHeld;
        FootballCanvas.rightSoftPressed = Math.abs(key) == Math.abs(-7) & this.keyHeld;
        FootballCanvas.confirmPressed = this.keyHeld && (key == KEY_NUM5 || this.currentGameAction == FIRE);
        FootballCanvas.leftPressed = (key == KEY_NUM4 || this.currentGameAction == LEFT) & this.keyHeld;
        FootballCanvas.rightPressed = (key == KEY_NUM6 || this.currentGameAction == RIGHT) & this.keyHeld;
        FootballCanvas.upPressed = (key == KEY_NUM2 || this.currentGameAction == UP) & this.keyHeld;
        FootballCanvas.downPressed = (key == KEY_NUM8 || this.currentGameAction == DOWN) & this.keyHeld;
        FootballCanvas.upLeftPressed = key == KEY_NUM1 & this.keyHeld;
        FootballCanvas.upRightPressed = key == KEY_NUM3 & this.keyHeld;
        FootballCanvas.downLeftPressed = key == KEY_NUM7 & this.keyHeld;
        FootballCanvas.downRightPressed = key == KEY_NUM9 & this.keyHeld;
    }

    /**
     * Clears the current action and all flags before repainting and re-queuing the tick. The later
     * updateKeyFlags in keyPressed then sees no game action, so a press that arrived as a game
     * action is not handled again by the second switch, while a digit key code still is.
     */
    private void redrawScreen() {
        this.currentGameAction = 9999;
        this.updateKeyFlags(9999);
        this.repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Handles a press in two passes: the first switch drives the menus and options, then the flags
     * are recomputed and the second switch handles the in-game screens. A state change in the
     * first pass can therefore be followed by a second-pass action on the same press.
     */
    protected final void keyPressed(int keyCode) {
        this.keyHeld = true;
        this.lastKeyCode = keyCode;
        this.currentGameAction = 9999;
        // Soft keys are kept out of getGameAction so they never map to a direction or fire.
        if (Math.abs(this.lastKeyCode) != Math.abs(-6) && Math.abs(this.lastKeyCode) != Math.abs(-7)) {
            this.currentGameAction = this.getGameAction(this.lastKeyCode);
        }
        // Diagonal digits set both of their bits and clear the opposite ones: 9 sets down and
        // right and clears up and left, 3 sets up and right, 7 down and left, and 1 up and left.
        // Left and right clear each other; up and down do not.
        if (keyCode == KEY_NUM9) {
            this.moveKeys &= 0xFFFFFFBF;
            this.moveKeys |= 0x40;
            this.moveKeys &= 0xFFFFFFFD;
            this.moveKeys |= 0x20;
            this.moveKeys &= 0xFFFFFFFB;
        } else if (keyCode == KEY_NUM3) {
            this.moveKeys &= 0xFFFFFFBB;
            this.moveKeys |= 2;
            this.moveKeys |= 0x20;
            this.moveKeys &= 0xFFFFFFFB;
        } else if (keyCode == KEY_NUM7) {
            this.moveKeys &= 0xFFFFFFDD;
            this.moveKeys |= 0x40;
            this.moveKeys |= 4;
            this.moveKeys &= 0xFFFFFFFD;
        } else if (keyCode == KEY_NUM1) {
            this.moveKeys &= 0xFFFFFF9D;
            this.moveKeys |= 2;
            this.moveKeys |= 4;
            this.moveKeys &= 0xFFFFFFDF;
        } else if (keyCode == KEY_NUM8 || this.currentGameAction == DOWN) {
            this.moveKeys |= 0x40;
        } else if (keyCode == KEY_NUM2 || this.currentGameAction == UP) {
            this.moveKeys |= 2;
        } else if (keyCode == KEY_NUM4 || this.currentGameAction == LEFT) {
            this.moveKeys |= 4;
            this.moveKeys &= 0xFFFFFFDF;
        } else if (keyCode == KEY_NUM6 || this.currentGameAction == RIGHT) {
            this.moveKeys |= 0x20;
            this.moveKeys &= 0xFFFFFFFB;
        } else if (keyCode == KEY_NUM5 || this.currentGameAction == FIRE) {
            this.moveKeys |= 0x100;
        }
        this.updateKeyFlags(keyCode);
        switch (screenState) {
            case 3: {
                if (FootballCanvas.upPressed) {
                    // Moving up stops at row 0 when a save exists and at row 1 otherwise, then
                    // wraps to the last row.
                    if (menuSelection > (FootballCanvas.hasSave ? 0 : 1)) {
                        --FootballCanvas.menuSelection;
                    } else {
                        FootballCanvas.menuSelection = this.mainMenuItems.size() - 1;
                    }
                    this.redrawScreen();
                    break;
                }
                if (FootballCanvas.downPressed) {
                    // Moving down past the last row wraps to the first visible row.
                    FootballCanvas.menuSelection = FootballCanvas.menuSelection < this.mainMenuItems.size() - 1 ? FootballCanvas.menuSelection + 1 : (FootballCanvas.hasSave ? 0 : 1);
                    this.redrawScreen();
                    break;
                }
                if (FootballCanvas.confirmPressed) {
                    // Row 0 loads the saved game, which ends in resetGame and state 13.
                    // menuSelection stays 0, so none of the rows below also fire.
                    if (menuSelection == 0) {
                        this.stopMusic();
                        this.loadGame();
                    }
                    if (menuSelection == 1) {
                        this.stopMusic();
                        FootballCanvas.level = 0;
                        this.startNewGame();
                    } else if (menuSelection == 2) {
                        this.helpLines = null;
                        System.gc();
                        this.loadHelpText("/ins.d");
                        // Rows are lineHeight + 1 high; two rows are kept for the header and
                        // bottom label and one more is held back. With lineHeight 13, (208 - 28) /
                        // 14 is 12, giving 11 lines per page.
                        this.linesPerPage = (208 - 2 * (lineHeight + 1)) / (lineHeight + 1) - 1;
                        char[] text = textBuffer.toString().toCharArray();
                        Vector lines = new Vector();
                        int lineStart = 0;
                        int lastSpace = 0;
                        int i = 0;
                        // Greedy word wrap to under 182 pixels, checked at each space or line
                        // break: while the text since lineStart fits, a space is remembered and a
                        // line break emits the line. Once it no longer fits, the text up to the
                        // last remembered space becomes a line and the next one starts after that
                        // space.
                        while (i < text.length) {
                            if (text[i] == ' ' || text[i] == '\n') {
                                if (font.charsWidth(text, lineStart, i - lineStart) < 182) {
                                    if (text[i] == '\n') {
                                        lines.addElement(new String(text, lineStart, i - lineStart));
                                        lineStart = i + 1;
                                        lastSpace = i + 1;
                                    } else {
                                        lastSpace = i;
                                    }
                                } else {
                                    lines.addElement(new String(text, lineStart, lastSpace - lineStart));
                                    lineStart = lastSpace + 1;
                                    lastSpace = i;
                                    // handle the line break again on the next pass
                                    if (text[i] == '\n') {
                                        --i;
                                    }
                                }
                            }
                            ++i;
                        }
                        // The remainder after the last break becomes one line if it fits,
                        // otherwise it is split once at the last space; a remainder that needs
                        // more than two lines is not split further.
                        if (lineStart < text.length) {
                            if (font.charsWidth(text, lineStart, text.length - lineStart) < 182) {
                                lines.addElement(new String(text, lineStart, text.length - lineStart));
                            } else {
                                lines.addElement(new String(text, lineStart, lastSpace - lineStart));
                                lines.addElement(new String(text, lastSpace + 1, text.length - lastSpace - 1));
                            }
                        }
                        System.gc();
                        this.helpLines = lines;
                        // Pages round up: 25 lines at 11 per page give 2 full pages plus 1 for the
                        // remaining 3.
                        this.pageCount = this.helpLines.size() / this.linesPerPage + (this.helpLines.size() % this.linesPerPage > 0 ? 1 : 0);
                        this.pageIndex = 0;
                        screenState = 11;
                    } else if (menuSelection == 3) {
                        screenState = 8;
                    } else if (menuSelection == 4) {
                        // The OptionMenu becomes the current screen and state 0 keeps this canvas
                        // idle; closeMenu brings it back.
                        screenState = 0;
                        this.createMenu();
                        Display.getDisplay(MainMidlet.instance).setCurrent(this.menu);
                        this.menu.start();
                        Thread.yield();
                    } else if (menuSelection == 5) {
                        screenState = 0;
                        MainMidlet.quit();
                    }
                    // Skipped in state 0 so nothing is queued while the canvas is not current or
                    // the app is quitting.
                    if (screenState != 0) {
                        this.redrawScreen();
                    }
                }
                break;
            }
            case 8: 
            case 18: {
                // Options rows wrap from 0 to 4. Right, left and confirm all act on the
                // highlighted row.
                if (FootballCanvas.upPressed) {
                    if (optionSelection > 0) {
                        --optionSelection;
                    } else {
                        optionSelection = 4;
                    }
                    this.redrawScreen();
                }
                if (FootballCanvas.downPressed) {
                    if (optionSelection < 4) {
                        ++optionSelection;
                    } else {
                        optionSelection = 0;
                    }
                    this.redrawScreen();
                }
                if (FootballCanvas.rightPressed) {
                    if (optionSelection == 1) {
                        FootballCanvas.musicOn = !FootballCanvas.musicOn;
                        if (!FootballCanvas.musicOn) {
                            this.stopMusic();
                        } else if (screenState != 18) {
                            // Only reached outside the pause options, so turning music on there
                            // does not start the menu music.
                            this.playMenuMusic();
                        }
                    }
                    if (optionSelection == 2) {
                        // The test comes before adding 5, so from 95 the value reaches exactly 100
                        // and stops; values start at multiples of 5, so they stay within 0 to 100.
                        if (FootballCanvas.musicVolume < 100) {
                            FootballCanvas.musicVolume = (byte)(FootballCanvas.musicVolume + 5);
                        }
                        this.setMusicVolume(FootballCanvas.musicVolume);
                    }
                    if (optionSelection == 3) {
                        FootballCanvas.soundOn = !FootballCanvas.soundOn;
                        // playMenuSound stops the music before playing a sample, so changing sound
                        // settings here also silences the music; with sound now off, no sample
                        // plays.
                        this.playMenuSound();
                    }
                    if (optionSelection == 4) {
                        if (FootballCanvas.volume < 100) {
                            FootballCanvas.volume = (byte)(FootballCanvas.volume + 5);
                        }
                        this.playMenuSound();
                    }
                    if (optionSelection == 0) {
                        FootballCanvas.vibrationOn = !FootballCanvas.vibrationOn;
                        // vibrationOn is already true here, so vibrate gives a 200 ms sample.
                        if (FootballCanvas.vibrationOn) {
                            FootballCanvas.vibrate(200);
                        }
                    }
                    this.redrawScreen();
                }
                if (FootballCanvas.leftPressed) {
                    if (optionSelection == 1) {
                        FootballCanvas.musicOn = !FootballCanvas.musicOn;
                        if (!FootballCanvas.musicOn) {
                            this.stopMusic();
                        } else if (screenState != 18) {
                            this.playMenuMusic();
                        }
                    }
                    if (optionSelection == 2) {
                        if (FootballCanvas.musicVolume > 0) {
                            FootballCanvas.musicVolume = (byte)(FootballCanvas.musicVolume - 5);
                        }
                        this.setMusicVolume(FootballCanvas.musicVolume);
                    }
                    if (optionSelection == 3) {
                        FootballCanvas.soundOn = !FootballCanvas.soundOn;
                    }
                    if (optionSelection == 4) {
                        if (FootballCanvas.volume > 0) {
                            FootballCanvas.volume = (byte)(FootballCanvas.volume - 5);
                        }
                        this.playMenuSound();
                    }
                    if (optionSelection == 0) {
                        FootballCanvas.vibrationOn = !FootballCanvas.vibrationOn;
                    }
                    this.redrawScreen();
                }
                // Confirm toggles vibration, music and sound like the right key but leaves the
                // volume rows alone.
                if (FootballCanvas.confirmPressed) {
                    if (optionSelection == 0) {
                        FootballCanvas.vibrationOn = !FootballCanvas.vibrationOn;
                        if (FootballCanvas.vibrationOn) {
                            FootballCanvas.vibrate(200);
                        }
                    }
                    if (optionSelection == 1) {
                        FootballCanvas.musicOn = !FootballCanvas.musicOn;
                        if (!FootballCanvas.musicOn) {
                            this.stopMusic();
                        } else if (screenState != 18) {
                            this.playMenuMusic();
                        }
                    }
                    if (optionSelection == 3) {
                        FootballCanvas.soundOn = !FootballCanvas.soundOn;
                    }
                    this.redrawScreen();
                }
                if (FootballCanvas.leftSoftPressed) {
                    // discard the changes by reloading the stored settings
                    this.stopMusic();
                    // loadSettings rereads the stored record over the edited values, or applies
                    // the defaults if the store cannot be read.
                    this.loadSettings();
                    // From the main options the menu returns with the options row highlighted;
                    // from the pause options the pause menu returns.
                    if (screenState == 8) {
                        FootballCanvas.menuSelection = 3;
                        this.showMenu();
                    }
                    if (screenState == 18) {
                        this.showPauseMenu();
                    }
                    this.redrawScreen();
                }
                if (FootballCanvas.rightSoftPressed) {
                    // The right soft key keeps the changes by writing them to the record store.
                    FootballCanvas.saveSettings();
                    if (screenState == 8) {
                        FootballCanvas.menuSelection = 3;
                        this.showMenu();
                    }
                    if (screenState == 18) {
                        this.showPauseMenu();
                    }
                }
                break;
            }
            case 11: {
                // Up and down page through the help and stop at the ends; confirm or the left soft
                // key returns to the menu with the help row highlighted.
                if (FootballCanvas.downPressed) {
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        this.redrawScreen();
                    }
                    break;
                }
                if (FootballCanvas.upPressed) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                        this.redrawScreen();
                    }
                    break;
                }
                if (!FootballCanvas.confirmPressed && !FootballCanvas.leftSoftPressed) break;
                FootballCanvas.menuSelection = 2;
                this.showMenu();
                this.redrawScreen();
                break;
            }
            case 17: {
                if (FootballCanvas.upPressed) {
                    if (FootballCanvas.menuSelection > 0) {
                        --FootballCanvas.menuSelection;
                    } else {
                        FootballCanvas.menuSelection = this.pauseMenuItems.size() - 1;
                    }
                    this.redrawScreen();
                }
                if (FootballCanvas.downPressed) {
                    if (FootballCanvas.menuSelection < this.pauseMenuItems.size() - 1) {
                        ++FootballCanvas.menuSelection;
                    } else {
                        FootballCanvas.menuSelection = 0;
                    }
                    this.redrawScreen();
                }
                if (FootballCanvas.confirmPressed) {
                    // Row 0 resumes play, row 1 restarts from level 0 with a fresh score, row 2
                    // opens the options over the field and row 3 saves, stops the music and
                    // returns to the main menu.
                    if (FootballCanvas.menuSelection == 0) {
                        screenState = 5;
                        this.repaint();
                        Display.getDisplay(MainMidlet.instance).callSerially(this);
                    }
                    if (FootballCanvas.menuSelection == 1) {
                        System.gc();
                        FootballCanvas.level = 0;
                        this.startNewGame();
                        this.repaint();
                        Display.getDisplay(MainMidlet.instance).callSerially(this);
                    }
                    if (FootballCanvas.menuSelection == 2) {
                        screenState = 18;
                        this.repaint();
                        Display.getDisplay(MainMidlet.instance).callSerially(this);
                    }
                    if (FootballCanvas.menuSelection == 3) {
                        this.saveGame();
                        System.gc();
                        this.stopMusic();
                        this.showMenu();
                        // After saving, the main menu highlights the load row if the save can be
                        // found.
                        FootballCanvas.menuSelection = FootballCanvas.hasSave ? 0 : 1;
                    }
                    this.redrawScreen();
                }
                break;
            }
        }
        // Flags are rebuilt because the first switch may have cleared them through redrawScreen.
        this.updateKeyFlags(keyCode);
        switch (screenState) {
            case 5: {
                // Either soft key pauses play.
                if (!FootballCanvas.leftSoftPressed && !FootballCanvas.rightSoftPressed) break;
                this.showPauseMenu();
                return;
            }
            case 6: {
                // level was already advanced when the level ended, so resetGame builds the next
                // one.
                if (!FootballCanvas.rightSoftPressed && !FootballCanvas.confirmPressed) break;
                this.resetGame();
                this.repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                return;
            }
            case 12: {
                if (FootballCanvas.confirmPressed) {
                    // After a lost life the same level is rebuilt: same wall layout, full
                    // ballsLeft, new random positions and three enemies, while score and lives
                    // carry over.
                    this.setupLevel();
                    screenState = 5;
                    this.redrawScreen();
                    return;
                }
                break;
            }
            case 13: {
                if (FootballCanvas.confirmPressed) {
                    screenState = 5;
                    this.redrawScreen();
                    return;
                }
                break;
            }
            case 15: {
                if (FootballCanvas.rightSoftPressed) {
                    System.gc();
                    this.createMenu();
                    // A qualifying score is entered through the OptionMenu, which becomes current;
                    // showMenu still runs, so this canvas sits on the main menu behind it and run
                    // stops at its display check until the canvas is current again.
                    if (this.menu.isHighScore(FootballCanvas.score)) {
                        this.menu.setPage(0);
                        this.menu.addEntry(-1, this.menu.entryName, "", FootballCanvas.score, true, false);
                        this.menu.moveCursor(this.menu.cellX[this.menu.cursorRow][this.menu.cursorColumn], this.menu.cellY[this.menu.cursorRow][this.menu.cursorColumn], 0);
                        this.menu.mode = 2;
                        Display.getDisplay(MainMidlet.instance).setCurrent(this.menu);
                        this.menu.start();
                        Thread.yield();
                    } else {
                        this.menu = null;
                        System.gc();
                    }
                    this.showMenu();
                    FootballCanvas.menuSelection = FootballCanvas.hasSave ? 0 : 1;
                }
                break;
            }
        }
    }

    /**
     * Clears the bits of the released key and keyHeld, which turns every flag false on the final
     * updateKeyFlags.
     */
    protected final void keyReleased(int keyCode) {
        this.currentGameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            this.currentGameAction = this.getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM9) {
            this.moveKeys &= 0xFFFFFFBF;
            this.moveKeys &= 0xFFFFFFDF;
            this.keyHeld = false;
        } else if (keyCode == KEY_NUM3) {
            this.moveKeys &= 0xFFFFFFFD;
            this.moveKeys &= 0xFFFFFFDF;
            this.keyHeld = false;
        } else if (keyCode == KEY_NUM7) {
            this.moveKeys &= 0xFFFFFFBF;
            this.moveKeys &= 0xFFFFFFFB;
            this.keyHeld = false;
        } else if (keyCode == KEY_NUM1) {
            this.moveKeys &= 0xFFFFFFFD;
            this.moveKeys &= 0xFFFFFFFB;
            this.keyHeld = false;
        } else {
            if (keyCode == KEY_NUM8 || this.currentGameAction == DOWN) {
                this.moveKeys &= 0xFFFFFFBF;
            } else if (keyCode == KEY_NUM2 || this.currentGameAction == UP) {
                this.moveKeys &= 0xFFFFFFFD;
            } else if (keyCode == KEY_NUM4 || this.currentGameAction == LEFT) {
                this.moveKeys &= 0xFFFFFFFB;
            } else if (keyCode == KEY_NUM6 || this.currentGameAction == RIGHT) {
                this.moveKeys &= 0xFFFFFFDF;
            } else if (keyCode == KEY_NUM5 || this.currentGameAction == FIRE) {
                this.moveKeys &= 0xFFFFFEFF;
            }
            this.keyHeld = false;
        }
        switch (screenState) {
            // During the splash and loading screens, releasing confirm skips the rest of the wait.
            // keyHeld is set again so that updateKeyFlags reports the released key.
            case 1: 
            case 2: 
            case 16: {
                this.keyHeld = true;
                this.updateKeyFlags(keyCode);
                if (FootballCanvas.confirmPressed) {
                    splashTimer = 0;
                }
                break;
            }
            case 19: {
                // The prompt reads the answer from the key code by absolute value: 7 turns music
                // and sound off and 6 turns them on, and either one saves the settings and starts
                // the first splash. Other keys only redraw.
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    FootballCanvas.musicOn = false;
                    FootballCanvas.soundOn = false;
                    FootballCanvas.saveSettings();
                    screenState = 1;
                }
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    FootballCanvas.musicOn = true;
                    FootballCanvas.soundOn = true;
                    FootballCanvas.saveSettings();
                    screenState = 1;
                }
                this.redrawScreen();
                break;
            }
        }
        this.updateKeyFlags(keyCode);
    }

    /**
     * Quicksort of low..high, both inclusive, keyed on sortKeyArray. All five arrays are swapped
     * together so each index keeps describing the same sprite.
     */
    private static void sortSprites(Sprite[] array, int[] xArray, int[] yArray, int[] sortKeyArray, int[] frameArray, int low, int high) {
        int i = low;
        int j = high;
        if (high <= low) {
            return;
        }
        // The pivot is the key value at the middle index. The bounded scans keep i and j inside
        // low..high, and equal keys may land on either side, so sprites with the same key keep no
        // fixed order.
        int mid = sortKeyArray[(low + high) / 2];
        while (i <= j) {
            while (i < high && sortKeyArray[i] < mid) {
                ++i;
            }
            while (j > low && sortKeyArray[j] > mid) {
                --j;
            }
            if (i > j) continue;
            Sprite temp = array[i];
            array[i] = array[j];
            array[j] = temp;
            int temp2 = xArray[i];
            xArray[i] = xArray[j];
            xArray[j] = temp2;
            temp2 = yArray[i];
            yArray[i] = yArray[j];
            yArray[j] = temp2;
            temp2 = sortKeyArray[i];
            sortKeyArray[i] = sortKeyArray[j];
            sortKeyArray[j] = temp2;
            temp2 = frameArray[i];
            frameArray[i] = frameArray[j];
            frameArray[j] = temp2;
            ++i;
            --j;
        }
        if (low < j) {
            FootballCanvas.sortSprites(array, xArray, yArray, sortKeyArray, frameArray, low, j);
        }
        if (i < high) {
            FootballCanvas.sortSprites(array, xArray, yArray, sortKeyArray, frameArray, i, high);
        }
    }

    /**
     * Draws an 82-pixel bar along the bottom edge at the left (x 0) or the right (x 126, ending at
     * 208), with the text centred inside it by clipping to the bar.
     */
    private void drawBottomLabel(Graphics g, String text, boolean left) {
        int barHeight = lineHeight + 2;
        int barX = left ? 0 : 126;
        g.setClip(0, 0, 208, 208);
        g.setColor(16730112);
        g.fillRect(barX, 208 - barHeight, 82, barHeight);
        g.setClip(barX, 208 - barHeight, 82, barHeight);
        g.setColor(0xFFFFFF);
        FootballCanvas.drawCenteredText(text.toLowerCase(), 208 - barHeight + 1, g);
        g.setColor(0);
        g.drawRect(barX, 208 - barHeight, 81, barHeight - 1);
    }

    private void drawBackLabel(Graphics g) {
        String text = this.lookupText("16");
        this.drawBottomLabel(g, text, true);
    }

    /**
     * Full-width bar centred vertically; with lineHeight 13 it starts at y 96.
     */
    private void drawTitleBar(Graphics g, String title) {
        int barWidth = 208;
        int barY = (208 - lineHeight) / 2;
        g.setClip(0, 0, 208, 208);
        g.setColor(16730112);
        g.fillRect(0, barY - 1, 208, lineHeight + 2);
        g.setColor(0xFFFFFF);
        FootballCanvas.drawCenteredText(title.toLowerCase(), barY, g);
        g.setColor(0);
        g.drawRect(0, barY - 1, barWidth - 1, lineHeight + 2);
    }

    private void drawBackground(Graphics g) {
        // Sets the menu panel geometry on every call, before any panel is drawn.
        this.panelLeft = 34;
        this.panelInset = this.panelLeft << 1;
        g.setClip(0, 0, 208, 208);
        g.setColor(2056969);
        g.fillRect(0, 0, 208, 208);
        if (FootballCanvas.splashImage != null) {
            g.drawImage(FootballCanvas.splashImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Writes ":" then the upper-cased title then 48 more colons, drawn from 3 pixels inside the
     * clip; clipping to x and width cuts the colon run at the panel edge, so it fills the rest of
     * the header row whatever the title length.
     */
    private void drawHeaderBar(Graphics g, String title, int y, int x, int width) {
        g.setClip(x, 0, width, 208);
        textBuffer.setLength(0);
        textBuffer.append(":");
        textBuffer.append(title.toUpperCase());
        int i = 0;
        while (i < 48) {
            textBuffer.append(":");
            ++i;
        }
        g.setColor(7325243);
        g.setFont(font);
        FootballCanvas.drawLeftText(textBuffer.toString(), y + 1, g);
    }

    private void drawMenuTitle(Graphics g, String title, int y) {
        this.drawHeaderBar(g, title, y, this.panelLeft, 208 - this.panelInset);
    }

    /**
     * The text is centred in whatever clip the caller left, not in the panel; the callers' clips
     * are centred on the same axis as the panel, so the text lands in its middle.
     */
    private void drawMenuItem(Graphics g, String text, int textY, boolean selected) {
        if (selected) {
            g.setColor(16730112);
            g.fillRect(this.panelLeft, textY - 1, 208 - this.panelInset, lineHeight + 1);
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(7325243);
            g.fillRect(this.panelLeft, textY - 1, 208 - this.panelInset, lineHeight + 1);
            g.setColor(0xFFFFFF);
        }
        FootballCanvas.drawCenteredText(text.toLowerCase(), textY, g);
        g.setColor(2056969);
        g.drawRect(this.panelLeft, textY - 1, 208 - this.panelInset, lineHeight + 1);
    }

    /**
     * The clip is reset before each side because drawLeftText and drawRightText place text from
     * the clip's edges.
     */
    private void drawMenuItemWithValue(Graphics g, String label, String value, int textY, boolean selected) {
        g.setClip(this.panelLeft, 0, 208 - this.panelInset, 208);
        g.setColor(0xFFFFFF);
        if (selected) {
            g.setColor(16730112);
            g.fillRect(this.panelLeft, textY - 1, 208 - this.panelInset, lineHeight + 1);
            g.setColor(0xFFFFFF);
        }
        FootballCanvas.drawLeftText(label.toLowerCase(), textY, g);
        g.setClip(this.panelLeft, 0, 208 - this.panelInset, 208);
        FootballCanvas.drawRightText(value.toLowerCase(), textY, g);
        g.setColor(2056969);
        g.drawRect(this.panelLeft, textY - 1, 208 - this.panelInset, lineHeight + 1);
        g.setColor(0xFFFFFF);
    }

    private void drawOptionsMenu(Graphics g) {
        int rowHeight = lineHeight + 1;
        this.drawBackLabel(g);
        this.drawBottomLabel(g, this.lookupText("15"), false);
        g.setClip(this.panelLeft, 0, 208 - this.panelLeft, 208);
        // Six rows: the title plus five settings. The black rectangle, 4 pixels larger, behind the
        // panel shows as a shadow on the right and bottom.
        int boxHeight = 6 * rowHeight;
        int rowY = (208 - boxHeight) / 2;
        int boxTop = rowY;
        g.setColor(0);
        g.fillRect(this.panelLeft, rowY, 208 - this.panelInset + 4, boxHeight + 4);
        g.setColor(7325243);
        g.fillRect(this.panelLeft, rowY, 208 - this.panelInset, boxHeight);
        g.setColor(2056969);
        g.fillRect(this.panelLeft, rowY, 208 - this.panelInset, rowHeight);
        this.drawMenuTitle(g, this.lookupText("4"), rowY);
        rowY += rowHeight;
        // Row k sits at rowY + k*rowHeight, so the tests below hold only for k == optionSelection:
        // k*rowHeight must lie in [sel*rowHeight - 1, sel*rowHeight - 1 + rowHeight].
        int selHighlightY = rowY + optionSelection * rowHeight - 1;
        g.setColor(0xFFFFFF);
        this.drawMenuItemWithValue(g, this.lookupText("10"), FootballCanvas.vibrationOn ? this.lookupText("17") : this.lookupText("18"), rowY, rowY >= selHighlightY && rowY <= selHighlightY + rowHeight);
        rowY += rowHeight;
        this.drawMenuItemWithValue(g, this.lookupText("11"), FootballCanvas.musicOn ? this.lookupText("17") : this.lookupText("18"), rowY, rowY >= selHighlightY && rowY <= selHighlightY + rowHeight);
        rowY += rowHeight;
        this.drawMenuItemWithValue(g, this.lookupText("12"), FootballCanvas.musicVolume + "%", rowY, rowY >= selHighlightY && rowY <= selHighlightY + rowHeight);
        rowY += rowHeight;
        this.drawMenuItemWithValue(g, this.lookupText("13"), FootballCanvas.soundOn ? this.lookupText("17") : this.lookupText("18"), rowY, rowY >= selHighlightY && rowY <= selHighlightY + rowHeight);
        rowY += rowHeight;
        this.drawMenuItemWithValue(g, this.lookupText("14"), FootballCanvas.volume + "%", rowY, rowY >= selHighlightY && rowY <= selHighlightY + rowHeight);
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.drawRect(this.panelLeft, boxTop, 208 - this.panelInset + 4, boxHeight + 4);
    }

    /**
     * Puts the sprite in the first null slot and each value in the first -1979 slot of its array;
     * once 50 entries are used, further calls store nothing.
     */
    private void addSprite(Sprite sprite, int x, int y, int sortKey, int frame) {
        int i = 0;
        while (i < this.sprites.length) {
            if (this.sprites[i] == null) {
                this.sprites[i] = sprite;
                break;
            }
            ++i;
        }
        FootballCanvas.addToArray(this.spriteXs, x);
        FootballCanvas.addToArray(this.spriteYs, y);
        FootballCanvas.addToArray(this.spriteSortKeys, sortKey);
        FootballCanvas.addToArray(this.spriteFrames, frame);
    }

    private void drawGameField(Graphics g) {
        // Digits are centred vertically in the HUD strip.
        int digitY = (hudHeight - digitHeight) / 2;
        if (FootballCanvas.redrawHud) {
            g.setClip(0, 0, 208, hudHeight);
            g.setColor(9825372);
            g.fillRect(0, 0, 208, hudHeight);
            g.setColor(12345092);
            g.fillRect(0, 0, 208, 1);
            g.fillRect(0, hudHeight - 1, 208, 1);
            g.setColor(217964405);
            g.fillRect(0, 1, 208, 1);
            int lifeIndex = 0;
            // One life icon per remaining life from the left edge, spaced one pixel apart.
            while (lifeIndex < lives) {
                g.drawImage(this.images[7], lifeIconWidth / 2 + lifeIndex * (lifeIconWidth + 1), hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                ++lifeIndex;
            }
            // The remaining-target count starts 9 digit widths from the right edge, with its icon
            // just left of it, and is padded to two digits: 7 shows as "07".
            int digitRightEdge = 208 - 9 * digitWidth;
            g.drawImage(this.images[8], digitRightEdge - scoreIconWidth, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            textBuffer.setLength(0);
            textBuffer.append(FootballCanvas.ballsLeft);
            int digitCount = textBuffer.length();
            if (digitCount < 2) {
                int pad = 2 - digitCount;
                while (--pad >= 0) {
                    textBuffer.insert(0, 0);
                }
            }
            this.drawDigits(textBuffer.toString(), digitRightEdge, digitY, g);
            textBuffer.setLength(0);
            textBuffer.append(FootballCanvas.score);
            // The score ends one digit width before the right edge: score 120 with digitWidth 6
            // starts at 208 - 24 = 184.
            int scoreX = 208 - (textBuffer.length() + 1) * digitWidth;
            this.drawDigits(textBuffer.toString(), scoreX, digitY, g);
            FootballCanvas.redrawHud = false;
        }
        if (FootballCanvas.powerUpTimer > 0) {
            g.setColor(3026478);
            g.fillRect(0, 0, 208, 1);
            g.setColor(4259648);
            // Fixed-point scaling of powerUpTimer out of 200 onto the 208-pixel width, since 51200
            // is 200 << 8 and 53248 is 208 << 8. For a timer of 100, (100 << 16) / 51200 is 128,
            // and 128 * 53248 >> 16 is 104, half the width.
            g.fillRect(0, 0, (FootballCanvas.powerUpTimer << 8 << 8) / 51200 * 53248 >> 8 >> 8, 1);
        }
        // Tiles the field below the HUD; the clip keeps the HUD strip untouched.
        g.setClip(0, hudHeight, 208, 208);
        int x = 0;
        while (x < 208) {
            int y = 0;
            while (y < 208) {
                g.drawImage(this.images[5], x, y, Graphics.TOP | Graphics.LEFT);
                y += backgroundTileSize;
            }
            x += backgroundTileSize;
        }
        // Particles are drawn before the sprites, so sprites cover them.
        int i = 0;
        while (i < particleX.length) {
            if (particleX[i] != -1979) {
                g.setColor(particleColor[i]);
                int halfSize = particleSize[i] / 2;
                g.fillRect(particleX[i] - halfSize, particleY[i] - halfSize, particleSize[i], particleSize[i]);
            }
            ++i;
        }
        // The draw list is rebuilt from scratch on every frame.
        for (int slot = 0; slot < this.sprites.length; ++slot) {
            this.sprites[slot] = null;
        }
        FootballCanvas.clearArray(this.spriteXs);
        FootballCanvas.clearArray(this.spriteYs);
        FootballCanvas.clearArray(this.spriteSortKeys);
        FootballCanvas.clearArray(this.spriteFrames);
        for (int wall = wallX.length - 1; wall >= 0; --wall) {
            if (wallX[wall] == -1979) continue;
            // Sort keys approximate each sprite's foot. Walls use y plus wallWidth, the player y
            // plus twice playerRadius, and enemies y plus enemyHeight.
            this.addSprite(wallSprite, wallX[wall], wallY[wall], wallY[wall] + wallWidth, 0);
        }
        if (FootballCanvas.bonusX != -1979) {
            this.addSprite(bonusSprite, FootballCanvas.bonusX - bonusHalfWidth, FootballCanvas.bonusY - bonusHalfHeight, FootballCanvas.bonusY + bonusHalfHeight, bonusSprite.getFrame());
        }
        this.addSprite(targetSprite, FootballCanvas.targetX - targetHalfWidth, FootballCanvas.targetY - targetHalfHeight, FootballCanvas.targetY + targetHalfHeight, targetSprite.getFrame());
        this.addSprite(playerSprite, FootballCanvas.playerX - playerHalfWidth, FootballCanvas.playerY - playerHalfHeight, FootballCanvas.playerY + (playerRadius << 1), playerSprite.getFrame());
        // The enemy frame shows the power-up: type 1 uses frame 1 and type 2 frame 2. In the last
        // 50 ticks, type 1 alternates frames 1 and 0 by timer parity and type 2 drops to frame 0
        // on even ticks, so the effect blinks before ending.
        int enemyFrame = 0;
        if (FootballCanvas.powerUpTimer > 0) {
            if (FootballCanvas.powerUpType == 1) {
                enemyFrame = 1;
                if (FootballCanvas.powerUpTimer <= 50) {
                    enemyFrame = FootballCanvas.powerUpTimer % 2;
                }
            }
            if (FootballCanvas.powerUpType == 2) {
                enemyFrame = 2;
                if (FootballCanvas.powerUpTimer <= 50 && FootballCanvas.powerUpTimer % 2 == 0) {
                    enemyFrame = 0;
                }
            }
        }
        int enemy = enemyX.length - 1;
        while (enemy >= 0) {
            if (enemyX[enemy] != -1979) {
                this.addSprite(enemySprite, enemyX[enemy] - enemyHalfWidth, enemyY[enemy] - enemyHalfHeight, enemyY[enemy] + enemyHeight, enemyFrame);
            }
            --enemy;
        }
        // draw back to front by the bottom edge of each sprite
        FootballCanvas.sortSprites(this.sprites, this.spriteXs, this.spriteYs, this.spriteSortKeys, this.spriteFrames, 0, FootballCanvas.countNonNull(this.sprites) - 1);
        // The sort covers indices 0 to count - 1, which holds the used entries because slots are
        // filled in order after clearing and so are packed at the front.
        int spriteCount = FootballCanvas.countNonNull(this.sprites);
        // For each draw position n, the nth used sprite and the nth used value of each int array
        // are found by scanning, so drawing is quadratic in the number of sprites.
        for (int n = 0; n < spriteCount; ++n) {
            Sprite sprite = null;
            int count = 0;
            for (int j = 0; j < this.sprites.length; ++j) {
                if (this.sprites[j] == null) continue;
                if (count == n) {
                    sprite = this.sprites[j];
                    break;
                }
                ++count;
            }
            sprite.setPosition(FootballCanvas.getNthValid(this.spriteXs, n), FootballCanvas.getNthValid(this.spriteYs, n));
            sprite.setFrame(FootballCanvas.getNthValid(this.spriteFrames, n));
            sprite.paint(g);
        }
        // The pickup label shows for the first 40 ticks of a power-up, while the timer falls from
        // 200 to 160, rising from 0 to 20 pixels above the collected bonus's hitbox. The text
        // follows bonusType, which matches powerUpType until the next bonus spawns.
        if (FootballCanvas.powerUpTimer > 0 && FootballCanvas.powerUpTimer >= 160) {
            g.setClip(0, 10, 208, 208);
            int textYOffset = (40 - (FootballCanvas.powerUpTimer - 160)) / 2;
            if (FootballCanvas.bonusType == 0) {
                g.setColor(2064159);
                g.drawString(this.lookupText("30"), FootballCanvas.bonusHitbox.x - 5, FootballCanvas.bonusHitbox.y - textYOffset, Graphics.TOP | Graphics.LEFT);
            }
            if (FootballCanvas.bonusType == 1) {
                g.setColor(2064159);
                g.drawString(this.lookupText("31"), FootballCanvas.bonusHitbox.x - 5, FootballCanvas.bonusHitbox.y - textYOffset, Graphics.TOP | Graphics.LEFT);
            }
            if (FootballCanvas.bonusType == 2) {
                g.setColor(0xFF0000);
                g.drawString(this.lookupText("32"), FootballCanvas.bonusHitbox.x - 5, FootballCanvas.bonusHitbox.y - textYOffset, Graphics.TOP | Graphics.LEFT);
            }
            if (FootballCanvas.bonusType == 3) {
                g.setColor(0xFF0000);
                g.drawString(this.lookupText("33"), FootballCanvas.bonusHitbox.x - 5, FootballCanvas.bonusHitbox.y - textYOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints in three passes over screenState: the first draws the field and overlays for in-game
     * screens, the second draws menu panels, and the third draws the full-screen splash, loading
     * and prompt screens. States 17 and 18 are drawn by two passes, the field first and then a
     * menu over it.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case 5: 
            case 17: 
            case 18: {
                this.drawGameField(g);
                break;
            }
            case 6: {
                this.drawGameField(g);
                g.setClip(0, 0, 208, 208);
                g.setColor(7829367);
                g.fillRect(0, (208 - lineHeight) / 2 - 1, 208, lineHeight + 2);
                g.setColor(0xFFFFFF);
                this.drawTitleBar(g, this.lookupText("22"));
                if (FootballCanvas.extraLifeAwarded) {
                    // The extra-life line sits just below the centred title bar.
                    this.drawMenuItem(g, this.lookupText("34"), 104 + lineHeight + 5, false);
                }
                g.setColor(0xFFFFFF);
                break;
            }
            case 12: {
                this.drawGameField(g);
                this.drawTitleBar(g, this.lookupText("29"));
                break;
            }
            case 13: {
                this.drawGameField(g);
                this.drawTitleBar(g, this.lookupText("21"));
                break;
            }
            case 15: {
                this.drawGameField(g);
                g.setClip(0, 0, 208, 208);
                this.drawTitleBar(g, this.lookupText("23"));
                textBuffer.setLength(0);
                textBuffer.append(this.lookupText("3"));
                this.drawBottomLabel(g, textBuffer.toString().toLowerCase(), false);
            }
        }
        switch (screenState) {
            case 3: {
                this.drawBackground(g);
                int height = lineHeight + 1;
                // One row per item plus the title row, less one row when item 0 is hidden: with
                // lineHeight 13 that is 98 or 84 pixels, and the panel is centred vertically.
                int menuHeight = this.mainMenuItems.size() * height + height;
                if (!FootballCanvas.hasSave) {
                    menuHeight -= height;
                }
                int menuTop = (208 - menuHeight) / 2;
                g.setColor(0);
                g.fillRect(this.panelLeft, menuTop, 208 - this.panelInset + 4, menuHeight + 4);
                g.setColor(7325243);
                g.fillRect(this.panelLeft, menuTop, 208 - this.panelInset, menuHeight);
                g.setColor(2056969);
                g.fillRect(this.panelLeft, menuTop, 208 - this.panelInset, height);
                this.drawMenuTitle(g, "MENU", menuTop);
                int itemY = menuTop + height;
                g.setClip(0, 0, 208, 208);
                int i = 0;
                while (i < this.mainMenuItems.size()) {
                    // Item 0 is skipped without using a row when no save exists, so the remaining
                    // items move up.
                    if (i >= (FootballCanvas.hasSave ? 0 : 1)) {
                        String label = this.mainMenuItems.elementAt(i).toString();
                        this.drawMenuItem(g, label, itemY + 1, i == FootballCanvas.menuSelection);
                        itemY += height;
                    }
                    ++i;
                }
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.drawRect(this.panelLeft, menuTop, 208 - this.panelInset + 4, menuHeight + 4);
                break;
            }
            case 8: {
                this.drawBackground(g);
                this.drawOptionsMenu(g);
                break;
            }
            case 11: {
                this.drawBackground(g);
                int startLine = this.pageIndex * this.linesPerPage;
                int totalLines = this.helpLines.size();
                int rowHeight = lineHeight + 1;
                // A full page is one row taller than its lines, for the header, plus 2; the last
                // page shrinks to its own line count plus the header.
                int boxHeight = (this.linesPerPage + 1) * rowHeight + 2;
                if (totalLines - startLine < this.linesPerPage) {
                    boxHeight = (totalLines - startLine + 1) * rowHeight;
                }
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.fillRect(10, 5, 192, boxHeight + 4);
                g.setColor(7325243);
                g.fillRect(10, 5, 188, boxHeight);
                g.setColor(2056969);
                g.fillRect(10, 5, 188, rowHeight);
                this.drawHeaderBar(g, this.lookupText("5"), 5, 10, 188);
                int textStartY = 5 + rowHeight;
                g.setClip(0, 0, 208, 208);
                g.setColor(0xFFFFFF);
                int lineIdx = startLine;
                while (lineIdx < totalLines && lineIdx < startLine + this.linesPerPage) {
                    String line = (String)this.helpLines.elementAt(lineIdx);
                    FootballCanvas.drawCenteredText(line, textStartY + (lineIdx - startLine) * rowHeight, g);
                    ++lineIdx;
                }
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.drawRect(10, 5, 192, boxHeight + 4);
                this.drawBackLabel(g);
                // The page counter appears only when there is more than one page.
                if (this.pageCount > 1) {
                    textBuffer.setLength(0);
                    textBuffer.append(this.pageIndex + 1);
                    textBuffer.append("/");
                    textBuffer.append(this.pageCount);
                    this.drawBottomLabel(g, textBuffer.toString(), false);
                    break;
                }
                break;
            }
            case 17: {
                int menuHeight = this.pauseMenuItems.size() + 1;
                int height = lineHeight + 1;
                menuHeight *= height;
                int menuTop = (208 - menuHeight) / 2;
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.fillRect(this.panelLeft, menuTop, 208 - this.panelInset + 4, menuHeight + 4);
                g.setColor(7325243);
                g.fillRect(this.panelLeft, menuTop, 208 - this.panelInset, menuHeight);
                g.setColor(2056969);
                g.fillRect(this.panelLeft, menuTop, 208 - this.panelInset, height);
                this.drawMenuTitle(g, this.lookupText("1"), menuTop);
                int itemY = menuTop + height;
                int i = 0;
                while (i < this.pauseMenuItems.size()) {
                    this.drawMenuItem(g, this.pauseMenuItems.elementAt(i).toString(), itemY, i == FootballCanvas.menuSelection);
                    itemY += height;
                    ++i;
                }
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.drawRect(this.panelLeft, menuTop, 208 - this.panelInset + 4, menuHeight + 4);
                break;
            }
            case 18: {
                // The pause options skip drawBackground, so they use the panel geometry left by
                // its last call.
                this.drawOptionsMenu(g);
            }
        }
        switch (screenState) {
            case 1: 
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                if (FootballCanvas.splashImage == null) break;
                g.drawImage(FootballCanvas.splashImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 16: {
                g.setColor(6488113);
                g.fillRect(0, 0, 208, 208);
                if (FootballCanvas.splashImage != null) {
                    g.drawImage(FootballCanvas.splashImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The bar is hidden before loading starts and while the last image is being read.
                if (imageCount <= 0 || loadIndex >= imageCount - 1) break;
                g.setColor(2056969);
                g.fillRect(0, 208 - lineHeight - 2, 208, lineHeight + 2);
                // Fixed-point share of the 208-pixel width: loadIndex out of imageCount - 1. With
                // loadIndex 4 and 9 images, (4 << 16) / (8 << 8) is 128 and 128 * 53248 >> 16 is
                // 104.
                int barWidth = (loadIndex << 8 << 8) / (imageCount - 1 << 8) * 53248 >> 8 >> 8;
                g.setColor(16730112);
                g.fillRect(0, 208 - lineHeight - 2, barWidth, lineHeight + 2);
                g.setColor(0xFFFFFF);
                // The label is drawn across the whole bar and then again clipped to the filled
                // part; drawCenteredInCanvas keeps both copies at the same x despite the narrower
                // clip.
                FootballCanvas.drawCenteredInCanvas(this.lookupText("2"), 208 - lineHeight - 1, g, this);
                g.setClip(0, 0, barWidth, 208);
                g.setColor(0xFFFFFF);
                FootballCanvas.drawCenteredInCanvas(this.lookupText("2"), 208 - lineHeight - 1, g, this);
                g.setColor(0);
                g.drawRect(0, 208 - lineHeight - 2, 208, lineHeight + 2);
                break;
            }
            case 19: {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                g.setColor(0xFFFFFF);
                FootballCanvas.drawCenteredText(this.lookupText("25"), (208 - lineHeight) / 2, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupText("26"));
                FootballCanvas.drawLeftText(textBuffer.toString(), 208 - lineHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupText("27"));
                FootballCanvas.drawRightText(textBuffer.toString(), 208 - lineHeight - 1, g);
            }
        }
    }

    /**
     * Defaults used before the store is read and whenever it cannot be.
     */
    private static void setDefaultSettings() {
        FootballCanvas.soundOn = true;
        FootballCanvas.volume = 25;
        FootballCanvas.musicOn = true;
        FootballCanvas.musicVolume = 50;
        FootballCanvas.vibrationOn = true;
    }

    /**
     * Reads the first record of store "A" as five values in a fixed order: sound flag, sound
     * volume, music flag, music volume and vibration flag, the order saveSettings writes. On any
     * failure the defaults are applied and, if the store is new or empty, a record holding them is
     * added; in a newly created store that is record 1, which saveSettings overwrites.
     */
    private void loadSettings() {
        boolean loaded = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
            byte[] firstRecord = settingsStore.getRecord(re.nextRecordId());
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(firstRecord));
            FootballCanvas.soundOn = dis.readBoolean();
            FootballCanvas.volume = dis.readByte();
            FootballCanvas.musicOn = dis.readBoolean();
            FootballCanvas.musicVolume = dis.readByte();
            FootballCanvas.vibrationOn = dis.readBoolean();
            settingsStore.closeRecordStore();
        }
        catch (Exception e) {
            loaded = false;
        }
        if (!loaded) {
            FootballCanvas.setDefaultSettings();
            try {
                settingsStore = RecordStore.openRecordStore("A", true);
                if (settingsStore.getNumRecords() == 0) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeBoolean(FootballCanvas.soundOn);
                    dos.writeByte(FootballCanvas.volume);
                    dos.writeBoolean(FootballCanvas.musicOn);
                    dos.writeByte(FootballCanvas.musicVolume);
                    dos.writeBoolean(FootballCanvas.vibrationOn);
                    settingsStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
                }
                settingsStore.closeRecordStore();
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    /**
     * Overwrites record 1 of store "A" in the layout loadSettings reads; if the store or that
     * record does not exist, nothing is saved and the exception is ignored.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(FootballCanvas.soundOn);
            dos.writeByte(FootballCanvas.volume);
            dos.writeBoolean(FootballCanvas.musicOn);
            dos.writeByte(FootballCanvas.musicVolume);
            dos.writeBoolean(FootballCanvas.vibrationOn);
            settingsStore.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            settingsStore.closeRecordStore();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Writes fifteen ints, the player name, the number of live enemies and then four ints per live
     * enemy. Walls and particles are not written; readGameState rebuilds the walls from the level.
     */
    private static void writeGameState(DataOutputStream dos) throws IOException {
        dos.writeInt(FootballCanvas.level);
        dos.writeInt(FootballCanvas.ballsLeft);
        dos.writeInt(FootballCanvas.playerX);
        dos.writeInt(FootballCanvas.playerY);
        dos.writeInt(FootballCanvas.lives);
        dos.writeInt(FootballCanvas.score);
        dos.writeInt(FootballCanvas.powerUpType);
        dos.writeInt(FootballCanvas.powerUpTimer);
        dos.writeInt(FootballCanvas.targetX);
        dos.writeInt(FootballCanvas.targetY);
        dos.writeInt(FootballCanvas.bonusX);
        dos.writeInt(FootballCanvas.bonusY);
        dos.writeInt(FootballCanvas.bonusType);
        dos.writeInt(FootballCanvas.bonusValue);
        dos.writeInt(FootballCanvas.bonusCooldown);
        dos.writeUTF(FootballCanvas.playerName);
        int i = 0;
        int count = 0;
        while (i < enemyX.length) {
            if (enemyX[i] != -1979) {
                ++count;
            }
            ++i;
        }
        dos.writeInt(count);
        i = 0;
        while (i < enemyX.length) {
            if (enemyX[i] != -1979) {
                dos.writeInt(enemyX[i]);
                dos.writeInt(enemyY[i]);
                dos.writeInt(enemyDirection[i]);
                dos.writeInt(enemySpeed[i]);
            }
            ++i;
        }
    }

    /**
     * Deletes the old store first so "C" holds only the new record; if writing fails, the partial
     * store is deleted too.
     */
    private void saveGame() {
        FootballCanvas.deleteSaveGame();
        try {
            FootballCanvas.saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            FootballCanvas.writeGameState(dos);
            FootballCanvas.saveStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            FootballCanvas.saveStore.closeRecordStore();
        }
        catch (Exception e) {
            FootballCanvas.deleteSaveGame();
        }
        finally {
            // The store may already be closed here; any exception from closing it again is
            // ignored.
            try {
                if (saveStore != null) {
                    saveStore.closeRecordStore();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    private static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("C");
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Reads the fields in the order writeGameState wrote them. resetGame runs right after the
     * level is read, building that level's walls and random positions, so the saved values read
     * after it replace those positions. The saved enemy count must not exceed the 100 enemy slots.
     */
    private void readGameState(DataInputStream dis) throws IOException {
        FootballCanvas.level = dis.readInt();
        this.resetGame();
        FootballCanvas.ballsLeft = dis.readInt();
        FootballCanvas.playerX = dis.readInt();
        FootballCanvas.playerY = dis.readInt();
        FootballCanvas.lives = dis.readInt();
        FootballCanvas.score = dis.readInt();
        FootballCanvas.powerUpType = dis.readInt();
        FootballCanvas.powerUpTimer = dis.readInt();
        FootballCanvas.targetX = dis.readInt();
        FootballCanvas.targetY = dis.readInt();
        FootballCanvas.updateTargetHitbox(FootballCanvas.targetX, FootballCanvas.targetY);
        FootballCanvas.bonusX = dis.readInt();
        FootballCanvas.bonusY = dis.readInt();
        FootballCanvas.bonusType = dis.readInt();
        FootballCanvas.bonusValue = dis.readInt();
        FootballCanvas.bonusCooldown = dis.readInt();
        FootballCanvas.updateBonusHitbox(FootballCanvas.bonusX, FootballCanvas.bonusY);
        FootballCanvas.playerName = dis.readUTF();
        // enemyY, enemyDirection and enemySpeed were already cleared by setupLevel inside
        // resetGame.
        FootballCanvas.clearArray(enemyX);
        int count = dis.readInt();
        for (int i = 0; i < count; ++i) {
            enemyX[i] = dis.readInt();
            enemyY[i] = dis.readInt();
            enemyDirection[i] = dis.readInt();
            enemySpeed[i] = dis.readInt();
        }
    }

    /**
     * Any read failure is ignored; fields read before it stay set, and resetGame has already run
     * if the level was read.
     */
    private void loadGame() {
        System.gc();
        try {
            FootballCanvas.saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = FootballCanvas.saveStore.enumerateRecords(null, null, false);
            byte[] gameState = FootballCanvas.saveStore.getRecord(re.nextRecordId());
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(gameState));
            this.readGameState(dis);
            FootballCanvas.saveStore.closeRecordStore();
        }
        catch (Exception e) {
            // empty catch block
        }
        finally {
            try {
                if (saveStore != null) {
                    saveStore.closeRecordStore();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    /**
     * Opening without create fails for a missing store, which reads as no save.
     */
    private static boolean hasSavedGame() {
        boolean exists = false;
        try {
            FootballCanvas.saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = FootballCanvas.saveStore.enumerateRecords(null, null, false);
            exists = re.numRecords() > 0;
            FootballCanvas.saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        }
        catch (Exception e) {
            exists = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            }
            catch (Exception e) {
                // empty catch block
            }
        }
        saveStore = null;
        System.gc();
        return exists;
    }

    /**
     * Integer division truncates, so a velocity of 8 tenths moves nothing at first; the
     * acceleration raises it to 10 by the third call, which moves 1 pixel. A particle whose life
     * reaches 0 is freed on the following call.
     */
    private static void updateParticles() {
        for (int i = 0; i < particleX.length; ++i) {
            if (particleX[i] == -1979) continue;
            if (particleLife[i] <= 0) {
                particleX[i] = -1979;
                continue;
            }
            --particleLife[i];
            particleX[i] += particleVX[i] / 10;
            particleY[i] += particleVY[i] / 10;
            particleVX[i] += particleAX[i];
            particleVY[i] += particleAY[i];
        }
    }

    /**
     * Adds count particles at (x, y). Velocity is -3 to 3 times 8, in tenths of a pixel, so a
     * particle first moves up to 2 pixels per tick. An acceleration of 1 in the sign of each
     * velocity pushes it further out, and a zero velocity gets -1. Lifetime is 5 to 9 ticks.
     * Particles that find no free slot among the 40 are dropped.
     */
    private static void spawnParticleBurst(int x, int y, int color, int count) {
        int i = count - 1;
        while (i >= 0) {
            // randomOffset(4) gives -3 to 3, so after the shift each velocity is one of -24, -16,
            // -8, 0, 8, 16 or 24.
            int vx = FootballCanvas.randomOffset(4) << 3;
            int vy = FootballCanvas.randomOffset(4) << 3;
            int j = 0;
            while (j < particleX.length) {
                if (particleX[j] == -1979) {
                    particleX[j] = x;
                    particleY[j] = y;
                    particleVX[j] = vx;
                    particleVY[j] = vy;
                    particleAX[j] = vx <= 0 ? -1 : 1;
                    particleAY[j] = vy <= 0 ? -1 : 1;
                    particleSize[j] = 2;
                    particleColor[j] = color;
                    particleLife[j] = 5 + FootballCanvas.randomInt(5);
                    break;
                }
                ++j;
            }
            --i;
        }
    }

    /**
     * Collects garbage before and after loading to make room; returns null on any failure,
     * including a missing resource.
     */
    private static Image loadImage(String path) {
        Image img = null;
        System.gc();
        try {
            img = Image.createImage(path);
        }
        catch (Throwable t) {
            // empty catch block
        }
        System.gc();
        return img;
    }

    /**
     * Cuts the image into equal frames: a 96 by 48 sheet split 8 by 3 gives 12 by 16 frames.
     * Returns null on failure, such as a null image.
     */
    private static Sprite createSprite(Image source, int colCount, int rowCount) {
        Sprite sprite = null;
        try {
            int frameWidth = source.getWidth() / colCount;
            int frameHeight = source.getHeight() / rowCount;
            sprite = new Sprite(source, frameWidth, frameHeight);
        }
        catch (Exception e) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Reads the resource one char at a time through a default-encoding reader, turns the text back
     * into bytes with the default encoding and decodes them as UTF-8 with decodeUtf8. The result
     * is left in textBuffer; a missing resource leaves it empty and returns false.
     */
    private boolean loadHelpText(String filename) {
        boolean loaded = true;
        FootballCanvas.textBuffer.setLength(0);
        try {
            InputStream is = this.getClass().getResourceAsStream(filename);
            InputStreamReader isr = new InputStreamReader(is);
            int ch = isr.read();
            while (ch != -1) {
                FootballCanvas.textBuffer.append((char)ch);
                ch = isr.read();
            }
            isr.close();
            System.gc();
        }
        catch (Exception e) {
            loaded = false;
        }
        String decoded = FootballCanvas.decodeUtf8(textBuffer.toString().getBytes());
        FootballCanvas.textBuffer.setLength(0);
        textBuffer.append(decoded);
        System.gc();
        return loaded;
    }

    /**
     * The result lies in -(range - 1) to range - 1, since the remainder keeps the sign of nextInt.
     */
    private static int randomOffset(int range) {
        return random.nextInt() % range;
    }

    /**
     * Math.abs of the signed remainder gives 0 to range - 1: randomInt(5) gives 0 to 4.
     */
    private static int randomInt(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Tracks which sound channels are playing: a start sets the channel's flag and end of media
     * clears it; events from players that are not in soundPlayers, such as the music, match no
     * channel.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.STARTED) {
            int i = 0;
            while (i < 2) {
                if (player == this.soundPlayers[i]) {
                    this.soundStarted[i] = true;
                }
                ++i;
            }
        }
        if (event == PlayerListener.END_OF_MEDIA) {
            int i = 0;
            while (i < 2) {
                if (player == this.soundPlayers[i]) {
                    this.soundStarted[i] = false;
                }
                ++i;
            }
        }
    }

    /**
     * Plays a sound resource on channel 0 or 1, with type 0 or 1 choosing the file. Nothing new
     * plays while any channel is flagged as playing.
     */
    private void playSound(int channel, int type, int param) {
        if (!FootballCanvas.soundOn) {
            return;
        }
        String soundFile = "";
        if (type == 0) {
            soundFile = "/p.wav";
        } else if (type == 1) {
            soundFile = "/b.wav";
        }
        try {
            int i = 0;
            while (i < 2) {
                if (this.soundPlayers[i] != null && this.soundStarted[i] && this.soundCooldown >= 0) {
                    return;
                }
                ++i;
            }
            // The name test compares references, which works here because both names are string
            // literals and Java interns literals. A player built for another file is closed and
            // rebuilt; one for the same file is stopped and rewound for reuse.
            if (this.soundNames[channel] != soundFile && this.soundPlayers[channel] != null) {
                FootballCanvas.stopPlayer(this.soundPlayers[channel]);
                this.soundPlayers[channel].close();
                this.soundPlayers[channel] = null;
            }
            if (this.soundPlayers[channel] == null) {
                InputStream is = this.getClass().getResourceAsStream(soundFile);
                this.soundNames[channel] = soundFile;
                this.soundPlayers[channel] = Manager.createPlayer(is, "audio/amr");
                this.soundPlayers[channel].addPlayerListener(this);
                this.soundPlayers[channel].realize();
                this.soundPlayers[channel].prefetch();
            } else {
                FootballCanvas.stopPlayer(this.soundPlayers[channel]);
                this.soundPlayers[channel].setMediaTime(0L);
            }
            // The volume is reapplied on every start, so option changes take effect on the next
            // sound.
            VolumeControl vc = (VolumeControl)this.soundPlayers[channel].getControl("VolumeControl");
            vc.setLevel(FootballCanvas.volume);
            this.soundPlayers[channel].start();
            this.soundCooldown = 0;
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Replaces any current music with a new MIDI player from the resource. repeatCount goes to
     * setLoopCount: -1 loops until stopped and 1 plays once.
     */
    private void playMusic(String track, int repeatCount) {
        if (!FootballCanvas.musicOn) {
            return;
        }
        this.stopMusic();
        try {
            InputStream is = this.getClass().getResourceAsStream(track);
            this.musicPlayer = Manager.createPlayer(is, "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            this.setMusicVolume(FootballCanvas.musicVolume);
            this.musicPlayer.setLoopCount(repeatCount);
            this.musicPlayer.start();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    private void setMusicVolume(int level) {
        if (this.musicPlayer != null) {
            VolumeControl vc = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
            vc.setLevel(level);
        }
    }

    /**
     * Does nothing while vibration is off, so callers need not check.
     */
    private static void vibrate(int duration) {
        if (FootballCanvas.vibrationOn) {
            try {
                Display.getDisplay(MainMidlet.instance).vibrate(duration);
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    /**
     * Stops, deallocates and closes the music player and drops it, so the next playMusic starts
     * from a fresh player.
     */
    final void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.deallocate();
                this.musicPlayer.close();
                this.musicPlayer = null;
                System.gc();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Busy-waits until the player leaves STARTED after stop, so callers do not rewind or close it
     * while it still plays.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                }
                catch (Exception e) {
                    // empty catch block
                }
            }
            // wait until the player has left the started state
            while (player.getState() == Player.STARTED) {
            }
        }
    }

    /**
     * The OptionMenu's height is 146 rounded down to whole lines and centred: lineHeight 13 gives
     * 143 pixels starting at y 32. The fields adjusted after construction narrow the list and item
     * areas by 5 pixels on each side and push the list down by one line plus 6.
     */
    private void createMenu() {
        int menuHeight = 146 / lineHeight * lineHeight;
        int menuTop = (208 - menuHeight) / 2;
        this.menu = new OptionMenu("Footballz", this, font, -6, -7, 1, 5, menuTop, 198, menuHeight);
        this.menu.setTitleHeight(3 * lineHeight);
        this.menu.listX += 5;
        this.menu.listWidth -= 10;
        this.menu.itemX += 5;
        this.menu.itemWidth -= 10;
        this.menu.setListTop(this.menu.listTop + 6 + lineHeight);
        this.menu.textColor = 0xFFFFFF;
        this.menu.selectedTextColor = 0xFFFFFF;
        this.menu.hintX = 10;
        this.menu.hintY = 104 + 2 * lineHeight;
        this.menu.hintWidth = 188;
        this.menu.hintColor = 4304667;
    }

    /**
     * Draws the screen background and a panel reaching one row above the menu's box, with a header
     * row in that extra row.
     */
    public final void drawMenuBackground(Graphics g) {
        this.drawBackground(g);
        int height = lineHeight + 1;
        int menuTopAdjusted = this.menu.boxY - height;
        int menuHeightAdjusted = this.menu.boxHeight + height;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(this.menu.boxX, menuTopAdjusted, this.menu.boxWidth + 4, menuHeightAdjusted + 4);
        g.setColor(7325243);
        g.fillRect(this.menu.boxX, menuTopAdjusted, this.menu.boxWidth, menuHeightAdjusted);
        g.setColor(2056969);
        g.fillRect(this.menu.boxX, menuTopAdjusted, this.menu.boxWidth, height);
        String title = this.getCachedText("6");
        this.drawHeaderBar(g, title, menuTopAdjusted, this.menu.boxX, this.menu.boxWidth);
        g.setColor(0xFFFFFF);
    }

    /**
     * Fills the box inset by 2 pixels and outlines it inset by 1.
     */
    public final void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(4304667);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0xFFFFFF);
    }

    public final void drawLeftLabel(Graphics g, String text) {
        this.drawBottomLabel(g, text, true);
    }

    public final void drawRightLabel(Graphics g, String text) {
        this.drawBottomLabel(g, text, false);
    }

    /**
     * The fill picks selected first, then highlighted, then plain, and a one-pixel dark line is
     * drawn along the row's bottom.
     */
    public final void drawRow(Graphics g, int x, int y, int width, int height, boolean highlighted, boolean selected) {
        if (selected) {
            g.setColor(16730112);
        } else if (highlighted) {
            g.setColor(4304667);
        } else {
            g.setColor(7325243);
        }
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y + height - 1, width, 1);
        g.setColor(0xFFFFFF);
    }

    /**
     * Maps item indices 0 to 12 onto text keys through the cache; other indices give null.
     */
    public final String getText(int itemIndex) {
        switch (itemIndex) {
            case 0: {
                return this.getCachedText("37");
            }
            case 1: {
                return this.getCachedText("36");
            }
            case 2: {
                return this.getCachedText("38");
            }
            case 3: {
                return this.getCachedText("39");
            }
            case 4: {
                return this.getCachedText("35");
            }
            case 5: {
                return this.getCachedText("40");
            }
            case 6: {
                return this.getCachedText("41");
            }
            case 7: {
                return this.getCachedText("42");
            }
            case 8: {
                return this.getCachedText("43");
            }
            case 9: {
                return this.getCachedText("44");
            }
            case 10: {
                return this.getCachedText("16");
            }
            case 11: {
                return this.getCachedText("45");
            }
            case 12: {
                return this.getCachedText("46");
            }
        }
        return null;
    }

    /**
     * Returns the display to this canvas, drops the menu and shows the main menu with row 4, the
     * item that opens the OptionMenu, highlighted.
     */
    public final void closeMenu() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        this.menu = null;
        System.gc();
        FootballCanvas.menuSelection = 4;
        this.showMenu();
    }

    /**
     * Plays the short sound on channel 1; the music is stopped first, so this also silences it.
     */
    private void playMenuSound() {
        this.stopMusic();
        this.playSound(1, 1, 0);
    }

    private void playMenuMusic() {
        // Of the player states only STARTED holds all of STARTED's bits, so this holds only while
        // the music plays.
        boolean alreadyPlaying = this.musicPlayer != null && (this.musicPlayer.getState() & Player.STARTED) == Player.STARTED;
        if (!alreadyPlaying) {
            this.playMusic("/mm.mid", -1);
        }
    }

    /**
     * Starts full screen at the sound prompt, state 19. Defaults are set before loadSettings so
     * they hold if the store cannot be read. The order of the main menu items, 0 to 5, and of the
     * pause items, 0 to 3, matches the row numbers keyPressed acts on.
     */
    public FootballCanvas() {
        super(false);
        this.setFullScreenMode(true);
        // Rows are one pixel taller than the font.
        lineHeight = font.getHeight() + 1;
        FootballCanvas.menuSelection = 1;
        FootballCanvas.optionSelection = 0;
        FootballCanvas.setDefaultSettings();
        this.loadSettings();
        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(this.lookupText("3"));
        this.mainMenuItems.addElement(this.lookupText("0"));
        this.mainMenuItems.addElement(this.lookupText("5"));
        this.mainMenuItems.addElement(this.lookupText("4"));
        this.mainMenuItems.addElement(this.lookupText("6"));
        this.mainMenuItems.addElement(this.lookupText("7"));
        this.pauseMenuItems = new Vector();
        this.pauseMenuItems.addElement(this.lookupText("3"));
        this.pauseMenuItems.addElement(this.lookupText("8"));
        this.pauseMenuItems.addElement(this.lookupText("4"));
        this.pauseMenuItems.addElement(this.lookupText("9"));
        screenState = 19;
    }

    protected final void showNotify() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Leaving the screen during play opens the pause menu and forces a HUD redraw for the
     * return.
     */
    protected final void hideNotify() {
        if (screenState == 5) {
            FootballCanvas.redrawHud = true;
            this.showPauseMenu();
        }
    }

    /**
     * Resets the score and sets lives to 3, then builds the level held in level, which callers set
     * to 0 first.
     */
    private void startNewGame() {
        this.stopMusic();
        FootballCanvas.score = 0;
        FootballCanvas.levelPoints = 0;
        FootballCanvas.lives = 3;
        FootballCanvas.redrawHud = true;
        this.resetGame();
    }

    /**
     * Builds the level and switches to the ready screen, state 13, which waits for confirm; used
     * for new games, the next level and loaded games.
     */
    private void resetGame() {
        System.gc();
        this.setupLevel();
        screenState = 13;
        this.repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Picks random spots until the centre point clears every wall; the y range starts below the
     * HUD by half the target's height.
     */
    private void placeTarget() {
        int minTargetY = hudHeight + targetHalfHeight;
        do {
            FootballCanvas.targetX = randomInt(208);
            FootballCanvas.targetY = FootballCanvas.randomInt(208 - minTargetY) + minTargetY;
            FootballCanvas.updateTargetHitbox(FootballCanvas.targetX, FootballCanvas.targetY);
        } while (collidesWithWall(FootballCanvas.targetX, FootballCanvas.targetY));
    }

    private static int countNonNull(Object[] arr) {
        int count = 0;
        int i = 0;
        while (i < arr.length) {
            if (arr[i] != null) {
                ++count;
            }
            ++i;
        }
        return count;
    }

    /**
     * Marks every slot free with the -1979 sentinel used by all the slot arrays here.
     */
    private static void clearArray(int[] arr) {
        int i = 0;
        while (i < arr.length) {
            arr[i] = -1979;
            ++i;
        }
    }

    /**
     * Writes into the first free slot; a full array drops the value.
     */
    private static void addToArray(int[] arr, int value) {
        int i = 0;
        while (i < arr.length) {
            if (arr[i] == -1979) {
                arr[i] = value;
                break;
            }
            ++i;
        }
    }

    /**
     * Returns the nth used value, counting from 0 and skipping -1979 slots, or -1979 when fewer
     * than n + 1 exist.
     */
    private static int getNthValid(int[] arr, int n) {
        int count = 0;
        int i = 0;
        while (i < arr.length) {
            if (arr[i] != -1979) {
                if (count == n) {
                    return arr[i];
                }
                ++count;
            }
            ++i;
        }
        return -1979;
    }

    /**
     * Rebuilds a level from level alone, which is why loading a game and retrying after a lost
     * life can both call it. hudHeight and the walls are set before the player, target and enemies
     * are placed, because those placements test collidesWithWall.
     */
    private void setupLevel() {
        FootballCanvas.levelPoints = 0;
        // Targets per level repeat every 8 levels in pairs: 5, 8, 12 and 15, plus 2 for each full
        // cycle of 8 already passed. Level 10 has 10 % 8 = 2, so 8, plus 2 for one cycle, makes
        // 10.
        switch (FootballCanvas.level % 8) {
            case 0: 
            case 1: {
                FootballCanvas.ballsLeft = 5;
                break;
            }
            case 2: 
            case 3: {
                FootballCanvas.ballsLeft = 8;
                break;
            }
            case 4: 
            case 5: {
                FootballCanvas.ballsLeft = 12;
                break;
            }
            case 6: 
            case 7: {
                FootballCanvas.ballsLeft = 15;
            }
        }
        int extra = FootballCanvas.level / 8;
        int i = 0;
        while (i < extra) {
            FootballCanvas.ballsLeft += 2;
            ++i;
        }
        FootballCanvas.hudHeight = lifeIconWidth + 4;
        FootballCanvas.bonusX = -1979;
        FootballCanvas.bonusCooldown = 4;
        FootballCanvas.bonusImageWidth = this.images[4].getWidth();
        // The wall layout also repeats every 8 levels: 0 has no walls, 1 a centred row of five, 2
        // two columns of five, 3 seven tiles, 4 twelve, 5 the same twelve plus a centre tile, 6 a
        // cross and 7 nine tiles.
        int layout = FootballCanvas.level % 8;
        FootballCanvas.clearArray(wallX);
        if (layout == 1) {
            int startX = (208 - 5 * wallWidth) / 2;
            int startY = (208 - hudHeight) / 2 + hudHeight - wallHeight;
            int i2 = 0;
            while (i2 < 5) {
                wallX[i2] = startX + i2 * wallWidth;
                wallY[i2] = startY;
                ++i2;
            }
        }
        if (layout == 2) {
            int startX = 69 - wallWidth;
            int startY = (208 - hudHeight - 5 * wallHeight) / 2 + hudHeight;
            int i2 = 0;
            while (i2 < 5) {
                wallX[i2] = startX;
                wallY[i2] = startY + i2 * wallHeight;
                wallX[i2 + 5] = startX + 69 + wallWidth;
                wallY[i2 + 5] = wallY[i2];
                ++i2;
            }
        }
        if (layout == 3) {
            wallX[0] = wallWidth << 1;
            wallY[0] = hudHeight + (wallHeight << 1);
            wallX[1] = wallWidth * 3;
            wallY[1] = hudHeight + (wallHeight << 1);
            wallX[2] = wallWidth << 1;
            wallY[2] = hudHeight + wallHeight * 3;
            wallX[3] = 208 - wallWidth * 3;
            wallY[3] = 208 - (wallHeight << 2);
            wallX[4] = 208 - (wallWidth << 2);
            wallY[4] = 208 - wallHeight * 3;
            wallX[5] = 208 - wallWidth * 3;
            wallY[5] = 208 - wallHeight * 3;
            wallX[6] = (208 - wallWidth) / 2;
            wallY[6] = hudHeight + (208 - wallHeight - hudHeight) / 2;
        }
        if (layout == 4 || layout == 5) {
            wallX[0] = wallWidth * 3;
            wallY[0] = hudHeight + (wallHeight << 1);
            wallX[1] = wallWidth << 1;
            wallY[1] = hudHeight + wallHeight * 3;
            wallX[2] = wallWidth * 3;
            wallY[2] = hudHeight + wallHeight * 3;
            wallX[3] = 208 - (wallWidth << 2);
            wallY[3] = 208 - (wallHeight << 2);
            wallX[4] = 208 - wallWidth * 3;
            wallY[4] = 208 - (wallHeight << 2);
            wallX[5] = 208 - (wallWidth << 2);
            wallY[5] = 208 - wallHeight * 3;
            wallX[6] = 208 - (wallWidth << 2);
            wallY[6] = hudHeight + (wallHeight << 1);
            wallX[7] = 208 - wallWidth * 3;
            wallY[7] = hudHeight + wallHeight * 3;
            wallX[8] = 208 - (wallWidth << 2);
            wallY[8] = hudHeight + wallHeight * 3;
            wallX[9] = wallWidth * 3;
            wallY[9] = 208 - (wallHeight << 2);
            wallX[10] = wallWidth << 1;
            wallY[10] = 208 - (wallHeight << 2);
            wallX[11] = wallWidth * 3;
            wallY[11] = 208 - wallHeight * 3;
        }
        if (layout == 5) {
            wallX[12] = (208 - wallWidth) / 2;
            wallY[12] = hudHeight + (208 - wallHeight - hudHeight) / 2;
        }
        // The cross puts its horizontal arms of rightCount tiles in slots 0 to 2 * rightCount - 1
        // and writes the vertical arms upward from slot 10 and downward from slot 10 + 2 *
        // verticalSegs. With a tile 16 wide and 13 high, rightCount is 4 and verticalSegs 2, using
        // slots 0 to 7, 10, 11, 13 and 14.
        if (layout == 6) {
            int rightCount = 104 / wallWidth - 2;
            int verticalSegs = 104 / wallHeight - 6;
            int x1 = 2 * wallWidth;
            int y1 = hudHeight + (208 - hudHeight) / 2 - wallHeight;
            int i3 = 0;
            while (i3 < rightCount) {
                wallX[i3] = x1 + i3 * wallWidth;
                wallY[i3] = y1;
                wallX[i3 + rightCount] = 208 - x1 - i3 * wallWidth - wallWidth;
                wallY[i3 + rightCount] = y1;
                ++i3;
            }
            x1 = (208 - wallWidth) / 2;
            y1 = 2 * wallHeight;
            int i2 = 0;
            while (i2 < verticalSegs) {
                wallX[i2 + 10] = x1;
                wallY[i2 + 10] = y1 + i2 * wallHeight;
                wallX[10 + (verticalSegs << 1) - i2] = x1;
                wallY[10 + (verticalSegs << 1) - i2] = 208 - y1 - i2 * wallHeight - wallHeight;
                ++i2;
            }
        }
        if (layout == 7) {
            wallX[0] = wallWidth << 1;
            wallY[0] = hudHeight + (208 - hudHeight) / 2 - wallHeight;
            wallX[1] = 208 - wallWidth * 3;
            wallY[1] = hudHeight + (208 - hudHeight) / 2 - wallHeight;
            wallX[2] = (208 - wallWidth) / 2;
            wallY[2] = wallHeight * 3;
            wallX[3] = (208 - wallWidth) / 2;
            wallY[3] = 208 - (wallHeight << 2);
            wallX[4] = wallWidth << 1;
            wallY[4] = wallHeight * 3;
            wallX[5] = 208 - wallWidth * 3;
            wallY[5] = 208 - (wallHeight << 2);
            wallX[6] = 208 - wallWidth * 3;
            wallY[6] = wallHeight * 3;
            wallX[7] = wallWidth << 1;
            wallY[7] = 208 - (wallHeight << 2);
            wallX[8] = (208 - wallWidth) / 2;
            wallY[8] = hudHeight + (208 - hudHeight) / 2 - wallHeight;
        }
        // The player may land anywhere that passes the point test; enemies placed afterwards keep
        // at least 10 pixels from the player on each axis.
        do {
            FootballCanvas.playerX = FootballCanvas.randomInt(208);
            FootballCanvas.playerY = FootballCanvas.randomInt(208);
            FootballCanvas.updatePlayerHitbox(FootballCanvas.playerX, FootballCanvas.playerY);
        } while (FootballCanvas.collidesWithWall(FootballCanvas.playerX, FootballCanvas.playerY));
        FootballCanvas.clearArray(particleX);
        FootballCanvas.clearArray(enemyX);
        FootballCanvas.clearArray(enemyY);
        FootballCanvas.clearArray(enemyDirection);
        FootballCanvas.clearArray(enemySpeed);
        this.placeTarget();
        // Every level starts with three enemies; one more is added per target collected.
        int enemy = 0;
        while (enemy < 3) {
            this.spawnEnemy();
            ++enemy;
        }
        FootballCanvas.redrawHud = true;
        FootballCanvas.powerUpTimer = 0;
    }

    /**
     * Refreshes hasSave on every entry, so the load row appears or disappears and the highlight
     * moves off a hidden row 0. serviceRepaints paints the menu at once.
     */
    private void showMenu() {
        FootballCanvas.hasSave = FootballCanvas.hasSavedGame();
        if (FootballCanvas.menuSelection == 0 && !FootballCanvas.hasSave) {
            FootballCanvas.menuSelection = 1;
        }
        this.playMenuMusic();
        screenState = 3;
        this.repaint();
        this.serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private void showPauseMenu() {
        FootballCanvas.menuSelection = 0;
        screenState = 17;
        this.repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Adds to both the running score and the level's points and flags the HUD for a redraw.
     */
    private static void addScore(int points) {
        FootballCanvas.score += points;
        FootballCanvas.levelPoints += points;
        FootballCanvas.redrawHud = true;
    }

    /**
     * While the cooldown is positive, a call only lowers it; at 0 it places a bonus of a random
     * type 0 to 3, replacing any bonus still on the field, and sets the cooldown to 4 to 6 more
     * pickups.
     */
    private void spawnBonus() {
        if (FootballCanvas.bonusCooldown > 0) {
            --FootballCanvas.bonusCooldown;
            return;
        }
        int minBonusY = hudHeight + targetHalfHeight;
        do {
            FootballCanvas.bonusX = randomInt(208);
            FootballCanvas.bonusY = FootballCanvas.randomInt(208 - minBonusY) + minBonusY;
            FootballCanvas.updateBonusHitbox(FootballCanvas.bonusX, FootballCanvas.bonusY);
        } while (collidesWithWall(FootballCanvas.bonusX, FootballCanvas.bonusY));
        FootballCanvas.bonusType = FootballCanvas.randomInt(4);
        FootballCanvas.bonusCooldown = 4 + FootballCanvas.randomInt(3);
    }

    /**
     * Fills the highest free slot. Positions are retried until x is at least 10 pixels from
     * playerX, y at least 10 from playerY and 10 below the HUD, and the point is clear of walls.
     * The start direction is 0 to 2, so a new enemy never starts moving down; it only does so
     * after bouncing while moving up. Nothing happens when all 100 slots are used.
     */
    private void spawnEnemy() {
        int availableSlots = enemyX.length - 1;
        int slotIdx = availableSlots;
        while (slotIdx >= 0) {
            if (enemyX[slotIdx] == -1979) {
                // retry until the enemy is away from the player and clear of walls
                while (true) {
                    enemyX[slotIdx] = FootballCanvas.randomInt(208);
                    if (Math.abs(enemyX[slotIdx] - FootballCanvas.playerX) < 10) continue;
                    do {
                        enemyY[slotIdx] = FootballCanvas.randomInt(208 - (hudHeight + 10)) + (hudHeight + 10);
                    } while (Math.abs(enemyY[slotIdx] - FootballCanvas.playerY) < 10);
                    FootballCanvas.updateEnemyHitbox(enemyX[slotIdx], enemyY[slotIdx]);
                    if (collidesWithWall(enemyX[slotIdx], enemyY[slotIdx])) continue;
                    FootballCanvas.spawnParticleBurst(enemyX[slotIdx], enemyY[slotIdx], 15541002, 12);
                    enemyDirection[slotIdx] = FootballCanvas.randomInt(3);
                    enemySpeed[slotIdx] = FootballCanvas.randomInt(3) + 2;
                    return;
                }
            }
            --slotIdx;
        }
    }

    /**
     * Point test against each wall tile's rectangle from its corner, x from wallX to wallX +
     * wallWidth and y from wallY to wallY + wallSize, edges included: a wall at (32, 40) with
     * 16-wide tiles covers x 32 to 48 and y 40 to 56. Points left of 0, right of 208, above the
     * HUD or below 208 also count, which keeps everything on the field.
     */
    private static boolean collidesWithWall(int x, int y) {
        int i = wallX.length - 1;
        while (i >= 0) {
            if (wallX[i] != -1979) {
                int dx = wallX[i] + wallWidth - x;
                int dy = wallY[i] + wallSize - y;
                if (dx >= 0 && dx <= wallWidth && dy >= 0 && dy <= wallSize) {
                    return true;
                }
            }
            --i;
        }
        if (x < 0) {
            return true;
        }
        if (x > 208) {
            return true;
        }
        if (y < hudHeight) {
            return true;
        }
        return y > 208;
    }

    /**
     * The bonus box uses targetWidth rather than a bonus width as its third argument, with half
     * the bonus height as the fourth.
     */
    private static void updateBonusHitbox(int x, int y) {
        FootballCanvas.bonusHitbox.set(x - bonusHalfWidth, y, targetWidth, bonusHalfHeight);
    }

    private static void updateTargetHitbox(int x, int y) {
        FootballCanvas.targetHitbox.set(x - targetHalfWidth, y, targetWidth, targetHalfHeight);
    }

    private static void updateEnemyHitbox(int x, int y) {
        FootballCanvas.enemyHitbox.set(x - enemyHalfWidth, y, enemyHalfHeight, enemyHalfHeight);
    }

    /**
     * The player's box starts playerRadius in from the sprite's left edge and 2 * playerRadius
     * below its top, with playerRadius for both remaining arguments, so only part of the sprite
     * meets enemies, targets and bonuses.
     */
    private static void updatePlayerHitbox(int x, int y) {
        FootballCanvas.playerHitbox.set(x - playerHalfWidth + playerRadius, y - playerHalfHeight + playerRadius * 2, playerRadius, playerRadius);
    }

    /**
     * Moves each live enemy one step along its direction; while power-up type 0 is active, speed
     * drops to 0 or 1 on alternate ticks. An enemy whose next point would hit a wall or edge
     * reverses and stays put for this tick.
     */
    private void updateEnemies() {
        int count = enemyX.length;
        int i = 0;
        while (i < count) {
            if (enemyX[i] != -1979) {
                int speed = enemySpeed[i];
                if (FootballCanvas.powerUpTimer > 0 && FootballCanvas.powerUpType == 0) {
                    speed = 0;
                    if (FootballCanvas.powerUpTimer % 2 == 1) {
                        speed = 1;
                    }
                }
                int newX = enemyX[i];
                int newY = enemyY[i];
                switch (enemyDirection[i]) {
                    case 0: {
                        newX -= speed;
                        break;
                    }
                    case 1: {
                        newX += speed;
                        break;
                    }
                    case 2: {
                        newY -= speed;
                        break;
                    }
                    case 3: {
                        newY += speed;
                    }
                }
                FootballCanvas.updateEnemyHitbox(newX, newY);
                if (FootballCanvas.collidesWithWall(newX, newY)) {
                    switch (enemyDirection[i]) {
                        case 0: {
                            enemyDirection[i] = 1;
                            break;
                        }
                        case 1: {
                            enemyDirection[i] = 0;
                            break;
                        }
                        case 2: {
                            enemyDirection[i] = 3;
                            break;
                        }
                        case 3: {
                            enemyDirection[i] = 2;
                        }
                    }
                } else {
                    enemyX[i] = newX;
                    enemyY[i] = newY;
                }
                // The test uses the enemy's actual position after the move or reversal.
                FootballCanvas.updateEnemyHitbox(enemyX[i], enemyY[i]);
                if (FootballCanvas.enemyHitbox.intersects(FootballCanvas.playerHitbox)) {
                    // Without power-up type 1, a touch costs a life and the tick returns at once,
                    // so later enemies do not move; at 0 lives the save is deleted and the game is
                    // over. With type 1, the enemy is removed for 40 points and the loop goes on.
                    if (FootballCanvas.powerUpTimer <= 0 || FootballCanvas.powerUpType != 1) {
                        FootballCanvas.vibrate(100);
                        FootballCanvas.redrawHud = true;
                        if (--FootballCanvas.lives > 0) {
                            screenState = 12;
                            return;
                        }
                        FootballCanvas.deleteSaveGame();
                        screenState = 15;
                        return;
                    }
                    FootballCanvas.addScore(40);
                    enemyX[i] = -1979;
                }
            }
            ++i;
        }
    }
}
