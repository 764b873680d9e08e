import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Starts Start in the window-less MicroEmulator on the phone's device descriptor, as the phone
 * would, and presses the phone's keys. Each test class runs in a JVM of its own.
 */
public class Phone
{
    /**
     * These are the key codes the device descriptor gives these keys. Digit keys send their
     * character code.
     */
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, SELECT = -26, JOY_UP = -59, JOY_DOWN = -60;

    static void start() throws Exception
    {
        // With the system class loader, Start here is the same class the emulator runs, so tests
        // can read its statics.
        Headless.main(new String[] { "--usesystemclassloader", "--device", "siemens/device.xml",
            "Start", "--propertiesjad", "target/racer.jad" });
        waitFor("the MIDlet shows its canvas", () -> Start.canvas != null && Start.canvas.isShown(), 10000);
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores, as a new class load would. */
    static void restart() throws Exception
    {
        Object old = Start.midlet;
        // These statics outlive the old MIDlet in this JVM. They are set back to what a fresh
        // class load gives, so any other value has to come from the stored options.
        RaceCanvas.soundOn = true;
        RaceCanvas.vibrationOn = true;
        // Common keeps its instance private, so initMIDlet(true) is reached through reflection.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        Method init = Common.class.getMethod("initMIDlet", boolean.class);
        init.invoke(common.get(null), Boolean.TRUE);
        // A new Start.midlet shows that the MIDlet really started again.
        waitFor("the new MIDlet", () -> Start.midlet != old && Start.canvas != null && Start.canvas.isShown(), 10000);
        waitFor("the sound choice", () -> getInt(Start.canvas, "state") == 321, 10000);
    }

    /** Picks Spiel beenden, the menu's item at index. */
    static void quit(int index) throws Exception
    {
        // Taken before choosing, because the end is recognised by the current MIDlet changing.
        Object midlet = Start.midlet;
        choose(index);
        waitFor("Spiel beenden ends the MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 3000);
    }

    /** Answers the sound choice, if asked, with Play and starts a game from the slide show. */
    static RacerGameCanvas startGame() throws Exception
    {
        RaceCanvas canvas = (RaceCanvas) Start.canvas;
        // Either screen may come first. SOFT_RIGHT answers Play.
        waitFor("the sound choice or the slides", () -> getInt(canvas, "state") == 321 || getInt(canvas, "state") == 2, 10000);
        if (getInt(canvas, "state") == 321)
            press(SOFT_RIGHT);
        waitFor("the slide show", () -> getInt(canvas, "state") == 2, 2000);
        // a key counts only while a slide waits for one
        for (int i = 0; i < 5 && !(current() instanceof RacerGameCanvas); i++)
            press('0');
        waitFor("the game", () -> current() instanceof RacerGameCanvas, 2000);
        RacerGameCanvas game = (RacerGameCanvas) current();
        waitFor("the intro", () -> getInt(game, "state") == 4, 5000);
        return game;
    }

    /** From the game's intro through Start, Ok and the mode (0 Wettkampf, 1 Zeitfahren) to the ready screen. */
    static RacerGameCanvas toReadyScreen(int mode, int track) throws Exception
    {
        RacerGameCanvas game = startGame();
        // One press of 2 reaches Start only when the selection is one step below it.
        if (getInt(game, "menuSel") != 0)
            press('2');
        press('5');
        waitFor("the name screen", () -> getInt(game, "state") == 12, 3000);
        if (getInt(game, "optionSel") != 0)
            press('2');
        press('5');
        waitFor("the mode screen", () -> getInt(game, "state") == 15, 5000);
        // One press of 8 switches between the two modes.
        if (getInt(game, "modeSel") != mode)
            press('8');
        // Only Zeitfahren asks for a track. Wettkampf goes straight to the ready screen.
        if (mode == 1)
        {
            press('5');
            waitFor("the track screen", () -> getInt(game, "state") == 20, 2000);
            // This relies on 6 reaching the wanted index. An index never reached would loop
            // without end.
            while (getInt(game, "trackSel") != track)
                press('6');
        }
        press('5');
        waitFor("the ready screen", () -> getInt(game, "state") == 61, 3000);
        return game;
    }

    /** A key on the ready screen, then the three second countdown. */
    static void startRace(RacerGameCanvas game) throws Exception
    {
        press('5');
        // 4000 ms covers the three second countdown.
        waitFor("the race", () -> getInt(game, "state") == 30, 4000);
    }

    /** Puts the bike a few units before the finish, as if it had driven there, and waits for it to stop there. */
    static void finish(RacerGameCanvas game) throws Exception
    {
        Track track = (Track) get(game, "track");
        set(game, "position", Integer.valueOf((track.length - 5) << 8));
        // Holding 2 carries the bike over the line. The key is left down.
        hold('2');
        waitFor("the finish", () -> getInt(game, "state") == 40, 3000);
        // finishTime stays -1 until it is set. The bike must also be at throttle 0 before results
        // are read.
        waitFor("the bike stops", () -> getInt(game, "throttle") == 0 && ((Long) get(game, "finishTime")).longValue() != -1L, 8000);
    }

    /** Opens the menu with the left soft key and picks the item at index. */
    static void choose(int index) throws Exception
    {
        press(SOFT_LEFT);
        waitFor("the menu", () -> current() instanceof javax.microedition.lcdui.List, 2000);
        for (int i = 0; i < index; i++)
            press(JOY_DOWN);
        press(SELECT);
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            // getDeclaredField sees only fields declared in the target's own class, not inherited
            // ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        }
        catch (Exception e)
        {
            // A missing field fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Presses and releases the phone key that sends keyCode. */
    static void press(int keyCode) throws Exception
    {
        hold(keyCode);
        // The pauses give the MIDlet's threads time to see both the press and the release.
        Thread.sleep(150);
        release(keyCode);
        Thread.sleep(150);
    }

    static void release(int keyCode)
    {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(keyCode), '\0');
    }

    /** Presses the phone key that sends keyCode and keeps it down. */
    static void hold(int keyCode)
    {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(keyCode), '\0');
    }

    private static J2SEButton button(int keyCode)
    {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();)
        {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getKeyCode() == keyCode)
                return button;
        }
        // A code the device has no key for fails the test.
        throw new AssertionError("no key sends " + keyCode);
    }

    static void press(char key) throws Exception
    {
        press((int) key);
    }

    static Displayable current()
    {
        return Start.display.getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            // The condition is checked before the deadline, so one that already holds passes even
            // with millis 0.
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Reads a field, however private, of a game object. */
    static Object get(Object target, String name)
    {
        try
        {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name)
    {
        // This works for int fields, which reflection hands back boxed as Integer.
        return ((Integer) get(target, name)).intValue();
    }
}
