/**
 * Holds a rectangle and a kind; configure sets them and marks ready, with size defaulting to 30 ×
 * 30.
 */
public final class Hitbox
{
	public final void configure(byte type, short x, short y, short width, short height) {
		ready = 1;
		kind = type;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	short x;
	short y;
	short width = 30;
	short height = 30;
	byte kind;
	byte ready;
}
