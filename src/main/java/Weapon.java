/**
 * Skill data: configure fills name, description, power and mana cost from the static tables for
 * skill index 0 or 1, reads level from GameScreen.skillState, and caps it at 5. Any other index
 * leaves the fields unchanged, and tier is always reset to 0.
 */
public final class Weapon {
	private static String[] names = new String[] { "贯通箭", "雷神怒" };
	private static String[] descriptions = new String[] { "射出具有极强的穿透力的一箭，贯穿一切而威力不减！",
			"借用雷神卡诺迪之力，大面积施放雷电！" };
	static final int[] manaCosts = new int[] { 60, 100 };
	byte level;
	byte maxLevel;
	int power;
	int mana;
	byte tier;
	String name;
	String description;

	public final void configure(byte skillIndex) {
		switch (skillIndex) {
		case 0:
			this.level = (byte) GameScreen.skillState[0];
			this.maxLevel = 5;
			this.name = names[0];
			this.description = descriptions[0];
			this.power = 10;
			this.mana = manaCosts[0];
			break;
		case 1:
			this.level = (byte) GameScreen.skillState[1];
			this.maxLevel = 5;
			this.name = names[1];
			this.description = descriptions[1];
			this.power = 15;
			this.mana = manaCosts[1];
			break;
		}
		this.tier = 0;
	}
}
