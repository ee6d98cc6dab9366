/*
 * Ends levels by leaving one ball and touching it. Each test then checks the level counter, lives
 * and the extra-life flag. It also checks the ball count and wall slots the next level is built
 * with. The class reaches the main menu once, and each test starts play from there. Values such as
 * lives carry across endLevel calls within a test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelEndTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.startToMainMenu();
    }

    @Test
    public void theLastBallEndsTheLevelAndConfirmBuildsTheNext() throws Exception {
        Harness.play();
        // Ending level 0 leads to level 1, which must have 5 balls and 5 wall slots in use. Lives
        // stay at 3 and no extra life is given.
        Harness.set("level", Integer.valueOf(0));
        Harness.set("lives", Integer.valueOf(3));
        endLevel();
        assertEquals(1, Harness.getInt("level"));
        assertEquals(3, Harness.getInt("lives"));
        assertFalse(((Boolean) Harness.get("extraLifeAwarded")).booleanValue());
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitFor(13);
        assertEquals(5, Harness.getInt("ballsLeft"));
        assertEquals(5, Harness.slotsInUse("wallX"));
        Harness.press(Harness.FIRE);
        Harness.waitFor(5);
        // A wall stops the player: from just left of the first block, right goes nowhere.
        Harness.clearEnemies();
        Harness.set("playerY", Integer.valueOf(((int[]) Harness.get("wallY"))[0] + 5));
        Harness.set("playerX", Integer.valueOf(((int[]) Harness.get("wallX"))[0] - 2));
        PlayTest.assertMoves(Harness.RIGHT, 0, 0);
        // Reaching the counter value 2 gives a life while fewer than 3 are left.
        Harness.set("lives", Integer.valueOf(2));
        endLevel();
        assertEquals(3, Harness.getInt("lives"));
        assertTrue(((Boolean) Harness.get("extraLifeAwarded")).booleanValue());
        Harness.press(Harness.FIRE);
        Harness.waitFor(13);
        assertEquals(8, Harness.getInt("ballsLeft"));
        assertEquals(10, Harness.slotsInUse("wallX"));
    }

    @Test
    public void ballCountAndWallLayoutFollowTheLevel() throws Exception {
        // These are parallel tables: entering each listed level from the one before must give the
        // ball count and wall slots at the same index. For example, entering level 4 gives 12
        // balls and 12 wall slots.
        int[] levels = new int[] {3, 4, 5, 6, 7, 10};
        int[] balls = new int[] {8, 12, 12, 15, 15, 10};
        int[] walls = new int[] {7, 12, 13, 12, 9, 10};
        for (int i = 0; i < levels.length; ++i) {
            Harness.play();
            Harness.set("level", Integer.valueOf(levels[i] - 1));
            endLevel();
            Harness.press(Harness.FIRE);
            Harness.waitFor(13);
            assertEquals(balls[i], Harness.getInt("ballsLeft"));
            assertEquals(walls[i], Harness.slotsInUse("wallX"));
        }
    }

    /**
     * Takes the level's last ball.
     */
    private static void endLevel() throws Exception {
        // With one ball left and no enemies in the way, touching it takes the level's last ball.
        Harness.set("ballsLeft", Integer.valueOf(1));
        Harness.clearEnemies();
        Harness.touchBall();
        Harness.waitFor(6);
    }
}
