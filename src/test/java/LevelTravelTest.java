import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Exits between levels and back to the hall, the hidden passage (FireZone), the
 * breakable walls, the goddess statues and the teleport menu (overlay kind 1). One game is
 * played through in name order, from the start command into level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTravelTest {
    /**
     * Standard error as printed by the game, checked once all tests have run.
     */
    private static ByteArrayOutputStream err;

    // ---- helpers ----

    /** Holds a direction key until the condition holds. */
    private static void walkUntil(int key, String what, GameHarness.Condition condition) {
        GameHarness.keyDown(key);
        GameHarness.waitFor(what, condition);
        // The key is released as soon as the condition holds; two frames then let the player stop
        // before the next step.
        GameHarness.keyUp(key);
        GameHarness.frames(2);
    }

    /**
     * First tile of anim type 8, or null when the level has none. The null result is how d_ shows
     * that a broken wall stays gone.
     */
    private static AnimatedSprite breakableWall() {
        for (int i = 0; i < GameScreen.world.tiles.length; i++) {
            if (GameScreen.world.tiles[i].animType == 8) {
                return GameScreen.world.tiles[i];
            }
        }
        return null;
    }

    /**
     * The map cell of a level. The tests read 12 for the current level and 11 for one left behind.
     */
    private static int cell(int level) {
        return MonsterGroup.units[level].state;
    }

    // ---- set-up ----

    @BeforeClass
    public static void newGameToLevel1() {
        // Captured before start so the start-up output is in it too, then dropped below.
        err = GameHarness.copyErr();
        GameHarness.start();
        GameHarness.newGameToHall();
        walkUntil(GameHarness.RIGHT, "guidepost", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog.hitResult == 9;
            }
        });
        GameHarness.confirmGuidepostToLevel1();
        // from here on nothing may throw (the start-up screens are StartTest's)
        GameHarness.forget(err);
    }

    @AfterClass
    public static void nothingThrew() {
        // An empty string means nothing in the captured output was a fault.
        assertEquals("", GameHarness.faults(err));
    }

    // ---- tests ----

    /** The right edge of level 1 leads to level 2, whose left edge leads back; the map follows. */
    @Test
    public void a_exitsLeadBetweenLevels() {
        assertEquals(12, cell(1));
        // Level 2 has not been entered yet at this point.
        assertEquals(100, cell(2));
        // the top right platform, by the exit
        GameHarness.place(420, 90);
        walkUntil(GameHarness.RIGHT, "level 2", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.level == 2;
            }
        });
        GameHarness.waitLevel(2);
        assertEquals(1, GameScreen.previousLevel);
        // Entered from the left, the player stands at x 16 on level 2. Coming back through its
        // left edge puts the player at x 429 on level 1's right side.
        assertEquals(16, BattleScene.playerX);
        assertEquals(98, BattleScene.playerY);
        // Leaving a level turns its cell from current (12) to visited (11).
        assertEquals("visited", 11, cell(1));
        assertEquals("current", 12, cell(2));
        walkUntil(GameHarness.LEFT, "level 1", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.level == 1;
            }
        });
        GameHarness.waitLevel(1);
        assertEquals(2, GameScreen.previousLevel);
        assertEquals(429, BattleScene.playerX);
        assertEquals(98, BattleScene.playerY);
        assertEquals(12, cell(1));
        assertEquals(11, cell(2));
    }

    /** The left edge of level 1 leads back to the hall, by its right end; the guidepost returns. */
    @Test
    public void b_leftEdgeOfLevel1LeadsToTheHall() {
        GameHarness.place(30, 360);
        walkUntil(GameHarness.LEFT, "the hall", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.screenId == 7;
            }
        });
        // The dialog may still be null while the hall is built, so it is checked before hitResult
        // is read.
        GameHarness.waitFor("hall scene", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && GameScreen.dialog.hitResult == 9;
            }
        });
        assertEquals(0, GameScreen.level);
        assertEquals(1, GameScreen.previousLevel);
        // The hall puts the player at its right end, x 600.
        assertEquals(600, BattleScene.playerX);
        assertEquals("village cell current", 12, cell(0));
        assertEquals(11, cell(1));
        GameHarness.confirmGuidepostToLevel1();
        // Level 1 is entered again at its start, x 50.
        assertEquals(50, BattleScene.playerX);
    }

    /** Level 2: FIRE on the hint over the hidden passage opens it; the player falls into level 4. */
    @Test
    public void c_hiddenPassageOnLevel2() {
        GameHarness.enterLevel(2, 1, 3);
        final FireZone zone = GameScreen.world.fireZone;
        assertNotNull(zone);
        // Mode 0: the passage is closed.
        assertEquals(0, zone.mode);
        // the floor right of the passage
        GameHarness.place(150, 360);
        walkUntil(GameHarness.LEFT, "the hint", new GameHarness.Condition() {
            public boolean holds() {
                // pressStep 1 is the hint over the passage.
                return GameScreen.scene.pressStep == 1;
            }
        });
        assertEquals(2, GameScreen.level);
        GameHarness.press(GameHarness.FIRE);
        // FIRE starts the sparks at once, but playerData[0] records the passage only once it
        // opens.
        assertEquals("sparks", 1, zone.mode);
        assertEquals(0, GameScreen.playerData[0]);
        GameHarness.waitFor("open", new GameHarness.Condition() {
            public boolean holds() {
                return zone.mode == 2;
            }
        });
        // playerData[0] keeps the opened passage as 2.
        assertEquals(2, GameScreen.playerData[0]);
        GameHarness.waitLevel(4);
        assertEquals(2, GameScreen.previousLevel);
        assertEquals(98, BattleScene.playerX);
        // it stays open
        GameHarness.enterLevel(2, 1, 3);
        assertEquals(2, GameScreen.world.fireZone.mode);
    }

    /**
     * Level 15: the wall at the right takes four slashes and stays broken; level 19 records its
     * wall; level 21's side wall stops the player.
     */
    @Test
    public void d_breakableWalls() {
        GameHarness.enterLevel(15, 16, 3);
        final AnimatedSprite wall = breakableWall();
        assertNotNull(wall);
        assertEquals(456, wall.posX);
        // One tap of RIGHT turns the player toward the wall, so the slashes land on it.
        GameHarness.press(GameHarness.RIGHT);
        // The wall takes four slashes. The cap of 8 stops the loop if the wall never breaks, and
        // the assert then fails.
        for (int i = 0; i < 8 && wall.active; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(3);
        }
        assertFalse("broken", wall.active);
        // playerData[2] records level 15's wall as broken, so re-entering the level builds no
        // breakable tile.
        assertEquals(1, GameScreen.playerData[2]);
        walkUntil(GameHarness.RIGHT, "level 16 through the gap", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.level == 16;
            }
        });
        GameHarness.enterLevel(15, 16, 3);
        assertNull("not rebuilt", breakableWall());

        GameHarness.enterLevel(19, 18, 3);
        final AnimatedSprite wall19 = breakableWall();
        assertNotNull(wall19);
        walkUntil(GameHarness.LEFT, "the wall", new GameHarness.Condition() {
            public boolean holds() {
                // Close enough to the wall for the slashes to reach it.
                return BattleScene.playerX < wall19.posX + 40;
            }
        });
        for (int i = 0; i < 8 && wall19.active; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(3);
        }
        assertFalse("broken", wall19.active);
        // Level 19's wall is recorded in playerData[3].
        assertEquals(1, GameScreen.playerData[3]);

        // The side walls reach the floor: from level 21's entry at the bottom, LEFT stops at x 0.
        GameHarness.enterLevel(21, 20, 3);
        // Held for 3 s to reach the left side; the level must not change.
        GameHarness.hold(GameHarness.LEFT, 3000);
        assertEquals(21, GameScreen.level);
        assertTrue("stopped by the wall", BattleScene.playerX >= 0);
    }

    /** Level 5: FIRE wakes the statue (teleport point 1); FIRE again opens the teleport menu. */
    @Test
    public void e_goddessStatueOpensTheTeleportMenu() {
        GameHarness.enterLevel(5, 6, 3);
        // Phase 0: the statue has not been woken. GoddessSprite.phase is static, so it stays set
        // for f_.
        assertEquals(0, GoddessSprite.phase);
        walkUntil(GameHarness.RIGHT, "the statue", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.world.goddess.touched == 1;
            }
        });
        // pressStep 2 is the statue's hint.
        assertEquals("hint", 2, GameScreen.scene.pressStep);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("awake", new GameHarness.Condition() {
            public boolean holds() {
                return GoddessSprite.phase == 1;
            }
        });
        // playerData[19] records the statue as awake.
        assertEquals(1, GameScreen.playerData[19]);
        GameHarness.press(GameHarness.FIRE);
        final GameMenu menu = GameScreen.overlay;
        assertEquals(1, menu.kind);
        assertTrue(menu.state != 0);
        // The cursor starts on the teleport point of the statue in use.
        assertEquals("on teleport point 1", 1, menu.cursor);
        // to the village: the first FIRE asks, the second goes
        GameHarness.press(GameHarness.UP);
        assertEquals(0, menu.cursor);
        GameHarness.press(GameHarness.FIRE);
        // The first FIRE only asks (selectState 1), and the screen stays 8.
        assertEquals(1, menu.selectState);
        assertEquals(8, GameScreen.screenId);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        assertEquals(0, GameScreen.level);
        assertEquals(5, GameScreen.previousLevel);
        // The village puts the player at x 230, by the hall statue that f_ starts from.
        assertEquals(230, BattleScene.playerX);
    }

    /** The hall statue's teleport: point 2 is not awake and goes nowhere; point 1 leads to level 5. */
    @Test
    public void f_teleportFromTheHall() {
        GameHarness.waitFor("at the statue", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && GameScreen.dialog.hitResult == 6;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("statue menu", new GameHarness.Condition() {
            public boolean holds() {
                // FIRE is pressed only once the menu tiles have reached y 116.
                return StoryScene.sceneId == 6 && GameScreen.dialog.tiles != null && GameScreen.dialog.tiles[0].posY >= 116;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        final GameMenu menu = GameScreen.overlay;
        assertEquals(31, StoryScene.sceneId);
        assertEquals(1, menu.kind);
        while (menu.cursor != 2) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        // With point 2 asleep, both FIREs leave selectState at 0 and the player in the hall.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("not awake", 0, menu.selectState);
        assertEquals(7, GameScreen.screenId);
        GameHarness.press(GameHarness.UP);
        assertEquals(1, menu.cursor);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(8);
        GameHarness.waitLevel(5);
        assertEquals(0, GameScreen.previousLevel);
        // Teleport point 1 lands the player at x 318, y 370 on level 5.
        assertEquals(318, BattleScene.playerX);
        assertEquals(370, BattleScene.playerY);
        assertEquals("awake", 1, GoddessSprite.phase);
    }
}
