package com.jaldeno.ut;

import android.media.AudioTrack;

/**
 * Lets subclasses handle only the AudioTrack marker callback; periodic notifications are ignored.
 */
public abstract class OnPlaybackEnd implements AudioTrack.OnPlaybackPositionUpdateListener
{
    public abstract void onMarkerReached(AudioTrack track);

    public void onPeriodicNotification(AudioTrack track)
    {
    }
}
