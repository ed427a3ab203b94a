/*
 * Drives a race on the first level through the emulated MIDlet and checks the results in
 * SpriteManager's static fields. Each test starts with Phone.startRace, then sends key events to
 * StringTable.current and polls for their effects. awaitThrottle and lowestThrottleTo wrap
 * Phone.await, so the race thread advances while the test thread samples throttle and track
 * position. lane gives the player's signed sideways offset from the camera, so the steering checks
 * compare offsets rather than screen columns. The sleeps give the race frames to apply a key
 * before its effect is asserted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Driving a race on the first level: the controls, the road's edge, and what lies on the road. */
public class DrivingIT {

    /**
     * Polls about every 20 ms until the throttle equals the value exactly, and fails after ten
     * seconds. The value must be the throttle at one of the polls, not just somewhere between two
     * of them.
     */
    private static void awaitThrottle(final int throttle) throws Exception {
        Phone.await("throttle " + throttle, new Callable<Boolean>() {
            public Boolean call() {
                return SpriteManager.player.throttle == throttle;
            }
        }, 10);
    }

    /** Drives to the position and answers the lowest throttle on the way. */
    private static int lowestThrottleTo(final int position) throws Exception {
        // A one-element array lets the anonymous Callable update the minimum, because it can only
        // capture final locals. It starts at the current throttle so that a dip already under way
        // counts.
        final int[] lowest = {SpriteManager.player.throttle};
        Phone.await("position " + position, new Callable<Boolean>() {
            public Boolean call() {
                // The throttle is sampled once per poll, so a dip shorter than the 20 ms poll
                // interval can be missed.
                lowest[0] = Math.min(lowest[0], SpriteManager.player.throttle);
                return SpriteManager.current.trackPosition >= position;
            }
        }, 30);
        return lowest[0];
    }

    private static int lane() {
        // Negative means left of the camera and positive means right; for example, posX 20 with
        // cameraX 50 gives -30.
        return SpriteManager.player.posX - SpriteManager.cameraX;
    }

    @Test
    public void boostBrakeAndSteering() throws Exception {
        Phone.startRace();
        // The car reaches cruising speed first so that the boost shows as a change to highSpeed.
        awaitThrottle(SpriteManager.lowSpeed);
        Phone.press(Phone.UP);
        awaitThrottle(SpriteManager.highSpeed);
        assertEquals(3, SpriteManager.player.currentAnimIndex);
        // Keys go straight to the canvas rather than through Phone.press, so the brake stays down
        // until keyReleased and the throttle can fall to zero.
        StringTable.current.keyPressed(Phone.DOWN);
        awaitThrottle(0);
        StringTable.current.keyReleased(Phone.DOWN);
        awaitThrottle(SpriteManager.lowSpeed);

        StringTable.current.keyPressed(Phone.LEFT);
        Thread.sleep(250);
        assertEquals(1, SpriteManager.player.currentAnimIndex);
        StringTable.current.keyReleased(Phone.LEFT);
        // The wait after release lets the sideways movement settle before the lane is read.
        Thread.sleep(800);
        int left = lane();
        assertTrue("lane " + left, left < -30);
        // 3 steers hard right: half as fast again
        StringTable.current.keyPressed('3');
        Thread.sleep(250);
        assertEquals(2, SpriteManager.player.currentAnimIndex);
        StringTable.current.keyReleased('3');
        Thread.sleep(800);
        // The hard right turn must end more than 40 right of where the left turn ended; for
        // example, a left of -35 needs a lane above 5.
        assertTrue("lane " + lane(), lane() > left + 40);
    }

    @Test
    public void offTheRoadTheCarSlowsToAStopAndIsPutBackOnTheRoad() throws Exception {
        Phone.startRace();
        awaitThrottle(20);
        // Holding right for 700 ms must carry the car past hitRange before the wait for it to be
        // put back begins.
        Phone.hold(Phone.RIGHT, 700);
        assertTrue("lane " + lane(), lane() > SpriteManager.hitRange);
        final int[] lowest = {SpriteManager.player.throttle};
        Phone.await("a stop", new Callable<Boolean>() {
            public Boolean call() {
                lowest[0] = Math.min(lowest[0], SpriteManager.player.throttle);
                // The car counts as back on the road when its offset from the camera is zero. The
                // lowest throttle seen until then must show it nearly stopped first.
                return lane() == 0;
            }
        }, 15);
        assertTrue("throttle " + lowest[0], lowest[0] < 3);
    }

    @Test
    public void coinsFuelCollectiblesObstaclesAndRivalsOnTheRightSide() throws Exception {
        final SpriteManager game = Phone.startRace();
        awaitThrottle(16);
        // A single tap, unlike the hold in the off-road test, only needs to move the car past half
        // of hitRange, into the right-hand lane where the items lie.
        Phone.press(Phone.RIGHT);
        Thread.sleep(700);
        assertTrue("lane " + lane(), lane() > SpriteManager.hitRange / 2);
        int credits = SpriteManager.credits;

        // Each driveTo waits for the position plus 150 ms, so a pickup near that position has been
        // applied before credits are compared.
        Phone.driveTo(125);
        // credits += 500 updates the expected total and checks it in one step, so each later check
        // builds on the earlier ones.
        assertEquals(credits += 500, SpriteManager.credits);
        Phone.driveTo(205);
        assertEquals(credits += 1500, SpriteManager.credits);
        // the coin on the left side is not taken
        Phone.driveTo(305);
        assertEquals(credits, SpriteManager.credits);
        assertEquals(1, game.collected);
        // Fuel is set low before each refuel point so the refill shows. The two refuels cost 200
        // and 300 credits and are checked within 2000 of their expected levels.
        SpriteManager.fuel = 30000;
        Phone.driveTo(385);
        assertEquals(100000, SpriteManager.fuel, 2000);
        assertEquals(credits -= 200, SpriteManager.credits);
        SpriteManager.fuel = 30000;
        Phone.driveTo(445);
        assertEquals(80000, SpriteManager.fuel, 2000);
        assertEquals(credits -= 300, SpriteManager.credits);
        Phone.driveTo(530);
        assertEquals(credits, SpriteManager.credits);
        assertEquals(1, game.collected);

        // two obstacles that slow the car, and one that stops it
        awaitThrottle(SpriteManager.lowSpeed);
        // lowestThrottleTo returns the deepest dip before the position, so each slowing obstacle
        // must cut exactly 16 from lowSpeed. The car is let back to lowSpeed in between so that
        // both dips start from the same throttle.
        assertEquals(SpriteManager.lowSpeed - 16, lowestThrottleTo(605));
        awaitThrottle(SpriteManager.lowSpeed);
        assertEquals(SpriteManager.lowSpeed - 16, lowestThrottleTo(705));
        // The third obstacle must bring the throttle all the way to zero before position 801.
        assertEquals(0, lowestThrottleTo(801));

        // rivals in the right lane were bumped aside, and passed closely
        boolean bumped = false;
        for (int i = 0; i < SpriteManager.rivals.length; i++) {
            // A rival still exactly half of hitRange from the centre, on either side, has not
            // moved; any other lane counts as bumped.
            bumped |= Math.abs(SpriteManager.rivals[i].lane) != SpriteManager.hitRange >> 1;
        }
        assertTrue(bumped);
        assertTrue(SpriteManager.nearMissScore > 0);
    }
}
