/*
 * Wraps an ExoPlayer in a RelativeLayout that shows a thumbnail until playback starts, then swaps
 * it for the player surface. setVideo stores the source URL and loads a thumbnail. play prepares a
 * media source, chosen from the URL's type or clipped to a time range, on the UI thread of the
 * activity Client last displayed. stop returns to the thumbnail and marks the player unprepared,
 * so the next play prepares again. Player state changes and errors go to an optional listener, and
 * a lifecycle passed to setLifecycle releases the player on destroy.
 */
package com.nordabex.velvetor.xtvideo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class XTExoPlayer extends RelativeLayout implements VideoPlayerInterface, Player.EventListener, LifecycleObserver {

    public static final String TAG = "XTExoPlayer";
    /**
     * Ten seconds in milliseconds. init uses it for the minimum buffer, the maximum buffer and
     * both playback-start thresholds, so about 10 s of media must be buffered before playback
     * starts or resumes after a rebuffer.
     */
    private final int BUFFER_MS = 1000*10; //buffer 10s

    private SimpleExoPlayer exoPlayer;
    private PlayerView playerView;
    private RelativeLayout coverLayout;
    private XTVideo XTVideo;
    private OnCoverClickListener coverClickListener;
    private String video;
    private ImageView thumb;
    private ImageView playButton;
    private exoPlayerListener exoPlayerListener;

    boolean playWhenReady = false;
    private boolean showController = false;
    /**
     * True once a prepare step has run. play only prepares while it is false, and stop and
     * killPlayer clear it.
     */
    private boolean isPrepared = false;
    int repeatMode = Player.REPEAT_MODE_OFF;

    public XTExoPlayer(Context context) {
        super(context);
        init(context);
    }

    public XTExoPlayer(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public XTExoPlayer(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this, so each instance owns one player from construction.
     */
    public void init(Context context) {

        playerView = new PlayerView(context);
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setVisibility(View.GONE);

        thumb = new ImageView(context);
        thumb.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        thumb.setBackgroundColor(context.getResources().getColor(R.color.black));
        thumb.setVisibility(View.VISIBLE);

        coverLayout = new RelativeLayout(context);
        coverLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        coverLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(coverClickListener != null) coverClickListener.onClick(XTExoPlayer.this);
            }
        });

        playButton = new ImageView(context);
        playButton.setImageResource(R.drawable.ic_playbutton);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(VelveTorApplication.dpToPx(60), VelveTorApplication.dpToPx(60));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        playButton.setLayoutParams(layoutParams);

        // Order sets stacking: coverLayout is added last, so it lies above the thumbnail, surface
        // and play button and receives taps across the whole view, passing them to
        // coverClickListener.
        addView(thumb);
        addView(playerView);
        addView(playButton);
        addView(coverLayout);

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(BUFFER_MS, BUFFER_MS, BUFFER_MS, BUFFER_MS)
                .createDefaultLoadControl();
        exoPlayer = new SimpleExoPlayer.Builder(context).setLoadControl(loadControl).build();

        exoPlayer.setRepeatMode(repeatMode);
        exoPlayer.addListener(this);
        playerView.setPlayer(exoPlayer);
    }

    /**
     * ExoPlayer's seekTo takes milliseconds, so startT is read as milliseconds.
     */
    public void setStartPosition(long startT) {
        exoPlayer.seekTo(startT);
    }

    /**
     * Builds the source for the stored URL and prepares it with the position reset to the start.
     * It then applies the stored playWhenReady flag, not play's autoplay argument.
     */
    private void preparePlayer() {
        Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
            MediaSource source = getMediaSource(getContext(), this.video);
            exoPlayer.prepare(source, true, false);
            exoPlayer.setPlayWhenReady(this.playWhenReady);
            this.isPrepared = true;
        });
    }

    /**
     * Same steps as preparePlayer, but with a clipped progressive source; startT and endT are
     * milliseconds.
     */
    private void preparePlayer(long startT, long endT) {
        Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
            ClippingMediaSource source = getClippingMediaSource(getContext(), this.video, startT, endT);
            exoPlayer.prepare(source, true, false);
            exoPlayer.setPlayWhenReady(this.playWhenReady);
            this.isPrepared = true;
        });
    }

    public View getPlayerView() {
        return playerView;
    }


    @Override
    public void stopVideo() {
        stop();
    }

    @Override
    public void playVideo() {
        play(true, true);
    }

    @Override
    public void playPause() {
        // A buffering video counts as playing, so it gets paused; otherwise playback resumes with
        // controls and autoplay.
        if (isPlaying())
            pause();
        else
            play(true, true);
    }

    /**
     * The source string drives both playback and the thumbnail. getThumbnail reads the media
     * through MediaMetadataRetriever on the calling thread.
     */
    @Override
    public void setVideo(XTVideo video) {
        this.XTVideo = video;
        this.video = video.getSource();
        this.thumb.setImageDrawable(getThumbnail());
    }

    @Override
    public XTVideo getVideo() {
        return this.XTVideo;
    }

    @Override
    public void setLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(this);
    }

    @Override
    public void setOnClickCoverListener(OnCoverClickListener listener) {
        this.coverClickListener = listener;
    }

    public void hidePlayButton () {
        playButton.setVisibility(GONE);
    }


    /**
     * labelRes 0 means the app label is a literal string in nonLocalizedLabel. The result is the
     * user agent for the data source factories.
     */
    private static String getApplicationName() {
        int stringId = VelveTorApplication.getAppContext().getApplicationInfo().labelRes;
        return stringId == 0 ? VelveTorApplication.getAppContext().getApplicationInfo().nonLocalizedLabel.toString() : VelveTorApplication.getAppContext().getString(stringId);
    }

    /**
     * Util.inferContentType works from the file extension. .mpd gives DASH, .m3u8 gives HLS over a
     * plain HTTP factory, and unmatched URLs are treated as progressive files. Types with no case,
     * such as SmoothStreaming, throw IllegalStateException.
     */
    public static MediaSource getMediaSource(Context context, String video) {
        String appName = getApplicationName();
        DefaultDataSourceFactory defDataSFactory = new DefaultDataSourceFactory(context, appName);

        MediaSource mediaSource;
        int type = Util.inferContentType(video);

        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(defDataSFactory).createMediaSource(Uri.parse(video));
                break;
            case C.TYPE_HLS:
                DataSource.Factory httpDataSource = new DefaultHttpDataSourceFactory(appName);

                mediaSource = new HlsMediaSource.Factory(httpDataSource).createMediaSource(Uri.parse(video));

                break;
            case C.TYPE_OTHER: // progressive stream
                mediaSource = new ProgressiveMediaSource.Factory(defDataSFactory, new DefaultExtractorsFactory()).createMediaSource(Uri.parse(video));
                break;
            default:
                throw new IllegalStateException();
        }

        return mediaSource;
    }

    /**
     * Always progressive, whatever the URL type. ClippingMediaSource takes microseconds, so startT
     * 2000 and endT 5000 become 2,000,000 and 5,000,000, the 2 s to 5 s span.
     */
    private ClippingMediaSource getClippingMediaSource(Context context, String video, long startT, long endT) {
        String appName = getApplicationName();
        DefaultDataSourceFactory defDataSFactory = new DefaultDataSourceFactory(context, appName);

        MediaSource mediaSource = new ProgressiveMediaSource.Factory(defDataSFactory, new DefaultExtractorsFactory()).createMediaSource(Uri.parse(video));
        return new ClippingMediaSource(mediaSource, startT*1000, endT*1000);
    }

    /**
     * Content URIs are resolved to a file path through MediaStore and thumbnailed at MINI_KIND
     * size. Other strings use the path overload when they start with the file separator, and the
     * URL-with-headers overload otherwise, taking the frame at 1 µs. Any runtime or IO failure
     * returns null, which clears the image over the black background.
     */
    private BitmapDrawable getThumbnail() {
        Uri uri = Uri.parse(this.video);
        if (uri == null) return null;
        Bitmap bitmap = null;
        try {
            if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                bitmap = ThumbnailUtils.createVideoThumbnail(XTExoPlayer.getVideoPathFromContentUri(uri), MediaStore.Images.Thumbnails.MINI_KIND);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                if(this.video.startsWith(File.separator)) {
                    retriever.setDataSource(this.video);
                } else {
                    retriever.setDataSource(this.video, new HashMap<String, String>());
                }
                bitmap = retriever.getFrameAtTime(1);
                } finally {
                    retriever.release();
                }
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }

        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    /**
     * getFrameAtTime reads its argument as microseconds. Unlike getThumbnail, failures from
     * setDataSource or frame reading propagate to the caller.
     */
    public void setThumbAtTime(long seconds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
        if(this.video.startsWith(File.separator)) {
            retriever.setDataSource(this.video);
        } else {
            retriever.setDataSource(this.video, new HashMap<String, String>());
        }
        frame = retriever.getFrameAtTime(seconds);
        } finally {
            try { retriever.release(); } catch (IOException ignored) { }
        }
        this.thumb.setImageDrawable(new BitmapDrawable(getContext().getResources(), frame));
    }

    /**
     * Validation only: an unopenable source throws IllegalArgumentException, which reaches the
     * caller after the retriever is released.
     */
    public static void verifySourceForThumbnail(String source) throws IllegalArgumentException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
        } finally {
            try { retriever.release(); } catch (IOException ignored) { }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the resolver gives no cursor. The
     * cursor is closed even if getColumnIndexOrThrow throws.
     */
    public static String getVideoPathFromContentUri(Uri contentUri) {
        String videoPath = null;

        String[] sNewData = {MediaStore.Images.ImageColumns.DATA};

        Cursor cursor = VelveTorApplication.getAppContext().getContentResolver().query(contentUri, sNewData, null, null, null);
        if (cursor == null) return null;
        try {
            cursor.moveToFirst();

            videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
        } finally {
            cursor.close();
        }

        return videoPath;
    }

    /**
     * The Player.EventListener methods below forward state changes and errors here when a listener
     * is set.
     */
    public interface exoPlayerListener {
        void exoPlayerStateChanged(boolean playWhenReady, int playbackState);
        void exoPlayerError(ExoPlaybackException error);
    }

    public void setExoPlayerListener (exoPlayerListener listener) {
        this.exoPlayerListener = listener;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (this.exoPlayerListener != null)
            exoPlayerListener.exoPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (this.exoPlayerListener != null)
            exoPlayerListener.exoPlayerError(error);
    }

    public void killPlayer() {
        if(this.exoPlayer != null) {
            this.exoPlayer.release();
            this.isPrepared = false;
        }
    }

    /**
     * Prepares only when unprepared, so a paused video resumes where it stopped.
     */
    public void play(boolean showController, boolean autoplay) {
        thumb.setVisibility(GONE);
        playerView.setVisibility(VISIBLE);
        if(!this.isPrepared) preparePlayer();
        playerView.setUseController(showController);
        playerView.showController();
        exoPlayer.setPlayWhenReady(autoplay);
    }

    /**
     * Always prepares a new clipped source, so each call restarts from the clip's start.
     */
    public void play(long startT, long endT, boolean showController, boolean autoplay) {
        thumb.setVisibility(GONE);
        playerView.setVisibility(VISIBLE);
        preparePlayer(startT, endT);
        playerView.setUseController(showController);
        playerView.showController();
        exoPlayer.setPlayWhenReady(autoplay);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * The thumbnail replaces the surface, and the next play rebuilds the source.
     */
    public void stop() {
        exoPlayer.stop();
        this.isPrepared = false;
        playerView.setVisibility(GONE);
        thumb.setVisibility(VISIBLE);
    }

    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlaybackState() != Player.STATE_ENDED && exoPlayer.getPlaybackState() != Player.STATE_IDLE && exoPlayer.getPlayWhenReady();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * Accepts only REPEAT_MODE_OFF through REPEAT_MODE_ALL (0 to 2). A value such as 3 is ignored
     * and the previous mode stays.
     */
    public void setRepeatMode(int repeatMode) {
        if(repeatMode >= Player.REPEAT_MODE_OFF && repeatMode <= Player.REPEAT_MODE_ALL) {
            this.repeatMode = repeatMode;
            exoPlayer.setRepeatMode(repeatMode);
        }
    }

    public void setShowController(boolean showController) {
        this.showController = showController;
    }

    /**
     * Runs when the lifecycle registered through setLifecycle reaches ON_DESTROY.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onFragmentDestroy() {
        killPlayer();
    }
}
