/*
 * Tests SpriteManager and Sprite directly, without the emulator. Each test sets the static fields
 * the code reads and then checks what it writes back. Private members are reached through
 * reflection: flag reads a private boolean field, and updateTrack is invoked as a private method.
 * Because the state is static and shared, each test sets every field its code path needs rather
 * than relying on the order the tests run in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules a race rests on, through SpriteManager's own code. */
public class RaceRulesTest {

    /**
     * getDeclaredField throws NoSuchFieldException when no field has the name, and setAccessible
     * lets a private field be read.
     */
    private static boolean flag(SpriteManager game, String name) throws Exception {
        Field field = SpriteManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(game);
    }

    @Test
    public void slotStateReadsBackAsSavedAndItsHeaderNamesLevelAndScore() throws Exception {
        // Every saved field gets a value that differs from its reset value, so a field that is not
        // written or not read back shows up.
        StringTable.dataSource = 1;
        StringTable.totalScore = 123456;
        StringTable.levelIndex = 1;
        StringTable.lastTime = 42;
        StringTable.characterIndex = 1;
        StringTable.bonusTime = 700;
        for (int i = 0; i < 8; i++) {
            StringTable.levelScores[i] = 3 * i;
        }
        // readHeader names the level through levelTexts, with levelIndex 1 giving entry 3. Its
        // score line joins texts[32], ": " and the total.
        StringTable.levelTexts = new String[] {"Races", "Country road", "", "Coast highway"};
        StringTable.texts = new String[39];
        StringTable.texts[32] = "Score";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SpriteManager.saveState(new DataOutputStream(bytes));

        String[] header = new String[2];
        assertEquals(1, SpriteManager.readHeader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), header));
        assertEquals("Coast highway", header[0]);
        assertEquals("Score: 123456", header[1]);

        // Loading from null resets the state: score 0, bonusTime 1200 and all level scores 0.
        SpriteManager.loadState(null);
        assertEquals(0, StringTable.totalScore);
        assertEquals(1200, StringTable.bonusTime);
        assertArrayEquals(new int[8], StringTable.levelScores);

        // Level and character are zeroed first, so reading them back as 1 proves they came from
        // the stream.
        StringTable.levelIndex = StringTable.characterIndex = 0;
        SpriteManager.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(123456, StringTable.totalScore);
        assertEquals(1, StringTable.levelIndex);
        assertEquals(42, StringTable.lastTime);
        assertEquals(1, StringTable.characterIndex);
        assertEquals(700, StringTable.bonusTime);
        // levelScores[7] was saved as 3 * 7 = 21.
        assertEquals(21, StringTable.levelScores[7]);
    }

    @Test
    public void keysMapToActionsConfiguredFirstThenTheNumberKeys() {
        // Key codes 7 to 10 are set to -1 to -4, and those configured keys map first. Digits
        // follow: for example, '2' maps to the same action 1 as -1, while '5' and the unconfigured
        // -5 map to 0.
        GMIDlet.keyCodes[7] = -1;
        GMIDlet.keyCodes[8] = -2;
        GMIDlet.keyCodes[9] = -3;
        GMIDlet.keyCodes[10] = -4;
        int[][] cases = {{-3, 3}, {-4, 2}, {-1, 1}, {-2, 4}, {'1', 6}, {'2', 1}, {'3', 5}, {'4', 3}, {'6', 2}, {'8', 4}, {'5', 0}, {-5, 0}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("key " + cases[i][0], cases[i][1], SpriteManager.keyToAction(cases[i][0]));
        }
    }

    @Test
    public void dragShrinksSidewaysOffsetsWithDistance() {
        SpriteManager game = new SpriteManager(null);
        game.drag = 16;
        game.dragDivisor = 256;
        // With drag 16 and dragDivisor 256, distance 4 halves the offset and keeps its sign, and
        // distance 0 leaves it unchanged.
        assertEquals(50, game.applyDrag(100, 4));
        assertEquals(-50, game.applyDrag(-100, 4));
        assertEquals(100, game.applyDrag(100, 0));
    }

    @Test
    public void trackRowsFollowTheSlopeAndObjectsAheadTakeTheirRows() throws Exception {
        SpriteManager game = new SpriteManager(null);
        SpriteManager.animScripts = new short[0][];
        game.resetRace();
        // The window draws 30 segments, each 3 pixels high, up from screen row 188, and keeps 90
        // stored entries.
        SpriteManager.screenHeight = 188;
        SpriteManager.visibleSegments = 90;
        SpriteManager.segmentCount = 30;
        SpriteManager.cameraX = 7;
        SpriteManager.player = new Upgrade();
        SpriteManager.player.posX = 7;
        SpriteManager.tileTypes = new byte[] {4};
        game.unitHeight = 3;
        game.trackLength = 400;
        game.trackPosition = 50;
        game.slopeData = new byte[400];
        java.util.Arrays.fill(game.slopeData, (byte) 2);
        game.curveData = new byte[400];
        game.segmentX = new short[90];
        game.segmentY = new short[90];
        // With trackPosition 50, the object at 47 lies behind the player. The objects at 52, 55
        // and 90 lie 2, 5 and 40 ahead, and 135 lies 85 ahead, past the near half of the 90-entry
        // window.
        game.objectPositions = new short[] {47, 52, 55, 90, 135};
        game.objectTypes = new byte[5];
        game.objectOffsets = new short[5];
        Method update = SpriteManager.class.getDeclaredMethod("updateTrack");
        update.setAccessible(true);
        update.invoke(game);

        // each near row moves by the slope of its span, far rows by less
        for (int i = 0; i <= 3; i++) {
            // With the player on the camera and slope 2 everywhere, the first four rows step by 2
            // from x = 7: 7, 9, 11, 13.
            assertEquals(7 + 2 * i, game.segmentX[i]);
        }
        for (int i = 1; i < 30; i++) {
            assertTrue(game.segmentX[i] >= game.segmentX[i - 1]);
        }
        for (int i = 0; i < 30; i++) {
            // Row i sits 3 * (i + 1) above the bottom, from 185 for row 0 up to 98 for row 29.
            assertEquals(188 - 3 * (i + 1), game.segmentY[i]);
        }
        // objects behind the player and past the near half of the window take no row
        short[] rows = new short[90];
        // objectAtSegment holds each object's index plus one, so 0 means no object, at the entry
        // that segmentIndex gives for its distance: object 1 at 2, object 2 at 5 and object 3 at
        // 40.
        rows[SpriteManager.segmentIndex[2]] = 2;
        rows[SpriteManager.segmentIndex[5]] = 3;
        rows[SpriteManager.segmentIndex[40]] = 4;
        assertArrayEquals(rows, game.objectAtSegment);

        // a slight bend moves a row by its own sum, and past the end of the track the window
        // wraps to its start with the same rows
        java.util.Arrays.fill(game.curveData, (byte) -1);
        update.invoke(game);
        // With curve -1 everywhere, the second row lies 4 above the first instead of 3.
        assertEquals(game.segmentY[0] - 4, game.segmentY[1]);
        short[] x = game.segmentX.clone(), y = game.segmentY.clone();
        // Slope and curve are the same along the whole track, so the rows computed at 380 must
        // equal those computed at 50.
        game.trackPosition = 380;
        update.invoke(game);
        assertArrayEquals(x, game.segmentX);
        assertArrayEquals(y, game.segmentY);
    }

    @Test
    public void aSpriteAnimationThatKeepsNoVelocityRunsItsRoundsToTheEnd() {
        Sprite sprite = new Sprite();
        sprite.frameData = new byte[][] {{0, 0, 0, 0, 1}};
        // kind 2, two rounds, then the sprite goes inactive; one step of one frame
        short[] script = {9, 0, 0, 2, 2, 2, 0, 0, 0, 1, 0, 0};
        // Ten runs are more than two rounds need, so the extra runs test that the script stays
        // stopped.
        for (int i = 0; i < 10; i++) {
            sprite.runScript(script);
        }
        // The count kept in script[2] stops at two instead of growing with the extra runs.
        assertEquals(2, script[2]);
        assertFalse(sprite.active);
    }

    @Test
    public void scriptOpsBlockInputRunTheStatusAnimationAndLoopToTheirLimit() throws Exception {
        SpriteManager game = new SpriteManager(null);
        SpriteManager.current = game;
        SpriteManager.statusBar = new Sprite();
        SpriteManager.statusBar.frameData = new byte[][] {{0, 0, 0, 0, 1}};
        SpriteManager.statusBar.animations = new short[][] {new short[11], new short[11]};
        // The static state the script ops read is set by hand: the current game, a status bar with
        // two empty animations, frameCount 0, and two scripts.
        SpriteManager.frameCount = 0;
        SpriteManager.animPayloads = new Object[2];
        SpriteManager.animScripts = new short[][] {
            {0, 0, 0, 2, 2, 1, 3, 1},
            {0, 0, 0, 1, 35, 0, 36, 1, 37, 0, 38, 1}
        };

        // ops 2 and 3, a frame apart, twice round, then the script stops
        SpriteManager.startScript(0, null);
        // busy is read after each update. The script is still active after four updates and stops
        // only on the fifth.
        boolean[] busy = new boolean[4];
        for (int i = 0; i < 4; i++) {
            game.updateScript(0);
            busy[i] = flag(game, "busy");
        }
        assertArrayEquals(new boolean[] {true, false, true, false}, busy);
        assertTrue(SpriteManager.isScriptActive(SpriteManager.animScripts[0]));
        game.updateScript(0);
        assertFalse(SpriteManager.isScriptActive(SpriteManager.animScripts[0]));

        // 35 starts the countdown, 36 waits for its end, 37 starts the race, 38 shows the message
        game.message = "Go on";
        SpriteManager.screenWidth = 176;
        SpriteManager.startScript(1, null);
        game.updateScript(1);
        assertFalse(flag(game, "racing"));
        // Op 35 sets status animation 0, and racing stays false while op 36 waits through the next
        // six updates.
        assertEquals(0, SpriteManager.statusBar.currentAnimIndex);
        for (int i = 0; i < 6; i++) {
            game.updateScript(1);
        }
        assertFalse(flag(game, "racing"));
        // An index of -1 lets op 36 pass, so the next two updates start the race and show the
        // message.
        SpriteManager.statusBar.currentAnimIndex = -1;
        game.updateScript(1);
        game.updateScript(1);
        assertTrue(flag(game, "racing"));
        assertEquals("Go on", game.messageLines[0]);
    }
}
