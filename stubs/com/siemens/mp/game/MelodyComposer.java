package com.siemens.mp.game;

import java.util.Vector;

/**
 * Stand-in for the Siemens melody composer (com.siemens.mp.game.MelodyComposer): collects the
 * notes and the tempo of one melody and hands them out as a Melody.
 */
public class MelodyComposer
{
    private Vector notes = new Vector();
    private int bpm;

    /** Starts a new, empty melody; the tempo stays until setBPM changes it. */
    public void resetMelody()
    {
        notes = new Vector();
    }

    public void appendNote(int note, int length)
    {
        notes.addElement(new int[] { note, length });
    }

    public void setBPM(int bpm)
    {
        this.bpm = bpm;
    }

    public Melody getMelody()
    {
        int[] noteValues = new int[notes.size()];
        int[] lengths = new int[notes.size()];
        for (int i = 0; i < noteValues.length; i++)
        {
            int[] note = (int[]) notes.elementAt(i);
            noteValues[i] = note[0];
            lengths[i] = note[1];
        }
        return new Melody(noteValues, lengths, bpm);
    }
}
