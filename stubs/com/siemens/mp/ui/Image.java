package com.siemens.mp.ui;

import java.io.IOException;

/**
 * Stand-in for the Siemens image helper (com.siemens.mp.ui.Image): loads an image resource
 * through MIDP's Image.createImage, which never scales either.
 */
public class Image
{
    public static javax.microedition.lcdui.Image createImageWithoutScaling(String name)
        throws IOException
    {
        return javax.microedition.lcdui.Image.createImage(name);
    }
}
