/*
 * Maps a video's source type to a player: YouTube sources get the YouTube view player, and Vimeo
 * and Cloudinary sources share the ExoPlayer one, both built on the application context.
 */
package com.nordabex.velvetor.xtvideo;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTVideo;

public class XTVideoPlayerFactory {

    public VideoPlayerInterface videoPlayerFromVideo(XTVideo video){
        final VideoPlayerInterface videoplayer ;

        // A null video, a null source type or any other source type throws
        // IllegalArgumentException instead of returning null.
        if( video == null
                || video.getVideoSourceType() == null){
            throw new IllegalArgumentException("Video is illegal");
        }

        switch (video.getVideoSourceType()){
            case Youtube:{
                videoplayer = new XTYoutubePlayer(VelveTorApplication.getAppContext());
                break;
            }
            case Vimeo:
            case Cloudinary:{
                videoplayer = new XTExoPlayer(VelveTorApplication.getAppContext());
                break;
            }
            default:throw new IllegalArgumentException("Video type unacknowledged");
        }

        return videoplayer;
    }
}
