// Stand-in for the player library's common player code: the maker's player library is not served
// by any registry. Plays through ExoPlayer 2.14.2 (served). Java, so that Kotlin callers can use
// both getX() calls and property syntax on the players.
package com.liulishuo.lingoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.liulishuo.lingoplayer.utils.UriUtil;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ExoPlayer with the calls both players share. Media is opened through DefaultDataSource, so
 * file, asset, raw-resource, content and http(s) URIs all play; http(s) goes through
 * {@link LingoPlayerConfig#getDataSourceFactory()} when one is set, and through the
 * {@link CacheProvider}'s cache when one is set. Clip and repeat marks made by {@link UriUtil}
 * become a ClippingMediaSource and a LoopingMediaSource. Playback starts as soon as media is
 * ready unless the caller says otherwise. The player handles audio focus unless mixing is allowed.
 *
 * ExoPlayer must be used on its application thread (the thread that built it, or the main thread),
 * while the original library answers its state queries from any thread: playback control stays on
 * the player's thread, and a query from another thread gets the state last seen there, kept by a
 * listener on the player's thread (the position moved on by the time played since).
 */
public abstract class BasePlayer {
    private final Context context;
    private final SimpleExoPlayer player;
    private final List<PlayerAnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private volatile AudioSinkBytesWrittenListener audioSinkListener;
    private final int contentType;
    private CacheProvider cacheProvider;
    private Uri currentUri;
    private boolean allowMix;
    private boolean released;
    private float volume = 1f;
    private boolean muted;
    private final Looper applicationLooper;
    private volatile boolean lastPlaying;
    private volatile int lastState = Player.STATE_IDLE;
    private volatile long lastDurationMs = C.TIME_UNSET;
    private volatile long lastPositionMs;
    private volatile long lastPositionAtMs;
    private volatile float lastSpeed = 1f;

    protected BasePlayer(@NonNull Context context, int contentType) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.contentType = contentType;
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this.context) {
            @Override
            protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                return new DefaultAudioSink(AudioCapabilities.getCapabilities(ctx),
                        new AudioProcessor[] {new TeeAudioProcessor(new AudioTap())});
            }
        };
        if (LingoPlayerConfig.getCodecType() == LingoPlayerConfig.CodecType.SoftWare) {
            renderers.setMediaCodecSelector(BasePlayer::softwareFirst);
        }
        player = new SimpleExoPlayer.Builder(this.context, renderers).build();
        applicationLooper = player.getApplicationLooper();
        player.addListener(new Player.EventListener() {
            @Override
            public void onEvents(Player p, Player.Events events) {
                remember();
            }
        });
        player.setPlayWhenReady(true);
        applyAudioAttributes();
        player.addAnalyticsListener(new PlaybackStatsListener(false, (eventTime, stats) -> {
            Stats result = new Stats(stats.totalRebufferCount, stats.getTotalPlayTimeMs(),
                    stats.getTotalRebufferTimeMs(), stats.getMeanJoinTimeMs(), stats.totalDroppedFrames);
            for (PlayerAnalyticsListener listener : analyticsListeners) {
                listener.onStats(result);
            }
        }));
    }

    /** The ExoPlayer underneath. */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void addListener(Player.EventListener listener) {
        player.addListener(listener);
    }

    /** Opens [uri] and starts playing when ready. */
    public void play(Uri uri) {
        prepare(uri, true);
    }

    /** Resumes playback, preparing the last media again when the player was stopped. */
    public void start() {
        if (released) return;
        if (player.getPlaybackState() == Player.STATE_IDLE && currentUri != null) {
            player.prepare();
        }
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
        }
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    /** Stops and drops the loaded media's buffers; {@link #start()} prepares it again. */
    public void stop() {
        player.stop();
    }

    public void release() {
        if (released) return;
        released = true;
        player.release();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (!muted) player.setVolume(volume);
    }

    /**
     * Pauses on ON_PAUSE and resumes on ON_RESUME if it was playing; releases on ON_DESTROY.
     */
    public void bindLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(new LifecycleEventObserver() {
            private boolean resumeOnStart;

            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (released) return;
                if (event == Lifecycle.Event.ON_PAUSE) {
                    resumeOnStart = player.getPlayWhenReady();
                    pause();
                } else if (event == Lifecycle.Event.ON_RESUME && resumeOnStart) {
                    resumeOnStart = false;
                    start();
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    release();
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
    }

    // Shared by the players; exposed by the subclass whose callers use them.

    /** Whether playing; from another thread, as last seen on the player's thread. */
    protected boolean playing() {
        if (onPlayerThread()) remember();
        return lastPlaying;
    }

    /** One of Player.STATE_*; from another thread, as last seen on the player's thread. */
    protected int playbackState() {
        if (onPlayerThread()) remember();
        return lastState;
    }

    /** Milliseconds, or C.TIME_UNSET while unknown; from another thread, as last seen. */
    protected long duration() {
        if (onPlayerThread()) remember();
        return lastDurationMs;
    }

    /** Milliseconds; from another thread, the last seen position plus the time played since. */
    protected long position() {
        if (onPlayerThread()) {
            remember();
            return lastPositionMs;
        }
        long position = lastPositionMs;
        if (lastPlaying) {
            position += (long) ((SystemClock.elapsedRealtime() - lastPositionAtMs) * lastSpeed);
        }
        long duration = lastDurationMs;
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    private boolean onPlayerThread() {
        return Looper.myLooper() == applicationLooper;
    }

    /** Takes the player's state; runs on the player's thread only. */
    private void remember() {
        if (released) return;
        lastState = player.getPlaybackState();
        lastPlaying = player.isPlaying();
        lastDurationMs = player.getDuration();
        lastSpeed = player.getPlaybackParameters().speed;
        lastPositionMs = player.getCurrentPosition();
        lastPositionAtMs = SystemClock.elapsedRealtime();
    }

    protected void prepare(Uri uri, boolean playWhenReady) {
        if (released) return;
        currentUri = uri;
        player.setMediaSource(buildMediaSource(uri), true);
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    protected void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    protected Uri currentUri() {
        return currentUri;
    }

    protected void setMuted(boolean mute) {
        muted = mute;
        player.setVolume(mute ? 0f : volume);
    }

    protected boolean allowMix() {
        return allowMix;
    }

    protected void setAllowMixInternal(boolean allowMix) {
        this.allowMix = allowMix;
        applyAudioAttributes();
    }

    protected void setCacheProviderInternal(CacheProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    protected void addStatsListener(PlayerAnalyticsListener listener) {
        if (listener != null) analyticsListeners.add(listener);
    }

    protected void setAudioSinkListener(AudioSinkBytesWrittenListener listener) {
        audioSinkListener = listener;
    }

    private void applyAudioAttributes() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(contentType)
                .build();
        player.setAudioAttributes(attributes, !allowMix);
    }

    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory upstream = LingoPlayerConfig.getDataSourceFactory();
        if (upstream == null) {
            upstream = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        }
        DataSource.Factory factory = new DefaultDataSourceFactory(context, upstream);
        Cache cache = cacheProvider != null ? cacheProvider.getCache() : null;
        if (cache != null) {
            factory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(factory);
        }
        MediaSource source = new ProgressiveMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(UriUtil.mediaUri(uri)));
        Long startUs = UriUtil.clipStartUs(uri);
        Long endUs = UriUtil.clipEndUs(uri);
        if (startUs != null || endUs != null) {
            long end = endUs == null || endUs < 0 ? C.TIME_END_OF_SOURCE : endUs;
            source = new ClippingMediaSource(source, startUs == null ? 0 : Math.max(0, startUs), end);
        }
        if (UriUtil.isRepeat(uri)) {
            source = new LoopingMediaSource(source);
        }
        return source;
    }

    /** The platform's decoders for a format, software-only ones first. */
    private static List<MediaCodecInfo> softwareFirst(String mimeType, boolean secure, boolean tunneling)
            throws com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling);
        List<MediaCodecInfo> ordered = new ArrayList<>(all.size());
        for (MediaCodecInfo info : all) {
            if (info.softwareOnly) ordered.add(info);
        }
        for (MediaCodecInfo info : all) {
            if (!info.softwareOnly) ordered.add(info);
        }
        return ordered;
    }

    /** Copies 16-bit PCM on its way to the audio output to the {@link AudioSinkBytesWrittenListener}. */
    private final class AudioTap implements TeeAudioProcessor.AudioBufferSink {
        private int sampleRate;
        private int channelCount;
        private int encoding;
        private byte[] bytes = new byte[0];

        @Override
        public void flush(int sampleRateHz, int channelCount, int encoding) {
            this.sampleRate = sampleRateHz;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }

        @Override
        public void handleBuffer(ByteBuffer buffer) {
            AudioSinkBytesWrittenListener listener = audioSinkListener;
            if (listener == null || encoding != C.ENCODING_PCM_16BIT) return;
            ByteBuffer data = buffer.duplicate();
            int length = data.remaining();
            if (length == 0) return;
            if (bytes.length < length) bytes = new byte[length];
            data.get(bytes, 0, length);
            listener.onBytesWritten(sampleRate, channelCount, bytes, length);
        }
    }
}
