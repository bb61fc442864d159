import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In-game menus (GameMenu): system menu, items, equipment, skills, attributes, map
 * and settings, driven with keys on the real MIDlet. The tests share one game and run in name
 * order: hall first, then tower level 1, then back to the hall and out to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * MIDP key codes for the number keys 1 and 3. Key 1 opens and closes the system menu; key 3
     * opens the tabbed menu.
     */
    private static final int KEY1 = 49, KEY3 = 51;

    private static java.io.ByteArrayOutputStream err;

    /** New game from the start command into the hall (scene 1). */
    @BeforeClass
    public static void newGameInHall() {
        err = GameHarness.newGameInHall();
    }

    /** Nothing the game printed during the test is a stack trace. */
    @After
    public void nothingThrown() {
        // Taken after each test, so a fault is blamed on the test that caused it.
        assertEquals("", GameHarness.takeFaults(err));
    }

    private static void assertOverlay(int kind) {
        assertTrue("overlay open", GameScreen.overlay.state != 0);
        assertEquals(kind, GameScreen.overlay.kind);
        // An open overlay holds the run loop (state 1).
        assertEquals("game paused", 1, GameScreen.state);
    }

    private static void assertClosed() {
        assertEquals(0, GameScreen.overlay.state);
        assertEquals(0, GameScreen.state);
        // messageMode 0: no popup is left over from the menu.
        assertEquals(0, GameScreen.messageMode);
    }

    /** Colour the minimap puts at a point, drawn by the game's own render onto a blank image. */
    private static int minimapPixel(int x, int y) {
        // A new mutable MIDP image is all white, so 0xffffff below means the minimap drew nothing
        // there.
        Image image = Image.createImage(240, 320);
        // The minimap is drawn with its corner at (197, 45); (202, 50) lies 5 px inside it on each
        // axis.
        Stage.worldMap.render(image.getGraphics(), 197, 45, (byte) 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result compares with a plain RGB value.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_systemMenuInHall() {
        // SOFT1 and key 1 both open the system menu (kind 0).
        GameHarness.press(GameHarness.SOFT1);
        assertOverlay(0);
        GameHarness.press(GameHarness.FIRE); // row 0: resume
        assertClosed();

        GameHarness.press(KEY1);
        assertOverlay(0);
        // Four rows down from resume is help (kind 12).
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE); // row 4: help
        assertOverlay(12);
        GameHarness.press(GameHarness.SOFT2); // back to the system menu
        assertOverlay(0);
        GameHarness.press(KEY1); // key 1 closes it
        assertClosed();
        assertEquals(7, GameScreen.screenId);
    }

    @Test
    public void b_itemsTabUseAndDiscard() {
        BattleScene scene = GameScreen.scene;
        // Harmless mistake: the bag of a new game is empty, so confirm has nothing to act on.
        GameHarness.press(KEY3);
        GameHarness.press(GameHarness.RIGHT);
        assertOverlay(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertOverlay(3);
        GameHarness.press(GameHarness.SOFT2);
        assertClosed();

        // Stand-ins for pick-ups and for damage and statuses taken in the tower.
        scene.addItem((byte) 31, (byte) 2, false);
        scene.addItem((byte) 32, (byte) 1, false);
        scene.addItem((byte) 33, (byte) 1, false);
        scene.addItem((byte) 43, (byte) 3, false);
        // Low values, so each use below shows its effect.
        scene.hp = 2;
        scene.mp = 1;
        scene.poisonTimer = 1;
        scene.curseTimer = 1;

        GameHarness.press(KEY3);
        GameHarness.press(GameHarness.RIGHT);
        assertOverlay(3);
        GameHarness.press(GameHarness.FIRE); // red potion: use / discard
        GameHarness.press(GameHarness.FIRE); // use
        assertEquals(15, scene.hp); // 2 + 15, capped at maxHp 15
        assertEquals(1, GameHarness.bagCount(31));
        GameHarness.press(GameHarness.SOFT2); // closes the popup only
        assertOverlay(3);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // Using the last one removes its entry, so the list shifts up.
        GameHarness.press(GameHarness.FIRE); // magic potion, the last one
        assertEquals(15, scene.mp); // capped at maxMp
        assertEquals(0, GameHarness.bagCount(32));
        GameHarness.press(GameHarness.DOWN); // list is now 31, 33, 43
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE); // antidote
        assertEquals(0, scene.poisonTimer);
        // The antidote clears the curse as well as the poison.
        assertEquals(0, scene.curseTimer);
        assertEquals(0, GameHarness.bagCount(33));
        GameHarness.press(GameHarness.DOWN); // list is now 31, 43
        GameHarness.press(GameHarness.FIRE); // a material offers discard only
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameHarness.bagCount(43));
        assertEquals(1, GameHarness.bagCount(31));
        GameHarness.press(GameHarness.SOFT2);
        assertClosed();
    }

    @Test
    public void c_equipmentTab() {
        // Stand-ins for gear bought in the shop.
        GameScreen.scene.addItem((byte) 2, (byte) 1, false);
        GameScreen.scene.addItem((byte) 22, (byte) 1, false);
        GameScreen.scene.addItem((byte) 25, (byte) 1, false);
        GameHarness.press(KEY3);
        // Two tabs right of the map is equipment (kind 4).
        GameHarness.press(GameHarness.RIGHT, 2);
        assertOverlay(4);
        GameHarness.press(GameHarness.FIRE); // sword slot: candidates
        GameHarness.press(GameHarness.FIRE); // copper sword
        assertEquals(2, BattleScene.equipment[0].itemId);
        assertEquals(3, BattleScene.equipmentLevel(0));
        // The sword with item id 1 that was equipped goes back into the bag.
        assertEquals("old sword back in the bag", 1, GameHarness.bagCount(1));
        assertEquals(0, GameHarness.bagCount(2));

        // Harmless mistake: no bow in the bag, so the bow slot does not open.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // Both FIREs did nothing: the bow slot keeps item 11 and the bag is unchanged.
        assertEquals(11, BattleScene.equipment[1].itemId);
        assertEquals(1, GameHarness.bagCount(1));

        GameHarness.press(GameHarness.DOWN); // armour slot
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(22, BattleScene.equipment[2].itemId);
        assertEquals(3, BattleScene.equipmentLevel(2));
        // Likewise, the replaced armour, item 21, returns to the bag.
        assertEquals(1, GameHarness.bagCount(21));
        GameHarness.press(GameHarness.DOWN); // first ring slot
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(25, BattleScene.equipment[3].itemId);
        assertEquals(0, GameHarness.bagCount(25));
        assertTrue(BattleScene.hasWeapon(25));
        GameHarness.press(GameHarness.SOFT2);
        assertClosed();
    }

    @Test
    public void d_skillsTab() {
        BattleScene scene = GameScreen.scene;
        GameHarness.press(KEY3);
        // Three tabs right of the map is skills (kind 5).
        GameHarness.press(GameHarness.RIGHT, 3);
        assertOverlay(5);
        // Harmless mistake: a new game has no skill points.
        assertEquals(0, scene.skillPoints);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, scene.slots[0].level);
        GameHarness.press(GameHarness.SOFT2);
        assertClosed();

        scene.addExp(scene.expToNext); // stand-in for the kills that give a level
        // Exactly expToNext raises the level by one and gives one skill point.
        assertEquals(2, scene.level);
        assertEquals(1, scene.skillPoints);
        GameHarness.press(KEY3);
        GameHarness.press(GameHarness.RIGHT, 3);
        assertOverlay(5);
        GameHarness.press(GameHarness.DOWN); // second skill
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE); // no point left
        assertEquals(0, scene.skillPoints);
        assertEquals(0, scene.slots[0].level);
        assertEquals(1, scene.slots[1].level);
        GameHarness.press(GameHarness.SOFT2);
        assertClosed();
    }

    @Test
    public void e_attributesAfterLevelUpInTower() {
        GameHarness.walkToGuidepostAndEnter();
        GameHarness.frames(3);
        assertEquals(1, GameScreen.level);

        BattleScene scene = GameScreen.scene;
        assertEquals(3, scene.pendingPoints); // from the level gained in d_
        GameHarness.press(KEY3); // first key 3 after a level-up opens Attributes
        assertOverlay(6);
        GameHarness.press(GameHarness.FIRE);
        // Two points given and one taken back leave 3 - 2 + 1 = 2 pending.
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.LEFT); // takes one back
        assertEquals(2, scene.pendingPoints);
        GameHarness.press(GameHarness.SOFT2); // cancel returns it all
        assertEquals(3, scene.pendingPoints);
        // Cancelling also leaves vitality at 1.
        assertEquals(1, scene.baseVitality);

        GameHarness.press(GameHarness.FIRE); // physique
        GameHarness.press(GameHarness.RIGHT, 4); // harmless mistake: only 3 points to give
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, scene.pendingPoints);
        assertEquals(4, scene.baseVitality);
        assertEquals(60, scene.maxHp);
        assertEquals(4, scene.defensePower);
        GameHarness.press(GameHarness.SOFT2);
        assertClosed();
    }

    @Test
    public void f_mapTabAndMinimap() {
        GameHarness.press(KEY3); // no points pending now: the map
        assertOverlay(2);
        assertEquals("village visited", 1, MonsterGroup.units[0].state);
        assertEquals("current level", 12, MonsterGroup.units[1].state);
        assertEquals(100, MonsterGroup.units[2].state);
        GameHarness.press(GameHarness.RIGHT);
        assertOverlay(3);
        GameHarness.press(GameHarness.LEFT);
        assertOverlay(2);
        GameHarness.press(KEY3);
        assertClosed();
        // The minimap stays active while the map is closed.
        assertTrue(Stage.worldMap.active);
        // The minimap centres on the current cell, drawn in the "current" colour.
        assertEquals(0xffaa00, minimapPixel(202, 50));

        // LEFT is held on the canvas until the hall is reached, then released.
        MainMIDlet.canvas.keyPressed(GameHarness.LEFT); // walk out of the tower
        GameHarness.waitScreen(7);
        MainMIDlet.canvas.keyReleased(GameHarness.LEFT);
        GameHarness.frames(3);
        GameHarness.press(KEY3);
        assertOverlay(2);
        // Leaving swapped the cells: level 1 is now visited and the village current.
        assertEquals("level 1 visited", 11, MonsterGroup.units[1].state);
        assertEquals("village current", 12, MonsterGroup.units[0].state);
        GameHarness.press(GameHarness.SOFT2);
        assertClosed();
    }

    @Test
    public void g_settingsInGame() throws Exception {
        GameHarness.press(GameHarness.SOFT1);
        // Three rows down from resume is settings (kind 11).
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        assertOverlay(11);
        GameHarness.press(GameHarness.RIGHT); // Status OFF
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT); // Minimap OFF
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT); // Sound OFF
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT); // vibration OFF
        GameHarness.press(GameHarness.RIGHT); // and ON again
        // 1 is OFF and 0 is ON; vibration went OFF and back ON.
        assertEquals(1, GameScreen.settings[0]);
        assertEquals(1, GameScreen.settings[1]);
        assertEquals(1, GameScreen.settings[2]);
        assertEquals(0, GameScreen.settings[3]);
        GameHarness.press(GameHarness.SOFT2); // saves, back to the system menu
        assertOverlay(0);
        // Leaving the settings wrote them to record 1 of the "loadSetting" store.
        RecordStore store = RecordStore.openRecordStore("loadSetting", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(16, saved.length);
        // Each setting is the last byte of its own 4-byte group: settings[i] is saved[4 * i + 3].
        assertEquals(1, saved[3]);
        assertEquals(1, saved[7]);
        assertEquals(1, saved[11]);
        assertEquals(0, saved[15]);
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        assertOverlay(11);
        GameHarness.press(GameHarness.UP); // wraps to vibration
        GameHarness.press(GameHarness.RIGHT); // vibration OFF
        GameHarness.press(KEY1); // key 1 saves and closes
        assertClosed();
        assertEquals(1, GameScreen.settings[3]);

        // Into the tower again: with vibration OFF a shake offset is cleared on the next frame.
        GameHarness.walkToGuidepostAndEnter();
        GameHarness.frames(2);
        assertTrue(Stage.worldMap.active);
        assertEquals("minimap OFF draws nothing", 0xffffff, minimapPixel(202, 50));
        Stage.offsetX = 6; // stand-in for the shake of a hit
        GameHarness.frames(2);
        assertEquals(0, Stage.offsetX);
    }

    @Test
    public void h_hiddenGameOpensSystemMenuThenExit() {
        assertEquals(8, GameScreen.screenId);
        MainMIDlet.canvas.hideNotify(); // the phone hides the game (a call comes in)
        assertOverlay(0);
        // UP from row 0 wraps to row 5, exit to the title.
        GameHarness.press(GameHarness.UP); // row 5: exit to the title, without saving
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(4);
        // Exiting drops the scene and resets the level, but the overlay object is kept.
        assertNull(GameScreen.scene);
        assertEquals(0, GameScreen.level);
        assertNotNull(GameScreen.overlay);
    }
}
