/*
 * Runs one Wettkampf race and checks the three countdown beeps, the four opponents starting ahead,
 * and 2, 8, 4 and 6 as throttle, brake and both steering directions. Then it writes position,
 * throttle and lateral velocity by reflection to put the bike into a curve, which pushes it
 * sideways, and then off the road. There the frame counter runs at least half as fast again, and
 * the bike slows. The race ends at the finish, where a key moves the game on from state 40.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class RaceTest extends Phone
{
    private RacerGameCanvas game;

    private int value(String name)
    {
        return getInt(game, name);
    }

    private int frames()
    {
        // Frames since the race started; the counter ticks about once every 115 ms.
        return value("frameCounter") - value("raceStartFrame");
    }

    @Test
    public void countdownDrivingAndTheFinish() throws Exception
    {
        start();
        game = toReadyScreen(0, 0);
        startRace(game);
        assertEquals("three beeps", 3, value("beepCount"));
        Vector opponents = (Vector) get(game, "opponents");
        assertEquals(4, opponents.size());
        // playerRank reads 0 until the first rank has been worked out.
        waitFor("the rank", () -> value("playerRank") != 0, 500);
        assertEquals("the opponents start ahead", 5, value("playerRank"));

        hold('2');
        Thread.sleep(2000);
        int speed = value("throttle");
        assertTrue("2 accelerates", speed > 600);
        // Two seconds at about 115 ms a frame is about 17 frames, inside the bounds of 12 to 20.
        assertTrue("the timer runs a tick a frame, about 115 ms", frames() >= 12 && frames() <= 20);
        for (Object car : opponents)
            assertTrue("the opponents drive", ((Car) car).progress > 20 << 8 && ((Car) car).speed > 0);
        release('2');
        hold('8');
        Thread.sleep(500);
        assertTrue("8 brakes", value("throttle") < speed);
        release('8');
        hold('4');
        Thread.sleep(500);
        // 4 gives a positive lateral velocity and 6 a negative one.
        assertTrue("4 steers", value("lateralVelocity") > 0);
        release('4');
        hold('6');
        Thread.sleep(1000);
        assertTrue("6 steers", value("lateralVelocity") < 0);

        // into the first curve, upright in the middle of the road: the curve pushes the bike sideways
        release('6');
        // Position 1000 << 8 is 1000 units along, inside a curve, with the lateral velocity zeroed
        // so any push comes from the curve.
        hold('2');
        set(game, "lateralVelocity", Integer.valueOf(0));
        set(game, "position", Integer.valueOf(1000 << 8));
        set(game, "throttle", Integer.valueOf(4000));
        Thread.sleep(500);
        assertTrue(value("trackCurve") > 0);
        assertTrue("the curve pushes", value("lateralVelocity") > 500);

        // off the road: the bike slows down and each frame costs a second one
        set(game, "lateralVelocity", Integer.valueOf(5000));
        // A lateral velocity of 5000 carries the bike off the road; the wait lets it get there
        // before measuring.
        Thread.sleep(300);
        int before = frames();
        int speedBefore = value("throttle");
        long start = System.currentTimeMillis();
        Thread.sleep(2000);
        // The frames real time allows at 115 ms each. Off the road the counter must gain at least
        // one and a half times that: 17 real frames need 25 ticks.
        int realFrames = (int) ((System.currentTimeMillis() - start) / 115);
        assertTrue("leaving the road costs time", frames() - before >= realFrames * 3 / 2);
        assertTrue("leaving the road brakes", value("throttle") < speedBefore - 1000);

        finish(game);
        assertTrue(value("finishFrame") > value("raceStartFrame"));
        press('5');
        // After the finish, 5 moves the game out of state 40.
        assertTrue("a key goes on", value("state") != 40);
    }
}
