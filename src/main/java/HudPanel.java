/*
 * Loads seven images in its constructor and draws the player's status panel. The panel shows its
 * frame, the level number, proportional HP, MP and experience bars, "current/max" numbers and the
 * weapon icon. All values are read from GameScreen.scene. layout 1 omits the experience row, and
 * layout 2 shifts each lower row 20 pixels further left. layout 0 draws nothing while settings[0]
 * is 1. Numbers are drawn digit by digit from a digit strip by drawNumber.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPanel {
    private Image[] images;

    public HudPanel() {
        try {
            // By use, the indexes are: 0 panel frame, 1 row labels in thirds, 2 bar background, 3
            // ten-digit strip, 4 separator glyph, 5 bar fills in quarter-height bands, 6 weapon
            // icon in two halves.
            this.images = new Image[]{Image.createImage("/playerPanel.png"), Image.createImage("/stateImg.png"), Image.createImage("/menuState.png"), Image.createImage("/number1.png"), Image.createImage("/numXieGang.png"), Image.createImage("/blood_magic.png"), Image.createImage("/weaponIcon.png")};
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    // Draws value right-aligned at rightX from a strip of ten digit glyphs; returns the left edge of the drawn number.
    private static int drawNumber(Graphics graphics, Image digits, int value, int step, int rightX, int y) {
        // Each digit is drawn by clipping a step-wide window and shifting the strip left by step
        // times the digit. For example, with step 6, rightX 100 and value 47, the 7 is clipped at
        // x 94 with the strip drawn at 52. The 4 is clipped at 89 and drawn at 65, and the call
        // returns 88. Only four digits are drawn.
        int drawX = rightX - step;
        graphics.setClip(rightX - step, y, step, digits.getHeight());
        graphics.drawImage(digits, rightX - step - step * (value % 10), y, 0);
        if (value > 9) {
            drawX = rightX - (step << 1);
            // Each digit after the first is nudged 1 or 2 pixels right, so the glyphs sit closer
            // together.
            graphics.setClip(rightX - (step << 1) + 1, y, step, digits.getHeight());
            graphics.drawImage(digits, rightX - (step << 1) + 1 - step * (value % 100 / 10), y, 0);

            if (value > 99) {
                drawX = rightX - step * 3;
                graphics.setClip(rightX - step * 3 + 2, y, step, digits.getHeight());
                graphics.drawImage(digits, rightX - step * 3 + 2 - step * (value % 1000 / 100), y, 0);
                if (value > 999) {
                    drawX = rightX - (step << 2);
                    graphics.setClip(rightX - (step << 2) + 2, y, step, digits.getHeight());
                    graphics.drawImage(digits, rightX - (step << 2) + 2 - step * (value % 10000 / 1000), y, 0);
                }
            }
        }
        return drawX;
    }

    public final void drawPanel(Graphics graphics, short x, short y, short barX, short barY, byte layout) {
        if (GameScreen.settings[0] != 1 || layout != 0) {
            int expBarX = barX + this.images[1].getWidth();
            int hpBarX = expBarX;
            // Bar widths scale with integer maths, so maxHp, maxMp and expToNext must be nonzero.
            // For example, a 60-pixel fill with hp 30 of 120 gives 15 pixels.
            int hpWidth = this.images[5].getWidth() * GameScreen.scene.hp / GameScreen.scene.maxHp;
            int displayHpWidth = this.images[5].getWidth() * GameScreen.scene.displayHp / GameScreen.scene.maxHp;
            int mpWidth = this.images[5].getWidth() * GameScreen.scene.mp / GameScreen.scene.maxMp;
            int expWidth = this.images[5].getWidth() * GameScreen.scene.exp / GameScreen.scene.expToNext;
            graphics.setClip(x, y, this.images[0].getWidth(), this.images[0].getHeight());
            graphics.drawImage(this.images[0], x, y, 0);
            drawNumber(graphics, this.images[3], GameScreen.scene.level, this.images[3].getWidth() / 10, x + 42, y + 34);
            graphics.setClip(barX + this.images[1].getWidth(), barY + 3, this.images[2].getWidth(), this.images[2].getHeight());
            graphics.drawImage(this.images[2], barX + this.images[1].getWidth(), barY + 3, 0);
            // The displayHp fill is drawn first and the hp fill over it, so any difference between
            // the two shows as a trailing segment. Each bar picks its band of images[5] by
            // shifting the image up 0, 3, 6 or 9 pixels beneath a quarter-height clip.
            graphics.setClip(hpBarX, barY + 6, displayHpWidth, this.images[5].getHeight() / 4);
            graphics.drawImage(this.images[5], hpBarX, barY + 3, 0);
            graphics.setClip(hpBarX, barY + 6, hpWidth, this.images[5].getHeight() / 4);
            graphics.drawImage(this.images[5], hpBarX, barY + 6, 0);
            byte rowShift = 0;
            if (layout == 2) {
                rowShift = -20;
            }

            graphics.setClip(barX + this.images[1].getWidth() + rowShift, barY + 17, this.images[2].getWidth(), this.images[2].getHeight());
            graphics.drawImage(this.images[2], barX + this.images[1].getWidth() + rowShift, barY + 17, 0);
            graphics.setClip(barX + this.images[1].getWidth() + rowShift, barY + 20, mpWidth, this.images[5].getHeight() / 4);
            graphics.drawImage(this.images[5], barX + this.images[1].getWidth() + rowShift, barY + 20 - 6, 0);
            if (layout != 1) {
                // Draws the three row labels from thirds of images[1], the second and third
                // shifted up to expose their band.
                graphics.setClip(barX, barY + 1, this.images[1].getWidth(), this.images[1].getHeight() / 3);
                graphics.drawImage(this.images[1], barX, barY + 1, 0);
                graphics.setClip(barX + rowShift, barY + 15, this.images[1].getWidth(), this.images[1].getHeight() / 3);
                graphics.drawImage(this.images[1], barX + rowShift, barY + 15 - this.images[1].getHeight() / 3, 0);
                graphics.setClip(barX + (rowShift << 1), barY + 29, this.images[1].getWidth(), this.images[1].getHeight() / 3);
                graphics.drawImage(this.images[1], barX + (rowShift << 1), barY + 29 - (this.images[1].getHeight() << 1) / 3, 0);
                graphics.setClip(barX + (rowShift << 1) + this.images[1].getWidth(), barY + 31, this.images[2].getWidth(), this.images[2].getHeight());
                graphics.drawImage(this.images[2], barX + (rowShift << 1) + this.images[1].getWidth(), barY + 31, 0);
                graphics.setClip(expBarX + (rowShift << 1), barY + 34, expWidth, this.images[5].getHeight() / 4);
                graphics.drawImage(this.images[5], expBarX + (rowShift << 1), barY + 34 - 9, 0);
            }

            // Right edge of the number column for each layout: 132 for layout 0, 102 for 1 and 212
            // for 2.
            int numberRightX = 132;
            if (layout == 1) {
                numberRightX = 102;
            } else if (layout == 2) {
                numberRightX = 212;
            }

            // The maximum is drawn first, because its returned left edge places the separator. The
            // current value's right edge is one digit step left of the maximum's left edge.
            int numberLeft = drawNumber(graphics, this.images[3], GameScreen.scene.maxHp, this.images[3].getWidth() / 10, numberRightX, barY);
            graphics.setClip(numberLeft - this.images[4].getWidth(), barY, this.images[4].getWidth(), this.images[4].getHeight());
            graphics.drawImage(this.images[4], numberLeft - this.images[4].getWidth(), barY, 0);
            drawNumber(graphics, this.images[3], GameScreen.scene.hp, this.images[3].getWidth() / 10, numberLeft - this.images[3].getWidth() / 10, barY);
            numberLeft = drawNumber(graphics, this.images[3], GameScreen.scene.maxMp, this.images[3].getWidth() / 10, numberRightX + rowShift, barY + 13);
            graphics.setClip(numberLeft - this.images[4].getWidth(), barY + 13, this.images[4].getWidth(), this.images[4].getHeight());
            graphics.drawImage(this.images[4], numberLeft - this.images[4].getWidth(), barY + 13, 0);
            drawNumber(graphics, this.images[3], GameScreen.scene.mp, this.images[3].getWidth() / 10, numberLeft - this.images[3].getWidth() / 10, barY + 13);
            if (layout != 1) {
                numberLeft = drawNumber(graphics, this.images[3], GameScreen.scene.expToNext, this.images[3].getWidth() / 10, numberRightX + (rowShift << 1), barY + 26);
                graphics.setClip(numberLeft - this.images[4].getWidth(), barY + 26, this.images[4].getWidth(), this.images[4].getHeight());
                graphics.drawImage(this.images[4], numberLeft - this.images[4].getWidth(), barY + 26, 0);
                drawNumber(graphics, this.images[3], GameScreen.scene.exp, this.images[3].getWidth() / 10, numberLeft - this.images[3].getWidth() / 10, barY + 26);
            }

            // Clips to half the icon's width. weaponMode 0 shows the left half, and any other mode
            // shifts the image to show the right half.
            graphics.setClip(x + 5, y + 5, this.images[6].getWidth() / 2, this.images[6].getHeight());
            if (BattleScene.weaponMode == 0) {
                graphics.drawImage(this.images[6], x + 5, y + 5, 0);
            } else {
                graphics.drawImage(this.images[6], x + 5 - this.images[6].getWidth() / 2, y + 5, 0);
            }
        }
    }
}
