/*
 * Checks game rules directly on the classes of a MIDlet that the @BeforeClass step starts once.
 * The rules cover the shapes of all six tracks, how the Top 10 tables rank times, how times are
 * formatted, the sine and cosine tables, opponent braking and collisions, and the one-record store
 * helper. The game object is taken from the start canvas, and its private methods are called
 * through reflection.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, checked on the classes of a MIDlet running in the emulator. */
public class RulesTest extends Phone
{
    private static RacerGameCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
        waitFor("the sound choice", () -> getInt(Start.canvas, "state") == 321, 10000);
        game = (RacerGameCanvas) get(Start.canvas, "game");
    }

    private static Object call(String name, Class[] types, Object... args) throws Exception
    {
        // getDeclaredMethod needs the exact parameter types, primitives included; invoke unboxes
        // the boxed arguments.
        Method method = RacerGameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(game, args);
    }

    private static String formatTime(int a, int b) throws Exception
    {
        return (String) call("formatTime", new Class[] { int.class, int.class }, a, b);
    }

    private static int insertScore(int time, int table) throws Exception
    {
        // Inserts the name New with time into table and returns the index it lands at, or -1 when
        // it does not enter the ten.
        return (Integer) call("insertScore", new Class[] { String.class, int.class, int.class }, "New", time, table);
    }

    @Test
    public void tracksLoadWithCurvesBothWaysAndAHill()
    {
        for (int i = 0; i < 6; i++)
        {
            Track track = new Track(i);
            assertTrue("track " + i + " lasts a minute and a half to three minutes", track.length > 14000 && track.length < 30000);
            int left = 0, right = 0, hill = 0;
            // Samples every tenth unit; left and right start at 0, so they can only grow outward
            // from zero.
            for (int unit = 0; unit < track.length; unit += 10)
            {
                left = Math.min(left, track.curve(unit));
                right = Math.max(right, track.curve(unit));
                hill = Math.max(hill, Math.abs(track.slope(unit)));
            }
            assertTrue(left < -30 && right > 30 && hill > 100);
            // No curve is sharper than 54 either way.
            assertTrue("the bike holds every curve at full speed", left >= -54 && right <= 54);
            assertEquals("past the end the road is flat", 0, track.curve(track.length + 50));
            // scanStart is a static field of Track; it is set to 0 before scanning each track from
            // unit 0.
            Track.scanStart = 0;
            Vector objects = track.objectsInRange(0, track.length);
            // Objects must come in non-decreasing position order; equal positions pass.
            for (int k = 1; k < objects.size(); k++)
                assertTrue(((TrackObject) objects.elementAt(k - 1)).position <= ((TrackObject) objects.elementAt(k)).position);
        }
        // Finnland: 500 straight units, then a curve rises over 40 units to 15, holds that for 300,
        // steps up to 40, holds, and falls over 60.
        Track finnland = new Track(0);
        assertEquals(0, finnland.curve(500));
        // 520 is 20 units into the 40-unit rise to 15, and 15 × 20 / 40 = 7.5 truncates to 7.
        assertEquals(7, finnland.curve(520));
        assertEquals(15, finnland.curve(700));
        assertEquals(40, finnland.curve(1000));
        assertEquals(19, finnland.curve(1329));
    }

    @Test
    public void scoresRankByTimeAndTracksDriven() throws Exception
    {
        int[][] times = (int[][]) get(game, "scoreTimes");
        // Resets the tables to their defaults; the call at the end restores them for the other
        // tests.
        call("initScores", new Class[0]);
        int third = times[1][2];
        // One tick faster than the entry at index 2 takes index 2 and pushes that entry down to
        // index 3.
        assertEquals(2, insertScore(third - 1, 1));
        assertEquals(third, times[1][3]);
        // Index 3 now holds a time equal to this one, and the new entry goes below it, at index 4.
        assertEquals("a tie ranks below", 4, insertScore(third, 1));
        assertEquals("slower than 10th", -1, insertScore(times[1][9] + 1, 1));

        // 100001 is one track and one tick; it does not enter table 0 even at that small tick
        // count.
        assertEquals("one track never beats runs over more tracks", -1, insertScore(100000 + 1, 0));
        // Six tracks with one tick less than the ticks of the leading entry take index 0.
        assertEquals(0, insertScore(600000 + times[0][0] % 100000 - 1, 0));
        call("initScores", new Class[0]);
    }

    @Test
    public void timesAreShownInTicksOfAbout115Milliseconds() throws Exception
    {
        // Ticks are about 114.9 ms, so 100 ticks show as 0:11.49; the second argument is
        // subtracted, giving a minus sign when it is larger.
        assertEquals("0:11.49", formatTime(100, 0));
        assertEquals("-0:11.49", formatTime(0, 100));
        assertEquals("the track count is stripped", "0:11.49", formatTime(300100, 0));
        // 1000 ticks come to 114.94 seconds, shown as 1:54.94.
        assertEquals("1:54.94", formatTime(1000, 0));
        // Lap times keep one decimal without rounding: 11.49 shows as 11.4.
        assertEquals("0:11.4", call("formatLapTime", new Class[] { int.class }, 100));
    }

    @Test
    public void theSineTableHoldsSinesAndTheCosineTableCosines()
    {
        // Both tables are indexed by degrees and scaled so that 65536 is 1.0; sin 30° = 0.5 is
        // 32768, within 2.
        assertEquals(0, Trig.sineTable[0]);
        assertEquals(32768, Trig.sineTable[30], 2);
        assertEquals(65536, Trig.sineTable[90]);
        assertEquals(-65536, Trig.sineTable[270]);
        assertEquals(65536, Trig.cosineTable[0]);
        assertEquals(0, Trig.cosineTable[90]);
        assertEquals(-65536, Trig.cosineTable[180]);
    }

    @Test
    public void opponentsBrakeForCurvesAndCollide()
    {
        Track finnland = new Track(0);
        Car straight = new Car(0, 100 << 8, 0);
        straight.speed = 3000;
        straight.update(finnland);
        // At 100 units the road ahead is straight, so a speed of 3000 rises.
        assertTrue("accelerates on the straight", straight.speed > 3000);
        Car curve = new Car(0, 400 << 8, 0);
        curve.speed = 3900;
        curve.update(finnland);
        // At 400 units the curve starting at 500 lies ahead, and 3900 is cut.
        assertTrue("brakes before the curve", curve.speed < 3900);

        Car ahead = new Car(0, 1000 << 8, 2);
        Car near = new Car(50, (1000 << 8) + 500, 2);
        ahead.speed = near.speed = 2000;
        // With near 500 in 1/256 units (under two units) ahead of ahead, the call halves near's
        // own speed from 2000 to 1000 and sets its lateral to 200.
        near.collide(ahead);
        assertEquals("the one behind is slowed", 2000, ahead.speed);
        assertEquals(1000, near.speed);
        assertEquals(200, near.lateral);
        Car far = new Car(0, (1000 << 8) + 2000, 2);
        far.speed = 2000;
        // At 2000 in 1/256 units ahead, the call halves the argument's speed instead: ahead goes
        // from 2000 to 1000.
        far.collide(ahead);
        assertEquals(1000, ahead.speed);
        Car aside = new Car(300, (1000 << 8) + 500, 2);
        aside.speed = 2000;
        aside.collide(ahead);
        assertEquals("no hit 300 to the side", 2000, aside.speed);
    }

    @Test
    public void aRecordIsKeptAsOneRecordAndOverwritten() throws Exception
    {
        DeviceUtil.saveRecord("Test", new byte[] { 1 });
        // Saving again into the same store replaces the record rather than adding a second one.
        DeviceUtil.saveRecord("Test", new byte[] { 2, 3 });
        assertArrayEquals(new byte[] { 2, 3 }, DeviceUtil.readRecord("Test"));
        RecordStore store = RecordStore.openRecordStore("Test", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        try
        {
            // Reading a store that was never saved throws; any Exception is accepted.
            DeviceUtil.readRecord("Missing");
            fail("a missing store throws");
        }
        catch (Exception expected)
        {
        }
    }
}
