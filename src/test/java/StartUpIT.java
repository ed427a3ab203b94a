/*
 * Boots with no stored record and checks that the intro and loading screens appear, then a
 * language menu that is not the main menu. It switches the focus from "English" to "Deutsch",
 * records a high score of 1234 and saves. A restart must then open straight on the main menu, keep
 * the chosen language and list the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first run and a restart, with the "op" record kept between them. */
public class StartUpIT {

    @Test
    public void firstRunAsksForTheLanguageAndARestartKeepsWhatWasChosen() throws Exception {
        StringTable canvas = Phone.boot();
        assertTrue(Phone.sawIntro);
        assertTrue(Phone.sawLoading);
        assertNotSame(canvas.mainMenu, Phone.firstMenu);
        assertEquals("English", Phone.text(Phone.screen().focusedItem));
        Phone.press(Phone.RIGHT);
        assertEquals("Deutsch", Phone.text(Phone.screen().focusedItem));
        Phone.press(Phone.BACK);
        assertSame(canvas.mainMenu, Phone.screen());

        Phone.choose(StringTable.texts[3]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.BACK);
        canvas.insertHighScore(1234);
        // Saving after the insert puts the 1234 score into the record that the restart reads.
        canvas.saveProgress();

        canvas = Phone.restart();
        assertSame(canvas.mainMenu, Phone.firstMenu);
        // The loaded texts depend on the language chosen before the restart.
        assertEquals("Deutsch", StringTable.texts[12]);
        assertFalse(GMIDlet.isFlagSet(1));
        Phone.choose(StringTable.texts[4]);
        Phone.choose(StringTable.texts[28]);
        assertEquals("1:  1234\n", Phone.lines());
    }
}
