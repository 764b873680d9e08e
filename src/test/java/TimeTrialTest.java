/*
 * Runs a Zeitfahren race on the first track. It checks that there are no opponents and that the
 * lap beats the stored best and takes index 0 of table 1, with the old best remembered for
 * comparison. The race's end shows that table on the slides, and after a restart the lap is still
 * first with the old best at index 1.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class TimeTrialTest extends Phone
{
    @Test
    public void aGoodLapEntersTheTopTenIsSavedAndShown() throws Exception
    {
        start();
        RacerGameCanvas game = toReadyScreen(1, 0);
        assertEquals(1, getInt(game, "currentTrack"));
        int best = ((int[][]) get(game, "scoreTimes"))[1][0];
        startRace(game);
        assertNull("no opponents", get(game, "opponents"));
        finish(game);
        // The lap in frame ticks, the unit of the times stored in the tables.
        int lap = getInt(game, "finishFrame") - getInt(game, "raceStartFrame");
        assertEquals("the fastest lap", 0, getInt(game, "rankIndex"));
        assertEquals("compared with the best before it", best, getInt(game, "previousBestTime"));
        assertEquals(lap, ((int[][]) get(game, "scoreTimes"))[1][0]);
        press('5');
        RaceCanvas canvas = (RaceCanvas) Start.canvas;
        waitFor("the race ends", () -> current() == canvas, 3000);
        assertSame("the track's Top 10 shows", game.getResultImages()[1], get(canvas, "overlayImage"));

        quit(7);
        restart();
        RacerGameCanvas next = (RacerGameCanvas) get(Start.canvas, "game");
        assertEquals("the lap survives a restart", lap, ((int[][]) get(next, "scoreTimes"))[1][0]);
        // The former best has moved down to index 1.
        assertEquals(best, ((int[][]) get(next, "scoreTimes"))[1][1]);
    }
}
