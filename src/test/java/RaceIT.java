/*
 * Runs whole races in the emulator and reads the result screens row by row. Result rows hold a
 * String[] of a label and a value, and number parses that value. A race ends by driving to the
 * finish, by the jump code, or by running out of fuel. Phone.awaitResults waits for
 * StringTable.game to become null before the screens are read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A single race to its results, the jump to the finish, and a race lost for fuel. */
public class RaceIT {

    private static int number(MenuItem item) {
        return Integer.parseInt(((String[]) item.content)[1]);
    }

    @Test
    public void singleRaceToTheFinishListsTheCarsRankAndSummary() throws Exception {
        Phone.startRace();
        // Cruising speed comes first, so that the UP press acts from lowSpeed.
        Phone.await("normal speed", new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.player.throttle >= SpriteManager.lowSpeed;
            }
        }, 10);
        Phone.press(Phone.UP);
        Phone.awaitResults(90);

        // the results: every car with its time, then the rank
        ScrollMenu results = Phone.screen();
        assertEquals(StringTable.labels[6], Phone.text((MenuItem) results.items.elementAt(0)));
        // The results screen holds a title, eight car rows and a rank row: ten rows in all.
        assertEquals(10, results.items.size());
        int rank = 0;
        for (int i = 0; i < 8; i++) {
            MenuItem car = (MenuItem) results.items.elementAt(1 + i);
            String[] row = (String[]) car.content;
            // A time must read as minutes, two-digit seconds and one more digit, such as 1:23:4.
            assertTrue(row[1], row[1].matches("\\d+:\\d\\d:\\d"));
            assertSame(Upgrade.all[i].title, row[0]);
            // The player's row is the one named texts[9], and its 1-based position is the rank.
            if (StringTable.texts[9].equals(row[0])) {
                rank = i + 1;
            }
        }
        assertTrue(rank > 0);
        assertEquals(StringTable.labels[10] + " " + rank, Phone.text((MenuItem) results.items.elementAt(9)));

        // the summary: the seven sums, the credits and the score
        Phone.press(Phone.BACK);
        ScrollMenu summary = Phone.screen();
        String[] labels = {StringTable.labels[13], StringTable.labels[14], StringTable.labels[12], StringTable.labels[15],
            StringTable.labels[17], StringTable.labels[16], StringTable.labels[11]};
        // The summary's last ten rows are the seven sums, one row left unchecked at first + 7,
        // then the credits and the score.
        int first = summary.items.size() - 10, sum = 0;
        for (int i = 0; i < 7; i++) {
            MenuItem item = (MenuItem) summary.items.elementAt(first + i);
            assertEquals(labels[i], ((String[]) item.content)[0]);
            sum += number(item);
        }
        // place bonus (7 - place) * 3000 for the place reached
        assertEquals((8 - rank) * 3000, number((MenuItem) summary.items.elementAt(first)));
        assertEquals(SpriteManager.credits, number((MenuItem) summary.items.elementAt(first + 8)));
        // The score row must equal the seven sums plus runningScore truncated to int.
        assertEquals(sum + (int) SpriteManager.runningScore, number((MenuItem) summary.items.elementAt(first + 9)));
        Phone.press(Phone.BACK);
        assertSame(StringTable.current.mainMenu, Phone.screen());
    }

    @Test
    public void jumpCodeMovesThePlayerToTheFinish() throws Exception {
        SpriteManager game = Phone.startRace();
        // Setting the collectible and every target hit before the jump makes both bonuses appear
        // in the summary.
        game.collected = 1;
        game.hitTargets = game.totalTargets;
        Phone.jump();
        // The four key taps of the jump code must leave the player within 10 of finishPos.
        assertTrue(game.trackPosition >= game.finishPos - 10);
        Phone.awaitResults(20);
        ScrollMenu results = Phone.screen();
        assertEquals(StringTable.labels[10] + " 1", Phone.text((MenuItem) results.items.elementAt(9)));

        // the win's script ends the race a second time: the collectible and the all-targets bonus
        // count once
        Phone.press(Phone.BACK);
        ScrollMenu summary = Phone.screen();
        // Counted from the end, size - 6 and size - 5 are first + 4 and first + 5, the sums
        // labelled by labels[17] and labels[16].
        assertEquals(15000, number((MenuItem) summary.items.elementAt(summary.items.size() - 6)));
        assertEquals(10000, number((MenuItem) summary.items.elementAt(summary.items.size() - 5)));
    }

    @Test
    public void fuelRunsOutRefuelsForCreditsElseTheRaceIsLost() throws Exception {
        Phone.startRace();
        // With 700 credits and almost no fuel, the refuel message labels[3] must take 600 credits,
        // leaving 100, and fill the tank above 40000.
        SpriteManager.credits = 700;
        SpriteManager.fuel = 100;
        assertEquals(StringTable.labels[3], Phone.awaitMessage());
        assertEquals(100, SpriteManager.credits);
        assertTrue(SpriteManager.fuel > 40000);

        // With only 100 credits left there is no refuel: labels[1] shows and the race ends.
        SpriteManager.fuel = 100;
        assertEquals(StringTable.labels[1], Phone.awaitMessage());
        Phone.awaitResults(20);
        // a loss goes straight to the summary, and on to a restart or the main menu
        ScrollMenu summary = Phone.screen();
        // The first sum row already sits at size - 10, so a loss skips the results screen and
        // opens on the summary.
        assertEquals(StringTable.labels[13], ((String[]) ((MenuItem) summary.items.elementAt(summary.items.size() - 10)).content)[0]);
        // The summary's parent item carries texts[5], the restart entry chosen in the pause menu,
        // and its back item carries texts[2].
        assertEquals(StringTable.texts[5], Phone.text(summary.parent));
        assertEquals(StringTable.texts[2], Phone.text(summary.backItem));
    }
}
