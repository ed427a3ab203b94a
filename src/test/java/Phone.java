import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless inside the test JVM, once a JVM, and presses its keys
 * as a player would. The suite jar's manifest is handed to the emulator as the descriptor, so
 * getAppProperty answers as on a phone.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

    static boolean sawIntro, sawLoading;
    static ScrollMenu firstMenu;

    static synchronized StringTable boot() throws Exception {
        if (StringTable.current == null) {
            JarFile jar = new JarFile(System.getProperty("suite.jar"));
            final File jad = new File(new File(System.getProperty("suite.jar")).getParentFile(), "suite.jad");
            InputStream in = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF"));
            FileOutputStream out = new FileOutputStream(jad);
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            out.close();
            jar.close();
            Thread emulator = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--quiet", "--propertiesjad", jad.getPath(), "--appclassloader", "system", "GMIDlet"});
                }
            };
            emulator.setDaemon(true);
            emulator.start();
            awaitStartUp();
        }
        return StringTable.current;
    }

    /**
     * Starts the canvas again, as the MIDlet does on a new start, with the settings it keeps in
     * memory back at their first values, and waits for its first menu.
     */
    static StringTable restart() throws Exception {
        GMIDlet.flags = 13;
        StringTable.languageIndex = -1;
        new Thread(new StringTable(StringTable.midlet)).start();
        awaitStartUp();
        return StringTable.current;
    }

    /** Watches the start-up through the intro and the loading screen to the first menu. */
    private static void awaitStartUp() throws Exception {
        sawIntro = sawLoading = false;
        ScrollMenu loading = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            StringTable canvas = StringTable.current;
            if (canvas != null) {
                sawIntro |= canvas.mapTiles != null;
                ScrollMenu screen = canvas.currentScreen;
                if (screen != null && loading == null && screen.items.size() == 1
                        && ((MenuItem) screen.items.elementAt(0)).content == StringTable.loadingBar) {
                    loading = screen;
                    sawLoading = true;
                } else if (screen != null && loading != null && screen != loading) {
                    firstMenu = screen;
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no menu after the start-up");
    }

    /** Shows the main menu, where each menu test begins; a running race is left by its pause menu. */
    static StringTable home() throws Exception {
        StringTable canvas = boot();
        if (StringTable.game != null) {
            press(SELECT);
            choose(StringTable.texts[13]);
        }
        canvas.showScreen(canvas.mainMenu);
        return canvas;
    }

    /** A single race on the first level with the first car, from the main menu to the start. */
    static SpriteManager startRace() throws Exception {
        home();
        choose(StringTable.texts[4]);
        choose(StringTable.texts[38]);
        press(SELECT);
        press(SELECT);
        return awaitRacing();
    }

    /** Waits for the loading, the countdown and the first race time of the game that runs now. */
    static SpriteManager awaitRacing() throws Exception {
        await("the race's start", new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.current != null && SpriteManager.current == StringTable.game
                    && SpriteManager.current.raceTime > 0;
            }
        }, 30);
        return SpriteManager.current;
    }

    /** Waits for the race to end and its first result screen to show. */
    static void awaitResults(int seconds) throws Exception {
        await("the race's end", new Callable<Boolean>() {
            public Boolean call() {
                return StringTable.game == null;
            }
        }, seconds);
    }

    /** Waits for the race to have driven to the position. */
    static void driveTo(final int position) throws Exception {
        await("position " + position, new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.current.trackPosition >= position;
            }
        }, 60);
        Thread.sleep(150);
    }

    /** Waits for a message in the race, then for it to close. */
    static String awaitMessage() throws Exception {
        await("a message", new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.current != null && SpriteManager.current.messageLines != null;
            }
        }, 30);
        String[] lines = SpriteManager.current.messageLines;
        await("the message to close", new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.current == null || SpriteManager.current.messageLines == null;
            }
        }, 30);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]);
        }
        return all.toString();
    }

    /** Types the code #56*, which moves the player close to the finish line. */
    static void jump() throws Exception {
        press('#');
        press('5');
        press('6');
        press('*');
    }

    /** Holds a key down for the time given. */
    static void hold(int key, int millis) throws Exception {
        StringTable.current.keyPressed(key);
        Thread.sleep(millis);
        StringTable.current.keyReleased(key);
    }

    /** A key tapped; in a race, the next key comes after two frames, as a player's would. */
    static void press(int key) throws Exception {
        StringTable.current.keyPressed(key);
        StringTable.current.keyReleased(key);
        if (StringTable.game != null) {
            Thread.sleep(150);
        }
    }

    static ScrollMenu screen() {
        return StringTable.current.currentScreen;
    }

    /** The text an item shows. */
    static String text(MenuItem item) {
        if (item.content instanceof String) {
            return (String) item.content;
        }
        if (item.content instanceof String[]) {
            String[] parts = (String[]) item.content;
            StringBuffer all = new StringBuffer();
            for (int i = 0; i < parts.length; i++) {
                all.append(parts[i]);
            }
            return all.toString();
        }
        if (item.textIds != null) {
            int i = item.textIds.length > 1 && item.selectedIndex < item.textIds.length ? item.selectedIndex : 0;
            return StringTable.texts[item.textIds[i]];
        }
        return "";
    }

    /** The texts of the screen's rows, one line each. */
    static String lines() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < screen().items.size(); i++) {
            all.append(text((MenuItem) screen().items.elementAt(i))).append('\n');
        }
        return all.toString();
    }

    /** Moves the focus down to the row that shows the text, wrapping to the top once. */
    static void focus(String label) throws Exception {
        for (int i = 0; i < 2 * screen().items.size(); i++) {
            if (screen().focusedItem != null && label.equals(text(screen().focusedItem))) {
                return;
            }
            press(i < screen().items.size() ? DOWN : UP);
        }
        throw new AssertionError("no row " + label + " in\n" + lines());
    }

    static void choose(String label) throws Exception {
        focus(label);
        press(SELECT);
    }

    static void await(String what, Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
