import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Moving in a tower level (screen 8), through the real MIDlet. The tests share one
 * game and run in name order: walk, jump, climb, drop through, then ride a moving platform.
 * The static helpers are also used by LevelCombatTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelMoveTest {
    /**
     * MIDP key codes for the number keys 0, 7 and 9, which are the character codes of those
     * digits.
     */
    static final int KEY0 = 48, KEY7 = 55, KEY9 = 57;
    /**
     * Set by newGameToLevel1. Every key helper sends to it, so the game must be started before any
     * helper runs.
     */
    static GameScreen screen;

    // ---- helpers shared with LevelCombatTest ----

    static void keyDown(int key) {
        // Each key event is followed by 70 ms so the game's run loop sees the key before the next
        // event arrives.
        screen.keyPressed(key);
        GameHarness.sleep(70);
    }

    static void keyUp(int key) {
        screen.keyReleased(key);
        GameHarness.sleep(70);
    }

    static void tap(int key) {
        keyDown(key);
        keyUp(key);
    }

    /**
     * Polls the static currentAction. An action that begins and ends between two polls is never
     * seen.
     */
    static void waitAction(final int action) {
        GameHarness.waitFor("player action " + action, new GameHarness.Condition() {
            public boolean holds() {
                return BattleScene.currentAction == action;
            }
        });
    }

    /** Waits until the player stands or walks on something (actions 1 and 2). */
    static void waitGrounded() {
        GameHarness.waitFor("player on the ground", new GameHarness.Condition() {
            public boolean holds() {
                return BattleScene.currentAction == 1 || BattleScene.currentAction == 2;
            }
        });
    }

    /** Waits for the given action or, if the run loop already moved on, the one after it. */
    static void waitAction(final int action, final int next) {
        GameHarness.waitFor("player action " + action, new GameHarness.Condition() {
            public boolean holds() {
                // Accepting the following action as well keeps a short-lived action from being
                // missed between polls.
                return BattleScene.currentAction == action || BattleScene.currentAction == next;
            }
        });
    }

    /** Records every player action (BattleScene.currentAction) seen while it runs, as " 1 5 6 ...". */
    static final class ActionLog implements Runnable {
        private final StringBuffer seen = new StringBuffer();
        /**
         * Volatile so that stop(), called on the test thread, ends the polling loop.
         */
        private volatile boolean running = true;

        static ActionLog start() {
            ActionLog log = new ActionLog();
            Thread thread = new Thread(log);
            // A daemon thread, so a log that is never stopped does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
            return log;
        }

        public void run() {
            // -1 matches no action, so the first action read is always recorded.
            int last = -1;
            while (running) {
                int action = BattleScene.currentAction;
                // Only changes are appended: standing still for many polls gives a single entry.
                if (action != last) {
                    synchronized (this) {
                        seen.append(' ').append(action);
                    }
                    last = action;
                }
                GameHarness.sleep(2);
            }
        }

        synchronized String text() {
            // The trailing space frames the last entry too, so every number has a space on both
            // sides. With " 1 8 10" the text is " 1 8 10 ", and " 1 " can never match inside " 10
            // ".
            return seen.toString() + " ";
        }

        int indexOf(int action) {
            // -1 when the action was never recorded.
            return text().indexOf(" " + action + " ");
        }

        String stop() {
            // The pause gives the poller time to record the last change before it stops.
            GameHarness.sleep(20);
            running = false;
            return text();
        }
    }

    static void waitX(final int x) {
        GameHarness.waitFor("player x >= " + x, new GameHarness.Condition() {
            public boolean holds() {
                // At least x, not equal to it: the player moves several pixels per frame and may
                // step past x.
                return BattleScene.playerX >= x;
            }
        });
    }

    /** From the start command: intro, logo, title "new game", opening story, hall guidepost. */
    static void newGameToLevel1() {
        screen = GameHarness.start();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(4);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        GameHarness.frames(3);
        // The opening story scrolls for 400 ticks (20 s) and ignores keys; skip to its dialog.
        GameScreen.dialog.tick = 401;
        GameHarness.waitFor("opening dialog", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog.dialogState == 2;
            }
        });
        // Pages the dialog with FIRE until the hall scene begins. The cap of 12 ends the loop, and
        // the assert below reports a dialog that never gets there.
        for (int i = 0; i < 12 && StoryScene.sceneId != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(1, StoryScene.sceneId);
        // Walks to the guidepost at the right of the hall; the two FIREs confirm entering the
        // tower.
        keyDown(GameHarness.RIGHT);
        waitX(600);
        keyUp(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(8);
        // Tests start with the player standing on the level floor.
        waitGrounded();
        assertEquals(1, GameScreen.level);
    }

    /**
     * Level 1: climbs the steps right of the start (two jumps) and double-jumps from the upper
     * step onto the platform above it (x 315..378, top 282), where the ghost patrols.
     */
    static void climbToGhostPlatform() {
        keyDown(GameHarness.RIGHT);
        // Jumps at x 240, before the body box meets the first step at x 283, while RIGHT stays
        // held.
        waitX(240);
        tap(GameHarness.UP);
        // Waiting for the landing (10) first matters: before the jump leaves the ground the player
        // is still walking, which already counts as grounded.
        waitAction(10);
        waitGrounded();
        waitX(300);
        tap(GameHarness.UP);
        waitAction(10);
        keyUp(GameHarness.RIGHT);
        waitGrounded();
        assertEquals("on the upper step", 290, BattleScene.playerY);
        tap(GameHarness.UP);
        // The second UP must come while the player is airborne (7 or 8), so it double-jumps
        // instead of jumping from the ground.
        waitAction(7, 8);
        tap(GameHarness.UP);
        waitAction(10);
        waitGrounded();
        assertEquals("on the platform", 234, BattleScene.playerY);
    }

    // ---- tests ----

    @BeforeClass
    public static void reachLevel1() {
        newGameToLevel1();
    }

    @Test
    public void a1_walkScrollsTheCameraAndStopsAtABlock() {
        assertEquals(50, BattleScene.playerX);
        assertEquals(370, BattleScene.playerY);
        keyDown(GameHarness.RIGHT);
        waitX(150);
        assertEquals(2, BattleScene.currentAction);
        // The first step (x 283) is a solid block: the walk stops with the body box against it.
        waitX(250);
        // Ten more frames of pushing RIGHT: the player keeps the walk action but does not pass the
        // block.
        GameHarness.frames(10);
        assertEquals(2, BattleScene.currentAction);
        // targetX + hitRangeX is the right edge of the body box.
        assertEquals(283, BattleScene.targetX + BattleScene.hitRangeX);
        keyUp(GameHarness.RIGHT);
        GameHarness.frames(2);
        // The camera keeps a right-facing player 50 px from the left edge of the screen.
        assertEquals(50, BattleScene.playerX + Stage.scrollX);
        assertEquals(370, BattleScene.playerY);
        assertEquals(1, BattleScene.currentAction);
    }

    @Test
    public void a2_jumpAndDoubleJump() {
        int floor = BattleScene.playerY;
        tap(GameHarness.UP);
        // Screen y grows downward, so the lowest y is the top of the jump, and floor minus it is
        // the height risen.
        int single = lowestYUntilLanded();
        assertEquals(floor, BattleScene.playerY);
        tap(GameHarness.UP);
        waitAction(7, 8);
        // Started only once the player is airborne, so the log begins with the first jump's air
        // action and shows what the second UP turns it into.
        ActionLog log = ActionLog.start();
        tap(GameHarness.UP);
        int twice = lowestYUntilLanded();
        String actions = log.stop();
        // The second jump (6) may follow either air action, depending on which one was current
        // when UP came.
        assertTrue("a second UP in the air jumps again: " + actions, actions.indexOf(" 8 6 ") >= 0 || actions.indexOf(" 7 6 ") >= 0);
        assertEquals(floor, BattleScene.playerY);
        // With a floor at 370 and a top at y 325, the rise is 45.
        assertTrue("single jump rises about 45 px: " + (floor - single), floor - single >= 40);
        assertTrue("double jump rises higher: " + (floor - twice), floor - twice >= floor - single + 30);
    }

    @Test
    public void a3_downInTheAirDropsFast() {
        int floor = BattleScene.playerY;
        tap(GameHarness.UP);
        // DOWN has to come while the player is in the air; on the ground one tap does nothing.
        waitAction(7, 8);
        ActionLog log = ActionLog.start();
        tap(GameHarness.DOWN);
        waitGrounded();
        String actions = log.stop();
        // 3 is the fast drop, 4 its landing.
        assertTrue(actions, actions.indexOf(" 3 4 ") >= 0);
        assertEquals(floor, BattleScene.playerY);
    }

    @Test
    public void a4_climbStepsAndLandOnAPlatform() {
        // The ghost that patrols the platform knocks a player on it back; fighting it is
        // tested in LevelCombatTest, so it is struck down first, with the run loop held.
        GameScreen.state = 1;
        // Two frames let the loop reach the hold before the enemy is touched.
        GameHarness.frames(2);
        GameScreen.world.enemies[0].takeDamage((byte) 10, 9999);
        GameScreen.state = 0;
        climbToGhostPlatform();
        GameHarness.frames(10);
        assertEquals(1, BattleScene.currentAction);
        assertEquals(234, BattleScene.playerY);
    }

    @Test
    public void a5_doubleTapDownDropsThroughThePlatform() {
        int x = BattleScene.playerX;
        // One tap does not drop.
        tap(GameHarness.DOWN);
        GameHarness.frames(6);
        assertEquals(234, BattleScene.playerY);
        ActionLog log = ActionLog.start();
        // Two taps in a row, each event 70 ms apart, make the double tap.
        keyDown(GameHarness.DOWN);
        keyUp(GameHarness.DOWN);
        keyDown(GameHarness.DOWN);
        keyUp(GameHarness.DOWN);
        // As in climbToGhostPlatform, waiting for the landing first keeps waitGrounded from
        // passing at once while the player still stands on the platform.
        waitAction(10);
        waitGrounded();
        String actions = log.stop();
        // The drop-through action (15) lasts less than a frame; the player then falls (8) and
        // lands (10) on the step below, straight down.
        assertTrue(actions, actions.indexOf(" 8 10 ") >= 0);
        // Straight down: x is unchanged.
        assertEquals(x, BattleScene.playerX);
        assertEquals("back on the upper step", 290, BattleScene.playerY);
    }

    @Test
    public void a6_ridesARectanglePlatformDown() {
        // Level 6 starts the player above the platform that walks a rectangle (left, down, right,
        // up). Standing on it while it goes down must keep the player standing on it.
        GameHarness.enterLevel(6, 5, 2);
        AnimatedSprite lift = null;
        // Keeps the last tile of anim type 6 in the level.
        for (int i = 0; i < GameScreen.world.tiles.length; i++) {
            if (GameScreen.world.tiles[i].animType == 6) {
                lift = GameScreen.world.tiles[i];
            }
        }
        final AnimatedSprite platform = lift;
        GameHarness.waitFor("the platform going down", new GameHarness.Condition() {
            public boolean holds() {
                return platform.phase == 4 && platform.drawY > 70;
            }
        });
        int startY = BattleScene.playerY;
        for (int i = 0; i < 10; i++) {
            GameHarness.frames(1);
            assertEquals("stands while carried down", 1, BattleScene.currentAction);
            // The bottom of the body box follows the platform's top to within 3 px on every frame.
            assertEquals(platform.drawY, BattleScene.targetY + BattleScene.hitRangeY, 3);
        }
        // Ten frames carried the player more than 20 px down.
        assertTrue(BattleScene.playerY > startY + 20);
        // Back to level 1 (leaving level 6 also ends its poison).
        GameHarness.enterLevel(1, 0, 2);
        waitGrounded();
        assertEquals(370, BattleScene.playerY);
    }

    /**
     * Must be called once the jump has begun: a grounded player returns at once with the current
     * y. Gives up after 5 s and returns the top seen so far.
     */
    private static int lowestYUntilLanded() {
        int lowest = BattleScene.playerY;
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            lowest = Math.min(lowest, BattleScene.playerY);
            if (BattleScene.currentAction == 1 || BattleScene.currentAction == 2) {
                break;
            }
            GameHarness.sleep(5);
        }
        return lowest;
    }
}
