import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The boss fights of levels 3, 14 and 20 (the final boss and the ending are in
 * EndingTest), driven through the real MIDlet. The tests share one running game and run in name
 * order: a lost fight, then the stone gate won and saved, then Continue from that save for the
 * other bosses, and last a new game whose player is crushed by the stone gate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    /** Level 3: a new character is shot by the stone gate, dies and lands on the title screen. */
    @Test
    public void a_loseToTheStoneGate() {
        toTitle();
        press(GameHarness.FIRE); // New game
        GameHarness.waitScreen(7);
        travel(3, 2);
        waitFor("the gate to close", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.world.introPlaying == 0;
            }
        });
        holdUntil(GameHarness.RIGHT, 8000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.world.boss.state == 101;
            }
        });
        // Fire is pressed up to 12 times to page through the talk until the boss leaves state 101.
        pressUntil(GameHarness.FIRE, 12, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.world.boss.state != 101;
            }
        });
        // The boss now charges, then shoots a homing arrow; one arrow is more than 15 hp.
        waitFor("the player to die", 40000, new GameHarness.Condition() {
            public boolean holds() {
                // The fight is over once the game leaves screen 8 or the player's action is 30 or
                // 100.
                return GameScreen.screenId != 8 || BattleScene.currentAction == 30 || BattleScene.currentAction == 100;
            }
        });
        // The dead player is offered a paid revive (messageMode 2); BACK declines it.
        waitFor("the revive offer", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.messageMode == 2;
            }
        });
        press(GameHarness.SOFT2);
        GameHarness.waitScreen(4);
        // Flag 15 stays 0 after a loss, and back on the title the level is 0.
        assertEquals(0, GameScreen.playerData[15]);
        assertEquals(0, GameScreen.level);
    }

    /**
     * Level 3: the gate closes, the boss talks, takes damage from the sword, the bow and the
     * thunder, dies, talks again and opens; the win is saved, and after Continue the boss stays
     * beaten.
     */
    @Test
    public void b_stoneGate() {
        toTitle();
        press(GameHarness.FIRE); // New game
        GameHarness.waitScreen(7);
        // Stands for levelling and spending points, which would take hours of play.
        train(8, 20, 20, 10, 5);
        travel(3, 2);
        final BossFight boss = GameScreen.world.boss;
        final AnimatedSprite gate = GameScreen.world.tiles[GameScreen.world.tiles.length - 1];
        assertEquals(1, GameScreen.world.introPlaying);
        waitFor("the gate to close", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.world.introPlaying == 0;
            }
        });
        assertEquals(9, gate.posY);
        holdUntil(GameHarness.RIGHT, 8000, new GameHarness.Condition() {
            public boolean holds() {
                return boss.state == 101;
            }
        });
        pressUntil(GameHarness.FIRE, 12, new GameHarness.Condition() {
            public boolean holds() {
                return boss.state != 101;
            }
        });
        assertEquals(8, boss.dialogIndex);
        assertEquals(128, boss.health);

        // sword
        pressUntil(GameHarness.FIRE, 20, new GameHarness.Condition() {
            public boolean holds() {
                return boss.health < 128;
            }
        });
        // The full bar is 192 px for 128 hp, with integer division: 100 hp left gives 150 px.
        assertEquals(192 * boss.health / 128, barWidth(boss, 275, RED));
        // bow: key 9, then a tap of fire
        int before = boss.health;
        press(KEY9);
        assertEquals(1, BattleScene.weaponMode);
        pressUntil(GameHarness.FIRE, 15, healthBelow(boss, before));
        press(KEY9);
        assertEquals(0, BattleScene.weaponMode);
        // thunder (ElectricityEffect.hitBossFight)
        before = boss.health;
        castThunder();
        waitFor("the thunder to hit the gate", 10000, healthBelow(boss, before));

        int exp = GameScreen.scene.exp;
        int level = GameScreen.scene.level;
        pressUntil(GameHarness.FIRE, 60, new GameHarness.Condition() {
            public boolean holds() {
                return boss.state == 102;
            }
        });
        // A level-up also counts as the reward, so either check is enough.
        assertTrue("the win gives exp", GameScreen.scene.exp >= exp + 120 || GameScreen.scene.level > level);
        pressUntil(GameHarness.FIRE, 4, new GameHarness.Condition() {
            public boolean holds() {
                return boss.state == 21;
            }
        });
        // The win sets flag 15, which is compared again after Continue.
        assertTrue(GameScreen.playerData[15] > 0);
        assertFalse("the gate opens", gate.active);
        // the dropped item 46
        assertEquals(1, boss.effect.enabled);
        holdUntil(GameHarness.RIGHT, 3000, new GameHarness.Condition() {
            public boolean holds() {
                return boss.effect.collidesWithPlayer();
            }
        });
        GameHarness.hold(GameHarness.DOWN, 500);
        assertEquals(0, boss.effect.enabled);
        assertTrue(holdsItem(46));

        // save (system menu row 1), then exit to the title (row 5) and Continue
        int gateX = GameScreen.playerData[15];
        press(GameHarness.SOFT1);
        press(GameHarness.DOWN);
        press(GameHarness.FIRE);
        press(GameHarness.FIRE);
        press(GameHarness.SOFT2);
        press(GameHarness.SOFT2);
        // The save must leave the system menu closed before it is opened again for the exit.
        assertEquals(0, GameScreen.overlay.state);
        press(GameHarness.SOFT1);
        press(GameHarness.DOWN, 5);
        press(GameHarness.FIRE);
        GameHarness.waitScreen(4);
        GameScreen.playerData[15] = 0; // forget the in-memory flag: only the save may bring it back
        press(GameHarness.DOWN);
        press(GameHarness.FIRE); // Continue
        GameHarness.waitScreen(7);
        // Continue must restore flag 15 from the save alone.
        assertEquals(gateX, GameScreen.playerData[15]);
        travel(3, 2);
        assertEquals(0, GameScreen.world.introPlaying);
        assertEquals(21, GameScreen.world.boss.state);
        assertFalse(GameScreen.world.tiles[GameScreen.world.tiles.length - 1].active);
        assertEquals("no HP bar once beaten", 0, barWidth(GameScreen.world.boss, 275, RED));
    }

    /**
     * Level 14 (BossEnemy kind 102), from the save of the stone gate: the boss talks, is hurt by
     * the sword, the bow and the thunder (BattleScene.hitBoss, ElectricityEffect.hitBoss), dies,
     * drops item 47 and, once it is picked up, talks again and is remembered (playerData[16]).
     */
    @Test
    public void c_boss2() {
        // Continue (test b) left the player in level 3 with the saved character; stronger stats
        // stand for more levelling.
        train(30, 60, 120, 10, 5);
        travel(14, 15);
        final BossEnemy boss = GameScreen.world.bossPrimary;
        // Flag 16 is still 0 before this boss is beaten.
        assertEquals(0, GameScreen.playerData[16]);
        waitFor("the boss to talk", 5000, state(boss, 101));
        pressUntil(GameHarness.FIRE, 10, notState(boss, 101));
        assertEquals(7, boss.dialogLine);
        assertEquals(1, boss.state);
        assertEquals(500, hp(boss));
        assertEquals(192, barWidth(boss, 275, RED));
        waitForBlow();
        hitWithEachWeapon(boss, true);
        // Here 500 hp fill the same 192 px: 380 hp left gives 145 px, rounded down.
        assertEquals(192 * hp(boss) / 500, barWidth(boss, 275, RED));
        // A boss that walks past the arena's right side (x 456) is put back with its body's
        // right edge on it; the run loop is paused for this, as an open menu pauses it.
        GameScreen.state = 1;
        // Two frames let the run loop reach state 1 before this thread moves the boss, so the two
        // threads never update it at once.
        GameHarness.frames(2);
        try {
            Object x = bossField("posX").get(boss);
            // A short field set by reflection takes a Short. 470 lies past the right side at 456.
            bossField("posX").set(boss, new Short((short) 470));
            boss.update();
            boss.update();
            assertEquals(456, boss.bodyX + boss.bodyWidth);
            bossField("posX").set(boss, x);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } finally {
            GameScreen.state = 0;
        }

        fight(new BossEnemy[] {boss}, 60000);
        assertEquals(11, boss.state);
        assertEquals(47, boss.particles.type);
        pickUp(boss);
        assertTrue(holdsItem(47));
        assertEquals(103, boss.state);
        waitFor("the closing dialog", 6000, state(boss, 102));
        int tiles = GameScreen.world.tiles.length;
        pressUntil(GameHarness.FIRE, 12, state(boss, 12));
        assertEquals(1, GameScreen.playerData[16]);
        assertEquals("a moving platform is added", tiles + 1, GameScreen.world.tiles.length);
    }

    /**
     * Level 20: the twin bosses (kind 103) wake when the player reaches the floor, talk together,
     * must both be knocked down, drop items 48 and 49, and after both are picked up talk again and
     * open the way (playerData[17]).
     */
    @Test
    public void d_twins() {
        train(40, 80, 150, 10, 5);
        travel(20, 21);
        final BossEnemy a = GameScreen.world.bossPrimary;
        final BossEnemy b = GameScreen.world.bossSecondary;
        // drop through the platforms (down tapped twice) to the floor
        for (int i = 0; i < 6 && a.state == 100; i++) {
            press(GameHarness.DOWN);
            press(GameHarness.DOWN);
            GameHarness.frames(15);
        }
        waitFor("the twins to talk", 8000, state(a, 101));
        assertEquals(101, b.state);
        pressUntil(GameHarness.FIRE, 8, notState(a, 101));
        assertEquals(1, a.state);
        assertEquals(1, b.state);
        assertEquals(5, b.dialogLine);
        assertEquals(192, barWidth(a, 275, RED));
        assertEquals(192, barWidth(b, 265, BLUE));
        // A twin aims its shot (state 52, frame 4) even at a player under 18 px from it.
        GameScreen.state = 1;
        GameHarness.frames(2);
        short playerX = BattleScene.playerX, playerY = BattleScene.playerY;
        try {
            a.state = 52;
            // Reflection needs each field's boxed type: Byte for frame, Integer for attackTimer.
            bossField("frame").set(a, new Byte((byte) 4));
            bossField("attackTimer").set(a, new Integer(0));
            // The player is put on the twin's own position, a distance of 0.
            BattleScene.playerX = ((Short) bossField("posX").get(a)).shortValue();
            BattleScene.playerY = ((Short) bossField("posY").get(a)).shortValue();
            a.update();
            assertEquals("the shot flies", 1, ((BossProjectile[]) bossField("projectiles").get(a))[0].state);
            // The twin goes back to state 1, the state both twins had after the talk.
            a.state = 1;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } finally {
            BattleScene.playerX = playerX;
            BattleScene.playerY = playerY;
            GameScreen.state = 0;
        }
        waitForBlow();
        hitWithEachWeapon(a, true);
        assertEquals(192 * hp(a) / 500, barWidth(a, 275, RED));

        // Stronger from here on, so that fewer blows are needed: the twins spend long spells out
        // of reach, and a twin that stays down too long stands up again healed.
        train(40, 80, 250, 10, 5);
        fight(new BossEnemy[] {a, b}, 120000);
        waitFor("both bosses to stay down", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return a.state == 12 && b.state == 12;
            }
        });
        pickUp(a);
        pickUp(b);
        assertTrue(holdsItem(48));
        assertTrue(holdsItem(49));
        waitFor("the closing dialog", 6000, state(a, 102));
        pressUntil(GameHarness.FIRE, 8, state(a, 13));
        assertEquals(13, b.state);
        assertEquals(1, GameScreen.playerData[17]);
        // The left wall (tile 11) goes down to y 127, where the level is built once the twins are
        // beaten, which opens the way; it keeps a tile image the stage can draw.
        AnimatedSprite wall = GameScreen.world.tiles[11];
        assertEquals(127, wall.posY);
        assertTrue(wall.mode < GameScreen.world.tileImages.length);
    }

    /**
     * Level 3: a player who only stands is pushed back by the stone gate's charges until caught
     * against the closed gate, and is crushed (killed whatever the hit points), then declines the
     * revive and lands on the title.
     */
    @Test
    public void e_stoneGateCrushes() {
        press(GameHarness.SOFT1);
        press(GameHarness.DOWN, 5);
        press(GameHarness.FIRE); // system menu: exit to the title
        GameHarness.waitScreen(4);
        press(GameHarness.FIRE); // New game
        GameHarness.waitScreen(7);
        train(8, 200, 20, 10, 0); // tough enough to outlast the minions and arrows
        travel(3, 2);
        final BossFight boss = GameScreen.world.boss;
        waitFor("the gate to close", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.world.introPlaying == 0;
            }
        });
        holdUntil(GameHarness.RIGHT, 8000, new GameHarness.Condition() {
            public boolean holds() {
                return boss.state == 101;
            }
        });
        pressUntil(GameHarness.FIRE, 12, new GameHarness.Condition() {
            public boolean holds() {
                return boss.state != 101;
            }
        });
        // Some forty seconds of charges are needed: the run loop is paused as an open menu pauses
        // it (GameScreen.state 1) and the level's frames are run here instead, with the calls of
        // the loop's screen-8 case. The player keeps walking right into the boss (the key handler
        // is called directly, on this thread), as blows throw it back.
        GameScreen.state = 1;
        GameHarness.frames(2);
        try {
            // The loop runs at most 4000 frames and ends early once the player is dead (action 30
            // or 100).
            for (int i = 0; i < 4000 && BattleScene.currentAction != 30 && BattleScene.currentAction != 100; i++) {
                // Right goes in only during action 1, never while a blow throws the player back.
                if (BattleScene.currentAction == 1) {
                    GameScreen.scene.onKeyPressed(GameHarness.RIGHT);
                }
                // This is set before the updates, as the loop's screen-8 case does, so each
                // frame's scroll is measured from the frame before.
                Stage.lastScrollX = Stage.scrollX;
                GameScreen.scene.updateEffects();
                GameScreen.world.update();
            }
        } finally {
            GameScreen.state = 0;
        }
        assertTrue("the player is crushed " + describe(), BattleScene.currentAction == 30 || BattleScene.currentAction == 100);
        // The player's targetX must end less than 10 px past the closed gate's drawn right edge.
        assertTrue("the gate pushed the player back to the closed gate",
                BattleScene.targetX < GameScreen.world.tiles[GameScreen.world.tiles.length - 1].drawX
                        + GameScreen.world.tiles[GameScreen.world.tiles.length - 1].drawW + 10);
        // The player never struck, so the boss keeps all 128 hp.
        assertEquals(128, boss.health);
        waitFor("the revive offer", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.messageMode == 2;
            }
        });
        press(GameHarness.SOFT2);
        GameHarness.waitScreen(4);
    }

    // ---------------------------------------------------------------- helpers

    static final int KEY0 = 48, KEY7 = 55, KEY9 = 57;

    private static GameHarness.Condition healthBelow(final BossFight boss, final int hp) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return boss.health < hp;
            }
        };
    }

    private static void press(int key) {
        GameHarness.press(key);
    }

    private static void press(int key, int times) {
        GameHarness.press(key, times);
    }

    /** Reaches the title screen from the start of the MIDlet or from wherever the game is. */
    static void toTitle() {
        GameHarness.start();
        // Screen 2 leads to screen 3 on fire, and screen 3 leads to the title (screen 4). A game
        // already on the title passes straight through.
        if (GameScreen.screenId == 2) {
            press(GameHarness.FIRE);
            GameHarness.waitScreen(3);
        }
        if (GameScreen.screenId == 3) {
            press(GameHarness.FIRE);
        }
        GameHarness.waitScreen(4);
        GameHarness.frames(2);
    }

    /**
     * Sets the trained character's level and base stats (playerData 4..8) and its two skill
     * levels, and lets the battle scene take them as loadStats does after a Continue.
     */
    static void train(int level, int physique, int strength, int wisdom, int skill) {
        // A new game's hall makes the battle scene a few frames after screen 7 begins.
        GameHarness.waitFor("battle scene", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.scene != null;
            }
        });
        // Indices 4 to 8 hold the level, physique, strength, agility and wisdom, which loadStats
        // then reads into the scene.
        GameScreen.playerData[4] = level;
        GameScreen.playerData[5] = physique;
        GameScreen.playerData[6] = strength;
        GameScreen.playerData[7] = 0; // agility 0: no critical hits, so damage stays predictable
        GameScreen.playerData[8] = wisdom;
        // Without this call the scene keeps its earlier stats.
        GameScreen.scene.loadStats();
        GameScreen.scene.slots[0].level = (byte) skill;
        GameScreen.scene.slots[1].level = (byte) skill;
    }

    /**
     * Travels to a tower level the way a confirmed teleport does (level, previousLevel and the
     * overlay's selectState 2, read by the run loop); walking there through the tower would take
     * too long. The arrival side is the one of the given previous level.
     */
    static void travel(final int level, int from) {
        // selectState is set last, since the run loop reads level and previousLevel once it sees
        // state 2.
        GameScreen.previousLevel = (short) from;
        GameScreen.level = (short) level;
        GameScreen.overlay.selectState = 2;
        waitFor("level " + level, 20000, new GameHarness.Condition() {
            public boolean holds() {
                // Arrival means screen 8 with a built world for this level and the teleport
                // finished (selectState back to 0).
                return GameScreen.screenId == 8 && GameScreen.world != null && GameScreen.level == level
                        && GameScreen.overlay.selectState == 0;
            }
        });
        // Two more frames let the new level update before the test reads it.
        GameHarness.frames(2);
    }

    static String describe() {
        String s = "screen=" + GameScreen.screenId + " level=" + GameScreen.level + " action=" + BattleScene.currentAction
                + " x=" + BattleScene.playerX + " y=" + BattleScene.playerY + " msg=" + GameScreen.messageMode
                + " overlay=" + (GameScreen.overlay == null ? -1 : GameScreen.overlay.state);
        if (GameScreen.scene != null) {
            s += " hp=" + GameScreen.scene.hp + " mp=" + GameScreen.scene.mp + " mana=" + GameScreen.scene.slots[0].mana
                    + "/" + GameScreen.scene.slots[1].mana + " skills=" + GameScreen.scene.slots[0].level + "/"
                    + GameScreen.scene.slots[1].level + " sel=" + priv("selectedSlot") + " inCombat=" + priv("inCombat");
        }
        if (GameScreen.world != null && GameScreen.world.boss != null) {
            s += " gate.state=" + GameScreen.world.boss.state + " gate.hp=" + GameScreen.world.boss.health;
        }
        if (GameScreen.world != null && GameScreen.world.bossPrimary != null) {
            BossEnemy b = GameScreen.world.bossPrimary;
            s += " boss.state=" + b.state + " boss.x=" + b.bodyX + " boss.y=" + b.bodyY + " boss.hp=" + hp(b)
                    + " hittable=" + b.hittable;
        }
        return s;
    }

    static GameHarness.Condition state(final BossEnemy boss, final int state) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return boss.state == state;
            }
        };
    }

    static GameHarness.Condition notState(final BossEnemy boss, final int state) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return boss.state != state;
            }
        };
    }

    /** The boss's hit points, which BossEnemy keeps private and shows only as its HP bar. */
    static int hp(BossEnemy boss) {
        try {
            // getInt needs hp to be an int or a narrower primitive.
            return bossField("hp").getInt(boss);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of BossEnemy, opened for the cases that place a boss by hand. */
    static java.lang.reflect.Field bossField(String name) {
        try {
            // getDeclaredField finds only fields declared in BossEnemy itself, not inherited ones.
            java.lang.reflect.Field f = BossEnemy.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static boolean down(BossEnemy boss) {
        // States 100 and up count as down too, so fight() returns while the bosses talk or wait.
        return boss.state == 11 || boss.state == 12 || boss.state == 13 || boss.state >= 100;
    }

    /** The direction key that moves the player toward x (reversed while the player is dizzy). */
    static int toward(int x) {
        // Distance is measured from the middle of the player's hit range, not its left edge.
        boolean left = x < BattleScene.targetX + BattleScene.hitRangeX / 2;
        if (GameScreen.scene.dizzyTimer != 0) {
            left = !left;
        }
        return left ? GameHarness.LEFT : GameHarness.RIGHT;
    }

    static int centre(BossEnemy boss) {
        return boss.bodyX + boss.bodyWidth / 2;
    }

    /** Walks to the nearest standing boss and strikes until every boss is down. */
    static void fight(BossEnemy[] bosses, long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (true) {
            BossEnemy target = null;
            for (int i = 0; i < bosses.length; i++) {
                // The chosen boss is the nearest one not down, measured from its centre to the
                // player's targetX.
                if (!down(bosses[i]) && (target == null || Math.abs(centre(bosses[i]) - BattleScene.targetX)
                        < Math.abs(centre(target) - BattleScene.targetX))) {
                    target = bosses[i];
                }
            }
            // This is checked before the deadline, so a fight that ends late still returns.
            if (target == null) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the fight took too long " + describe());
            }
            int dx = centre(target) - (BattleScene.targetX + BattleScene.hitRangeX / 2);
            // Outside sword reach (half the body plus 25 px) the player walks. Inside it the
            // player turns toward the boss for 40 ms, then strikes twice.
            if (Math.abs(dx) > target.bodyWidth / 2 + 25) {
                GameHarness.hold(toward(centre(target)), 150);
            } else {
                GameHarness.hold(toward(centre(target)), 40);
                press(GameHarness.FIRE);
                press(GameHarness.FIRE);
            }
        }
    }

    /**
     * Strikes the boss with the sword, then the bow (a tap: the straight arrow), then the thunder
     * (skill slot 1), checking that each one hurts it. Where the straight arrow's hit box passes
     * above the boss's body (the final boss, with the placeholder arrow frame), the piercing
     * arrow of skill slot 0 is shot after the thunder instead of the bow.
     */
    static void hitWithEachWeapon(final BossEnemy boss, boolean bowReaches) {
        strike(boss, 0);
        if (bowReaches) {
            press(KEY9);
            assertEquals(1, BattleScene.weaponMode);
            strike(boss, 1);
            press(KEY9);
            assertEquals(0, BattleScene.weaponMode);
        }
        final int before = hp(boss);
        // A boss that moves off the struck spot is missed: the thunder is cast again, a few times
        // at most.
        for (int i = 0; i < 3 && hp(boss) >= before; i++) {
            castThunder();
            waitFor("the thunder to hit or end", 10000, new GameHarness.Condition() {
                public boolean holds() {
                    return hp(boss) < before || GameScreen.scene.slots[1].tier == 0;
                }
            });
        }
        // This fails if no cast hurt the boss.
        waitFor("the thunder to hit", 1000, hurt(boss, before));
        if (!bowReaches) {
            // The piercing arrow is shot only after the thunder has ended and skill slot 0 is
            // chosen.
            waitFor("the thunder to end", 10000, new GameHarness.Condition() {
                public boolean holds() {
                    return GameScreen.scene.slots[1].tier == 0;
                }
            });
            selectSkill(0);
            strike(boss, 2);
        }
    }

    /** Stands still until a boss's attack takes hit points off the (full) player. */
    static void waitForBlow() {
        final int full = GameScreen.scene.maxHp;
        // The player must be at full health, because the wait compares hp against maxHp.
        assertEquals(full, GameScreen.scene.hp);
        waitFor("the boss to strike", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.scene.hp < full;
            }
        });
    }

    /**
     * Casts the thunder (skill slot 1): key 7 shows the skill bar and chooses the slot, key 0
     * casts once its charge is full. The cast needs the player standing or walking, so it is
     * retried while a blow throws the player back.
     */
    static void castThunder() {
        waitFor("the thunder to charge", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.scene.slots[1].mana >= Weapon.manaCosts[1];
            }
        });
        selectSkill(1);
        // mp is read before the cast, so the later drop shows that this cast paid.
        int mp = GameScreen.scene.mp;
        for (int i = 0; i < 20 && GameScreen.scene.slots[1].tier == 0; i++) {
            // Key 0 is pressed only while the player stands or walks (action 1 or 2); otherwise
            // two frames pass. There are at most 20 rounds.
            if (BattleScene.currentAction == 1 || BattleScene.currentAction == 2) {
                press(KEY0);
            } else {
                GameHarness.frames(2);
            }
        }
        assertEquals("the thunder is cast " + describe(), 1, GameScreen.scene.slots[1].tier);
        assertTrue("the thunder costs mp", GameScreen.scene.mp < mp);
    }

    /**
     * Presses key 7 until the skill bar shows with the given slot chosen. The chosen slot is kept
     * privately by BattleScene (the HUD shows it) and carries over from level to level.
     */
    static void selectSkill(int slot) {
        // If priv fails it returns the exception, so the first test is false, the Byte cast is
        // never reached, and the assert below fails showing the exception.
        for (int i = 0; i < 4 && !(Boolean.TRUE.equals(priv("inCombat")) && ((Byte) priv("selectedSlot")) == slot); i++) {
            press(KEY7);
        }
        assertEquals(Byte.valueOf((byte) slot), priv("selectedSlot"));
    }

    static GameHarness.Condition hurt(final BossEnemy boss, final int before) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return hp(boss) < before;
            }
        };
    }

    /** Goes after the boss with the sword (0), a bow tap (1) or the piercing arrow (2) until it is hurt. */
    private static void strike(BossEnemy boss, int weapon) {
        // The condition is built once, from the hp before any strike, so any later loss ends the
        // loop.
        GameHarness.Condition hurt = hurt(boss, hp(boss));
        long end = System.currentTimeMillis() + 60000;
        while (!hurt.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("weapon " + weapon + " did not hurt the boss " + describe());
            }
            int dx = centre(boss) - (BattleScene.targetX + BattleScene.hitRangeX / 2);
            // The sword needs the same reach as in fight(), while the bow and the piercing arrow
            // shoot from up to 200 px.
            if (Math.abs(dx) > (weapon == 0 ? boss.bodyWidth / 2 + 25 : 200)) {
                GameHarness.hold(toward(centre(boss)), 150);
            } else {
                GameHarness.hold(toward(centre(boss)), 40);
                if (weapon == 2) {
                    // shoot while the boss stands (it cannot be hit while it dashes)
                    if (GameScreen.scene.slots[0].mana >= Weapon.manaCosts[0] && boss.state == 1) {
                        press(KEY0);
                        GameHarness.frames(8);
                    } else {
                        GameHarness.frames(1);
                    }
                } else {
                    press(GameHarness.FIRE);
                }
            }
        }
    }

    /** Walks onto the item the boss dropped and picks it up (down held). */
    static void pickUp(final BossEnemy boss) {
        final long end = System.currentTimeMillis() + 15000;
        while (!boss.particles.collidesWithPlayer()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("could not reach the drop " + describe());
            }
            // the drop lies around the boss
            GameHarness.hold(toward(centre(boss)), 80);
        }
        // Holding down for 500 ms picks up the drop, which is then disabled.
        GameHarness.hold(GameHarness.DOWN, 500);
        assertEquals(0, boss.particles.enabled);
    }

    /**
     * Paints the boss (its own render or drawScene, as GameScreen.paint does) on a blank
     * 240x320 image and measures its HP bar: the run of red (or, for the second boss, blue)
     * pixels from x 24 on the bar's fill row.
     */
    static int barWidth(Object boss, int barY, int color) {
        // A new mutable image is white, so only painted bar pixels can match.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        if (boss instanceof BossEnemy) {
            ((BossEnemy) boss).render(g, barY);
        } else {
            ((BossFight) boss).drawScene(g);
        }
        int[] row = new int[200];
        // This reads row barY + 7 from x 24, 200 px wide, which covers the 192 px full bar.
        image.getRGB(row, 0, 200, 24, barY + 7, 200, 1);
        int width = 0;
        // Only the leading run is counted: the first pixel of another colour ends it, and so do
        // 200 pixels. Alpha is masked off because getRGB returns ARGB.
        while (width < row.length && (row[width] & 0xFFFFFF) == color) {
            width++;
        }
        return width;
    }

    static final int RED = 0xFF0000, BLUE = 0x0000FF;

    /** A private field of the battle scene, read only where the game shows it on screen alone. */
    static Object priv(String name) {
        try {
            java.lang.reflect.Field f = BattleScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameScreen.scene);
        } catch (Exception e) {
            return e;
        }
    }

    static boolean holdsItem(int id) {
        if (BattleScene.materialItems != null) {
            for (int i = 0; i < BattleScene.materialItems.length; i++) {
                if (BattleScene.materialItems[i] != null && BattleScene.materialItems[i].itemId == id) {
                    return true;
                }
            }
        }
        return false;
    }

    static void waitFor(String what, long millis, GameHarness.Condition condition) {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " " + describe());
            }
            // The wait polls every 20 ms, and the timeout message carries the game state from
            // describe().
            GameHarness.sleep(20);
        }
    }

    /** Holds a key until the condition holds (or fails after the given time). */
    static void holdUntil(int key, long millis, GameHarness.Condition condition) {
        MainMIDlet.canvas.keyPressed(key);
        try {
            waitFor("a condition while holding " + key, millis, condition);
        } finally {
            // The key is released even on timeout, so later steps start with no key held, and the
            // 120 ms pause lets the game see the release.
            MainMIDlet.canvas.keyReleased(key);
            GameHarness.sleep(120);
        }
    }

    /** Presses a key until the condition holds, at most the given number of times. */
    static void pressUntil(int key, int times, GameHarness.Condition condition) {
        for (int i = 0; i < times && !condition.holds(); i++) {
            press(key);
        }
        // Three frames give the last press time to take effect before the assert.
        if (!condition.holds()) {
            GameHarness.frames(3);
        }
        assertTrue("condition after " + times + " presses of " + key, condition.holds());
    }
}
