/*
 * Runs the hub, shop and story screens around a shared world and battle scene. The constructor
 * builds the Stage, the overlay sprites and the default shop stock, and restores hall item counts
 * from GameScreen's saved arrays. It then picks the epilogue, the opening intro or no dialog from
 * previousLevel and playerData[22]. Each update advances tick and either checks the player against
 * hit zones (scene ids below 21) or hands control to the shop. paint draws the ending, the shop,
 * or the world with sprites and dialog, then the battle canvas. The item lists are static, so
 * inventory and shopItems are shared by every instance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 负责剧情动画与选项
 */
public final class StoryScene {
	// 通用变量
	int tick = 0;
	/**
	 * Cleared to 0 by setScene on every scene change.
	 */
	byte subState = 0;
	/**
	 * Set to 1 by scenes 5, 6 and 8 when the sliding tile icons are built.
	 */
	byte animState = 0;
	/**
	 * 1 means no hit zone overlaps; any other value is the animType of the overlapping tile, which
	 * is at least 5, so the select row hitResult - 4 starts at 1 for animType 5.
	 */
	byte hitResult;
	/**
	 * Static, so every instance and the static item methods see one value: 1 is the hub, 21, 22,
	 * 51 and 52 are shop modes, 101 and 102 are story scenes and 103 is the ending.
	 */
	static byte sceneId;

	// 精灵层级
	private Projectile frameSprite;
	/**
	 * Shows one of 19 equal rows cut from GameMenu.images[1], centred inside the frame sprite.
	 */
	private Projectile selectSprite;
	/**
	 * Placed over the player using BattleScene's first frame size, and shown only while a hit zone
	 * is active.
	 */
	private Projectile faceSprite;
	/**
	 * Left and right halves of GameMenu.images[3], pinned to the bottom corners; hidden until
	 * scenes 5, 6, 8 or 9 enable them.
	 */
	Projectile bottomLeftSprite;
	Projectile bottomRightSprite;
	/**
	 * Six icons that update slides down into place; non-null only after scenes 5, 6 or 8 and
	 * cleared by scene 1.
	 */
	Projectile[] tiles;

	// 界面状态集合
	ShopScreen shop;

	// Message Box
	MessageBox[] bubbles;
	
	// List
	static ItemData[] inventory;
	/**
	 * The hall lists are split by item id range and merged into inventory; the shop lists are
	 * filled once and merged into shopItems.
	 */
	static ItemData[] hallWeaponItems, hallArmourItems, hallPotionItems, hallMaterialItems, shopItems, shopWeaponItems, shopArmourItems, shopPotionItems;

	/**
	 * sideImage is loaded only by the intro branch; portraitImage and dialogFrame are loaded by
	 * both story branches.
	 */
	private javax.microedition.lcdui.Image sideImage, portraitImage, dialogFrame;
	/**
	 * Loaded only for the epilogue, two animation frames per array.
	 */
	private javax.microedition.lcdui.Image[] bossFramesA, bossFramesB, bossFramesC, bossFramesD;

