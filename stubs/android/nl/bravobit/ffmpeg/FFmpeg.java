// Stand-in for Android-FFmpeg, which cannot be had here; written from the app's callers only.
// No ffmpeg binary ships with this build, so isSupported() answers false.
package nl.bravobit.ffmpeg;

import android.content.Context;

public final class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    private FFmpeg() { }

    public static FFmpeg getInstance(Context context) { return INSTANCE; }

    /** false: there is no ffmpeg binary to run. */
    public boolean isSupported() { return false; }
}
