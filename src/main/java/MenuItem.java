/*
 * MenuItem describes one entry of a ScrollMenu and paints it at the current Graphics origin. After
 * painting, it moves the origin down by its own height so the next item lands below it. What it
 * shows depends on the numeric type and on what content holds: a String, a String array indexed by
 * selectedIndex, a nested MenuItem or MenuItem array, a Sprite, image bytes, or string table ids
 * in textIds. getHeight and getWidth follow the same branches as paint, so layout and paint's
 * final translate depend on them agreeing. An optional caption line in font 2 sits above the
 * content.
 */
import javax.microedition.lcdui.Graphics;

final public class MenuItem {

	public ScrollMenu screen;
	public final int type;
	public final Object content;

	/**
	 * String table indices; with several ids, type 0 shows the one at selectedIndex and falls back
	 * to the first when selectedIndex is past the end.
	 */
	public int [] textIds;

	public int font;
	public int offsetY = 1;
	/**
	 * Index into content arrays or textIds, except for the four-argument constructor, where it
	 * holds the x position of the right-aligned end string.
	 */
	public int selectedIndex;
	public int captionId;
	public boolean dirty;

	public MenuItem(int type, int id, Object content) {
		this.type = type;
		if (id >= 0) {
			textIds = new int [1];
			textIds[0] = id;
		}
		this.content = content;
		captionId = -1;
		// Runs after content is assigned because type 6 starts the Sprite held in content and
		// marks it active.
		this.applyType(type);
	}

	public MenuItem(int type, int id) {
		this.type = type;
		if (id >= 0) {
			textIds = new int [1];
			textIds[0] = id;
		}
		this.content = null;
		captionId = -1;
		this.applyType(type);
	}

	public MenuItem(int type, int[] id, Object content) {
		this.type = type;
		this.textIds = id;
		this.content = content;
		captionId = -1;
		this.applyType(type);
	}

	/**
	 * Builds a two-string line with start at x 0 and end at endX; applyType is not called, so font
	 * stays 0.
	 */
	public MenuItem(int type, String start, String end, int endX) {
		this.type = type;
		this.content = new String [] {start, end};
		textIds = null;
		selectedIndex = endX;
		captionId = -1;
	}

	private final void applyType(int type) {
		 switch (type) {
			case 0:
				font = 0;
				break;
			case 6: // sprite
				((Sprite) content).start();
				((Sprite) content).active = true;
				font = 2;
				break;
			default:
				font = 2;
				break;
		}
	}

	public final void paint(Graphics g, final int anchor) {
		int translate = 0;

		if (captionId != -1) {
			// The caption takes one pixel less than a font 2 line, the same amount getHeight adds
			// for it.
			translate = GMIDlet.getLineHeight(2) - 1;
			GMIDlet.drawText(2, StringTable.texts[captionId], 0, offsetY, anchor);
			// Everything after the caption line is drawn shifted down by one line; the final
			// translate takes this shift back off.
			g.translate(0, translate);
		}

		if (content != null) {
			switch (type) {
				case 0:
					if (content instanceof String) {
						GMIDlet.drawText(font, (String) content, 0, offsetY, anchor);
						break;
					}
					if (content instanceof String[]) {
						GMIDlet.drawText(font, ((String []) content)[selectedIndex], 0, offsetY, anchor);
						break;
					}
					if (content instanceof MenuItem) {
						((MenuItem)content).paint(g, anchor);
					} else {
						((MenuItem[])content)[selectedIndex].paint(g, anchor);
					}
					break;
				case 1:
					GMIDlet.drawText(font, (String) content, 0, offsetY, anchor);
					break;
				case 6: {
					// sprite se aktualizuje jen pri animaci obrazovky
					if (screen.animating) ((Sprite) content).update();
					// Sprite.draw works in absolute coordinates, so the translation is removed,
					// passed in as the offset, and then restored.
					int tx = g.getTranslateX(), ty = g.getTranslateY();
					g.translate(-tx, -ty);
					((Sprite) content).draw(tx, ty + offsetY);
					g.translate(tx, ty);
					break;}
				case 7:
					// Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, so the end string's right edge
					// sits at selectedIndex.
					GMIDlet.drawText(font, ((String [])content)[0], 0, offsetY, 20);
					GMIDlet.drawText(font, ((String [])content)[1], selectedIndex, offsetY, 24);
					break;
				case 4:
					// A two-byte array is an image id plus anchor; longer arrays pass five bytes
					// to drawImageCell.
					if (content instanceof byte []) {
						if (((byte [])content).length == 2) {
							GMIDlet.drawImageById( ((byte [])content)[0], 0, offsetY, ((byte [])content)[1] );
						} else {
							GMIDlet.drawImageCell( ((byte [])content)[0], 0, offsetY, ((byte [])content)[1], ((byte [])content)[2], ((byte [])content)[3], ((byte [])content)[4]);
						}
					}
					break;
				case 8: {
					int tmp = 0;
					// Lines overlap by one pixel; with a line height of 12, three strings start at
					// 0, 11 and 22, matching getHeight's 3 * 11 = 33.
					int height = GMIDlet.getLineHeight(font) - 1;
					for (int i = 0; i < ((String [])content).length; i++) {
						GMIDlet.drawText(font, ((String [])content)[i], 0, offsetY + tmp, anchor);
						tmp += height;
					}
					break;}
			}
			
			// A nested item has already moved the origin past itself, so the outer translate is
			// skipped; the caption shift stays, matching getHeight's caption plus nested height.
			if ((type == 0) && 
					(content instanceof MenuItem || content instanceof MenuItem[])) {
				return;
			}
		}

		if (textIds != null) {
			switch (type) {
				case 0:
					if (textIds.length <= 1 || selectedIndex >= textIds.length) {
						GMIDlet.drawText(font, StringTable.texts[textIds[0]], 0, offsetY, anchor);
					} else {
						GMIDlet.drawText(font, StringTable.texts[textIds[selectedIndex]], 0, offsetY, anchor);
					}
					break;
				case 1:
					GMIDlet.drawText(font, StringTable.texts[textIds[0]], 0, offsetY, anchor);
					break;
				case 8: {
					int tmp = 0;
					int height = GMIDlet.getLineHeight(font) - 1;
					for (int i = 0; i < textIds.length; i++) {
						GMIDlet.drawText(font, StringTable.texts[textIds[i]], 0, offsetY + tmp, anchor);
						tmp += height;
					}
					break;}
			}
		}
		// Moves the origin to the top of the next item; subtracting the caption shift means each item
		// adds exactly offsetY plus its height.
		g.translate(0, offsetY + getHeight() - translate);
	}

