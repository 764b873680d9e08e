/*
 * Walks through each item of the menu opened with the left soft key during a race. It covers going
 * back, Neu starten, which puts the bike back at position 0, the sound and vibration toggles,
 * Anleitung, Info and Neues Spiel, which returns to the slide show. A Zeitfahren race on track
 * index 2 offers seven items, and a Wettkampf race afterwards offers one fewer.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameMenuTest extends Phone
{
    @Test
    public void eachGameMenuItemWorks() throws Exception
    {
        start();
        RacerGameCanvas game = toReadyScreen(1, 2);
        startRace(game);
        // Holding 2 for a second moves the bike off position 0, so the check after Neu starten
        // shows a real reset.
        hold('2');
        Thread.sleep(1000);
        press(SOFT_LEFT);
        List menu = (List) current();
        // Seven items in Zeitfahren; the Wettkampf menu checked at the end has six.
        assertEquals(7, menu.size());
        assertEquals("Neu starten", menu.getString(1));
        press(SOFT_LEFT);
        assertSame("Zurück goes back to the race", game, current());

        choose(1);
        waitFor("Neu starten shows the ready screen", () -> getInt(game, "state") == 61, 2000);
        assertEquals(0, getInt(game, "position"));
        assertSame(game, current());
        startRace(game);

        choose(2);
        assertEquals("Ton (aus)", menu.getString(2));
        assertFalse(RaceCanvas.soundOn);
        // The menu stays shown after a toggle, so one step down and select switch vibration at
        // index 3.
        press(JOY_DOWN);
        press(SELECT);
        assertEquals("Vibration (aus)", menu.getString(3));
        assertFalse(RaceCanvas.vibrationOn);
        press(SOFT_LEFT);

        choose(4);
        assertEquals("Anleitung", ((Form) current()).getTitle());
        press(SOFT_LEFT);
        assertSame(game, current());
        choose(5);
        assertEquals("Info", ((Form) current()).getTitle());
        press(SOFT_LEFT);
        assertSame(game, current());

        choose(0);
        RaceCanvas canvas = (RaceCanvas) Start.canvas;
        // State 2 of the start canvas is its slide show.
        waitFor("Neues Spiel ends the race", () -> current() == canvas && getInt(canvas, "state") == 2, 3000);

        toReadyScreen(0, 0);
        startRace(game);
        press(SOFT_LEFT);
        assertEquals("no Neu starten in competition", 6, ((List) current()).size());
        press(SOFT_LEFT);
        // In the six-item Wettkampf menu Spiel beenden sits at index 5.
        quit(5);
    }
}
