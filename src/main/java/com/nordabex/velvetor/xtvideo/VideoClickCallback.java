/*
 * Receives a video chosen or produced by one of the video screens.
 */
package com.nordabex.velvetor.xtvideo;

import com.nordabex.velvetor.model.XTVideo;

public interface VideoClickCallback {
    void onVideoClick(XTVideo video);
}
