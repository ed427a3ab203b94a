/*
 * Serves as the MIDlet entry point and as a static toolkit for the rest of the program: it shows a
 * StringTable screen, runs that screen on its own thread, and offers image, sound and bitmap-font
 * services through static state. Resources are read from DataInputStreams. Images go into a shared
 * slot array where slots from mirrorStart onward come in pairs: the image, then its horizontally
 * mirrored copy. Sounds go into a table of encoded clips or tone triples, and fonts go into
 * parallel per-font arrays. Every draw method renders through the static graphics field, so that
 * field must be set before any drawing, and allocImages must run before images are loaded by
 * index.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements PlayerListener so that a player reporting an error or an unavailable device has its
 * sound started again.
 */
public final class GMIDlet extends MIDlet implements PlayerListener {

    /**
     * The static playSound method registers this instance as the listener on every Player it
     * creates.
     */
    private static GMIDlet instance;
    private static Display display;
    /**
     * Passed to Display.setCurrent and to a Thread, so it is both the current displayable and the
     * runnable that the new thread executes.
     */
    private static StringTable screen;
    
    public static final byte[] keyCodes = new byte[15];
    public static Graphics graphics;

    /**
     * Slots at or above this index hold an image followed by its mirrored copy. Until allocImages
     * runs, no index reaches it.
     */
    public static int mirrorStart = Integer.MAX_VALUE;
    public static Image[] images;

    /**
     * Bit 1 enables sound in both playSound and setFlag. The starting value, 13, has bit 1 set.
     */
    public static byte flags = 13;
    public static Object[] sounds;
    /**
     * Indexed by the byte stored next to the end of each encoded clip to build the MIME type
     * "audio/<entry>".
     */
    private static final String[] soundTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq"};
    private static Player player;
    /**
     * Index of the sound held by player, or -1 when none is held. It is set together with player
     * and cleared by stopSound.
     */
    public static int playingSound = -1;

    /**
     * Characters above 'z' found at position j of charMapFrom are drawn as charMapTo.charAt(j). In
     * drawText, charMapWidths[j] supplies the accent code mod for that character.
     */
    private static String charMapFrom;
    private static String charMapTo;
    private static byte[] charMapWidths;

    private static Image[] fontImages;
    private static String[] fontChars;
    /**
     * A value of -1 marks a font whose glyph widths come from glyphWidthTable. Any other value is
     * the single width of every glyph cell.
     */
    private static byte[] fixedCharWidths;
    private static byte[] fontHeights;
    private static byte[] xOffsets;
    private static byte[] yOffsets;
    /**
     * Per-font glyph widths in strip order. A glyph's x position is the sum of the widths before
     * it.
     */
    private static byte[][] glyphWidthTable;
    private static boolean[] upperCaseOnly;
    private static byte[] letterSpacing;

    public static byte[] extraData;
    /**
     * Set by font modifier 0x04. It is a single global, so the last font that carries the modifier
     * decides its value.
     */
    public static byte gapWidth = 3;
    
	
    /**
     * The display null check makes a resume after pauseApp reuse the existing screen and thread
     * instead of creating a second pair.
     */
    public final void startApp() throws MIDletStateChangeException {
		instance = this;
		if(display == null) {
        	display = Display.getDisplay(this);
            screen = new StringTable(this);
            display.setCurrent(screen);
			new Thread(screen).start();
        }
    }

    public final void pauseApp() {
        if(screen != null) screen.hideNotify();
    }

    public final void destroyApp(boolean v) {

    }

    /**
     * Releases any player before asking the platform to destroy the MIDlet, because destroyApp
     * does no cleanup of its own.
     */
    public final void shutdown() {
		stopSound();
		this.notifyDestroyed();
    }


