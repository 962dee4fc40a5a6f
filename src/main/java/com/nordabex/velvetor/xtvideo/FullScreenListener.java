/*
 * Callbacks for entering full screen with a given player, and leaving it.
 */
package com.nordabex.velvetor.xtvideo;

public interface FullScreenListener {
    void onEnter(VideoPlayerInterface videoPlayerInterface);

    void onExit();
}
