import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game starts from its MIDlet: intro, logo and every title-menu row but Exit (see
 * ExitTest). The tests share one running game and follow each other as a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static ByteArrayOutputStream errors;

    @BeforeClass
    public static void startGame() {
        errors = GameHarness.copyErr();
        GameHarness.start();
    }

    @After
    public void nothingThrew() {
        assertEquals("", GameHarness.faults(errors));
    }

    @Test
    public void t1_introShowsTheLinesOneAfterAnotherThenGoesOn() {
        // The game opens on the intro, screen 2.
        assertEquals(2, GameScreen.screenId);
        // Each intro line has its own window of frames (about 20 s in all). The test moves the
        // game's frame counter into each window instead of waiting for it, and looks at the
        // screen: white text on black, at y 220 or y 30.
        assertIntro("line 1 at the bottom", 30, true, false);
        assertIntro("line 2 at the top", 70, false, true);
        assertIntro("line 3 at the top", 100, false, true);
        assertIntro("line 4 at the bottom", 180, true, false);
        // How many rows line 4 wraps into depends on the font's glyph widths on this machine.
        final int parts = introParts(3);
        assertEquals("line 4 second row", parts > 1, lit(240, 258));
        assertEquals("line 4 third row", parts > 2, lit(260, 278));
        assertIntro("line 5 at the bottom", 290, true, false);
        assertIntro("line 6 at the top", 340, false, true);
        // The end of the text goes on to the logo by itself.
        showFrame(390);
        GameHarness.waitScreen(3);
    }

    @Test
    public void t2_logoAllocatesTheSaveArraysAndAnyKeyGoesToTheTitle() {
        assertEquals(3, GameScreen.screenId);
        GameHarness.frames(1);
        // These sizes match the records SaveTest reads back: 50 ints for the player, 28 item
        // slots, 5 worn items, 4 settings.
        assertEquals(50, GameScreen.playerData.length);
        assertEquals(24, GameScreen.mapState.length);
        assertEquals(2, GameScreen.skillState.length);
        assertEquals(28, GameScreen.thingKinds.length);
        assertEquals(28, GameScreen.thingCounts.length);
        assertEquals(28, GameScreen.hallThingKinds.length);
        assertEquals(28, GameScreen.hallThingCounts.length);
        assertEquals(5, GameScreen.weaponKinds.length);
        assertEquals(5, GameScreen.weaponCounts.length);
        assertEquals(27, GameScreen.sellCanBuy.length);
        assertEquals(4, GameScreen.settings.length);
        // Any key leaves the logo; 7 is as good as any other.
        GameHarness.press(GameScreen.digitKey7);
        GameHarness.waitScreen(4);
    }

    @Test
    public void t3_settingsAreSavedAndReadBackOnEnteringTheTitle() throws Exception {
        // Row 2 of the title opens the settings (overlay kind 11).
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(11, GameScreen.overlay.kind);
        assertTrue("settings open", GameScreen.overlay.state != 0);
        // DOWN 2 and RIGHT set settings[2] from 0 to 1.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.RIGHT);
        assertArrayEquals(new int[] {0, 0, 1, 0}, GameScreen.settings);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.overlay.state);
        assertEquals(4, GameScreen.screenId);
        // Closing the settings with SOFT2 has already written them to the loadSetting store.
        assertArrayEquals(new int[] {0, 0, 1, 0}, store("loadSetting"));
        // The next start allocates fresh settings on the logo screen; within this JVM a fresh
        // array stands for it. Entering the title again (About, then back) reads the store.
        GameScreen.settings = new int[4];
        // From row 2 up past New game (row 0) round to About (row 4).
        GameHarness.press(GameHarness.UP, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(6);
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.waitScreen(4);
        assertArrayEquals(new int[] {0, 0, 1, 0}, GameScreen.settings);
    }

    @Test
    public void t4_helpShowsItsPageAndSoft2ClosesIt() {
        // 8 three times moves from row 0 to row 3 (Help); 5 selects it.
        GameHarness.press(GameScreen.digitKey8, 3);
        GameHarness.press(GameScreen.digitKey5);
        assertEquals(12, GameScreen.overlay.kind);
        assertTrue("help open", GameScreen.overlay.state != 0);
        GameHarness.frames(2);
        // The help page is black text on white over the whole screen.
        assertTrue("help text drawn", dark(10, 30));
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.overlay.state);
        assertEquals(4, GameScreen.screenId);
    }

    @Test
    public void t5_aboutShowsTheCreditsAndSoft2ReturnsToTheTitle() {
        // Row 3 (Help) is still selected: 2 goes up to row 2, then 8 8 down to row 4 (About).
        GameHarness.press(GameScreen.digitKey2);
        GameHarness.press(GameScreen.digitKey8, 2);
        // SOFT1 selects on the title as FIRE does.
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.waitScreen(6);
        GameHarness.frames(2);
        assertTrue("credits drawn", dark(10, 30));
        // FIRE leaves the About screen (6) open; only SOFT2 goes back to the title.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, GameScreen.screenId);
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.waitScreen(4);
    }

    @Test
    public void t6_continueWithoutASaveStartsANewGame() {
        // Row 1 is Continue. No game has been saved yet, so it must start a fresh game.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        assertNewGame();
    }

    @Test
    public void t7_newGameResetsThePlayerAndEntersTheHall() {
        finishOpeningStory();
        // Where a player would earn gold and items over many levels, the test gives them to the
        // player directly, then saves through the system menu (row 1: FIRE, FIRE) and goes back
        // to the title (row 5).
        GameScreen.scene.gold = 777;
        GameScreen.scene.addItem((byte) 41, (byte) 3, false);
        StoryScene.addItemAmount((byte) 31, (byte) 2, false);
        BattleScene.equipment[0].setItem((byte) 2, (byte) 1);
        GameScreen.scene.slots[0].level = 1;
        GameScreen.scene.skillLevels[18][1] = 4;
        MonsterGroup.units[1].state = 11;
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // The save has happened: record slot 9 holds the gold.
        assertEquals(777, store("record")[9]);
        GameHarness.press(GameHarness.SOFT2);
        // From row 1 down 4 to row 5, exit to the title.
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(4);

        // New game, although a save now exists: the player must still start fresh.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        assertNewGame();
    }

    @Test
    public void t8_continueRestoresTheSaveAndEntersTheHall() {
        // Leave the new game unsaved: back to the title through the system menu (row 5).
        finishOpeningStory();
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(4);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        GameHarness.frames(2);
        // Each loaded array must equal its store value by value; a missing or short store fails
        // here.
        assertArrayEquals(store("record"), GameScreen.playerData);
        assertArrayEquals(store("loadSkill"), GameScreen.skillState);
        assertArrayEquals(store("loadMap"), GameScreen.mapState);
        assertArrayEquals(store("loadThingKind"), GameScreen.thingKinds);
        assertArrayEquals(store("loadThingNum"), GameScreen.thingCounts);
        assertArrayEquals(store("loadGameHallThingKind"), GameScreen.hallThingKinds);
        assertArrayEquals(store("loadGameHallThingNum"), GameScreen.hallThingCounts);
        assertArrayEquals(store("loadWeaponOnKind"), GameScreen.weaponKinds);
        assertArrayEquals(store("loadWeaponOnNum"), GameScreen.weaponCounts);
        assertArrayEquals(store("loadSellCanBuyNum"), GameScreen.sellCanBuy);
        // ... and the hall is built from them: no opening story, the saved player.
        assertEquals(1, StoryScene.sceneId);
        assertEquals(777, GameScreen.scene.gold);
        assertEquals(41, BattleScene.bagItems[0].itemId);
        assertEquals(3, BattleScene.bagItems[0].count);
        assertEquals(31, StoryScene.inventory[0].itemId);
        assertEquals(2, StoryScene.inventory[0].count);
        assertEquals(2, BattleScene.equipment[0].itemId);
        assertEquals(1, GameScreen.scene.slots[0].level);
        assertEquals(4, GameScreen.scene.skillLevels[18][1]);
        assertEquals(11, MonsterGroup.units[1].state);
    }

    /** A fresh player in the hall, at the start of the opening story. */
    private static void assertNewGame() {
        GameHarness.waitFor("the hall", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && GameScreen.scene != null;
            }
        });
        // 101 is the start of the opening story, which only a new game shows; a continued game
        // starts at scene 1.
        assertEquals(101, StoryScene.sceneId);
        assertEquals(1, GameScreen.scene.level);
        assertEquals(10, GameScreen.scene.gold);
        assertEquals(15, GameScreen.scene.hp);
        assertEquals(15, GameScreen.scene.mp);
        assertEquals(1, BattleScene.equipment[0].itemId);
        assertEquals(11, BattleScene.equipment[1].itemId);
        assertEquals(21, BattleScene.equipment[2].itemId);
        assertEquals("empty bag", 0, BattleScene.bagItems.length);
        // playerData[22] is the opening-story-seen flag; it is 0 until the story has been read.
        assertEquals(0, GameScreen.playerData[22]);
    }

    /**
     * The opening story scrolls for 400 ticks (20 s) before its dialog; the test moves its tick
     * there, then reads the dialog with FIRE as a player would.
     */
    private static void finishOpeningStory() {
        GameHarness.waitFor("the opening story", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && GameScreen.dialog.dialogState == 1;
            }
        });
        // Jumping the tick to 400 skips the 20 s scroll; the game then moves the dialog to state
        // 2.
        GameScreen.dialog.tick = 400;
        GameHarness.waitFor("the dialog", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog.dialogState == 2;
            }
        });
        // Bounded at 12 presses, so a dialog that never ends fails the assert instead of hanging.
        for (int i = 0; i < 12 && StoryScene.sceneId != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(1, StoryScene.sceneId);
        assertNotNull(GameScreen.dialog);
    }

    /** The ints of record 1 of a RecordStore the game wrote. */
    private static int[] store(String name) {
        try {
            return GameHarness.recordInts(name);
        } catch (Exception e) {
            throw new AssertionError(name + ": " + e);
        }
    }

    /** Shows the given intro frame and checks which text rows (bottom y 220, top y 30) are lit. */
    private static void assertIntro(String line, int frame, boolean bottom, boolean top) {
        showFrame(frame);
        // Polls a few times, as a read may fall between a paint's clearing and its text.
        for (int i = 0; i < 10 && (lit(220, 238) != bottom || lit(28, 48) != top); i++) {
            GameHarness.sleep(20);
        }
        assertEquals(line + " (bottom)", bottom, lit(220, 238));
        assertEquals(line + " (top)", top, lit(28, 48));
    }

    /** How many parts the intro's wrap at 180 pixels gives the given line with this machine's font. */
    private static int introParts(int line) {
        try {
            final java.lang.reflect.Field lines = GameScreen.class.getDeclaredField("dialogLines");
            lines.setAccessible(true);
            // The same 180-pixel width the intro wraps at, so the part count matches what is
            // drawn.
            return TextWrapper.wrapText(((String[]) lines.get(MainMIDlet.canvas))[line], 180).length;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the intro's frame counter (the loop may race the first write) and lets it paint. */
    private static void showFrame(int frame) {
        // The run loop may overwrite the first write with its own count, so the value is written
        // again until it lies within 5 frames of the target.
        do {
            GameScreen.frameCounter = frame;
            GameHarness.sleep(10);
        } while (GameScreen.frameCounter < frame || GameScreen.frameCounter > frame + 5);
        GameHarness.frames(2);
    }

    /** Whether rows y0..y1 of the screen hold any pixel that is not black. */
    private static boolean lit(int y0, int y1) {
        final int[] pixels = GameHarness.screenPixels();
        // 240 pixels per row, rows y0 to y1 inclusive: 220..238 covers indices 52800 to 57359.
        for (int i = y0 * 240; i < (y1 + 1) * 240; i++) {
            // Only the RGB bits count; the alpha byte is masked off.
            if ((pixels[i] & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether rows y0..y1 of the screen hold any pixel that is not white. */
    private static boolean dark(int y0, int y1) {
        final int[] pixels = GameHarness.screenPixels();
        for (int i = y0 * 240; i < (y1 + 1) * 240; i++) {
            // Any pixel other than pure white counts as drawn text.
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }
}
