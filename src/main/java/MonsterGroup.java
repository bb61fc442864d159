/*
 * Keeps a static grid of 24 cells, shared by every instance, whose states come from
 * GameScreen.mapState, and draws it. The constructor allocates the grid and fills it through
 * initUnits, which can be called again to reload states from mapState. render picks a draw type
 * for each cell from its state, its kind, the level and the overlay cursor, and gives every cell
 * the state-12 cell as reference.
 */
import javax.microedition.lcdui.Graphics;

public final class MonsterGroup
{
	/**
	 * Constructing another MonsterGroup replaces the shared units array.
	 */
	public MonsterGroup() {
		active = true;
		units = new Cell[24];
		for (int i = 0; i < units.length; i++) {
			units[i] = new Cell();
		}
		initUnits();
	}
	public static void initUnits() {
		// Cell 0 always gets kind 1 and state 1, whatever mapState holds. In this data the last
		// two arguments read as column and row, and arguments three to six name the cell one
		// column lower, one column higher, one row lower and one row higher, or 101. For example,
		// cell 8 at (4, -2) lists 12 at (3, -2), 9 at (5, -2) and 7 at (4, -1).
		units[0].init((byte) 1, (byte) 1, (byte) 101, (byte) 101, (byte) 101, (byte) 101, (byte) 0, (byte) 0);
		units[1].init((byte) 0, (byte) GameScreen.mapState[1], (byte) 101, (byte) 2, (byte) 101, (byte) 101, (byte) 1, (byte) 0);
		units[2].init((byte) 0, (byte) GameScreen.mapState[2], (byte) 1, (byte) 3, (byte) 101, (byte) 4, (byte) 2, (byte) 0);
		units[3].init((byte) 0, (byte) GameScreen.mapState[3], (byte) 2, (byte) 101, (byte) 101, (byte) 101, (byte) 3, (byte) 0);
		units[4].init((byte) 0, (byte) GameScreen.mapState[4], (byte) 101, (byte) 101, (byte) 2, (byte) 101, (byte) 2, (byte) 1);
		// Cells 5, 15 and 21 are kind 13 and take state 100 only when mapState holds 100; any
		// other stored value gives state 13.
		if (GameScreen.mapState[5] == 100) {
			units[5].init((byte) 13, (byte) 100, (byte) 3, (byte) 101, (byte) 7, (byte) 6, (byte) 4, (byte) 0);
		} else {
			units[5].init((byte) 13, (byte) 13, (byte) 3, (byte) 101, (byte) 7, (byte) 6, (byte) 4, (byte) 0);

		}
		units[6].init((byte) 0, (byte) GameScreen.mapState[6], (byte) 101, (byte) 101, (byte) 5, (byte) 101, (byte) 4, (byte) 1);
		units[7].init((byte) 0, (byte) GameScreen.mapState[7], (byte) 101, (byte) 101, (byte) 8, (byte) 5, (byte) 4, (byte) -1);
		units[8].init((byte) 0, (byte) GameScreen.mapState[8], (byte) 12, (byte) 9, (byte) 101, (byte) 7, (byte) 4, (byte) -2);
		units[9].init((byte) 0, (byte) GameScreen.mapState[9], (byte) 8, (byte) 10, (byte) 101, (byte) 101, (byte) 5, (byte) -2);
		units[10].init((byte) 0, (byte) GameScreen.mapState[10], (byte) 9, (byte) 101, (byte) 101, (byte) 11, (byte) 6, (byte) -2);
		units[11].init((byte) 0, (byte) GameScreen.mapState[11], (byte) 101, (byte) 101, (byte) 10, (byte) 101, (byte) 6, (byte) -1);
		units[12].init((byte) 0, (byte) GameScreen.mapState[12], (byte) 13, (byte) 8, (byte) 14, (byte) 101, (byte) 3, (byte) -2);
		units[13].init((byte) 0, (byte) GameScreen.mapState[13], (byte) 101, (byte) 12, (byte) 101, (byte) 101, (byte) 2, (byte) -2);
		units[14].init((byte) 0, (byte) GameScreen.mapState[14], (byte) 101, (byte) 101, (byte) 15, (byte) 12, (byte) 3, (byte) -3);
		if (GameScreen.mapState[15] == 100) {
			units[15].init((byte) 13, (byte) 100, (byte) 17, (byte) 16, (byte) 101, (byte) 14, (byte) 3, (byte) -4);
		} else {
			units[15].init((byte) 13, (byte) 13, (byte) 17, (byte) 16, (byte) 101, (byte) 14, (byte) 3, (byte) -4);
		}
		units[16].init((byte) 0, (byte) GameScreen.mapState[16], (byte) 15, (byte) 101, (byte) 101, (byte) 101, (byte) 4, (byte) -4);
		units[17].init((byte) 0, (byte) GameScreen.mapState[17], (byte) 101, (byte) 15, (byte) 18, (byte) 101, (byte) 2, (byte) -4);
		units[18].init((byte) 0, (byte) GameScreen.mapState[18], (byte) 101, (byte) 101, (byte) 19, (byte) 17, (byte) 2, (byte) -5);
		units[19].init((byte) 0, (byte) GameScreen.mapState[19], (byte) 101, (byte) 20, (byte) 101, (byte) 18, (byte) 2, (byte) -6);
		units[20].init((byte) 0, (byte) GameScreen.mapState[20], (byte) 18, (byte) 101, (byte) 21, (byte) 101, (byte) 3, (byte) -6);
		if (GameScreen.mapState[21] == 100) {
			units[21].init((byte) 13, (byte) 100, (byte) 101, (byte) 22, (byte) 23, (byte) 20, (byte) 3, (byte) -7);
		} else {
			units[21].init((byte) 13, (byte) 13, (byte) 101, (byte) 22, (byte) 23, (byte) 20, (byte) 3, (byte) -7);

		}
		units[22].init((byte) 0, (byte) GameScreen.mapState[22], (byte) 21, (byte) 101, (byte) 101, (byte) 101, (byte) 4, (byte) -7);
		units[23].init((byte) 0, (byte) GameScreen.mapState[23], (byte) 101, (byte) 101, (byte) 101, (byte) 21, (byte) 3, (byte) -8);
	}
	public final void render(Graphics graphics, int x, int y, byte layer) {
		// Layer 0 is skipped entirely when settings[1] is 1.
		if (GameScreen.settings[1] == 1 && layer == 0) {
			return;
		}
		if (!active) {
			return;
		}
		int currentIndex = 0;
		// Finds the last cell whose state is 12. Every cell is drawn relative to it, and cell 0 is
		// used if none has state 12.
		for (int k = 0; k < units.length; k++) {
			if (units[k].state == 12) {
				currentIndex = k;
			}
		}
		for (int l = 0; l < units.length; l++) {
			// Draw types: state 11 gives 1; state 12 gives 2, or 4 on the off half of a blink;
			// states 13 and 1 give 0, or 3 for kind 13, or 4 on the off half.
			int type = 2;
			if (units[l].state == 11) {
				type = 1;
			} else if (units[l].state == 12) {
				if (units[l].kind == 13 || units[l].kind == 1) {
					// blink the selected goddess cell
					if ((GameScreen.level == 0 || GameScreen.level == 5 || GameScreen.level == 15 || GameScreen.level == 21) && GameScreen.overlay.state != 0 && GameScreen.overlay.kind == 1 && ((GameScreen.overlay.cursor == 0 && l == 0) || (GameScreen.overlay.cursor == 1 && l == 5) || (GameScreen.overlay.cursor == 2 && l == 15) || (GameScreen.overlay.cursor == 3 && l == 21))) {
						// frameCounter % 6 splits a six-frame cycle into three on and three off;
						// counter 7 gives 1 (type 2), counter 10 gives 4 (type 4). A cell blinks
						// only when the level is 0, 5, 15 or 21, overlay.state is nonzero with
						// kind 1, and cursor 0–3 matches cell 0, 5, 15 or 21.
						if (GameScreen.frameCounter % 6 < 3) {
							type = 2;
						} else {
							type = 4;
						}
					}
				}
			} else if (units[l].state == 13 || units[l].state == 1) {
				type = 0;
				if (GameScreen.level == 0 || GameScreen.level == 5 || GameScreen.level == 15 || GameScreen.level == 21) {
					if (GameScreen.overlay.state != 0 && GameScreen.overlay.kind == 1 && ((GameScreen.overlay.cursor == 0 && l == 0) || (GameScreen.overlay.cursor == 1 && l == 5) || (GameScreen.overlay.cursor == 2 && l == 15) || (GameScreen.overlay.cursor == 3 && l == 21))) {
						// On the "on" half of the blink, state-13/1 cells keep type 0 unless their
						// kind is 13.
						if (GameScreen.frameCounter % 6 < 3) {
							if (units[l].kind == 13) {
								type = 3;
							}
						} else {
							type = 4;
						}
					} else if (units[l].kind == 13) {
						type = 3;
					}
				} else if (units[l].kind == 13) {
					type = 3;
				}
			} else {
				// Cells whose state is not 1, 11, 12 or 13 are not drawn.
				continue;
			}
			// Cells with state 100, such as cells 5, 15 or 21 when mapState holds 100, reach the
			// continue above and are never drawn.
			units[l].draw(graphics, x, y, units[currentIndex], layer, (byte) type);
		}
	}
	 /**
	  * Static, so every group and initUnits work on one grid.
	  */
	 static Cell[] units;
	 boolean active;
}
