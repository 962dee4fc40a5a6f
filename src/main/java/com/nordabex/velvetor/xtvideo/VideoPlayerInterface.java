/*
 * Controls a video player whose view VideoFullScreenDialog moves into its container, starting it
 * with playVideo and halting it with stopVideo.
 */
package com.nordabex.velvetor.xtvideo;

import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.nordabex.velvetor.model.XTVideo;

public interface VideoPlayerInterface  {
    void playVideo();
    void stopVideo();
    void setVideo(XTVideo video);
    XTVideo getVideo();
    void playPause();
    View getPlayerView();
    void setOnClickCoverListener(OnCoverClickListener listener);
    void setLifecycle(Lifecycle lifecycle);
}
