// Stand-in for the player library's video player: the maker's player library is not served by any
// registry. Plays through ExoPlayer 2.14.2 (served). Keeps the short member names the callers use
// (a, alt, cY). Java, so that Kotlin callers can use both getX() calls and property syntax.
package com.liulishuo.lingoplayer;

import android.content.Context;
import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.liulishuo.lingoplayer.ffmpeg.FFmpegFrameBuffer;

/**
 * A video (or audio) player over ExoPlayer. Show its picture with
 * {@link com.liulishuo.lingoplayer.view.LingoVideoView#setPlayer}.
 *
 * The FFmpeg decoder of the original library is not served, so with FFmpeg enabled the media
 * still plays through the platform decoders and the {@link FrameRenderer} receives no frames.
 */
public class LingoVideoPlayer extends BasePlayer {

    /** Receives decoded frames when FFmpeg decoding is on. */
    public interface FrameRenderer {
        void renderFrame(FFmpegFrameBuffer frameBuffer);
    }

    private boolean ffmpegEnabled;
    private FrameRenderer frameRenderer;
    private boolean optionEnabled;
    private boolean cYFlag;

    public LingoVideoPlayer(Context context) {
        this(context, false);
    }

    /** @param ffmpegEnabled same as {@link #setFFmpegEnabled} */
    public LingoVideoPlayer(Context context, boolean ffmpegEnabled) {
        super(context, C.CONTENT_TYPE_MOVIE);
        this.ffmpegEnabled = ffmpegEnabled;
    }

    /** Opens [uri]; it plays when ready if the player is set to (the default). */
    public void prepare(Uri uri) {
        prepare(uri, getPlayer().getPlayWhenReady());
    }

    @Override
    public void prepare(Uri uri, boolean playWhenReady) {
        super.prepare(uri, playWhenReady);
    }

    /** Opens [uri] at [positionMs]; plays when ready if [playWhenReady]. */
    public void play(Uri uri, boolean playWhenReady, int positionMs) {
        prepare(uri, playWhenReady);
        if (positionMs > 0) seekTo(positionMs);
    }

    @Override
    public void seekTo(long positionMs) {
        super.seekTo(positionMs);
    }

    public void removeListener(Player.EventListener listener) {
        getPlayer().removeListener(listener);
    }

    /** The URI last given to prepare or play, with its clip and repeat marks. */
    public Uri getCurrentUri() {
        return currentUri();
    }

    /** Milliseconds; any thread (see {@link BasePlayer}). */
    public long getCurrentPosition() {
        return position();
    }

    /** Duration in milliseconds, or C.TIME_UNSET while unknown; any thread. */
    public long getDuration() {
        return duration();
    }

    /** Any thread. */
    public int getPlaybackState() {
        return playbackState();
    }

    /** Any thread. */
    public boolean isPlaying() {
        return playing();
    }

    public void setMute(boolean mute) {
        setMuted(mute);
    }

    /** True: play along with other apps' audio instead of taking audio focus. */
    public boolean getAllowMix() {
        return allowMix();
    }

    public void setAllowMix(boolean allowMix) {
        setAllowMixInternal(allowMix);
    }

    /** Media opened afterwards is read through, and written to, the provider's cache. */
    public void setCacheProvider(CacheProvider cacheProvider) {
        setCacheProviderInternal(cacheProvider);
    }

    public void addAnalyticsListener(PlayerAnalyticsListener listener) {
        addStatsListener(listener);
    }

    /** Same as {@link #addAnalyticsListener}. */
    public void a(PlayerAnalyticsListener listener) {
        addStatsListener(listener);
    }

    /** Taps the PCM the player sends to the audio output. */
    public void setAudioSinkBytesWrittenListener(AudioSinkBytesWrittenListener listener) {
        setAudioSinkListener(listener);
    }

    public void setFFmpegEnabled(boolean enabled) {
        ffmpegEnabled = enabled;
    }

    public boolean isFFmpegEnabled() {
        return ffmpegEnabled;
    }

    public void setFrameRenderer(FrameRenderer renderer) {
        frameRenderer = renderer;
    }

    /** The ExoPlayer underneath, the same as {@link #getPlayer()}. */
    public SimpleExoPlayer alt() {
        return getPlayer();
    }

    /** A library option flag; stored for the caller, it changes nothing in this stand-in. */
    public void cY(boolean flag) {
        cYFlag = flag;
    }

    /** A library option flag; stored for the caller, it changes nothing in this stand-in. */
    public void setOptionEnabled(boolean enabled) {
        optionEnabled = enabled;
    }
}
