// Stand-in for Android-FFmpeg, which cannot be had here; written from the app's callers only.
// Its binary is the machine's ffmpeg (Debian's package), which the trimmer stand-in runs.
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.IOException;

public final class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    private FFmpeg() { }

    public static FFmpeg getInstance(Context context) { return INSTANCE; }

    /** Whether an ffmpeg binary runs here; without one the app takes its own fallback. */
    public boolean isSupported() {
        try {
            return new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
