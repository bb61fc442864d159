/*
 * Emits sparkle particles inside a rectangle, optionally over a loaded image. load sizes the
 * rectangle to the image, while configure sets it directly with no image; both reset the spawn
 * counters and enable emission. update spawns into a ring of three Effect slots and advances them,
 * and render draws the image and then the particles.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEmitter
{
	public final void load(String path, byte type, byte f_type, short x, short y) {
		tick = 0;
		nextIndex = 0;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.type = type;
		enabled = 1;
		this.x = x;
		this.y = y;
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}
	public final void configure(byte type, byte f_type, short x, short y, short width, short height) {
		tick = 0;
		nextIndex = 0;
		this.type = type;
		enabled = 1;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		image = null;
	}
	/**
	 * Edges are inclusive, so boxes that only touch count as a hit.
	 */
	public final boolean collidesWithPlayer() {
		if (BattleScene.targetX <= x + width && BattleScene.targetX + BattleScene.hitRangeX >= x && BattleScene.targetY <= y + height && BattleScene.targetY + BattleScene.hitRangeY >= y) {
			return true;
		}
		return false;
	}
	public final void update() {
		if (enabled == 0) {
			return;
		}
		tick++;
		// spawn a particle at a random spot every other tick
		if (tick % 2 == 1) {
			// Width and height must be nonzero because they are moduli; the spot lies within x to
			// x+width−1 and y−5 to y+height−6.
			int dx = Math.abs( GameScreen.random.nextInt() ) % width;
			int dy = Math.abs( GameScreen.random.nextInt() ) % height;
			particles[nextIndex].start((short) (x + dx), (short) (y + dy - 5), (byte) 3, 2, (short) 0, (short) 0, (byte) 1);
			// Ticks 1, 3 and 5 fill slots 0, 1 and 2, and tick 7 wraps to slot 0, so each slot
			// restarts every six ticks.
			nextIndex++;
			if (nextIndex >= particles.length) {
				nextIndex = 0;
			}
		}
		for (int k = 0; k < particles.length; k++) {
			particles[k].update();
		}
	}

	public final void render(Graphics g) {
		if (image != null) {
			g.setClip(x + Stage.scrollX + Stage.offsetX, y + Stage.scrollY + Stage.offsetY, width, height);
			g.drawImage(image, x + Stage.scrollX + Stage.offsetX, y + Stage.scrollY + Stage.offsetY, 0);
		}
		if (enabled == 0) {
			return;
		}
		for (int k = 0; k < particles.length; k++) {
			particles[k].draw(g, BattleScene.starLightImage, true);
		}
	}

	private short x;
	private short y;
	private short width;
	private short height;
	byte type;
	byte enabled;
	private byte nextIndex;
	private int tick;
	private Effect[] particles = {new Effect(), new Effect(), new Effect()};
	private Image image;
}
