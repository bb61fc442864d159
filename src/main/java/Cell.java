/*
 * Draws one square cell of a grid of linked units: a one-pixel black border, a fill color from a
 * shared palette, and short black bars joining it to each live neighbor. Each cell keeps its grid
 * position and the indices of its four neighbors in MonsterGroup.units, so init must run before
 * draw, and draw reads those neighbors' state.
 */
import javax.microedition.lcdui.Graphics;

public final class Cell {
    /**
     * Cell size and spacing are static, so every cell shares them and setCellSize changes all
     * cells at once.
     */
    private static short cellWidth = (short) 10;
    private static short cellHeight = (short) 10;
    private static short cellSpacing = (short) 15;
    private static int[] palette;
    byte kind;
    byte state;
    private byte leftNeighbor;
    private byte rightNeighbor;
    private byte upperNeighbor;
    private byte lowerNeighbor;
    private byte gridX;
    private byte gridY;

    public Cell() {
        // The palette is static and reassigned on every construction, so all cells share one
        // array, indexed by the cellType passed to draw.
        palette = new int[]{2079488, 12632256, 16755200, 53247, 2715857};
    }

    public static void setCellSize(short width, short height) {
        cellWidth = width;
        cellHeight = height;
        // Spacing is one and a half cell widths, e.g. width 10 gives 15, leaving a 5-pixel gap
        // that the link bars cross; height plays no part.
        cellSpacing = (short) (cellWidth * 3 / 2);
    }

    public final void init(byte kind, byte state, byte leftNeighbor, byte rightNeighbor, byte upperNeighbor, byte lowerNeighbor, byte gridX, byte gridY) {
        this.kind = kind;
        this.state = state;
        this.leftNeighbor = leftNeighbor;
        this.rightNeighbor = rightNeighbor;
        this.upperNeighbor = upperNeighbor;
        this.lowerNeighbor = lowerNeighbor;
        this.gridX = gridX;
        this.gridY = gridY;
    }

    public final void draw(Graphics g, int originX, int originY, Cell reference, byte mode, byte cellType) {
        if (this.state == 100) {
            return;
        }
        // Mode 0 places the cell relative to the reference cell at originX, originY and draws it
        // only if that lands within x 150 to screenWidth and y 0 to 60; any other mode places it
        // by its own grid position alone.
        int drawX = originX + (this.gridX - reference.gridX) * cellSpacing;
        int drawY = originY + (this.gridY - reference.gridY) * cellSpacing;
        if (mode == 0) {
            if (drawX > GameScreen.screenWidth || drawX < 150 || drawY < 0 || drawY > 60) {
                return;
            }
        } else {
            drawX = originX + this.gridX * cellSpacing;
            drawY = originY + this.gridY * cellSpacing;
        }
        g.setColor(0);
        // The black rectangle is one pixel larger on every side, so the colored fill drawn over it
        // leaves a one-pixel border.
        g.setClip(drawX - 1, drawY - 1, cellWidth + 2, cellHeight + 2);
        g.fillRect(drawX - 1, drawY - 1, cellWidth + 2, cellHeight + 2);
        g.setColor(palette[cellType]);
        g.setClip(drawX, drawY, cellWidth, cellHeight);
        g.fillRect(drawX, drawY, cellWidth, cellHeight);
        g.setColor(0);
        // A link is drawn only when the neighbor index is not 101 and that unit's state is
        // not 100.
        if (this.leftNeighbor != 101 && MonsterGroup.units[this.leftNeighbor].state != 100) {
            g.setClip(drawX - (cellWidth / 2), (drawY + (cellWidth / 2)) - 1, cellWidth, 2);
            g.fillRect(drawX - (cellWidth / 2), (drawY + (cellWidth / 2)) - 1, cellWidth, 2);
        }
        if (this.rightNeighbor != 101 && MonsterGroup.units[this.rightNeighbor].state != 100) {
            g.setClip(drawX + (cellWidth / 2), (drawY + (cellWidth / 2)) - 1, cellWidth, 2);
            g.fillRect(drawX + (cellWidth / 2), (drawY + (cellWidth / 2)) - 1, cellWidth, 2);
        }
        if (this.upperNeighbor != 101 && MonsterGroup.units[this.upperNeighbor].state != 100) {
            g.setClip((drawX + (cellWidth / 2)) - 1, drawY - (cellWidth / 2), 2, cellHeight);
            g.fillRect((drawX + (cellWidth / 2)) - 1, drawY - (cellWidth / 2), 2, cellHeight);
        }
        if (this.lowerNeighbor != 101 && MonsterGroup.units[this.lowerNeighbor].state != 100) {
            g.setClip((drawX + (cellWidth / 2)) - 1, drawY + (cellWidth / 2), 2, cellHeight);
            g.fillRect((drawX + (cellWidth / 2)) - 1, drawY + (cellWidth / 2), 2, cellHeight);
        }
    }
}
