/*
 * Paints one panel of a menu or dialog in a style chosen by the style field: a plain image, a
 * drawn three-shade frame with image corners, framed wrapped text, label and value rows,
 * sprite-sheet frames, a vertical bar or a filled band. configure and configureText set the
 * geometry, style and image index, setWrappedText replaces the text, and paint draws from the
 * image array passed in, indexed by imageIndex and secondImageIndex. Drawing is done under a clip,
 * so only the intended part of an image or rectangle shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
    int x;
    int y;
    int width;
    int height;
    /**
     * The auxiliary rectangle is the text origin in style 3, the second image's area in styles 6
     * and 9, and the band's vertical extent in style 11.
     */
    int auxX;
    int auxY;
    int auxWidth;
    int auxHeight;
    /**
     * Indices into the image array passed to paint; secondImageIndex is used only by styles 6 and
     * 9.
     */
    byte imageIndex;
    byte secondImageIndex;

    /**
     * Multiplies the panel size to shift the sprite sheet so that this frame shows
     * through the clip; 0 shows the first frame.
     */
    byte frame;
    /**
     * Like frame, but steps the second image vertically in multiples of auxHeight.
     */
    byte secondFrame;

    byte style;
    /**
     * color fills the frame interior and the style 11 band; textColor is used only for style 3
     * text.
     */
    int color;
    int textColor;

    /**
     * Wrapped text; styles 5 and 6 instead read fixed slots and need at least two and three
     * entries respectively.
     */
    String[] lines;
    String label;

    /**
     * Sets only geometry, style, image and frame; text, colors and the auxiliary rectangle keep
     * their previous values.
     */
    public final void configure(byte style, byte imageIndex, byte frame, short x, short y, short width, short height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.frame = frame;
        this.imageIndex = imageIndex;
        this.style = style;
    }

    public final void configureText(byte style, byte imageIndex, int color, int textColor, String text, short auxX, short auxY, short x, short y, short width, short height) {
        this.imageIndex = imageIndex;
        this.x = x;
        this.y = y;
        this.auxX = auxX;
        this.auxY = auxY;
        this.style = style;
        this.color = color;
        this.textColor = textColor;
        // Text is wrapped to the new width less 15 pixels before width is stored; a null text
        // leaves lines null.
        this.lines = TextWrapper.wrapText(text, width - 15);
        this.width = width;
        this.height = height;
    }

    public final void setWrappedText(String text, int mode) {
        this.lines = null;
        int padding = 15;
        if (mode == 1) {
            padding = 25;
        }
        // Wraps against the current width, so geometry must be set first; mode 1 reserves 25
        // pixels instead of 15.
        this.lines = TextWrapper.wrapText(text, this.width - padding);
    }

    private void drawFrame(Graphics g, Image[] images) {
        // Fills the interior 3 pixels in from each edge, then draws each edge as three one-pixel
        // lines in dark, bright and mid shades from the outside in. Each edge stops half a corner
        // image short of both ends, where drawCorners later paints the corners.
        g.setColor(this.color);
        g.setClip(this.x + 3, this.y + 3, this.width - 6, this.height - 6);
        g.fillRect(this.x + 3, this.y + 3, this.width - 6, this.height - 6);
        int cornerWidth = images[this.imageIndex].getWidth();
        g.setColor(90, 48, 0);
        g.setClip(this.x + cornerWidth / 2, this.y, this.width - cornerWidth, 1);
        g.fillRect(this.x + cornerWidth / 2, this.y, this.width - cornerWidth, 1);
        g.setColor(255, 210, 0);
        g.setClip(this.x + cornerWidth / 2, this.y + 1, this.width - cornerWidth, 1);
        g.fillRect(this.x + cornerWidth / 2, this.y + 1, this.width - cornerWidth, 1);
        g.setColor(177, 118, 0);
        g.setClip(this.x + cornerWidth / 2, this.y + 2, this.width - cornerWidth, 1);
        g.fillRect(this.x + cornerWidth / 2, this.y + 2, this.width - cornerWidth, 1);
        g.setColor(90, 48, 0);
        g.setClip(this.x + cornerWidth / 2, this.y + this.height - 1, this.width - cornerWidth, 1);
        g.fillRect(this.x + cornerWidth / 2, this.y + this.height - 1, this.width - cornerWidth, 1);
        g.setColor(255, 210, 0);
        g.setClip(this.x + cornerWidth / 2, this.y + this.height - 2, this.width - cornerWidth, 1);
        g.fillRect(this.x + cornerWidth / 2, this.y + this.height - 2, this.width - cornerWidth, 1);
        g.setColor(177, 118, 0);
        g.setClip(this.x + cornerWidth / 2, this.y + this.height - 3, this.width - cornerWidth, 1);
        g.fillRect(this.x + cornerWidth / 2, this.y + this.height - 3, this.width - cornerWidth, 1);
        int cornerHeight = images[this.imageIndex].getHeight();
        g.setColor(90, 48, 0);
        g.setClip(this.x, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.fillRect(this.x, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.setColor(255, 210, 0);
        g.setClip(this.x + 1, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.fillRect(this.x + 1, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.setColor(177, 118, 0);
        g.setClip(this.x + 2, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.fillRect(this.x + 2, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.setColor(90, 48, 0);
        g.setClip(this.x + this.width - 1, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.fillRect(this.x + this.width - 1, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.setColor(255, 210, 0);
        g.setClip(this.x + this.width - 2, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.fillRect(this.x + this.width - 2, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.setColor(177, 118, 0);
        g.setClip(this.x + this.width - 3, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
        g.fillRect(this.x + this.width - 3, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
    }

    private void drawCorners(Graphics g, Image[] images) {
        // The corner image holds all four corners as quarters. Each corner clips to a quarter-size
        // area and places the image so the matching quarter lands there: for a 16-pixel image on a
        // box 100 wide at x 0, the top-right clip spans x 92 to 100 and the image is drawn at 84,
        // showing its right half.
        int cornerWidth = images[this.imageIndex].getWidth();
        int cornerHeight = images[this.imageIndex].getHeight();
        g.setClip(this.x, this.y, cornerWidth / 2, cornerHeight / 2);
        g.drawImage(images[this.imageIndex], this.x, this.y, 0);
        g.setClip(this.x + this.width - cornerWidth / 2, this.y, cornerWidth / 2, cornerHeight / 2);
        g.drawImage(images[this.imageIndex], this.x + this.width - cornerWidth, this.y, 0);
        g.setClip(this.x, this.y + this.height - cornerHeight / 2, cornerWidth / 2, cornerHeight / 2);
        g.drawImage(images[this.imageIndex], this.x, this.y + this.height - cornerHeight, 0);
        g.setClip(this.x + this.width - cornerWidth / 2, this.y + this.height - cornerHeight / 2, cornerWidth / 2, cornerHeight / 2);
        g.drawImage(images[this.imageIndex], this.x + this.width - cornerWidth, this.y + this.height - cornerHeight, 0);
    }

    private void drawBackground(Graphics g, Image[] images) {
        // Draws the image from the panel's top-left corner, cut to the panel size.
        g.setClip(this.x, this.y, this.width, this.height);
        g.drawImage(images[this.imageIndex], this.x, this.y, 0);
    }

    public final void paint(Graphics g, Image[] images) {
        switch (this.style) {
            case 1:
                drawBackground(g, images);
                break;
            case 2:
                drawFrame(g, images);
                drawCorners(g, images);
                break;
            case 3:
                drawFrame(g, images);
                drawCorners(g, images);
                if (this.lines != null) {
                    g.setClip(this.x, this.y, this.width, this.height);
                    g.setColor(this.textColor);
                    int i = 0;
                    while (i < this.lines.length) {
                        // Text starts at auxX, auxY and each line is one GameMenu font height
                        // lower. Lines past the panel height are cut off by the clip.
                        g.drawString(this.lines[i], this.auxX, this.auxY + i * GameMenu.font.getHeight(), 0);
                        i++;
                    }
                }
                break;
            case 4:
                break;
            case 5:
                // Style 5 shows a label on the left and a value right-aligned to end at x 205, its
                // width estimated as the width of '0' times its length; text is centered
                // vertically, e.g. a panel 30 high with a 14-pixel font gives textY = y + 8.
                if (this.lines[0] == null || this.lines[1] == null) {
                    break;
                }
                drawBackground(g, images);
                int textY = this.y + (this.height - GameMenu.font.getHeight()) / 2;
                g.setColor(0, 0, 0);
                g.setClip(this.x + 5, this.y, this.width, this.height);
                g.drawString(this.lines[0], this.x + 5, textY, 0);
                g.drawString(this.lines[1], 205 - GameMenu.font.charWidth('0') * this.lines[1].length(), textY, 0);
                break;
            case 6:
                // Style 6 draws a framed image and a second icon, then the label just right of the
                // icon and up to two values right-aligned to x 150 and x 205.
                if (this.lines[0] == null) {
                    break;
                }
                textY = this.y + (this.height - GameMenu.font.getHeight()) / 2;
                g.setClip(this.x, this.y, this.width, this.height);
                g.drawImage(images[this.imageIndex], this.x, this.y - this.frame * this.height, 0);
                g.setClip(this.auxX, this.auxY, this.auxWidth, this.auxHeight);
                g.drawImage(images[this.secondImageIndex], this.auxX, this.auxY - this.secondFrame * this.auxHeight, 0);
                g.setColor(0, 0, 0);
                g.setClip(this.auxX + this.auxWidth, this.y, this.width, this.height);
                g.drawString(this.lines[0], this.auxX + this.auxWidth, textY, 0);
                if (this.lines[1] != null) {
                    g.drawString(this.lines[1], 150 - GameMenu.font.charWidth('0') * this.lines[1].length(), textY, 0);
                }
                if (this.lines[2] == null) {
                    break;
                }
                g.drawString(this.lines[2], 205 - GameMenu.font.charWidth('0') * this.lines[2].length(), textY, 0);
                break;
            case 7:
                // Style 7 steps across a horizontal sheet, style 8 down a vertical one, and style
                // 9 combines a horizontal frame with a vertical second image.
                g.setClip(this.x, this.y, this.width, this.height);
                g.drawImage(images[this.imageIndex], this.x - this.frame * this.width, this.y, 0);
                break;
            case 8:
                g.setClip(this.x, this.y, this.width, this.height);
                g.drawImage(images[this.imageIndex], this.x, this.y - this.frame * this.height, 0);
                break;
            case 9:
                g.setClip(this.x, this.y, this.width, this.height);
                g.drawImage(images[this.imageIndex], this.x - this.frame * this.width, this.y, 0);
                g.setClip(this.auxX, this.auxY, this.auxWidth, this.auxHeight);
                g.drawImage(images[this.secondImageIndex], this.auxX, this.auxY - this.secondFrame * this.auxHeight, 0);
                break;
            case 10:
                // Style 10 draws a vertical bar one corner image wide: four shaded columns from
                // each side inward and a filled middle, with the top half of the image as the
                // upper cap and its bottom half as the lower cap.
                int cornerWidth = images[this.imageIndex].getWidth();
                int cornerHeight = images[this.imageIndex].getHeight();
                g.setClip(this.x, this.y + cornerHeight / 2, cornerWidth, this.height - cornerHeight);
                g.setColor(100, 73, 0);
                g.fillRect(this.x, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
                g.fillRect(this.x + cornerWidth - 1, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
                g.setColor(255, 210, 0);
                g.fillRect(this.x + 1, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
                g.fillRect(this.x + cornerWidth - 2, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
                g.setColor(133, 78, 0);
                g.fillRect(this.x + 2, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
                g.fillRect(this.x + cornerWidth - 3, this.y + cornerHeight / 2, 1, this.height - cornerHeight);
                g.setColor(171, 111, 0);
                g.fillRect(this.x + 3, this.y + cornerHeight / 2, cornerWidth - 6, this.height - cornerHeight);
                g.setClip(this.x, this.y, cornerWidth, cornerHeight / 2);
                g.drawImage(images[this.imageIndex], this.x, this.y, 0);
                g.setClip(this.x, this.y + this.height - cornerHeight / 2, cornerWidth, cornerHeight / 2);
                g.drawImage(images[this.imageIndex], this.x, this.y + this.height - cornerHeight, 0);
                break;
            case 11:
                g.setColor(this.color);
                // Style 11 fills a full-width band from auxY down auxHeight pixels, ignoring y and
                // height.
                g.setClip(this.x, this.auxY, this.width, this.auxHeight);
                g.fillRect(this.x, this.auxY, this.width, this.auxHeight);
                break;
            case 21:
            case 22:
            case 23:
            case 24:
                // Styles 21 to 24 draw only the background image, like style 1.
                drawBackground(g, images);
            default:
                break;
        }
    }
}
