// Stand-in for the vendored video trimmer's missing classes, which cannot be had here;
// written from the app's callers only.
package com.torlevel.vd_trimmer.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

/**
 * The trimmer screen's place, without its range picker (the whole clip is kept): runs the
 * machine's ffmpeg on the source file, re-encoding it to the compress option's size, frame rate
 * and bit rate when there is one (else an accurate cut re-encodes it as it is), and hands back the
 * new file's path; cancelled when ffmpeg fails. The app only comes here when FFmpeg.isSupported().
 */
public class TrimmerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra(TrimVideo.VIDEO_URI);
        String trimmed = source == null ? null : trim(Uri.parse(source).getPath(),
                (CompressOption) getIntent().getSerializableExtra("trim_compress_option"));
        if (trimmed == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putExtra(TrimVideo.TRIMMED_PATH, trimmed));
        finish();
    }

    private String trim(String input, CompressOption compress) {
        File output = new File(getCacheDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
        ProcessBuilder ffmpeg = compress == null
                ? new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", input, output.getPath())
                : new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", input,
                        "-vf", "scale=" + compress.width + ":" + compress.height, "-r", String.valueOf(compress.frameRate),
                        "-b:v", compress.bitRate, output.getPath());
        try {
            Process run = ffmpeg.redirectErrorStream(true).start();
            String log = new String(run.getInputStream().readAllBytes());
            if (run.waitFor() == 0 && output.length() > 0) return output.getPath();
            LogMessage.e("ffmpeg could not trim " + input + ": " + log);
        } catch (IOException e) {
            LogMessage.e("ffmpeg could not run: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