    /**
     * Reads a short count followed by that many modified-UTF-8 strings. A negative count throws
     * NegativeArraySizeException.
     */
    public static final String[] readStringArray(DataInputStream input) throws IOException {
        final String[] result = new String[input.readShort()];
        for(int i = 0; i < result.length; i++) result[i] = input.readUTF();
        return result;
    }


    public static final void allocImages(int regularImageCount, int mirrorImageCount) {
        // The + binds tighter than <<, so the array holds twice the total count. For example, 10
        // regular and 4 mirrored give 28 slots, with mirrorStart at 10.
        images = new Image[(mirrorStart = regularImageCount) + mirrorImageCount << 1];
    }

    public static final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    /**
     * Decodes one stored image, or a sequence of frames, and returns the frame count. A negative
     * frameIndex stores every frame from imageIndex upward. Otherwise only frame frameIndex is
     * built, and the rest of the sequence is skipped so the stream ends past it.
     */
    public static final int loadImageSequence(DataInputStream input, int imageIndex, int frameIndex, boolean mirror) throws IOException {
        Image result = null;

        if(imageIndex >= 0) images[imageIndex] = null;

        boolean rle = true;
        int numOfFrames = 0;
        int data_size;
        // The sign of the stored length selects the format. A positive length is a single plain
        // image, which also forces frameIndex to 0. A negative length is a base image followed by
        // a frame count and a patch block per later frame. Zero stores nothing and returns 0.
        if((data_size = -input.readShort()) != 0) {

            if(data_size < 0) {
                rle = false;
                frameIndex = 0;
                data_size = -data_size;
            }

            final byte[] data = new byte[data_size];
            input.readFully(data);

            numOfFrames = 1;
            if(rle) {
                // Each patch block is a signed byte count followed by that many 3-byte (short
                // offset, byte value) pairs, which is why skipping multiplies the count by 3.
                numOfFrames = input.readShort();
            }

            // every frame after the first is stored as (offset, value) byte patches against the first one
            if(frameIndex < 0) {
                int currImage = imageIndex;
                byte[] data_copy = new byte[data_size];

                for(int i = 0; i < numOfFrames; i++) {
                    // The base is copied again for each frame, so each frame's patches apply to
                    // the first image, not to the previous frame.
                    System.arraycopy(data, 0, data_copy, 0, data.length);

                    if(i > 0) {
                        int pix_count = input.readByte();
                        for(int p = 0; p < pix_count; p++) data_copy[input.readShort()] = input.readByte();
                    }

                    if(images[currImage] == null) {
                        images[currImage] = result = Image.createImage(data_copy, 0, data_copy.length);
                        // Sleeps 50 ms after each image decode, as the other loaders do. The
                        // loading thread yields between decodes.
                        try { Thread.sleep(50); } catch (InterruptedException ex) {}
                    }
                    currImage++;

                    if(mirror && images[currImage] == null) {
                        images[currImage] = Image.createImage(result, 0, 0, result.getWidth(), result.getHeight(), Sprite.TRANS_MIRROR);
                        try { Thread.sleep(50); } catch (InterruptedException ex) {}
                    }
                    // In the mirror region each frame takes a pair of slots. With imageIndex 10,
                    // mirrorStart 10 and 3 frames, frames land at 10, 12 and 14 and their mirrors
                    // at 11, 13 and 15.
                    if(currImage >= mirrorStart) currImage++;
                }

            } else {

                int currentFrame = 0;

                if(frameIndex > 0) {
                    while(++currentFrame < frameIndex) input.skipBytes(input.readByte()*3);

                    int pix_count = input.readByte();
                    for(int p = 0; p < pix_count; p++) data[input.readShort()] = input.readByte();
                }

                result = Image.createImage(data, 0, data.length);
                try { Thread.sleep(50); } catch (InterruptedException ex) {}

                if(imageIndex >= 0) {
                    images[imageIndex] = result;
                    if(mirror) {
                        images[imageIndex + 1] = Image.createImage(result, 0, 0, result.getWidth(), result.getHeight(), Sprite.TRANS_MIRROR);
                        try { Thread.sleep(50); } catch (InterruptedException ex) {}
                    }
                }


                // Skips the remaining patch blocks. For 5 frames with frameIndex 3, only frame 4's
                // block is left to skip. A plain image has one frame, so nothing is read here.
                while(++currentFrame < numOfFrames) {
                    input.skipBytes(input.readByte()*3);
                }
            }
        }

        return numOfFrames;
    }

