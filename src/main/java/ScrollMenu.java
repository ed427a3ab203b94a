/*
 * Shows a scrolling vertical list of MenuItem rows with one focused row, soft-key labels, scroll
 * arrows, an optional frame and a title image or text. Entries are added with addItem, addEntry or
 * addEntryWithText, which wrap long text into extra rows; refresh must then run to compute the
 * visible window and the first focus. handleKey moves the window through moveFocus, cycles option
 * lists, and passes chosen items to listener or opens submenus through the shared display. paint
 * draws the window starting at firstVisible and starts or stops a shared thread whose run loop
 * animates indicator and repaints every 150 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu implements Runnable
{
	/**
	 * Static, so every menu shares one animation thread; setting it to null is what stops run.
	 */
	public static Thread	repaintThread;
	/**
	 * Receives onMenuAction for every activated item, including option items whose selectedIndex
	 * just changed.
	 */
	public StringTable	listener;

	/**
	 * Shared screen used for repaints, opening submenus and the clip size of each row.
	 */
	public static StringTable	display;

	/**
	 * Focus marker drawn beside the focused row and advanced by the repaint thread.
	 */
	public static Sprite	indicator;
	/**
	 * Blocks up/down movement, the '5' fallback to parent and the back key, but not activation of
	 * the focused item.
	 */
	public boolean	disabled;

	/**
	 * Gives the left label when no focused item sets one, and is activated by select keys when the
	 * focused item consumes nothing.
	 */
	public MenuItem	parent;
	/**
	 * Gives the right label and is activated by keyCodes[12] while the focused item is not dirty.
	 */
	public MenuItem	backItem;

	private String	leftLabel;
	private String	rightLabel;
	/**
	 * In MIDP Graphics constants 24 is TOP | RIGHT; paint checks it for HCENTER.
	 */
	public int	anchor	= 24;
	public int	originX	= -20;
	public int	originY	= 44;
	public final Vector	items	= new Vector();
	public MenuItem	focusedItem;
	/**
	 * -1 means no focused row yet.
	 */
	public int	focusIndex	= -1;
	public int	firstVisible;
	/**
	 * -1 until computeVisibleCount has run; the window is items firstVisible up to firstVisible +
	 * visibleCount - 1.
	 */
	private int	visibleCount	= -1;
	public final int	width;
	public int	height;
	public boolean	animating;
	public int	titleImage	= -1;
	public int	titleText	= -1;
	/**
	 * Bit 256 draws a frame; bits 8, 16 and 4 choose its size and reveal value in paint.
	 */
	public int	flags;

	/**
	 * The image, the title and the 4-pixel gap under them are all subtracted from the list height,
	 * so height is the space left for rows and soft keys.
	 */
	public ScrollMenu(int w, int h, int imageID, int titleID)
	{
		width = w;
		height = h;
		if (imageID >= 0)
		{
			titleImage = imageID;
			height -= GMIDlet.getImageHeight(imageID);
		}
		if (titleID >= 0)
		{
			titleText = titleID;
			height -= GMIDlet.getLineHeight(0);
		}
		if (titleID >= 0 || imageID >= 0)
			height -= 4;
		// Replaces the field default, so rows start 15 pixels left of the right edge.
		originX = w - 15;
	}

	public final void addItem(MenuItem e)
	{
		items.addElement(e);
		// Back-reference set here and for non-text entries, but not for rows made from wrapped
		// text.
		e.screen = this;
	}

	public final MenuItem addEntry(int type, Object text)
	{
		// Text of type 2 becomes plain type 1 rows and no item is returned; each "\n"-separated
		// segment is wrapped with font 2 to the menu width.
		if (type == 2 && text != null)
		{
			if (text instanceof String)
			{
				String str = (String) text;
				int head = 0;
				int tail = str.indexOf("\n");
				if (tail < 0)
					tail = str.length();
				while (head < tail)
				{
					String[] lines = wrapText(str.substring(head, tail), width, 2);
					for (int i = 0; i < lines.length; i++)
					{
						// offsetY is set to 0 so wrapped lines stack with no extra gap.
						MenuItem item = new MenuItem(1, null, lines[i]);
						item.offsetY = 0;
						items.addElement(item);
					}
					head = tail + 1;
					tail = str.indexOf("\n", head);
					if (tail < 0)
						tail = str.length();
				}
			} else
			{
				int count = ((String[]) text).length;
				for (int i = 0; i < count; i++)
					addEntry(2, ((String[]) text)[i]);
			}
			return null;
		}
		MenuItem e = new MenuItem(type, null, text);
		items.addElement(e);
		e.screen = this;
		return e;
	}

	/**
	 * With type 2, textID indexes StringTable.texts and that text is appended after the content;
	 * a negative textID appends the literal "Error!" text instead.
	 */
	public final MenuItem addEntryWithText(int type, int textID, Object content)
	{
		if (type == 2)
		{
			if (content != null) {
				if (content instanceof String) {
					String str = (String) content;
					int head = 0;
					int tail = str.indexOf("\n");
					if (tail < 0) {
						tail = str.length();
					}
					while (head < tail) {
						String[] lines = wrapText(str.substring(head, tail), width, 2);
						for (int i = 0; i < lines.length; i++) {
							MenuItem item = new MenuItem(1, null, lines[i]);
							items.addElement(item);
						}
						head = tail + 1;
						tail = str.indexOf("\n", head);
						if (tail < 0) {
							tail = str.length();
						}
					}
				}
				else {
					for(int count = ((String[]) content).length, i = 0; i < count; i++) {
						addEntry(2, ((String[]) content)[i]);
					}
				}
			}

			if (textID >= 0) {
				String str = StringTable.texts[textID];
				int head = 0;
				int tail = str.indexOf("\n");
				if (tail < 0) {
					tail = str.length();
				}
				while (head < tail) {
					String[] lines = wrapText(str.substring(head, tail), width, 2);
					for (int i = 0; i < lines.length; i++) {
						MenuItem item = new MenuItem(1, null, lines[i]);
						items.addElement(item);
					}
					head = tail + 1;
					tail = str.indexOf("\n", head);
					if (tail < 0) {
						tail = str.length();
					}
				}
			} else {
				addEntry(2, "Error!");
			}
			return null;
		}

		// Only -1 is the no-text value here, so other negative textIDs still take the text-id
		// constructor.
		MenuItem e;
		if (textID != -1) {
			e = new MenuItem(type, textID, content);
		} else {
			e = new MenuItem(type, null, content);
		}
		items.addElement(e);
		e.screen = this;
		return e;
	}

	public final void refresh()
	{
		computeVisibleCount();
		firstVisible = 0;
		focusIndex = -1;
		int count = Math.min(visibleCount, items.size());
		while (++focusIndex < count && !((MenuItem) items.elementAt(focusIndex)).isSelectable());
		// No selectable row is visible, so focus falls on the last visible row.
		if (focusIndex == count)
			focusIndex = count - 1;
		// With no items focusIndex stays -1 and focusedItem keeps its former value.
		if (focusIndex >= 0)
			focusedItem = (MenuItem) items.elementAt(focusIndex);
		updateSoftKeys();
	}

	private void computeVisibleCount()
	{
		int y = 0;
		int i = items.size();
		int count = height - originY;
		// One font-2 line is reserved at the bottom; with height 200, originY 44 and a 16-pixel
		// line, limit is 156 - 15 = 141.
		int limit = count - (GMIDlet.getLineHeight(2) - 1);
		int k;
		// The sum grows inside the condition, so the row that passes limit is not counted; seven
		// 20-pixel rows reach 140 and the eighth, at 160, stops the count at 7.
		for (k = firstVisible; k < i && (y += ((MenuItem) items.elementAt(k)).getHeight() + ((MenuItem) items.elementAt(k)).offsetY) <= limit; k++);
		visibleCount = k - firstVisible;
	}

	private void moveFocus(boolean goUp)
	{
		MenuItem old = focusedItem;
		if (goUp)
		{
			// Focus may move at most one row above the window, so each press scrolls by at most
			// one row even when that row is not selectable.
			int min = Math.max(0, firstVisible - 1);
			do
			{
				if (focusIndex <= min)
					break;
				focusIndex--;
				MenuItem item = (MenuItem) items.elementAt(focusIndex);
				if (item.isSelectable())
					break;
			} while (true);
			// Rows differ in height, so visibleCount is recomputed after every one-row scroll.
			while (focusIndex < firstVisible)
			{
				firstVisible--;
				computeVisibleCount();
			}
		} else
		{
			// Likewise at most one row past the window; with firstVisible 3, visibleCount 5 and
			// size 20, max is 8, and focus can stop on non-selectable row 8, which scrolls the
			// window to start at 4.
			int max = Math.min(items.size() - 1, firstVisible + visibleCount);
			do
			{
				if (focusIndex >= max)
					break;
				focusIndex++;
				MenuItem item0 = (MenuItem) items.elementAt(focusIndex);
				if (item0.isSelectable())
					break;
			} while (true);
			while (focusIndex >= firstVisible + visibleCount)
			{
				firstVisible++;
				computeVisibleCount();
			}
		}
		focusedItem = (MenuItem) items.elementAt(focusIndex);
		updateSoftKeys();
		// The move sound plays only when focus passes from one selectable item to another.
		if (old != null && old.isSelectable() && focusedItem != old && focusedItem.isSelectable())
			GMIDlet.playSound(4);
	}

	public final void updateSoftKeys()
	{
		// Labels are rebuilt from scratch each time; paint only reads the cached values.
		leftLabel = null;
		rightLabel = null;
		if (focusedItem != null)
			if (focusedItem.type == 0)
			{
				// Type 0 items whose content is neither text nor a submenu, and items that have a
				// caption, get label 16; other type 0 items and type 8 items get label 15.
				if (!(focusedItem.content instanceof String) && !(focusedItem.content instanceof MenuItem) && focusedItem.textIds == null || focusedItem.captionId != -1)
					leftLabel = StringTable.texts[16];
				else
					leftLabel = StringTable.texts[15];
			} else
			if (focusedItem.type == 8)
				leftLabel = StringTable.texts[15];
		if (leftLabel == null)
			leftLabel = softKeyLabel(parent);
		// rightLabel is always null here, so this only hides the back label while the focused item
		// is dirty.
		if (rightLabel == null && (focusedItem == null || !focusedItem.dirty))
			rightLabel = softKeyLabel(backItem);
	}

	private static String softKeyLabel(MenuItem item)
	{
		if (item != null)
		{
			// Type 0 uses a String content directly, otherwise its first text id; type 3 uses its
			// first text id; other types give no label.
			if (item.type == 0)
				if (item.content instanceof String)
					return (String) item.content;
				else
					return StringTable.texts[item.textIds[0]];
			if (item.type == 3)
				return StringTable.texts[item.textIds[0]];
		}
		return null;
	}

	/**
	 * In GMIDlet.keyCodes, entry 8 moves down, 7 moves up, 9 and 10 are left and right,
	 * 12 is back, and '2', '8' and '5' are numeric-pad alternatives.
	 */
	public final void handleKey(int code)
	{
		MenuItem item = null;
		// The numeric keys '8' and '2' work like down and up.
		if ((code == GMIDlet.keyCodes[8] || code == '8') && !disabled)
		{
			moveFocus(false);
			display.repaint();
		} else if ((code == GMIDlet.keyCodes[7] || code == '2') && !disabled)
		{
			moveFocus(true);
			display.repaint();
		} else
		if (focusedItem != null && (focusedItem.type == 0 || focusedItem.type == 8))
		{
			// Left, right and the select-type keys all act on a focused type 0 or 8 item.
			if (code == GMIDlet.keyCodes[9] || code == GMIDlet.keyCodes[10] || code == GMIDlet.keyCodes[4] || code == GMIDlet.keyCodes[11] || code == GMIDlet.keyCodes[3] || code == '5')
			{
				item = focusedItem;
				if ((focusedItem.content instanceof Object[]) && focusedItem.type == 0)
				{
					// Left steps back and wraps to the last option; every other key in this set
					// steps forward and wraps to 0, e.g. with three options index 0 goes to 2 on
					// left and 2 goes to 0 on right.
					if (code == GMIDlet.keyCodes[9])
					{
						if (--focusedItem.selectedIndex < 0)
							focusedItem.selectedIndex = ((Object[]) focusedItem.content).length - 1;
					} else
					if (++focusedItem.selectedIndex == ((Object[]) focusedItem.content).length)
						focusedItem.selectedIndex = 0;
				} else
				if (focusedItem.textIds != null && focusedItem.textIds.length > 1 && focusedItem.type == 0)
				{
					if (code == GMIDlet.keyCodes[9])
					{
						if (--focusedItem.selectedIndex < 0)
							focusedItem.selectedIndex = focusedItem.textIds.length - 1;
					} else
					if (++focusedItem.selectedIndex >= focusedItem.textIds.length)
						focusedItem.selectedIndex = 0;
				} else
				if (code == GMIDlet.keyCodes[9] || code == GMIDlet.keyCodes[10])
					item = null;
			}
			display.repaint();
		}
		// Keys 11, 3 and 4 reach parent even when disabled; '5' does only when not disabled.
		if (item == null && (code == GMIDlet.keyCodes[11] || code == GMIDlet.keyCodes[3] || code == GMIDlet.keyCodes[4] || !disabled && code == '5') && parent != null)
			item = parent;
		if (item == null && code == GMIDlet.keyCodes[12] && backItem != null && !disabled && (focusedItem == null || !focusedItem.dirty))
			item = backItem;
		// Type 3 items open the ScrollMenu held in content; the open sound plays only if that
		// screen really became current, and no action sound follows.
		if (item != null && item.type == 3)
		{
			if (listener != null)
				listener.onMenuAction(item, this);
			display.showScreen((ScrollMenu) item.content);
			if (item.content == display.currentScreen)
				GMIDlet.playSound(0);
			item = null;
		}
		if (item != null)
		{
			if (listener != null)
				listener.onMenuAction(item, this);
			GMIDlet.playSound(5);
		}
	}

	public final void paint(Graphics g)
	{
		if (animating)
		{
			// Only one thread is started while any menu keeps animating.
			if (repaintThread == null)
			{
				repaintThread = new Thread(this);
				repaintThread.start();
			}
		} else
		{
			// Clearing the shared field makes run return at its next check.
			repaintThread = null;
		}
		if (titleImage >= 0) {
			// Drawn through GMIDlet at y 4, then later drawing is shifted down past the image.
			GMIDlet.drawImageById(titleImage, width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
			g.translate(0, GMIDlet.getImageHeight(titleImage));
		}
		if (titleText >= 0)
		{
			g.setColor(0xff5900);
			GMIDlet.drawText(1, StringTable.texts[titleText], width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
			g.translate(0, GMIDlet.getLineHeight(1));
		}
		if (titleImage >= 0 || titleText >= 0)
			g.translate(0, 4);
		if (leftLabel != null || rightLabel != null)
		{
			// -translateX puts the label one pixel from the real left edge whatever the current
			// translation.
			int leftX = (-g.getTranslateX()) + 1;
			int x = g.getTranslateX() + width - 1;
			int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
			int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
			// When the select key equals keyCodes[1], the soft-key labels are swapped to the
			// opposite sides.
			if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1])
			{
				int tmp = leftX;
				leftX = x;
				x = tmp;
				tmp = leftAnchor;
				leftAnchor = rightAnchor;
				rightAnchor = tmp;
			}
			if (leftLabel != null) {
				GMIDlet.drawText(2, leftLabel, leftX, height - 1, leftAnchor);
			}
			if (rightLabel != null) {
				GMIDlet.drawText(2, rightLabel, x, height - 1, rightAnchor);
			}
		}
		int cx = width >> 1;
		boolean scrollDown = canScrollDown();
		boolean scrollUp = canScrollUp();
		// With arrowWidth 10 and cx 60, both arrows put down at 50 and up at 60; a single arrow is
		// centred at 55.
		if (scrollDown || scrollUp) {
			int arrowWidth = GMIDlet.getImageWidth(2);
			int arrowY = height - (GMIDlet.getImageHeight(2) >> 1) - 2;
			final int arrowDownId = 1;
			final int arrowUpId = 0;
			if (scrollDown) {
				int upoffset = -(arrowWidth >> 1);
				if (canScrollUp()) {
					upoffset = -arrowWidth;
				}
				GMIDlet.drawImageCell(2, cx + upoffset, arrowY, 1, 2, 0, arrowDownId);
			}
			if (scrollUp) {
				int downoffset = -(arrowWidth >> 1);
				if (canScrollDown()) {
					downoffset = 0;
				}
				GMIDlet.drawImageCell(2, cx + downoffset, arrowY, 1, 2, 0, arrowUpId);
			}
		}
		// panel frame
		if ((flags & 256) != 0) {
			int _x = cx - 62;
			// Bits 8 and 16 draw fixed 124- or 140-pixel frames centred on the menu; otherwise the
			// frame follows originX, originY and width.
			if ((flags & 8) != 0) {
				_x = cx - 62;
				SpriteManager.messageReveal = 0x80;
				SpriteManager.drawGradientBar(_x, 0, 124, height - 32, 0xb0b0b0, 0xb0b0b0);
			}
			else if ((flags & 16) != 0) {
				_x = cx - 70;
				SpriteManager.messageReveal = 0x74;
				SpriteManager.drawGradientBar(_x, 0, 140, height - 32, 0xb0b0b0, 0xb0b0b0);
			}
			else {
				SpriteManager.messageReveal = 0x200;
				if ((flags & 4) != 0) {
					SpriteManager.messageReveal = 0x30;
				}
				// HCENTER is 1 in MIDP, so this is true when anchor includes HCENTER and the frame
				// is centred on originX.
				if ((anchor & Graphics.HCENTER) == 1) {
					_x = originX - (width >> 1) - 2;
				} else {
					_x = originX - 2;
				}
				SpriteManager.drawGradientBar(_x, originY - 8, width + 4, height - 32, 0xb0b0b0, 0xb0b0b0);
			}
		}
		g.translate(originX, originY);
		// i counts down the visible rows and paint returns once visibleCount rows are drawn.
		for (int i = this.visibleCount, idx = this.firstVisible; idx < this.items.size(); idx++) {
			MenuItem item = (MenuItem) this.items.elementAt(idx);
			boolean focused = (this.focusedItem != null) && (item == this.focusedItem)
				&& ((this.focusedItem.type == 0) || (this.focusedItem.type == 8));
			if ((indicator != null) && (focused)) {
				// The indicator is drawn in screen coordinates, so the translation is removed and
				// restored around it.
				int tx = g.getTranslateX();
				int ty = g.getTranslateY();
				g.translate(-tx, -ty);
				// A quarter of the row height down, plus half a font-2 line when the row has a
				// caption.
				int iOffsetY = this.focusedItem.offsetY + (this.focusedItem.getHeight() >> 2);
				if (this.focusedItem.captionId != -1) {
					iOffsetY += GMIDlet.getLineHeight(2) - 1 >> 1;
				}
				indicator.draw(this.width - 15 - indicator.getHitLeft() - this.focusedItem.getWidth() + 4, ty + iOffsetY + 2);
				g.translate(tx, ty);
			}
			if (item.type == 0) {
				// The row at focusIndex gets font 1 and all other type 0 rows font 0.
				if (idx == this.focusIndex) {
					item.font = 1;
				} else {
					item.font = 0;
				}
			}
			int shift = 0;
			// The focused row is drawn 4 pixels to the right and the shift is undone right after.
			if (focused) {
				shift = 4;
				g.translate(shift, 0);
			}
			// The clip is reset to the whole display in screen coordinates before each row.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), display.getWidth(), display.getHeight());
			item.paint(g, anchor);
			if (focused) {
				g.translate(-shift, 0);
			}
			if (--i == 0) {
				return;
			}
		}
	}

	// Breaks the string at spaces into lines narrower than width.
	public static final String[] wrapText(String str, int width, int fontId)
	{
		// Fast path: a string that already fits is returned as one line.
		if (GMIDlet.getTextWidth(fontId, str) <= width)
			return new String[] { str };
		Vector lines = new Vector();
		int head = 0;
		int tail = 1;
		int prev = 1;
		while (head < tail)
		{
			// Traced with one-pixel characters and width 6, "aa bb cc" grows to "aa bb", then "aa
			// bb cc" is too wide; prev backs off to 5 and gives "aa bb ", and then "cc" reaches
			// the end and ends the loop.
			if (GMIDlet.getTextWidth(fontId, str.substring(head, tail)) >= width)
			{
				for (; GMIDlet.getTextWidth(fontId, str.substring(head, prev)) >= width; prev--);
				// The width test excludes the char at prev, but the stored line includes it, so
				// lines keep their trailing space.
				lines.addElement(str.substring(head, prev + 1));
				head = prev + 1;
			} else if (tail == str.length())
			{
				lines.addElement(str.substring(head, tail));
				break;
			}
			prev = tail;
			tail = str.indexOf(' ', tail + 1);
			if (tail == -1)
				tail = str.length();
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final boolean canScrollUp()
	{
		return firstVisible > 0;
	}

	public final boolean canScrollDown()
	{
		// True while rows remain after the visible window.
		return firstVisible + visibleCount < items.size();
	}

	public final void run()
	{
		do
		{
			// Polls every 150 ms until paint clears repaintThread.
			if (repaintThread == null)
			{
				return;
			}
			try
			{
				Thread.sleep(150L);
			}
			catch(InterruptedException ex) { }
			// Checked again after the sleep, so a stop during the sleep skips the last update and
			// repaint.
			if (repaintThread == null)
				return;
			if (indicator != null)
				indicator.update();
			display.repaint();
		} while (true);
	}
}
