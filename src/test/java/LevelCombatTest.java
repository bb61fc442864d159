import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sword combo and air slash with the critical flash, the bow, the two
 * skills and the HUD, through the real MIDlet; then the damage, defence and mana rules they rest
 * on. The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelCombatTest {

    /**
     * All tests share this one game on the ghost's platform. Each test relies on where the one
     * before it left the player.
     */
    @BeforeClass
    public static void reachTheGhost() {
        LevelMoveTest.newGameToLevel1();
        LevelMoveTest.climbToGhostPlatform();
    }

    @Test
    public void b1_swordComboKillsTheGhost() {
        final Enemy ghost = GameScreen.world.enemies[0];
        assertEquals(1, ghost.kind);
        assertEquals(5, ghost.health);
        int exp = GameScreen.scene.exp;
        LevelMoveTest.ActionLog log = LevelMoveTest.ActionLog.start();
        // A combo whose stages all land kills it; the ghost drifts, so attack until it is dead.
        for (int round = 0; round < 6 && ghost.health > 0; round++) {
            GameHarness.waitFor("the ghost in sword reach", new GameHarness.Condition() {
                public boolean holds() {
                    int dx = ghost.posX - BattleScene.playerX;
                    // Sword reach is a horizontal gap strictly between 8 and 40 px on either side.
                    // Closer than 8 px does not count.
                    return ghost.health <= 0 || dx > 8 && dx < 40 || dx < -8 && dx > -40;
                }
            });
            // Turns toward the ghost first, so the combo faces it.
            LevelMoveTest.tap(ghost.posX < BattleScene.playerX ? GameHarness.LEFT : GameHarness.RIGHT);
            for (int i = 0; i < 4; i++) {
                LevelMoveTest.tap(GameHarness.FIRE);
            }
            // The combo must end (standing, action 1) before the next round starts.
            LevelMoveTest.waitAction(1);
        }
        GameHarness.waitFor("the ghost dead", new GameHarness.Condition() {
            public boolean holds() {
                // States 20 and 21 both mean dead.
                return ghost.state == 20 || ghost.state == 21;
            }
        });
        String actions = log.stop();
        // Each FIRE during the combo chains the next stage: 50, 51, 52, 53.
        assertTrue(actions, log.indexOf(50) >= 0 && log.indexOf(50) < log.indexOf(51)
                && log.indexOf(51) < log.indexOf(52) && log.indexOf(52) < log.indexOf(53));
        assertEquals(0, ghost.health);
        assertEquals("a level-1 ghost gives 3 exp", exp + 3, GameScreen.scene.exp);
    }

    @Test
    public void b2_airSlashWithCriticalFlashOnTheWolf() {
        GameHarness.enterLevel(9, 8, 2);
        // A level-9 wolf bites a new character (physique 1: 15 HP, defence 1) for 41 HP, and leaps
        // at a player near it again and again. A character that has spent points (as in
        // LevelEnemyTest) lives: physique 10 loses 2 a bite. b4 gives back the new one's physique.
        GameScreen.scene.baseVitality = 10;
        // Raises physique through the stat recalculation, so max HP and defence follow.
        GameScreen.scene.recalcStats(true);
        final Enemy wolf = GameScreen.world.enemies[0];
        assertEquals(4, wolf.kind);
        walkUpTo(wolf);
        int health = wolf.health;
        // critRate is agility x 5 out of 1000, 0.5% for a new player; raising agility takes many
        // level-ups, so the crit chance is set for this one attack.
        GameScreen.scene.critRate = 1000;
        LevelMoveTest.ActionLog log = LevelMoveTest.ActionLog.start();
        LevelMoveTest.tap(GameHarness.UP);
        // UP jumps. FIRE is tapped only once the player is in the air (7 or 8), giving the air
        // slash rather than a combo stage.
        LevelMoveTest.waitAction(7, 8);
        LevelMoveTest.tap(GameHarness.FIRE);
        GameHarness.waitFor("the critical flash", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.scene.critHit;
            }
        });
        // The first frame the flash is seen. It must last at least 5 frames.
        int flashFrame = GameScreen.frameCounter;
        GameHarness.waitFor("the flash over", new GameHarness.Condition() {
            public boolean holds() {
                return !GameScreen.scene.critHit;
            }
        });
        assertTrue(GameScreen.frameCounter - flashFrame >= 5);
        // Puts critRate back to agility × 5, so later hits are not all critical.
        GameScreen.scene.critRate = GameScreen.scene.baseAgility * 5;
        LevelMoveTest.waitGrounded();
        String actions = log.stop();
        // 61 is the air slash, 62 its landing.
        assertTrue(actions, actions.indexOf(" 61 62 ") >= 0);
        assertTrue("the wolf was hit", wolf.health < health);
        assertEquals("a critical damage number", 1, ((Number) get(wolf, "critical")).intValue());
    }

    @Test
    public void b3_bowTapAndChargedShots() {
        // From the level's start: the wolf at home goes only for a player within 138 px of it,
        // which the start is not, and the arrows still reach it.
        GameHarness.enterLevel(9, 8, 2);
        Enemy wolf = GameScreen.world.enemies[0];
        // KEY9 toggles the weapon: mode 0 is the sword and mode 1 is the bow.
        LevelMoveTest.tap(LevelMoveTest.KEY9);
        assertEquals(1, BattleScene.weaponMode);
        int health = wolf.health;
        // A tap: straight arrow (mode 0).
        LevelMoveTest.tap(GameHarness.FIRE);
        assertEquals(0, shotAfterRelease().mode);
        // Eight frames for the arrow to reach the wolf.
        GameHarness.frames(8);
        assertTrue("the arrow hit the wolf", wolf.health < health);
        // Held more than 20 ticks: homing arrow (mode 1).
        LevelMoveTest.waitGrounded();
        LevelMoveTest.keyDown(GameHarness.FIRE);
        // 35 frames falls between the 20-tick homing threshold and the 60-tick power threshold.
        GameHarness.frames(35);
        LevelMoveTest.keyUp(GameHarness.FIRE);
        assertEquals(1, shotAfterRelease().mode);
        // A homing arrow shot left at a target below right of it turns the short way, three
        // steps down from direction 0 to 5 (one step every third tick); the run loop is paused.
        GameScreen.state = 1;
        GameHarness.frames(2);
        try {
            Monster arrow = arrow();
            // Starts the arrow 100 px left of the wolf's box, with its bottom 50 px above the box.
            // Nine updates at one step every third tick give the three steps from 0 to 5.
            arrow.spawn((short) (wolf.boxX - 100), (short) 0, (byte) 1, 0);
            arrow.setCommand((byte) 1);
            arrow.y = (short) (wolf.boxY - arrow.height - 50);
            for (int i = 0; i < 9; i++) {
                arrow.update();
            }
            assertEquals(5, arrow.frame);
            arrow.command = 0;
        } finally {
            // Resumes the loop even if the check fails, since later tests share the game.
            GameScreen.state = 0;
        }
        // Held 60 ticks or more: power arrow (mode 2).
        LevelMoveTest.waitGrounded();
        LevelMoveTest.keyDown(GameHarness.FIRE);
        // 70 frames is past the 60-tick threshold.
        GameHarness.frames(70);
        LevelMoveTest.keyUp(GameHarness.FIRE);
        assertEquals(2, shotAfterRelease().mode);
        LevelMoveTest.waitGrounded();
        // Back to the sword, which b4 uses first.
        LevelMoveTest.tap(LevelMoveTest.KEY9);
        assertEquals(0, BattleScene.weaponMode);
    }

    @Test
    public void b4_hudShowsBarsIconAndDamageNumbers() {
        assertNotNull("the game has painted", GameScreen.screenGraphics);
        BattleScene scene = GameScreen.scene;
        // Damage numbers: a sword hit on the wolf floats the loss above it for 9 ticks.
        final Enemy wolf = GameScreen.world.enemies[0];
        walkUpTo(wolf);
        final int health = wolf.health;
        LevelMoveTest.tap(GameHarness.FIRE);
        GameHarness.waitFor("the wolf hit", new GameHarness.Condition() {
            public boolean holds() {
                return wolf.health < health;
            }
        });
        // damageFlash is 1 while the number floats. It lasts 9 ticks, and the 12 frames below
        // outlast it.
        assertEquals(1, ((Number) get(wolf, "damageFlash")).intValue());
        assertEquals(health - wolf.health, ((Number) get(wolf, "damageShown")).intValue());
        assertEquals("a normal hit", 0, ((Number) get(wolf, "critical")).intValue());
        LevelMoveTest.waitGrounded();
        GameHarness.frames(12);
        assertEquals(0, ((Number) get(wolf, "damageFlash")).intValue());
        // The HP bar keeps the recent loss (displayHp) and refills it slowly. This is done on
        // level 1's floor, where no enemy reaches, with the new character's physique (1) back.
        GameHarness.enterLevel(1, 0, 2);
        scene.baseVitality = 1;
        scene.recalcStats(true);
        int hp = scene.hp;
        // The first argument becomes the action. HP drops by 2 while displayHp drops only 1. The
        // wait below shows hp refilling to displayHp, 1 below the start.
        scene.takeDamage((byte) 20, 2);
        assertEquals(hp - 2, scene.hp);
        assertEquals(hp - 1, scene.displayHp);
        // The panel (level, HP, MP, EXP, weapon icon) draws in both weapon modes.
        Image frame = Image.createImage(240, 320);
        Graphics g = frame.getGraphics();
        // Drawn into an offscreen image, so what is checked is that drawPanel completes in each
        // weapon mode.
        GameScreen.world.hud.drawPanel(g, (short) 3, (short) 3, (short) 51, (short) 3, (byte) 0);
        LevelMoveTest.waitGrounded();
        LevelMoveTest.tap(LevelMoveTest.KEY9);
        GameScreen.world.hud.drawPanel(g, (short) 3, (short) 3, (short) 51, (short) 3, (byte) 0);
        LevelMoveTest.tap(LevelMoveTest.KEY9);
        assertEquals(0, BattleScene.weaponMode);
        GameHarness.waitFor("hp refilled to the shown bar", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.scene.hp == GameScreen.scene.displayHp;
            }
        });
        assertEquals(hp - 1, scene.hp);
    }

    @Test
    public void b5_skillsPiercingArrowAndThunder() {
        GameHarness.enterLevel(2, 1, 2);
        BattleScene scene = GameScreen.scene;
        int mp = scene.mp;
        // A new character's 15 max MP.
        assertEquals(15, scene.maxMp);
        // An unlearnt skill does nothing.
        LevelMoveTest.tap(LevelMoveTest.KEY0);
        GameHarness.frames(3);
        assertEquals(1, BattleScene.currentAction);
        assertEquals(mp, scene.mp);
        // Learning a skill is what the skills tab does with a skill point (level-up reward).
        scene.slots[0].level = 1;
        scene.slots[1].level = 1;

        // Slot 0, the piercing arrow: costs power x level = 10 MP and shoots arrow mode 3.
        LevelMoveTest.ActionLog log = LevelMoveTest.ActionLog.start();
        LevelMoveTest.tap(LevelMoveTest.KEY0);
        Monster shot = shotAfterRelease();
        assertEquals(3, shot.mode);
        assertTrue(log.stop().indexOf(" 54 55 56 ") >= 0);
        // assertEquals with a delta of 1: MP within one of the expected value passes.
        assertEquals(mp - 10, scene.mp, 1);
        assertEquals("the slot's mana bar is used up", 0, scene.slots[0].tier);
        // The slot's mana is left below its cost, with tier 0.
        assertTrue(scene.slots[0].mana < Weapon.manaCosts[0]);
        LevelMoveTest.waitAction(1);

        // Key 7 picks slot 1, the thunder (15 MP): refused while MP is short.
        LevelMoveTest.tap(LevelMoveTest.KEY7);
        int low = scene.mp;
        // The 10 MP spent on the arrow leaves less than the thunder's 15.
        assertTrue(low < 15);
        LevelMoveTest.tap(LevelMoveTest.KEY0);
        GameHarness.frames(2);
        assertEquals(1, BattleScene.currentAction);
        assertEquals(low, scene.mp, 1);

        // A magic potion's worth of MP (addMp) makes it castable.
        scene.addMp(15);
        mp = scene.mp;
        Enemy[] enemies = GameScreen.world.enemies;
        int[] health = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            health[i] = enemies[i].health;
        }
        log = LevelMoveTest.ActionLog.start();
        LevelMoveTest.tap(LevelMoveTest.KEY0);
        LevelMoveTest.waitAction(91);
        assertEquals(mp - 15, scene.mp, 1);
        LevelMoveTest.waitAction(92);
        LevelMoveTest.waitAction(1);
        String actions = log.stop();
        // Standing, then casting (91), then 92, then standing again.
        assertTrue(actions, actions.startsWith(" 1 91 92 1 "));
        assertTrue("lightning empties the slot's mana bar", scene.slots[1].mana < Weapon.manaCosts[1]);
        int hurt = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].health < health[i]) {
                hurt++;
            }
        }
        assertTrue("the lightning struck an enemy", hurt > 0);
    }

    @Test
    public void c1_damageAndDefenceRules() {
        BattleScene scene = GameScreen.scene;
        // Pause the run loop's per-frame logic, as an open menu does, so nothing moves meanwhile.
        GameScreen.state = 1;
        GameHarness.frames(2);
        // The values are saved here and restored in finally, so the shared game goes on with its
        // own stats.
        int attack = scene.baseStrength, defence = scene.baseVitality, hp = scene.hp;
        try {
            scene.baseStrength = 20; // strength: attack power
            scene.baseVitality = 10; // physique: defence and max HP
            scene.recalcStats(false);
            assertEquals(20, scene.attackPower);
            assertEquals(10, scene.defensePower);
            // Max HP is physique × 15: 10 gives 150, and b2's physique 1 gives 15.
            assertEquals(150, scene.maxHp);
            scene.critRate = 0;
            // Sword: attack + sword level (rust sword, level 1); combo stages and air slash scale it.
            assertEquals(1, BattleScene.equipmentLevel(0));
            // Pairs of action and expected damage. The base is attack 20 + sword level 1 = 21.
            int[][] stages = {{50, 21}, {51, 26}, {52, 31}, {53, 42}, {61, 36}};
            for (int i = 0; i < stages.length; i++) {
                scene.setAction((byte) stages[i][0]);
                assertEquals("action " + stages[i][0], stages[i][1], scene.calcDamage());
            }
            scene.setAction((byte) 1);
            BattleScene.weaponMode = 1;
            assertEquals("bow: attack + bow level", 21, scene.calcDamage());
            BattleScene.weaponMode = 0;
            // Critical: magic power x 100 + item level x (125 + spirit x 10), over 100.
            scene.critRate = 1000;
            assertEquals(20 * 215 / 100, scene.critDamage);
            // The critical damage is 43 × 100 + 135 = 4435, over 100, which is 44.
            assertEquals((43 * 100 + 135) / 100, scene.calcDamage());
            assertTrue(scene.critHit);
            scene.setCritHit(false);

            // Taking damage: a fifth of min(damage, defence), plus the squared gap over twice
            // the defence (negative below it), at least 1.
            scene.hp = 100;
            scene.takeDamage((byte) 20, 25);
            // Damage 25 against defence 10: 10 / 5 = 2, the gap 15 squared is 225, and 225 / 20 =
            // 11, so 13 is lost and 87 remains.
            assertEquals(100 - (2 + 225 / 10 / 2), scene.hp);
            assertEquals("knocked back", 20, BattleScene.currentAction);
            scene.hp = 100;
            scene.takeDamage((byte) 21, 10);
            // Equal damage and defence: 10 / 5 = 2 and no gap, so 98.
            assertEquals(98, scene.hp);
            scene.hp = 100;
            // 3 against 10: 3 / 5 = 0, and 49 / 20 = 2 negative, so −2. That is raised to the
            // minimum of 1, leaving 99.
            scene.takeDamage((byte) 21, 3);
            assertEquals("never below 1", 99, scene.hp);
            // The thunder's casting pose (91) cannot be hurt.
            scene.setAction((byte) 91);
            scene.hp = 100;
            scene.takeDamage((byte) 20, 50);
            assertEquals(100, scene.hp);
        } finally {
            scene.setAction((byte) 1);
            scene.baseStrength = attack;
            scene.baseVitality = defence;
            scene.recalcStats(false);
            scene.hp = hp;
            scene.displayHp = hp;
            scene.setCritHit(false);
            // Resumes the loop whatever failed above.
            GameScreen.state = 0;
        }
    }

    /** Walks right until the wolf, which leaps at a player near it, lands just short of the player. */
    private static void walkUpTo(final Enemy wolf) {
        LevelMoveTest.keyDown(GameHarness.RIGHT);
        GameHarness.waitFor("the wolf near", new GameHarness.Condition() {
            public boolean holds() {
                // Stops at under 50 px, so the wolf's leap lands it short of the player.
                return wolf.posX - BattleScene.playerX < 50;
            }
        });
        LevelMoveTest.keyUp(GameHarness.RIGHT);
        LevelMoveTest.waitGrounded();
    }

    /** The player's arrow (BattleScene keeps it in a private static field). */
    private static Monster arrow() {
        try {
            // Found by its private name. Renaming the field breaks this lookup.
            Field field = BattleScene.class.getDeclaredField("effectLight");
            field.setAccessible(true);
            return (Monster) field.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the shot (action 56) and returns the arrow; its mode stays after it lands. */
    private static Monster shotAfterRelease() {
        LevelMoveTest.waitAction(56);
        return arrow();
    }

    private static Object get(Object target, String name) {
        try {
            // Looks only in the runtime class's own declared fields. An inherited field is not
            // found and fails the test.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
