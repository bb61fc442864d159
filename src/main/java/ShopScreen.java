/*
 * Builds and runs a list-based item screen where an item is picked from one of several lists and a
 * quantity is entered, which is then passed to the scene's item operations. The constructor
 * measures every sprite and lays out a fixed sequence of MessageBox widgets. It then fills the
 * rows and the tab strip for the mode; after that, handleKey and tick drive all changes. Later
 * code finds widgets by their offset from the end of the widgets array, so the add order in the
 * constructor is part of the contract. The cursor, tab, scroll window and popup state are shared
 * by all methods, and item data is read from static lists on BattleScene and StoryScene, chosen by
 * mode and tab.
 */
import javax.microedition.lcdui.Image;

public final class ShopScreen
{
	/**
	 * Chooses data source and layout. Values 21, 22, 51 and 52 build the screen; softKey2 replaces
	 * the value with 5 or 8, after which tick does nothing because it only acts on values of 21
	 * and above.
	 */
	byte mode;
	/**
	 * Ticks counted while a direction is held. handleKey zeroes it on every key, and tick uses it
	 * to time auto-repeat.
	 */
	private int idleTicks;
	/**
	 * Row index into the list currently shown, from 0 to itemCount - 1. On tab 0 it spans the
	 * combined list.
	 */
	private int cursor = 0;
	/**
	 * Selected tab. 0 shows the combined list; 1 to 4 show the weapon, armour, potion and material
	 * lists that reloadItems loads.
	 */
	private int tab = 0;
	/**
	 * Length of the list last loaded with reset. It bounds cursor movement and scales the scroll
	 * bar.
	 */
	private int itemCount;
	/**
	 * Number of tab boxes built: 5, or 4 in mode 52. nextTab and prevTab wrap at it.
	 */
	private int tabCount;
	/**
	 * Single-row scrolls move this and visibleEnd by the same step, so their difference stays the
	 * window length.
	 */
	int scrollOffset;
	int visibleEnd;
	/**
	 * Widgets in constructor order. Later code reads index length-3 as the description box,
	 * length-4 as the scroll thumb, and length-5 to length-8 as the boxes at y 50, at y 173, at x
	 * 5 and at the right edge.
	 */
	MessageBox[] widgets;
	/**
	 * One row box per item of the current list, rebuilt by showItems and moved by shiftItems. It
	 * is null for a null or empty list.
	 */
	MessageBox[] listItems;
	/**
	 * Tab strip boxes in tab order. The field is null until buildTabs runs, which reloadItems
	 * checks.
	 */
	MessageBox[] tabItems;
	/**
	 * Quantity popup: prompt, counter, right box and left box, in that order. A non-null value
	 * switches handleKey into quantity entry; setting it to null closes the popup.
	 */
	MessageBox[] popupItems;
	/**
	 * Two-line label kept outside widgets. Its second line is rewritten after each confirmed
	 * quantity.
	 */
	MessageBox goldLabel;
	/**
	 * Held-direction flags read by tick. 1 means up, left or decrease and 2 means down, right or
	 * increase; 0 stops the repeat.
	 */
	byte scrollDir = 0;
	byte tabDir = 0;
	byte repeatDir = 0;
	/**
	 * Amount entered in the popup. It is reset to 0 whenever the popup closes.
	 */
	private byte quantity;
	/**
	 * Width and height of each sprite, indexed like the sprite array. Several sprites stack frames
	 * vertically, so heights are divided by the frame count; for example sizes[8][1] / 4 is one
	 * list row.
	 */
	private short[][] sizes;

