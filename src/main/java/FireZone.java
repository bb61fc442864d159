/*
 * Controls a fire hazard zone that shows a prompt while the target stands in it (mode 0).
 * setMode(1) switches it to a burst of spark and ember particles. After about 60 ticks it becomes
 * a burning zone (mode 2) that forces action 9 on contact. Entering mode 2 also records progress
 * in playerData on levels 2 and 10.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FireZone {
	short x;
	short y;
	short width;
	short height;
	byte mode;
	private int tick;
	Effect[] sparks = { new Effect(), new Effect(), new Effect() };
	private byte sparkIndex;

	Effect[] embers = { new Effect(), new Effect(), new Effect() };
	private byte emberIndex;
	Image image;


	public final void init(String image, byte secondoption, byte mode, short startX, short startY) {
		this.mode = mode;
		x = startX;
		y = 415;
		sparkIndex = 0;
		emberIndex = 0;
		try {
			this.image = Image.createImage(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The box is 15 pixels narrower than the image, and y is fixed at 415.
		width = (short) (this.image.getWidth() - 15);
		height = (short) (this.image.getHeight());
	}

	/**
	 * The target x must lie within [x, x+width], and the target's vertical extent runs from
	 * targetY to targetY+hitRangeY.
	 */
	public final boolean collides() {
		if (BattleScene.targetX <= x + width && BattleScene.targetX >= x	&& BattleScene.targetY <= y + height && BattleScene.targetY
				+ BattleScene.hitRangeY >= y) {
			return true;
		}
		return false;
	}

	public final void update() {
		// During actions 100 and 30, nothing updates, including the particles.
		if (BattleScene.currentAction == 100 || BattleScene.currentAction == 30)
			return;
		if (collides()) {
			if (mode == 0)
				GameScreen.scene.showPopup((byte) 1);
		} else {
			// The popup is cleared whenever there is no contact, in every mode.
			GameScreen.scene.clearPopup();
		}

		if (mode == 1) {
			tick++;

			// Sparks start on ticks divisible by 3 and embers on ticks leaving remainder 2. Each
			// uses a ring of three effects reused round-robin. Spark offsets range from -10 to
			// width-11.
			if (tick % 3 == 0) {
				int xRand = Math.abs(GameScreen.random.nextInt()) % image.getWidth() - 10;
				int yRand = Math.abs(GameScreen.random.nextInt()) % image.getHeight() - 10;
				sparks[sparkIndex].start((short) (x + xRand), (short) (y + yRand), (byte) 5, 2, (short) 0, (short) 0, (byte) 1);
				sparkIndex++;
				if (sparkIndex >= sparks.length)
					sparkIndex = 0;
			} else if (tick % 3 == 2) {
				int xRand = Math.abs(GameScreen.random.nextInt()) % image.getWidth() - 20;
				int yRand = Math.abs(GameScreen.random.nextInt()) % image.getHeight() - 20;
				embers[emberIndex].start((short) (x + xRand), (short) (y + yRand), (byte) 7, 2, (short) 0, (short) 0,(byte) 1);
				emberIndex++;
				if (emberIndex >= embers.length)
					emberIndex = 0;
			}
			// Tick 61 triggers the switch, so mode 1 lasts 61 updates.
			if (tick > 60) {
				tick = 0;
				setMode((byte) 2);
			}
		} else if (mode == 2) {
			if (collides()) {
				// Actions 9, 8, 15 and 3 are left alone, so contact only starts action 9 from
				// other states.
				switch (BattleScene.currentAction) {
					case 9:
					case 8:
					case 15:
					case 3:
						break;
					default:
						GameScreen.scene.setAction((byte) 9);
						break;
				}
			}

		}
		// All particles keep updating in every mode so running bursts finish.
		for (int i = 0; i < sparks.length; i++) {
			sparks[i].update();
		}
		for (int i = 0; i < embers.length; i++) {
			embers[i].update();
		}
	}

	public final void setMode(byte newValue) {
		mode = newValue;
		if (mode == 1) {
			GameScreen.scene.clearPopup();
		} else if (mode == 2) {
			if (GameScreen.level == 2)
				GameScreen.playerData[(byte) 0] = 2;
			else if (GameScreen.level == 10)
				GameScreen.playerData[(byte) 1] = 2;

		}
	}
}
