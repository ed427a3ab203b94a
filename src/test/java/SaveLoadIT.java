/*
 * Plays one campaign race through the phone helper and saves afterwards from the menu that
 * follows. It then picks a different car and loads the slot, checking that the race resumes at
 * level index 1 with the saved car and campaign mode on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadIT {

    @Test
    public void aSlotSavedAfterACampaignLevelRestartsAtTheNextLevelWithItsCar() throws Exception {
        Phone.home();
        Phone.choose(StringTable.texts[4]);
        Phone.choose(StringTable.texts[10]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.awaitRacing();
        // One RIGHT press before SELECT gives the player sprite 1, which the load must bring back
        // later.
        assertEquals(1, SpriteManager.player.spriteIndex);
        Phone.jump();
        Phone.awaitMessage();
        Phone.awaitResults(20);
        Phone.press(Phone.SELECT);
        // no trade: on to the results and the stats
        Phone.press(Phone.SELECT);
        Phone.press(Phone.BACK);
        // The total is read once the stats are left, and the slot's description must show the same
        // number.
        long score = StringTable.totalScore;

        Phone.press(Phone.BACK);
        assertEquals(StringTable.texts[27], StringTable.texts[Phone.screen().titleText]);
        assertEquals(5, Phone.screen().items.size());
        Phone.press(Phone.SELECT);
        Phone.press(Phone.BACK);
        assertEquals(StringTable.current.mainMenu, Phone.screen());

        // another car is chosen before the slot is loaded
        Phone.choose(StringTable.texts[4]);
        Phone.choose(StringTable.texts[38]);
        Phone.press(Phone.LEFT);
        // The car choice is moved back to character 0, so a load that kept the current car would
        // fail the later sprite check.
        assertEquals(0, StringTable.characterIndex);
        Phone.press(Phone.BACK);
        Phone.choose(StringTable.texts[26]);
        // The slot line joins levelTexts[3], texts[32], a colon and the saved score.
        assertEquals(StringTable.levelTexts[3] + StringTable.texts[32] + ": " + score + "\n", Phone.lines());
        Phone.press(Phone.SELECT);
        Phone.awaitRacing();
        assertEquals(1, StringTable.levelIndex);
        assertEquals(1, SpriteManager.player.spriteIndex);
        assertTrue(StringTable.campaignMode);
    }
}
