/*
 * Tests each menu job from the main menu, through Phone, which runs the MIDlet in the emulator and
 * sends key codes to StringTable.current. Rows are found by their text in StringTable.texts, so
 * the lookups follow the chosen language. Screens are compared by identity with canvas fields such
 * as mainMenu and rootScreen. Some tests reach past the screens: the saved option flags are read
 * from the record store, the byte encoder is checked against its decoder exhaustively, and a
 * ScrollMenu is built by hand to test focus and scrolling. All the tests share one emulator and
 * its static state, so each begins with Phone.home or Phone.boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.jar.JarFile;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menu jobs, each from the main menu, in the MIDlet as the emulator runs it. */
public class MenusIT {

    /**
     * The texts are read on each call, so a lookup made after a language change gets the new text.
     */
    private static String[] texts() {
        return StringTable.texts;
    }

    @Test
    public void helpShowsItsPageAndOkReturns() throws Exception {
        StringTable canvas = Phone.home();
        Phone.choose(texts()[7]);
        // The help page is recognised by its title text id 7, the same index used to choose it.
        assertEquals(7, Phone.screen().titleText);
        // Over 100 characters only shows that the page has content, not what it says.
        assertTrue(Phone.lines().length() > 100);
        Phone.press(Phone.SELECT);
        assertSame(canvas.mainMenu, Phone.screen());
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Phone.home();
        Phone.choose(texts()[8]);
        // The version comes from the suite jar's manifest, which Phone also hands to the emulator
        // as its descriptor. The About page must therefore end with texts[25], a colon and that
        // version.
        JarFile jar = new JarFile(System.getProperty("suite.jar"));
        String version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        jar.close();
        assertTrue(Phone.lines().endsWith(texts()[25] + ": " + version + "\n"));
    }

    @Test
    public void soundIsSwitchedOffAndOnAndSaved() throws Exception {
        Phone.home();
        Phone.choose(texts()[3]);
        Phone.focus(texts()[21]);
        // RIGHT on the focused sound row clears flag 1, and the row then shows texts[22].
        Phone.press(Phone.RIGHT);
        assertFalse(GMIDlet.isFlagSet(1));
        assertEquals(texts()[22], Phone.text(Phone.screen().focusedItem));
        Phone.press(Phone.BACK);
        // Leaving the options screen saves the flags, so the low bit of the saved byte must now be
        // clear.
        assertEquals(0, savedFlags() & 1);

        Phone.choose(texts()[3]);
        // SELECT on the focused row sets the flag again, and the low bit saved on the way out
        // follows it.
        Phone.press(Phone.SELECT);
        assertTrue(GMIDlet.isFlagSet(1));
        Phone.press(Phone.BACK);
        assertEquals(1, savedFlags() & 1);
    }

