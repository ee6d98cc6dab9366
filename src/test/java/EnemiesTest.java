/*
 * Covers contact with an enemy. Without a power-up it costs a life and fire rebuilds the level.
 * With a power-up the enemy is removed for points. Losing the last life ends the game and deletes
 * store C. The MIDlet starts once; each case reaches play with Harness.play from wherever the last
 * one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EnemiesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.startToMainMenu();
    }

    @Test
    public void contactCostsALifeAndConfirmRebuildsTheLevel() throws Exception {
        Harness.play();
        Harness.set("lives", Integer.valueOf(3));
        Harness.set("ballsLeft", Integer.valueOf(2));
        // A timer of 0 means no power-up, so the contact costs a life.
        Harness.set("powerUpTimer", Integer.valueOf(0));
        Harness.clearEnemies();
        Harness.putEnemyOnPlayer();
        // State 12 follows the lost life.
        Harness.waitFor(12);
        assertEquals(2, Harness.getInt("lives"));
        // Two lives left, drawn as 100 pixels of this colour each in the HUD.
        assertEquals(2 * 100, Harness.hudCount(0xFF78B4));
        Harness.press(Harness.FIRE);
        Harness.waitFor(5);
        // Fire in state 12 rebuilds the level: 5 balls left and 3 enemies.
        assertEquals(5, Harness.getInt("ballsLeft"));
        assertEquals(3, Harness.enemyCount());
    }

    @Test
    public void underPowerUpOneContactRemovesTheEnemyFor40Points() throws Exception {
        Harness.play();
        Harness.set("lives", Integer.valueOf(3));
        Harness.set("score", Integer.valueOf(0));
        Harness.set("powerUpType", Integer.valueOf(1));
        Harness.set("powerUpTimer", Integer.valueOf(200));
        Harness.clearEnemies();
        // The enemy frame shows the power-up in force, whatever bonus lies on the field.
        Harness.set("bonusType", Integer.valueOf(0));
        int[] enemySpeed = (int[]) Harness.get("enemySpeed");
        // Enemy 0 stands still at y 200 on the far half from the player, so it cannot touch before
        // its frame is read.
        enemySpeed[0] = 0;
        ((int[]) Harness.get("enemyY"))[0] = 200;
        ((int[]) Harness.get("enemyX"))[0] = Harness.getInt("playerX") < 104 ? 200 : 8;
        // MicroEmulator's Sprite.setFrame keeps no frame: read the one paint hands to the enemy,
        // whose sort key is its y plus its height.
        Harness.screen();
        int[] sortKeys = (int[]) Harness.get("spriteSortKeys");
        int enemy = 0;
        while (sortKeys[enemy] != 200 + ((Integer) Harness.get("enemyHeight")).intValue()) {
            ++enemy;
        }
        assertEquals(1, ((int[]) Harness.get("spriteFrames"))[enemy]);
        Harness.clearEnemies();
        Harness.putEnemyOnPlayer();
        long end = System.currentTimeMillis() + 5000L;
        while (Harness.enemyCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5L);
        }
        assertEquals(0, Harness.enemyCount());
        assertEquals(40, Harness.getInt("score"));
        assertEquals(3, Harness.getInt("lives"));
        // Play goes on in state 5.
        assertEquals(5, Harness.state());
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndDeletesTheSave() throws Exception {
        Harness.play();
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor(3);
        // A save exists first, so its deletion can be seen.
        assertTrue(Harness.record("C") != null);
        Harness.press(Harness.FIRE);
        Harness.play();
        Harness.set("lives", Integer.valueOf(1));
        Harness.set("powerUpTimer", Integer.valueOf(0));
        Harness.clearEnemies();
        Harness.putEnemyOnPlayer();
        // State 15 follows the last life.
        Harness.waitFor(15);
        assertEquals(0, Harness.getInt("lives"));
        assertNull(Harness.record("C"));
    }
}
