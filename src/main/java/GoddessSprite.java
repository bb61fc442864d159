/*
 * Drives a goddess statue through phases held in the static field phase, which every instance
 * shares: 0 draws an idle image, 2 plays an activation animation, and 1 draws the normal image.
 * handleKey moves 0 to 2 at the statue. update steps the animation and, on frame 10, switches to
 * phase 1 and sets a level flag. render draws according to phase and frame, and init must run
 * first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GoddessSprite
{
	/**
	 * Only type 0 loads the cast and idle images and the overlay buffer; every type loads the
	 * normal image, and its size sets width and height.
	 */
	public final void init(byte type, short x, short y) {
		frame = 0;
		touched = 0;
		phase = type;
		this.x = x;
		this.y = y;
		if (phase == 0) {
			try {
				imageCast = Image.createImage("/goddess1.png");
				imageIdle = Image.createImage("/goddess2.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 40 × 40 gives 1600 ARGB pixels, and createRGBImage is told to keep their alpha.
			pixels = new int[1600];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = -1056964609;
			}
			overlayImage = Image.createRGBImage(pixels, 40, 40, true);
		}
		try {
			imageNormal = Image.createImage("/goddess.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		width = (short) imageNormal.getWidth();
		height = (short) imageNormal.getHeight();
	}
	/**
	 * Example: y 100 and height 40 put the bottom edge at 140, which passes for any groundY from
	 * 130 to 150.
	 */
	private boolean isNearPlayer() {
		// The statue's bottom edge must be within 10 pixels of groundY, and the player's
		// horizontal range must overlap the statue.
		if (x + width >= BattleScene.targetX && x <= BattleScene.targetX + BattleScene.hitRangeX && y + height <= BattleScene.groundY + 10 && y + height >= BattleScene.groundY - 10) {
			return true;
		}
		return false;
	}
	/**
	 * Returns true when the key is used: fire or 5 at the statue, or any key during phase 2, which
	 * holds input for the animation. Away from the statue no key is used, even in phase 2.
	 */
	public final boolean handleKey(int key) {
		if (!isNearPlayer()) {
			return false;
		}
		if (key == GameScreen.fireKey || key == GameScreen.digitKey5) {
			if (phase == 0) {
				phase = 2;
			} else if (phase == 1) {
				// In phase 1 the press opens overlay screen 1, but only while overlay.state is 0.
				if (GameScreen.overlay.state == 0) {
					GameScreen.overlay.setScreen((byte) 1);
				}
			}
			return true;
		}
		if (phase == 2) {
			return true;
		}
		return false;
	}
	public final void update() {
		// In phases 0 and 1 nearness sets touched and shows popup 2; away from the statue the
		// popup is cleared only when the scene's pressStep is 2.
		if (phase < 2) {
			if (isNearPlayer()) {
				touched = 1;
                GameScreen.scene.showPopup((byte) 2);
                return;
			}
			touched = 0;
            if (GameScreen.scene.pressStep == 2) {
                GameScreen.scene.clearPopup();
                return;
            }
            return;
		}
		if (phase != 2) {
		    return;
		}
		// fade the white overlay out over a few frames
        frame++;
        // The first update after activation makes frame 1, and rebuilding on frames 6 and 8 gives
        // frames 4–5, 6–7 and 8–9 a different overlay each.
        if (frame == 6) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = -2130706433;
            }
            overlayImage = Image.createRGBImage(pixels, 40, 40, true);
            return;
        }
        if (frame == 8) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 1090519039;
            }
            overlayImage = Image.createRGBImage(pixels, 40, 40, true);
            return;
        }
        if (frame != 10) {
            return;
        }
        // Frame 10 releases the buffer, sets phase 1 for every instance and, on levels 5, 15 and
        // 21 only, sets playerData 19, 20 or 21.
        pixels = null;
        overlayImage = null;
        frame = 0;
        phase = 1;
        switch (GameScreen.level) {
            case 5 :
            	GameScreen.playerData[19] = 1;
            	return;
            case 15 :
            	GameScreen.playerData[20] = 1;
            	return;
            case 21 :
            	GameScreen.playerData[21] = 1;
            	return;
        }
	}
	public final void render(Graphics graphics) {
		// Screen position is world position plus Stage scroll and offset.
		graphics.setClip(x + Stage.scrollX + Stage.offsetX, y + Stage.scrollY + Stage.offsetY, width, height);
		if (phase == 0) {
			graphics.drawImage(imageIdle, x + Stage.scrollX + Stage.offsetX, y + Stage.scrollY + Stage.offsetY, 0);
			return;
		}
        if (phase == 1) {
            graphics.drawImage(imageNormal, x + Stage.scrollX + Stage.offsetX, y + Stage.scrollY + Stage.offsetY, 0);
            return;
        }
        if (phase == 2) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (frame < 2) {
                graphics.drawImage(imageCast, x + Stage.scrollX + Stage.offsetX, y + Stage.scrollY + Stage.offsetY, 0);
                GameScreen.scene.paint(graphics);
                return;
            }
            if (frame < 4) {
                // Frames 2 and 3 fill the screen in whatever colour the graphics currently holds.
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                return;
            }
            if (frame < 10) {
                graphics.drawImage(imageNormal, x + Stage.scrollX + Stage.offsetX, y + Stage.scrollY + Stage.offsetY, 0);
                GameScreen.scene.paint(graphics);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // tile the translucent overlay over the whole screen
                for (int j = 0; j < 8; j++) {
                    // Six columns by eight rows of 40-pixel tiles cover 240 × 320 pixels.
                    for (int k = 0; k < 6; k++) {
                        graphics.drawImage(overlayImage, k * 40, j * 40, 0);
                    }
                }
                return;
            }
        }
        return;
	}
	private short x;
	private short y;
	private short width;
	private short height;
	 static byte phase;
	byte touched;
	private int[] pixels;
	private int frame;
	private Image imageIdle;
	private Image imageCast;
	private Image imageNormal;
	private Image overlayImage;
	
}
