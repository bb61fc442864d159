import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game hall (screen 7): opening story, walking, storage, shop, goddess, guidepost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HallTest {
    /**
     * Tests run in name order, a_ to h_. Each starts where the previous one left the scene, the
     * bag, the gold and the player's position.
     */
    private static GameScreen screen;

    @BeforeClass
    public static void newGame() {
        screen = GameHarness.start();
        GameHarness.waitScreen(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(3);
        GameHarness.frames(5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(4);
        GameHarness.frames(5);
        GameHarness.press(GameHarness.FIRE); // row 0: new game
        GameHarness.waitScreen(7);
        GameHarness.waitFor("the hall", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && GameScreen.scene != null && GameScreen.world != null;
            }
        });
        GameHarness.frames(3);
    }

    @Test
    public void a_openingStory() {
        StoryScene story = GameScreen.dialog;
        assertEquals(101, StoryScene.sceneId);
        assertEquals(1, story.dialogState);
        // Flag 22 is 0 until the opening story ends. It reads 1 after the last FIRE below.
        assertEquals(0, GameScreen.playerData[22]);
        GameHarness.press(GameHarness.FIRE); // ignored while the text scrolls
        assertEquals(1, story.dialogState);
        assertEquals(0, story.dialogIndex);
        // The text scrolls for 400 ticks (20 s); skip most of it.
        story.tick = 390;
        GameHarness.waitFor("the dialog", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog.dialogState == 2;
            }
        });
        int lines = story.dialogLines.length;
        // dialogIndex starts at 0 and each FIRE adds one, so lines - 1 presses reach the last
        // line. One more FIRE ends the dialog (state 3) back to scene 1.
        for (int i = 1; i < lines; i++) {
            GameHarness.press(GameHarness.FIRE);
            assertEquals(i, story.dialogIndex);
            assertEquals(2, story.dialogState);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, story.dialogState);
        assertEquals(1, StoryScene.sceneId);
        assertEquals(1, GameScreen.playerData[22]);
    }

    @Test
    public void b_walkToStorage() {
        assertEquals(1, StoryScene.sceneId);
        int x = BattleScene.playerX;
        // 300 ms holds. Only the direction of the move is checked, not its length.
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue("LEFT moves the player left", BattleScene.playerX < x);
        x = BattleScene.playerX;
        GameHarness.hold(GameHarness.RIGHT, 300);
        assertTrue("RIGHT moves the player right", BattleScene.playerX > x);
        // hitResult 5 is the storage NPC, at x 84 in NPC_X.
        walkTo(5);
        assertEquals(5, GameScreen.dialog.hitResult);
        openMenu();
        assertEquals(5, StoryScene.sceneId);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, StoryScene.sceneId);
    }

    @Test
    public void c_storage() {
        StoryScene story = GameScreen.dialog;
        // An empty storage: withdrawing lists nothing and FIRE opens no number popup.
        walkTo(5);
        openMenu();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(22, StoryScene.sceneId);
        // An empty list is null, not a zero-length array, as assertNames also expects.
        assertNull(story.shop.listItems);
        GameHarness.press(GameHarness.FIRE);
        assertNull(story.shop.popupItems);
        GameHarness.press(GameHarness.RIGHT);
        leaveShop(5);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, StoryScene.sceneId);

        // Items of every category, as the level pick-ups add them (picking them up in the tower
        // would take far too long here).
        pickUp(2, 2);
        pickUp(12, 1);
        pickUp(22, 1);
        pickUp(31, 3);
        pickUp(32, 1);
        pickUp(41, 5);
        pickUp(42, 1);
        pickUp(43, 1);
        assertEquals(8, BattleScene.bagItems.length);

        openMenu();
        GameHarness.press(GameHarness.FIRE); // deposit
        assertEquals(21, StoryScene.sceneId);
        ShopScreen shop = story.shop;
        assertEquals(8, shop.listItems.length);
        // tab 0 (all), row 3: the red potion
        GameHarness.press(GameHarness.DOWN, 3);
        // Two of the three red potions: one stays in the bag and two go to storage.
        trade(2);
        assertEquals(1, count(BattleScene.potionItems, 31));
        assertEquals(2, count(StoryScene.hallPotionItems, 31));
        // tab 2 lists the armour and rings of the bag
        GameHarness.press(GameHarness.RIGHT, 2);
        assertNames(BattleScene.armourItems, shop.listItems);
        trade(1);
        assertNull(BattleScene.armourItems);
        assertEquals(1, count(StoryScene.hallArmourItems, 22));
        // tab 3 potions, tab 4 materials
        GameHarness.press(GameHarness.RIGHT);
        assertNames(BattleScene.potionItems, shop.listItems);
        GameHarness.press(GameHarness.RIGHT);
        assertNames(BattleScene.materialItems, shop.listItems);
        trade(6); // only 5 held: the count stops at 5
        assertEquals(0, count(BattleScene.materialItems, 41));
        assertEquals(5, count(StoryScene.hallMaterialItems, 41));
        leaveShop(5);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // withdraw
        assertEquals(22, StoryScene.sceneId);
        shop = story.shop;
        // Storage now has three entries (potion 31, armour 22, material 41), so two DOWNs from the
        // top reach 41.
        assertEquals(3, shop.listItems.length);
        GameHarness.press(GameHarness.DOWN, 2); // 41
        trade(3);
        assertEquals(3, count(BattleScene.materialItems, 41));
        assertEquals(2, count(StoryScene.hallMaterialItems, 41));
        // Withdrawing 3 of 5 leaves 2 in storage, which with the bag's 3 makes 5.
        assertEquals("2/5", shop.listItems[2].lines[2]); // storage / storage + bag
        GameHarness.press(GameHarness.RIGHT);
        assertNames(StoryScene.hallWeaponItems, shop.listItems);
        GameHarness.press(GameHarness.RIGHT);
        assertNames(StoryScene.hallArmourItems, shop.listItems);
        trade(1);
        assertEquals(0, count(StoryScene.hallArmourItems, 22));
        assertEquals(1, count(BattleScene.armourItems, 22));
        leaveShop(5);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, StoryScene.sceneId);
    }

    @Test
    public void d_shopSell() {
        // a boss-1 reward, as the pick-up adds it
        pickUp(46, 3);
        walkTo(8);
        openMenu();
        assertEquals(8, StoryScene.sceneId);
        GameHarness.press(GameHarness.FIRE); // sell
        assertEquals(51, StoryScene.sceneId);
        ShopScreen shop = GameScreen.dialog.shop;
        assertNames(BattleScene.bagItems, shop.listItems);
        // A new game starts with 10 gold.
        assertEquals(10, GameScreen.scene.gold);
        GameHarness.press(GameHarness.LEFT); // tab 0 wraps to tab 4: materials
        assertNames(BattleScene.materialItems, shop.listItems);
        sellAll(41, 3);
        // 41 sells for 1 each: 10 + 3 × 1 = 13.
        assertEquals(13, GameScreen.scene.gold); // half of 2, three times
        sellAll(42, 1);
        sellAll(46, 3);
        // 42 brings 2 and the three 46s bring 45 (15 each), making 60, the "60 z" the label shows.
        assertEquals(13 + 2 + 45, GameScreen.scene.gold);
        assertEquals(0, count(BattleScene.materialItems, 46));
        assertEquals("60 z", shop.goldLabel.lines[1]);
        // the amount is drawn right-aligned to end near x 205, black on white, in the gold panel
        GameHarness.frames(2);
        assertTrue("gold amount shown", goldShown());
        // unlocks: 41 -> 32, 42 -> 2, 46 -> 12 and 22; 3 needs 43 and 47 too
        assertTrue(unlocked(32));
        assertTrue(unlocked(2));
        assertTrue(unlocked(12));
        assertTrue(unlocked(22));
        assertFalse(unlocked(3));
        // Three LEFTs from tab 4 land on tab 1.
        GameHarness.press(GameHarness.LEFT, 3); // tab 1: weapons
        assertNames(BattleScene.weaponItems, shop.listItems);
        GameHarness.press(GameHarness.RIGHT); // tab 2: armour and rings
        assertNames(BattleScene.armourItems, shop.listItems);
        GameHarness.press(GameHarness.RIGHT); // tab 3: potions
        assertNames(BattleScene.potionItems, shop.listItems);
        leaveShop(8);
    }

    @Test
    public void e_shopBuy() {
        assertEquals(8, StoryScene.sceneId);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // buy
        assertEquals(52, StoryScene.sceneId);
        ShopScreen shop = GameScreen.dialog.shop;
        assertNames(StoryScene.shopItems, shop.listItems);
        // UP on the top row wraps to the last row and scrolls to the end; DOWN wraps back.
        GameHarness.press(GameHarness.UP);
        // Scrolled to the end, visibleEnd equals the row count.
        assertEquals(shop.listItems.length, shop.visibleEnd);
        assertTrue(shop.scrollOffset > 0);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, shop.scrollOffset);
        // row 2, the iron sword, is still locked: FIRE opens nothing
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertNull(shop.popupItems);
        GameHarness.press(GameHarness.RIGHT);
        assertNames(StoryScene.shopWeaponItems, shop.listItems);
        GameHarness.press(GameHarness.RIGHT);
        assertNames(StoryScene.shopArmourItems, shop.listItems);
        int gold = GameScreen.scene.gold;
        // 2 × 20 = 40 gold, leaving 20 of the 60.
        trade(2); // two plain armours at 20
        assertEquals(gold - 40, GameScreen.scene.gold);
        assertEquals(2, count(BattleScene.armourItems, 21));
        // 20 gold left: a red potion costs 50, the number stays at 0 and nothing is bought
        GameHarness.press(GameHarness.RIGHT);
        assertNames(StoryScene.shopPotionItems, shop.listItems);
        int potions = count(BattleScene.potionItems, 31);
        // Even one potion costs more than the 20 held, so three RIGHTs leave the number at 0. FIRE
        // closes the popup with nothing bought.
        trade(3);
        assertEquals(gold - 40, GameScreen.scene.gold);
        assertEquals(potions, count(BattleScene.potionItems, 31));
        leaveShop(8);
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, StoryScene.sceneId);
    }

    @Test
    public void f_goddessStatue() {
        walkTo(6);
        // The hall has nothing that hurts; lower the HP as a fight would have.
        GameScreen.scene.hp = 1;
        GameScreen.scene.mp = 1;
        openMenu();
        assertEquals(6, StoryScene.sceneId);
        GameHarness.press(GameHarness.DOWN);
        // Row 1 heals fully and goes straight back to scene 1, without the menu.
        GameHarness.press(GameHarness.FIRE); // full heal
        assertEquals(1, StoryScene.sceneId);
        assertEquals(GameScreen.scene.maxHp, GameScreen.scene.hp);
        assertEquals(GameScreen.scene.maxMp, GameScreen.scene.mp);

        openMenu();
        // Row 0 opens the teleport overlay, kind 1.
        GameHarness.press(GameHarness.FIRE); // teleport
        assertEquals(31, StoryScene.sceneId);
        assertEquals(1, GameScreen.overlay.kind);
        assertTrue("teleport menu open", GameScreen.overlay.state != 0);
        GameHarness.press(GameHarness.SOFT2); // back to the statue's menu
        assertEquals(0, GameScreen.overlay.state);
        assertEquals(6, StoryScene.sceneId);
        // After the overlay closes, the plates must settle before SOFT2 acts on the statue's menu.
        waitMenu();
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, StoryScene.sceneId);
        assertEquals(7, GameScreen.screenId);
    }

    @Test
    public void g_guidepost() {
        walkTo(9);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, StoryScene.sceneId);
        // SOFT2 cancels the guidepost, and five frames later the screen is still the hall.
        GameHarness.press(GameHarness.SOFT2); // cancel: stay in the hall
        assertEquals(1, StoryScene.sceneId);
        GameHarness.frames(5);
        assertEquals(7, GameScreen.screenId);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, StoryScene.sceneId);
        GameHarness.press(GameHarness.FIRE); // confirm: level 1
        GameHarness.waitScreen(8);
        assertEquals(1, GameScreen.level);
        GameHarness.frames(5);
        // Walking back out of level 1 returns to the hall, where the story is not shown again.
        screen.keyPressed(GameHarness.LEFT);
        try {
            GameHarness.waitScreen(7);
        } finally {
            screen.keyReleased(GameHarness.LEFT);
        }
        GameHarness.waitFor("the hall", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.dialog != null;
            }
        });
        GameHarness.frames(3);
        // dialogState 0 on returning: the story flag keeps the opening from playing again.
        assertEquals(0, GameScreen.dialog.dialogState);
        assertEquals(1, StoryScene.sceneId);
    }

    /** Rules under the trades: the 99 stack cap charges only for what fits; storage counts add up. */
    @Test
    public void h_stackCapAndStorageCounts() {
        BattleScene scene = GameScreen.scene;
        pickUp(44, 98);
        scene.gold = 100;
        // 100 gold at 10 each: 98 + 1 reaches the 99 cap, so 10 is charged and 90 remains.
        scene.addItem((byte) 44, (byte) 5, true); // a wolf heart costs 10; only one fits
        assertEquals(99, count(BattleScene.materialItems, 44));
        assertEquals(90, scene.gold);

        // false adds to the stored count, and true replaces it, as a save restore does.
        StoryScene.addItemAmount((byte) 45, (byte) 3, false);
        StoryScene.addItemAmount((byte) 45, (byte) 4, false);
        assertEquals(7, count(StoryScene.hallMaterialItems, 45));
        // The same deposit also shows in StoryScene.inventory.
        assertEquals(7, count(StoryScene.inventory, 45));
        // the restore from a save replaces the count
        StoryScene.addItemAmount((byte) 45, (byte) 2, true);
        assertEquals(2, count(StoryScene.hallMaterialItems, 45));
    }

    // ---- helpers ----

    private static final int[] NPC_X = {0, 0, 0, 0, 0, 84, 235, 0, 427, 590};

    /** Walks until the name plate of the NPC (hall tile animType) shows. */
    private static void walkTo(final int npc) {
        // The direction is chosen once. The key stays down until that NPC's plate shows, or
        // waitFor fails after 20 s.
        int key = NPC_X[npc] < BattleScene.playerX ? GameHarness.LEFT : GameHarness.RIGHT;
        screen.keyPressed(key);
        try {
            GameHarness.waitFor("NPC " + npc, new GameHarness.Condition() {
                public boolean holds() {
                    return GameScreen.dialog.hitResult == npc;
                }
            });
        } finally {
            screen.keyReleased(key);
        }
        GameHarness.frames(3);
        assertEquals(npc, GameScreen.dialog.hitResult);
    }

    /** Whether the right part of the shop's gold panel (x 150-215, y 193-211) holds dark pixels. */
    private static boolean goldShown() {
        final int[] pixels = GameHarness.screenPixels();
        for (int y = 193; y <= 211; y++) {
            for (int x = 150; x <= 215; x++) {
                // Only pure black counts. The mask drops the alpha byte.
                if ((pixels[y * 240 + x] & 0xffffff) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** FIRE at an NPC, then waits for the option plates to settle. */
    private static void openMenu() {
        GameHarness.press(GameHarness.FIRE);
        waitMenu();
    }

    /** SOFT2 in a trade screen, back to its menu (scene), waiting for the plates to settle. */
    private static void leaveShop(int scene) {
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.frames(2);
        assertEquals(scene, StoryScene.sceneId);
        waitMenu();
    }

    private static void waitMenu() {
        GameHarness.waitFor("menu plates", new GameHarness.Condition() {
            public boolean holds() {
                StoryScene s = GameScreen.dialog;
                // tiles is null until the menu opens. The plates count as settled once the first
                // reaches y 116.
                return s.tiles != null && s.tiles[0].posY >= 116;
            }
        });
    }

    /** FIRE on the current row, RIGHT n times in the number popup, FIRE. */
    private static void trade(int n) {
        ShopScreen shop = GameScreen.dialog.shop;
        GameHarness.press(GameHarness.FIRE);
        assertNotNull("number popup", shop.popupItems);
        // Each RIGHT adds one to the popup's number, which stops at what the trade allows (5 held,
        // or 0 affordable).
        GameHarness.press(GameHarness.RIGHT, n);
        GameHarness.press(GameHarness.FIRE);
        assertNull(shop.popupItems);
    }

    /** Sells the whole stack of a material (tab 4), the cursor being at the top. */
    private static void sellAll(int id, int n) {
        int row = -1;
        // The last row with the id is taken. If the id is absent, row stays -1 and the lookup
        // below throws.
        for (int i = 0; i < BattleScene.materialItems.length; i++) {
            if (BattleScene.materialItems[i].itemId == id) {
                row = i;
            }
        }
        assertEquals(n, BattleScene.materialItems[row].count);
        // Assumes the cursor is on row 0, so row DOWNs land on the stack.
        GameHarness.press(GameHarness.DOWN, row);
        trade(n);
    }

    private static boolean unlocked(int id) {
        int[][] t = GameScreen.scene.skillTable;
        for (int i = 0; i < t.length; i++) {
            if (t[i][0] == id) {
                // Column 0 is the item id and column 1 is non-zero once unlocked. An id with no
                // row fails rather than reading as locked.
                return t[i][1] != 0;
            }
        }
        throw new AssertionError("no lock for " + id);
    }

    private static void pickUp(int id, int n) {
        // false adds free, as a pick-up does. h_stackCapAndStorageCounts shows true charging gold.
        GameScreen.scene.addItem((byte) id, (byte) n, false);
    }

    /**
     * Adds every entry with the id. A null list counts 0.
     */
    private static int count(ItemData[] list, int id) {
        int c = 0;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].itemId == id) {
                    c += list[i].count;
                }
            }
        }
        return c;
    }

    /** The rows shown are the items of the list, in order; an empty list shows no rows. */
    private static void assertNames(ItemData[] list, MessageBox[] rows) {
        // An empty list must show no rows at all (null), not a zero-length array.
        if (list == null || list.length == 0) {
            assertNull(rows);
            return;
        }
        assertNotNull(rows);
        assertEquals(list.length, rows.length);
        for (int i = 0; i < list.length; i++) {
            assertEquals(list[i].name, rows[i].lines[0]);
        }
    }
}
