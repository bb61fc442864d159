/**
 * Plain record of a slot's rectangle, type, state, level and count.
 */
public final class Slot {
    short x;
    short y;
    short width;
    short height;
    byte type;
    byte state;
    byte level;
    int count = 0;
}
