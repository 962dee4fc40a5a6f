// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.commons.models;

/** Marker for messages carrying content besides text. */
public interface MessageContentType extends IMessage {

    /** A message that may carry an image; a null url means it shows as text. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
