/*
 * Runs a scrolling menu of SpriteFrame items. Only the window firstVisible..lastVisible is drawn,
 * a cursor frame follows the selected index, and an optional indicator shows the scroll position.
 * loadItems or loadLabeledItems reads the header and builds the items. loadMenu or loadLabelMenu
 * then builds the cursor and places it with shiftItems(0), which needs the items and index already
 * set. onKey turns key codes into moveUp or moveDown depending on inputMode. Each move wraps the
 * index, scrolls the window by shifting every item's y by whole itemSpans, and notifies
 * GameScreen.overlay. tickIdle repeats the last move while scrollState is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Carousel {
    private short[][] posXs;
    private short[][] posYs;
    private short[][] sizeWs;
    private short[][] sizeHs;
    private byte[][] frameIds;
    private byte[][] frameSubs;
    private byte[][] frameTransforms;
    private byte[][] frameFlags;
    private byte[] cursorFrameIds;
    private byte[] cursorFrameSubs;
    private byte[] cursorFrameTransforms;
    private byte[] cursorFrameFlags;
    private short[] snapPosX;
    private short[] snapPosY;
    private short[] cursorWidths;
    private short[] cursorHeights;
    /**
     * Cursor offsets measured from the selected item's first x/y; shiftItems adds them to that
     * point on every move.
     */
    private short[] cursorOffsetsX;
    private short[] cursorOffsetsY;
    /**
     * Selected item, from 0 to itemCount - 1; moves wrap at both ends.
     */
    byte index;
    private byte itemCount;
    private byte visibleCount;
    /**
     * The drawn window is the half-open range firstVisible to lastVisible, at most visibleCount
     * items long.
     */
    private byte firstVisible;
    private byte lastVisible;
    /**
     * Vertical distance in pixels that items move for each one-step scroll.
     */
    private short itemSpan;
    /**
     * 0 means left/right keys move the selection and the overlay is told the new option; 1 means
     * up/down keys move it.
     */
    private byte inputMode;
    SpriteFrame[] items;
    private SpriteFrame cursorFrame;
    private SpriteFrame indicator;
    String[][] labels;
    private String[] labelRow;
    /**
     * 0 means no auto-repeat, 1 means repeat moveUp, 2 means repeat moveDown.
     */
    private byte scrollState = 0;
    private int idleTicks = 0;
    private int span;

    // Moves the visible window so the selected index stays in view, jumping to the other end when the selection wraps.
    private void scrollToTarget() {
        // The selection moved above the window. Normally the window moves up one item, which
        // shifts the items one span down.
        if (this.index < this.firstVisible) {
            if (this.lastVisible != this.itemCount) {
                --this.firstVisible;
                --this.lastVisible;
                this.shiftItems(1);
            } else if (this.lastVisible == this.itemCount) {
                // A gap of more than one with the window at the end means the selection wrapped
                // from the last item to the first. The window then jumps to the top. With ten
                // items and a window of 6..10, lastVisible becomes 4, firstVisible becomes 0, and
                // the items move down 10 - 4 = 6 spans.
                if (this.firstVisible - this.index > 1) {
                    this.lastVisible -= this.firstVisible;
                    this.firstVisible = 0;
                    this.shiftItems(this.items.length - (this.lastVisible - this.firstVisible));
                } else {
                    --this.firstVisible;
                    --this.lastVisible;
                    this.shiftItems(1);
                }
            }
        } else if (this.index >= this.lastVisible) {
            // The selection moved below the window. This mirrors the case above: one step normally
            // moves the items up one span.
            if (this.firstVisible != 0) {
                ++this.firstVisible;
                ++this.lastVisible;
                this.shiftItems(-1);
            } else if (this.firstVisible == 0) {
                // Starting from the top with the index past lastVisible means the selection
                // wrapped from the first item to the last. With ten items and a window of 0..4 at
                // index 9, the window becomes 6..10 and the items move up 6 spans.
                if (this.index > this.lastVisible) {
                    this.firstVisible = (byte) (this.itemCount - (this.lastVisible - this.firstVisible));
                    this.lastVisible = this.itemCount;
                    this.shiftItems(-(this.items.length - (this.lastVisible - this.firstVisible)));
                } else {
                    ++this.firstVisible;
                    ++this.lastVisible;
                    this.shiftItems(-1);
                }
            }
        } else {
            // The selection is still inside the window, so only the cursor and labels need
            // repositioning.
            this.shiftItems(0);
        }

    }

    /**
     * Makes two separate copies of the same points. cursorOffsets keep the cursor's offsets from
     * the selected item, while snapPos are handed to the cursor frame as its coordinates, which
     * shiftItems overwrites. posY must be at least as long as posX.
     */
    private void snapshotPositions(short[] posX, short[] posY) {
        this.cursorOffsetsX = new short[posX.length];
        this.cursorOffsetsY = new short[posY.length];
        this.snapPosX = new short[this.cursorOffsetsX.length];
        this.snapPosY = new short[this.cursorOffsetsY.length];

        for (int i = 0; i < this.cursorOffsetsX.length; ++i) {
            this.cursorOffsetsX[i] = posX[i];
            this.cursorOffsetsY[i] = posY[i];
            this.snapPosX[i] = this.cursorOffsetsX[i];
            this.snapPosY[i] = this.cursorOffsetsY[i];
        }

    }

    /**
     * Element 1 of the given shape arrays is the thumb, and its height is proportional to the
     * share of items visible. For example, span 120, four visible and ten items give 48 pixels.
     * The computed height is written back into the caller's sizeH[1] before copying. itemCount and
     * visibleCount must already be loaded.
     */
    public final void initIndicator(byte direction, short[] posX, short[] posY, short[] sizeW, short[] sizeH, int span) {
        this.indicator = new SpriteFrame();
        this.span = span;
        int indicatorHeight;
        if (this.visibleCount < this.itemCount) {
            indicatorHeight = this.span * this.visibleCount / this.itemCount;
        } else {
            indicatorHeight = this.span;
        }

        sizeH[1] = (short) indicatorHeight;
        SpriteFrame frame = this.indicator;
        frame.mode = 51;
        frame.imageIndices = new byte[]{18};
        frame.xs = new short[posX.length];
        frame.ys = new short[posY.length];
        frame.widths = new short[sizeW.length];
        frame.heights = new short[sizeH.length];

        for (int i = 0; i < frame.xs.length; ++i) {
            frame.xs[i] = posX[i];
            frame.ys[i] = posY[i];
            frame.widths[i] = sizeW[i];
            frame.heights[i] = sizeH[i];
        }

    }

    /**
     * Header layout: [0] is inputMode, [1] the starting index, [3] itemCount and [4] visibleCount;
     * [2] is not read here. One SpriteFrame is built per row of the frame arrays. The window
     * starts at the top and is min(itemCount, visibleCount) long. The cursor is not placed until
     * loadMenu or loadLabelMenu runs.
     */
    public final void loadItems(byte[] header, short itemSpan, byte[][] frameIds,
                                byte[][] frameSubs, byte[][] frameTransforms, byte[][] frameFlags,
                                short[][] posXs, short[][] posYs, short[][] sizeWs, short[][] sizeHs) {
        this.inputMode = header[0];
        this.index = header[1];
        this.itemCount = header[3];
        this.visibleCount = header[4];
        this.itemSpan = itemSpan;
        this.frameIds = frameIds;
        this.frameSubs = frameSubs;
        this.frameTransforms = frameTransforms;
        this.frameFlags = frameFlags;
        this.posXs = posXs;
        this.posYs = posYs;
        this.sizeWs = sizeWs;
        this.sizeHs = sizeHs;
        this.items = new SpriteFrame[this.frameIds.length];

        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = new SpriteFrame();
            this.items[i].setFrames(this.frameIds[i], this.frameSubs[i], this.frameTransforms[i], this.frameFlags[i], this.posXs[i], this.posYs[i], this.sizeWs[i], this.sizeHs[i]);
        }

        this.firstVisible = 0;
        if (this.itemCount > this.visibleCount) {
            this.lastVisible = (byte) (this.firstVisible + this.visibleCount);
        } else {
            this.lastVisible = (byte) (this.firstVisible + this.itemCount);
        }

    }

    /**
     * Same as loadItems, except each item also carries label texts with their positions, modes and
     * colours. loadLabelMenu later copies the selected item's labels into the cursor.
     */
    public final void loadLabeledItems(byte[] header, short itemSpan, byte[][] frameIds, byte[][] frameSubs, byte[][] frameTransforms, byte[][] frameFlags, short[][] posXs, short[][] posYs, short[][] sizeWs, short[][] sizeHs, String[][] labels, short[][] textXs, short[][] textYs, byte[][] textMode, int[][] textColors) {
        this.inputMode = header[0];
        this.index = header[1];
        this.itemCount = header[3];
        this.visibleCount = header[4];
        this.itemSpan = itemSpan;
        this.frameIds = frameIds;
        this.frameSubs = frameSubs;
        this.frameTransforms = frameTransforms;
        this.frameFlags = frameFlags;
        this.posXs = posXs;
        this.posYs = posYs;
        this.sizeWs = sizeWs;
        this.sizeHs = sizeHs;
        this.items = new SpriteFrame[this.frameIds.length];
        this.labels = labels;

        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = new SpriteFrame();
            this.items[i].setAll(this.frameIds[i], this.frameSubs[i], this.frameTransforms[i], this.frameFlags[i], this.posXs[i], this.posYs[i], this.sizeWs[i], this.sizeHs[i], this.labels[i], textXs[i], textYs[i], textMode[i], textColors[i]);
        }

        this.firstVisible = 0;
        if (this.itemCount > this.visibleCount) {
            this.lastVisible = (byte) (this.firstVisible + this.visibleCount);
        } else {
            this.lastVisible = (byte) (this.firstVisible + this.itemCount);
        }

    }

    /**
     * Builds a cursor that also shows text. Setting labelRow non-null makes every shiftItems call
     * copy the selected item's texts and text positions into the cursor. For that, the items must
     * come from loadLabeledItems.
     */
    public final void loadLabelMenu(byte[] cursorFrameIds, byte[] cursorFrameSubs, byte[] cursorFrameTransforms, byte[] cursorFrameFlags, short[] posX, short[] posY, short[] cursorWidths, short[] cursorHeights, String[] labelTexts, short[] textXs, short[] textYs, byte[] textMode, int[] textColors) {
        this.cursorFrameIds = cursorFrameIds;
        this.cursorFrameSubs = cursorFrameSubs;
        this.cursorFrameTransforms = cursorFrameTransforms;
        this.cursorFrameFlags = cursorFrameFlags;
        this.cursorWidths = cursorWidths;
        this.cursorHeights = cursorHeights;
        this.labelRow = new String[labelTexts.length];
        this.labelRow = labelTexts;
        this.cursorFrame = new SpriteFrame();
        this.snapshotPositions(posX, posY);
        this.cursorFrame.setAll(this.cursorFrameIds, this.cursorFrameSubs, this.cursorFrameTransforms, this.cursorFrameFlags, this.snapPosX, this.snapPosY, this.cursorWidths, this.cursorHeights, this.labelRow, textXs, textYs, textMode, textColors);
        this.firstVisible = 0;
        if (this.itemCount > this.visibleCount) {
            this.lastVisible = (byte) (this.firstVisible + this.visibleCount);
        } else {
            this.lastVisible = (byte) (this.firstVisible + this.itemCount);
        }

        // Places the cursor on the starting index without moving the items.
        this.shiftItems(0);
    }

    /**
     * Builds a cursor without text. It runs after the items are loaded, because shiftItems(0) at
     * the end reads items[index].
     */
    public final void loadMenu(byte[] cursorFrameIds, byte[] cursorFrameSubs, byte[] cursorFrameTransforms, byte[] cursorFrameFlags, short[] posX, short[] posY, short[] cursorWidths, short[] cursorHeights) {
        this.cursorFrameIds = cursorFrameIds;
        this.cursorFrameSubs = cursorFrameSubs;
        this.cursorFrameTransforms = cursorFrameTransforms;
        this.cursorFrameFlags = cursorFrameFlags;
        this.snapshotPositions(posX, posY);
        this.cursorWidths = cursorWidths;
        this.cursorHeights = cursorHeights;
        this.cursorFrame = new SpriteFrame();
        this.cursorFrame.setFrames(this.cursorFrameIds, this.cursorFrameSubs, this.cursorFrameTransforms, this.cursorFrameFlags, this.snapPosX, this.snapPosY, this.cursorWidths, this.cursorHeights);
        this.firstVisible = 0;
        if (this.itemCount > this.visibleCount) {
            this.lastVisible = (byte) (this.firstVisible + this.visibleCount);
        } else {
            this.lastVisible = (byte) (this.firstVisible + this.itemCount);
        }

        this.shiftItems(0);
    }

    /**
     * Wraps from 0 to itemCount - 1. Landing on index 0 clears scrollState, so a held key stops at
     * the top instead of wrapping round again.
     */
    private void moveUp() {
        --this.index;
        if (this.index < 0) {
            this.index = (byte) (this.itemCount - 1);
        }

        if (this.index == 0) {
            this.idleTicks = 0;
            this.scrollState = 0;
        } else {
            this.scrollState = 1;
        }

        this.scrollToTarget();
        if (this.inputMode == 0) {
            GameScreen.overlay.selectOption(this.index);
        }

        // The overlay gets state 2 after every move, whatever inputMode is.
        GameScreen.overlay.setState((byte) 2, true);
    }

    /**
     * Wraps from the last item to 0. Landing on the last item clears scrollState, so a held key
     * stops at the bottom.
     */
    private void moveDown() {
        ++this.index;
        if (this.index >= this.itemCount) {
            this.index = 0;
        }

        if (this.index == this.itemCount - 1) {
            this.idleTicks = 0;
            this.scrollState = 0;
        } else {
            this.scrollState = 2;
        }

        this.scrollToTarget();
        if (this.inputMode == 0) {
            GameScreen.overlay.selectOption(this.index);
        }

        GameScreen.overlay.setState((byte) 2, true);
    }

    /**
     * direction is counted in item spans: positive moves items down and negative moves them up.
     * With itemSpan 30 and direction -1, every item y and text y drops by 30. cursorFrame must
     * exist, so a menu loader must have run first.
     */
    private void shiftItems(int direction) {
        int delta = direction * this.itemSpan;

        int i;
        int j;
        for (i = 0; i < this.items.length; ++i) {
            for (j = 0; j < this.items[i].ys.length; ++j) {
                this.items[i].ys[j] += delta;
            }

            if (this.items[i].texts != null) {
                for (j = 0; j < this.items[i].textYs.length; ++j) {
                    this.items[i].textYs[j] += delta;
                }
            }
        }

        if (this.indicator != null) {
            // The thumb moves opposite to the items by span / itemCount per step, using integer
            // division. For example, span 120 and ten items give 12 pixels.
            this.indicator.ys[1] -= direction * (this.span / this.itemCount);
        }

        // The cursor follows the selected item, offset by its snapshot positions.
        for (i = 0; i < this.cursorFrame.xs.length; ++i) {
            this.cursorFrame.xs[i] = (short) (this.items[this.index].xs[0] + this.cursorOffsetsX[i]);
            this.cursorFrame.ys[i] = (short) (this.items[this.index].ys[0] + this.cursorOffsetsY[i]);
        }

        // Only label menus reach this block. The cursor takes the selected item's texts and text
        // positions, so the highlighted label matches the selection.
        if (this.labelRow != null) {
            this.labelRow = null;
            this.labelRow = new String[this.items[this.index].texts.length];
            this.labelRow = this.items[this.index].texts;

            for (j = 0; j < this.cursorFrame.textYs.length; ++j) {
                this.cursorFrame.textXs[j] = this.items[this.index].textXs[j];
                this.cursorFrame.textYs[j] = this.items[this.index].textYs[j];
            }

            this.cursorFrame.texts = this.labelRow;
        }

        // The cursor copies the selected item's second anchor, so its alignment follows the item.
        if (this.cursorFrame.anchors.length > 1) {
            this.cursorFrame.anchors[1] = this.items[this.index].anchors[1];
        }

    }

    /**
     * Left or 4 and right or 6 act only in inputMode 0, mapping to previous and next. Up or 2 and
     * down or 8 act only in inputMode 1. Any other key is ignored.
     */
    public final void onKey(int keyCode) {
        if (keyCode != GameScreen.leftKey && keyCode != GameScreen.digitKey4) {
            if (keyCode != GameScreen.rightKey && keyCode != GameScreen.digitKey6) {
                if (keyCode != GameScreen.upKey && keyCode != GameScreen.digitKey2) {
                    if (keyCode == GameScreen.downKey || keyCode == GameScreen.digitKey8) {
                        if (this.inputMode == 1) {
                            this.moveDown();
                        }
                    }
                } else if (this.inputMode == 1) {
                    this.moveUp();
                }
            } else if (this.inputMode == 0) {
                this.moveDown();
            }
        } else if (this.inputMode == 0) {
            this.moveUp();
        }

    }

    /**
     * Stops auto-repeat; tickIdle then does nothing until a move sets scrollState again.
     */
    public final void resetIdle() {
        this.scrollState = 0;
        this.idleTicks = 0;
    }

    // Auto-repeats the last move while a direction is held.
    public final void tickIdle() {
        if (this.scrollState != 0) {
            ++this.idleTicks;
            // Repeats start once idleTicks passes 5 and then fire whenever idleTicks % 3 == 2. The
            // first repeat comes at tick 8, then at 11, 14 and so on. A move does not reset
            // idleTicks unless it lands on an end.
            if (this.idleTicks > 5) {
                if (this.idleTicks % 3 == 2) {
                    if (this.scrollState == 1) {
                        this.moveUp();
                    } else if (this.scrollState == 2) {
                        this.moveDown();
                    }
                }
            }
        }

    }

    /**
     * Draws only the items in the window, then the cursor over them, and the indicator last so it
     * sits on top.
     */
    public final void draw(Graphics graphics, Image[] images) {
        for (int i = this.firstVisible; i < this.lastVisible; ++i) {
            this.items[i].paint(graphics, images);
        }

        if (this.cursorFrame != null) {
            this.cursorFrame.paint(graphics, images);
        }

        if (this.indicator != null) {
            this.indicator.paint(graphics, images);
        }

    }
}
