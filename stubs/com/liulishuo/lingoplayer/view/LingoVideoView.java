// Stand-in for the player library's video view: the maker's player library is not served by any
// registry. Shows a LingoVideoPlayer's picture through ExoPlayer 2.14.2 (served). Java, so that
// Kotlin callers can use both setX() calls and property syntax.
package com.liulishuo.lingoplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.liulishuo.lingoplayer.LingoVideoPlayer;

/**
 * A video surface in an {@link AspectRatioFrameLayout} that follows the video's shape, covered by a
 * shutter image until the first frame is drawn. The frame and the shutter take the app's ids
 * {@code exo_content_frame} and {@code exo_shutter} when the app declares them, so callers can find
 * them with findViewById. There are no on-screen playback controls.
 */
public class LingoVideoView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final ImageView shutter;
    private LingoVideoPlayer player;
    private boolean useController;

    private final VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                contentFrame.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            shutter.setVisibility(View.INVISIBLE);
        }
    };

    public LingoVideoView(Context context) {
        this(context, null);
    }

    public LingoVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LingoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        contentFrame = new AspectRatioFrameLayout(context);
        contentFrame.setId(appId("exo_content_frame"));
        surfaceView = new SurfaceView(context);
        contentFrame.addView(surfaceView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shutter = new ImageView(context);
        shutter.setId(appId("exo_shutter"));
        shutter.setBackgroundColor(Color.BLACK);
        shutter.setScaleType(ImageView.ScaleType.CENTER_CROP);
        contentFrame.addView(shutter, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, 0, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public LingoVideoPlayer getPlayer() {
        return player;
    }

    /** Shows [player]'s video here, detaching the previous player. */
    public void setPlayer(LingoVideoPlayer player) {
        if (this.player == player) return;
        if (this.player != null) {
            SimpleExoPlayer old = this.player.getPlayer();
            old.removeVideoListener(videoListener);
            old.clearVideoSurfaceView(surfaceView);
        }
        this.player = player;
        shutter.setVisibility(View.VISIBLE);
        if (player != null) {
            SimpleExoPlayer exo = player.getPlayer();
            exo.addVideoListener(videoListener);
            exo.setVideoSurfaceView(surfaceView);
        }
    }

    /** 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom. */
    public int getResizeMode() {
        return contentFrame.getResizeMode();
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    /** Stored for the caller; this view draws no playback controls. */
    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    /** The SurfaceView the video is drawn on. */
    public View getVideoSurfaceView() {
        return surfaceView;
    }

    private int appId(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : View.generateViewId();
    }
}
