package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight (com.siemens.mp.game.Light). The emulator has no
 * backlight, so switching it does nothing.
 */
public class Light
{
    public static void setLightOn()
    {
    }

    public static void setLightOff()
    {
    }
}
