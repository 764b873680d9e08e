/*
 * MIDlet entry point: the constructor stores itself, its Display and a new RaceCanvas in static
 * fields, startApp shows the canvas, and exit clears the display before notifying destruction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Start extends MIDlet
{

    public Start()
    {
        midlet = this;
        display = Display.getDisplay(this);
        try
        {
            // A construction failure is swallowed and leaves canvas null.
            canvas = new RaceCanvas(this);
        }
        catch(Exception e) { }
    }

    public void startApp()
    {
        display.setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
        display.setCurrent(null);
    }

    public void exit()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    protected static Display display;
    protected static Canvas canvas;
    protected static MIDlet midlet;
}
