// Stand-in for Spotlight, which cannot be had here; written from the app's callers only.
package com.takusemba.spotlight;

public interface OnSpotlightListener {
    void onStarted();
    void onEnded();
}
