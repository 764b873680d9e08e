package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's tone generator (com.siemens.mp.game.Sound). The emulator has
 * no speaker, so a tone is silent.
 */
public class Sound
{
    public static void playTone(int frequency, int duration)
    {
    }
}
