// Stand-in for the vendored video trimmer's missing classes, which cannot be had here;
// written from the app's callers only.
package com.torlevel.vd_trimmer.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The trimmer screen's place: trimming needs ffmpeg, which is not here, so the source comes back untrimmed. */
public class PassThroughTrimmerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra(TrimVideo.VIDEO_URI);
        LogMessage.v("no ffmpeg here: returning " + source + " untrimmed");
        if (source == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putExtra(TrimVideo.TRIMMED_PATH, source));
        finish();
    }
}
