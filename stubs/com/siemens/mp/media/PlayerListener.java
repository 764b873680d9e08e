package com.siemens.mp.media;

/**
 * Stand-in for the Siemens media listener (com.siemens.mp.media.PlayerListener).
 */
public interface PlayerListener
{
    void playerUpdate(Player player, String event, Object eventData);
}
