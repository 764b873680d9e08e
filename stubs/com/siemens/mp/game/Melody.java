package com.siemens.mp.game;

/**
 * Stand-in for a Siemens melody (com.siemens.mp.game.Melody), as MelodyComposer builds it: the
 * notes and their lengths in the order they were appended, and the tempo. play() is the phone's
 * speaker, which the emulator does not have, so it is silent.
 */
public class Melody
{
    public final int[] notes;
    public final int[] lengths;
    public final int bpm;

    Melody(int[] notes, int[] lengths, int bpm)
    {
        this.notes = notes;
        this.lengths = lengths;
        this.bpm = bpm;
    }

    public void play()
    {
    }
}
