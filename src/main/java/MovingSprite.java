import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy shot that plays its frames once and hurts the player on contact. Mode 1 moves by dx/dy
 * each tick, mode 2 moves dx pixels along direction pathType (with a negative dx, 0 is left and
 * the rest follow clockwise up to 7). Frames are stacked vertically, each height pixels tall.
 */
public final class MovingSprite {
    /**
     * Directions 0 to 7 for mode 2, both steps scaled by dx, so a pathType outside 0..7 throws.
     * For example, dx -4 with pathType 3 moves x by +4 and y by -4, and diagonals cover dx on each
     * axis.
     */
    private static byte[] stepX = new byte[]{1, 1, 0, -1, -1, -1, 0, 1};
    private static byte[] stepY = new byte[]{0, 1, 1, 1, 0, -1, -1, -1};
    private short x;
    private short y;
    private short width;
    private short height;
    private int dx;
    private int dy;
    private int damage;
    private byte frameCount;
    private int ticks;
    private int ticksPerFrame;
    byte frame;
    byte pathType;
    byte mode;
    boolean active = false;

    public final void reset(byte mode, byte frameCount, int ticksPerFrame, short x, short y, short width, short height, int dx, int dy, int damage) {
        this.mode = mode;
        this.frameCount = frameCount;
        this.ticksPerFrame = ticksPerFrame;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.dx = dx;
        this.dy = dy;
        this.damage = damage;
        // Starting at -1 makes the first update tick 0, so with ticksPerFrame 3 the frame advances
        // on updates 3, 6 and 9. A ticksPerFrame of 0 throws on the modulo.
        this.ticks = -1;
        this.frame = (byte) 0;
        this.active = true;
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        this.ticks++;
        if (this.mode == (byte) 2) {
            this.x = (short) (this.x + this.dx * stepX[this.pathType]);
            this.y = (short) (this.y + this.dx * stepY[this.pathType]);
        } else {
            this.x = (short) (this.x + this.dx);
            this.y = (short) (this.y + this.dy);
        }
        // The hit is tested after moving and before the frame advances, so a hit on the last frame
        // still counts.
        if ((this.x + this.width > BattleScene.targetX)
                && (this.x < BattleScene.targetX + BattleScene.hitRangeX)
                && (this.y + this.height > BattleScene.targetY)
                && (this.y < BattleScene.targetY + BattleScene.hitRangeY)) {
            // Side 20 when the shot's centre is left of the player, else 21.
            if (this.x + this.width / 2 < BattleScene.playerX) {
                GameScreen.scene.takeDamage((byte) 20, this.damage);
            } else {
                GameScreen.scene.takeDamage((byte) 21, this.damage);
            }
            this.active = false;
            return;
        }
        if (this.ticks % this.ticksPerFrame == this.ticksPerFrame - 1) {
            this.frame = (byte) (this.frame + 1);
            // With frameCount 4 the shot ends after four advances, so it lives frameCount *
            // ticksPerFrame updates unless it hits first.
            if (this.frame > this.frameCount - 1) {
                this.active = false;
            }
        }
    }

    public final void draw(Graphics g, Image img) {
        if (!this.active) {
            return;
        }
        g.setClip((this.x + Stage.scrollX) + Stage.offsetX, (this.y + Stage.scrollY) + Stage.offsetY, this.width, this.height);
        // Shifting the strip up by frame * height puts only that frame inside the clip: frame 2 of
        // height 16 is drawn 32 px higher. The clip stays set for the caller.
        g.drawImage(img, (this.x + Stage.scrollX) + Stage.offsetX, ((this.y + Stage.scrollY) + Stage.offsetY) - this.frame * this.height, 0);
    }
}
