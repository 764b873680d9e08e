/*
 * Wraps device services for the game: Siemens light, vibration and unscaled PNG loading,
 * single-record persistence through RecordStore, and drawing a sub-rectangle of an image. vibrate
 * acts only while RaceCanvas.vibrationOn is set.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class DeviceUtil
{
    private DeviceUtil() {}

    public static boolean isLeftSoftKey(int keyCode)
    {
        return keyCode == -1;
    }

    public static void setLight(boolean flag)
    {
        if(flag)
            Light.setLightOn();
        else
            Light.setLightOff();
    }

    public static void vibrate(int i)
    {
        if(RaceCanvas.vibrationOn)
            Vibrator.triggerVibrator(i);
    }

    public static void flash(int i, int j)
    {
    }

    public static Image loadImage(String s)
    {
        try
        {
            // Any failure returns null, so a missing image yields null rather than an exception.
            return com.siemens.mp.ui.Image.createImageWithoutScaling("/" + s + ".png");
        }
        catch(Exception e) { }
        return null;
    }

    public static byte[] readRecord(String s)
        throws Exception
    {
        // Opening without create throws if the store is absent. The store is closed even when
        // reading fails.
        RecordStore recordstore = RecordStore.openRecordStore(s, false);
        try
        {
            return recordstore.getRecord(1);
        }
        finally
        {
            recordstore.closeRecordStore();
        }
    }

    public static void saveRecord(String s, byte data[])
        throws Exception
    {
        RecordStore recordstore = RecordStore.openRecordStore(s, true);
        try
        {
            // The data is kept in record 1: a store with exactly one record is overwritten, and
            // otherwise a record is added.
            if(recordstore.getNumRecords() == 1)
                recordstore.setRecord(1, data, 0, data.length);
            else
                recordstore.addRecord(data, 0, data.length);
        }
        finally
        {
            recordstore.closeRecordStore();
        }
    }

    public static void drawClipped(Image image, int i, int j, int k, int l, Graphics graphics, int i1, int j1)
    {
        int k1 = graphics.getClipX();
        int l1 = graphics.getClipY();
        int i2 = graphics.getClipWidth();
        int j2 = graphics.getClipHeight();
        // Clips to the k by l target rectangle and shifts the image so that source (i, j) lands at
        // (i1, j1). For example, source (16, 0) drawn at (40, 40) places the image at (24, 40).
        // The old clip is restored afterwards.
        graphics.setClip(i1, j1, k, l);
        graphics.drawImage(image, i1 - i, j1 - j, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(k1, l1, i2, j2);
    }
}
