/*
 * Plays one game through saving, giving up and continuing, and checks each step against the
 * RecordStores read back as int arrays. The static savedGold and the shared game tie the tests
 * together: a_ saves and records the gold, b_ changes the player and gives up, and c_ leaves for
 * the title and continues, so each later test depends on the earlier ones running first. The store
 * helper returns null for a store that does not exist yet, which lets a_ show that backing out of
 * the save question wrote nothing. After each test the captured error stream must report no
 * faults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and continuing: the system menu's save writes every RecordStore, give up
 * reloads the last save into the hall, and Continue from the title restores what was saved. The
 * tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Key code of the 3 key (MIDP's KEY_NUM3, the character code of '3'), which opens the
     * equipment tab.
     */
    private static final int KEY3 = 51;
    private static java.io.ByteArrayOutputStream err;
    /**
     * Gold at the moment of the save in a_, 14; b_ and c_ expect the reload to bring back exactly
     * this value.
     */
    private static int savedGold;

    @BeforeClass
    public static void newGameInHall() {
        err = GameHarness.newGameInHall();
    }

    @After
    public void nothingThrown() {
        assertEquals("", GameHarness.takeFaults(err));
    }

    /** The ints of record 1 of a store, as the game writes them; null when there is no store. */
    private static int[] store(String name) throws Exception {
        // RecordStore.listRecordStores returns null when no store exists at all, hence the null
        // guard in the loop below.
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) {
            // The |= keeps scanning after a match; any equal name leaves found true.
            found |= names[i].equals(name);
        }
        if (!found) {
            return null;
        }
        return GameHarness.recordInts(name);
    }

    /**
     * Count of an item in the hall storage: the first entry with that id wins, and an absent item
     * or a null inventory gives 0.
     */
    private static int storage(int itemId) {
        for (int i = 0; StoryScene.inventory != null && i < StoryScene.inventory.length; i++) {
            if (StoryScene.inventory[i].itemId == itemId) {
                return StoryScene.inventory[i].count;
            }
        }
        return 0;
    }

    @Test
    public void a_saveWritesEveryStore() throws Exception {
        // Visit tower level 1 and walk back out, so the map has a visited cell.
        GameHarness.walkToGuidepostAndEnter();
        // keyPressed without keyReleased holds LEFT, so the player keeps walking until the level
        // is left and the hall (screen 7) is back.
        MainMIDlet.canvas.keyPressed(GameHarness.LEFT);
        GameHarness.waitScreen(7);
        MainMIDlet.canvas.keyReleased(GameHarness.LEFT);
        GameHarness.frames(3);

        BattleScene scene = GameScreen.scene;
        // Stand-ins for pick-ups, a deposit, a sale in the shop and the kills of a level.
        scene.addItem((byte) 31, (byte) 3, false);
        scene.addItem((byte) 43, (byte) 4, false);
        scene.addItem((byte) 12, (byte) 1, false);
        StoryScene.addItemAmount((byte) 32, (byte) 2, false);
        scene.useItem((byte) 4, (byte) 0, (byte) 1, true); // sells one vine (43) for 4 gold
        // Exactly the experience still needed for the next level, so level 1 becomes 2, as
        // record[4] checks later.
        scene.addExp(scene.expToNext);
        savedGold = scene.gold;
        // The starting 10 gold plus the 4 from the sold vine.
        assertEquals(14, savedGold);

        GameHarness.press(KEY3); // equipment tab: copper bow into the bow slot
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(12, BattleScene.equipment[1].itemId);
        GameHarness.press(GameHarness.RIGHT); // skills tab: learn the first skill
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, scene.slots[0].level);
        GameHarness.press(GameHarness.SOFT2);

        // Harmless mistake: asked to save, the player backs out; nothing is written.
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(null, store("record"));
        GameHarness.press(GameHarness.FIRE); // the question again
        GameHarness.press(GameHarness.FIRE); // yes: save
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameScreen.overlay.state);

        int[] record = store("record");
        // Same length as the game's playerData array.
        assertEquals(50, record.length);
        assertEquals(2, record[4]); // level
        assertEquals(1, record[5]);
        assertEquals(14, record[9]); // gold
        assertEquals(3, record[10]); // attribute points
        assertEquals(0, record[11]); // skill points, spent
        assertEquals(1, record[22]); // opening story seen
        int[] kinds = store("loadThingKind");
        int[] counts = store("loadThingNum");
        assertEquals(28, kinds.length);
        // Bag entries are written in bag order, id into loadThingKind and count into loadThingNum
        // at the same index.
        for (int i = 0; i < BattleScene.bagItems.length; i++) {
            assertEquals(BattleScene.bagItems[i].itemId, kinds[i]);
            assertEquals(BattleScene.bagItems[i].count, counts[i]);
        }
        // The slot after the last bag entry holds -1, marking where the bag ends in the 28-slot
        // array.
        assertEquals(-1, kinds[BattleScene.bagItems.length]);
        assertEquals(32, store("loadGameHallThingKind")[0]);
        assertEquals(2, store("loadGameHallThingNum")[0]);
        int[] worn = store("loadWeaponOnKind");
        // One item id per equipment slot; slot 1 now holds the copper bow (12) put on above.
        assertEquals(1, worn[0]);
        assertEquals(12, worn[1]);
        assertEquals(21, worn[2]);
        assertEquals(5, store("loadWeaponOnNum").length);
        assertEquals(1, store("loadSkill")[0]);
        assertEquals(0, store("loadSkill")[1]);
        int[] map = store("loadMap");
        assertEquals(12, map[0]);
        assertEquals(11, map[1]);
        assertEquals(100, map[2]);
        assertEquals("one vine sold", 1, store("loadSellCanBuyNum")[20]);
    }

    @Test
    public void b_giveUpReloadsLastSave() throws Exception {
        BattleScene scene = GameScreen.scene;
        // Everything changed here after the save (gold 1, level 3, five more of item 32 in
        // storage) must be gone after giving up.
        scene.gold = 1;
        scene.addExp(scene.expToNext); // level 3
        StoryScene.addItemAmount((byte) 32, (byte) 5, false);
        // Kept so the reload can be shown to build a new hall object, not reuse this one.
        StoryScene oldHall = GameScreen.dialog;

        GameHarness.press(GameHarness.SOFT1);
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE); // "Give up the save?"
        GameHarness.press(GameHarness.SOFT2); // harmless mistake: backed out
        assertEquals(1, scene.gold);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE); // yes
        GameHarness.waitFor("hall rebuilt", new GameHarness.Condition() {
            public boolean holds() {
                // reloadPending cleared means the reload from the save has finished.
                return GameScreen.dialog != null && !GameScreen.reloadPending;
            }
        });
        assertNotSame(oldHall, GameScreen.dialog);
        GameHarness.frames(2);
        assertEquals(7, GameScreen.screenId);
        assertEquals(0, GameScreen.overlay.state);
        assertEquals(savedGold, GameScreen.scene.gold);
        assertEquals(2, GameScreen.scene.level);
        assertEquals(3, GameScreen.scene.pendingPoints);
        // Storage is back to the saved 2, not 7 with the five added after the save.
        assertEquals(2, storage(32));
        assertEquals(11, MonsterGroup.units[1].state);
    }

    @Test
    public void c_continueRestoresSave() throws Exception {
        GameHarness.press(GameHarness.SOFT1);
        // UP from the first row wraps round to the last row, which exits to the title.
        GameHarness.press(GameHarness.UP); // exit to the title
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(4);
        GameHarness.press(GameHarness.DOWN); // Continue
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7);
        GameHarness.waitFor("hall", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && GameScreen.scene != null && !GameScreen.reloadPending;
            }
        });
        GameHarness.frames(2);
        assertEquals("opening story skipped", 1, StoryScene.sceneId);
        BattleScene scene = GameScreen.scene;
        assertEquals(2, scene.level);
        assertEquals(savedGold, scene.gold);
        assertEquals(3, scene.pendingPoints);
        assertEquals(0, scene.skillPoints);
        assertEquals(15, scene.maxHp);
        assertEquals(1, scene.slots[0].level);
        assertEquals(0, scene.slots[1].level);
        // 31 kept its 3; 43 had 4 with one sold, leaving 3.
        assertEquals(3, GameHarness.bagCount(31));
        assertEquals(3, GameHarness.bagCount(43));
        // Equipping the copper bow (12) moved the worn bow (11) into the bag, and the save kept
        // that.
        assertEquals("old bow back in the bag", 1, GameHarness.bagCount(11));
        assertEquals(0, GameHarness.bagCount(12));
        assertEquals(3, BattleScene.bagItems.length);
        assertEquals(1, BattleScene.equipment[0].itemId);
        assertEquals(12, BattleScene.equipment[1].itemId);
        assertEquals(21, BattleScene.equipment[2].itemId);
        assertEquals(3, BattleScene.equipmentLevel(1));
        assertEquals(2, storage(32));
        assertEquals(1, StoryScene.inventory.length);
        assertEquals(11, MonsterGroup.units[1].state);
        assertEquals(100, MonsterGroup.units[2].state);
        assertEquals(1, scene.skillLevels[20][1]);
        assertTrue(scene.skillTable[9][1] == 0); // a vine alone unlocks nothing
    }
}