	public final boolean isSelectable() {
		// Only types 3, 0 and 8 can take focus.
		return (type == 3 || type == 0 || type == 8);
	}

	public final int getHeight() {
		int h = 0;
		
		if (captionId != -1) {
			h = GMIDlet.getLineHeight(2) - 1;
		}
		
		if (content != null) {
			switch(type) {
				// Type 7 falls through into the text case, so its height is one line minus 2, for
				// example 14 - 2 = 12 without a caption.
				case 7:
					h -= 2;
				case 0:
				case 1:
					if (content instanceof MenuItem) {
						h += ((MenuItem)content).getHeight();
					} else if (content instanceof MenuItem []) {
						h += ((MenuItem [])content)[selectedIndex].getHeight();
					} else {
						h += GMIDlet.getLineHeight(font);
					}
					break;
				case 4:
					if (content instanceof byte []) {
						if (((byte [])content).length == 2) {
							h += GMIDlet.getImageHeight(((byte [])content)[0]);
						} else {
							// For cell images, the height is the image height divided by the third
							// byte.
							h += GMIDlet.getImageHeight(((byte [])content)[0]) / ((byte [])content)[2];
						}
						break;
					}
					// jinak pokracuje vetvi spritu
				case 6:
					// The height is the sprite's hit extent above plus below its origin.
					h += ((Sprite) content).getHitTop() +
						 ((Sprite) content).getHitBottom();
					break;
				case 8:
					h += ((String [])content).length * (GMIDlet.getLineHeight(font) - 1);
					break;
			}
			// When content is set, it alone decides the height and textIds add nothing.
			return h;
		}
		if (textIds != null) {
			switch(type) {
				case 0:
				case 1:
					h += GMIDlet.getLineHeight(font);
					break;
				case 8:
					h += textIds.length * (GMIDlet.getLineHeight(font) - 1);
					break;
			}
		}
		return h;
	}

	public final int getWidth() {
		int w = 0;
		switch (type) {
		case 0:
		case 1:
			if (content != null) {
				if (content instanceof String) {
					w = GMIDlet.getTextWidth(font, (String)content);
				} else if (content instanceof String []) {
					w = GMIDlet.getTextWidth(font, ((String [])content)[selectedIndex]);
				} else if (content instanceof MenuItem) {
					w = ((MenuItem)content).getWidth();
				} else if (content instanceof MenuItem []) {
					w = ((MenuItem [])content)[selectedIndex].getWidth();
				}
			} else if (textIds != null) {
				if (textIds.length <= 1 || selectedIndex >= textIds.length) {
					w = GMIDlet.getTextWidth(font, StringTable.texts[textIds[0]]);
				} else {
					w = GMIDlet.getTextWidth(font, StringTable.texts[textIds[selectedIndex]]);
				}
			}
			break;
		case 4:
			if (content != null) {
				byte [] disp = null;
				int wImg = 0;
				if (content instanceof byte []) {
					disp = (byte []) content;
				} else {
					// Non-byte content here is an array of a label String and image bytes, and the
					// width adds both.
					wImg = GMIDlet.getTextWidth(font, (String) ((Object []) content)[0]);
					disp = (byte []) ((Object []) content)[1];
				}
				if (disp.length == 2) {
					w = wImg + GMIDlet.getImageWidth(disp[0]);
				} else {
					w = wImg + GMIDlet.getImageWidth(disp[0]) / disp[1];
				}
			}
			break;
		case 8:
			if (content != null) {
				String [] array = (String []) content;
				for (int i = 0; i < array.length; ++i) {
					w = Math.max(w, GMIDlet.getTextWidth(font, array[i]));
				}
			}
			break;
		}
		
		if (captionId != -1) {
			// A caption wider than the content widens the whole item.
			w = Math.max(w, GMIDlet.getTextWidth(2, StringTable.texts[captionId]));
		}
		return w;
	}
}
