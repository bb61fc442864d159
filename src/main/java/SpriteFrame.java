/*
 * Holds one screen element whose mode picks how paint draws it. Mode 1 draws clipped image
 * regions, mode 11 draws images and then text, mode 2 draws free text with optional outlines, mode
 * 50 draws a bordered panel with stacked text, and mode 51 draws a vertical bar. A setter fills
 * the arrays for its mode, and paint reads them with the caller's image table. Mode 0 draws
 * nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFrame {

	byte mode;
	byte[] imageIndices;
	byte[] anchors;
	private byte[] transforms;
	private byte[] alignments;
	short[] xs;
	short[] ys;
	short[] widths;
	short[] heights;
	private int[] colors;
	String[] texts;
	short[] textXs;
	short[] textYs;

	/**
	 * When true, mode 2 draws each line with a one-pixel ring in colors[i] and then the line
	 * itself in colors[i + texts.length], so colors needs twice as many entries as lines.
	 */
	private boolean outlined = false;

	public SpriteFrame() {
		mode = 0;
	}

	public final void setTexts(String[] lines, short[] lineXs, short[] lineYs, byte[] lineAlignments, int[] lineColors, boolean isOutlined) {
		mode = 2;
		texts = new String[lines.length];
		textXs = new short[lineXs.length];
		textYs = new short[lineYs.length];
		alignments = new byte[lineAlignments.length];
		colors = new int[lineColors.length];

		// The loop runs over lines.length, so every position and alignment array must be at least
		// that long. Colors are copied separately because outlined text needs a second set.
		for (int i = 0; i < lines.length; i++) {
			texts[i] = lines[i];
			textXs[i] = lineXs[i];
			textYs[i] = lineYs[i];
			alignments[i] = lineAlignments[i];
		}
		for (int j = 0; j < lineColors.length; j++)
			colors[j] = lineColors[j];
		outlined = isOutlined;
	}

	public final void setAll(byte[] imgIndices, byte[] anchorsIn, byte[] transformsIn, byte[] alignmentsIn, short[] xsIn,
			short[] ysIn, short[] widthsIn, short[] heightsIn, String[] lines, short[] lineXs, short[] lineYs,
			byte[] lineAlignments, int[] lineColors) {
		mode = 11;
		imageIndices = new byte[imgIndices.length];
		anchors = new byte[imgIndices.length];
		transforms = new byte[imgIndices.length];
		alignments = new byte[imgIndices.length];
		xs = new short[imgIndices.length];
		ys = new short[imgIndices.length];
		widths = new short[imgIndices.length];
		heights = new short[imgIndices.length];
		// The new arrays are replaced by the caller's own arrays, so later changes the caller
		// makes to them show up when painting. The same holds in setLayout and setFrames.
		imageIndices = imgIndices;
		anchors = anchorsIn;
		transforms = transformsIn;
		alignments = alignmentsIn;
		xs = xsIn;
		ys = ysIn;
		widths = widthsIn;
		heights = heightsIn;
		// With null lines, texts keeps its earlier value, and drawTexts returns early only if that
		// is null.
		if (lines != null) {
			texts = new String[lines.length];
			textXs = new short[lines.length];
			textYs = new short[lines.length];
			colors = new int[lines.length];
			texts = lines;
			textXs = lineXs;
			textYs = lineYs;
			colors = lineColors;
		}
	}

	public final void setLayout(String[] lines, int[] lineColors, byte[] imgIndices, short[] xsIn, short[] ysIn,
			short[] widthsIn, short[] heightsIn) {
		mode = 50;
		imageIndices = null;
		anchors = null;
		transforms = null;
		alignments = null;
		xs = null;
		xs = null;
		widths = null;
		heights = null;
		colors = null;
		texts = null;
		textXs = null;
		textYs = null;
		imageIndices = new byte[imgIndices.length];
		xs = new short[imgIndices.length];
		ys = new short[imgIndices.length];
		widths = new short[imgIndices.length];
		heights = new short[imgIndices.length];
		// Element 0 is the panel rectangle and its corner image. colors[0] is the text colour and
		// colors[1] the panel fill.
		imageIndices = imgIndices;
		xs = xsIn;
		ys = ysIn;
		widths = widthsIn;
		heights = heightsIn;
		colors = lineColors;
		if (lines != null) {
			texts = new String[lines.length];
			texts = lines;
			// Text positions come from elements 1 onward, shifted down one. For example, xs {10,
			// 20, 30} gives textXs {20, 30}.
			textXs = new short[xs.length - 1];
			textYs = new short[xs.length - 1];
			for (int i = 1; i < xs.length; i++) {
				textXs[i - 1] = xs[i];
				textYs[i - 1] = ys[i];
			}
		}
	}

	public final void setFrames(byte[] imgIndices, byte[] anchorsIn, byte[] transformsIn, byte[] alignmentsIn,
			short[] xsIn, short[] ysIn, short[] widthsIn, short[] heightsIn) {
		mode = 1;
		imageIndices = new byte[imgIndices.length];
		anchors = new byte[imgIndices.length];
		transforms = new byte[imgIndices.length];
		alignments = new byte[imgIndices.length];
		xs = new short[imgIndices.length];
		ys = new short[imgIndices.length];
		widths = new short[imgIndices.length];
		heights = new short[imgIndices.length];
		imageIndices = imgIndices;
		anchors = anchorsIn;
		transforms = transformsIn;
		alignments = alignmentsIn;
		xs = xsIn;
		ys = ysIn;
		widths = widthsIn;
		heights = heightsIn;
	}

	private void drawTexts(Graphics g) {
		if (texts == null)
			return;
		// All text is clipped to element 0's rectangle.
		g.setClip(xs[0], ys[0], widths[0], heights[0]);
		if (mode == 50)
			g.setColor(colors[0]);
		for (int i = 0; i < texts.length; i++) {
			if (mode != 50)
				g.setColor(colors[i]);
			if (i == 0) {
				// For i equal to 0 the added height term is zero, so the first line sits exactly
				// at its own position.
				g.drawString(texts[i], textXs[i], textYs[i] + i * GameMenu.font.getHeight(), 0);
			} else if (mode == 50) {
				// In mode 50, later lines are stacked one font height apart below the first line's
				// position.
				g.drawString(texts[i], textXs[0], textYs[0] + i * GameMenu.font.getHeight(), 0);
			} else if (alignments[i] == 0) {
				g.drawString(texts[i], textXs[i], textYs[i], 0);
			} else if (alignments[i] == 1) {
				// Right alignment moves the start left by the line length times the width of '8',
				// treating every character as that wide. Alignments other than 0 and 1 draw
				// nothing.
				g.drawString(texts[i], textXs[i] - texts[i].length() * GameMenu.font.charWidth('8'), textYs[i], 0);
			}
		}
	}

	private void drawSprites(Graphics g, Image[] images) {
		int xOffset = 0;
		int yOffset = 0;
		for (int i = 0; i < imageIndices.length; i++) {
			xOffset = 0;
			yOffset = 0;

			// Alignment 0 applies the anchor horizontally and any other value applies it
			// vertically. The shift is the anchor times the frame width or height, so anchor 1
			// with width 20 at x 100 draws from x 80.
			if (alignments[i] == 0) {
				xOffset = anchors[i];
			} else
				yOffset = anchors[i];
			g.setClip(xs[i], ys[i], widths[i], heights[i]);
			// Each transform draws the w by h region at the image's top-left corner. Values other
			// than 0 to 3 draw nothing.
			if (transforms[i] == 0) {
				g.drawImage(images[imageIndices[i]], xs[i] - xOffset * widths[i], ys[i] - yOffset * heights[i], 0);
			} else if (transforms[i] == 1) {
				g.drawRegion(images[imageIndices[i]], 0, 0, widths[i], heights[i], Sprite.TRANS_MIRROR,
						xs[i] - xOffset * widths[i], ys[i] - yOffset * heights[i], 0);
			} else if (transforms[i] == 2) {
				g.drawRegion(images[imageIndices[i]], 0, 0, widths[i], heights[i], Sprite.TRANS_MIRROR_ROT180,
						xs[i] - xOffset * widths[i], ys[i] - yOffset * heights[i], 0);
			} else if (transforms[i] == 3) {
				g.drawRegion(images[imageIndices[i]], 0, 0, widths[i], heights[i], Sprite.TRANS_ROT180,
						xs[i] - xOffset * widths[i], ys[i] - yOffset * heights[i], 0);
			}
		}
	}

	public final void paint(Graphics g, Image[] images) {
		int w, h;
		switch (mode) {
			case 0:
				break;
			case 1:
				drawSprites(g, images);
				break;
			case 11:
				drawSprites(g, images);
				drawTexts(g);
				break;
			case 2:
				// Mode 2 clips to the whole screen, so text is not bounded by any element
				// rectangle.
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				for (int i = 0; i < texts.length; i++) {
					g.setColor(colors[i]);
					if (alignments[i] == 0) {
						if (outlined) {

							// Drawing the line at the eight neighbouring one-pixel offsets forms
							// the outline, and the centre draw then goes on top.
							for (int xx = -1; xx < 2; xx++) {
								for (int yy = -1; yy < 2; yy++) {
									if (xx == 0 && yy == 0)
										continue;
									g.drawString(texts[i], textXs[i] + xx, textYs[i] + yy, 0);
								}
							}
							g.setColor(colors[i + texts.length]);
							g.drawString(texts[i], textXs[i], textYs[i], 0);

						} else
							g.drawString(texts[i], textXs[i], textYs[i], 0);
					} else if (alignments[i] == 1) {
						if (outlined) {
							for (int xx = -1; xx < 2; xx++) {
								for (int yy = -1; yy < 2; yy++) {
									if (xx == 0 && yy == 0)
										continue;
									g.drawString(texts[i], textXs[i] + xx - texts[i].length() * GameMenu.font.charWidth('8'),
											textYs[i] + yy, 0);
								}
							}
							// For right-aligned text, the fill colour is switched only when
							// outlined. Otherwise the single draw uses colors[i].
							g.setColor(colors[i + texts.length]);
						}
						g.drawString(texts[i], textXs[i] - texts[i].length() * GameMenu.font.charWidth('8'), textYs[i], 0);
					}
				}
				break;
			case 50:
				g.setColor(colors[1]);
				// The fill is inset 3 pixels so the three one-pixel border lines drawn next sit
				// outside it.
				g.setClip(xs[0] + 3, ys[0] + 3, widths[0] - 6, heights[0] - 6);
				g.fillRect(xs[0] + 3, ys[0] + 3, widths[0] - 6, heights[0] - 6);

				w = images[imageIndices[0]].getWidth();
				g.setColor(0x5a3000);
				// The horizontal borders start half the corner image's width in and are shorter by
				// its full width, leaving room for the corners. For a 16-wide image on a 100-wide
				// panel, they run from x+8 for 84 pixels.
				g.setClip(xs[0] + w / 2, ys[0], widths[0] - w, 1);
				g.fillRect(xs[0] + w / 2, ys[0], widths[0] - w, 1);
				g.setColor(0xffd200);
				g.setClip(xs[0] + w / 2, ys[0] + 1, widths[0] - w, 1);
				g.fillRect(xs[0] + w / 2, ys[0] + 1, widths[0] - w, 1);
				g.setColor(0xb17600);
				g.setClip(xs[0] + w / 2, ys[0] + 2, widths[0] - w, 1);
				g.fillRect(xs[0] + w / 2, ys[0] + 2, widths[0] - w, 1);

				g.setColor(0x5a3000);
				g.setClip(xs[0] + w / 2, ys[0] + heights[0] - 1, widths[0] - w, 1);
				g.fillRect(xs[0] + w / 2, ys[0] + heights[0] - 1, widths[0] - w, 1);
				g.setColor(0xffd200);
				g.setClip(xs[0] + w / 2, ys[0] + heights[0] - 2, widths[0] - w, 1);
				g.fillRect(xs[0] + w / 2, ys[0] + heights[0] - 2, widths[0] - w, 1);
				g.setColor(0xb17600);
				g.setClip(xs[0] + w / 2, ys[0] + heights[0] - 3, widths[0] - w, 1);
				g.fillRect(xs[0] + w / 2, ys[0] + heights[0] - 3, widths[0] - w, 1);

				h = images[imageIndices[0]].getHeight();
				g.setColor(0x5a3000);
				// The side borders are inset the same way using half the corner image's height.
				g.setClip(xs[0], ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0], ys[0] + h / 2, 1, heights[0] - h);
				g.setColor(0xffd200);
				g.setClip(xs[0] + 1, ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + 1, ys[0] + h / 2, 1, heights[0] - h);
				g.setColor(0xb17600);
				g.setClip(xs[0] + 2, ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + 2, ys[0] + h / 2, 1, heights[0] - h);

				g.setColor(0x5a3000);
				g.setClip(xs[0] + widths[0] - 1, ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + widths[0] - 1, ys[0] + h / 2, 1, heights[0] - h);
				g.setColor(0xffd200);
				g.setClip(xs[0] + widths[0] - 2, ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + widths[0] - 2, ys[0] + h / 2, 1, heights[0] - h);
				g.setColor(0xb17600);
				g.setClip(xs[0] + widths[0] - 3, ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + widths[0] - 3, ys[0] + h / 2, 1, heights[0] - h);

				w = images[imageIndices[0]].getWidth();
				h = images[imageIndices[0]].getHeight();

				// Each corner is clipped to a w/2 by h/2 quarter, and the image is placed so the
				// matching quarter of the same image shows. One image therefore supplies all four
				// corners.
				g.setClip(xs[0], ys[0], w / 2, h / 2);
				g.drawImage(images[imageIndices[0]], xs[0], ys[0], 0);
				g.setClip(xs[0] + widths[0] - w / 2, ys[0], w / 2, h / 2);
				g.drawImage(images[imageIndices[0]], xs[0] + widths[0] - w, ys[0], 0);
				g.setClip(xs[0], ys[0] + heights[0] - h / 2, w / 2, h / 2);
				g.drawImage(images[imageIndices[0]], xs[0], ys[0] + heights[0] - h, 0);
				g.setClip(xs[0] + widths[0] - w / 2, ys[0] + heights[0] - h / 2, w / 2, h / 2);
				g.drawImage(images[imageIndices[0]], xs[0] + widths[0] - w, ys[0] + heights[0] - h, 0);

				drawTexts(g);
				break;
			case 51:
				// The bar's width comes from the image, not from widths[0]. Its side stripes and
				// fill cover the height between the two half-image caps.
				w = images[imageIndices[0]].getWidth();
				h = images[imageIndices[0]].getHeight();
				g.setClip(xs[0], ys[0] + h / 2, w, heights[0] - h);
				g.setColor(0x644900);
				g.fillRect(xs[0], ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + w - 1, ys[0] + h / 2, 1, heights[0] - h);
				g.setColor(0xffd200);
				g.fillRect(xs[0] + 1, ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + w - 2, ys[0] + h / 2, 1, heights[0] - h);
				g.setColor(0x854e00);
				g.fillRect(xs[0] + 2, ys[0] + h / 2, 1, heights[0] - h);
				g.fillRect(xs[0] + w - 3, ys[0] + h / 2, 1, heights[0] - h);
				g.setColor(0xab6f00);

				g.fillRect(xs[0] + 3, ys[0] + h / 2, w - 6, heights[0] - h);

				// The top cap shows the image's top half, and the bottom cap shows its bottom half
				// against the bar's lower edge.
				g.setClip(xs[0], ys[0], w, h / 2);
				g.drawImage(images[imageIndices[0]], xs[0], ys[0], 0);
				g.setClip(xs[0], ys[0] + heights[0] - h / 2, w, h / 2);
				g.drawImage(images[imageIndices[0]], xs[0], ys[0] + heights[0] - h, 0);

				g.setColor(0xffd200);
				// Element 1 is a separate solid rectangle drawn over the bar.
				g.setClip(xs[1], ys[1], widths[1], heights[1]);
				g.fillRect(xs[1], ys[1], widths[1], heights[1]);
				break;
			default:
				break;
		}
	}
}
