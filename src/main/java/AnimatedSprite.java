/**
 * Holds a moving sprite's position and size, moves it once per tick in one of two patterns, and
 * derives a drawing rectangle from the result. update first runs the attached Effect. If the
 * sprite is active, update then saves the previous draw origin, advances tickCount and moves
 * posX/posY. animType 4 bounces horizontally and animType 6 walks a rectangle. update then
 * recomputes the draw rectangle and, unless kind is 1, passes the sprite to the scene for hit
 * checks. The bounds stay zero until setRangeX or setRange sets them, and both of those reset
 * speed to 2.
 */
public final class AnimatedSprite {
    short posX;
    short posY;
    short width;
    short height;
    short drawX;
    short drawY;
    short drawW;
    short drawH;
    short prevDrawX;
    short prevDrawY;
    byte velX;
    byte velY;
    byte mode;
    byte speed;
    short tickCount;
    byte phase;
    byte animType;
    byte kind;
    int lifeTime;
    boolean visible;
    boolean active;
    Effect behavior;
    private short minX;
    private short maxX;
    private short minY;
    private short maxY;

    /**
     * Sets only the horizontal bounds used by the animType 4 bounce. Resetting speed to a positive
     * 2 makes the next move go rightward; phase and the vertical bounds keep their old values.
     */
    public final void setRangeX(byte mode, short minX, short maxX) {
        this.speed = 2;
        this.minX = minX;
        this.maxX = maxX;
    }

    /**
     * Sets all four bounds for the animType 6 walk and starts it at phase 1, moving left along the
     * current row.
     */
    public final void setRange(byte mode, short minX, short maxX, short minY, short maxY) {
        this.speed = 2;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.phase = 1;
    }

    /**
     * Offsets the draw rectangle by the velocity and shrinks it by three times the velocity. For
     * example, posX 100, width 40 and velX 2 give drawX 102 and drawW 34. animType 8 ignores
     * velocity and instead extends the box 10 pixels upward.
     */
    public final void computePosition() {
        this.drawX = (short) (this.posX + this.velX);
        this.drawY = (short) (this.posY + this.velY);
        this.drawW = (short) (this.width - 3 * this.velX);
        this.drawH = (short) (this.height - 3 * this.velY);
        if (this.animType == 8) {
            this.drawX = this.posX;
            this.drawY = (short) (this.posY - 10);
            this.drawW = this.width;
            this.drawH = (short) (this.height + 10);
        }

    }

    /**
     * Records the draw origin from before this tick's move, so the old and new rectangles can both
     * be seen after update.
     */
    public final void savePosition() {
        this.prevDrawX = this.drawX;
        this.prevDrawY = this.drawY;
    }

    public final void update() {
        if (this.behavior != null) {
            this.behavior.update();
        }

        // The behavior above still runs for inactive sprites; only movement and hit checks are
        // skipped.
        if (!this.active) {
            return;
        }

        this.savePosition();
        ++this.tickCount;
        if (this.animType == 4) {
            // Bounce horizontally between minX and maxX.
            this.posX += this.speed;
            // The sprite overshoots first and is then clamped. With maxX 50, posX 49 and speed 2,
            // posX becomes 51, is pulled back to 50, and speed turns to -2.
            if (this.posX < this.minX) {
                this.posX = this.minX;
                this.speed = (byte) (-this.speed);
            } else if (this.posX > this.maxX) {
                this.posX = this.maxX;
                this.speed = (byte) (-this.speed);
            }
        } else if (this.animType == 6) {
            // Walk around the rectangle given by the range, one side per phase.
            if (this.phase == 1) {
                // Phases cycle as 1 (left until minX), 4 (down until maxY), 2 (right until maxX),
                // 3 (up until minY), then back to 1. This only works while speed stays positive.
                this.posX -= this.speed;
                if (this.posX < this.minX) {
                    this.posX = this.minX;
                    this.phase = 4;
                }
            } else if (this.phase == 2) {
                this.posX += this.speed;
                if (this.posX > this.maxX) {
                    this.posX = this.maxX;
                    this.phase = 3;
                }
            } else if (this.phase == 3) {
                this.posY -= this.speed;
                if (this.posY < this.minY) {
                    this.posY = this.minY;
                    this.phase = 1;
                }
            } else if (this.phase == 4) {
                this.posY += this.speed;
                if (this.posY > this.maxY) {
                    this.posY = this.maxY;
                    this.phase = 2;
                }
            }
        }

        this.computePosition();
        // Sprites of kind 1 never reach the scene's hit checks; animType 8 sprites also get the
        // extra hitSprite call.
        if (this.kind != 1) {
            GameScreen.scene.checkSpriteHit(this);
            if (this.animType == 8) {
                GameScreen.scene.hitSprite(this);
            }
        }

        // tickCount is a short, so wrapping it back to 0 above 30000 keeps it clear of the 32767
        // overflow.
        if (this.tickCount > 30000) {
            this.tickCount = 0;
        }

    }
}