	// 根据 Tile 创建图标
	private static Projectile createLayoutSprite(int layout) {
		// Each layout centres an icon inside the images[0] frame that sits at (45, 52). For
		// example, with images[0] 150 wide and images[2] 100 wide, x = 45 + 25 = 70. The first
		// init argument matches the GameMenu.images index whose size is used. A layout outside
		// 0..11 returns an uninitialised Projectile.
		Projectile obj = new Projectile();

		// Layouts 0 and 2 take rows 0 and 1 of images[2] split in half vertically. Layouts 1, 3
		// and 6 to 11 take one of the eight rows of images[5].
		switch (layout) {
		case 0:
			obj.init((byte) 2, (byte) 0, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[2].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[2].getHeight() / 2) / 2),
					(short) GameMenu.images[2].getWidth(), (short) (GameMenu.images[2].getHeight() / 2));
			break;
		case 1:
			obj.init((byte) 5, (byte) 1, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		case 2:
			obj.init((byte) 2, (byte) 1, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[2].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[2].getHeight() / 2) / 2),
					(short) GameMenu.images[2].getWidth(), (short) (GameMenu.images[2].getHeight() / 2));
			break;
		case 3:
			obj.init((byte) 5, (byte) 0, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		case 4:
			// Layout 4 sits at fixed x 42 and is vertically centred against half the height of
			// images[2], using the left half of images[6].
			obj.init((byte) 6, (byte) 0, (byte) 1, (short) 42,
					(short) (52 + (GameMenu.images[2].getHeight() / 2 - GameMenu.images[6].getHeight()) / 2),
					(short) (GameMenu.images[6].getWidth() / 2), (short) GameMenu.images[6].getHeight());
			break;
		case 5:
			// Layout 5 uses the right half of images[6], placed 10 pixels inside the frame's right
			// edge.
			obj.init((byte) 6, (byte) 1, (byte) 1, (short) (45 + GameMenu.images[0].getWidth() - 10),
					(short) (52 + (GameMenu.images[2].getHeight() / 2 - GameMenu.images[6].getHeight()) / 2),
					(short) (GameMenu.images[6].getWidth() / 2), (short) GameMenu.images[6].getHeight());
			break;
		case 6:
			obj.init((byte) 5, (byte) 2, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		case 7:
			obj.init((byte) 5, (byte) 3, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		case 8:
			obj.init((byte) 5, (byte) 4, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		case 9:
			obj.init((byte) 5, (byte) 5, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		case 10:
			obj.init((byte) 5, (byte) 6, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		case 11:
			obj.init((byte) 5, (byte) 7, (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[5].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[5].getHeight() / 8) / 2),
					(short) GameMenu.images[5].getWidth(), (short) (GameMenu.images[5].getHeight() / 8));
			break;
		}

		return obj;
	} // End of createLayoutSprite

	/**
	 * Resets subState and drops shop, then sets up sprites for scene id. Every path ends with
	 * faceSprite disabled, including scene 1, where it was just enabled and positioned.
	 */
	public final void setScene(byte id) {
		// Written before any case runs so that combineItemLists, reached through combineShopItems'
		// callers, sees the new id.
		sceneId = id;
		// Dropping the shop first makes update and paint fall back to the hub path unless a shop
		// case below creates a new one.
		this.shop = null;
		subState = 0;

		byte scene = id;

		switch (scene) {
		case 1: {
			// Clearing tiles stops update from sliding icons and stops paint from drawing them.
			tiles = null;

			// 关闭默认角色
			this.bottomLeftSprite.enabled = false;
			this.bottomRightSprite.enabled = false;

			this.faceSprite.enabled = true;
			// Uses the same formula as update so the face stays centred over the player at the
			// current scroll.
			this.faceSprite.posX = (short) (BattleScene.playerX + Stage.scrollX + (BattleScene.frameWidths[0] - GameMenu.images[4].getWidth()) / 2);

			break;
		}
		case 5: {
			animState = 1;

			this.bottomLeftSprite.enabled = true;
			this.bottomRightSprite.enabled = true;

			// Scene 5 uses layouts 0 to 5 in order.
			tiles = new Projectile[6];

			for (int i = 0; i < tiles.length; i++) {
				// The fresh Projectile is replaced at once by the one createLayoutSprite returns.
				tiles[i] = new Projectile();
				tiles[i] = createLayoutSprite(i);
			}

			break;
		}
		case 21:
		case 22: {
			// The scene id becomes the shop's starting mode; once shop.mode falls below 21, update
			// calls setScene with that mode.
			shop = new ShopScreen(GameMenu.images, scene);
			break;
		}
		case 51:
		case 52: {
			// Shop scenes 51 and 52 need shopItems rebuilt before ShopScreen reads it.
			StoryScene.combineShopItems();

			shop = new ShopScreen(GameMenu.images, scene);
			break;
		}
		case 31: {
			// The overlay is switched to screen 1 only when it is in state 0, so an overlay
			// already in use is left alone.
			if (GameScreen.overlay.state == 0)
				GameScreen.overlay.setScreen((byte) 1);

			break;
		}
		case 32: {
			// Refills HP and MP to their maxima and plays the level-up effects, then recurses into
			// scene 1. That call resets the scene state again before this call disables
			// faceSprite.
			GameScreen.scene.addHp(GameScreen.scene.maxHp);
			GameScreen.scene.addMp(GameScreen.scene.maxMp);

			GameScreen.scene.spawnLevelUpEffects();

			setScene((byte) 1);
			break;
		}
		case 6: {
			animState = 1;

			bottomLeftSprite.enabled = true;
			bottomRightSprite.enabled = true;

			tiles = new Projectile[6];

			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = new Projectile();

				// Swaps layouts 6 and 7 into slots 1 and 3, giving the order 0, 6, 2, 7, 4, 5.
				int step = i == 1 ? 6 : i == 3 ? 7 : i;
				tiles[i] = createLayoutSprite(step);
			}

			break;
		}
		case 8: {
			animState = 1;

			bottomLeftSprite.enabled = true;
			bottomRightSprite.enabled = true;

			tiles = new Projectile[6];

			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = new Projectile();

				// Same pattern with layouts 10 and 11, giving the order 0, 10, 2, 11, 4, 5.
				int step = i == 1 ? 10 : i == 3 ? 11 : i;
				tiles[i] = createLayoutSprite(step);
			}

			break;
		}
		case 9: {
			String str = "Are you sure want to enter the game?";

			// With two existing boxes, bubbleCount is 3: slots 0 and 1 are copied and slot 2 gets
			// the new box.
			int bubbleCount = this.bubbles == null ? 1 : this.bubbles.length + 1;
			MessageBox[] newMBox = new MessageBox[bubbleCount];

			for (int i = 0; i < newMBox.length - 1; i++) {
				newMBox[i] = new MessageBox();

				// A null old slot keeps the fresh placeholder, so paint never meets a null box
				// here.
				if (this.bubbles[i] != null)
					newMBox[i] = this.bubbles[i];
			}

			newMBox[newMBox.length - 1] = new MessageBox();

			// 设置新对话框的位置、颜色和文字
			MessageBox box = newMBox[newMBox.length - 1];
			box.imageIndex = (byte) 7;
			box.x = 60;
			box.y = 90;
			box.auxX = 70;
			box.auxY = 100;
			box.color = 0xFFFFFF;
			box.textColor = 0x000000;
			box.style = (byte) 3;
			box.width = 120;

			if (str != null) {
				// Wraps to 105 pixels, 15 less than the box width. The height is one font line per
				// wrapped line plus 20, so three lines at font height 12 give 56.
				box.lines = TextWrapper.wrapText(str, 120 - 15);
				box.height = GameMenu.font.getHeight() * box.lines.length + 20;
			} else {
				box.height = 20;
			}

			this.bubbles = null;
			// The merged array is copied into a new bubbles array of the same length.
			this.bubbles = new MessageBox[bubbleCount];

			for (int i = 0; i < this.bubbles.length; i++) {
				this.bubbles[i] = new MessageBox();
				this.bubbles[i] = newMBox[i];
			}

			bottomLeftSprite.enabled = true;
			bottomRightSprite.enabled = true;

			break;
		}
		case 61: {
			// Sets GameScreen's level to 1 and previousLevel to 0; no sprites are changed for this
			// scene.
			GameScreen.level = 1;
			GameScreen.previousLevel = 0;

			break;
		}
		}

		// Runs after every case.
		faceSprite.enabled = false;
	} // End of setScene

	/**
	 * Returns 1 unless the target rectangle (targetX, targetY, hitRangeX, hitRangeY) overlaps the
	 * sprite's draw rectangle, in which case it returns the sprite's animType.
	 */
	private static byte checkHitZone(AnimatedSprite sprite) {
		byte res = 1;
		int cX = BattleScene.targetX, cY = BattleScene.targetY;
		int cW = BattleScene.hitRangeX, cH = BattleScene.hitRangeY;

		// Edges that only touch count as no overlap. For example, a target at x 100 with width 20
		// against a sprite at drawX 120 gives 100 + 20 <= 120, so the result is 1.
		if (cX + cW <= sprite.drawX || cX >= (sprite.drawX + sprite.drawW) || cY + cH <= sprite.drawY || cY >= (sprite.drawY + sprite.drawH))
			res = 1;
		else
			res = sprite.animType;

		return res;
	} // End of checkHitZone

	// returns a copy of the list with one new item appended
	private static ItemData[] appendItem(ItemData[] list, byte itemId, byte amount) {
		// With a null list the length is 1, so the copy loop never runs and list is never indexed.
		int length = 1;

		if (list != null)
			length = list.length + 1;

		ItemData[] newList = new ItemData[length];

		for (int i = 0; i < newList.length - 1; i++) {
			newList[i] = new ItemData();

			// A null slot in the source becomes an empty ItemData rather than staying null.
			if (list[i] != null)
				newList[i] = list[i];
		}

		newList[newList.length - 1] = new ItemData();
		// setItem receives amount as the second argument, and addItemAmount passes its amount
		// there, so it becomes the starting count.
		newList[newList.length - 1].setItem(itemId, amount);

		// Copies the grown array once more into the array that is returned.
		ItemData[] returnItem = new ItemData[newList.length];

		for (int i = 0; i < returnItem.length; i++) {
			returnItem[i] = new ItemData();

			returnItem[i] = newList[i];
		}

		return returnItem;
	} // End of appendItem

	/**
	 * Finds the hall list for the id, adds amount to each entry with that id, or appends a new
	 * entry if none matches. inventory is rebuilt afterwards. With isReset the count is zeroed
	 * first, so the entry ends at exactly amount. For example, id 25 with amount 3 and isReset
	 * goes to armour and leaves that entry at 3.
	 */
	public static void addItemAmount(byte itemId, byte amount, boolean isReset) {
		boolean isExisted = false;
		byte type;

		// The id alone picks the list: below 21 is weapons, 21 to 30 armour, 31 to 40 potions, 41
		// and up materials.
		if (itemId < 21)
			type = 1;
		else if (itemId < 31)
			type = 2;
		else if (itemId < 41)
			type = 3;
		else
			type = 4;

		switch (type) {
		case 2: {
			if (hallArmourItems != null) {
				for (int i = 0; i < hallArmourItems.length; i++) {
					// The scan does not stop at the first match, so duplicate entries with the
					// same id are each changed.
					if (hallArmourItems[i].itemId == itemId) {
						if (isReset)
							hallArmourItems[i].count = 0;

						hallArmourItems[i].count += amount;
						isExisted = true;
					}
				}
			}

			if (!isExisted) {
				hallArmourItems = appendItem(hallArmourItems, itemId, amount);
			}

			break;
		}
		case 3: {
			if (hallPotionItems != null) {
				for (int i = 0; i < hallPotionItems.length; i++) {
					if (hallPotionItems[i].itemId == itemId) {
						if (isReset)
							hallPotionItems[i].count = 0;

						hallPotionItems[i].count += amount;
						isExisted = true;
					}
				}
			}

			if (!isExisted) {
				hallPotionItems = appendItem(hallPotionItems, itemId, amount);
			}

			break;
		}
		case 4: {
			if (hallMaterialItems != null) {
				for (int i = 0; i < hallMaterialItems.length; i++) {
					if (hallMaterialItems[i].itemId == itemId) {
						if (isReset)
							hallMaterialItems[i].count = 0;

						hallMaterialItems[i].count += amount;
						isExisted = true;
					}
				}
			}

			if (!isExisted) {
				hallMaterialItems = appendItem(hallMaterialItems, itemId, amount);
			}

			break;
		}
		default: {
			if (hallWeaponItems != null) {
				for (int i = 0; i < hallWeaponItems.length; i++) {
					if (hallWeaponItems[i].itemId == itemId) {
						if (isReset)
							hallWeaponItems[i].count = 0;

						hallWeaponItems[i].count += amount;
						isExisted = true;
					}
				}
			}

			if (!isExisted) {
				hallWeaponItems = appendItem(hallWeaponItems, itemId, amount);
			}

			break;
		}
		}

		// Keeps inventory in step with the hall list just changed.
		combineItemLists();
	} // End of addItemAmount

	/**
	 * Rebuilds inventory by concatenation in a fixed order: weapons, armour, potions, then
	 * materials. Null lists add nothing, and if all four are null the result is an empty array, not
	 * null.
	 */
	public static void combineItemLists() {
		inventory = null;

		int length = 0;

		if (hallWeaponItems != null)
			length += hallWeaponItems.length;
		if (hallArmourItems != null)
			length += hallArmourItems.length;
		if (hallPotionItems != null)
			length += hallPotionItems.length;
		// On scene 52 materials are left out of the length as well, so the early return below
		// leaves no empty slots at the end of inventory.
		if (hallMaterialItems != null && StoryScene.sceneId != 52)
			length += hallMaterialItems.length;

		inventory = new ItemData[length];

		int minX = 0, nextX = 0;

		if (hallWeaponItems != null) {
			// Starts at nextX, which is 0 here, so hallWeaponItems always lands at the front of
			// inventory and its indexes match inventory indexes.
			for (int i = nextX; i < hallWeaponItems.length; i++) {
				inventory[i] = hallWeaponItems[i];
			}

			// nextX is the inventory index where the next category starts.
			nextX += hallWeaponItems.length;
		}

		if (hallArmourItems != null) {
			int lastX = nextX + hallArmourItems.length;

			// minX is reset to each block's start so the source index i - minX runs from 0; e.g.
			// with 8 weapons and 7 armour items, the armour fills inventory[8..14].
			for (int i = minX = nextX; i < lastX; i++) {
				inventory[i] = hallArmourItems[i - minX];
			}

			nextX += hallArmourItems.length;
		}

		if (hallPotionItems != null) {
			int lastX = nextX + hallPotionItems.length;

			for (int i = minX = nextX; i < lastX; i++) {
				inventory[i] = hallPotionItems[i - minX];
			}

			nextX += hallPotionItems.length;
		}

		if (hallMaterialItems != null) {
			// scene 52 leaves the materials out
			if (StoryScene.sceneId == 52)
				return;

			int lastX = nextX + hallMaterialItems.length;

			for (int i = minX = nextX; i < lastX; i++) {
				inventory[i] = hallMaterialItems[i - minX];
			}

			nextX += hallMaterialItems.length;
		}
	} // End of combineItemLists

	/**
	 * listType picks the list (1 weapons, 2 armour, 3 potions, 4 materials) and idx is an index
	 * into that list, not into inventory. Other values of listType change nothing but still rebuild
	 * inventory.
	 */
	public static boolean consumeItem(byte listType, byte idx, byte cost) {
		// Subtracts cost from the entry at idx in the chosen list. When the count reaches zero or
		// below, that entry is removed and later entries shift down one. It returns true only when
		// an entry is removed. For example, removing idx 1 from four entries keeps the old entries
		// 0, 2 and 3.
		boolean isUsed = false;
		byte minIdx;

		switch (listType) {
		case 1: {// weapons
			hallWeaponItems[idx].count -= cost;

			if (hallWeaponItems[idx].count <= 0) {
				// Slots before minIdx are copied across unchanged; each later slot takes its
				// right-hand neighbour.
				minIdx = idx;

				ItemData[] newList = new ItemData[hallWeaponItems.length - 1];

				for (int i = 0; i < newList.length; i++) {
					if (i < minIdx)
						newList[i] = hallWeaponItems[i];
					else
						newList[i] = hallWeaponItems[i + 1];
				}

				hallWeaponItems = null;
				// The shortened list is copied into a new array that replaces the category list.
				hallWeaponItems = new ItemData[newList.length];

				for (int i = 0; i < newList.length; i++) {
					hallWeaponItems[i] = newList[i];
				}

				isUsed = true;
			}

			break;
		}
		case 2: {// armour
			hallArmourItems[idx].count -= cost;

			if (hallArmourItems[idx].count <= 0) {
				minIdx = idx;

				ItemData[] newList = new ItemData[hallArmourItems.length - 1];

				for (int i = 0; i < newList.length; i++) {
					if (i < minIdx)
						newList[i] = hallArmourItems[i];
					else
						newList[i] = hallArmourItems[i + 1];
				}

				hallArmourItems = null;
				hallArmourItems = new ItemData[newList.length];

				for (int i = 0; i < newList.length; i++) {
					hallArmourItems[i] = newList[i];
				}

				isUsed = true;
			}

			break;
		}
		case 3: {// potions
			hallPotionItems[idx].count -= cost;

			if (hallPotionItems[idx].count <= 0) {
				minIdx = idx;

				ItemData[] newList = new ItemData[hallPotionItems.length - 1];

				for (int i = 0; i < newList.length; i++) {
					if (i < minIdx)
						newList[i] = hallPotionItems[i];
					else
						newList[i] = hallPotionItems[i + 1];
				}

				hallPotionItems = null;
				hallPotionItems = new ItemData[newList.length];

				for (int i = 0; i < newList.length; i++) {
					hallPotionItems[i] = newList[i];
				}

				isUsed = true;
			}

			break;
		}
		case 4: {// materials
			hallMaterialItems[idx].count -= cost;

			if (hallMaterialItems[idx].count <= 0) {
				minIdx = idx;

				ItemData[] newList = new ItemData[hallMaterialItems.length - 1];

				for (int i = 0; i < newList.length; i++) {
					if (i < minIdx)
						newList[i] = hallMaterialItems[i];
					else
						newList[i] = hallMaterialItems[i + 1];
				}

				hallMaterialItems = null;
				hallMaterialItems = new ItemData[newList.length];

				for (int i = 0; i < newList.length; i++) {
					hallMaterialItems[i] = newList[i];
				}

				isUsed = true;
			}

			break;
		}
		}

		// Rebuilds inventory for every listType, so its indexes shift after a removal.
		combineItemLists();

		return isUsed;
	} // End of consumeItem

	// returns a copy of the list with one new item of amount 99 appended
	private static ItemData[] appendDefaultItem(ItemData[] list, byte itemId, byte nextQuestType) {
		// Works like appendItem, but the new entry always starts at 99; the third parameter is not
		// read.
		int i = 0;
		int length = 1;

		if (list != null)
			length = list.length + 1;

		ItemData[] newList = new ItemData[length];

		for (i = 0; i < newList.length - 1; i++) {
			newList[i] = new ItemData();

			if (list[i] != null)
				newList[i] = list[i];
		}

		// After the copy loop, i equals length - 1, so this fills the last slot.
		newList[i] = new ItemData();
		newList[i].setItem(itemId, (byte) 99);

		ItemData[] returnItem = new ItemData[newList.length];

		for (i = 0; i < returnItem.length; i++) {
			returnItem[i] = new ItemData();

			returnItem[i] = newList[i];
		}

		return returnItem;
	} // End of appendDefaultItem

	/**
	 * Same concatenation as combineItemLists for the three shop lists: weapons, armour, potions.
	 * With the constructor's defaults that is 8 + 7 + 3 = 18 slots.
	 */
	public static void combineShopItems() {
		// Reads only the three static shop lists, so it can be called before any instance exists.
		shopItems = null;

		int length = 0;

		if (shopWeaponItems != null)
			length += shopWeaponItems.length;
		if (shopArmourItems != null)
			length += shopArmourItems.length;
		if (shopPotionItems != null)
			length += shopPotionItems.length;

		shopItems = new ItemData[length];

		int minX = 0, nextX = 0;

		if (shopWeaponItems != null) {
			for (int i = nextX; i < shopWeaponItems.length; i++) {
				shopItems[i] = shopWeaponItems[i];
			}

			nextX += shopWeaponItems.length;
		}

		if (shopArmourItems != null) {
			int lastX = nextX + shopArmourItems.length;

			for (int i = minX = nextX; i < lastX; i++) {
				shopItems[i] = shopArmourItems[i - minX];
			}

			nextX += shopArmourItems.length;
		}

		if (shopPotionItems != null) {
			int lastX = nextX + shopPotionItems.length;

			for (int i = minX = nextX; i < lastX; i++) {
				shopItems[i] = shopPotionItems[i - minX];
			}

			nextX += shopPotionItems.length;
		}
	} // End of combineShopItems

	/**
	 * Each type initialises one overlay sprite. Type 1 is the frame at (45, 52) covering all of
	 * images[0]. Type 2 is the select row. Type 3 is the face over the player. Types 4 and 5 are
	 * the bottom corner halves of images[3], which start hidden.
	 */
	private void setupSprites(byte type) {
		switch (type) {
		case 1: {
			this.frameSprite.init((byte) 0, (byte) 0, (byte) 2, (short) 45, (short) 52,
					(short) GameMenu.images[0].getWidth(), (short) GameMenu.images[0].getHeight());
			break;
		}
		case 2: {
			// The row is hitResult - 4, so animType 5 selects row 1. The row height is one
			// nineteenth of images[1].
			this.selectSprite.init((byte) 1, (byte) (hitResult - 5 + 1), (byte) 2,
					(short) (45 + (GameMenu.images[0].getWidth() - GameMenu.images[1].getWidth()) / 2),
					(short) (52 + (GameMenu.images[0].getHeight() - GameMenu.images[1].getHeight() / 19) / 2),
					(short) GameMenu.images[1].getWidth(), (short) (GameMenu.images[1].getHeight() / 19));
			break;
		}
		case 3: {
			// The y offset is subtracted, not added like x, so the face sits above the player's
			// frame centre.
			this.faceSprite.init((byte) 4, (byte) 0, (byte) 2,
					(short) (BattleScene.playerX + Stage.scrollX + (BattleScene.frameWidths[0] - GameMenu.images[4].getWidth()) / 2),
					(short) (BattleScene.playerY + Stage.scrollY - (BattleScene.frameHeights[0] - GameMenu.images[4].getHeight()) / 2),
					(short) GameMenu.images[4].getWidth(), (short) GameMenu.images[4].getHeight());
			break;
		}
		case 4: {
			this.bottomLeftSprite.init((byte) 3, (byte) 0, (byte) 1, (short) 0,
					(short) (GameScreen.screenHeight - GameMenu.images[3].getHeight()),
					(short) (GameMenu.images[3].getWidth() / 2), (short) GameMenu.images[3].getHeight());
			this.bottomLeftSprite.enabled = false;

			break;
		}
		case 5: {
			this.bottomRightSprite.init((byte) 3, (byte) 1, (byte) 1,
					(short) (GameScreen.screenWidth - GameMenu.images[3].getWidth() / 2),
					(short) (GameScreen.screenHeight - GameMenu.images[3].getHeight()),
					(short) (GameMenu.images[3].getWidth() / 2), (short) GameMenu.images[3].getHeight());
			this.bottomRightSprite.enabled = false;

			break;
		}
		}
	} // End of setupSprites

	/**
	 * 0 shows no dialog, 1 scrolls the intro text, 2 shows the dialog box for
	 * dialogLines[dialogIndex].
	 */
	byte dialogState;
	private String[] introTopLines = null, introMidLines = null, introBottomLines = null;

	/**
	 * Index into dialogLines and dialogEffects; these lines only set it to 0.
	 */
	byte dialogIndex;
	/**
	 * One value per dialog line, choosing how paint draws the frame: 1 plain, 2 mirrored, 3 to 5
	 * with a shifted lower strip.
	 */
	byte[] dialogEffects;
	String[] dialogLines;

	public StoryScene() {
		this.tick = 0;
		this.subState = 0;
		this.animState = 0;
		this.hitResult = 1;
		// Static, so building a new StoryScene returns every instance to hub scene 1.
		sceneId = 1;

		// An existing BattleScene is reused; the Stage is rebuilt each time.
		if (GameScreen.scene == null)
			GameScreen.scene = new BattleScene();

		GameScreen.world = new Stage();
		GameScreen.world.loadLevel();

		// The first hit check runs before the sprites exist, because setupSprites(2) below reads
		// hitResult for the select row.
		for (int i = 0; i < GameScreen.world.tiles.length; i++) {
			if (GameScreen.world.tiles[i].animType >= 5) {
				hitResult = StoryScene.checkHitZone(GameScreen.world.tiles[i]);
			}

			if (hitResult != 1)
				break;
		}

		frameSprite = new Projectile();
		selectSprite = new Projectile();
		faceSprite = new Projectile();
		bottomLeftSprite = new Projectile();
		bottomRightSprite = new Projectile();

		// initiate sprites
		setupSprites((byte) 1);
		setupSprites((byte) 2);
		setupSprites((byte) 3);
		setupSprites((byte) 4);
		setupSprites((byte) 5);

		// create items
		if (StoryScene.shopItems == null) {
			// Eight weapons, seven armour items and three potions, each starting at 99.
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 1, (byte) 99);
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 2, (byte) 99);
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 3, (byte) 99);
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 4, (byte) 99);
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 11, (byte) 99);
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 12, (byte) 99);
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 13, (byte) 99);
			shopWeaponItems = appendDefaultItem(shopWeaponItems, (byte) 14, (byte) 99);

			shopArmourItems = appendDefaultItem(shopArmourItems, (byte) 21, (byte) 99);
			shopArmourItems = appendDefaultItem(shopArmourItems, (byte) 22, (byte) 99);
			shopArmourItems = appendDefaultItem(shopArmourItems, (byte) 23, (byte) 99);
			shopArmourItems = appendDefaultItem(shopArmourItems, (byte) 24, (byte) 99);
			shopArmourItems = appendDefaultItem(shopArmourItems, (byte) 25, (byte) 99);
			shopArmourItems = appendDefaultItem(shopArmourItems, (byte) 26, (byte) 99);
			shopArmourItems = appendDefaultItem(shopArmourItems, (byte) 27, (byte) 99);

			shopPotionItems = appendDefaultItem(shopPotionItems, (byte) 31, (byte) 99);
			shopPotionItems = appendDefaultItem(shopPotionItems, (byte) 32, (byte) 99);
			shopPotionItems = appendDefaultItem(shopPotionItems, (byte) 33, (byte) 99);

			combineShopItems(); 
		}

		// One update pass runs before the dialog mode is chosen, with sceneId still 1 and tick
		// moving to 1.
		this.update();

		// restore the hall item counts
		for (int i = 0; i < GameScreen.hallThingKinds.length; i++) {
			if (GameScreen.hallThingKinds[i] > 0)
				StoryScene.addItemAmount((byte) GameScreen.hallThingKinds[i],
						(byte) GameScreen.hallThingCounts[i], true);
		}

		// Coming back from level 23 starts the epilogue: scene 102 with the dialog box shown at
		// once.
		if (GameScreen.previousLevel == 23) {
			StoryScene.sceneId = 102;
			dialogState = 2;
			dialogIndex = 0;

			// 剧情
			dialogLines = new String[] { "你们都没事，真是太好了！", "是露娜救了我们！", "我都不好意思了…呵呵", "露娜，你的印记消失了，没关系吗？", "这样很好啊，其实…我一直",
					"不喜欢被当作圣女。", "这也许是女神的安排吧，总之", "大家平安就好，快回家见见你", "们的父母吧，他们可担心坏了。" };
			// Nine lines with nine effect values, one each.
			dialogEffects = new byte[] { 4, 2, 1, 5, 1, 1, 4, 4, 4 };

			try {
				this.portraitImage = Image.createImage("/gameHall_1.png");
				this.dialogFrame = Image.createImage("/dialog.png");

				this.bossFramesA = new Image[] { Image.createImage("/boss_3_22.png"),
						Image.createImage("/boss_3_23.png") };

				this.bossFramesB = new Image[] { Image.createImage("/boss_3_24.png"),
						Image.createImage("/boss_3_25.png") };

				this.bossFramesC = new Image[] { Image.createImage("/boss_4_15.png"),
						Image.createImage("/boss_4_16.png") };

				this.bossFramesD = new Image[] { Image.createImage("/boss_2_15.png"),
						Image.createImage("/boss_2_16.png") };
			} // End of try
			catch (IOException ex) {
				ex.printStackTrace();
			} // End of catch
		} else if (GameScreen.playerData[22] == 0) {
			this.introTopLines = TextWrapper.wrapText(
					"位于边境之地的古塔村一直安宁祥和，可这一切被一场突如其来的地震打破了。。。", 220);
			this.introMidLines = TextWrapper.wrapText(
					"紧接着，去古塔祈祷的孩子们相继失踪，塔中出现了很多怪物，营救者们不敢冒然深入。",
					220);
			this.introBottomLines = TextWrapper.wrapText("村子里人心惶惶，有些人甚至有了离开这里的念头。",
					220);

			try {
				this.portraitImage = Image.createImage("/gameHall_1.png");
				this.sideImage = Image.createImage("/gameHall_2.png");
				this.dialogFrame = Image.createImage("/dialog.png");
			} // End of try
			catch (IOException ex) {
				ex.printStackTrace();
			} // End of catch

			// Places the player at x 260 for the intro.
			BattleScene.playerX = 260;

			// The intro text scrolls until tick passes 400, when update switches to the dialog
			// box.
			dialogState = 1;

			// 直接切换场景
			StoryScene.sceneId = 101;
			this.dialogLines = null;
			this.dialogEffects = null;

			// 剧情
			dialogLines = new String[] { "听说你朋友在古塔失踪了，你别太",
					"担心，女神席诺普阿会保佑他们的!", "你说我吗...", "是啊，为了孩子我还是决定暂时",
					"离开这里。", "我明白你的心情，但也不能冒然进",
					"古塔啊。虽说你是拥有神之印记", "的圣女，但你毕竟还是个孩子啊！" };
			// Eight lines with eight effect values.
			this.dialogEffects = new byte[] { 3, 3, 1, 3, 3, 2, 2, 2 };
		} else {
			// Any other start shows no dialog and goes straight to the hub.
			dialogState = 0;
		}
	}

	public final void update() {
		// tick wraps to 0 after 10000, so every timing that reads it starts again from zero.
		this.tick++;
		if (this.tick > 10000)
			this.tick = 0;

		// The ending only advances tick; paint uses tick to time the text.
		if (StoryScene.sceneId == 103) {
			return;
		}

		// After 400 ticks the intro ends: the player gets action 1, movement is set to 0, and the
		// intro lines are dropped.
		if (dialogState == 1 && this.tick > 400) {
			dialogState = 2;
			GameScreen.scene.setAction((byte) 1);

			// 对话框
			BattleScene.setMoveDelta((byte) 0);

			this.introBottomLines = this.introMidLines = this.introTopLines = null;
		}

		// Ids below 21 are the walkable hub. The world is updated first, so the hit check uses the
		// new positions.
		if (StoryScene.sceneId < 21) {
			hitResult = 1;

			GameScreen.world.update();

			// Only tiles with animType 5 or more are tested, and the scan stops at the first
			// overlap.
			for (int i = 0; i < GameScreen.world.tiles.length; i++) {
				if (GameScreen.world.tiles[i].animType >= 5)
					hitResult = StoryScene.checkHitZone(GameScreen.world.tiles[i]);

				if (hitResult != 1)
					break;
			}

			// While a zone is hit, the frame, the select row (hitResult - 4) and the face
			// following the player are shown; otherwise all three are hidden.
			if (hitResult != 1) {
				this.frameSprite.enabled = true;
				this.selectSprite.enabled = true;
				this.selectSprite.step = (byte) (hitResult - 5 + 1);
				this.faceSprite.enabled = true;
				this.faceSprite.posX = (short) (BattleScene.playerX + Stage.scrollX
						+ (BattleScene.frameWidths[0] - GameMenu.images[4].getWidth()) / 2);
			} else {
				this.frameSprite.enabled = this.selectSprite.enabled = this.faceSprite.enabled = false;
			}

			// While tiles[2] is above y 85, every tile moves down 6 per tick and the method
			// returns. Then tiles[2] snaps to 85 and tiles[3] moves by the same correction. For
			// example, tiles[2] at 82 moves to 88, and on the next tick tiles[3] gets -3 and
			// tiles[2] becomes 85.
			if (this.tiles != null) {
				if (this.tiles[2].posY < 85) {
					for (int i = 0; i < this.tiles.length; i++) {
						this.tiles[i].posY += 6;
					}
					return;
				}

				if (this.tiles[0].posY != 116) {
					this.tiles[3].posY += 85 - this.tiles[2].posY;

					this.tiles[2].posY = 85;
					// tiles[4] and tiles[5] are set to 86 outright.
					this.tiles[4].posY = 86;
					this.tiles[5].posY = 86;

					if (this.tiles[0].posY < 116) {
						this.tiles[0].posY += 6;
						this.tiles[1].posY += 6;
					} else {
						// tiles[1] gets the same correction as tiles[0], so the pair stays aligned
						// when tiles[0] is clamped to 116.
						this.tiles[1].posY += 116 - this.tiles[0].posY;
						this.tiles[0].posY = 116;
					}
				}
			}
		} else if (StoryScene.sceneId <= 52
				&& this.shop != null) {
			if (this.shop.mode >= 21)
				this.shop.tick();
			else {
				setScene(this.shop.mode);
			}
		}
	} // End of update

	public final void paint(Graphics g, BattleScene canvas) {
		// The ending paints a black screen with lines timed by tick. dialogLines[0], [2] and [4]
		// appear near the bottom. dialogLines[1] and [3] appear wrapped at the top, one more row
		// every 10 ticks. Gaps between windows show black only.
		if (StoryScene.sceneId == 103) {
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			g.setColor(0xFFFFFF);

			if (this.tick < 20)
				return;

			if (this.tick < 60) {
				g.drawString(dialogLines[0], 30, 220, 0);

				return;
			}

			if (this.tick > 65 && this.tick < 125) {
				String[] texts = TextWrapper.wrapText(dialogLines[1], 190);

				g.drawString(texts[0], 30, 30, 0);

				// How many parts the wrap gives depends on the font, so each later part is drawn
				// only where the wrap made it.
				if (this.tick <= 75 || texts.length < 2)
					return;

				g.drawString(texts[1], 30, 50, 0);

				if (this.tick <= 85 || texts.length < 3)
					return;

				g.drawString(texts[2], 30, 70, 0);
				return;
			}

			if (this.tick > 130 && this.tick < 170) {
				g.drawString(dialogLines[2], 30, 220, 0);
				return;
			}

			if (this.tick > 175 && this.tick < 235) {
				String[] texts = TextWrapper.wrapText(dialogLines[3], 190);

				g.drawString(texts[0], 30, 30, 0);

				if (this.tick <= 185 || texts.length < 2)
					return;

				g.drawString(texts[1], 30, 50, 0);

				if (this.tick <= 195 || texts.length < 3)
					return;

				g.drawString(texts[2], 30, 70, 0);
				return;
			}

			if (this.tick > 240 && this.tick < 280) {
				g.drawString(dialogLines[4], 30, 220, 0);
				return;
			}

			// The closing text shows from tick 321; after tick 400, GameScreen.nextScreenId is set
			// to 4 on every paint.
			if (this.tick > 320) {
				g.drawString("Congratulations,  THE END", 30, 150, 0);
				g.drawString("Thank you for your support！", 30, 180, 0);

				// finished, switch to the next screen
				if (this.tick > 400)
					GameScreen.nextScreenId = 4;

				return;
			}

			return;
		}

		// Shop scenes draw only the shop's layers and return, so the world and battle canvas are
		// not painted. If the mode is below 21, nothing is drawn at all.
		if (StoryScene.sceneId >= 21 && this.shop != null) {
			Image[] image = GameMenu.images;

			if (shop.mode >= 21) {
				if (shop.widgets != null) {
					for (int i = 0; i < shop.widgets.length; i++) {
						shop.widgets[i].paint(g, image);
					}
				}

				if (shop.listItems != null) {
					// visibleEnd is capped at the list length; the loop starts at scrollOffset
					// but ends at that count, not at scrollOffset plus it.
					int endIndex = shop.visibleEnd;

					if (shop.listItems.length < shop.visibleEnd)
						endIndex = shop.listItems.length;

					for (int i = shop.scrollOffset; i < endIndex; i++) {
						shop.listItems[i].paint(g, image);
					}
				}

				if (shop.tabItems != null) {
					for (int i = 0; i < shop.tabItems.length; i++) {
						shop.tabItems[i].paint(g, image);
					}
				}

				if (shop.popupItems != null) {
					for (int i = 0; i < shop.popupItems.length; i++) {
						shop.popupItems[i].paint(g, image);
					}
				}

				if (shop.goldLabel != null)
					shop.goldLabel.paint(g, image);
			}

			return;
		}

		// Draw order sets stacking: the world first, then face, corners, tiles, bubbles, frame and
		// select row on top.
		GameScreen.world.render(g);

		if (this.faceSprite != null)
			this.faceSprite.draw(g, GameMenu.images);

		if (this.bottomLeftSprite != null)
			this.bottomLeftSprite.draw(g, GameMenu.images);

		if (this.bottomRightSprite != null)
			this.bottomRightSprite.draw(g, GameMenu.images);

		if (tiles != null) {
			for (int i = 0; i < tiles.length; i++)
				tiles[i].draw(g, GameMenu.images);
		}

		if (bubbles != null) {
			for (int i = 0; i < bubbles.length; i++)
				bubbles[i].paint(g, GameMenu.images);
		}

		if (this.frameSprite != null)
			this.frameSprite.draw(g, GameMenu.images);

		if (this.selectSprite != null)
			this.selectSprite.draw(g, GameMenu.images);

		if (dialogState > 0) {
			// For the intro, each figure is a two-frame strip clipped to half its width. Showing
			// it at x, or shifted left by half its width, switches frames every 3 frames of
			// frameCounter.
			if (StoryScene.sceneId < 102) {
				g.setClip(Stage.scrollX + 305, Stage.scrollY + 195, sideImage.getWidth() / 2,
						sideImage.getHeight());

				// 两帧交替
				if (GameScreen.frameCounter % 6 < 3)
					g.drawImage(sideImage, Stage.scrollX + 305, Stage.scrollY + 195, 0);
				else
					g.drawImage(sideImage, Stage.scrollX + 305 - sideImage.getWidth() / 2, Stage.scrollY + 195, 0);

				g.setClip(Stage.scrollX + 365, Stage.scrollY + 195, portraitImage.getWidth() / 2,
						portraitImage.getHeight());
				// 两帧交替
				if (GameScreen.frameCounter % 6 < 3)
					g.drawImage(portraitImage, Stage.scrollX + 365, Stage.scrollY + 195, 0);
				else
					g.drawImage(portraitImage, Stage.scrollX + 365 - portraitImage.getWidth() / 2,
							Stage.scrollY + 195, 0);
			}

			if (dialogState == 1) {
				// Each intro line sits at y = 140 + i * lineHeight - tick, so the text rises one
				// pixel per tick. A blank line separates the blocks. With font height 12 and tick
				// 100, the first top line is at y 40.
				g.setClip(0, 30, GameScreen.screenWidth, 100);
				g.setColor(0x000000);

				int space = GameMenu.font.getHeight();
				int y = 0;

				for (int i = 0; i < this.introTopLines.length; i++) {
					y = 30 + 110 + (i * space) - this.tick;

					// Lines are drawn only between one line above the clip top and y 130, the
					// clip's bottom.
					if (y >= 30 - space && y <= 130)
						g.drawString(introTopLines[i], 20, 30 + 110 + (i * space) - this.tick, 0);
				}

				for (int i = 0; i < this.introMidLines.length; i++) {
					y = 30 + 110 + ((this.introTopLines.length + 1) * space) + (i * space) - this.tick;

					if (y >= 30 - space && y <= 130)
						g.drawString(introMidLines[i], 20, 110 + 30 + ((this.introTopLines.length + 1) * space)
								+ (i * space) - this.tick, 0);
				}

				for (int i = 0; i < this.introBottomLines.length; i++) {
					y = 30 + 110 + ((this.introTopLines.length + 1) * space)
							+ ((this.introMidLines.length + 1) * space) + (i * space) - this.tick;

					if (y >= 30 - space && y <= 130)
						g.drawString(introBottomLines[i], 20,
								110 + 30 + ((this.introTopLines.length + 1) * space)
										+ ((this.introMidLines.length + 1) * space) + (i * space) - this.tick,
								0);
				}
			} // End of if

			// tick > 2 delays the box for a few ticks after the scene starts.
			if (dialogState == 2 && this.tick > 2) {
				String[] texts = TextWrapper.wrapText(dialogLines[dialogIndex], dialogFrame.getWidth());
				int dialogWidth = dialogFrame.getWidth(), dialogHeight = dialogFrame.getHeight();
				// The box is centred horizontally and sits 50 pixels above the vertical centre.
				int xPos = (GameScreen.screenWidth - dialogWidth) / 2,
						yPos = (GameScreen.screenHeight - dialogHeight) / 2 - 50;

				g.setClip(xPos, yPos, dialogWidth, dialogHeight);

				// Effects 3 to 5 draw the frame without its bottom 14 rows, then redraw a 16-row
				// strip at yPos + 49 with the frame shifted: 3 by +20, 4 mirrored by -30, 5
				// mirrored by +30. Other values draw no frame but still draw the text.
				if (dialogEffects[dialogIndex] == 1) {
					g.drawImage(dialogFrame, xPos, yPos, 0);
				} else if (dialogEffects[dialogIndex] == 2) {
					g.drawRegion(dialogFrame, 0, 0, dialogWidth, dialogHeight, Sprite.TRANS_MIRROR, xPos, yPos, 0);
				} else if (dialogEffects[dialogIndex] == 3) {
					g.setClip(xPos, yPos, dialogWidth, dialogHeight - 14);
					g.drawImage(dialogFrame, xPos, yPos, 0);

					g.setClip(xPos, yPos + 49, dialogWidth, 16);
					g.drawImage(dialogFrame, xPos + 20, yPos, 0);
				} else if (dialogEffects[dialogIndex] == 4) {
					g.setClip(xPos, yPos, dialogWidth, dialogHeight - 14);
					g.drawImage(dialogFrame, xPos, yPos, 0);

					g.setClip(xPos, yPos + 49, dialogWidth, 16);
					g.drawRegion(dialogFrame, 0, 0, dialogWidth, dialogHeight, Sprite.TRANS_MIRROR, xPos - 30,
							yPos, 0);
				} else if (dialogEffects[dialogIndex] == 5) {
					g.setClip(xPos, yPos, dialogWidth, dialogHeight - 14);
					g.drawImage(dialogFrame, xPos, yPos, 0);

					g.setClip(xPos, yPos + 49, dialogWidth, 16);
					g.drawRegion(dialogFrame, 0, 0, dialogWidth, dialogHeight, Sprite.TRANS_MIRROR, xPos + 30,
							yPos, 0);
				}

				// The clip is reset to the whole box so the text is not cut by the strip clip.
				g.setClip(xPos, yPos, dialogWidth, dialogHeight);

				g.setColor(0x000000, 0x000000, 0x000000);

				for (int i = 0; i < texts.length; i++) {
					g.drawString(texts[i], xPos + 8, yPos + 1 + (i * GameMenu.font.getHeight()), 0);
				}

				// The popup image sits 25 pixels from the box's right edge and 30 from its bottom.
				g.drawImage(GameScreen.scene.popupImage, xPos + dialogWidth - 25,
						yPos + dialogHeight - 30, 0);
			} // End of if
		} // End of if

		// final part scenes
		if (StoryScene.sceneId == 102) {
			g.setClip(Stage.scrollX + 300, Stage.scrollY + 195, portraitImage.getWidth() / 2,
					portraitImage.getHeight());
			// 两帧交替
			if (GameScreen.frameCounter % 6 < 3)
				g.drawImage(portraitImage, Stage.scrollX + 300, Stage.scrollY + 195, 0);
			else
				g.drawImage(portraitImage, Stage.scrollX + 300 - portraitImage.getWidth() / 2, Stage.scrollY + 195,
						0);

			if ((GameScreen.frameCounter + 2) % 6 < 3) {
				g.setClip(Stage.scrollX + 339, Stage.scrollY + 209, bossFramesA[0].getWidth(),
						bossFramesA[0].getHeight());
				g.drawImage(bossFramesA[0], Stage.scrollX + 339, Stage.scrollY + 209, 0);
			} else {
				g.setClip(Stage.scrollX + 339, Stage.scrollY + 209, bossFramesA[1].getWidth(),
						bossFramesA[1].getHeight());
				g.drawImage(bossFramesA[1], Stage.scrollX + 339, Stage.scrollY + 209, 0);
			}

			if ((GameScreen.frameCounter + 3) % 6 < 3) {
				g.setClip(Stage.scrollX + 355, Stage.scrollY + 208, bossFramesB[0].getWidth(),
						bossFramesB[0].getHeight());
				g.drawImage(bossFramesB[0], Stage.scrollX + 355, Stage.scrollY + 208, 0);
			} else {
				g.setClip(Stage.scrollX + 355, Stage.scrollY + 208, bossFramesB[1].getWidth(),
						bossFramesB[1].getHeight());
				g.drawImage(bossFramesB[1], Stage.scrollX + 355, Stage.scrollY + 208, 0);
			}

			if ((GameScreen.frameCounter + 1) % 6 < 3) {
				g.setClip(Stage.scrollX + 370, Stage.scrollY + 208, bossFramesC[0].getWidth(),
						bossFramesC[0].getHeight());
				g.drawImage(bossFramesC[0], Stage.scrollX + 370, Stage.scrollY + 208, 0);
			} else {
				g.setClip(Stage.scrollX + 370, Stage.scrollY + 208, bossFramesC[1].getWidth(),
						bossFramesC[1].getHeight());
				g.drawImage(bossFramesC[1], Stage.scrollX + 370, Stage.scrollY + 208, 0);
			}

			if (GameScreen.frameCounter % 6 < 3) {
				g.setClip(Stage.scrollX + 389, Stage.scrollY + 200, bossFramesD[0].getWidth(),
						bossFramesD[0].getHeight());
				g.drawImage(bossFramesD[0], Stage.scrollX + 389, Stage.scrollY + 200, 0);
			} else {
				g.setClip(Stage.scrollX + 389, Stage.scrollY + 200, bossFramesD[1].getWidth(),
						bossFramesD[1].getHeight());
				g.drawImage(bossFramesD[1], Stage.scrollX + 389, Stage.scrollY + 200, 0);
			}
		} // End of if

		// The battle canvas is painted last, over everything drawn in this branch.
		canvas.paint(g);
	}
} // End of class StoryScene
