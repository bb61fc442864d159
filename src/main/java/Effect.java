/*
 * Runs a short sprite-sheet animation that plays once and then turns itself off. start sets it up,
 * update advances position and frame once per tick, and draw clips to the current frame and shifts
 * the sheet so that frame shows through, offset by the Stage scroll and offset values. State 0 is
 * idle, 1 drifts vertically by dy, and 2 plays a fixed five-frame sheet from
 * BattleScene.doubleLightImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect {
    private short x;
    private short y;
    private short dx;
    private short dy;
    private byte frame;
    private byte frameCount;
    private int ticks;
    private int ticksPerFrame;
    private byte state = (byte) 0;

    public final void start(short x, short y, byte frameCount, int ticksPerFrame, short dx, short dy, byte state) {
        // Only states 1 and 2 reset the fields; any other value just stores the state.
        this.state = state;
        if (this.state == 1) {
            this.x = x;
            this.y = y;
            // ticks starts at -1 so the first update brings it to 0.
            this.ticks = -1;
            this.frame = (byte) 0;
            this.frameCount = frameCount;
            this.dx = 0;
            this.dy = dy;
            this.ticksPerFrame = ticksPerFrame;
            return;
        }
        if (this.state == 2) {
            this.x = x;
            this.y = y;
            this.ticks = -1;
            this.frame = (byte) 0;
            this.frameCount = (byte) 5;
            this.dx = 0;
            this.dy = 0;
            this.ticksPerFrame = ticksPerFrame;
        }
    }

    public final void update() {
        if (this.state == (byte) 0) {
            return;
        }
        this.ticks++;
        this.x += this.dx;
        this.y += this.dy;
        // The frame advances once every ticksPerFrame updates, which must be nonzero; with
        // ticksPerFrame 3 it moves on at ticks 2, 5 and 8, so five frames last 15 updates before
        // the state returns to 0.
        if (this.ticks % this.ticksPerFrame == this.ticksPerFrame - 1) {
            this.frame = (byte) (this.frame + 1);
            if (this.frame > this.frameCount - 1) {
                this.state = (byte) 0;
            }
        }
    }

    public final void draw(Graphics g, Image img, boolean horizontal) {
        if (this.state == (byte) 0) {
            return;
        }
        if (this.state == (byte) 2) {
            int srcX = 0;
            int srcY = 0;
            int width = BattleScene.doubleLightImage.getWidth();
            int height = BattleScene.doubleLightImage.getHeight();
            srcX = 0;
            // Frames are stacked vertically: a sheet 100 pixels high with 5 frames gives 20-pixel
            // strips, and frame 2 is drawn 40 pixels higher under a 20-pixel clip.
            srcY = BattleScene.doubleLightImage.getHeight() / this.frameCount;
            int offsetY = this.frame * srcY;
            g.setClip((this.x + Stage.scrollX) + Stage.offsetX, (this.y + Stage.scrollY) + Stage.offsetY, width, srcY);
            g.drawImage(BattleScene.doubleLightImage, (this.x + Stage.scrollX) + Stage.offsetX, ((this.y + Stage.scrollY) + Stage.offsetY) - offsetY, 0);
            return;
        }
        int srcX = 0;
        int srcY = 0;
        int width = img.getWidth();
        int height = img.getHeight();
        if (horizontal) {
            width = img.getWidth() / this.frameCount;
            srcX = this.frame * width;
        } else {
            height = img.getHeight() / this.frameCount;
            srcY = this.frame * height;
        }
        g.setClip((this.x + Stage.scrollX) + Stage.offsetX, (this.y + Stage.scrollY) + Stage.offsetY, width, height);
        g.drawImage(img, ((this.x + Stage.scrollX) + Stage.offsetX) - srcX, ((this.y + Stage.scrollY) + Stage.offsetY) - srcY, 0);
    }
}
