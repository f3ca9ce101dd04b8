// Stand-in for the player library's audio player: the maker's player library is not served by any
// registry. Plays through ExoPlayer 2.14.2 (served). Java, so that Kotlin callers can use both
// getX() calls and property syntax.
package com.liulishuo.lingoplayer;

import android.content.Context;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

/** An audio player over ExoPlayer for prompts, effects and background music. */
public class LingoAudioPlayer extends BasePlayer {
    private boolean forceRelease;

    public LingoAudioPlayer(Context context) {
        super(context, C.CONTENT_TYPE_MUSIC);
    }

    /** Whether media plays as soon as it is ready; true unless set otherwise. */
    public void setPlayWhenReady(boolean playWhenReady) {
        getPlayer().setPlayWhenReady(playWhenReady);
    }

    /** Plays the current media over and over. */
    public void setLooping(boolean looping) {
        getPlayer().setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    /** Stored for the caller; {@link #release()} always releases in this stand-in. */
    public void setForceRelease(boolean forceRelease) {
        this.forceRelease = forceRelease;
    }
}
