/*
 * Exercises each item of the main menu shown over the slide show, after answering the sound choice
 * with Mute. The sound and vibration toggles are checked in the labels of both menu lists and in
 * the Options record. Top 10 brings the slides back to the Wettkampf table, and Anleitung and Info
 * open forms. Top 10 rücksetzen restores an overwritten name. Spiel beenden and a restart then
 * show that the vibration setting was kept.
 */
import com.siemens.mp.media.Player;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest extends Phone
{
    private RaceCanvas canvas;

    private String label(String menu, int index)
    {
        // Reads the label at index from the List held in the canvas field named menu.
        return ((List) get(canvas, menu)).getString(index);
    }

    private byte[] options() throws Exception
    {
        // The Options record holds sound then vibration, 1 for on and 0 for off: sound on with
        // vibration on gives {1, 1}, and vibration off then gives {1, 0}.
        return DeviceUtil.readRecord("Options");
    }

    @Test
    public void eachMenuItemWorks() throws Exception
    {
        start();
        canvas = (RaceCanvas) Start.canvas;
        waitFor("the sound choice", () -> getInt(canvas, "state") == 321, 10000);
        // Any key flips the sound choice from Play, its starting value, to Mute, and select
        // confirms it.
        press('4');
        press(SELECT);
        waitFor("the slide show", () -> getInt(canvas, "state") == 2, 2000);
        assertFalse(RaceCanvas.soundOn);
        assertNotEquals("Mute leaves the music stopped", Player.STARTED, RaceCanvas.player.getState());

        choose(1);
        // Index 1 of both lists carries the sound label, so one toggle must update both.
        assertEquals("Ton (an)", label("mainMenu", 1));
        assertEquals("Ton (an)", label("gameMenu", 1));
        assertArrayEquals(new byte[] { 1, 1 }, options());
        press(JOY_DOWN);
        press(SELECT);
        assertEquals("Vibration (aus)", label("mainMenu", 2));
        assertEquals("Vibration (aus)", label("gameMenu", 2));
        assertArrayEquals(new byte[] { 1, 0 }, options());
        press(SOFT_LEFT);
        assertSame("Zurück goes back", canvas, current());

        choose(3);
        assertSame(canvas, current());
        Object[] tables = ((RacerGameCanvas) get(canvas, "game")).getResultImages();
        // Top 10 leaves the canvas shown and moves the slides to the Wettkampf table within 1.5 s.
        waitFor("Top 10 restarts the slides", () -> get(canvas, "overlayImage") == tables[0], 1500);

        choose(4);
        assertEquals("Anleitung", ((Form) current()).getTitle());
        press(SOFT_LEFT);
        assertSame(canvas, current());

        choose(5);
        String info = ((StringItem) ((Form) current()).get(0)).getText();
        // The Info text starts with the name and version followed by a line break.
        assertTrue(info, info.startsWith("Racer 1.0.0\n"));
        press(SOFT_LEFT);

        RacerGameCanvas game = (RacerGameCanvas) get(canvas, "game");
        ((String[][]) get(game, "scoreNames"))[1][0] = "Max";
        // After the first name of table 1 is overwritten with Max, Top 10 rücksetzen brings back
        // the default name, Ace.
        choose(6);
        assertEquals("Top 10 rücksetzen", "Ace", ((String[][]) get(game, "scoreNames"))[1][0]);
        assertSame(canvas, current());

        // Spiel beenden is at index 7 of the main menu.
        quit(7);

        // A new start finds the options where the last one left them.
        restart();
        canvas = (RaceCanvas) Start.canvas;
        // restart sets vibrationOn back to true before loading, so false here can only come from
        // the Options record.
        assertFalse(RaceCanvas.vibrationOn);
        assertEquals("Vibration (aus)", label("mainMenu", 2));
    }
}
