import java.io.DataInputStream;
import java.io.IOException;

/**
 * One car of a race, the player's or a rival's. SpriteManager drives the player's car; the rivals
 * drive themselves toward a cruising speed of their own, given by their speed attribute in the
 * level's units (a stored 4 is 400 here and a throttle of 64).
 */
public final class Upgrade extends Sprite {

    /**
     * Every car of the current race, the player's first until prepareResults orders them.
     */
    public static Upgrade[] all;

    /**
     * Rivals read from the level so far; each takes the next slot and place on the start grid.
     */
    public static int spawnCount;

    /**
     * Index into StringTable.levelScores: 0 for the player, 1 to 7 for the rivals.
     */
    public int slot;

    /**
     * Standing carried through a campaign; a finished race adds the points of the place reached.
     */
    public int points;

    /**
     * Finish time in ms, 0 while the car has not finished.
     */
    public int finishTime;
    public String title;

    /**
     * Speed; the car moves throttle >> 4 track units a frame.
     */
    public int throttle;
    public int distance;

    /**
     * Sideways offset from the road centre SpriteManager.cameraX.
     */
    public int lane;

    /**
     * Race position, 1 = leading.
     */
    public int place;
    public int cooldown;

    /**
     * Frames driven above SpriteManager.lowSpeed without a break.
     */
    public int fastFrames;

    public void loadFromStream(DataInputStream dis) throws IOException {
        super.loadFromStream(dis);
        slot = ++spawnCount;
        points = StringTable.levelScores[slot];
        title = StringTable.hintTexts[2 + spriteIndex];
    }

    /**
     * The race has ended: the car's finish time is the race time now, unless it already has one.
     */
    public final void finishRound() {
        if (finishTime == 0) {
            finishTime = Math.max(1, SpriteManager.current.raceTime);
        }
    }

    /**
     * The player hit this car without steering: it is pushed sideways away from the player, kept on
     * the road, and loses force from its throttle.
     */
    public final void knockBack(int laneDelta, int distanceDelta, int force) {
        lane += laneDelta > 0 ? -(force << 2) : (force << 2);
        int edge = SpriteManager.hitRange - getHitRight();
        if (lane > edge) {
            lane = edge;
        } else if (lane < -edge) {
            lane = -edge;
        }
        posX = SpriteManager.cameraX + lane;
        if ((throttle -= force) < 0) {
            throttle = 0;
        }
    }

    /**
     * Called on a win: a car that has not finished gets the time it would need for the rest of the
     * way at its speed, 70 ms a frame; then the cars are ordered fastest first and each gains the
     * points of its place, 8 for the first of eight cars down to 1.
     */
    public static final void prepareResults() {
        SpriteManager game = SpriteManager.current;
        for (int i = 0; i < all.length; i++) {
            Upgrade u = all[i];
            if (u.finishTime == 0) {
                int step = Math.max(1, u.throttle >> 4);
                u.finishTime = game.raceTime + Math.max(0, game.finishPos - u.distance) / step * 70;
            }
        }
        // insertion sort, fastest first; equal times keep their order
        for (int i = 1; i < all.length; i++) {
            Upgrade u = all[i];
            int j = i;
            for (; j > 0 && all[j - 1].finishTime > u.finishTime; j--) {
                all[j] = all[j - 1];
            }
            all[j] = u;
        }
        for (int i = 0; i < all.length; i++) {
            all[i].points += all.length - i;
        }
    }

    /**
     * Called once before the start, which places the rivals on the start grid ahead of the
     * player (two abreast, by spawn order, a row each 8 units), then once a frame while racing.
     */
    public static final void refreshAll(Upgrade[] rivals) {
        Upgrade player = SpriteManager.player;
        SpriteManager game = SpriteManager.current;
        if (all == null || all[0] != player) {
            all = new Upgrade[rivals.length + 1];
            all[0] = player;
            player.points = StringTable.levelScores[0];
            for (int i = 0; i < rivals.length; i++) {
                Upgrade u = rivals[i];
                all[i + 1] = u;
                int k = u.slot - 1;
                u.lane = (k & 1) == 0 ? -(SpriteManager.hitRange >> 1) : SpriteManager.hitRange >> 1;
                u.distance = game.trackPosition + ((k >> 1) + 1) * 8;
                u.posX = SpriteManager.cameraX + u.lane;
            }
        } else {
            player.update();
            for (int i = 0; i < rivals.length; i++) {
                Upgrade u = rivals[i];
                u.update();
                int cruise = u.speed * 16 / 100;
                if (u.throttle < cruise) {
                    u.throttle++;
                } else if (u.throttle > cruise) {
                    u.throttle--;
                }
                u.distance += u.throttle >> 4;
                u.posX = SpriteManager.cameraX + u.lane;
                u.cooldown--;
                if (u.finishTime == 0 && u.distance >= game.finishPos) {
                    u.finishTime = Math.max(1, game.raceTime);
                }
            }
        }
        player.lane = player.posX - SpriteManager.cameraX;
        player.distance = game.trackPosition;
        player.posY = SpriteManager.screenHeight - player.getHitBottom();
        player.cooldown--;
        player.fastFrames = player.throttle > SpriteManager.lowSpeed ? player.fastFrames + 1 : 0;

        int oldPlace = player.place;
        for (int i = 0; i < all.length; i++) {
            Upgrade u = all[i];
            u.place = 1;
            for (int j = 0; j < all.length; j++) {
                if (all[j].distance > u.distance) {
                    u.place++;
                }
            }
        }
        if (player.place != oldPlace) {
            game.hudFlags |= 4;
        }
    }

    /**
     * Draws every car in the near half of the look-ahead window, far to near, each on the row of
     * its distance ahead of the player as paint() places objects; the player's car is on row 0.
     */
    public static final void updateRivals(Upgrade[] rivals, int ofsX, int ofsY) {
        Upgrade player = SpriteManager.player;
        for (int d = (SpriteManager.windowLength >> 1) - 1; d >= 0; d--) {
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i].distance - player.distance == d) {
                    rivals[i].drawOnRow(d, ofsX, ofsY);
                }
            }
        }
        player.drawOnRow(0, ofsX, ofsY);
    }

    private final void drawOnRow(int d, int ofsX, int ofsY) {
        SpriteManager game = SpriteManager.current;
        int row = SpriteManager.segmentIndex[d];
        draw(game.segmentX[row] + game.applyDrag(lane, row) + ofsX - posX, game.segmentY[row] + ofsY - posY);
    }
}
