/*
 * Follows the MIDlet from loading to a game. The load bar fills, the sound choice flips on any
 * key, and the right soft key confirms it with Play, which starts the music. The slide show opens
 * with the logo and a blinking hint and then shows the Wettkampf table followed by the first
 * track's table. A key then starts the game's intro.
 */
import com.siemens.mp.media.Player;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartupTest extends Phone
{
    @Test
    public void loadsAsksForSoundShowsTheSlidesAndAKeyStartsAGame() throws Exception
    {
        start();
        RaceCanvas canvas = (RaceCanvas) Start.canvas;
        waitFor("the sound choice", () -> getInt(canvas, "state") == 321, 10000);
        // Once the sound choice, state 321, is shown, progress has reached maxProgress.
        assertEquals("the load bar is full", getInt(canvas, "maxProgress"), getInt(canvas, "progress"));
        assertEquals(Boolean.TRUE, get(canvas, "soundChoice"));
        // 7 and then the left soft key each flip soundChoice; only the right soft key confirms it.
        press('7');
        assertEquals("any key toggles", Boolean.FALSE, get(canvas, "soundChoice"));
        press(SOFT_LEFT);
        assertEquals(Boolean.TRUE, get(canvas, "soundChoice"));
        press(SOFT_RIGHT);
        waitFor("the slide show", () -> getInt(canvas, "state") == 2, 2000);
        assertTrue(RaceCanvas.soundOn);
        assertEquals("Play starts the music", Player.STARTED, RaceCanvas.player.getState());

        assertSame(canvas.logoImage, get(canvas, "overlayImage"));
        boolean hint = ((Boolean) get(canvas, "showAnyKey")).booleanValue();
        // Records the hint's current state and waits up to 1.5 s for it to flip.
        waitFor("the hint blinks", () -> ((Boolean) get(canvas, "showAnyKey")).booleanValue() != hint, 1500);
        Image[] tables = ((RacerGameCanvas) get(canvas, "game")).getResultImages();
        waitFor("the Wettkampf table", () -> tables[0] != null && get(canvas, "overlayImage") == tables[0], 5000);
        assertEquals(101, tables[0].getWidth());
        // The slides take up to 12 s to move on from the Wettkampf table to the table of the first
        // track.
        waitFor("the KURS 1 table", () -> tables[1] != null && get(canvas, "overlayImage") == tables[1], 12000);

        press('3');
        waitFor("the game", () -> current() instanceof RacerGameCanvas, 2000);
        waitFor("the game's intro", () -> getInt(current(), "state") == 4, 5000);
    }
}
