/**
 * Describes one item by copying its name, description, price and level out of four static tables
 * of 27 entries each. setItem turns an item code into a table index through toIndex and reads all
 * four tables at that index. The tables exist only after some ItemData has been constructed, so
 * construction must come before any setItem call.
 */
public final class ItemData
{

	/**
	 * Each table is filled only while it is null, so constructing many ItemData objects builds the
	 * tables once.
	 */
	public ItemData() {
		if (names == null) {
			names = new String[] {
				"rust sword",
				"copper sword",
				"iron sword",
				"diamond sword",
				"wood bow",
				"copper bow",
				"iron bow",
				"King Bow",
				"armour",
				"copper armour",
				"iron armour",
				"Golden Armour",
				"Goddess of Light",
				"Goddess of star",
				"Goddess wish",
				"red potion",
				"magic potion",
				"alexipharmic",
				"specter of Stone",
				"bat wing",
				"\u8513\u8349",
				"\u72C2\u72FC\u4E4B\u5FC3",
				"\u5899\u94C3",
				"\u5343\u5E74\u7075\u6728",
				"Juli Stone",
				"sapphire",
				"ruby"
			};
		}
		if (descriptions == null) {
			descriptions = new String[] {
				" ",
				"\u7531\u7CBE\u94DC\u70BC\u5236\uFF0C\u653B\u51FB\u529B\u4E00\u822C\u3002",
				"\u4EE5\u5BD2\u94C1\u4F5C\u4E3A\u8F85\u52A9\u6750\u6599\u70BC\u5236\u800C\u6210\uFF0C\u95EA\u8000\u7740\u4EE4\u602A\u7269\u80C6\u5BD2\u7684\u94F6\u5149\u3002",
				"\u4EE5\u5343\u5E74\u91D1\u521A\u77F3\u7CBE\u5236\u800C\u6210\uFF0C\u5A01\u529B\u5DE8\u5927\uFF01",
				"\u8F7B\u4FBF\u800C\u8010\u7528\u7684\u597D\u4E1C\u897F\u3002",
				"\u6728\u5F13\u7684\u6539\u8FDB\u7248\uFF0C\u66F4\u5F3A\u7684\u653B\u51FB\u529B\u3002",
				"\u4EE5\u5BD2\u94C1\u4F5C\u4E3A\u8F85\u52A9\u6750\u6599\u70BC\u5236\u800C\u6210\uFF0C\u5A01\u529B\u5F88\u5927\u3002",
				"\u4F20\u8BF4\u4E2D\u7684\u738B\u8005\u4E4B\u5F13\uFF0C\u5F13\u4E2D\u4E4B\u9738\uFF01",
				"\u5F88\u666E\u901A\u7684\u94E0\u7532\u3002",
				" ",
				" ",
				"Golden Armour\uFF0Cfighter armour\uFF01",
				"\u4EE5\u5973\u795E\u5E0C\u8BFA\u666E\u963F\u4E4B\u540D\u94F8\u9020\u7684\u6212\u6307\uFF0C\u80FD\u4F7F\u4F69\u6234\u8005\u4E0D\u53D7\u6BD2\u7269\u7684\u4FB5\u5BB3\u3002",
				"\u4EE5\u5973\u795E\u5E0C\u8BFA\u666E\u963F\u4E4B\u540D\u94F8\u9020\u7684\u6212\u6307\uFF0C\u80FD\u907F\u514D\u4F69\u6234\u8005\u51FA\u73B0\u7729\u6655\u72B6\u6001\u3002",
				"\u4EE5\u5973\u795E\u5E0C\u8BFA\u666E\u963F\u4E4B\u540D\u94F8\u9020\u7684\u6212\u6307\uFF0C\u80FD\u4F7F\u4F69\u6234\u8005\u62B5\u6297\u8BC5\u5492\u3002",
				"Add a small amount of hp\u3002",
				"Add a small amount of sp\u3002",
				"\u6392\u51FA\u6BD2\u7D20\uFF0C\u4E00\u8EAB\u8F7B\u677E...",
				"\u8574\u6DB5\u5E7D\u7075\u4E4B\u9B42\u7684\u77F3\u5934\u3002",
				"\u88AB\u8BC5\u5492\u7684\u8840\u7EA2\u8272\u7FC5\u8180\u3002",
				"\u4E00\u79CD\u8349\u836F\u7684\u539F\u6599\u3002",
				"\u53E4\u5854\u72C2\u72FC\u7684\u5FC3\u810F\u3002",
				"\u6F02\u6D6E\u4E0D\u5B9A\u7684\u5899\u7075\u6B7B\u540E\u7559\u4E0B\u7684\u94DC\u94C3\u3002",
				"\u53E4\u5854\u5DE8\u95E8\u7684\u5343\u5E74\u7075\u6728\u3002",
				"\u8574\u6DB5\u65E0\u7A77\u529B\u91CF\u7684\u795E\u6C14\u9B54\u77F3\u3002",
				"\u7F8E\u4E3D\u800C\u795E\u79D8\u7684\u84DD\u8272\u9B54\u6CD5\u5B9D\u77F3\u3002",
				"\u7F8E\u4E3D\u800C\u795E\u79D8\u7684\u7EA2\u8272\u9B54\u6CD5\u5B9D\u77F3\u3002"
			};
		}
		if (prices == null) {
			// prices and levels line up with names entry by entry; index 3, for example, gives
			// price 800 and level 10.
			prices = new int[] {
				30, 60, 120, 800, 50, 100, 200, 800, 20, 80, 200, 800, 2000,
				2000, 2000, 50, 70, 100, 2, 5, 8, 10, 16, 30, 40, 60, 60
			};
		}
		if (levels == null) {
			levels = new int[] {
				1, 3, 6, 10, 1, 3, 6, 10, 1, 3, 6, 10, 1, 2, 3, 15, 15, 100, 2, 5, 10, 2, 10, 2, 10, 10, 10
			};
		}
	}
	// maps an item code to its index in the item tables
	public static byte toIndex(byte code) {
		// Codes come in bands: 1–4 give 0–3, 11–14 give 4–7, 21–27 give 8–14, 31–33 give 15–17 and
		// 41–49 give 18–26. Codes 0 and 1 both give index 0, as does any code not listed, so an
		// unlisted code reads the first entry of each table.
		int index = 0;
		switch (code) {
			case 0:
				break;
			case 1:
				index = 0;
				break;
			case 2:
				index = 1;
				break;
			case 3:
				index = 2;
				break;
			case 4:
				index = 3;
				break;
			case 11:
				index = 4;
				break;
			case 12:
				index = 5;
				break;
			case 13:
				index = 6;
				break;
			case 14:
				index = 7;
				break;
			case 21:
				index = 8;
				break;
			case 22:
				index = 9;
				break;
			case 23:
				index = 10;
				break;
			case 24:
				index = 11;
				break;
			case 25:
				index = 12;
				break;
			case 26:
				index = 13;
				break;
			case 27:
				index = 14;
				break;
			case 31:
				index = 15;
				break;
			case 32:
				index = 16;
				break;
			case 33:
				index = 17;
				break;
			case 41:
				index = 18;
				break;
			case 42:
				index = 19;
				break;
			case 43:
				index = 20;
				break;
			case 44:
				index = 21;
				break;
			case 45:
				index = 22;
				break;
			case 46:
				index = 23;
				break;
			case 47:
				index = 24;
				break;
			case 48:
				index = 25;
				break;
			case 49:
				index = 26;
				break;
		}
		return (byte) index;
	}
	/**
	 * Example: id 12 goes through toIndex to index 5, giving price 100, level 3 and the name
	 * "copper bow".
	 */
	public final void setItem(byte id, byte qty) {
		itemId = id;
		// The qty argument is stored in count.
		count = qty;
		price = prices[toIndex(itemId)];
		name = names[toIndex(itemId)];
		description = descriptions[toIndex(itemId)];
		level = levels[toIndex(itemId)];
	}
	/**
	 * names is package-visible, unlike the other three tables, which only this class reads.
	 */
	static String[] names;
	private static String[] descriptions;
	private static int[] prices;
	private static int[] levels;


	/**
	 * Per-instance copies filled by setItem; they stay null or zero until it is called.
	 */
	String name;
	String description;
	byte count;
	int price;
	int level;
	byte itemId;
}
