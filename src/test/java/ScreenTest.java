import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * What menu rows, fonts, sprites and sounds hand to the phone, through GMIDlet's own drawing and
 * sound calls; a Graphics and a Player keep the calls they get.
 */
public class ScreenTest {

    /** The source x and y and the screen x and y of every drawRegion call. */
    private final List<int[]> regions = new ArrayList<int[]>();

    private static void set(String name, Object value) throws Exception {
        Field field = GMIDlet.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Fonts 0 to 2 alike, 8 pixels high, 5 wide a cell unless widths are given; extras '0' and '!'. */
    private static void font(boolean upperCaseOnly, byte[] widths) throws Exception {
        set("fontImages", new Image[3]);
        set("fontChars", new String[] {"0!", "0!", "0!"});
        byte cell = (byte) (widths == null ? 5 : -1);
        set("fixedCharWidths", new byte[] {cell, cell, cell});
        set("fontHeights", new byte[] {8, 8, 8});
        set("xOffsets", new byte[3]);
        set("yOffsets", new byte[3]);
        set("glyphWidthTable", new byte[][] {widths, widths, widths});
        set("upperCaseOnly", new boolean[] {upperCaseOnly, upperCaseOnly, upperCaseOnly});
        set("letterSpacing", new byte[3]);
    }

    @Before
    public void recordDrawing() {
        GMIDlet.graphics = new Graphics() {
            public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
                regions.add(new int[] {sx, sy, x, y});
            }
        };
    }

    @Test
    public void menuRowsFromTextIdsAndTextWithNoTextId() throws Exception {
        font(false, null);
        StringTable.texts = new String[] {"", "AB", "C"};
        MenuItem rows = new MenuItem(8, new int[] {1, 2}, null);
        rows.paint(GMIDlet.graphics, Graphics.TOP | Graphics.LEFT);
        // A and B on the first line, C a line of 10 - 1 pixels lower
        assertEquals(3, regions.size());
        assertEquals(9, regions.get(2)[3] - regions.get(0)[3]);

        ScrollMenu menu = new ScrollMenu(100, 200, -1, -1);
        menu.addEntryWithText(2, -1, "Go on");
        assertEquals(2, menu.items.size());
        assertEquals("Go on", ((MenuItem) menu.items.elementAt(0)).content);
        assertEquals("Error!", ((MenuItem) menu.items.elementAt(1)).content);
    }

    @Test
    public void anUpperCaseOnlyFontDrawsAndMeasuresLettersAndExtrasFromItsOwnCells() throws Exception {
        font(true, null);
        GMIDlet.drawText(0, "a!", 0, 0, Graphics.TOP | Graphics.LEFT);
        // capitals fill cells 0 to 25, and the extra characters follow from 26
        assertEquals(0, regions.get(0)[0]);
        assertEquals(5 * 27, regions.get(1)[0]);

        byte[] widths = new byte[28];
        Arrays.fill(widths, (byte) 3);
        widths[1] = 4;
        widths[27] = 7;
        font(true, widths);
        assertEquals(4, GMIDlet.getCharWidth(0, 'b'));
        assertEquals(4 + 7 + 3, GMIDlet.getTextWidth(0, "b!a"));
    }

    @Test
    public void aSpriteMirroredUpsideDownMirrorsItsParts() {
        Sprite sprite = new Sprite();
        // type 3 mirrors up and down; one part of region 0, 10 by 6, at 4 right and 5 down
        sprite.frameData = new byte[][] {{3, 0, 0, 0, 0, 0, 4, 5}};
        sprite.regionData = new byte[] {0, 0, 10, 6};
        sprite.playing = true;
        sprite.forcedFacing = 2;
        Sprite.clipW = 1000;
        GMIDlet.images = new Image[1];
        sprite.draw(100, 50);
        assertArrayEquals(new int[] {0, 0, 104, 50 - 5 - 6}, regions.get(0));
    }

    @Test
    public void aFinishedSoundIsClosedWhenTheNextOnePlays() throws Exception {
        final List<String> calls = new ArrayList<String>();
        Player finished = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    calls.add(method.getName());
                    return method.getName().equals("getState") ? Integer.valueOf(Player.PREFETCHED) : null;
                }
            });
        set("player", finished);
        GMIDlet.playingSound = 2;
        GMIDlet.sounds = new Object[] {null, null, null, new short[] {60, 1, 0}};
        GMIDlet.flags |= 1;
        GMIDlet.playSound(3);
        GMIDlet.flags &= ~1;
        assertTrue(calls.toString(), calls.contains("close"));
    }
}
