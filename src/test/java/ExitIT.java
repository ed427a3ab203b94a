/*
 * Chooses the exit entry on the main menu and polls for up to ten seconds until the emulator's
 * current MIDlet is no longer a GMIDlet.
 */
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitIT {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.home();
        Phone.choose(StringTable.texts[1]);
        Phone.await("the MIDlet's end", new Callable<Boolean>() {
            public Boolean call() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
            }
        }, 10);
    }
}
