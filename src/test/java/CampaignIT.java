/*
 * Plays a whole campaign through the Phone helpers: it starts a campaign from the main menu and
 * wins level 0 by jumping. It then answers the unlock and trade messages and checks the results
 * screen, and plays level 1. Finally it waits for the credits to move into the score and finds
 * that score in the high-score table. Between steps it reads the static state of StringTable and
 * SpriteManager rather than the screen alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A campaign of both levels, from a new game to its place in the high-score table. */
public class CampaignIT {

    /**
     * Returns the second string of a menu item's content, counting items from the end of the
     * current screen, so fromEnd 1 is the last item.
     */
    private static String value(int fromEnd) {
        ScrollMenu screen = Phone.screen();
        return ((String[]) ((MenuItem) screen.items.elementAt(screen.items.size() - fromEnd)).content)[1];
    }

    @Test
    public void campaignOfBothLevelsEndsInTheHighScoreTable() throws Exception {
        Phone.home();
        Phone.choose(StringTable.texts[4]);
        Phone.choose(StringTable.texts[10]);
        // The screen's title is held as a text index; 10 is the campaign entry just chosen.
        assertEquals(10, Phone.screen().titleText);
        Phone.press(Phone.SELECT);
        Phone.awaitRacing();
        assertEquals(0, StringTable.levelIndex);
        Phone.jump();
        // labels[18] is the first-place finish message.
        assertEquals(StringTable.labels[18], Phone.awaitMessage());
        Phone.awaitResults(20);

        // the next level is unlocked, then 1000 credits are offered for 20000 points
        assertEquals(StringTable.labels[9] + "\n", Phone.lines());
        Phone.press(Phone.SELECT);
        assertTrue(Phone.lines(), Phone.lines().replace("\n", "").equals(StringTable.labels[8]));
        Phone.press(Phone.BACK);
        // After the offer is answered, the session score is 20000 and 200 credits are left.
        assertEquals(20000, SpriteManager.sessionScore);
        assertEquals(200, SpriteManager.credits);
        // The last results row pairs the place label with 1.
        assertEquals(StringTable.labels[7] + " 1", Phone.text((MenuItem) Phone.screen().items.lastElement()));
        Phone.press(Phone.BACK);
        assertEquals("20000", value(4));
        assertEquals("200", value(2));

        // on to the last level, with the credits left
        Phone.press(Phone.SELECT);
        Phone.awaitRacing();
        assertEquals(1, StringTable.levelIndex);
        assertEquals(200, SpriteManager.credits);
        // the level's own fuel
        assertTrue(SpriteManager.fuel <= 60000);
        Phone.jump();
        Phone.await("the last message", new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.current != null && SpriteManager.current.messageLines != null;
            }
        }, 20);
        assertNotNull(SpriteManager.current.badge);
        // labels[21] is the campaign-win message.
        assertEquals(StringTable.labels[21], Phone.awaitMessage());
        Phone.awaitResults(20);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.BACK);

        // the final countdown moves the credits into the score, 10 points each
        long score = StringTable.totalScore;
        Phone.await("the countdown", new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.credits == 0;
            }
        }, 10);
        assertEquals("0", value(2));
        assertEquals(Long.toString(score + 2000), value(1));
        Phone.press(Phone.BACK);
        Phone.choose(StringTable.texts[4]);
        Phone.choose(StringTable.texts[28]);
        // A table entry is the rank, a colon, two spaces and the score.
        assertEquals("1:  " + (score + 2000) + "\n", Phone.lines());
    }
}
