/*
 * Checks player movement and ball and bonus scoring during play. assertMoves holds a key for 200
 * ms, then compares positions before and after release; LevelEndTest reuses it. assertPoints sets
 * frameTimer before touching the ball, so the points depend only on that gap and any running
 * power-up. Enemies are cleared before each move or touch so that nothing else changes the
 * position or the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.startToMainMenu();
    }

    @Test
    public void aNewGameWaitsForConfirmThenTheKeysMoveThePlayer() throws Exception {
        Harness.play();
        // Start over from the pause menu: a new game at level 0, which has no walls.
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitFor(13);
        Harness.clearEnemies();
        Harness.set("playerX", Integer.valueOf(104));
        Harness.set("playerY", Integer.valueOf(120));
        // A new game keeps the player still until fire is pressed, so this first RIGHT must not
        // move it.
        assertMoves(Harness.RIGHT, 0, 0);
        Harness.press(Harness.FIRE);
        Harness.waitFor(5);
        assertMoves(Harness.RIGHT, 1, 0);
        assertMoves(Harness.LEFT, -1, 0);
        // The number keys also move the player: 2 up, 8 down, 9 down-right and 1 up-left.
        assertMoves(javax.microedition.lcdui.Canvas.KEY_NUM2, 0, -1);
        assertMoves(javax.microedition.lcdui.Canvas.KEY_NUM8, 0, 1);
        assertMoves(javax.microedition.lcdui.Canvas.KEY_NUM9, 1, 1);
        assertMoves(javax.microedition.lcdui.Canvas.KEY_NUM1, -1, -1);
    }

    @Test
    public void theFieldsBoundsStopThePlayer() throws Exception {
        Harness.play();
        Harness.clearEnemies();
        Harness.set("playerY", Integer.valueOf(120));
        Harness.set("playerX", Integer.valueOf(1));
        assertMoves(Harness.LEFT, 0, 0);
        // The top bound lies below the HUD, so a step up from hudHeight + 1 is refused, just as a
        // step left from x = 1 is.
        Harness.set("playerY", Integer.valueOf(Harness.getInt("hudHeight") + 1));
        assertMoves(Harness.UP, 0, 0);
    }

    @Test
    public void aBallScoresByTheTimeSinceTheLastAndBringsABallAnEnemyAndABonusStep() throws Exception {
        Harness.play();
        Harness.set("ballsLeft", Integer.valueOf(9));
        Harness.set("lives", Integer.valueOf(3));
        Harness.set("score", Integer.valueOf(0));
        Harness.set("powerUpTimer", Integer.valueOf(0));
        Harness.set("bonusCooldown", Integer.valueOf(4));
        // bonusX is set to -1979, the value the bonus test checks for after a bonus has been
        // taken.
        Harness.set("bonusX", Integer.valueOf(-1979));
        // A touch with a 0 ms gap scores 40. The ball count then drops from 9 to 8, one enemy
        // appears and the bonus cooldown goes from 4 to 3.
        assertPoints(0L, 40);
        assertEquals(8, Harness.getInt("ballsLeft"));
        assertEquals(1, Harness.enemyCount());
        assertEquals(3, Harness.getInt("bonusCooldown"));
        // The HUD: three life icons, the two digits of the ball count and the two of the score.
        assertEquals(3 * 100, Harness.hudCount(0xFF78B4));
        assertEquals(4 * 80, Harness.hudCount(0xFFFFFF));
        // Longer gaps score less: a 4000 ms gap scores 10 and a 7000 ms gap scores 5.
        assertPoints(4000L, 10);
        assertPoints(7000L, 5);
        // With power-up type 2 and its timer running, a 0 ms touch scores 80 in place of 40.
        Harness.set("powerUpType", Integer.valueOf(2));
        Harness.set("powerUpTimer", Integer.valueOf(200));
        assertPoints(0L, 80);
    }

    @Test
    public void aBonusGivesItsPowerUpFor200TicksAnd30Points() throws Exception {
        Harness.play();
        Harness.set("ballsLeft", Integer.valueOf(9));
        Harness.set("powerUpTimer", Integer.valueOf(0));
        // A ball brings the bonus; another is taken until the bonus lies away from the new ball.
        do {
            // The loop takes another ball while the bonus lies within 20 pixels of the new ball on
            // both axes. This means touching the bonus cannot also touch the ball.
            Harness.set("bonusCooldown", Integer.valueOf(0));
            Harness.clearEnemies();
            Harness.touchBall();
            assertTrue(Harness.getInt("bonusX") != -1979);
        } while (Math.abs(Harness.getInt("bonusX") - Harness.getInt("targetX")) < 20 && Math.abs(Harness.getInt("bonusY") - Harness.getInt("targetY")) < 20);
        // Once a bonus is placed, the cooldown restarts at a value from 4 to 6.
        int cooldown = Harness.getInt("bonusCooldown");
        assertTrue(cooldown >= 4 && cooldown <= 6);
        Harness.clearEnemies();
        int score = Harness.getInt("score");
        Harness.touch("bonusX", "bonusY", "powerUpTimer");
        assertEquals(-1979, Harness.getInt("bonusX"));
        assertEquals(score + 30, Harness.getInt("score"));
        assertEquals(Harness.getInt("bonusType"), Harness.getInt("powerUpType"));
        int timer = Harness.getInt("powerUpTimer");
        // A timer above 180 but at most 200 allows some ticks to pass between the touch and this
        // read.
        assertTrue(timer > 180 && timer <= 200);
    }

    /**
     * Touches the ball after frameTimer ms of play since the last one.
     */
    private static void assertPoints(long sinceLastBall, int points) throws Exception {
        Harness.clearEnemies();
        int score = Harness.getInt("score");
        // Setting frameTimer fixes the gap since the last ball, and the points are computed from
        // that gap.
        Harness.set("frameTimer", Long.valueOf(sinceLastBall));
        Harness.touchBall();
        assertEquals(score + points, Harness.getInt("score"));
    }

    /**
     * Holds the key for a few ticks: the player moves that way, by 3 a tick, and stops on release.
     */
    static void assertMoves(int keyCode, int dx, int dy) throws Exception {
        int x = Harness.getInt("playerX");
        int y = Harness.getInt("playerY");
        // The press goes through the display and the release through Harness, with the key held
        // for 200 ms.
        Harness.display().keyPressed(keyCode);
        Thread.sleep(200L);
        Harness.release(keyCode);
        Thread.sleep(100L);
        int movedX = Harness.getInt("playerX") - x;
        int movedY = Harness.getInt("playerY") - y;
        assertEquals(dx, Integer.signum(movedX));
        assertEquals(dy, Integer.signum(movedY));
        // Moves come in steps of 3, so each axis must have moved a multiple of 3; for example,
        // moving 6 right and 0 down gives 0 + 0.
        assertEquals(0, movedX % 3 + movedY % 3);
        // A further 100 ms with no change in position shows that the player stopped on release.
        Thread.sleep(100L);
        assertEquals(x + movedX, Harness.getInt("playerX"));
        assertEquals(y + movedY, Harness.getInt("playerY"));
    }
}
