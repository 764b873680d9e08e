/*
 * Plays a whole Wettkampf run in the emulator, with the finishing order set by writing opponent
 * progress through reflection instead of racing for it. A win on the first track moves on to the
 * next one's ready screen with the time carried over. A fifth place ends the run, and the summed
 * total goes into the Wettkampf Top 10, which the slides then show. A run started at track 5 and
 * won twice reaches track 6 and then the congratulations screen, which a key closes back to the
 * slides.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class CompetitionTest extends Phone
{
    private RacerGameCanvas game;

    /** Moves all opponents to the same progress, in 1/256 track units. */
    private void opponentsAt(int progress)
    {
        // The opponents Vector holds Car objects whose progress is in 1/256 track units.
        for (Object car : (Vector) get(game, "opponents"))
            ((Car) car).progress = progress;
    }

    private void win() throws Exception
    {
        // With every opponent left at the start line, the bike that finish puts near the end is
        // first, so the rank read next is 1.
        opponentsAt(0);
        finish(game);
        assertEquals(1, getInt(game, "playerRank"));
        press('5');
    }

    @Test
    public void aWinGoesOnALossEndsTheRunAndTrackSixEndsIt() throws Exception
    {
        start();
        game = toReadyScreen(0, 0);
        startRace(game);
        win();
        waitFor("the next track", () -> getInt(game, "state") == 61, 3000);
        assertEquals(2, getInt(game, "currentTrack"));
        // The hundred-thousands of totalTime count the tracks driven, so after one track the
        // quotient is 1.
        assertEquals(1, getInt(game, "totalTime") / 100000);

        startRace(game);
        // The track length plus 100 units, shifted left by 8 into 1/256 units, puts all four
        // opponents past the finish, so the player comes in fifth.
        opponentsAt(((Track) get(game, "track")).length + 100 << 8);
        finish(game);
        assertEquals(5, getInt(game, "playerRank"));
        int total = getInt(game, "totalTime");
        assertEquals(2, total / 100000);
        press('5');
        RaceCanvas canvas = (RaceCanvas) Start.canvas;
        waitFor("the run ends", () -> current() == canvas, 3000);
        int[] totals = ((int[][]) get(game, "scoreTimes"))[0];
        int rank = 0;
        // Searches the ten entries of table 0 for the run's total; rank stays 10 if it is absent.
        while (rank < 10 && totals[rank] != total)
            rank++;
        assertTrue("the total enters the Wettkampf Top 10", rank < 10);
        assertEquals("Spieler", ((String[][]) get(game, "scoreNames"))[0][rank]);
        assertSame("and shows", game.getResultImages()[0], get(canvas, "overlayImage"));

        toReadyScreen(0, 0);
        assertEquals("a new run starts with no tracks and no time", 0, getInt(game, "totalTime"));
        startRace(game);
        set(game, "currentTrack", Integer.valueOf(5));
        // With currentTrack set to 5 during the race, this win leads to the ready screen of track
        // 6.
        win();
        waitFor("track 6", () -> getInt(game, "state") == 61, 3000);
        assertEquals(6, getInt(game, "currentTrack"));
        startRace(game);
        win();
        waitFor("the congratulations", () -> getInt(game, "state") == 90, 3000);
        press('5');
        waitFor("the slides", () -> current() == canvas, 3000);
    }
}
