/**
 * A projectile object with state 0 unused, 1 in flight and 2 finished. init arms it with kind,
 * damage value, position, velocity and hit size, and update moves it by its velocity each tick.
 * Kind 103 flickers between two frames, bounces off the box 22..440 by 16..400 and expires after
 * 80 ticks. Kind 106 cycles six frames and expires once it leaves the stage. Only these two kinds
 * refresh the hit box, which is inset 2 pixels. A hit on the player box ends the projectile and
 * deals value as power, with type 20 when moving right and 21 otherwise.
 */
public final class BossProjectile {
	short posX;
	short posY;
	private short hitLeft;
	private short hitTop;
	private short hitWidth;
	private short hitHeight;
	int speedX;
	private int speedY;
	private short value;
	byte frame;
	byte kind;
	private int ageTicks;
	byte state = 0;

	public final void init(byte kindId, short value, short startX, short startY, int velX, int velY, short width, short height) {
		this.kind = kindId;
		this.ageTicks = 0;
		this.state = 1;
		this.value = value;
		this.posX = startX;
		this.posY = startY;
		this.speedX = velX;
		this.speedY = velY;
		this.hitWidth = width;
		this.hitHeight = height;
		this.frame = 0;
	}

	public final void update() {
		if (this.state != 1) return;

		this.ageTicks += 1;
		this.posX = (short) (this.posX + this.speedX);
		this.posY = (short) (this.posY + this.speedY);

		if (this.kind == 103) {
			if (this.ageTicks % 4 < 2) this.frame = 0; else this.frame = 1;

			if (this.posX < 22) {
				this.posX = 22;
				this.speedX = (short) (-this.speedX);
			} else if (this.posX > 440) {
				this.posX = 440;
				this.speedX = (short) (-this.speedX);
			}

			if (this.posY < 16) {
				this.posY = 16;
				this.speedY = (short) (-this.speedY);
			} else if (this.posY > 400) {
				this.posY = 400;
				this.speedY = (short) (-this.speedY);
			}

			this.hitLeft = (short) (this.posX + 2);
			this.hitTop = (short) (this.posY + 2);
		} else if (this.kind == 106) {
			this.frame = (byte) (this.frame + 1);
			if (this.frame > 5) this.frame = 0;
			this.hitLeft = (short) (this.posX + 2);
			this.hitTop = (short) (this.posY + 2);
		}

		if ((this.hitLeft + this.hitWidth > BattleScene.targetX)
				&& (this.hitLeft < BattleScene.targetX + BattleScene.hitRangeX)
				&& (this.hitTop + this.hitHeight > BattleScene.targetY)
				&& (this.hitTop < BattleScene.targetY + BattleScene.hitRangeY)) {
			if (this.speedX > 0) {
				GameScreen.scene.takeDamage((byte) 20, this.value);
			} else {
				GameScreen.scene.takeDamage((byte) 21, this.value);
			}
			this.state = 2;
		} else if (((this.kind == 103) && (this.ageTicks > 80))
				|| ((this.kind == 106) && ((this.posX < -this.hitWidth) || (this.posX > Stage.stageWidth)))) {
			this.state = 2;
		}
	}
}
