import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS purchase menu, the paid chapters, pause on hiding, and the music. The tests
 * share one running game and follow each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    private static ByteArrayOutputStream errors;

    @BeforeClass
    public static void startANewGame() {
        // Runs before GameHarness.start(), so faults thrown while the game starts up are captured
        // too.
        errors = GameHarness.copyErr();
        GameHarness.start();
        // Each key is followed by a wait for the screen id it leads to (intro 2 to logo 3, title
        // 4, hall 7), so the next key is not taken by the screen before.
        GameHarness.press(GameScreen.digitKey5);
        GameHarness.waitScreen(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        GameHarness.waitFor("the opening story", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && GameScreen.dialog.dialogState == 1;
            }
        });
        // The opening story scrolls for 400 ticks (20 s) before its dialog: the test moves its
        // tick there, then reads the dialog with FIRE.
        GameScreen.dialog.tick = 400;
        // Bounded at 20 presses, so a story that never reaches scene 1 fails the next assert
        // instead of hanging the run.
        for (int i = 0; i < 20 && StoryScene.sceneId != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(1, StoryScene.sceneId);
    }

    @After
    public void nothingThrew() {
        assertEquals("", GameHarness.faults(errors));
    }

    @Test
    public void t1_purchaseMenuSendsTheGamesMessageAndGrantsNothing() {
        // A copy, not the live array: without clone() the final comparison would compare the array
        // with itself and always pass.
        final int[] before = (int[]) GameScreen.playerData.clone();
        final int gold = GameScreen.scene.gold;
        // In the hall: SOFT2, row 1 (potions), OK sends; BACK, BACK closes.
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, GameScreen.messageMode);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, GameScreen.messageMode);
        GameHarness.press(GameHarness.FIRE);
        // The port and text are only recorded by SmsSender; the confirm page still showing proves
        // that sending alone grants nothing.
        assertEquals("106000000", SmsSender.lastPort);
        assertEquals(message("05"), SmsSender.lastText);
        assertEquals("unpaid: the confirm page stays", 5, GameScreen.messageMode);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, GameScreen.messageMode);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.messageMode);

        // Into the tower by the guidepost, then the same menu in level 1: row 0 (double exp).
        GameHarness.walkToGuidepostAndEnter();
        assertEquals(1, GameScreen.level);
        // Two frames let the freshly loaded level run before the key, so SOFT2 opens the menu in
        // the level and not during the load.
        GameHarness.frames(2);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, GameScreen.messageMode);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(4, GameScreen.messageMode);
        GameHarness.press(GameHarness.SOFT1);
        assertEquals(message("13"), SmsSender.lastText);
        assertEquals(4, GameScreen.messageMode);
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.messageMode);

        // Compared value by value: no stat, gold, level or bag item may change from an unpaid
        // purchase.
        assertArrayEquals("nothing granted", before, GameScreen.playerData);
        assertEquals(gold, GameScreen.scene.gold);
        assertEquals(1, GameScreen.scene.level);
        assertEquals(0, BattleScene.bagItems.length);
    }

    @Test
    public void t2_hidingPausesInTheSystemMenuAndStopsTheMusic() {
        assertEquals(8, GameScreen.screenId);
        // The level's music must be playing, so that the null after hiding proves the music was
        // stopped.
        assertNotNull(music());
        final Display display = Display.getDisplay(MainMIDlet.instance);
        // An incoming call or another application takes the display.
        display.setCurrent(new Form("call"));
        GameHarness.waitFor("the game hidden", new GameHarness.Condition() {
            public boolean holds() {
                return !MainMIDlet.canvas.isShown();
            }
        });
        // Two frames let the game notice it is hidden. Overlay kind 0 is the system menu, and
        // state 1 is the paused game logic.
        GameHarness.frames(2);
        assertEquals(0, GameScreen.overlay.kind);
        assertTrue("system menu open", GameScreen.overlay.state != 0);
        assertEquals("game logic paused", 1, GameScreen.state);
        assertNull(music());
        // Showing the canvas again restarts the music but leaves the system menu open; only SOFT2
        // closes it and resumes the logic.
        display.setCurrent(MainMIDlet.canvas);
        GameHarness.waitFor("the game shown", new GameHarness.Condition() {
            public boolean holds() {
                return MainMIDlet.canvas.isShown();
            }
        });
        GameHarness.frames(2);
        assertNotNull("music again", music());
        assertTrue("still in the system menu", GameScreen.overlay.state != 0);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.overlay.state);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void t3_paidChaptersStayClosedWhileUnpaid() {
        // Climbing from level 1 to 12 would take long: the test sets the levels as the teleport
        // does and lets the game load level 14, entered from 12.
        travel(12, 14);
        gateAtTheTopExit(21);
        // The same for level 20, entered from 19.
        travel(19, 20);
        gateAtTheTopExit(22);
    }

    @Test
    public void t4_musicFollowsTheHallTheLevelsAndTheBoss() {
        final MusicFiles files = new MusicFiles();
        // Installed only to watch which .mid file is read; the finally block removes it so later
        // tests run without it.
        System.setSecurityManager(files);
        try {
            // The hall is screen 7 and plays gameHall.mid; an ordinary level plays play.mid.
            travel(14, 0);
            assertEquals(7, GameScreen.screenId);
            files.assertOpened("gameHall.mid");
            travel(0, 5);
            files.assertOpened("play.mid");
            // Level 14 with its boss alive, then (the boss beaten) again.
            travel(13, 14);
            files.assertOpened("boss.mid");
            // With playerData[16] set to 1, the same entry into level 14 plays play.mid instead of
            // boss.mid.
            GameScreen.playerData[16] = 1;
            travel(13, 14);
            files.assertOpened("play.mid");

            // Sound OFF in the settings (system menu row 3: Sound is its row 2) stops the music
            // and no level starts it again.
            GameHarness.press(GameHarness.SOFT1);
            GameHarness.press(GameHarness.DOWN, 3);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(11, GameScreen.overlay.kind);
            GameHarness.press(GameHarness.DOWN, 2);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.SOFT2);
            GameHarness.press(GameHarness.SOFT2);
            // settings[2] becomes 1 after RIGHT on row 2; the music must stop at once, not only on
            // the next level.
            assertEquals(1, GameScreen.settings[2]);
            assertEquals(0, GameScreen.overlay.state);
            assertNull(music());
            travel(14, 5);
            travel(5, 0);
            // assertOpened(null) does not wait, so these frames give a late read the chance to
            // show up first.
            GameHarness.frames(2);
            files.assertOpened(null);
            assertNull(music());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * Sets the levels as the teleport does (GameMenu, kind 1) and waits until the game has
     * loaded the new level.
     */
    private static void travel(final int from, final int to) {
        // The old Stage is kept so the wait ends only on a newly built world, not on the one
        // already loaded.
        final Stage before = GameScreen.world;
        GameScreen.previousLevel = (short) from;
        GameScreen.level = (short) to;
        // selectState 2 makes the game load GameScreen.level; it is back at 0 once the load is
        // done.
        GameScreen.overlay.selectState = 2;
        GameHarness.waitFor("level " + to, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.world != null && GameScreen.world != before
                        && GameScreen.overlay.selectState == 0;
            }
        });
        GameHarness.frames(2);
    }

    /** Puts the player into the level's top exit, which asks for the chapter (messageMode). */
    private static void gateAtTheTopExit(int mode) {
        // Kept so the test can show the unpaid gate changed neither level nor previousLevel.
        final int level = GameScreen.level;
        final int previousLevel = GameScreen.previousLevel;
        // A climb up through the level's platforms would take long: the test puts the player
        // into the exit at the top (again, should the run loop's own move overwrite the first).
        for (int i = 0; i < 20 && GameScreen.messageMode == 0; i++) {
            BattleScene.playerX = 200;
            BattleScene.playerY = -60;
            GameHarness.sleep(100);
        }
        assertEquals(mode, GameScreen.messageMode);
        // The y at the exit: it must not move while the purchase page pauses the game, and must
        // drop by at least 50 when the page is closed.
        final int y = BattleScene.playerY;
        GameHarness.press(GameHarness.FIRE);
        assertTrue("an SMS was asked for", SmsSender.lastText.startsWith("PRODUCT_CODE:"));
        GameHarness.frames(3);
        assertEquals("unpaid: still asking", mode, GameScreen.messageMode);
        assertEquals("no level change", level, GameScreen.level);
        assertEquals(previousLevel, GameScreen.previousLevel);
        assertEquals("game paused", y, BattleScene.playerY);
        // Both stay 0 while the chapter is unpaid.
        assertEquals(0, GameScreen.playerData[23]);
        assertEquals(0, GameScreen.playerData[24]);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.messageMode);
        assertTrue("set back down from the exit", BattleScene.playerY >= y + 50);
        assertEquals(level, GameScreen.level);
        assertEquals(8, GameScreen.screenId);
    }

    /** The SMS text GameScreen builds from /1.txt and the JAD's Game-Site for a product code. */
    private static String message(String code) {
        // Example: with edition E, code 05, Game-Site S and mobile M, the text is
        // "PRODUCT_CODE:E:05:S:M".
        final String settings = ResourceUtil.readUtf(ResourceUtil.readResourceBytes("/1.txt",
                MainMIDlet.canvas));
        return "PRODUCT_CODE:" + ResourceUtil.extractField(settings, "edition=") + ":" + code + ":"
                + MainMIDlet.instance.getAppProperty("Game-Site") + ":"
                + ResourceUtil.extractField(settings, "mobile=");
    }

    /** The game keeps its Player in a private field; there is no other way to see it. */
    private static Object music() {
        try {
            // Any reflection failure becomes an AssertionError, so the test fails rather than
            // reading a missing field as no music.
            final Field field = GameScreen.class.getDeclaredField("music");
            field.setAccessible(true);
            return field.get(MainMIDlet.canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Notes which .mid files are read. startMusic keeps the file name in a local variable and the
     * three placeholder files are alike, so the read is the only sign of the track chosen. It
     * allows everything.
     */
    private static final class MusicFiles extends SecurityManager {
        /**
         * A Vector, whose methods are synchronized: checkRead runs on the game's thread while
         * assertOpened runs on the test's.
         */
        private final Vector<String> opened = new Vector<String>();

        /**
         * The empty checks let every other operation through, including the
         * setSecurityManager(null) in the finally block.
         */
        public void checkPermission(Permission permission) {
        }

        public void checkPermission(Permission permission, Object context) {
        }

        /**
         * Only .mid reads are noted. A file read twice is listed once, so repeated loads of one
         * track still count as one file.
         */
        public void checkRead(String file) {
            if (file.endsWith(".mid")) {
                // lastIndexOf gives -1 when there is no separator, so a bare name is kept whole.
                final String name = file.substring(file.lastIndexOf(File.separatorChar) + 1);
                if (!opened.contains(name)) {
                    opened.add(name);
                }
            }
        }

        /** The one file read since the last call (null: none), waiting a little for it. */
        void assertOpened(String name) {
            // Waits up to 50 × 20 ms (1 s) only when a file is expected; for null it checks at
            // once.
            for (int i = 0; i < 50 && name != null && opened.isEmpty(); i++) {
                GameHarness.sleep(20);
            }
            // Vector.toString gives "[name]" for one file; two different files give "[a, b]" and
            // fail.
            assertEquals(name == null ? "[]" : "[" + name + "]", opened.toString());
            // Cleared so the next call sees only the reads made after this one.
            opened.clear();
        }
    }
}