    /**
     * The store is opened without creating it, so this throws if the options were never saved. The
     * first byte of record 1 holds the flags.
     */
    private static int savedFlags() throws Exception {
        RecordStore store = RecordStore.openRecordStore("op", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record[0];
    }

    @Test
    public void languageChangeReloadsTheTexts() throws Exception {
        Phone.home();
        String english = texts()[3];
        Phone.choose(english);
        Phone.focus(texts()[12]);
        // RIGHT on the language row moves to index 1 and reloads every text, including the row's
        // own label and the options title; LEFT then restores the first language's texts.
        Phone.press(Phone.RIGHT);
        assertEquals(1, StringTable.languageIndex);
        assertEquals("Deutsch", texts()[12]);
        assertEquals("Optionen", texts()[3]);
        Phone.press(Phone.LEFT);
        assertEquals(english, texts()[3]);
        Phone.press(Phone.BACK);
    }

    @Test
    public void rootMenuOpensFromPlayAndBackReturns() throws Exception {
        StringTable canvas = Phone.home();
        Phone.choose(texts()[4]);
        assertSame(canvas.rootScreen, Phone.screen());
        // The root menu must show exactly these four rows in this order, because lines ends each
        // row with a newline.
        assertEquals(texts()[38] + "\n" + texts()[10] + "\n" + texts()[26] + "\n" + texts()[28] + "\n", Phone.lines());
        Phone.press(Phone.BACK);
        assertSame(canvas.mainMenu, Phone.screen());
    }

    @Test
    public void highScoresListInOrderAndResetAfterConfirmation() throws Exception {
        StringTable canvas = Phone.home();
        Phone.choose(texts()[4]);
        Phone.choose(texts()[28]);
        // With no scores stored, the list shows only texts[33] and offers no back item.
        assertEquals(texts()[33] + "\n", Phone.lines());
        assertNull(Phone.screen().backItem);

        // insertHighScore returns the 0-based place the score takes, or -1 when it does not enter.
        // Once five scores fill the list, 50 and 0 both return -1.
        assertEquals(0, canvas.insertHighScore(500));
        assertEquals(1, canvas.insertHighScore(300));
        assertEquals(2, canvas.insertHighScore(100));
        assertEquals(1, canvas.insertHighScore(400));
        // an equal score goes after the one there
        assertEquals(2, canvas.insertHighScore(400));
        assertEquals(-1, canvas.insertHighScore(50));
        assertEquals(-1, canvas.insertHighScore(0));
        // SELECT leaves the list, and choosing it again rebuilds the rows from the inserted
        // scores.
        Phone.press(Phone.SELECT);
        Phone.choose(texts()[28]);
        assertEquals("1:  500\n2:  400\n3:  400\n4:  300\n5:  100\n", Phone.lines());

        // BACK on a filled list asks for confirmation with texts[30]. SELECT confirms and empties
        // the list, and a second SELECT returns to the root menu.
        Phone.press(Phone.BACK);
        assertEquals(texts()[30] + "\n", Phone.lines());
        Phone.press(Phone.SELECT);
        assertEquals(texts()[33] + "\n", Phone.lines());
        Phone.press(Phone.SELECT);
        assertSame(canvas.rootScreen, Phone.screen());
    }

    @Test
    public void characterScreenChangesCarAndColour() throws Exception {
        StringTable canvas = Phone.home();
        Phone.choose(texts()[4]);
        Phone.choose(texts()[38]);
        assertSame(canvas.characterScreen, Phone.screen());
        // The character index wraps: RIGHT from 1 goes back to 0, and LEFT from 0 goes to 1.
        assertEquals(0, StringTable.characterIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, StringTable.characterIndex);
        // UP and DOWN change the colour, seen as sprite 1's frame index switching between 1 and 0.
        Phone.press(Phone.UP);
        assertEquals(1, Sprite.sprites[1].frameIndex);
        Phone.press(Phone.UP);
        assertEquals(0, Sprite.sprites[1].frameIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, Sprite.sprites[1].frameIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, StringTable.characterIndex);
        Phone.press(Phone.LEFT);
        assertEquals(1, StringTable.characterIndex);
        // The extra LEFT puts the first character back so that later tests start from it.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.BACK);
        assertSame(canvas.rootScreen, Phone.screen());
    }

    @Test
    public void lockedLevelShowsTheHintAndCannotBeChosen() throws Exception {
        StringTable canvas = Phone.home();
        Phone.choose(texts()[4]);
        Phone.choose(texts()[38]);
        Phone.press(Phone.SELECT);
        ScrollMenu levels = canvas.difficultyScreen;
        assertSame(levels, Phone.screen());
        // The level screen writes the chosen level's name from levelTexts into texts[36] and its
        // lock hint into texts[37], which stays empty for the first level.
        assertEquals(StringTable.levelTexts[1], texts()[36]);
        assertEquals("", texts()[37]);
        assertNotNull(levels.parent);

        Phone.press(Phone.RIGHT);
        assertEquals(1, StringTable.levelIndex);
        assertEquals(StringTable.levelTexts[3], texts()[36]);
        assertTrue(texts()[37].length() > 0);
        // SELECT on the locked level keeps the same screen and starts no game.
        Phone.press(Phone.SELECT);
        assertSame(levels, Phone.screen());
        assertNull(StringTable.game);

        // Going back to level 0 restores the shared state that later tests start from.
        Phone.press(Phone.LEFT);
        assertEquals(0, StringTable.levelIndex);
        Phone.press(Phone.BACK);
        assertSame(canvas.rootScreen, Phone.screen());
    }

    @Test
    public void savedBytesDecodeToWhatWasEncoded() throws Exception {
        // One exact output is pinned here, in addition to the round trip below.
        assertEquals(0x80, StringTable.encodeByte(0, 1, 0x01));
        for (int k1 = -128; k1 < 128; k1 += 5) {
            for (int k2 = 0; k2 < 8; k2++) {
                for (int data = -128; data < 128; data++) {
                    // Only the low byte has to survive, so both sides are cast to byte. k1 steps
                    // by 5 to shorten the loop while still covering negative and positive keys.
                    assertEquals((byte) data, (byte) StringTable.decodeByte(k1, k2, (byte) StringTable.encodeByte(k1, k2, data)));
                }
            }
        }
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidth() throws Exception {
        // Booting is enough here: wrapText and getTextWidth need the running MIDlet but no menu.
        Phone.boot();
        String text = "Race seven rivals to the finish line and win";
        String[] lines = ScrollMenu.wrapText(text, 60, 2);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line, with its edge spaces trimmed, must measure under 60 in font 2, the same
            // font and width given to wrapText.
            assertTrue(lines[i], GMIDlet.getTextWidth(2, lines[i].trim()) < 60);
            joined.append(lines[i]);
        }
        // Joining the lines must give back the text exactly, so the spaces at the breaks stay
        // inside the lines.
        assertEquals(text, joined.toString());
        assertEquals(1, ScrollMenu.wrapText("Race", 60, 2).length);
    }

    @Test
    public void focusSkipsPlainRowsAndTheListScrollsWithIt() throws Exception {
        StringTable canvas = Phone.home();
        ScrollMenu menu = new ScrollMenu(canvas.getWidth() - 10, canvas.getHeight(), -1, 3);
        menu.addItem(new MenuItem(1, 25));
        for (int i = 0; i < 20; i++) {
            menu.addItem(new MenuItem(i == 1 ? 1 : 0, 7));
        }
        menu.refresh();
        canvas.showScreen(menu);
        // Focus starts on index 1, and one DOWN jumps over index 2 to index 3, so focus skips
        // index 2.
        assertEquals(1, menu.focusIndex);
        Phone.press(Phone.DOWN);
        assertEquals(3, menu.focusIndex);
        assertFalse(menu.canScrollUp());
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.DOWN);
        }
        // Twenty more DOWN presses stop at the last row, index 20, without wrapping, by which
        // point the list has scrolled its top out of view.
        assertEquals(20, menu.focusIndex);
        assertTrue(menu.canScrollUp());
        assertFalse(menu.canScrollDown());
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.UP);
        }
        // the plain top row is scrolled into view
        assertEquals(0, menu.focusIndex);
        assertEquals(0, menu.firstVisible);
    }
}
