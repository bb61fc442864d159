import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies (ghost, vine with its shots and bursts, bat beam), status effects
 * and rings, drops and pick-ups, experience and level-up, death back to the title. One game is
 * played through in name order, from the start command into level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEnemyTest {
    /**
     * 51 is the character code of '3'.
     */
    private static final int KEY3 = 51;
    private static ByteArrayOutputStream err;

    // ---- helpers ----

    /** Walks with a direction key held until the player's x passes x, jumping where it stops. */
    private static void walkTo(final int x) {
        final int key = BattleScene.playerX < x ? GameHarness.RIGHT : GameHarness.LEFT;
        // Real time, not frames, bounds the walk: 20 seconds at most.
        final long end = System.currentTimeMillis() + 20000L;
        GameHarness.keyDown(key);
        // A start far off any real x keeps the first frame from counting as stuck.
        int lastX = -1000;
        while (key == GameHarness.RIGHT ? BattleScene.playerX < x : BattleScene.playerX > x) {
            assertTrue("timed out walking to x " + x, System.currentTimeMillis() < end);
            GameHarness.frames(1);
            // An x unchanged since the last frame means something blocks the way, so a tap of UP
            // jumps. This is only done at action 2 or below. The direction key is pressed again so
            // it counts as held after the tap.
            if (BattleScene.playerX == lastX && BattleScene.currentAction <= 2) {
                GameHarness.keyDown(GameHarness.UP);
                GameHarness.keyUp(GameHarness.UP);
                GameHarness.keyDown(key);
            }
            lastX = BattleScene.playerX;
        }
        GameHarness.keyUp(key);
        GameHarness.frames(2);
    }

    /** Turns the player toward the given side with a short step. */
    private static void face(int key) {
        GameHarness.press(key);
        GameHarness.frames(2);
    }

    private static Enemy enemyOfKind(int kind) {
        for (int i = 0; i < GameScreen.world.enemies.length; i++) {
            if (GameScreen.world.enemies[i].kind == kind) {
                return GameScreen.world.enemies[i];
            }
        }
        return null;
    }

    /** Presses FIRE until the enemy is down (state 20 or 21). */
    private static void fightUntilDown(final Enemy enemy, int maxPresses) {
        // This stops at state 20 or 21 or after maxPresses. The assertion below then fails for an
        // enemy still standing.
        for (int i = 0; i < maxPresses && enemy.state != 20 && enemy.state != 21; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("enemy down, state " + enemy.state, enemy.state == 20 || enemy.state == 21);
    }

    /** The enemy's shots and bursts are kept privately in Enemy; they show nowhere else. */
    private static int activeParticles(Enemy enemy, int mode) throws Exception {
        // particles is private in Enemy, so reflection is the only way to count them.
        final Field f = Enemy.class.getDeclaredField("particles");
        f.setAccessible(true);
        final MovingSprite[] particles = (MovingSprite[]) f.get(enemy);
        int n = 0;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i].active && particles[i].mode == mode) {
                n++;
            }
        }
        return n;
    }

    /**
     * A character that has spent its points: the enemies of the deeper levels kill a level-1
     * character with one shot, and raising one by play would take hours.
     */
    private static void trainedCharacter() {
        final BattleScene scene = GameScreen.scene;
        scene.baseVitality = 20;
        scene.baseStrength = 60;
        // recalcStats turns the new base values into the derived ones such as maxHp and defence.
        scene.recalcStats(true);
    }

    // ---- set-up ----

    @BeforeClass
    public static void newGameToLevel1() {
        err = GameHarness.copyErr();
        GameHarness.start();
        GameHarness.newGameToHall();
        GameHarness.keyDown(GameHarness.RIGHT);
        GameHarness.waitFor("guidepost", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog.hitResult == 9;
            }
        });
        GameHarness.keyUp(GameHarness.RIGHT);
        GameHarness.confirmGuidepostToLevel1();
        // from here on nothing may throw (the start-up screens are StartTest's)
        GameHarness.forget(err);
    }

    @AfterClass
    public static void nothingThrew() {
        // An empty fault text means nothing threw after level 1 was entered.
        assertEquals("", GameHarness.faults(err));
    }

    // ---- tests ----

    /** On level 1: the ghost patrols, takes sword hits, dies, pays 3 exp and leaves item 41. */
    @Test
    public void a_ghostTakesHitsDiesAndDrops() {
        final Enemy ghost = enemyOfKind(1);
        assertEquals(5, ghost.health);
        GameHarness.place(195, 225);
        // it patrols its platform, x 218 and up, and comes back to the left end
        GameHarness.waitFor("ghost at the left end", new GameHarness.Condition() {
            public boolean holds() {
                return ghost.posX < 230;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        // A few frames let the slash land before health is read.
        GameHarness.frames(4);
        assertTrue("the first slash hurt it", ghost.health < 5);
        fightUntilDown(ghost, 12);
        assertEquals(3, GameScreen.scene.exp);
        assertNotNull("a drop", ghost.effect);
        assertEquals(41, ghost.effect.type);
        assertEquals(1, ghost.effect.enabled);
    }

    /** Holding DOWN on the drop puts it into the bag. */
    @Test
    public void b_holdDownPicksTheDropIntoTheBag() {
        final ParticleEmitter drop = enemyOfKind(1).effect;
        assertEquals(0, GameHarness.bagCount(41));
        walkTo(enemyOfKind(1).posX);
        GameHarness.hold(GameHarness.DOWN, 500);
        assertEquals(0, drop.enabled);
        assertEquals(1, GameHarness.bagCount(41));
        assertNotNull(BattleScene.materialItems);
        assertEquals(41, BattleScene.materialItems[0].itemId);
        // the sparkle that lies on level 1's upper platform
        assertEquals(43, Stage.collectible.type);
        GameHarness.place(345, 90);
        GameHarness.hold(GameHarness.DOWN, 500);
        assertEquals(0, Stage.collectible.enabled);
        assertEquals(1, GameHarness.bagCount(43));
    }

    /** The kill that reaches 10 exp raises the level and gives points to spend. */
    @Test
    public void c_killThatReachesTheThresholdLevelsUp() {
        final BattleScene scene = GameScreen.scene;
        assertEquals(1, scene.level);
        assertEquals(10, scene.expToNext);
        // entering level 1 again brings the ghost back; 7 exp stand in for two more kills
        GameHarness.enterLevel(1, 2, 3);
        scene.exp = 7;
        // HP below maximum, so the full heal on level-up can be seen.
        scene.hp = 10;
        final Enemy ghost = enemyOfKind(1);
        GameHarness.place(190, 225);
        face(GameHarness.RIGHT);
        GameHarness.waitFor("ghost at the left end", new GameHarness.Condition() {
            public boolean holds() {
                return ghost.posX < 230;
            }
        });
        fightUntilDown(ghost, 12);
        assertEquals(2, scene.level);
        assertEquals(0, scene.exp);
        // 40 is 10 x 2 x 2, the threshold for the new level.
        assertEquals(40, scene.expToNext);
        assertEquals(3, scene.pendingPoints);
        assertEquals(1, scene.skillPoints);
        assertEquals("full heal", scene.maxHp, scene.hp);
        // the next key 3 opens the attributes page; three points go into physique
        GameHarness.press(KEY3);
        assertEquals(6, GameScreen.overlay.kind);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT, 3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, scene.pendingPoints);
        assertEquals(4, scene.baseVitality);
        assertEquals(60, scene.maxHp);
        assertEquals(4, scene.defensePower);
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.waitFor("overlay closed", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.overlay.state == 0 && GameScreen.state == 0;
            }
        });
    }

    /** With a full stack, the drop is taken but the stack stays at 99. */
    @Test
    public void d_pickUpIntoAFullStackKeeps99() {
        final Enemy ghost = enemyOfKind(1);
        assertEquals(41, ghost.effect.type);
        // 99 specter stones would take 98 more ghosts
        BattleScene.materialItems[0].count = 99;
        walkTo(ghost.posX);
        GameHarness.hold(GameHarness.DOWN, 500);
        assertEquals(0, ghost.effect.enabled);
        assertEquals(99, GameHarness.bagCount(41));
    }

    /**
     * On level 10, the vine (kind 3): its shots (MovingSprite, mode 1) hurt the player, it
     * dies to the sword, bursts (mode 2) and leaves item 43.
     */
    @Test
    public void e_vineShootsBurstsAndDrops() throws Exception {
        GameHarness.enterLevel(10, 11, 3);
        trainedCharacter();
        final BattleScene scene = GameScreen.scene;
        final Enemy vine = enemyOfKind(3);
        walkTo(160);
        GameHarness.waitFor("vine attacks", new GameHarness.Condition() {
            public boolean holds() {
                return vine.state == 51;
            }
        });
        assertTrue(activeParticles(vine, 1) > 0);
        // A shot may have hit on the way already, and the bar gives back 1 HP 20 ticks after a
        // hit; a full heal (as a potion gives) leaves the next loss to the shots alone.
        scene.addHp(scene.maxHp);
        GameHarness.waitFor("a shot hits", new GameHarness.Condition() {
            public boolean holds() {
                return scene.hp < scene.maxHp;
            }
        });
        // a level-4 vine shoots for 15 against defence 20: 15/5 - 1 = 2 a shot
        assertEquals(0, (scene.maxHp - scene.hp) % 2);
        // Standing in its shots (x 100-185) knocks the player back and eats the presses; the sword
        // still reaches the vine (x 132-163) from x 195, facing left, beyond the shots.
        GameHarness.place(220, 370);
        face(GameHarness.LEFT);
        GameHarness.place(195, 370);
        final int expBefore = scene.exp;
        fightUntilDown(vine, 20);
        assertEquals(17, scene.exp - expBefore);
        GameHarness.waitFor("bursts", new GameHarness.Condition() {
            public boolean holds() {
                try {
                    return activeParticles(vine, 2) == 8;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        GameHarness.waitFor("drop", new GameHarness.Condition() {
            public boolean holds() {
                return vine.effect != null;
            }
        });
        assertEquals(43, vine.effect.type);
    }

    /** On level 2, the bat (kind 2): it closes in and its beam hurts. */
    @Test
    public void f_batBeamHurts() {
        GameHarness.enterLevel(2, 1, 3);
        final BattleScene scene = GameScreen.scene;
        // Starting at full HP, any later drop comes from the bat.
        scene.hp = scene.maxHp;
        final Enemy bat = enemyOfKind(2);
        final int hp = scene.hp;
        GameHarness.waitFor("bat attacks", new GameHarness.Condition() {
            public boolean holds() {
                return bat.state == 51;
            }
        });
        GameHarness.waitFor("the beam hits", new GameHarness.Condition() {
            public boolean holds() {
                return scene.hp < hp;
            }
        });
    }

    /** Status effects on entering a level, and the rings that prevent them. */
    @Test
    public void g_statusEffectsOnEntryUnlessTheRingIsWorn() {
        final BattleScene scene = GameScreen.scene;
        GameHarness.enterLevel(8, 7, 3);
        assertEquals("poison", 2, scene.poisonTimer);
        final int hp = scene.hp;
        // 45 frames are enough for at least two poison ticks.
        GameHarness.frames(45);
        assertTrue("poison drains", scene.hp <= hp - 2);

        GameHarness.enterLevel(13, 12, 3);
        assertEquals("dizzy", 2, scene.dizzyTimer);
        final int x = BattleScene.playerX;
        GameHarness.keyDown(GameHarness.RIGHT);
        GameHarness.frames(4);
        GameHarness.keyUp(GameHarness.RIGHT);
        // Dizziness reverses the direction keys.
        assertTrue("RIGHT walks left", BattleScene.playerX < x);

        GameHarness.enterLevel(11, 10, 3);
        assertEquals("curse", 2, scene.curseTimer);

        // the rings, put on as the equipment page does
        BattleScene.equipment[3].setItem((byte) 25, (byte) 1);
        BattleScene.equipment[4].setItem((byte) 26, (byte) 1);
        GameHarness.enterLevel(8, 7, 3);
        assertEquals(0, scene.poisonTimer);
        GameHarness.enterLevel(13, 12, 3);
        assertEquals(0, scene.dizzyTimer);
        BattleScene.equipment[3].setItem((byte) 27, (byte) 1);
        GameHarness.enterLevel(11, 10, 3);
        assertEquals(0, scene.curseTimer);
        // The rings come off so that z_ gets poisoned again on level 8.
        BattleScene.equipment[3] = new ItemData();
        BattleScene.equipment[4] = new ItemData();
    }

    // ---- rules ----

    /** Damage against defence, for the player (takeDamage) and for an enemy (Enemy.takeDamage). */
    @Test
    public void r1_damageAgainstDefence() {
        final BattleScene scene = GameScreen.scene;
        // The direct calls run with the screen state at 1, as r4 also does while it moves a bat.
        // Finally sets 0 back so the following tests see the game running.
        GameScreen.state = 1;
        GameHarness.frames(2);
        try {
            // Each row is defence, incoming damage and expected HP loss. The assertion takes the
            // loss as at least 1, so a row whose sum came out at 0 or below would still expect 1.
            final int[][] cases = {{40, 25, 5 - 2}, {40, 60, 8 + 5}, {40, 40, 8}, {1, 15, 1 + 98}, {20, 15, 3 - 1}};
            for (int i = 0; i < cases.length; i++) {
                // HP 1000 keeps every loss far from death. Setting action 1 before each hit starts
                // it from the same action whatever the previous hit left.
                scene.defensePower = cases[i][0];
                scene.hp = 1000;
                scene.setAction((byte) 1);
                scene.takeDamage((byte) 20, cases[i][1]);
                assertEquals("def " + cases[i][0] + " dmg " + cases[i][1], Math.max(1, cases[i][2]), 1000 - scene.hp);
            }
            final Enemy enemy = new Enemy();
            enemy.hitThreshold = 10;
            // Each row is damage dealt and expected health lost against hitThreshold 10. The 2000
            // row shows the loss capped at 999.
            final int[][] hits = {{20, 7}, {5, 1}, {10, 2}, {2000, 999}};
            for (int i = 0; i < hits.length; i++) {
                // 5000 health is enough for the 999 cap to show instead of the enemy's death.
                enemy.health = 5000;
                enemy.takeDamage((byte) 10, hits[i][0]);
                assertEquals("dmg " + hits[i][0], hits[i][1], 5000 - enemy.health);
            }
        } finally {
            scene.recalcStats(true);
            scene.setAction((byte) 1);
            GameScreen.state = 0;
        }
    }

    /** Experience: 10 x level squared per level, one level per award, skill points only up to level 11. */
    @Test
    public void r2_experienceAndLevelUp() {
        final BattleScene scene = GameScreen.scene;
        GameScreen.state = 1;
        GameHarness.frames(2);
        try {
            scene.level = 10;
            scene.recalcStats(true);
            scene.exp = 0;
            final int skillPoints = scene.skillPoints;
            final int points = scene.pendingPoints;
            assertEquals(1000, scene.expToNext);
            // 999 stays one short of the 1000 needed at level 10.
            scene.addExp(999);
            assertEquals(10, scene.level);
            // 999 + 2500 = 3499 and, less 1000, leaves 2499. That is past the new 1210 (10 x 11 x
            // 11), yet only one level is taken.
            scene.addExp(2500);
            assertEquals("one level per award", 11, scene.level);
            assertEquals("the excess is kept", 2499, scene.exp);
            assertEquals(1210, scene.expToNext);
            assertEquals(skillPoints + 1, scene.skillPoints);
            assertEquals(points + 3, scene.pendingPoints);
            // An award of zero still takes the level that the kept 2499 already covers.
            scene.addExp(0);
            assertEquals(12, scene.level);
            assertEquals("no skill point after level 11", skillPoints + 1, scene.skillPoints);
            assertEquals(points + 6, scene.pendingPoints);
            // Level 99 is the cap; no amount of experience passes it.
            scene.level = 99;
            scene.exp = 0;
            scene.addExp(999999);
            assertEquals(99, scene.level);
        } finally {
            // This puts back level 2 as c_ left it, so the tests after this one keep their
            // numbers.
            scene.level = 2;
            scene.exp = 0;
            scene.recalcStats(true);
            GameScreen.state = 0;
        }
    }

    /** The bag: stacks are capped at 99 and the surplus is dropped. */
    @Test
    public void r3_fullStackTakesNoMore() {
        final BattleScene scene = GameScreen.scene;
        scene.addItem((byte) 45, (byte) 98, false);
        assertEquals(98, GameHarness.bagCount(45));
        // 98 + 5 fills the stack to 99; the other 4 are lost.
        scene.addItem((byte) 45, (byte) 5, false);
        assertEquals(99, GameHarness.bagCount(45));
        scene.addItem((byte) 45, (byte) 1, false);
        assertEquals(99, GameHarness.bagCount(45));
    }

    /**
     * A bat struck down falls past moving tiles (animType 4 and 6) and breakable ones (8) and
     * comes to rest, with its drop, on a still tile. Level 6: the player starts on the platform
     * that walks a rectangle; the bat is put over it and given the killing blow.
     */
    @Test
    public void r4_fallingBatPassesMovingPlatforms() {
        // Ring 25 is worn only through the entry and taken off at once.
        BattleScene.equipment[3].setItem((byte) 25, (byte) 1);
        GameHarness.enterLevel(6, 5, 3);
        BattleScene.equipment[3] = new ItemData();
        AnimatedSprite platform = null;
        for (int i = 0; i < GameScreen.world.tiles.length; i++) {
            // The last tile with animType 6 is kept; with none, platform stays null and the lines
            // below throw.
            if (GameScreen.world.tiles[i].animType == 6) {
                platform = GameScreen.world.tiles[i];
            }
        }
        final Enemy bat = enemyOfKind(2);
        // the bats come to hover beside the player (their home is then above the platform)
        GameHarness.waitFor("bat hovering", new GameHarness.Condition() {
            public boolean holds() {
                return bat.state == 51;
            }
        });
        GameScreen.state = 1;
        GameHarness.frames(2);
        // 20 across and 40 above the platform's drawn corner, so the fall must cross it.
        bat.posX = (short) (platform.drawX + 20);
        bat.posY = (short) (platform.drawY - 40);
        bat.takeDamage((byte) 10, 9999);
        assertEquals(20, bat.state);
        // The platform moves, so its y is taken at the moment of the kill.
        final int platformY = platform.drawY;
        GameScreen.state = 0;
        GameHarness.waitFor("landed", new GameHarness.Condition() {
            public boolean holds() {
                return bat.state == 21;
            }
        });
        // A rest position past the recorded platform y means the bat fell through the moving tile.
        assertTrue("fell past the moving platform at " + platformY + ", rests at " + bat.posY, bat.posY > platformY);
        assertEquals(42, bat.effect.type);
    }

    /** Poison kills; the revive offer stays unpaid, and BACK returns to the title. */
    @Test
    public void z_deathReturnsToTheTitle() {
        final BattleScene scene = GameScreen.scene;
        GameHarness.enterLevel(8, 7, 3);
        assertEquals(2, scene.poisonTimer);
        // two poison ticks from death
        scene.hp = 3;
        GameHarness.waitFor("dead", new GameHarness.Condition() {
            public boolean holds() {
                return BattleScene.currentAction == 100;
            }
        });
        assertEquals("the revive offer", 2, GameScreen.messageMode);
        // SOFT1 on the revive offer leaves the game unchanged when there is nothing to pay with.
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.frames(5);
        assertEquals("unpaid: still dead on the offer", 2, GameScreen.messageMode);
        assertEquals(8, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.waitScreen(4);
        assertEquals(0, GameScreen.level);
        assertNull(GameScreen.scene);
        // and a new game starts from there
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        GameHarness.waitFor("the opening story", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && StoryScene.sceneId == 101;
            }
        });
        // The new game starts with 15 HP and none of the dead game's item 41.
        assertEquals(15, GameScreen.scene.hp);
        assertEquals(0, GameHarness.bagCount(41));
    }
}