	/**
	 * Reads sizes up to index 18, so the sprite array needs at least 19 images in the building
	 * modes. Any other mode value builds nothing and leaves widgets null.
	 */
	public ShopScreen(final Image[] sprites, final byte mode) {
		this.mode = mode;
		this.quantity = 0;
		switch (this.mode) {
			case 21:
			case 22:
			case 51:
			case 52: {
				String goldString;
				short goldTextWidth;
				short goldTextHeight;
				// Filled first because every layout call below reads it.
				this.sizes = new short[sprites.length][2];
				for (int i = 0; i < sprites.length; ++i) {
					this.sizes[i][0] = (short)sprites[i].getWidth();
					this.sizes[i][1] = (short)sprites[i].getHeight();
				}
				// Four copies of image 9 tile a two-by-two block from the origin, each offset by
				// one sprite width or height.
				this.addWidgetImage((byte)21, (byte)9, (short)0, (short)0, this.sizes[9][0], this.sizes[9][1]);
				this.addWidgetImage((byte)22, (byte)9, this.sizes[9][0], (short)0, this.sizes[9][0], this.sizes[9][1]);
				this.addWidgetImage((byte)23, (byte)9, (short)0, this.sizes[9][1], this.sizes[9][0], this.sizes[9][1]);
				this.addWidgetImage((byte)24, (byte)9, this.sizes[9][0], this.sizes[9][1], this.sizes[9][0], this.sizes[9][1]);
				// Centred horizontally as (screenWidth - width) / 2; for example a 240 screen and
				// a 200 wide image give x 20.
				this.addWidgetImage((byte)1, (byte)0, (short)((GameScreen.screenWidth - this.sizes[0][0]) / 2), (short)5, this.sizes[0][0], this.sizes[0][1]);
				// Becomes widgets[5]. showItems divides its height of 150 by the row height to
				// find how many rows fit.
				this.addWidgetImage((byte)2, (byte)7, (short)6, (short)43, (short)(GameScreen.screenWidth - 12), (short)150);
				this.addWidgetImage((byte)10, (byte)18, (short)212, (short)47, this.sizes[18][0], (short)142);
				if (this.mode == 21 || this.mode == 22) {
					// Sprite 1 holds 19 stacked frames, hence height / 19. The box ends just left
					// of the centre image (sprite 11) and is vertically centred in the title bar;
					// it uses frame 1 in modes 21 and 22 and frame 4 in modes 51 and 52.
					this.addWidgetBox((byte)8, (byte)1, (byte)1, (short)(GameScreen.screenWidth / 2 - this.sizes[1][0] - this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				else if (this.mode == 51 || this.mode == 52) {
					this.addWidgetBox((byte)8, (byte)1, (byte)4, (short)(GameScreen.screenWidth / 2 - this.sizes[1][0] - this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				// The centre image is added between the two side boxes and is centred both ways
				// within the title bar.
				this.addWidgetImage((byte)1, (byte)11, (short)((GameScreen.screenWidth - this.sizes[11][0]) / 2), (short)(5 + (this.sizes[0][1] - this.sizes[11][1]) / 2), this.sizes[11][0], this.sizes[11][1]);
				if (this.mode == 21) {
					// The right-hand box starts where the centre image ends, at screenWidth / 2
					// plus half its width. Its frame depends on the mode: 6, 7, 12 or 11.
					this.addWidgetBox((byte)8, (byte)1, (byte)6, (short)(GameScreen.screenWidth / 2 + this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				else if (this.mode == 22) {
					this.addWidgetBox((byte)8, (byte)1, (byte)7, (short)(GameScreen.screenWidth / 2 + this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				else if (this.mode == 51) {
					this.addWidgetBox((byte)8, (byte)1, (byte)12, (short)(GameScreen.screenWidth / 2 + this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				else if (this.mode == 52) {
					this.addWidgetBox((byte)8, (byte)1, (byte)11, (short)(GameScreen.screenWidth / 2 + this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				goldString = GameScreen.scene.gold + " z";
				goldTextWidth = this.sizes[10][0];
				goldTextHeight = this.sizes[10][1];
				// goldLabel starts as null in a new instance, so this block sets it up once, at x
				// 6 and y 193.
				if (this.goldLabel == null) {
					this.goldLabel = new MessageBox();
					this.goldLabel.imageIndex = 10;
					this.goldLabel.frame = 0;
					this.goldLabel.lines = new String[2];
					this.goldLabel.lines[0] = "Gold:";
					this.goldLabel.lines[1] = goldString;
					this.goldLabel.x = 6;
					this.goldLabel.y = 193;
					this.goldLabel.width = goldTextWidth;
					this.goldLabel.height = goldTextHeight;
					this.goldLabel.style = 5;
				}
				// Two halves of sprite 12 at y 31 flank the tab strip: frame 1 at the right edge
				// and frame 0 at x 5. handleKey later moves them as length-8 and length-7.
				this.addWidgetBox((byte)7, (byte)12, (byte)1, (short)(GameScreen.screenWidth - 5 - this.sizes[12][0] / 2), (short)31, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
				this.addWidgetBox((byte)7, (byte)12, (byte)0, (short)5, (short)31, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
				// Two boxes of sprite 13, which has two stacked frames, go at y 173 and y 50. The
				// second reuses the x of the first, and together they bound the scroll track.
				this.addWidgetBox((byte)8, (byte)13, (byte)1, (short)214, (short)173, this.sizes[13][0], (short)(this.sizes[13][1] / 2));
				this.addWidgetBox((byte)8, (byte)13, (byte)0, (short)this.widgets[this.widgets.length - 1].x, (short)50, this.sizes[13][0], (short)(this.sizes[13][1] / 2));
				// Scroll thumb: one pixel inset on each side and 2 pixels clear of both sprite-13
				// boxes. With a sprite-13 height of 20 it starts at 50 + 10 + 2 = 62 and is 173 -
				// 50 - 10 - 4 = 109 tall. updateScrollBar later moves auxY and auxHeight within
				// this range.
				this.addWidget((byte)11, 16765440, (short)(this.widgets[this.widgets.length - 2].x + 1), (short)(this.widgets[this.widgets.length - 1].y + this.sizes[13][1] / 2 + 2), (short)(this.sizes[13][0] - 2), (short)(this.widgets[this.widgets.length - 2].y - this.widgets[this.widgets.length - 1].y - this.sizes[13][1] / 2 - 4));
				// Description box below the gold label. It starts at 193 plus the label height,
				// places its text 5 pixels lower, and reaches to 10 pixels above the screen
				// bottom. It begins with a single space.
				this.addWidgetText((byte)3, (byte)7, 16770757, 7487488, " ", (short)11, (short)(193 + this.sizes[10][1] + 5), (short)6, (short)(193 + this.sizes[10][1]), (short)(GameScreen.screenWidth - 12), (short)(GameScreen.screenHeight - 193 - this.sizes[10][1] - 10));
				// The two halves of sprite 3 in the bottom corners are added last, which fixes
				// every offset counted from the end of widgets.
				this.addWidgetBox((byte)7, (byte)3, (byte)0, (short)0, (short)(GameScreen.screenHeight - this.sizes[3][1]), (short)(this.sizes[3][0] / 2), this.sizes[3][1]);
				this.addWidgetBox((byte)7, (byte)3, (byte)1, (short)(GameScreen.screenWidth - this.sizes[3][0] / 2), (short)(GameScreen.screenHeight - this.sizes[3][1]), (short)(this.sizes[3][0] / 2), this.sizes[3][1]);
				// Loads tab 0 before the tab strip exists. Modes 21, 51 and 22 call a StoryScene
				// helper before reading their list; mode 52 reads shopItems directly.
				switch (mode) {
					case 21:
					case 51: {
						StoryScene.combineItemLists();
						this.showItems(BattleScene.bagItems, true);
						this.buildTabs();
						break;
					}
					case 22: {
						StoryScene.combineShopItems();
						this.showItems(StoryScene.inventory, true);
						this.buildTabs();
						break;
					}
					case 52: {
						this.showItems(StoryScene.shopItems, true);
						this.buildTabs();
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Converts the cursor into an index inside one list; getPageIndex supplies the list number.
	 * handleKey passes the pair to useItem and consumeItem. On tab 0 the lengths of the mode's
	 * lists are subtracted in turn, so lengths 3, 4 and 2 with cursor 5 give 2. On tabs 1 to 4 the
	 * cursor is returned as is.
	 */
	private int getLocalIndex() {
		int firstLength = 0;
		int secondLength = 0;
		int thirdLength = 0;
		int localIndex = 0;
		switch (tab) {
			case 0: {
				if (this.mode == 21 || this.mode == 51) {
					if (BattleScene.weaponItems != null) {
						firstLength = BattleScene.weaponItems.length;
					}
					if (BattleScene.armourItems != null) {
						secondLength = BattleScene.armourItems.length;
					}
					if (BattleScene.potionItems != null) {
						thirdLength = BattleScene.potionItems.length;
					}
				}
				else if (this.mode == 22) {
					if (StoryScene.hallWeaponItems != null) {
						firstLength = StoryScene.hallWeaponItems.length;
					}
					if (StoryScene.hallArmourItems != null) {
						secondLength = StoryScene.hallArmourItems.length;
					}
					if (StoryScene.hallPotionItems != null) {
						thirdLength = StoryScene.hallPotionItems.length;
					}
				}
				else if (this.mode == 52) {
					if (StoryScene.shopWeaponItems != null) {
						firstLength = StoryScene.shopWeaponItems.length;
					}
					if (StoryScene.shopArmourItems != null) {
						secondLength = StoryScene.shopWeaponItems.length;
					}
					if (StoryScene.shopPotionItems != null) {
						thirdLength = StoryScene.shopWeaponItems.length;
					}
				}
				// A null list counts as length 0, so it drops out of the subtraction chain.
				if (cursor < firstLength) {
					localIndex = cursor;
					break;
				}
				if (cursor < firstLength + secondLength) {
					localIndex = cursor - firstLength;
					break;
				}
				if (cursor < firstLength + secondLength + thirdLength) {
					localIndex = cursor - firstLength - secondLength;
					break;
				}
				// A cursor past the three lists falls into the fourth list, indexed by what
				// remains.
				localIndex = cursor - firstLength - secondLength - thirdLength;
				break;
			}
			// On a single-list tab the cursor already counts from that list's start, whatever the
			// mode.
			case 1: {
				if (this.mode == 21 || this.mode == 51) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 22) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 52) {
					localIndex = cursor;
					break;
				}
				break;
			}
			case 2: {
				if (this.mode == 21 || this.mode == 51) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 22) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 52) {
					localIndex = cursor;
					break;
				}
				break;
			}
			case 3: {
				if (this.mode == 21 || this.mode == 51) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 22) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 52) {
					localIndex = cursor;
					break;
				}
				break;
			}
			case 4: {
				if (this.mode == 21 || this.mode == 51) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 22) {
					localIndex = cursor;
					break;
				}
				if (this.mode == 52) {
					localIndex = cursor;
					break;
				}
				break;
			}
		}
		return localIndex;
	}

	/**
	 * Returns the number of the list holding the cursor. On tab 0 this is 1 to 4 for the first to
	 * fourth list of the combined order, found from running totals. On any other tab it is the tab
	 * number itself, so both cases share one numbering. For example, lengths 3, 4 and 2 with
	 * cursor 7 give 8 > 7 and 8 <= 9, so the result is 3.
	 */
	private int getPageIndex() {
		int pageIndex = tab;
		int firstLength = 0;
		int secondLength = 0;
		int thirdLength = 0;
			if (this.mode == 21 || this.mode == 51) {
				if (BattleScene.weaponItems != null) {
					firstLength = BattleScene.weaponItems.length;
				}
				if (BattleScene.armourItems != null) {
					secondLength = BattleScene.armourItems.length;
				}
				if (BattleScene.potionItems != null) {
					thirdLength = BattleScene.potionItems.length;
				}
			}
			else if (this.mode == 22) {
				if (StoryScene.hallWeaponItems != null) {
					firstLength = StoryScene.hallWeaponItems.length;
				}
				if (StoryScene.hallArmourItems != null) {
					secondLength = StoryScene.hallArmourItems.length;
				}
				if (StoryScene.hallPotionItems != null) {
					thirdLength = StoryScene.hallPotionItems.length;
				}
			}
			else if (this.mode == 52) {
				if (StoryScene.shopWeaponItems != null) {
					firstLength = StoryScene.shopWeaponItems.length;
				}
				if (StoryScene.shopArmourItems != null) {
					secondLength = StoryScene.shopArmourItems.length;
				}
				if (StoryScene.shopPotionItems != null) {
					thirdLength = StoryScene.shopPotionItems.length;
				}
			}
			switch (tab) {
				case 0: {
					// cursor + 1 counts the rows up to and including the cursor, so this test
					// matches cursor < firstLength in getLocalIndex.
					if (cursor + 1 <= firstLength) {
						pageIndex = 1;
						break;
					}
					if (cursor + 1 <= firstLength + secondLength) {
						pageIndex = 2;
						break;
					}
					if (cursor + 1<= firstLength + secondLength + thirdLength) {
						pageIndex = 3;
						break;
					}
					pageIndex = 4;
					break;
				}
			}
		return pageIndex;
	}
	/**
	 * Tab 0 shows all lists one after another. A position is mapped into one list by subtracting
	 * the lengths of the lists before it; for example lengths 3, 4 and 2 send position 8 to the
	 * third list at index 1. Anything past those goes to the fourth list.
	 */
	private ItemData getItem(final int position) {
		int index = 0;
		ItemData[] list = null;
			switch (tab) {
				case 0: {
					int firstLength = 0;
					int secondLength = 0;
					int thirdLength = 0;
					if (mode == 21 || mode == 51) {
						if (BattleScene.weaponItems == null) {
							firstLength = 0;
						}
						else {
							firstLength = BattleScene.weaponItems.length;
						}
						if (BattleScene.armourItems == null) {
							secondLength = 0;
						}
						else {
							secondLength = BattleScene.armourItems.length;
						}
						if (BattleScene.potionItems == null) {
							thirdLength = 0;
						}
						else {
							thirdLength = BattleScene.potionItems.length;
						}
						if (position < firstLength) {
							index = position;
							list = BattleScene.weaponItems;
							break;
						}
						if (position < firstLength + secondLength) {
							index = position - firstLength;
							list = BattleScene.armourItems;
							break;
						}
						if (position < firstLength + secondLength + thirdLength) {
							index = position - firstLength - secondLength;
							list = BattleScene.potionItems;
							break;
						}
						index = position - firstLength - secondLength - thirdLength;
						list = BattleScene.materialItems;
						break;
					}
					else if (mode == 22) {
						if (StoryScene.hallWeaponItems == null) {
							firstLength = 0;
						}
						else {
							firstLength = StoryScene.hallWeaponItems.length;
						}
						if (StoryScene.hallArmourItems == null) {
							secondLength = 0;
						}
						else {
							secondLength = StoryScene.hallArmourItems.length;
						}
						if (StoryScene.hallPotionItems == null) {
							thirdLength = 0;
						}
						else {
							thirdLength = StoryScene.hallPotionItems.length;
						}
						if (position < firstLength) {
							index = position;
							list = StoryScene.hallWeaponItems;
							break;
						}
						if (position < firstLength + secondLength) {
							index = position - firstLength;
							list = StoryScene.hallArmourItems;
							break;
						}
						if (position < firstLength + secondLength + thirdLength) {
							index = position - firstLength - secondLength;
							list = StoryScene.hallPotionItems;
							break;
						}
						index = position - firstLength - secondLength - thirdLength;
						list = StoryScene.hallMaterialItems;
						break;
					}
					else if (mode == 52) {
						if (StoryScene.shopWeaponItems == null) {
							firstLength = 0;
						}
						else {
							firstLength = StoryScene.shopWeaponItems.length;
						}
						if (StoryScene.shopArmourItems == null) {
							secondLength = 0;
						}
						else {
							secondLength = StoryScene.shopArmourItems.length;
						}
						// Mode 52 uses three shop lists. Anything past weapons and armour goes to
						// shopPotionItems without a further length test.
						if (position < firstLength) {
							index = position;
							list = StoryScene.shopWeaponItems;
							break;
						}
						if (position < firstLength + secondLength) {
							index = position - firstLength;
							list = StoryScene.shopArmourItems;
							break;
						}
						index = position - firstLength - secondLength;
						list = StoryScene.shopPotionItems;
						break;
					}
					break;
				}
				case 1: {
					index = position;
					if (mode == 21 || mode == 51) {
						list = BattleScene.weaponItems;
						break;
					}
					if (mode == 22) {
						list = StoryScene.hallWeaponItems;
						break;
					}
					if (mode == 52) {
						list = StoryScene.shopWeaponItems;
						break;
					}
					break;
				}
				case 2: {
					index = position;
					if (mode == 21 || mode == 51) {
						list = BattleScene.armourItems;
						break;
					}
					if (mode == 22) {
						list = StoryScene.hallArmourItems;
						break;
					}
					if (mode == 52) {
						list = StoryScene.shopArmourItems;
						break;
					}
					break;
				}
				case 3: {
					index = position;
					if (mode == 21 || mode == 51) {
						list = BattleScene.potionItems;
						break;
					}
					if (mode == 22) {
						list = StoryScene.hallPotionItems;
						break;
					}
					if (mode == 52) {
						list = StoryScene.shopPotionItems;
						break;
					}
					break;
				}
				// Mode 52 is built with four tabs, so tab 4 only arises in the other modes.
				case 4: {
					index = position;
					if (mode == 21 || mode == 51) {
						list = BattleScene.materialItems;
						break;
					}
					if (mode == 22) {
						list = StoryScene.hallMaterialItems;
						break;
					}
					break;
				}
			}
		// The position must lie inside the chosen list; a null list or an out-of-range index
		// throws here.
		return list[index];
	}

	/**
	 * Rebuilds a row box for every item, not just the visible ones. Row i is placed at 47 + (i -
	 * scrollOffset) row heights, so rows outside the window lie above or below the panel. With
	 * reset, the cursor and the window go back to the top; without it both are kept, which is how
	 * reloadItems redraws after a trade call that returned false.
	 */
	private void showItems(final ItemData[] items, final boolean reset) {
		int icon = 0;
		String countText = null;
		String description = null;
		int frame = 0;
		if (reset) {
			cursor = 0;
			this.scrollDir = 0;
			if (items != null) {
				this.itemCount = items.length;
				this.scrollOffset = 0;
				// Rows that fit = panel height / row height; for example 150 / 25 = 6. A shorter
				// list makes the window as long as the list.
				if (items.length > this.widgets[5].height / (this.sizes[8][1] / 4)) {
					this.visibleEnd = this.widgets[5].height / (this.sizes[8][1] / 4);
				}
				else {
					this.visibleEnd = items.length;
				}
			}
		}
		// Old rows are dropped so that addListRow appends from index 0 and row i matches items[i].
		this.listItems = null;
		if (items != null) {
			for (int i = 0; i < items.length; ++i) {
				// Reset for each item, so an id with no match in the other list adds 0.
				byte otherCount = 0;
				if (mode == 21 || mode == 51) {
					if (StoryScene.inventory != null) {
						for (int j = 0; j < StoryScene.inventory.length; ++j) {
							if (StoryScene.inventory[j].itemId == items[i].itemId) {
								otherCount = StoryScene.inventory[j].count;
							}
						}
					}
					// The text reads "count/total", where the total adds the count of the item with
					// the same id from the other list; the last match in that list wins. Mode 52
					// instead shows otherCount and, if nothing in inventory matched, repeats
					// otherCount as the total.
					countText = items[i].count + "/" + (items[i].count + otherCount);
				}
				else if (mode == 22) {
					if (BattleScene.bagItems != null) {
						for (int j = 0; j < BattleScene.bagItems.length; ++j) {
							if (BattleScene.bagItems[j].itemId == items[i].itemId) {
								otherCount = BattleScene.bagItems[j].count;
							}
						}
					}
					countText = items[i].count + "/" + (items[i].count + otherCount);
				}
				else if (mode == 52) {
					if (BattleScene.bagItems != null) {
						for (int j = 0; j < BattleScene.bagItems.length; ++j) {
							if (BattleScene.bagItems[j].itemId == items[i].itemId) {
								otherCount = BattleScene.bagItems[j].count;
							}
						}
					}
					int total = 0;
					if (StoryScene.inventory != null) {
							for (int j = 0; j < StoryScene.inventory.length; ++j) {
								if (StoryScene.inventory[j].itemId == items[i].itemId) {
									total = StoryScene.inventory[j].count + otherCount;
								}
							}
					}
					if (total == 0) {
						total = otherCount;
					}
					countText = otherCount + "/" + total;
				}
				// The row under the cursor gets frame 1 and the others frame 0. In mode 52, a
				// skillTable entry with the item's id in column 0 and 0 in column 1 switches these
				// to 3 and 2. getItem(i) looks the row up through the current tab.
				int ownsSkill;
				if (i == cursor) {
					description = items[i].description;
					if (mode == 52) {
						ownsSkill = 0;
						for (int j = 0; j < GameScreen.scene.skillTable.length; ++j) {
							if (this.getItem(i).itemId == GameScreen.scene.skillTable[j][0] && GameScreen.scene.skillTable[j][1] == 0) {
								ownsSkill = 1;
							}
						}
						if (ownsSkill == 1) {
							frame = 3;
						}
						else {
							frame = 1;
						}
					}
					else {
						frame = 1;
					}
				}
				else if (mode == 52) {
					ownsSkill = 0;
					for (int j = 0; j < GameScreen.scene.skillTable.length; ++j) {
						if (this.getItem(i).itemId == GameScreen.scene.skillTable[j][0] && GameScreen.scene.skillTable[j][1] == 0) {
							ownsSkill = 1;
						}
					}
					if (ownsSkill == 1) {
						frame = 2;
					}
					else {
						frame = 0;
					}
				}
				else {
					frame = 0;
				}
				// category icon for the item id
				switch (items[i].itemId) {
					// icon is declared outside the loop, so an id not listed here keeps the
					// previous row's icon; the first row starts at 0.
					case 21: 
					case 22:
					case 23:
					case 24: {
						icon = 2;
						break;
					}
					case 25: 
					case 26:
					case 27: {
						icon = 3;
						break;
					}
					case 31: {
						icon = 4;
						break;
					}
					case 32: {
						icon = 5;
						break;
					}
					case 33: {
						icon = 6;
						break;
					}
					case 41: 
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
					case 49: {
						icon = 7;
						break;
					}
					case 1:
					case 2:
					case 3:
					case 4: {
						icon = 0;
						break;
					}
					case 11: 
					case 12:
					case 13:
					case 14: {
						icon = 1;
						break;
					}
				}
				final String priceText = items[i].price + "z";
				// Row height is a quarter of sprite 8, and the icon is one of nine stacked frames
				// of sprite 17, centred vertically. For example, a row of 24 and an icon of 18 put
				// auxY 3 below the row top.
				this.addListRow((byte)8, (byte)17, (byte)frame, (byte)icon, items[i].name, priceText, countText, items[i].description, (short)10, (short)(47 + (-this.scrollOffset + i) * (this.sizes[8][1] / 4)), this.sizes[8][0], (short)(this.sizes[8][1] / 4), (short)12, (short)(47 + (-this.scrollOffset + i) * (this.sizes[8][1] / 4) + (this.sizes[8][1] / 4 - this.sizes[17][1] / 9) / 2), this.sizes[17][0], (short)(this.sizes[17][1] / 9));
			}
		}
		else {
			// A null list leaves no rows and shows a blank description.
			description = " ";
		}
		// The description box is third from the end of widgets. It receives the text of the row at
		// the cursor.
		this.widgets[this.widgets.length - 3].setWrappedText(description, 1);
		this.updateScrollBar();
	}

	/**
	 * Runs after every cursor move. It keeps the cursor inside the window by sliding the window
	 * one row, or jumping a whole page after a wrap, and moves the row boxes the opposite way by
	 * the same number of rows.
	 */
	private void scrollItems() {
		if (this.listItems == null) {
			return;
		}
		// scrollOffset is the first visible row and visibleEnd is one past the last visible row.
		// The window is [scrollOffset, visibleEnd), and the scroll bar uses
		// visibleEnd - scrollOffset as its length.
		if (cursor < this.scrollOffset) {
			// Moving up one row while the window is not at the list end: the window slides up one
			// row and the rows move down one row height.
			if (this.visibleEnd != this.itemCount) {
				--this.scrollOffset;
				--this.visibleEnd;
				this.shiftItems(1, 1);
				return;
			}
			if (this.visibleEnd == this.itemCount) {
				// A gap larger than one, with the window at the end, comes from moveDown wrapping
				// from the last row to 0. The window jumps to the top and every row moves down by
				// the old offset. For example, 20 items at offset 12, end 20 become offset 0, end
				// 8, and the rows move down 12 row heights.
				if (this.scrollOffset - cursor > 1) {
					this.visibleEnd -= this.scrollOffset;
					this.scrollOffset = 0;
					this.shiftItems(this.listItems.length - (this.visibleEnd - this.scrollOffset), this.listItems.length - (this.visibleEnd - this.scrollOffset));
					return;
				}
				--this.scrollOffset;
				--this.visibleEnd;
				this.shiftItems(1, 1);
			}
		}
		else {
			if (cursor >= this.visibleEnd) {
				// Moving down with the window already scrolled: the window slides down one row and
				// the rows move up one row height.
				if (this.scrollOffset != 0) {
					++this.scrollOffset;
					++this.visibleEnd;
					this.shiftItems(-1, -1);
					return;
				}
				if (this.scrollOffset == 0) {
					// cursor > visibleEnd can only follow a wrap past the end, so the window
					// jumps to the last page. The new offset is itemCount minus the window length;
					// for example 20 items with 8 visible gives offset 12 and end 20.
					if (cursor > this.visibleEnd) {
						this.scrollOffset = this.itemCount - (this.visibleEnd - this.scrollOffset);
						this.visibleEnd = this.itemCount;
						this.shiftItems(-(this.listItems.length - (this.visibleEnd - this.scrollOffset)), -(this.listItems.length - (this.visibleEnd - this.scrollOffset)));
						return;
					}
					// Stepping one row past the end of the top window gives the same single-row
					// slide.
					++this.scrollOffset;
					++this.visibleEnd;
					this.shiftItems(-1, -1);
				}
			}
			else {
				// The cursor is still visible, so the rows stay put; only the frames and the
				// description are refreshed.
				this.shiftItems(0, 0);
			}
		}
	}

	/**
	 * Moves every row box by the given number of row heights, with positive meaning down. It
	 * reassigns frames for the current cursor by the same rules as showItems, then shows the
	 * selected row's label and updates the scroll bar. Every call in this class passes equal
	 * values for both shifts.
	 */
	private void shiftItems(final int yShift, final int auxYShift) {
		int i = 0;
		String description = null;
		while (i < this.listItems.length) {
			int frame;
			if (i == cursor) {
				description = this.listItems[i].label;
				if (mode == 52) {
					int ownsSkill = 0;
					for (int j = 0; j < GameScreen.scene.skillTable.length; ++j) {
						if (this.getItem(i).itemId == GameScreen.scene.skillTable[j][0] && GameScreen.scene.skillTable[j][1] == 0) {
							ownsSkill = 1;
						}
					}
					if (ownsSkill == 1) {
						frame = 3;
					}
					else {
						frame = 1;
					}
				}
				else {
					frame = 1;
				}
			}
			else if (mode == 52) {
				int ownsSkill = 0;
				for (int j = 0; j < GameScreen.scene.skillTable.length; ++j) {
					if (this.getItem(i).itemId == GameScreen.scene.skillTable[j][0] && GameScreen.scene.skillTable[j][1] == 0) {
						ownsSkill = 1;
					}
				}

				if (ownsSkill == 1) {
					frame = 2;
				}
				else {
					frame = 0;
				}
			}
			else {
				frame = 0;
			}
			this.listItems[i].frame = (byte)frame;
			// y places the row and auxY its icon, so both move together to stay aligned.
			this.listItems[i].y += yShift * this.listItems[i].height;
			this.listItems[i].auxY += auxYShift * this.listItems[i].height;
			++i;
		}
		this.widgets[this.widgets.length - 3].setWrappedText(description, 1);
		this.updateScrollBar();
	}

	// positions and sizes the scroll bar thumb
	private void updateScrollBar() {
		// An empty list would mean dividing by zero, so the thumb is left as it is.
		if (this.itemCount <= 0) {
			return;
		}
		// The thumb starts at the same fraction of the track as scrollOffset is of itemCount, and
		// its length is the window's share. For example, a 100 track with 20 items, offset 12 and
		// a window of 8 gives auxY = y + 60 and auxHeight = 40. Multiplying before dividing keeps
		// integer precision.
		this.widgets[this.widgets.length - 4].auxY = this.widgets[this.widgets.length - 4].y + this.scrollOffset * this.widgets[this.widgets.length - 4].height / this.itemCount;
		this.widgets[this.widgets.length - 4].auxHeight = this.widgets[this.widgets.length - 4].height * (this.visibleEnd - this.scrollOffset) / this.itemCount;
	}

	/**
	 * Builds the tab strip from scratch, one box per tab from left to right. The selected tab uses
	 * icon image 14 with frame 0 and the others image 15 with frame 1; secondFrame i picks the
	 * icon drawn for tab i.
	 */
	private void buildTabs() {
		this.tabItems = null;
		byte tabTotal = 5;
		if (this.mode == 52) {
			tabTotal = 4;
		}
		for (int i = 0; i < tabTotal; ++i) {
			int iconImage;
			int frame;
			if (i == tab) {
				iconImage = 14;
				frame = 0;
			}
			else {
				iconImage = 15;
				frame = 1;
			}
			// Each add copies the array and makes it one longer, so tabs end up in order 0 to
			// tabTotal-1 and tabCount matches them. Mode 52 gets 4 tabs, the others 5.
			final MessageBox[] newBoxes = new MessageBox[(this.tabItems == null) ? 1 : (this.tabItems.length + 1)];
			for (int j = 0; j < newBoxes.length - 1; ++j) {
				newBoxes[j] = new MessageBox();
				if (this.tabItems[j] != null) {
					newBoxes[j] = this.tabItems[j];
				}
			}
			newBoxes[newBoxes.length - 1] = new MessageBox();
			final MessageBox box = newBoxes[newBoxes.length - 1];
			box.imageIndex = 16;
			box.secondImageIndex = (byte)iconImage;
			box.frame = (byte)frame;
			box.secondFrame = (byte)i;
			// Each tab is half of sprite 16 wide, starting at x 22. i * width / 2 is evaluated
			// left to right, so a width of 40 puts tab 2 at 22 + 40 = 62. The icon is centred in
			// the tab and is one of ten stacked frames.
			box.x = (short)(22 + i * this.sizes[16][0] / 2);
			box.y = 26;
			box.width = (short)(this.sizes[16][0] / 2);
			box.height = this.sizes[16][1];
			box.auxX = (short)(22 + i * this.sizes[16][0] / 2 + (this.sizes[16][0] / 2 - this.sizes[iconImage][0]) / 2);
			box.auxY = (short)(26 + (this.sizes[16][1] - this.sizes[iconImage][1] / 10) / 2);
			box.auxWidth = this.sizes[iconImage][0];
			box.auxHeight = (short)(this.sizes[iconImage][1] / 10);
			box.style = 9;
			this.tabItems = null;
			this.tabItems = new MessageBox[newBoxes.length];
			for (int j = 0; j < newBoxes.length; ++j) {
				this.tabItems[j] = new MessageBox();
				this.tabItems[j] = newBoxes[j];
			}
		}
		this.tabCount = this.tabItems.length;
	}

	/**
	 * Restyles the existing tab boxes for the new tab, then reloads the list with reset so the
	 * cursor and window start at the top. nextTab and prevTab call this after changing tab.
	 */
	private void updateTabFlags() {
		for (int i = 0; i < this.tabItems.length; ++i) {
			int iconImage;
			int frame;
			if (i == tab) {
				iconImage = 14;
				frame = 0;
			}
			else {
				iconImage = 15;
				frame = 1;
			}
			this.tabItems[i].frame = (byte)frame;
			this.tabItems[i].secondImageIndex = (byte)iconImage;
		}
		this.reloadItems(true);
	}

	/**
	 * Loads the current tab's list for the mode. With reset false, the cursor and window are kept
	 * and the rows are rebuilt in place. Nothing happens before buildTabs has run.
	 */
	private void reloadItems(final boolean reset) {
		if (this.tabItems == null) {
			return;
		}
		switch (tab) {
			case 0: {
				switch (mode) {
					case 21:
					case 51: {
						showItems(BattleScene.bagItems, reset);
						break;
					}
					case 22: {
						showItems(StoryScene.inventory, reset);
						break;
					}
					case 52: {
						showItems(StoryScene.shopItems, reset);
						break;
					}
				}
				break;
			}
			case 1: {
				switch (mode) {
					case 21:
					case 51: {
						if (BattleScene.weaponItems != null) {
							showItems(BattleScene.weaponItems, reset);
						}
						else {
							showItems(null, reset);
						}
						break;
					}
					case 22: {
						showItems(StoryScene.hallWeaponItems, reset);
						break;
					}
					case 52: {
						showItems(StoryScene.shopWeaponItems, reset);
						break;
					}
				}
				break;
			}
			case 2: {
				switch (mode) {
					case 21:
					case 51: {
						showItems(BattleScene.armourItems, reset);
						break;
					}
					case 22: {
						showItems(StoryScene.hallArmourItems, reset);
						break;
					}
					case 52: {
						showItems(StoryScene.shopArmourItems, reset);
						break;
					}
				}
				break;
			}
			case 3: {
				switch (mode) {
					case 21:
					case 51: {
						showItems(BattleScene.potionItems, reset);
						break;
					}
					case 22: {
						showItems(StoryScene.hallPotionItems, reset);
						break;
					}
					case 52: {
						showItems(StoryScene.shopPotionItems, reset);
						break;
					}
				}
				break;
			}
			// Mode 52 has no fourth list tab, so only the other modes appear here.
			case 4: {
				switch (mode) {
					case 21: 
					case 51: {
						showItems(BattleScene.materialItems, reset);
						break;
					}
					case 22: {
						showItems(StoryScene.hallMaterialItems, reset);
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Without a popup, the arrows and digits 2, 4, 6 and 8 move the cursor or tab, softKey2 leaves
	 * by changing mode, and the confirm keys open the quantity popup. With a popup, left and right
	 * change the quantity, softKey2 cancels and confirm applies the amount. Zeroing idleTicks
	 * first makes tick wait its full delay after each press.
	 */
	public final void handleKey(final int keyCode) {
		idleTicks = 0;
		if (this.popupItems == null) {
			if (keyCode == GameScreen.leftKey || keyCode == GameScreen.digitKey4) {
				// The flag is set before moving because prevTab clears it on reaching tab 0;
				// setting it afterwards would keep the repeat going. The box at x 5 then moves one
				// pixel left.
				tabDir = 1;
				prevTab();
				this.widgets[this.widgets.length - 7].x--;
				return;
			}
			if (keyCode == GameScreen.rightKey || keyCode == GameScreen.digitKey6) {
				tabDir = 2;
				nextTab();
				this.widgets[this.widgets.length - 8].x++;
				return;
			}
			if (keyCode == GameScreen.upKey || keyCode == GameScreen.digitKey2) {
				// moveUp clears scrollDir at row 0, so the flag must be set before the move. The
				// box at y 50 then moves one pixel up.
				this.scrollDir = 1;
				moveUp();
				this.widgets[this.widgets.length - 5].y--;
				return;
			}
			if (keyCode == GameScreen.downKey || keyCode == GameScreen.digitKey8) {
				this.scrollDir = 2;
				moveDown();
				this.widgets[this.widgets.length - 6].y++;
				return;
			}
			if (keyCode == GameScreen.softKey2) {
				// Modes 51 and 52 become 8, and modes 21 and 22 become 5; tick acts on neither.
				switch (this.mode) {
					case 51:
					case 52: {
						this.mode=8;
						break;
					}
					case 21:
					case 22: {
						this.mode = 5;
						break;
					}
				}
				return;
			}
			if (keyCode == GameScreen.softKey1 || keyCode == GameScreen.fireKey || keyCode == GameScreen.digitKey5) {
				// Confirm does nothing with no rows. In mode 52 it also does nothing when the item
				// has a skillTable entry whose column 1 is 0.
				if (this.listItems != null) {
					if (mode == 52) {
						int ownsSkill = 0;
						for (int i = 0; i < GameScreen.scene.skillTable.length; ++i) {
							if (this.getItem(cursor).itemId == GameScreen.scene.skillTable[i][0]) {
								if (GameScreen.scene.skillTable[i][1] == 0) {
									ownsSkill = 1;
								}
							}
						}
						if (ownsSkill == 1) {
							return;
						}
					}
						// Adds four popup boxes in order: prompt, two-digit counter, right box at
						// x 141 and left box at x 80. The key handling below and updateCounter
						// depend on this order. The prompt text is centred by four glyph widths in
						// a 97-wide box that is itself centred on screen; the counter centres two
						// '0' widths in a 35-wide box.
						this.addPopup((byte)3, (byte)7, 16770757, 7487488, "Enter the number", (short)((GameScreen.screenWidth - 97) / 2 + (97 - (GameMenu.font.charWidth('\u786e') << 2)) / 2), (short)87, (short)((GameScreen.screenWidth - 97) / 2), (short)84, (short)97, (short)43);
						this.addPopup((byte)3, (byte)7, 7487488, 16776192, "00", (short)(101 + (35 - (GameMenu.font.charWidth('0') << 1)) / 2), (short)104, (short)101, (short)103, (short)35, (short)18);
						this.addPopupIcon((byte)7, (byte)12, (byte)1, (short)141, (short)107, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
						this.addPopupIcon((byte)7, (byte)12, (byte)0, (short)80, (short)107, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
				}
			}
		}
		else {
			if (keyCode == GameScreen.leftKey || keyCode == GameScreen.digitKey4) {
				// The last popup box, the left one, moves one pixel left, and the held-key repeat
				// is set to decrease.
				this.popupItems[this.popupItems.length - 1].x--;
				this.repeatDir = 1;
				this.decreaseQuantity();
			}
			else if (keyCode == GameScreen.rightKey || keyCode == GameScreen.digitKey6) {
				// The second-to-last popup box, the right one, moves one pixel right, and the
				// repeat is set to increase.
				this.popupItems[this.popupItems.length - 2].x++;
				this.repeatDir = 2;
				this.increaseQuantity();
			}
			else if (keyCode == GameScreen.softKey2) {
				// Cancel closes the popup with no item call.
				this.quantity = 0;
				this.popupItems = null;
			}
			else if (keyCode == GameScreen.softKey1 || keyCode == GameScreen.fireKey || keyCode == GameScreen.digitKey5) {
					boolean tradeResult = false;
					// Each mode makes its own calls. The item id is read through getItem before
					// the second call, and the list position comes from getPageIndex and
					// getLocalIndex. Only modes 21, 22 and 51 set tradeResult; mode 52 leaves it
					// false.
					switch (mode) {
						case 21: {
								StoryScene.addItemAmount(this.getItem(cursor).itemId, quantity, false);
								tradeResult = GameScreen.scene.useItem((byte) this.getPageIndex(), (byte) this.getLocalIndex(), this.quantity, false);
								break;
							}
						case 22: {
								GameScreen.scene.addItem(this.getItem(cursor).itemId, quantity, false);
								tradeResult = StoryScene.consumeItem((byte) this.getPageIndex(), (byte) this.getLocalIndex(), this.quantity);
								break;
							}
						case 51: {
								tradeResult = GameScreen.scene.useItem((byte) this.getPageIndex(), (byte) this.getLocalIndex(), this.quantity, true);
								break;
							}
						case 52: {
								GameScreen.scene.addItem(this.getItem(cursor).itemId, quantity, true);
								break;
							}
					}
				// After the gold line is refreshed, reloadItems gets tradeResult. True returns the
				// cursor to the top; false rebuilds the rows at the current cursor and window.
				this.goldLabel.lines[1] = GameScreen.scene.gold + " z";
				this.quantity = 0;
				this.popupItems = null;
				this.reloadItems(tradeResult);
			}
		}
	}
	/**
	 * Appends one text box to popupItems, creating the array when null.
	 */
	private void addPopup(final byte style, final byte imageIndex, final int color, final int textColor, final String text, final short auxX, final short auxY, final short x, final short y, final short width, final short height) {
		// Each call copies the existing references in order into an array one longer and puts the
		// new box last, so indices follow call order. The other add methods grow their arrays the
		// same way.
		final MessageBox[] newBoxes = new MessageBox[(this.popupItems == null) ? 1 : (this.popupItems.length + 1)];
		for (int i = 0; i < newBoxes.length - 1; ++i) {
			newBoxes[i] = new MessageBox();
			if (this.popupItems[i] != null) {
				newBoxes[i] = this.popupItems[i];
			}
		}
		newBoxes[newBoxes.length - 1] = new MessageBox();
		newBoxes[newBoxes.length - 1].configureText((byte)3, (byte)7, color, textColor, text, auxX, auxY, x, y, width, height);
		this.popupItems = null;
		this.popupItems = new MessageBox[newBoxes.length];
		for (int j = 0; j < newBoxes.length; ++j) {
			this.popupItems[j] = new MessageBox();
			this.popupItems[j] = newBoxes[j];
		}
	}

	/**
	 * Appends one image box to popupItems, configured through MessageBox.configure.
	 */
	private void addPopupIcon(final byte style, final byte imageIndex, final byte frame, final short x, final short y, final short width, final short height) {
		final MessageBox[] newBoxes = new MessageBox[(this.popupItems == null) ? 1 : (this.popupItems.length + 1)];
		for (int i = 0; i < newBoxes.length - 1; ++i) {
			newBoxes[i] = new MessageBox();
			if (this.popupItems[i] != null) {
				newBoxes[i] = this.popupItems[i];
			}
		}
		newBoxes[newBoxes.length - 1] = new MessageBox();
		newBoxes[newBoxes.length - 1].configure((byte)7, (byte)12, frame, x, (short)107, width, height);
		this.popupItems = null;
		this.popupItems = new MessageBox[newBoxes.length];
		for (int j = 0; j < newBoxes.length; ++j) {
			this.popupItems[j] = new MessageBox();
			this.popupItems[j] = newBoxes[j];
		}
	}

	/**
	 * Appends one row to listItems. Rows are addressed by cursor index, so they must be added in
	 * list order. lines holds name, price and count, and label holds the description that
	 * shiftItems shows.
	 */
	private void addListRow(final byte imageIndex, final byte secondImageIndex, final byte frame, final byte secondFrame, final String name, final String priceText, final String countText, final String description, final short x, final short y, final short width, final short height, final short auxX, final short auxY, final short auxWidth, final short auxHeight) {
		final MessageBox[] newBoxes = new MessageBox[(this.listItems == null) ? 1 : (this.listItems.length + 1)];
		for (int i = 0; i < newBoxes.length - 1; ++i) {
			newBoxes[i] = new MessageBox();
			if (this.listItems[i] != null) {
				newBoxes[i] = this.listItems[i];
			}
		}
		newBoxes[newBoxes.length - 1] = new MessageBox();
		final MessageBox row = newBoxes[newBoxes.length - 1];
		row.imageIndex = 8;
		row.secondImageIndex = 17;
		row.frame = frame;
		row.secondFrame = secondFrame;
		row.lines = new String[3];
		row.lines[0] = name;
		row.lines[1] = priceText;
		row.lines[2] = countText;
		row.label = description;
		row.x = 10;
		row.y = y;
		row.width = width;
		row.height = height;
		row.auxX = 12;
		row.auxY = auxY;
		row.auxWidth = auxWidth;
		row.auxHeight = auxHeight;
		row.style = 6;
		this.listItems = null;
		this.listItems = new MessageBox[newBoxes.length];
		for (int j = 0; j < newBoxes.length; ++j) {
			this.listItems[j] = new MessageBox();
			this.listItems[j] = newBoxes[j];
		}
	}

	/**
	 * Appends a solid-colour box with style 11. Its auxY and auxHeight start equal to y and
	 * height, and updateScrollBar later changes these two.
	 */
	private void addWidget(final byte style, final int color, final short x, final short y, final short width, final short height) {
		final MessageBox[] newBoxes = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < newBoxes.length - 1; ++i) {
			newBoxes[i] = new MessageBox();
			if (this.widgets[i] != null) {
				newBoxes[i] = this.widgets[i];
			}
		}
		newBoxes[newBoxes.length - 1] = new MessageBox();
		final MessageBox box = newBoxes[newBoxes.length - 1];
		box.color = color;
		box.x = x;
		box.y = y;
		box.auxY = y;
		box.width = width;
		box.height = height;
		box.auxHeight = height;
		box.style = 11;
		this.widgets = null;
		this.widgets = new MessageBox[newBoxes.length];
		for (int j = 0; j < newBoxes.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = newBoxes[j];
		}
	}

	/**
	 * Appends one widget set up by MessageBox.configure with the given style, image, frame and
	 * bounds.
	 */
	private void addWidgetBox(final byte style, final byte imageIndex, final byte frame, final short x, final short y, final short width, final short height) {
		final MessageBox[] newBoxes = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < newBoxes.length - 1; ++i) {
			newBoxes[i] = new MessageBox();
			if (this.widgets[i] != null) {
				newBoxes[i] = this.widgets[i];
			}
		}
		newBoxes[newBoxes.length - 1] = new MessageBox();
		newBoxes[newBoxes.length - 1].configure(style, imageIndex, frame, x, y, width, height);
		this.widgets = null;
		this.widgets = new MessageBox[newBoxes.length];
		for (int j = 0; j < newBoxes.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = newBoxes[j];
		}
	}

	/**
	 * Appends one text widget set up through MessageBox.configureText.
	 */
	private void addWidgetText(final byte style, final byte imageIndex, final int color, final int textColor, final String text, final short auxX, final short auxY, final short x, final short y, final short width, final short height) {
		final MessageBox[] newBoxes = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < newBoxes.length - 1; ++i) {
			newBoxes[i] = new MessageBox();
			if (this.widgets[i] != null) {
				newBoxes[i] = this.widgets[i];
			}
		}
		newBoxes[newBoxes.length - 1] = new MessageBox();
		newBoxes[newBoxes.length - 1].configureText((byte)3, (byte)7, color, textColor, text, (short)11, auxY, (short)6, y, width, height);
		this.widgets = null;
		this.widgets = new MessageBox[newBoxes.length];
		for (int j = 0; j < newBoxes.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = newBoxes[j];
		}
	}

	/**
	 * Appends one image widget with the given style, image index and bounds.
	 */
	private void addWidgetImage(final byte style, final byte imageIndex, final short x, final short y, final short width, final short height) {
		final MessageBox[] newBoxes = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < newBoxes.length - 1; ++i) {
			newBoxes[i] = new MessageBox();
			if (this.widgets[i] != null) {
				newBoxes[i] = this.widgets[i];
			}
		}
		newBoxes[newBoxes.length - 1] = new MessageBox();
		final MessageBox box = newBoxes[newBoxes.length - 1];
		box.x = x;
		box.y = y;
		box.width = width;
		box.height = height;
		box.style = style;
		box.imageIndex = imageIndex;
		this.widgets = null;
		this.widgets = new MessageBox[newBoxes.length];
		for (int j = 0; j < newBoxes.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = newBoxes[j];
		}
	}

	/**
	 * The counter is third from the end, the second popup box. Values below 10 get a leading zero,
	 * so 7 shows as "07". The method does nothing while the popup is closed.
	 */
	private void updateCounter() {
		if (this.popupItems == null) {
			return;
		}
		if (this.quantity < 10) {
			this.popupItems[this.popupItems.length - 3].setWrappedText("0" + this.quantity, 0);
			return;
		}
			this.popupItems[this.popupItems.length - 3].setWrappedText(String.valueOf(this.quantity), 0);
	}

	/**
	 * cap starts as the selected item's count. nowQ is the count of the same id in BattleScene's
	 * weapon, armour or potion list, chosen by id range: below 21, below 31, below 41. Ids of 41
	 * and above leave nowQ at 0.
	 */
	private void increaseQuantity() {
		int cap = 0;
		cap = this.getItem(cursor).count;
		byte nowQ = 0;
		if (this.getItem(cursor).itemId < 21) {
			if (BattleScene.weaponItems != null) {
				for (int i = 0; i < BattleScene.weaponItems.length; ++i) {
					if (BattleScene.weaponItems[i].itemId == this.getItem(cursor).itemId) {
						nowQ = BattleScene.weaponItems[i].count;
					}
				}
			}
		}
		else if (this.getItem(cursor).itemId < 31) {
			if (BattleScene.armourItems != null) {
				for (int i = 0; i < BattleScene.armourItems.length; ++i) {
					if (BattleScene.armourItems[i].itemId == this.getItem(cursor).itemId) {
						nowQ = BattleScene.armourItems[i].count;
					}
				}
			}
		}
		else if (this.getItem(cursor).itemId < 41) {
			if (BattleScene.potionItems != null) {
				for (int i = 0; i < BattleScene.potionItems.length; ++i) {
					if (BattleScene.potionItems[i].itemId == this.getItem(cursor).itemId) {
						nowQ = BattleScene.potionItems[i].count;
					}
				}
			}
		}

		// In mode 52 the limit is gold / price, and quantity + nowQ must also stay under 99. With
		// nowQ 97, quantity reaches 2; the next press clears the repeat instead.
		if (this.mode == 52) {
			cap = GameScreen.scene.gold / this.getItem(cursor).price;
			if (this.quantity < cap) {
				if (this.quantity + nowQ < 99) {
					++this.quantity;
				}
				else {
					this.repeatDir = 0;
				}
			}
		}
		else if (this.quantity < cap) {
			++this.quantity;
		}

		// Reaching the cap clears repeatDir so the held key stops repeating. In mode 52 the cap is
		// how many the gold buys, for example 250 gold at price 30 gives 8; in other modes it is
		// the row's count value.
		if (this.quantity == cap) {
			this.repeatDir = 0;
		}
		this.updateCounter();
	}

	/**
	 * Never goes below 0, and reaching 0 clears the repeat.
	 */
	private void decreaseQuantity() {
		if (this.quantity > 0) {
			--this.quantity;
		}
		if (this.quantity == 0) {
			this.repeatDir = 0;
		}
		this.updateCounter();
	}

	/**
	 * Steps down, wrapping from the last row to 0. Reaching the last row clears scrollDir, so
	 * auto-repeat stops there; only a new key press wraps.
	 */
	private void moveDown() {
		if (cursor < this.itemCount - 1) {
			++cursor;
			if (cursor == this.itemCount - 1) {
				this.scrollDir = 0;
			}
		}
		else {
			cursor = 0;
		}
		this.scrollItems();
	}

	/**
	 * Steps up, wrapping from row 0 to the last row. Reaching row 0 clears scrollDir, so
	 * auto-repeat stops at the top.
	 */
	private void moveUp() {
		if (cursor > 0) {
			--cursor;
			if (cursor == 0) {
				this.scrollDir = 0;
			}
		}
		else {
			cursor = this.itemCount - 1;
		}
		this.scrollItems();
	}

	/**
	 * Same wrap and repeat-stop rule for tabs, followed by restyling the tabs and reloading the
	 * list.
	 */
	private void nextTab() {
		if (tab < this.tabCount - 1) {
			++tab;
			if (tab == this.tabCount - 1) {
				this.tabDir = 0;
			}
		}
		else {
			tab = 0;
		}
		this.updateTabFlags();
	}

	/**
	 * Mirror of nextTab. From tab 0 it wraps to the last tab, and reaching tab 0 clears tabDir.
	 */
	private void prevTab() {
		if (tab > 0) {
			--tab;
			if (tab == 0) {
				this.tabDir = 0;
			}
		}
		else {
			tab = this.tabCount - 1;
		}
		this.updateTabFlags();
	}

	/**
	 * Drives auto-repeat for held directions. Without a popup, idleTicks grows while scrollDir or
	 * tabDir is set; with a popup, it grows while repeatDir is set. Otherwise it is held at 0.
	 */
	public final void tick() {
		if (this.mode >= 21) {
			if (this.popupItems == null) {
				if (this.scrollDir == 0 && this.tabDir == 0) {
					this.idleTicks = 0;
				}
				else {
					++this.idleTicks;
				}
			}
			else if (this.repeatDir != 0) {
				++this.idleTicks;
			}
			else {
				this.idleTicks = 0;
			}
			// Tab repeat fires at idleTicks 11, 17, 23 and so on: every 6 ticks once past the
			// first 5.
			if (this.idleTicks % 6 == 5 && this.idleTicks > 5) {
				if (this.tabDir == 1) {
					this.prevTab();
				}
				else if (this.tabDir == 2) {
					this.nextTab();
				}
			}
			// Cursor and quantity repeats fire at 7, 11, 15 and so on: every 4 ticks once past the
			// first 5.
			if (this.idleTicks % 4 == 3 && this.idleTicks > 5) {
				if (this.scrollDir == 1) {
					this.moveUp();
				}
				else if (this.scrollDir == 2) {
					this.moveDown();
				}
				if (this.repeatDir == 1) {
					this.decreaseQuantity();
				}
				else if (this.repeatDir == 2) {
					this.increaseQuantity();
				}
			}
		}
	}
}
