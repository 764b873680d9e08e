package com.siemens.mp.media;

/**
 * Stand-in for the Siemens media manager (com.siemens.mp.media.Manager): always hands back a
 * silent Player, whatever the locator.
 */
public class Manager
{
    public static Player createPlayer(String locator)
    {
        return new Player();
    }
}
