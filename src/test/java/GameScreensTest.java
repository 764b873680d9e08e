/*
 * Steps through the screens before a race. It opens the help from the intro and leaves the name
 * screen twice to rename the player, once with an empty name, checking the field and the PN record
 * each time. It then picks Zeitfahren, moves the track selection and starts the countdown from the
 * ready screen. The states read are 4 for the intro, 12 for the name screen, 15 for the mode
 * screen, 20 for the track screen, 61 for the ready screen, 29 for the countdown and 30 for the
 * race. A restart at the end shows the name was stored and read back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameScreensTest extends Phone
{
    private RacerGameCanvas game;

    private int state()
    {
        return getInt(game, "state");
    }

    /** Namen ändern, chosen on the name screen. */
    private void rename(String name) throws Exception
    {
        // Needs Namen ändern selected on the name screen; 5 opens the TextBox and the right soft
        // key confirms it.
        press('5');
        waitFor("the name box", () -> current() instanceof TextBox, 3000);
        ((TextBox) current()).setString(name);
        press(SOFT_RIGHT);
        waitFor("the name screen again", () -> current() == game && state() == 12, 3000);
        assertEquals(name, get(game, "playerName"));
        // The PN record begins with the name as written by writeUTF, so readUTF gives it back.
        byte[] record = DeviceUtil.readRecord("PN");
        assertEquals(name, new DataInputStream(new ByteArrayInputStream(record)).readUTF());
    }

    @Test
    public void introNameModeTrackAndReadyScreens() throws Exception
    {
        start();
        game = startGame();
        // 8 moves the intro menu to item 1, which 5 opens as the Anleitung form.
        press('8');
        assertEquals(1, getInt(game, "menuSel"));
        press('5');
        waitFor("the help", () -> current() instanceof Form, 2000);
        assertEquals("Anleitung", ((Form) current()).getTitle());
        press(SOFT_LEFT);
        waitFor("the intro again", () -> current() == game, 2000);
        assertEquals(4, state());
        press('2');
        press('5');
        waitFor("the name screen", () -> state() == 12, 3000);
        assertEquals("Spieler", get(game, "playerName"));
        // 8 selects Namen ändern, and the selection stays there through both renames.
        press('8');
        rename("");
        rename("Rider");
        // 2 moves back to the option that leads on to the mode screen.
        press('2');
        press('5');
        waitFor("the mode screen", () -> state() == 15, 5000);
        // 8 selects mode 1, Zeitfahren, which goes to the track screen rather than straight to the
        // ready screen.
        press('8');
        press('5');
        waitFor("the track screen", () -> state() == 20, 2000);
        press('6');
        press('6');
        press('6');
        // After three presses of 6 the selection reads 0, and two presses of 4 from there give 1.
        assertEquals(0, getInt(game, "trackSel"));
        press('4');
        press('4');
        assertEquals(1, getInt(game, "trackSel"));
        press('5');
        waitFor("the ready screen", () -> state() == 61, 3000);
        // Selection index 1 shows up as currentTrack 2.
        assertEquals(2, getInt(game, "currentTrack"));
        assertFalse(((Boolean) get(game, "racingMode")).booleanValue());
        assertNotNull(get(game, "track"));
        Thread.sleep(500);
        // Half a second later the ready screen is still in state 61: it does not advance by
        // itself.
        assertEquals("the ready screen waits for a key", 61, state());
        press('2');
        assertEquals("the countdown", 29, state());
        waitFor("the race", () -> state() == 30, 4000);

        // Spiel beenden is at index 6 of the seven-item Zeitfahren menu.
        quit(6);
        restart();
        game = (RacerGameCanvas) get(Start.canvas, "game");
        assertEquals("the name survives a restart", "Rider", get(game, "playerName"));
    }
}
