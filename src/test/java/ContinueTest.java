/*
 * Checks that continue restores a saved game in full. It sets six values and two still enemies,
 * then saves with left soft, up and fire. It scrambles memory, continues, and expects everything
 * back and the game running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueLoadsTheSaveAndPlayGoesOn() throws Exception {
        Harness.startToMainMenu();
        Harness.play();
        Harness.press(Harness.LEFT_SOFT);
        Harness.clearEnemies();
        int[] enemyX = (int[]) Harness.get("enemyX");
        int[] enemyY = (int[]) Harness.get("enemyY");
        int[] enemySpeed = (int[]) Harness.get("enemySpeed");
        // Speed 0 keeps both enemies where they are put until the save.
        enemySpeed[98] = 0;
        enemySpeed[99] = 0;
        // Each y is set before its x, since a slot counts as in use once its x is not -1979.
        enemyY[98] = 100;
        enemyX[98] = 40;
        enemyY[99] = 150;
        enemyX[99] = 170;
        // In setAll order: level 3, score 210, lives 2, player at 60, 90, and 4 balls left.
        setAll(new int[] {3, 210, 2, 60, 90, 4});
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor(3);
        // What is in memory changes; continue must bring back what store "C" keeps.
        setAll(new int[] {0, 0, 3, 0, 0, 0});
        Harness.clearEnemies();
        assertEquals(0, Harness.getInt("menuSelection"));
        Harness.press(Harness.FIRE);
        Harness.waitFor(13);
        assertEquals(3, Harness.getInt("level"));
        assertEquals(210, Harness.getInt("score"));
        assertEquals(2, Harness.getInt("lives"));
        assertEquals(60, Harness.getInt("playerX"));
        assertEquals(90, Harness.getInt("playerY"));
        assertEquals(4, Harness.getInt("ballsLeft"));
        assertEquals(7, Harness.slotsInUse("wallX"));
        assertEquals(2, Harness.enemyCount());
        // The restored enemies fill slots 0 and 1 in saved order, though they were saved from
        // slots 98 and 99.
        assertEquals("40 100 170 150", enemyX[0] + " " + enemyY[0] + " " + enemyX[1] + " " + enemyY[1]);
        long frameTimer = ((Long) Harness.get("frameTimer")).longValue();
        Harness.press(Harness.FIRE);
        Thread.sleep(200L);
        // A larger frameTimer 200 ms after fire shows play has gone on from state 13.
        assertTrue(((Long) Harness.get("frameTimer")).longValue() > frameTimer);
    }

    private static void setAll(int[] values) throws Exception {
        String[] names = new String[] {"level", "score", "lives", "playerX", "playerY", "ballsLeft"};
        for (int i = 0; i < names.length; ++i) {
            Harness.set(names[i], Integer.valueOf(values[i]));
        }
    }
}
