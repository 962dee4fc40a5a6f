/*
 * A RelativeLayout wraps an embedded YouTube player view with a cover layer on top and exposes it
 * through VideoPlayerInterface. The player arrives asynchronously in onReady; until then setVideo
 * only stores the source as the video id, and onReady cues it. Play and stop act only once both an
 * id and the player exist, and stop re-cues the video at zero. Native controls are built in
 * onReady, and state changes show the time, duration and seek bar while playing and hide them when
 * unstarted.
 */
package com.nordabex.velvetor.xtvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.DefaultPlayerUiController;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTVideo;

import java.io.Serializable;

public class XTYoutubePlayer  extends RelativeLayout
        implements VideoPlayerInterface,
        YouTubePlayerListener,
        Serializable {

    private XTVideo video;
    private String videoId;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Null until onReady; getYouTubePlayer may return null before then.
     */
    private YouTubePlayer youTubePlayer;
    /**
     * Created in onReady and used by onStateChange to toggle the time displays.
     */
    private DefaultPlayerUiController playerUiController;
    private RelativeLayout coverLayout;
    private OnCoverClickListener coverClickListener;
    private Context context;

    public XTYoutubePlayer(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public XTYoutubePlayer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public XTYoutubePlayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init(){
        setBackgroundColor(context.getResources().getColor(R.color.black));
        youTubePlayerView = new YouTubePlayerView(context);
        // Automatic initialization is off so that the explicit initialize call, with this as
        // listener and custom options, is the one that sets the player up.
        youTubePlayerView.setEnableAutomaticInitialization(false);
        // The player's own web controls are off: the native controls come with onReady. Time,
        // duration and seek bar are shown only once playback starts.
        youTubePlayerView.initialize(this, true, new IFramePlayerOptions.Builder().controls(0).build());


        youTubePlayerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Matches the player's size and is added after it, so it sits on top, takes the taps and
        // forwards them to the listener with this wrapper as the clicked player.
        coverLayout = new RelativeLayout(context);
        coverLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        coverLayout.setOnClickListener(v -> {
            if (coverClickListener != null) {
                coverClickListener.onClick(this);
            }
        });
        addView(youTubePlayerView);
        addView(coverLayout);

    }

    private void setVideoId(String videoId){
        this.videoId = videoId;
    }

    public YouTubePlayerView getYouTubePlayerView() {
        return youTubePlayerView;
    }

    public YouTubePlayer getYouTubePlayer() {
        return youTubePlayer;
    }

    @Override
    public void setVideo(XTVideo video) {
        this.video = video;
        // The source is used directly as the YouTube video id; a null video throws here.
        this.setVideoId(video.getSource());
        // If the player is ready, the new id is cued at zero seconds, loaded but not playing;
        // otherwise onReady cues it.
        if (youTubePlayer != null) {
            youTubePlayer.cueVideo(videoId,0.0f);
        }
    }

    @Override
    public void playVideo() {
        // Calls before onReady, or with an empty id, do nothing rather than queue playback.
        if (videoId != null
               && !videoId.isEmpty()) {
           if (youTubePlayer != null) {
               youTubePlayer.play();
           }
        }
    }

    @Override
    public void stopVideo() {
        if (videoId != null
               && !videoId.isEmpty()
               && youTubePlayer != null){
            // Cueing again at zero returns to the start without playing, which serves as stop.
            youTubePlayer.cueVideo(videoId, 0.0f);
        }
    }

    @Override
    public void playPause() {

    }

    @Override
    public XTVideo getVideo() {
        return video;
    }

    @Override
    public void setLifecycle(Lifecycle lifecycle) {
        // Registers the inner view so it follows the host lifecycle.
        lifecycle.addObserver(youTubePlayerView);
    }

    @Override
    public void setOnClickCoverListener(OnCoverClickListener listener) {
        this.coverClickListener = listener;
    }

    @Override
    public View getPlayerView() {
        // Returns the inner YouTube view, not this layout, so the cover is not part of it.
        return youTubePlayerView;
    }

    @Override
    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
        // The custom controller replaces the web controls turned off in init; the player is stored
        // only after it is configured, then any id set earlier is cued.
        playerUiController = new DefaultPlayerUiController(youTubePlayerView, youTubePlayer);
        youTubePlayerView.setCustomPlayerUi(playerUiController.getRootView());
        playerUiController.showVideoTitle(false);
        playerUiController.showFullscreenButton(false);
        playerUiController.showYouTubeButton(false);
        playerUiController.showUi(true);
        playerUiController.showDuration(false);
        playerUiController.showCurrentTime(false);
        playerUiController.showSeekBar(false);
        this.youTubePlayer = youTubePlayer;
        if ( videoId != null
                && !videoId.isEmpty()) {
            youTubePlayer.cueVideo(videoId,0.0f);
        }
    }

    @Override
    public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState playerState) {
        // Other states such as paused or buffering leave the controls as they were, so a paused
        // video keeps its seek bar.
        if (playerState == PlayerConstants.PlayerState.PLAYING) {
            playerUiController.showDuration(true);
            playerUiController.showCurrentTime(true);
            playerUiController.showSeekBar(true);
        }
        if (playerState == PlayerConstants.PlayerState.UNSTARTED) {
            playerUiController.showDuration(false);
            playerUiController.showCurrentTime(false);
            playerUiController.showSeekBar(false);
        }
    }

    @Override
    public void onPlaybackQualityChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackQuality playbackQuality) {

    }

    @Override
    public void onPlaybackRateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackRate playbackRate) {

    }

    @Override
    public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError playerError) {

    }

    @Override
    public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float v) {

    }

    @Override
    public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float v) {

    }

    @Override
    public void onVideoLoadedFraction(@NonNull YouTubePlayer youTubePlayer, float v) {

    }

    @Override
    public void onVideoId(@NonNull YouTubePlayer youTubePlayer, @NonNull String s) {

    }

    @Override
    public void onApiChange(@NonNull YouTubePlayer youTubePlayer) {

    }
}
