/*
 * Writes the resource files the game reads into the folder given as the first argument; the build
 * runs it before packaging, so the jar and the tests carry them. Each file follows its reader
 * byte for byte (StringTable.run, GMIDlet.loadFont/loadSounds/readImage/loadImageSequence,
 * Sprite.loadFrames/loadFromStream, SpriteManager.run/loadImageBank). The art is missing: every image is a blank placeholder of one plain colour.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Resources {

    static File dir;

    /** A resource file being written. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        /** An image as readImage reads it: a short length, then the PNG. */
        void image(byte[] png) throws IOException {
            writeShort(png.length);
            write(png);
        }

        void strings(String[] s) throws IOException {
            writeShort(s.length);
            for (int i = 0; i < s.length; i++) {
                writeUTF(s[i]);
            }
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void save(String name) throws IOException {
            FileOutputStream f = new FileOutputStream(new File(dir, name));
            f.write(bytes());
            f.close();
        }
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        intro();
        loader();
        font();
        sprites();
        texts();
        race();
    }

    // ---------------------------------------------------------------- images

    /** A w x h PNG of one colour: palette type, one entry, one bit a pixel. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(new byte[1 + (w + 7) / 8]);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(bytes);
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 1, 3, 0, 0, 0});
        chunk(png, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        png.writeInt(data.length);
        png.writeBytes(type);
        png.write(data);
        png.writeInt((int) crc.getValue());
    }

    /**
     * An image sequence as loadImageSequence reads it: a single plain image, or a base image and
     * each further frame as (offset, value) patches against it; the frames differ in colour only.
     */
    static void sequence(Out o, int w, int h, int[] colours) throws IOException {
        byte[] base = png(w, h, colours[0]);
        if (colours.length == 1) {
            o.image(base);
            return;
        }
        o.writeShort(-base.length);
        o.write(base);
        o.writeShort(colours.length);
        for (int f = 1; f < colours.length; f++) {
            byte[] frame = png(w, h, colours[f]);
            Out patches = new Out();
            int count = 0;
            for (int i = 0; i < base.length; i++) {
                if (frame[i] != base[i]) {
                    patches.writeShort(i);
                    patches.writeByte(frame[i]);
                    count++;
                }
            }
            o.writeByte(count);
            o.write(patches.bytes());
        }
    }

    // ---------------------------------------------------------------- start-up

    /** The intro's tile maps: plain blocks of the tile values the intro turns. */
    static void intro() throws IOException {
        tiles("lm.bin", 80, 12, 4);
        tiles("url.bin", 100, 4, 2);
        Out o = new Out();
        o.image(png(120, 60, 0xff9900));
        o.save("br");
    }

    /** A tile map: a width byte, a row-count byte, then the rows, tile value row / block. */
    static void tiles(String name, int width, int rows, int block) throws IOException {
        Out o = new Out();
        o.writeByte(width);
        o.writeByte(rows);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                o.writeByte(y / block);
            }
        }
        o.save(name);
    }

    static final int MIRRORED = 15, REGULAR = 22;

    /** /l: the key codes, the images, the counts, the stat table and the sounds. */
    static void loader() throws IOException {
        Out o = new Out();
        o.writeShort(0);
        // MicroEmulator's key codes: [0] and [11] the left soft key, [1] and [12] the right one,
        // [3] and [4] fire, [7] to [10] up, down, left, right
        o.write(new byte[] {-6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, -6, -7, 0, 0});
        o.writeByte(MIRRORED);
        o.writeByte(REGULAR);
        // the loading bar: variant v shows v twentieths of image 14
        int[][] regions = new int[21][];
        int[][] frames = new int[21][];
        int[] steps = new int[42];
        for (int v = 0; v <= 20; v++) {
            regions[v] = new int[] {0, 0, 5 * v, 8};
            frames[v] = new int[] {0, 50, 0, 50, 9, v, -50, 0};
            steps[2 * v] = 1;
            steps[2 * v + 1] = v;
        }
        sprite(o, 14, regions, frames, new int[][] {anim(4, 0, 0, steps)});
        int[][] images = {
            null,                // 0
            {176, 220, 0xe8e0c8}, // 1 menu background
            {12, 12, 0x203080},  // 2 arrows
            null,                // 3
            {66, 8, 0xffffff},   // 4 digits, 11 cells
            {140, 270, 0x808080}, // 5 road markers, three strips
            null, null,          // 6, 7 the level's own
            {176, 32, 0x202020}, // 8 banner
            {8, 32, 0x202020},   // 9 banner stripe
            {120, 8, 0x20c020},  // 10 speed bar
            {120, 8, 0x404040},  // 11 speed bar ground
            {120, 8, 0xc0c020},  // 12 fuel bar
            {120, 8, 0x404040},  // 13 fuel bar ground
            {12, 8, 0x2020ff},   // 14 boost ready
            {12, 8, 0xff2020},   // 15 low fuel
            null, null,          // 16 the level picture, 17
            {55, 8, 0xffcc00},   // 18 place digits, 11 cells
            {20, 20, 0x606060},  // 19 soft-key frame, two cells
            {6, 6, 0xff5900},    // 20 stat cells
            null                 // 21 the badge
        };
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                o.writeShort(0);
            } else {
                o.image(png(images[i][0], images[i][1], images[i][2]));
            }
        }
        o.writeByte(2);  // levels
        o.writeByte(2);  // characters
        o.writeByte(9);  // menu indicator sprite
        o.writeByte(10); // status sprite
        o.writeByte(11); // hint sprite
        o.writeShort(4);
        o.write(new byte[] {70, 40, 50, 80});
        // sounds: 0 and 1 share a silent WAV that loops, 2 to 14 are tones
        o.writeShort(14);
        byte[] wav = wav();
        o.writeByte(4);
        o.writeShort(wav.length + 1);
        o.write(wav);
        o.writeByte(1); // audio/x-wav
        o.writeByte(0);
        o.writeShort(2);
        o.writeByte(0);
        o.writeByte(1);
        o.writeShort(0);
        for (int s = 2; s < 15; s++) {
            o.writeByte(5);
            o.writeByte(60 + s);
            o.writeShort(100);
            o.writeByte(50);
            o.writeShort(1);
            o.writeByte(s);
            o.writeShort(0);
        }
        o.save("l");
    }

    /** A quarter second of silence, 8 kHz, 8 bits, mono. */
    static byte[] wav() throws IOException {
        Out o = new Out();
        int n = 2000;
        o.writeBytes("RIFF");
        o.writeInt(Integer.reverseBytes(36 + n));
        o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 8));
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            o.writeByte(0x80);
        }
        return o.bytes();
    }

    /** Three fixed-width fonts: 0 menu, 1 focused and title, 2 small. */
    static void font() throws IOException {
        String extra = "0123456789.,:;!?-+'/()%";
        int[][] fonts = {{6, 10, 0x202060}, {7, 11, 0xff5900}, {5, 8, 0x000000}};
        Out o = new Out();
        o.writeUTF("");
        o.writeUTF("");
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(fonts.length);
        for (int i = 0; i < fonts.length; i++) {
            // capitals, lower case, then the extra characters, one cell each
            o.image(png(fonts[i][0] * (52 + extra.length()), fonts[i][1], fonts[i][2]));
            o.writeUTF(extra);
            o.writeShort(0);
        }
        o.save("font");
    }

    // ---------------------------------------------------------------- sprites

    /** An animation: kind, rounds (0 forever), end flags, then its step shorts. */
    static int[] anim(int kind, int rounds, int flags, int[] steps) {
        int[] a = new int[3 + steps.length];
        a[0] = kind;
        a[1] = rounds;
        a[2] = flags;
        System.arraycopy(steps, 0, a, 3, steps.length);
        return a;
    }

    /**
     * A sprite as loadFrames reads it: its image resource, regions (x, y, w, h), frames (mirror
     * type, left, top, right, bottom, then region, x, y per part) and animations.
     */
    static void sprite(Out o, int resource, int[][] regions, int[][] frames, int[][] anims) throws IOException {
        o.writeByte(resource);
        o.writeByte(regions.length);
        for (int i = 0; i < regions.length; i++) {
            for (int j = 0; j < 4; j++) {
                o.writeByte(regions[i][j]);
            }
        }
        o.writeByte(frames.length);
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 5; j++) {
                o.writeByte(frames[i][j]);
            }
            o.writeByte((frames[i].length - 5) / 3);
            for (int j = 5; j < frames[i].length; j++) {
                o.writeByte(frames[i][j]);
            }
        }
        o.writeShort(anims.length);
        for (int i = 0; i < anims.length; i++) {
            o.writeByte(anims[i][0]);
            o.writeByte(anims[i][1]);
            o.writeByte(anims[i][2]);
            o.writeShort(anims[i].length - 3);
            for (int j = 3; j < anims[i].length; j++) {
                o.writeShort(anims[i][j]);
            }
        }
    }

    /** A block w x h with its origin at the middle of its bottom edge, in one frame. */
    static int[][] block(int w, int h) {
        return new int[][] {{0, w / 2, h, w - w / 2, 1, 0, -(w / 2), -h}};
    }

    static final int[] RIVAL_COLOURS = {0x20a020, 0xa020a0, 0x20a0a0, 0xa0a020, 0x606060, 0xffffff, 0x000000};

    /**
     * /spr and the image sequences /s<resource>. Sprites 0 and 1 are the player's cars (two
     * colours each), 2 to 8 the rivals' cars, 9 the menu indicator, 10 the status sprite (0 the
     * start countdown, 1 the finish) and 11 the hint sprite (animations 0 to 8; variant 1 shows
     * collected items).
     */
    static void sprites() throws IOException {
        Out o = new Out();
        o.writeShort(12);
        int[] still = anim(4, 0, 0, new int[] {2, 0});
        int[][] driving = {still, still, still, still, still, still, still, still, still};
        int[][] car = {{0, 0, 20, 14}};
        sprite(o, 0, car, block(20, 14), driving);
        sprite(o, 2, car, block(20, 14), driving);
        for (int k = 0; k < RIVAL_COLOURS.length; k++) {
            sprite(o, 4 + k, car, block(20, 14), driving);
        }
        sprite(o, 11, new int[][] {{0, 0, 6, 6}}, new int[][] {{0, 8, 0, 0, 7, 0, 0, 0}},
            new int[][] {anim(4, 0, 0, new int[] {3, 0})});
        int[][] countdown = {{0, 0, 30, 16}, {0, 0, 20, 16}, {0, 0, 10, 16}, {0, 0, 40, 16}};
        int[][] counts = new int[4][];
        for (int i = 0; i < 4; i++) {
            int w = countdown[i][2];
            counts[i] = new int[] {0, w / 2, 16, w / 2, 1, i, -(w / 2), -16};
        }
        sprite(o, 12, countdown, counts, new int[][] {
            anim(4, 1, 8, new int[] {14, 0, 14, 1, 14, 2, 10, 3}),
            anim(4, 1, 8, new int[] {30, 3})});
        int[] hint = anim(4, 1, 8, new int[] {20, 0});
        sprite(o, 13, new int[][] {{0, 0, 16, 16}, {0, 0, 8, 8}},
            new int[][] {{0, 8, 8, 8, 9, 0, -8, -8}, {0, 4, 4, 4, 5, 1, -4, -4}},
            new int[][] {hint, hint, anim(4, 1, 8, new int[] {20, 0, 2, 1}), hint, hint, hint, hint, hint, hint});
        o.save("spr");

        o = new Out();
        sequence(o, 20, 14, new int[] {0xd02020, 0x801010});
        o.save("s0");
        o = new Out();
        sequence(o, 20, 14, new int[] {0x2040d0, 0x102070});
        o.save("s2");
        for (int k = 0; k < RIVAL_COLOURS.length; k++) {
            o = new Out();
            sequence(o, 20, 14, new int[] {RIVAL_COLOURS[k]});
            o.save("s" + (4 + k));
        }
        int[][] single = {{11, 6, 6, 0xff5900}, {12, 40, 16, 0xffff00}, {13, 16, 16, 0x00c0ff}, {14, 100, 8, 0xff5900}};
        for (int i = 0; i < single.length; i++) {
            o = new Out();
            sequence(o, single[i][1], single[i][2], new int[] {single[i][3]});
            o.save("s" + single[i][0]);
        }
        // the level pictures, also the race's background strip
        int[] pictures = {0x70a0ff, 0xffa070};
        for (int i = 0; i < pictures.length; i++) {
            o = new Out();
            o.image(png(80, 40, pictures[i]));
            o.save("bgs" + i);
        }
    }

    // ---------------------------------------------------------------- race

    /**
     * Objects of a level: position, object bank entry, sideways offset. The bank's entries have
     * the behaviours 0 and 1 coins, 2 fuel, 3 gas can, 4 slowing obstacle, 5 collectible, 8
     * stopping obstacle, 9 slowing obstacle and 10 the finish line.
     */
    static final int[][][] OBJECTS = {
        {{120, 0, 30}, {200, 1, 30}, {260, 0, -30}, {300, 5, 30}, {380, 2, 30}, {440, 3, 30}, {470, 5, -30},
            {520, 2, -30}, {600, 4, 30}, {700, 7, 30}, {800, 6, 30}, {900, 3, -30}, {1100, 0, 30}, {1300, 4, -30},
            {1500, 1, -30}, {1700, 2, 30}, {1900, 6, -30}, {2100, 0, -30}, {2400, 5, 30}, {2800, 8, 0}},
        {{150, 1, -30}, {300, 0, 30}, {450, 4, 30}, {600, 2, -30}, {800, 5, -30}, {1000, 7, -30}, {1200, 3, 30},
            {1400, 0, -30}, {1600, 6, 30}, {1800, 1, 30}, {2000, 4, -30}, {2200, 2, 30}, {2500, 5, 30},
            {2700, 0, 30}, {3000, 8, 0}}
    };

    /** Per bank entry: behaviour, colour, and the width and height of its nearest frame. */
    static final int[][] BANK = {
        {0, 0xffd700, 12, 12}, {1, 0xffa500, 16, 16}, {2, 0xff0000, 14, 18}, {3, 0xcc0000, 10, 14},
        {4, 0x8b4513, 24, 12}, {5, 0x00ffff, 12, 12}, {8, 0x000000, 24, 20}, {9, 0x654321, 24, 10},
        {10, 0xffffff, 120, 12}
    };

    /** Rivals' speeds, in the level's units (a stored 4 is a throttle of 64). */
    static final int[][] RIVAL_SPEEDS = {{3, 3, 4, 3, 4, 3, 4}, {4, 3, 4, 4, 3, 4, 4}};

    /** Fuel at the start of each level, 100000 being a full tank. */
    static final int[] FUEL = {100000, 60000};

    /** The levels /l0 and /l1, their pictures, the object bank /ob and the scripts /s. */
    static void race() throws IOException {
        int[][] colours = {{0x80c0ff, 0x40a040, 0x909090}, {0xffc080, 0xd0c080, 0x707070}};
        for (int level = 0; level < 2; level++) {
            Out o = new Out();
            for (int c = 0; c < 3; c++) {
                o.writeInt(colours[level][c]);
            }
            o.writeByte(0);
            o.writeByte(3);  // unit height: 90 / 3 = 30 rows
            o.writeByte(16); // drag
            int length = OBJECTS[level][OBJECTS[level].length - 1][0] + 400;
            o.writeShort(length);
            // straight for the first 1000 units, then the road swings both ways and back
            for (int i = 0; i < length; i++) {
                int swing = (i / 80) % 4;
                o.writeByte(i < 1000 || i % 4 != 0 ? 0 : swing == 0 ? 1 : swing == 2 ? -1 : 0);
            }
            // hills: 30 units up, then 30 down, every 200 units
            o.writeShort(length);
            for (int i = 0; i < length; i++) {
                int hill = (i + 100 * level) % 200;
                o.writeByte(hill < 30 ? 1 : hill >= 100 && hill < 130 ? -1 : 0);
            }
            o.writeShort(0);
            o.writeShort(OBJECTS[level].length);
            for (int i = 0; i < OBJECTS[level].length; i++) {
                o.writeShort(OBJECTS[level][i][0]);
                o.writeByte(OBJECTS[level][i][1]);
                o.writeShort(OBJECTS[level][i][2]);
            }
            o.writeByte(8); // edge margin
            o.writeShort(3);
            o.writeByte(0);
            o.writeByte(4); // low speed 64
            o.writeByte(1);
            o.writeInt(FUEL[level]);
            o.writeByte(2);
            o.writeByte(5); // high speed 80
            o.writeShort(7);
            for (int k = 0; k < 7; k++) {
                o.writeByte(2 + k);
                o.writeShort(1);
                o.writeByte(9);
                o.writeByte(RIVAL_SPEEDS[level][k]);
            }
            o.save("l" + level);

            o = new Out();
            o.image(png(16, 40, level == 0 ? 0x5080e0 : 0xe08050));
            o.save("bg" + level);
        }
        // the road under the horizon, one frame a level, three strips of 10
        Out o = new Out();
        sequence(o, 16, 30, new int[] {0x606060, 0x505050});
        o.save("bg");
        o = new Out();
        o.image(png(32, 16, 0xffd700));
        o.save("wi");
        // the object bank: three frames by distance, the nearest first
        o = new Out();
        o.writeShort(BANK.length);
        for (int i = 0; i < BANK.length; i++) {
            o.writeShort(3);
            for (int f = 0; f < 3; f++) {
                o.image(png(Math.max(1, BANK[i][2] >> f), Math.max(1, BANK[i][3] >> f), BANK[i][1]));
            }
            o.writeByte(BANK[i][0]);
        }
        o.save("ob");
        // the scripts: 0 the start, 1 the win, 2 the loss; a loop limit, then (op, frames) pairs
        int[][] scripts = {
            {1, 2, 0, 35, 0, 36, 5, 37, 0},
            {1, 2, 0, 35, 0, 36, 5, 38, 1},
            {1, 2, 0, 35, 0, 36, 5, 38, 1}
        };
        o = new Out();
        o.writeShort(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            o.writeShort(scripts[i].length * 2);
            for (int j = 0; j < scripts[i].length; j++) {
                o.writeShort(scripts[i][j]);
            }
        }
        o.save("s");
    }

    // ---------------------------------------------------------------- texts

    static final String[][] LANGUAGES = {
        {"en",
            "OK", "Exit", "Menu", "Options", "Play", "Restart", "Start", "Help", "About", "You",
            "Campaign", "Language", "English", "Main menu", "Back", "Select", "Change", "Continue", "Sound", "Pause",
            "Empty", "On", "Off", "Yes", "No", "Version", "Load game", "Save game", "High scores", "Reset scores",
            "Reset all high scores?", "Loading", "Score", "No high scores yet.", "Race", "Choose a race", "", "Win the race before it to unlock this one.", "Single race"},
        {"de",
            "OK", "Beenden", "Menue", "Optionen", "Spielen", "Neustart", "Start", "Hilfe", "Info", "Du",
            "Kampagne", "Sprache", "Deutsch", "Hauptmenue", "Zurueck", "Waehlen", "Aendern", "Weiter", "Ton", "Pause",
            "Leer", "An", "Aus", "Ja", "Nein", "Version", "Spiel laden", "Spiel speichern", "Bestenliste", "Liste loeschen",
            "Alle Bestwerte loeschen?", "Laden", "Punkte", "Noch keine Bestwerte.", "Rennen", "Rennen waehlen", "", "Gewinne zuerst das Rennen davor.", "Einzelrennen"}
    };

    static final String[][] LEVEL_TEXTS = {
        {"Races", "Country road", "A first race through the hills.", "Coast highway"},
        {"Rennen", "Landstrasse", "Ein erstes Rennen durch die Huegel.", "Kuestenstrasse"}
    };

    static final String[][] HINT_TEXTS = {
        {"Grip", "Speed", "Red Arrow", "Blue Comet", "Green Hornet", "Purple Haze", "Teal Shark", "Yellow Jack", "Grey Ghost", "White Knight", "Black Widow"},
        {"Haftung", "Tempo", "Roter Pfeil", "Blauer Komet", "Gruene Hornisse", "Lila Dunst", "Tuerkis Hai", "Gelber Hans", "Grauer Geist", "Weisser Ritter", "Schwarze Witwe"}
    };

    static final String[][] LABELS = {
        {"A tune-up cost 500 credits.", "Out of fuel! The race is lost.", "Sponsor cash: 22000!", "Out of fuel! A refill cost 600 credits.", "Race",
            "Score", "Results", "Place", "Trade 1000 credits for 20000 points?", "A new race is unlocked!",
            "Final place", "Traded points", "Near misses", "Place bonus", "Prize money", "Sponsor cash", "Collectibles", "All coins bonus",
            "You finish first!", "You finish in the pack.", "You finish at the back.",
            "You win the campaign!", "The campaign ends in the pack.", "The campaign ends at the back.", "Credits"},
        {"Ein Tuning kostete 500 Credits.", "Kein Benzin mehr! Rennen verloren.", "Sponsorgeld: 22000!", "Kein Benzin mehr! Tanken kostete 600 Credits.", "Rennen",
            "Punkte", "Ergebnis", "Platz", "1000 Credits gegen 20000 Punkte tauschen?", "Ein neues Rennen ist frei!",
            "Endplatz", "Getauschte Punkte", "Knappe Manoever", "Platzbonus", "Preisgeld", "Sponsorgeld", "Sammelstuecke", "Muenzbonus",
            "Du kommst als Erster an!", "Du kommst im Feld an.", "Du kommst als Letzter an.",
            "Du gewinnst die Kampagne!", "Die Kampagne endet im Feld.", "Die Kampagne endet hinten.", "Credits"}
    };

    static final String[][] HELP = {
        {"Race seven rivals to the finish line.", "Left and right steer, 1 and 3 steer hard, up boosts and down brakes.",
            "Coins bring credits; fuel and gas cans refuel for credits. Obstacles slow you down or stop you.",
            "The left soft key pauses the race."},
        {"Fahre gegen sieben Gegner ins Ziel.", "Links und rechts lenken, 1 und 3 lenken scharf, hoch gibt Gas, runter bremst.",
            "Muenzen bringen Credits; Benzin und Kanister tanken fuer Credits. Hindernisse bremsen oder stoppen dich.",
            "Die linke Softtaste haelt das Rennen an."}
    };

    static final String[][] ABOUT = {
        {"Road Race", "A road race for MIDP 2.0 phones."},
        {"Road Race", "Ein Strassenrennen fuer MIDP-2.0-Handys."}
    };

    /** /lang and /text__<code>.txt: texts, level texts, hint texts, labels, help and about. */
    static void texts() throws IOException {
        Out o = new Out();
        String[] codes = new String[LANGUAGES.length];
        for (int l = 0; l < LANGUAGES.length; l++) {
            codes[l] = LANGUAGES[l][0];
            Out t = new Out();
            String[] texts = new String[LANGUAGES[l].length - 1];
            System.arraycopy(LANGUAGES[l], 1, texts, 0, texts.length);
            t.strings(texts);
            t.strings(LEVEL_TEXTS[l]);
            t.strings(HINT_TEXTS[l]);
            t.strings(LABELS[l]);
            t.strings(HELP[l]);
            t.strings(ABOUT[l]);
            t.save("text__" + codes[l] + ".txt");
        }
        o.strings(codes);
        o.save("lang");
    }
}
