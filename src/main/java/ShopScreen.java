import javax.microedition.lcdui.Image;

public final class ShopScreen
{
	byte mode;
	private int idleTicks;
	private int cursor = 0;
	private int tab = 0;
	private int itemCount;
	private int tabCount;
	int scrollOffset;
	int visibleCount;
	MessageBox[] widgets;
	MessageBox[] listItems;
	MessageBox[] tabItems;
	MessageBox[] popupItems;
	MessageBox goldLabel;
	byte scrollDir = 0;
	byte tabDir = 0;
	byte repeatDir = 0;
	private byte quantity;
	private short[][] sizes;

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
				// Sprite sizes are stored once, because all layout below and in later rebuilds
				// reads them here. Sheets are split into frames by dividing: /19 for sprite 1, /4
				// for 8, /9 for 17.
				this.sizes = new short[sprites.length][2];
				for (int i = 0; i < sprites.length; ++i) {
					this.sizes[i][0] = (short)sprites[i].getWidth();
					this.sizes[i][1] = (short)sprites[i].getHeight();
				}
				// Four tiles of sprite 9 laid out in a 2×2 grid fill the background starting at
				// the origin.
				this.addWidgetImage((byte)21, (byte)9, (short)0, (short)0, this.sizes[9][0], this.sizes[9][1]);
				this.addWidgetImage((byte)22, (byte)9, this.sizes[9][0], (short)0, this.sizes[9][0], this.sizes[9][1]);
				this.addWidgetImage((byte)23, (byte)9, (short)0, this.sizes[9][1], this.sizes[9][0], this.sizes[9][1]);
				this.addWidgetImage((byte)24, (byte)9, this.sizes[9][0], this.sizes[9][1], this.sizes[9][0], this.sizes[9][1]);
				this.addWidgetImage((byte)1, (byte)0, (short)((GameScreen.screenWidth - this.sizes[0][0]) / 2), (short)5, this.sizes[0][0], this.sizes[0][1]);
				this.addWidgetImage((byte)2, (byte)7, (short)6, (short)43, (short)(GameScreen.screenWidth - 12), (short)150);
				this.addWidgetImage((byte)10, (byte)18, (short)212, (short)47, this.sizes[18][0], (short)142);
				if (this.mode == 21 || this.mode == 22) {
					this.addWidgetBox((byte)8, (byte)1, (byte)1, (short)(GameScreen.screenWidth / 2 - this.sizes[1][0] - this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				else if (this.mode == 51 || this.mode == 52) {
					this.addWidgetBox((byte)8, (byte)1, (byte)4, (short)(GameScreen.screenWidth / 2 - this.sizes[1][0] - this.sizes[11][0] / 2), (short)(5 + (this.sizes[0][1] - this.sizes[1][1] / 19) / 2), this.sizes[1][0], (short)(this.sizes[1][1] / 19));
				}
				this.addWidgetImage((byte)1, (byte)11, (short)((GameScreen.screenWidth - this.sizes[11][0]) / 2), (short)(5 + (this.sizes[0][1] - this.sizes[11][1]) / 2), this.sizes[11][0], this.sizes[11][1]);
				if (this.mode == 21) {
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
				goldString = new StringBuffer(String.valueOf(String.valueOf(GameScreen.scene.gold))).append(" z").toString();
				goldTextWidth = this.sizes[10][0];
				goldTextHeight = this.sizes[10][1];
				// goldLabel is made only once and kept out of widgets. handleKey later updates its
				// second line.
				if (this.goldLabel == null) {
					this.goldLabel = new MessageBox();
					this.goldLabel.imageIndex = 10;
					this.goldLabel.slideFactor = 0;
					this.goldLabel.lines = new String[2];
					this.goldLabel.lines[0] = "Gold:";
					this.goldLabel.lines[1] = goldString;
					this.goldLabel.x = 6;
					this.goldLabel.y = 193;
					this.goldLabel.width = goldTextWidth;
					this.goldLabel.height = goldTextHeight;
					this.goldLabel.style = 5;
				}
				this.addWidgetBox((byte)7, (byte)12, (byte)1, (short)(GameScreen.screenWidth - 5 - this.sizes[12][0] / 2), (short)31, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
				this.addWidgetBox((byte)7, (byte)12, (byte)0, (short)5, (short)31, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
				this.addWidgetBox((byte)8, (byte)13, (byte)1, (short)214, (short)173, this.sizes[13][0], (short)(this.sizes[13][1] / 2));
				// These two boxes are the scroll arrows. They must come right before the track
				// widget, whose position and height are taken from them as the last two entries.
				this.addWidgetBox((byte)8, (byte)13, (byte)0, (short)this.widgets[this.widgets.length - 1].x, (short)50, this.sizes[13][0], (short)(this.sizes[13][1] / 2));
				this.addWidget((byte)11, 16765440, (short)(this.widgets[this.widgets.length - 2].x + 1), (short)(this.widgets[this.widgets.length - 1].y + this.sizes[13][1] / 2 + 2), (short)(this.sizes[13][0] - 2), (short)(this.widgets[this.widgets.length - 2].y - this.widgets[this.widgets.length - 1].y - this.sizes[13][1] / 2 - 4));
				this.addWidgetText((byte)3, (byte)7, 16770757, 7487488, " ", (short)11, (short)(193 + this.sizes[10][1] + 5), (short)6, (short)(193 + this.sizes[10][1]), (short)(GameScreen.screenWidth - 12), (short)(GameScreen.screenHeight - 193 - this.sizes[10][1] - 10));
				this.addWidgetBox((byte)7, (byte)3, (byte)0, (short)0, (short)(GameScreen.screenHeight - this.sizes[3][1]), (short)(this.sizes[3][0] / 2), this.sizes[3][1]);
				this.addWidgetBox((byte)7, (byte)3, (byte)1, (short)(GameScreen.screenWidth - this.sizes[3][0] / 2), (short)(GameScreen.screenHeight - this.sizes[3][1]), (short)(this.sizes[3][0] / 2), this.sizes[3][1]);
				// Each mode first merges its source lists, then shows tab 0 and builds the tabs.
				// showItems needs the widgets above to be present, because it reads widget 5 and
				// the last few widgets.
				switch (mode) {
					case 21:
					case 51: {
						StoryScene.combineItemLists();
						((ShopScreen)this).showItems(BattleScene.playerGroup, true);
						((ShopScreen)this).buildTabs();
						break;
					}
					case 22: {
						StoryScene.combineTierSlots();
						((ShopScreen)this).showItems(StoryScene.inventory, true);
						((ShopScreen)this).buildTabs();
						break;
					}
					case 52: {
						((ShopScreen)this).showItems(StoryScene.allSlots, true);
						((ShopScreen)this).buildTabs();
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * This gives the cursor's index within its own list: on tab 0 it subtracts the lengths of the
	 * lists in front; on the other tabs it is the cursor itself.
	 */
	private int getLocalIndex() {
		int d2 = 0;
		int d3 = 0;
		int d4 = 0;
		int n7 = 0;
		switch (tab) {
			case 0: {
				if (this.mode == 21 || this.mode == 51) {
					if (BattleScene.popupManager != null) {
						d2 = BattleScene.popupManager.length;
					}
					if (BattleScene.savedStats != null) {
						d3 = BattleScene.savedStats.length;
					}
					if (BattleScene.weaponArrays != null) {
						d4 = BattleScene.weaponArrays.length;
					}
				}
				else if (this.mode == 22) {
					if (StoryScene.commonItems != null) {
						d2 = StoryScene.commonItems.length;
					}
					if (StoryScene.rareItems != null) {
						d3 = StoryScene.rareItems.length;
					}
					if (StoryScene.epicItems != null) {
						d4 = StoryScene.epicItems.length;
					}
				}
				else if (this.mode == 52) {
					if (StoryScene.lowTierSlots != null) {
						d2 = StoryScene.lowTierSlots.length;
					}
					if (StoryScene.midTierSlots != null) {
						d3 = StoryScene.lowTierSlots.length;
					}
					if (StoryScene.highTierSlots != null) {
						d4 = StoryScene.lowTierSlots.length;
					}
				}
				if (cursor < d2) {
					n7 = cursor;
					break;
				}
				if (cursor < d2 + d3) {
					n7 = cursor - d2;
					break;
				}
				if (cursor < d2 + d3 + d4) {
					n7 = cursor - d2 - d3;
					break;
				}
				n7 = cursor - d2 - d3 - d4;
				break;
			}
			case 1: {
				if (this.mode == 21 || this.mode == 51) {
					n7 = cursor;
					break;
				}
				if (this.mode == 22) {
					n7 = cursor;
					break;
				}
				if (this.mode == 52) {
					n7 = cursor;
					break;
				}
				break;
			}
			case 2: {
				if (this.mode == 21 || this.mode == 51) {
					n7 = cursor;
					break;
				}
				if (this.mode == 22) {
					n7 = cursor;
					break;
				}
				if (this.mode == 52) {
					n7 = cursor;
					break;
				}
				break;
			}
			case 3: {
				if (this.mode == 21 || this.mode == 51) {
					n7 = cursor;
					break;
				}
				if (this.mode == 22) {
					n7 = cursor;
					break;
				}
				if (this.mode == 52) {
					n7 = cursor;
					break;
				}
				break;
			}
			case 4: {
				if (this.mode == 21 || this.mode == 51) {
					n7 = cursor;
					break;
				}
				if (this.mode == 22) {
					n7 = cursor;
					break;
				}
				if (this.mode == 52) {
					n7 = cursor;
					break;
				}
				break;
			}
		}
		return n7;
	}

	/**
	 * This returns the list number, 1 to 4, that the cursor's tab-0 position falls in, using the
	 * same length sums as getItem. On the other tabs it is just the tab number.
	 */
	private int getPageIndex() {
		int n2 = tab;
		int d2 = 0;
		int d3 = 0;
		int d4 = 0;
			if (this.mode == 21 || this.mode == 51) {
				if (BattleScene.popupManager != null) {
					d2 = BattleScene.popupManager.length;
				}
				if (BattleScene.savedStats != null) {
					d3 = BattleScene.savedStats.length;
				}
				if (BattleScene.weaponArrays != null) {
					d4 = BattleScene.weaponArrays.length;
				}
			}
			else if (this.mode == 22) {
				if (StoryScene.commonItems != null) {
					d2 = StoryScene.commonItems.length;
				}
				if (StoryScene.rareItems != null) {
					d3 = StoryScene.rareItems.length;
				}
				if (StoryScene.epicItems != null) {
					d4 = StoryScene.epicItems.length;
				}
			}
			else if (this.mode == 52) {
				if (StoryScene.lowTierSlots != null) {
					d2 = StoryScene.lowTierSlots.length;
				}
				if (StoryScene.midTierSlots != null) {
					d3 = StoryScene.midTierSlots.length;
				}
				if (StoryScene.highTierSlots != null) {
					d4 = StoryScene.highTierSlots.length;
				}
			}
			switch (tab) {
				case 0: {
					if (cursor + 1 <= d2) {
						n2 = 1;
						break;
					}
					if (cursor + 1 <= d2 + d3) {
						n2 = 2;
						break;
					}
					if (cursor + 1<= d2 + d3 + d4) {
						n2 = 3;
						break;
					}
					n2 = 4;
					break;
				}
			}
		return n2;
	}
	/**
	 * Tab 0 shows all lists one after another. An index n is mapped into one list by subtracting
	 * the lengths of the lists before it; for example lengths 3, 4 and 2 send n = 8 to the third
	 * list at index 1. Anything past those goes to the fourth list.
	 */
	private ItemData getItem(final int n) {
		int n2 = 0;
		ItemData[] array = null;
			switch (tab) {
				case 0: {
					int length = 0;
					int length2 = 0;
					int length3 = 0;
					if (mode == 21 || mode == 51) {
						if (BattleScene.popupManager == null) {
							length = 0;
						}
						else {
							length = BattleScene.popupManager.length;
						}
						if (BattleScene.savedStats == null) {
							length2 = 0;
						}
						else {
							length2 = BattleScene.savedStats.length;
						}
						if (BattleScene.weaponArrays == null) {
							length3 = 0;
						}
						else {
							length3 = BattleScene.weaponArrays.length;
						}
						if (n < length) {
							n2 = n;
							array = BattleScene.popupManager;
							break;
						}
						if (n < length + length2) {
							n2 = n - length;
							array = BattleScene.savedStats;
							break;
						}
						if (n < length + length2 + length3) {
							n2 = n - length - length2;
							array = BattleScene.weaponArrays;
							break;
						}
						n2 = n - length - length2 - length3;
						array = BattleScene.weaponListB;
						break;
					}
					else if (mode == 22) {
						if (StoryScene.commonItems == null) {
							length = 0;
						}
						else {
							length = StoryScene.commonItems.length;
						}
						if (StoryScene.rareItems == null) {
							length2 = 0;
						}
						else {
							length2 = StoryScene.rareItems.length;
						}
						if (StoryScene.epicItems == null) {
							length3 = 0;
						}
						else {
							length3 = StoryScene.epicItems.length;
						}
						if (n < length) {
							n2 = n;
							array = StoryScene.commonItems;
							break;
						}
						if (n < length + length2) {
							n2 = n - length;
							array = StoryScene.rareItems;
							break;
						}
						if (n < length + length2 + length3) {
							n2 = n - length - length2;
							array = StoryScene.epicItems;
							break;
						}
						n2 = n - length - length2 - length3;
						array = StoryScene.questItems;
						break;
					}
					else if (mode == 52) {
						if (StoryScene.lowTierSlots == null) {
							length = 0;
						}
						else {
							length = StoryScene.lowTierSlots.length;
						}
						if (StoryScene.midTierSlots == null) {
							length2 = 0;
						}
						else {
							length2 = StoryScene.midTierSlots.length;
						}
						if (n < length) {
							n2 = n;
							array = StoryScene.lowTierSlots;
							break;
						}
						if (n < length + length2) {
							n2 = n - length;
							array = StoryScene.midTierSlots;
							break;
						}
						n2 = n - length - length2;
						array = StoryScene.highTierSlots;
						break;
					}
					break;
				}
				case 1: {
					n2 = n;
					if (mode == 21 || mode == 51) {
						array = BattleScene.popupManager;
						break;
					}
					if (mode == 22) {
						array = StoryScene.commonItems;
						break;
					}
					if (mode == 52) {
						array = StoryScene.lowTierSlots;
						break;
					}
					break;
				}
				case 2: {
					n2 = n;
					if (mode == 21 || mode == 51) {
						array = BattleScene.savedStats;
						break;
					}
					if (mode == 22) {
						array = StoryScene.rareItems;
						break;
					}
					if (mode == 52) {
						array = StoryScene.midTierSlots;
						break;
					}
					break;
				}
				case 3: {
					n2 = n;
					if (mode == 21 || mode == 51) {
						array = BattleScene.weaponArrays;
						break;
					}
					if (mode == 22) {
						array = StoryScene.epicItems;
						break;
					}
					if (mode == 52) {
						array = StoryScene.highTierSlots;
						break;
					}
					break;
				}
				case 4: {
					n2 = n;
					if (mode == 21 || mode == 51) {
						array = BattleScene.weaponListB;
						break;
					}
					if (mode == 22) {
						array = StoryScene.questItems;
						break;
					}
					break;
				}
			}
		return array[n2];
	}

	private void showItems(final ItemData[] array, final boolean b) {
		int i = 0;
		String s2 = null;
		String s3 = null;
		int n8 = 0;
		if (b) {
			cursor = 0;
			this.scrollDir = 0;
			if (array != null) {
				this.itemCount = array.length;
				this.scrollOffset = 0;
				// Rows per page equal the list box height divided by one quarter of sprite 8's
				// height, because each row uses one of that sheet's four frames. A shorter list
				// shows all of its rows.
				if (array.length > this.widgets[5].height / (this.sizes[8][1] / 4)) {
					this.visibleCount = this.widgets[5].height / (this.sizes[8][1] / 4);
				}
				else {
					this.visibleCount = array.length;
				}
			}
		}
		// Rows are rebuilt from scratch on every call. A null array leaves listItems null, which
		// scrollItems and the confirm key treat as an empty list.
		this.listItems = null;
		if (array != null) {
			for (int n5 = 0; n5 < array.length; ++n5) {
				byte b2 = 0;
				if (mode == 21 || mode == 51) {
					if (StoryScene.inventory != null) {
						for (int n6 = 0; n6 < StoryScene.inventory.length; ++n6) {
							if (StoryScene.inventory[n6].itemId == array[n5].itemId) {
								b2 = StoryScene.inventory[n6].type;
							}
						}
					}
					// The text reads "type/total", where the total adds the type of the item with
					// the same id from the other list; the last match in that list wins. Mode 52
					// instead shows b2 and, if nothing in inventory matched, repeats b2 as the
					// total.
					s2 = new StringBuffer(String.valueOf(String.valueOf(array[n5].type))).append("/").append(String.valueOf(array[n5].type + b2)).toString();
				}
				else if (mode == 22) {
					if (BattleScene.playerGroup != null) {
						for (int n7 = 0; n7 < BattleScene.playerGroup.length; ++n7) {
							if (BattleScene.playerGroup[n7].itemId == array[n5].itemId) {
								b2 = BattleScene.playerGroup[n7].type;
							}
						}
					}
					s2 = new StringBuffer(String.valueOf(String.valueOf(array[n5].type))).append("/").append(String.valueOf(array[n5].type + b2)).toString();
				}
				else if (mode == 52) {
					if (BattleScene.playerGroup != null) {
						for (int n7 = 0; n7 < BattleScene.playerGroup.length; ++n7) {
							if (BattleScene.playerGroup[n7].itemId == array[n5].itemId) {
								b2 = BattleScene.playerGroup[n7].type;
							}
						}
					}
					int n6 = 0;
					if (StoryScene.inventory != null) {
							for (int n7 = 0; n7 < StoryScene.inventory.length; ++n7) {
								if (StoryScene.inventory[n7].itemId == array[n5].itemId) {
									n6 = StoryScene.inventory[n7].type + b2;
								}
							}
					}
					if (n6 == 0) {
						n6 = b2;
					}
					s2 = new StringBuffer(String.valueOf(String.valueOf(b2))).append("/").append(String.valueOf(n6)).toString();
				}
				int ownsSkill;
				if (n5 == cursor) {
					s3 = array[n5].description;
					if (mode == 52) {
						ownsSkill = 0;
						for (int a27 = 0; a27 < GameScreen.scene.skillTable.length; ++a27) {
							if (this.getItem(n5).itemId == GameScreen.scene.skillTable[a27][0] && GameScreen.scene.skillTable[a27][1] == 0) {
								ownsSkill = 1;
							}
						}
						if (ownsSkill == 1) {
							n8 = 3;
						}
						else {
							n8 = 1;
						}
					}
					else {
						n8 = 1;
					}
				}
				else if (mode == 52) {
					ownsSkill = 0;
					for (int a27 = 0; a27 < GameScreen.scene.skillTable.length; ++a27) {
						if (this.getItem(n5).itemId == GameScreen.scene.skillTable[a27][0] && GameScreen.scene.skillTable[a27][1] == 0) {
							ownsSkill = 1;
						}
					}
					if (ownsSkill == 1) {
						n8 = 2;
					}
					else {
						n8 = 0;
					}
				}
				else {
					n8 = 0;
				}
				// category icon for the item id
				switch (array[n5].itemId) {
					case 21: 
					case 22:
					case 23:
					case 24: {
						i = 2;
						break;
					}
					case 25: 
					case 26:
					case 27: {
						i = 3;
						break;
					}
					case 31: {
						i = 4;
						break;
					}
					case 32: {
						i = 5;
						break;
					}
					case 33: {
						i = 6;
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
						i = 7;
						break;
					}
					case 1:
					case 2:
					case 3:
					case 4: {
						i = 0;
						break;
					}
					case 11: 
					case 12:
					case 13:
					case 14: {
						i = 1;
						break;
					}
				}
				final String string = new StringBuffer(String.valueOf(String.valueOf(array[n5].price))).append("z").toString();
				// Row y is 47 plus the row's position relative to scrollOffset times the row
				// height, so rows before the offset get negative or off-page positions rather than
				// being left out.
				this.addListRow((byte)8, (byte)17, (byte)n8, (byte)i, array[n5].name, string, s2, array[n5].description, (short)10, (short)(47 + (-this.scrollOffset + n5) * (this.sizes[8][1] / 4)), this.sizes[8][0], (short)(this.sizes[8][1] / 4), (short)12, (short)(47 + (-this.scrollOffset + n5) * (this.sizes[8][1] / 4) + (this.sizes[8][1] / 4 - this.sizes[17][1] / 9) / 2), this.sizes[17][0], (short)(this.sizes[17][1] / 9));
			}
		}
		else {
			s3 = " ";
		}
		this.widgets[this.widgets.length - 3].setWrappedText(s3, 1);
		this.updateScrollBar();
	}

	private void scrollItems() {
		if (this.listItems == null) {
			return;
		}
		// scrollOffset is the first visible row and visibleCount is one past the last visible row,
		// not a count. The window is [scrollOffset, visibleCount), and the scroll bar uses
		// visibleCount - scrollOffset as its length.
		if (cursor < this.scrollOffset) {
			if (this.visibleCount != this.itemCount) {
				--this.scrollOffset;
				--this.visibleCount;
				this.shiftItems(1, 1);
				return;
			}
			// When the window already reaches the end and the cursor jumped more than one row
			// above it (a wrap from the bottom), the window snaps back to the top in one shift
			// instead of moving a single row.
			if (this.visibleCount == this.itemCount) {
				if (this.scrollOffset - cursor > 1) {
					this.visibleCount -= this.scrollOffset;
					this.scrollOffset = 0;
					// The shift amount is the number of rows outside the window. Row y and innerY
					// move by that many row heights, so every row stays aligned with the new
					// offset.
					this.shiftItems(this.listItems.length - (this.visibleCount - this.scrollOffset), this.listItems.length - (this.visibleCount - this.scrollOffset));
					return;
				}
				--this.scrollOffset;
				--this.visibleCount;
				this.shiftItems(1, 1);
			}
		}
		else {
			if (cursor >= this.visibleCount) {
				if (this.scrollOffset != 0) {
					++this.scrollOffset;
					++this.visibleCount;
					this.shiftItems(-1, -1);
					return;
				}
				if (this.scrollOffset == 0) {
					// cursor > visibleCount can only follow a wrap past the end, so the window
					// jumps to the last page. The new offset is itemCount minus the window length;
					// for example 20 items with 8 visible gives offset 12 and end 20.
					if (cursor > this.visibleCount) {
						this.scrollOffset = this.itemCount - (this.visibleCount - this.scrollOffset);
						this.visibleCount = this.itemCount;
						this.shiftItems(-(this.listItems.length - (this.visibleCount - this.scrollOffset)), -(this.listItems.length - (this.visibleCount - this.scrollOffset)));
						return;
					}
					++this.scrollOffset;
					++this.visibleCount;
					this.shiftItems(-1, -1);
				}
			}
			else {
				// Even without scrolling, shiftItems is called with 0 so the highlight frames and
				// the description box follow the cursor.
				this.shiftItems(0, 0);
			}
		}
	}

	private void shiftItems(final int n, final int n2) {
		int ownsSkill = 0;
		String s = null;
		while (ownsSkill < this.listItems.length) {
			int n3;
			// Frame 1 or 3 marks the selected row and 0 or 2 an unselected one. In mode 52 the
			// higher value is used when skillTable has the item's id with 0 in its second column,
			// the same rule that makes the confirm key ignore that row.
			if (ownsSkill == cursor) {
				s = this.listItems[ownsSkill].label;
				if (mode == 52) {
					int a27 = 0;
					for (int n4 = 0; n4 < GameScreen.scene.skillTable.length; ++n4) {
						if (this.getItem(ownsSkill).itemId == GameScreen.scene.skillTable[n4][0] && GameScreen.scene.skillTable[n4][1] == 0) {
							a27 = 1;
						}
					}
					if (a27 == 1) {
						n3 = 3;
					}
					else {
						n3 = 1;
					}
				}
				else {
					n3 = 1;
				}
			}
			else if (mode == 52) {
				int a30 = 0;
				for (int n4 = 0; n4 < GameScreen.scene.skillTable.length; ++n4) {
					if (this.getItem(ownsSkill).itemId == GameScreen.scene.skillTable[n4][0] && GameScreen.scene.skillTable[n4][1] == 0) {
						a30 = 1;
					}
				}

				if (a30 == 1) {
					n3 = 2;
				}
				else {
					n3 = 0;
				}
			}
			else {
				n3 = 0;
			}
			this.listItems[ownsSkill].slideFactor = (byte)n3;
			final MessageBox list_ITEM = this.listItems[ownsSkill];
			list_ITEM.y += n * this.listItems[ownsSkill].height;
			final MessageBox list_ITEM3 = this.listItems[ownsSkill];
			list_ITEM3.auxY += n2 * this.listItems[ownsSkill].height;
			++ownsSkill;
		}
		// widgets.length - 3 is the description text box and widgets.length - 4 the scroll bar
		// fill, counting back from the end of the widget list built in the constructor. Adding
		// widgets after them would shift these indexes.
		this.widgets[this.widgets.length - 3].setWrappedText(s, 1);
		this.updateScrollBar();
	}

	// positions and sizes the scroll bar thumb
	private void updateScrollBar() {
		if (this.itemCount <= 0) {
			return;
		}
		// The thumb's top and length scale the window onto the track. For example track height
		// 100, 20 items, offset 5 and end 13 put the thumb 25 pixels down and make it 40 long. The
		// early return avoids dividing by zero on an empty list.
		this.widgets[this.widgets.length - 4].auxY = this.widgets[this.widgets.length - 4].y + this.scrollOffset * this.widgets[this.widgets.length - 4].height / this.itemCount;
		this.widgets[this.widgets.length - 4].auxHeight = this.widgets[this.widgets.length - 4].height * (this.visibleCount - this.scrollOffset) / this.itemCount;
	}

	private void buildTabs() {
		this.tabItems = null;
		byte b = 5;
		if (this.mode == 52) {
			b = 4;
		}
		for (int i = 0; i < b; ++i) {
			int n3;
			int k;
			if (i == tab) {
				n3 = 14;
				k = 0;
			}
			else {
				n3 = 15;
				k = 1;
			}
			// Each add copies the array and makes it one longer, so tabs end up in order 0 to b-1
			// and tabCount matches them. Mode 52 gets 4 tabs, the others 5.
			final MessageBox[] array = new MessageBox[(this.tabItems == null) ? 1 : (this.tabItems.length + 1)];
			for (int j = 0; j < array.length - 1; ++j) {
				array[j] = new MessageBox();
				if (this.tabItems[j] != null) {
					array[j] = this.tabItems[j];
				}
			}
			array[array.length - 1] = new MessageBox();
			final MessageBox box = array[array.length - 1];
			box.imageIndex = 16;
			box.secondImageIndex = (byte)n3;
			box.slideFactor = (byte)k;
			box.secondSlideFactor = (byte)i;
			// Tab width is half of sprite 16's width, since that sheet holds two frames: 0 for
			// selected, 1 for unselected. The icon's height is one tenth of sprite 14 or 15's
			// height, for the ten icon frames.
			box.x = (short)(22 + i * this.sizes[16][0] / 2);
			box.y = 26;
			box.width = (short)(this.sizes[16][0] / 2);
			box.height = this.sizes[16][1];
			box.auxX = (short)(22 + i * this.sizes[16][0] / 2 + (this.sizes[16][0] / 2 - this.sizes[n3][0]) / 2);
			box.auxY = (short)(26 + (this.sizes[16][1] - this.sizes[n3][1] / 10) / 2);
			box.auxWidth = this.sizes[n3][0];
			box.auxHeight = (short)(this.sizes[n3][1] / 10);
			box.style = 9;
			this.tabItems = null;
			this.tabItems = new MessageBox[array.length];
			for (int j = 0; j < array.length; ++j) {
				this.tabItems[j] = new MessageBox();
				this.tabItems[j] = array[j];
			}
		}
		this.tabCount = this.tabItems.length;
	}

	private void updateTabFlags() {
		for (int i = 0; i < this.tabItems.length; ++i) {
			int n2;
			int k;
			if (i == tab) {
				n2 = 14;
				k = 0;
			}
			else {
				n2 = 15;
				k = 1;
			}
			this.tabItems[i].slideFactor = (byte)k;
			this.tabItems[i].secondImageIndex = (byte)n2;
		}
		// Each tab change rebuilds the list with a reset, so the cursor and the scroll go back to
		// the top.
		this.reloadItems(true);
	}

	private void reloadItems(final boolean b) {
		if (this.tabItems == null) {
			return;
		}
		switch (tab) {
			case 0: {
				switch (mode) {
					case 21:
					case 51: {
						showItems(BattleScene.playerGroup, b);
						break;
					}
					case 22: {
						showItems(StoryScene.inventory, b);
						break;
					}
					case 52: {
						showItems(StoryScene.allSlots, b);
						break;
					}
				}
				break;
			}
			case 1: {
				switch (mode) {
					case 21:
					case 51: {
						if (BattleScene.popupManager != null) {
							showItems(BattleScene.popupManager, b);
						}
						else {
							showItems(null, b);
						}
						break;
					}
					case 22: {
						showItems(StoryScene.commonItems, b);
						break;
					}
					case 52: {
						showItems(StoryScene.lowTierSlots, b);
						break;
					}
				}
				break;
			}
			case 2: {
				switch (mode) {
					case 21:
					case 51: {
						showItems(BattleScene.savedStats, b);
						break;
					}
					case 22: {
						showItems(StoryScene.rareItems, b);
						break;
					}
					case 52: {
						showItems(StoryScene.midTierSlots, b);
						break;
					}
				}
				break;
			}
			case 3: {
				switch (mode) {
					case 21:
					case 51: {
						showItems(BattleScene.weaponArrays, b);
						break;
					}
					case 22: {
						showItems(StoryScene.epicItems, b);
						break;
					}
					case 52: {
						showItems(StoryScene.highTierSlots, b);
						break;
					}
				}
				break;
			}
			case 4: {
				switch (mode) {
					case 21: 
					case 51: {
						showItems(BattleScene.weaponListB, b);
						break;
					}
					case 22: {
						showItems(StoryScene.questItems, b);
						break;
					}
				}
				break;
			}
		}
	}

	public final void handleKey(final int n) {
		idleTicks = 0;
		if (this.popupItems == null) {
			if (n == GameScreen.leftKey || n == GameScreen.digitKey4) {
				// The tabDir, scrollDir and repeatDir set on a key press are what tick uses to
				// repeat while the key is held. Each action clears its own direction when it
				// reaches an end.
				tabDir = (byte)(tabDir=1);
				prevTab();
				// Pressing a key moves one arrow widget by a pixel, counted back from the end of
				// widgets: -7 left, -8 right, -5 up, -6 down. The indexes depend on the order in
				// which the constructor adds them.
				this.widgets[this.widgets.length - 7].x--;
				return;
			}
			if (n == GameScreen.rightKey || n == GameScreen.digitKey6) {
				tabDir = (byte)(tabDir=2);
				nextTab();
				this.widgets[this.widgets.length - 8].x++;
				return;
			}
			if (n == GameScreen.upKey || n == GameScreen.digitKey2) {
				this.scrollDir = (byte)(this.scrollDir=1);
				moveUp();
				this.widgets[this.widgets.length - 5].y--;
				return;
			}
			if (n == GameScreen.downKey || n == GameScreen.digitKey8) {
				this.scrollDir = (byte)(this.scrollDir=2);
				moveDown();
				this.widgets[this.widgets.length - 6].y++;
				return;
			}
			if (n == GameScreen.softKey2) {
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
			if (n == GameScreen.softKey1 || n == GameScreen.fireKey || n == GameScreen.digitKey5) {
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
						// The popup does not open for a row that mode 52 marks as owned.
						if (ownsSkill == 1) {
							return;
						}
					}
						// The popup is made of four boxes in a set order: a prompt, the counter
						// text, and the right and left arrows. updateCounter and the arrow nudges
						// find them by their distance from the end of the array.
						this.addPopup((byte)3, (byte)7, 16770757, 7487488, "Enter the number", (short)((GameScreen.screenWidth - 97) / 2 + (97 - (GameMenu.font.charWidth('\u786e') << 2)) / 2), (short)87, (short)((GameScreen.screenWidth - 97) / 2), (short)84, (short)97, (short)43);
						this.addPopup((byte)3, (byte)7, 7487488, 16776192, "00", (short)(101 + (35 - (GameMenu.font.charWidth('0') << 1)) / 2), (short)104, (short)101, (short)103, (short)35, (short)18);
						this.addPopupIcon((byte)7, (byte)12, (byte)1, (short)141, (short)107, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
						this.addPopupIcon((byte)7, (byte)12, (byte)0, (short)80, (short)107, (short)(this.sizes[12][0] / 2), this.sizes[12][1]);
				}
			}
		}
		else {
			if (n == GameScreen.leftKey || n == GameScreen.digitKey4) {
				this.popupItems[this.popupItems.length - 1].x--;
				this.repeatDir = (byte)(this.repeatDir=1);
				this.decreaseQuantity();
			}
			else if (n == GameScreen.rightKey || n == GameScreen.digitKey6) {
				this.popupItems[this.popupItems.length - 2].x++;
				this.repeatDir = (byte)(this.repeatDir=2);
				this.increaseQuantity();
			}
			else if (n == GameScreen.softKey2) {
				this.quantity = 0;
				this.popupItems = null;
			}
			else if (n == GameScreen.softKey1 || n == GameScreen.fireKey || n == GameScreen.digitKey5) {
					boolean b = false;
					switch (mode) {
						case 21: {
								// The amount change is applied before the trade result is known,
								// and only that result decides whether reloadItems resets the
								// cursor. After a failure the current position is kept.
								StoryScene.addItemAmount(this.getItem(cursor).itemId, quantity, false);
								b = GameScreen.scene.useItem((byte) this.getPageIndex(), (byte) this.getLocalIndex(), this.quantity, false);
								break;
							}
						case 22: {
								GameScreen.scene.addItem(this.getItem(cursor).itemId, quantity, false);
								b = StoryScene.consumeItem((byte) this.getPageIndex(), (byte) this.getLocalIndex(), this.quantity);
								break;
							}
						case 51: {
								b = GameScreen.scene.useItem((byte) this.getPageIndex(), (byte) this.getLocalIndex(), this.quantity, true);
								break;
							}
						case 52: {
								GameScreen.scene.addItem(this.getItem(cursor).itemId, quantity, true);
								break;
							}
					}
				// Gold is shown again after every confirmation, whatever the result.
				this.goldLabel.lines[1] = new StringBuffer(String.valueOf(String.valueOf(GameScreen.scene.gold))).append(" z").toString();
				this.quantity = 0;
				this.popupItems = null;
				this.reloadItems(b);
			}
		}
	}
	private void addPopup(final byte b, final byte b2, final int n, final int n2, final String s, final short n3, final short n4, final short n5, final short n6, final short n7, final short n8) {
		final MessageBox[] ha = new MessageBox[(this.popupItems == null) ? 1 : (this.popupItems.length + 1)];
		for (int i = 0; i < ha.length - 1; ++i) {
			ha[i] = new MessageBox();
			if (this.popupItems[i] != null) {
				ha[i] = this.popupItems[i];
			}
		}
		ha[ha.length - 1] = new MessageBox();
		ha[ha.length - 1].configureText((byte)3, (byte)7, n, n2, s, n3, n4, n5, n6, n7, n8);
		this.popupItems = null;
		this.popupItems = new MessageBox[ha.length];
		for (int j = 0; j < ha.length; ++j) {
			this.popupItems[j] = new MessageBox();
			this.popupItems[j] = ha[j];
		}
	}

	private void addPopupIcon(final byte b, final byte b2, final byte b3, final short n, final short n2, final short n3, final short n4) {
		final MessageBox[] ha = new MessageBox[(this.popupItems == null) ? 1 : (this.popupItems.length + 1)];
		for (int i = 0; i < ha.length - 1; ++i) {
			ha[i] = new MessageBox();
			if (this.popupItems[i] != null) {
				ha[i] = this.popupItems[i];
			}
		}
		ha[ha.length - 1] = new MessageBox();
		ha[ha.length - 1].configure((byte)7, (byte)12, b3, n, (short)107, n3, n4);
		this.popupItems = null;
		this.popupItems = new MessageBox[ha.length];
		for (int j = 0; j < ha.length; ++j) {
			this.popupItems[j] = new MessageBox();
			this.popupItems[j] = ha[j];
		}
	}

	private void addListRow(final byte b, final byte b2, final byte b3, final byte b4, final String s, final String s2, final String s3, final String s4, final short n, final short n2, final short n3, final short n4, final short n5, final short n6, final short n7, final short n8) {
		final MessageBox[] ha = new MessageBox[(this.listItems == null) ? 1 : (this.listItems.length + 1)];
		for (int i = 0; i < ha.length - 1; ++i) {
			ha[i] = new MessageBox();
			if (this.listItems[i] != null) {
				ha[i] = this.listItems[i];
			}
		}
		ha[ha.length - 1] = new MessageBox();
		final MessageBox row = ha[ha.length - 1];
		row.imageIndex = 8;
		row.secondImageIndex = 17;
		row.slideFactor = b3;
		row.secondSlideFactor = b4;
		row.lines = new String[3];
		row.lines[0] = s;
		row.lines[1] = s2;
		row.lines[2] = s3;
		row.label = s4;
		row.x = 10;
		row.y = n2;
		row.width = n3;
		row.height = n4;
		row.auxX = 12;
		row.auxY = n6;
		row.auxWidth = n7;
		row.auxHeight = n8;
		row.style = 6;
		this.listItems = null;
		this.listItems = new MessageBox[ha.length];
		for (int j = 0; j < ha.length; ++j) {
			this.listItems[j] = new MessageBox();
			this.listItems[j] = ha[j];
		}
	}

	private void addWidget(final byte b, final int n, final short n2, final short n3, final short n4, final short n5) {
		final MessageBox[] ha = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < ha.length - 1; ++i) {
			ha[i] = new MessageBox();
			if (this.widgets[i] != null) {
				ha[i] = this.widgets[i];
			}
		}
		ha[ha.length - 1] = new MessageBox();
		final MessageBox box = ha[ha.length - 1];
		box.color = n;
		box.x = n2;
		box.y = n3;
		box.auxY = n3;
		box.width = n4;
		box.height = n5;
		box.auxHeight = n5;
		box.style = 11;
		this.widgets = null;
		this.widgets = new MessageBox[ha.length];
		for (int j = 0; j < ha.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = ha[j];
		}
	}

	private void addWidgetBox(final byte b, final byte b2, final byte b3, final short n, final short n2, final short n3, final short n4) {
		final MessageBox[] ha = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < ha.length - 1; ++i) {
			ha[i] = new MessageBox();
			if (this.widgets[i] != null) {
				ha[i] = this.widgets[i];
			}
		}
		ha[ha.length - 1] = new MessageBox();
		ha[ha.length - 1].configure(b, b2, b3, n, n2, n3, n4);
		this.widgets = null;
		this.widgets = new MessageBox[ha.length];
		for (int j = 0; j < ha.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = ha[j];
		}
	}

	private void addWidgetText(final byte b, final byte b2, final int n, final int n2, final String s, final short n3, final short n4, final short n5, final short n6, final short n7, final short n8) {
		final MessageBox[] ha = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < ha.length - 1; ++i) {
			ha[i] = new MessageBox();
			if (this.widgets[i] != null) {
				ha[i] = this.widgets[i];
			}
		}
		ha[ha.length - 1] = new MessageBox();
		ha[ha.length - 1].configureText((byte)3, (byte)7, n, n2, s, (short)11, n4, (short)6, n6, n7, n8);
		this.widgets = null;
		this.widgets = new MessageBox[ha.length];
		for (int j = 0; j < ha.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = ha[j];
		}
	}

	private void addWidgetImage(final byte b, final byte d, final short a, final short b2, final short c, final short d2) {
		final MessageBox[] ha = new MessageBox[(this.widgets == null) ? 1 : (this.widgets.length + 1)];
		for (int i = 0; i < ha.length - 1; ++i) {
			ha[i] = new MessageBox();
			if (this.widgets[i] != null) {
				ha[i] = this.widgets[i];
			}
		}
		ha[ha.length - 1] = new MessageBox();
		final MessageBox MsgText = ha[ha.length - 1];
		MsgText.x = a;
		MsgText.y = b2;
		MsgText.width = c;
		MsgText.height = d2;
		MsgText.style = b;
		MsgText.imageIndex = d;
		this.widgets = null;
		this.widgets = new MessageBox[ha.length];
		for (int j = 0; j < ha.length; ++j) {
			this.widgets[j] = new MessageBox();
			this.widgets[j] = ha[j];
		}
	}

	private void updateCounter() {
		if (this.popupItems == null) {
			return;
		}
		// The counter is always at least two digits wide, so 7 shows as "07". It writes into the
		// third box from the end of popupItems, which is the "00" text added in handleKey, so the
		// order in which popup boxes are added must not change.
		if (this.quantity < 10) {
			this.popupItems[this.popupItems.length - 3].setWrappedText(new StringBuffer("0").append(String.valueOf(this.quantity)).toString(), 0);
			return;
		}
			this.popupItems[this.popupItems.length - 3].setWrappedText(String.valueOf(this.quantity), 0);
	}

	private void increaseQuantity() {
		int price = 0;
		price = this.getItem(cursor).type;
		byte nowQ = 0;
		// Item ids below 21, 21 to 30 and 31 to 40 are looked up in the three BattleScene lists to
		// find how many are already held. Ids of 41 and above leave nowQ at 0.
		if (this.getItem(cursor).itemId < 21) {
			if (BattleScene.popupManager != null) {
				for (int i = 0; i < BattleScene.popupManager.length; ++i) {
					if (BattleScene.popupManager[i].itemId == this.getItem(cursor).itemId) {
						nowQ = BattleScene.popupManager[i].type;
					}
				}
			}
		}
		else if (this.getItem(cursor).itemId < 31) {
			if (BattleScene.savedStats != null) {
				for (int i = 0; i < BattleScene.savedStats.length; ++i) {
					if (BattleScene.savedStats[i].itemId == this.getItem(cursor).itemId) {
						nowQ = BattleScene.savedStats[i].type;
					}
				}
			}
		}
		else if (this.getItem(cursor).itemId < 41) {
			if (BattleScene.weaponArrays != null) {
				for (int i = 0; i < BattleScene.weaponArrays.length; ++i) {
					if (BattleScene.weaponArrays[i].itemId == this.getItem(cursor).itemId) {
						nowQ = BattleScene.weaponArrays[i].type;
					}
				}
			}
		}

		// In mode 52 the limit is gold divided by unit price, and the held count nowQ plus
		// quantity must also stay under 99. When that stock limit is hit, repeating stops even
		// though more could be afforded.
		if (this.mode == 52) {
			price = GameScreen.scene.gold / this.getItem(cursor).price;
			if (this.quantity < price) {
				if (this.quantity + nowQ < 99) {
					++this.quantity;
				}
				else {
					this.repeatDir = 0;
				}
			}
		}
		else if (this.quantity < price) {
			++this.quantity;
		}

		// Reaching the cap clears repeatDir so the held key stops repeating. In mode 52 the cap is
		// how many the gold buys, for example 250 gold at price 30 gives 8; in other modes it is
		// the row's type value.
		if (this.quantity == price) {
			this.repeatDir = 0;
		}
		this.updateCounter();
	}

	private void decreaseQuantity() {
		if (this.quantity > 0) {
			--this.quantity;
		}
		if (this.quantity == 0) {
			this.repeatDir = 0;
		}
		this.updateCounter();
	}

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

	public final void tick() {
		// Only shop modes (21, 22, 51, 52) and above animate; idleTicks counts ticks a direction
		// is held, and at zero nothing repeats. With idleTicks > 5, tabs repeat when idleTicks % 6
		// == 5 (ticks 11, 17, 23...) and list moves and quantity steps repeat when idleTicks % 4
		// == 3 (ticks 7, 11, 15...).
		if (this.mode >= 21) {
			if (this.popupItems == null) {
				// While the popup is closed, only a held scroll or tab direction keeps the counter
				// running; clearing both resets it so the next press waits for the full delay
				// again.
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
			// The tab check comes before the list check, so on a tick that matches both (11, 23,
			// ...) the tab changes first and the list is rebuilt before any scroll step.
			if (this.idleTicks % 6 == 5 && this.idleTicks > 5) {
				if (this.tabDir == 1) {
					this.prevTab();
				}
				else if (this.tabDir == 2) {
					this.nextTab();
				}
			}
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
