package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's vibrator (com.siemens.mp.game.Vibrator). The emulator has no
 * vibrator, so a trigger does nothing.
 */
public class Vibrator
{
    public static void triggerVibrator(int duration)
    {
    }
}