	/**
	 * Reads a short length and that many encoded bytes, and returns the decoded image even when
	 * index is negative and nothing is stored.
	 */
	public static final Image readImage(DataInputStream input, int index) throws IOException {
        Image result = null;

        if(index >= 0) {
            images[index] = null;
            // Both slots of a mirror pair are cleared first, so a length of zero or less leaves
            // them null and returns null.
            if (index >= mirrorStart) images[index + 1] = null;
        }

        int data_size;
        // Only this length short is read when it is not positive.
        if((data_size = input.readShort()) > 0) {
            byte[] data = new byte[data_size];
            input.readFully(data, 0, data_size);
            result = Image.createImage(data, 0, data_size);
            try { Thread.sleep(50); } catch (InterruptedException ex) {}

            if(index >= 0) {
                images[index] = result;
                if (index >= mirrorStart) {
                    images[index + 1] = Image.createImage(result, 0, 0, result.getWidth(), result.getHeight(), Sprite.TRANS_MIRROR);
                    try { Thread.sleep(50); } catch (InterruptedException ex) {}
                }
            }
        }

        return result;
    }


    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawImageById(int imageId, int x, int y, int anchor) {
        graphics.drawImage(images[imageId], x, y, anchor);
    }

    /**
     * Treats the image as a grid of cols by rows cells, with sizes from integer division. A
     * 110-pixel-wide image with 11 cols has 10-pixel cells, so cellX 3 starts at x 30.
     */
    public static final void drawImageCell(int imageId, int x, int y, int cols, int rows, int cellX, int cellY) {
        Image image;
        int cellWidth = (image = images[imageId]).getWidth() / cols,
                cellHeight = image.getHeight() / rows;
        graphics.drawRegion(image, cellX * cellWidth, cellY * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws size digits right to left from a strip of 11 cells, where cells 0 to 9 are digits and
     * cell 10 fills the other positions. The first digit's left edge sits one cell width left of
     * x.
     */
    public static final void drawNumber(int img, int number, int size, int x, int y, int space, boolean forceZeros) {
        int xPos = x - getImageWidth(img)/11;
        for(int i = 0; i < size; i++) {
            int d = 10;

            // Once number reaches 0, later positions show 0 only if forceZeros is set, and the
            // first position always shows 0. Negative numbers use cell 10 everywhere.
            if(number > 0) d = number%10;
            else if(number == 0 && (forceZeros || i == 0)) d = 0;

            drawImageCell(img, xPos, y, 11, 1, d, 0);
            // Every third digit adds a triple gap. For 1234 with size 5, cell width 10, space 1
            // and x 100, the cells are drawn at x 90, 79, 68, 55 and 44, and the last one is cell
            // 10.
            xPos -= getImageWidth(img)/11 + ((i + 1)%3 == 0 ? 3*space : space);
            number /= 10;
        }
    }

    public static final void drawImageRegion(int imageId, int x, int y, int regionX, int regionY, int regionWidth, int regionHeight, int transform) {
        Image image = images[imageId];

        // mirrored images have a pre-mirrored copy in the next slot
        if(transform == Sprite.TRANS_MIRROR && imageId >= mirrorStart) {
            image = images[++imageId];
            // Flips the source rectangle into the mirrored copy's coordinates. With a width of 40,
            // a region at x 5 and 10 wide maps to x 25.
            regionX = image.getWidth() - regionX - regionWidth;
            transform = Sprite.TRANS_NONE;
        }

        graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, x, y, Graphics.LEFT | Graphics.TOP);
    }


    /**
     * Sets or clears the bits of n in flags. Only a call with n exactly 1 also starts sound 0 or
     * stops playback.
     */
    public static final void setFlag(int n, boolean v) {
        if(v) flags |= n;
        else flags &= ~n;

		if(n == 1) {
            if(v) {
				// Sound 0 is started only while StringTable.game is null.
				if(StringTable.game == null)
					playSound(0);
			} else {
				stopSound();
			}
		}
    }

    public static final boolean isFlagSet(int n) {
        // True when any bit of n is set in flags.
        return (n & flags) > 0;
	}


    public static final void stopSound() {
        if(playingSound >= 0 && player != null) {
            // Each release step has its own try, so a failure in stop or deallocate still lets
            // close run.
            try { player.stop(); } catch (Exception ex) {}
            try { player.deallocate(); } catch (Exception ex) {}
            try { player.close(); } catch (Exception ex) {}
            player = null;
        }
        playingSound = -1;
    }

    /**
     * Plays clip or tone aSound while bit 1 of flags is set. Every failure is swallowed, including
     * a bad type index or a wrong array type.
     */
    public static final void playSound(int aSound) {
        try {
            if((flags & 1) > 0) {
                if(sounds != null && aSound >= 0 && aSound < sounds.length && sounds[aSound] != null) {

                    if(playingSound >= 0 && player != null) {
                        // Sounds 0 and 1 loop forever, so a request to play the one already
                        // running leaves it alone rather than restarting it. A finished or failed
                        // player is closed before the next one takes its place.
                        if(playingSound == aSound && (aSound == 0 || aSound == 1) && player.getState() == Player.STARTED) return;
                        // Any other request, including a tone, stops the held player first.
                        stopSound();
                    }

                    if(sounds[aSound] instanceof byte[]) {
                        final byte[] data = (byte[])sounds[aSound];
                        // The stream covers every byte but the last. The MIME subtype index is
                        // read from the byte before it.
                        final InputStream input = new ByteArrayInputStream(data, 0, data.length - 1);
                        Player aPlayer = null;
                        try {
                            (aPlayer = Manager.createPlayer(input, "audio/" + soundTypes[data[data.length - 2]])).realize();
                            aPlayer.prefetch();
                            aPlayer.addPlayerListener(instance);
                            // -1 makes sounds 0 and 1 loop indefinitely. Other clips play once.
                            aPlayer.setLoopCount(aSound == 1 || aSound == 0 ? -1 : 1);
                            aPlayer.start();
                            // These fields are set only after start succeeds, so a failed player
                            // is never recorded.
                            playingSound = aSound;
                            player = aPlayer;
                        } catch(Exception e) {
                            // If createPlayer itself threw, aPlayer is null and the resulting
                            // exception is caught here.
                            try { aPlayer.close(); } catch (Exception ex) {}
                        } finally {
                            try { input.close(); } catch (IOException ex) { }
                        }
                    } else {
                        final short[] data = (short[])sounds[aSound];
                        // The triple holds the note, duration in milliseconds and volume for
                        // Manager.playTone. Tones never touch player or playingSound.
                        try { Manager.playTone(data[0], data[1], data[2]); } catch (Exception ex) {}
                    }
                } else if(aSound == 1 && playingSound >= 0) {
                    stopSound();
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Fills a fresh 15-slot table. Each entry has a type byte, its payload, a list of slot indices
     * sharing that payload, and a trailing short that is read and discarded.
     */
    public static final void loadSounds(DataInputStream input) throws IOException {
        sounds = new Object[15];
        Object data = null;
        int num = input.readShort();
        while(--num >= 0) {
            try {
                switch(input.readByte()) {
                    case 4:
                        byte[] bytes;
                        // Type 4 has a short length n, then n + 1 bytes are read, which keeps the
                        // trailing bytes that playSound uses.
                        bytes = new byte[input.readShort() + 1];
                        input.readFully(bytes);
                        data = bytes;
                        break;
                    case 5:
                        short[] tone = new short[3];
                        tone[0] = (short)input.readByte();
                        tone[1] = input.readShort();
                        tone[2] = (short)input.readByte();
                        data = tone;
                        break;
                    default:
                        // An unknown type ends loading at once, and the remaining entries stay
                        // unread.
                        return;
                }

                int count = input.readShort();
                while(--count >= 0) {
                    // Every listed slot refers to the same array. A slot index outside 0 to 14
                    // throws, and the catch moves on to the next entry from wherever the stream
                    // stopped.
                    sounds[input.readByte()] = data;
                }

                input.readShort();
            } catch (Exception e) {}
        }
    }

    /**
     * Compares the event by reference with the PlayerListener constants and restarts the current
     * sound. With playingSound at -1 the call does nothing.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if(event == PlayerListener.ERROR || event == PlayerListener.DEVICE_UNAVAILABLE)
            playSound(playingSound);
    }


    /**
     * Reads the character map, then for each font its PNG strip, its extra-character string and a
     * list of coded modifiers. The per-font arrays are replaced wholesale, so earlier fonts are
     * discarded.
     */
    public static final void loadFont(DataInputStream input) throws IOException {
        charMapFrom = input.readUTF();
        charMapTo = input.readUTF();
        charMapWidths = new byte[input.readShort()];
        input.readFully(charMapWidths);

        // A short between the character map and the font count is read and ignored.
        input.readShort();

        fontImages = new Image[input.readShort()];
        fontChars = new String[fontImages.length];
        fontHeights = new byte[fontChars.length];
        fixedCharWidths = new byte[fontChars.length];
        xOffsets = new byte[fontChars.length];
        yOffsets = new byte[fontChars.length];
        upperCaseOnly = new boolean[fontChars.length];
        glyphWidthTable = new byte[fontChars.length][];
        letterSpacing = new byte[fontChars.length];

        int modCount;

        for(int i = 0; i < fontImages.length; i++) {
            byte[] data = new byte[input.readShort()];
            input.readFully(data);
            fontImages[i] = Image.createImage(data, 0, data.length);
            try { Thread.sleep(50); } catch (InterruptedException ex) {}

            fontChars[i] = input.readUTF();
            int fontCharCount = fontChars[i].length();

            // The glyph cell height is the full strip height.
            fontHeights[i] = (byte)fontImages[i].getHeight();

            upperCaseOnly[i] = false;
            glyphWidthTable[i] = null;
            letterSpacing[i] = 0;

            modCount = input.readShort();
            while(--modCount >= 0) {
                switch(input.readByte()) {
                    case 0x00: upperCaseOnly[i] = input.readBoolean(); break;
                    // Unknown modifier codes consume no payload.
                    case 0x01: input.readFully(glyphWidthTable[i] = new byte[input.readShort()]); break;
                    case 0x02: letterSpacing[i] = input.readByte(); break;
                    case 0x06: yOffsets[i] = input.readByte(); break;
                    case 0x05: xOffsets[i] = input.readByte(); break;
                    case 0x04: gapWidth = input.readByte(); break;
                    case 0x03: input.readFully(extraData = new byte[input.readShort()]); break;
                }
            }

            // Fixed cells divide the strip width by 25 or 50 plus the extra-character count. An
            // upper-case-only strip 300 wide with 5 extras gives cells of 300/30 = 10.
            if(glyphWidthTable[i] != null) fixedCharWidths[i] = -1;
            else if(upperCaseOnly[i]) fixedCharWidths[i] = (byte)(fontImages[i].getWidth()/(25 + fontCharCount));
            else fixedCharWidths[i] = (byte)(fontImages[i].getWidth()/(50 + fontCharCount));
        }
    }

    public static final void drawText(int fontId, String text, int x, int y, int anchor) {
        if(fontImages != null && fontId < fontImages.length) {
            // Alignment uses getTextWidth and fontHeights, then the glyphs are drawn from the
            // computed top-left corner. Nothing is drawn for an unknown font.
            if((anchor & Graphics.RIGHT) != 0) x -= getTextWidth(fontId, text);
            else if((anchor & Graphics.HCENTER) != 0) x -= getTextWidth(fontId, text) >> 1;

            if((anchor & Graphics.BOTTOM) != 0) y -= fontHeights[fontId];
            else if((anchor & Graphics.VCENTER) != 0) y -= fontHeights[fontId] >> 1;

            int cx = 0;
            int cy = 0;
            // Proportional fonts start with the first table width. A space advances by the width
            // of the glyph drawn before it.
            byte charWidth = fixedCharWidths[fontId] != -1 ? fixedCharWidths[fontId] : glyphWidthTable[fontId][0];
            byte charHeight = fontHeights[fontId];
            int map_pos = 0;
            byte addWidth = letterSpacing[fontId];
            char lower, upper;
            int length = text.length();
            int widthTableLength = fixedCharWidths[fontId] != -1 ? 0 : glyphWidthTable[fontId].length;
            byte mod;

            for(int i = 0; i < length; i++) {

                if(upperCaseOnly[fontId]) lower = upper = Character.toUpperCase(text.charAt(i));
                else lower = upper = text.charAt(i);

                mod = 0;
                // Only characters above 'z' go through the map. The result is upper-cased again
                // for upper-case-only fonts.
                if(lower > 'z') {
                    for(int j = 0, k = charMapFrom.length(); j < k; j++) {
                        if(charMapFrom.charAt(j) == lower) {lower = upper = charMapTo.charAt(j); mod = charMapWidths[j]; break; }
                    }

                    if(upperCaseOnly[fontId])
                        lower = upper = Character.toUpperCase(lower);
                }

                // Strip layout: capitals at 0 to 25, lowercase at 26 onward, and extra characters
                // from 52, or from 26 in an upper-case-only font.
                if(upper >= 'A' && upper <= 'Z') map_pos = upper - 'A';
                else if(lower >= 'a' && lower <= 'z') map_pos = lower - 'a' + 26;
                else if(lower == ' ') { x += charWidth + addWidth; continue; }
                else {
                    for(int j = 0, k = fontChars[fontId].length(); j < k; j++) {
                        if(fontChars[fontId].charAt(j) == lower) { if(upperCaseOnly[fontId]) map_pos = j + 26; else map_pos = j + 52; break; }
                    }
                }

                if(fixedCharWidths[fontId] == -1) {
                    int ww = 0;
                    cx = 0;
                    // Sums the widths before map_pos. With widths {5, 6, 4} and map_pos 2, cx is
                    // 11 and the glyph is 4 wide. A map_pos beyond the table uses glyph 0.
                    for(; map_pos > ww && map_pos < widthTableLength; cx+=glyphWidthTable[fontId][ww++]);
                    charWidth = glyphWidthTable[fontId][ww];
                } else {
                    // Fixed cells sit at charWidth times the strip position.
                    cx = charWidth*map_pos;
                }

                graphics.drawRegion(fontImages[fontId], cx, cy, charWidth, charHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);

                if(mod > 0) {
                    // the accent glyphs sit at the end of the font strip
                    int descX;
                    int descY = 0;
                    int descWidth;
                    int descXOffset = charWidth>>1;
                    int descXMultiplier = 4;

                    // Codes 1 to 3 take the fourth glyph from the strip's end, 4 and 5 the third,
                    // 6 and 7 the second, and above 7 the last.
                    if(mod == 4 || mod == 5) descXMultiplier = 3;
                    else if(mod == 6 || mod == 7) descXMultiplier = 2;
                    else if(mod > 7) descXMultiplier = 1;

                    if(fixedCharWidths[fontId] == -1) {
                        descWidth = glyphWidthTable[fontId][widthTableLength - descXMultiplier];
                        descX = fontImages[fontId].getWidth();
                        for(; descXMultiplier > 0; descXMultiplier--) descX -= glyphWidthTable[fontId][widthTableLength - descXMultiplier];
                    } else {
                        descWidth = charWidth;
                        // With a strip 300 wide, cells of 10 and mod 4, the accent cell starts at
                        // x 270.
                        descX = fontImages[fontId].getWidth() - charWidth*descXMultiplier;
                    }

                    // Odd codes from 3 to 9 take the lower half of the accent cell, other codes
                    // the upper half.
                    if(mod == 3 || mod == 5 || mod == 7 || mod == 9)
                        descY = charHeight>>1;

                    if(mod == 2)
                        descXOffset += descWidth >> 1;

                    descXOffset += xOffsets[fontId];
                    // The per-font y offset applies only when the base letter is lowercase.
                    int descYOffset = (lower >= 'a' && lower <= 'z' ? yOffsets[fontId] : 0);

                    // The half-height accent is centered on the glyph's middle, plus the offsets,
                    // with its bottom at the text's top line.
                    graphics.drawRegion(fontImages[fontId], descX, descY, descWidth, charHeight>>1, Sprite.TRANS_NONE, x + descXOffset, y + descYOffset, Graphics.HCENTER | Graphics.BOTTOM);
                }

                // The advance adds the font's letter spacing to the width of the glyph just drawn.
                x += charWidth + addWidth;
            }
        }
    }

    /**
     * Sums getCharWidth per character. With no fonts loaded or an out-of-range id, each character
     * counts as -1.
     */
    public static final int getTextWidth(int fontId, String text) {
        int length = 0;
        for(int i = 0, j = text.length(); i < j; i++) length += getCharWidth(fontId, text.charAt(i));
        return length;
    }

    /**
     * Fixed fonts return the cell width without letter spacing. Proportional fonts repeat
     * drawText's mapping, without accents, to index the width table.
     */
    public static final int getCharWidth(int fontId, char letter) {
        int width = -1;
        if(fontImages != null && fontId < fontImages.length) {
            if((width = fixedCharWidths[fontId]) == -1) {
                int map_pos = 0;
                char upper = letter;

                if(upper > 'z') {
                    for(int j = 0, k = charMapFrom.length(); j < k; j++) {
                        if(charMapFrom.charAt(j) == upper) { upper = charMapTo.charAt(j); break; }
                    }
                }
                if(upperCaseOnly[fontId]) upper = Character.toUpperCase(upper);

                if(upper >= 'A' && upper <= 'Z') map_pos = upper - 'A';
                else if(upper >= 'a' && upper <= 'z') map_pos = upper - 'a' + 26;
                else if(upper != ' ') {
                    for(int j = 0, k = fontChars[fontId].length(); j < k; j++) {
                        if(fontChars[fontId].charAt(j) == upper) { if(upperCaseOnly[fontId]) map_pos = j + 26; else map_pos = j + 52; break; }
                    }
                }

                // A space or an unmatched character keeps map_pos 0, so it takes the first glyph's
                // width.
                width = glyphWidthTable[fontId][map_pos] + letterSpacing[fontId];
            }
        }
        return width;
    }

    /**
     * Adds a quarter of the glyph height as line spacing: a height of 16 gives 20. It returns -1
     * for an unknown font.
     */
    public static final int getLineHeight(int fontId) {
        if(fontImages != null && fontId < fontImages.length) return fontHeights[fontId] + (fontHeights[fontId]>>2);
        return -1;
    }

    /**
     * Unlike getLineHeight, this does no bounds or null check.
     */
    public static final int fontHeight(int fontId) {
        return fontHeights[fontId];
    }


}
