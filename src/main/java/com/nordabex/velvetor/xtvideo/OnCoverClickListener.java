/*
 * Callback run when a player's cover is clicked, receiving that player.
 */
package com.nordabex.velvetor.xtvideo;

public interface OnCoverClickListener {
    void onClick(VideoPlayerInterface videoPlayerInterface);
}
