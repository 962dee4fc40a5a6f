/*
 * Callback through which a hosted ad detail reports a private chat tap.
 */
package com.nordabex.velvetor.share;

public interface SharedAdListener {
    void onPrivateChatClicked();
}
