/*
 * Drives Upgrade's static race logic against one SpriteManager set as current, with a fixed finish
 * position, race time, road half-width and low-speed threshold. Upgrade.all is cleared before each
 * test, so refreshAll or prepareResults builds it from the cars given. The tests cover result
 * order and points, timing of unfinished rivals, knock-back, places with the place-change HUD bit,
 * cooldown and fast-frame counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class UpgradeTest {

    private SpriteManager game;

    @Before
    public void setUp() {
        game = new SpriteManager(null);
        SpriteManager.current = game;
        game.finishPos = 1000;
        game.raceTime = 60000;
        SpriteManager.hitRange = 70;
        SpriteManager.cameraX = 0;
        SpriteManager.screenHeight = 200;
        SpriteManager.lowSpeed = 64;
        Upgrade.all = null;
    }

    /** A car 24 wide with its origin at the bottom centre; speed 4 cruises at throttle 64. */
    private static Upgrade car(int slot) {
        Upgrade u = new Upgrade();
        u.frameData = new byte[][] {{0, 12, 20, 12, 1}};
        u.slot = slot;
        u.speed = 400;
        return u;
    }

    @Test
    public void prepareResultsOrdersFastestFirstAndAddsPlacePoints() {
        Upgrade player = car(0), slow = car(1), fast = car(2);
        player.finishTime = 60000;
        slow.finishTime = 70000;
        fast.finishTime = 55000;
        player.points = 10;
        Upgrade.all = new Upgrade[] {player, slow, fast};
        Upgrade.prepareResults();
        assertSame(fast, Upgrade.all[0]);
        assertSame(player, Upgrade.all[1]);
        assertSame(slow, Upgrade.all[2]);
        // Places 1 to 3 earn 3, 2 and 1 points on top of what a car has, so the player goes from
        // 10 to 12.
        assertEquals(3, fast.points);
        assertEquals(12, player.points);
        assertEquals(1, slow.points);
    }

    @Test
    public void unfinishedRivalIsTimedByTheRestOfTheWayAtItsSpeed() {
        Upgrade player = car(0), rival = car(1);
        player.finishTime = 60000;
        rival.distance = 800;
        rival.throttle = 64;
        Upgrade.all = new Upgrade[] {player, rival};
        Upgrade.prepareResults();
        // 200 units at 4 a frame are 50 frames of 70 ms
        assertEquals(60000 + 3500, rival.finishTime);
        // 63500 is later than the player's 60000, so the rival sorts second.
        assertSame(rival, Upgrade.all[1]);
    }

    @Test
    public void knockBackPushesAwayFromThePlayerKeepsToTheRoadAndSlows() {
        Upgrade rival = car(1);
        rival.lane = 50;
        rival.throttle = 64;
        rival.knockBack(-40, 0, 7);
        // The push is clamped at 58, which is hitRange 70 less 12, half the car's 24-pixel width,
        // so the car stays on the road.
        assertEquals(70 - 12, rival.lane);
        assertEquals(70 - 12, rival.posX);
        // Throttle drops by the third argument: 64 - 7 = 57, and later 57 - 8 = 49.
        assertEquals(57, rival.throttle);

        rival.lane = -10;
        rival.knockBack(30, 2, 8);
        assertEquals(-42, rival.lane);
        assertEquals(49, rival.throttle);
    }

    @Test
    public void placeFollowsDistanceAndFlagsTheBannerWhenItChanges() {
        Upgrade player = car(0), first = car(1), second = car(2);
        SpriteManager.player = player;
        Upgrade[] rivals = {first, second};
        Upgrade.refreshAll(rivals);
        // the start grid: a row ahead of the player, one on each side of the centre
        assertEquals(8, first.distance);
        assertEquals(8, second.distance);
        assertEquals(-35, first.lane);
        assertEquals(35, second.lane);
        // Both rivals start 8 ahead of the player's 0, so the player is third.
        assertEquals(3, player.place);
        assertEquals(3, Upgrade.all.length);

        game.hudFlags = 0;
        // At 9 the player passes both rivals at 8, so the place changes and bit 4 is set.
        game.trackPosition = 9;
        Upgrade.refreshAll(rivals);
        assertEquals(1, player.place);
        assertEquals(2, first.place);
        assertEquals(4, game.hudFlags & 4);

        game.hudFlags = 0;
        Upgrade.refreshAll(rivals);
        // An unchanged place leaves bit 4 clear.
        assertEquals(0, game.hudFlags & 4);
    }

    @Test
    public void cooldownRunsDownAndFastFramesCountFramesAboveLowSpeed() {
        Upgrade player = car(0), rival = car(1);
        SpriteManager.player = player;
        Upgrade[] rivals = {rival};
        Upgrade.refreshAll(rivals);
        rival.cooldown = 25;
        player.throttle = 80;
        for (int i = 0; i < 25; i++) {
            Upgrade.refreshAll(rivals);
        }
        // Each refresh takes one off the cooldown: 25 calls bring 25 to 0, and one more call takes
        // it below zero.
        assertEquals(0, rival.cooldown);
        Upgrade.refreshAll(rivals);
        assertTrue(rival.cooldown < 0);
        // All 26 refreshes ran at throttle 80, above lowSpeed 64; throttle equal to 64 does not
        // count and resets the counter.
        assertEquals(26, player.fastFrames);

        player.throttle = 64;
        Upgrade.refreshAll(rivals);
        assertEquals(0, player.fastFrames);
    }
}
