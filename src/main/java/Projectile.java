/*
 * Draws one frame of a sprite strip inside its own clip rectangle. Nothing is drawn until init
 * sets the frame data and enables it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile {
    short posX;
    short posY;
    short width;
    short height;
    private byte imageIndex;
    byte step;
    byte direction;
    boolean enabled;

    public Projectile() {
        this.enabled = false;
    }

    public final void init(byte imageIndex, byte step, byte direction, short x, short y, short width, short height) {
        this.imageIndex = imageIndex;
        this.step = step;
        this.direction = direction;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.enabled = true;
    }

    public final void draw(Graphics graphics, Image[] images) {
        if (!this.enabled) {
            return;
        }
        short drawX = this.posX;
        short drawY = this.posY;
        // direction 1 picks frames laid out across the image and any other value picks frames laid
        // out down it. For example, step 2 with width 16 shifts the image 32 pixels left.
        if (this.direction == 1) {
            drawX -= this.step * this.width;
        } else {
            drawY -= this.step * this.height;
        }
        graphics.setClip(this.posX, this.posY, this.width, this.height);
        graphics.drawImage(images[this.imageIndex], drawX, drawY, 0);
    }
}
