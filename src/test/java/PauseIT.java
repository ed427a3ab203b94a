/*
 * Runs one race through its pause menu. SELECT pauses the race and the clock must stand still;
 * then resume, the options and help pages, restart and leaving are each chosen by their texts.
 * Restart shows as StringTable.game becoming a different object, and leaving shows as it becoming
 * null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PauseIT {

    @Test
    public void leftSoftKeyPausesAndThePauseMenuResumesRestartsAndLeaves() throws Exception {
        final SpriteManager game = Phone.startRace();
        StringTable canvas = StringTable.current;
        Phone.press(Phone.SELECT);
        assertSame(canvas.pauseMenu, Phone.screen());
        // raceTime must not change over half a second while paused, and must grow once texts[17]
        // is chosen.
        final int time = game.raceTime;
        Thread.sleep(500);
        assertEquals(time, game.raceTime);

        Phone.choose(StringTable.texts[17]);
        Phone.await("the race to go on", new Callable<Boolean>() {
            public Boolean call() {
                return game.raceTime > time;
            }
        }, 5);

        Phone.press(Phone.SELECT);
        Phone.choose(StringTable.texts[3]);
        // no language choice while a race runs
        assertEquals(1, Phone.screen().items.size());
        Phone.press(Phone.BACK);
        assertSame(canvas.pauseMenu, Phone.screen());
        Phone.choose(StringTable.texts[7]);
        assertEquals(7, Phone.screen().titleText);
        Phone.press(Phone.SELECT);
        assertSame(canvas.pauseMenu, Phone.screen());

        Phone.choose(StringTable.texts[5]);
        // Restart swaps in a new game object, and awaitRacing waits for its clock before the next
        // pause.
        assertNotSame(game, StringTable.game);
        Phone.awaitRacing();
        Phone.press(Phone.SELECT);
        Phone.choose(StringTable.texts[13]);
        assertSame(canvas.mainMenu, Phone.screen());
        assertNull(StringTable.game);
    }
}
