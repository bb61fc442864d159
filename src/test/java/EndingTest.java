import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The final boss of level 23 (BossEnemy kind 106) and the ending (hall scenes 102 and
 * 103, then the title), driven through the real MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

    /**
     * Level 23: the final boss wakes when the player comes near, talks for 15 lines, strikes, is
     * hurt by the sword, the thunder and the piercing arrow (the straight bow arrow passes above
     * its body with the placeholder arrow frame), and once beaten flashes, talks again and sends
     * the player to the hall with playerData[18] set.
     */
    @Test
    public void a_finalBoss() {
        BossTest.toTitle();
        GameHarness.press(GameHarness.FIRE); // New game
        GameHarness.waitScreen(7);
        // Stands for levelling and spending points, which would take hours of play.
        BossTest.train(50, 90, 250, 30, 5);
        BossTest.travel(23, 21);
        final BossEnemy boss = GameScreen.world.bossPrimary;
        assertEquals(106, boss.kind);
        // Without the Star ring level 23 reverses the controls (dizzyTimer); toward() walks
        // left either way.
        BossTest.holdUntil(BossTest.toward(0), 5000, BossTest.state(boss, 101));
        BossTest.pressUntil(GameHarness.FIRE, 20, BossTest.notState(boss, 101));
        // The 15 lines of talk leave dialogLine one past the last line, so 20 presses are enough.
        assertEquals(16, boss.dialogLine);
        assertEquals(800, BossTest.hp(boss));
        assertEquals(192, BossTest.barWidth(boss, 275, BossTest.RED));
        BossTest.waitForBlow();
        BossTest.hitWithEachWeapon(boss, false);
        // The red bar shrinks in proportion to the boss's hp, 192 pixels at 800: at 400 hp it
        // should be 96 pixels wide.
        assertEquals(192 * BossTest.hp(boss) / 800, BossTest.barWidth(boss, 275, BossTest.RED));

        BossTest.fight(new BossEnemy[] {boss}, 60000);
        BossTest.waitFor("the reveal", 3000, BossTest.state(boss, 103));
        BossTest.waitFor("the closing dialog", 6000, BossTest.state(boss, 102));
        // At most 16 presses get through the closing dialog before the boss reaches state 13.
        BossTest.pressUntil(GameHarness.FIRE, 16, BossTest.state(boss, 13));
        waitHall();
        assertEquals(1, GameScreen.playerData[18]);
        assertEquals(0, GameScreen.level);
        assertEquals(23, GameScreen.previousLevel);
    }

    /**
     * The ending: the rescued children talk in the hall (scene 102), fire moves on to the black
     * epilogue (scene 103), which returns to the title by itself and resets the level.
     */
    @Test
    public void b_ending() {
        // This relies on a_finalBoss having run first (the class runs its tests in name order) and
        // left the game in the hall.
        waitHall();
        assertEquals(102, StoryScene.sceneId);
        assertEquals(2, GameScreen.dialog.dialogState);
        BossTest.pressUntil(GameHarness.FIRE, 8, new GameHarness.Condition() {
            public boolean holds() {
                return StoryScene.sceneId == 103;
            }
        });
        // keys are ignored until tick 350; the epilogue ends by itself after tick 400 (20 s)
        GameHarness.press(GameHarness.FIRE);
        // That press does not leave the hall; the epilogue is still on screen 7.
        assertEquals(7, GameScreen.screenId);
        // Each step of the epilogue's text is also painted here, on a blank image, so that a
        // failing draw fails the test (the emulator's paint thread only prints it).
        final Graphics g = Image.createImage(240, 320).getGraphics();
        BossTest.waitFor("the title", 60000, new GameHarness.Condition() {
            public boolean holds() {
                StoryScene story = GameScreen.dialog;
                if (GameScreen.screenId == 7 && story != null && StoryScene.sceneId == 103) {
                    // Painting happens on every poll while the epilogue is up, not only once.
                    story.paint(g, GameScreen.scene);
                }
                return GameScreen.screenId == 4;
            }
        });
        GameHarness.frames(2);
        assertEquals(0, GameScreen.level);
        assertEquals(0, GameScreen.previousLevel);
        // Returning to the title resets both levels but keeps playerData[18], the mark set by
        // beating the boss.
        assertTrue(GameScreen.playerData[18] == 1);
    }

    /** Waits until the hall (screen 7) has built its story scene. */
    private static void waitHall() {
        BossTest.waitFor("the hall", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.screenId == 7 && GameScreen.dialog != null;
            }
        });
        GameHarness.frames(2);
    }
}
