package com.siemens.mp.media;

/**
 * Stand-in for the Siemens phone's music player (com.siemens.mp.media.Player). The emulator has
 * no audio output here: the player only keeps its state, so start and stop can be seen.
 */
public class Player
{
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    /**
     * Starts at 0 here; a real player starts UNREALIZED.
     */
    private int state;

    public void addPlayerListener(PlayerListener listener)
    {
    }

    public void realize()
    {
    }

    public void prefetch()
    {
        state = PREFETCHED;
    }

    public void setLoopCount(int count)
    {
    }

    public void start()
    {
        state = STARTED;
    }

    public void stop()
    {
        state = PREFETCHED;
    }

    public int getState()
    {
        return state;
    }
}
