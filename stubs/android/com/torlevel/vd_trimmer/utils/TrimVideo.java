// Stand-in for the vendored video trimmer's missing classes, which cannot be had here;
// written from the app's callers only.
package com.torlevel.vd_trimmer.utils;

import android.content.Intent;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

/** activity(uri) collects TrimVideoOptions; start() launches TrimmerActivity with them. */
public final class TrimVideo {
    static final String VIDEO_URI = "trim_video_uri", TRIMMED_PATH = "trimmed_video_path";

    private TrimVideo() { }

    public static ActivityBuilder activity(String uri) { return new ActivityBuilder(uri); }

    public static String getTrimmedVideoPath(Intent intent) { return intent.getStringExtra(TRIMMED_PATH); }

    public static final class ActivityBuilder {
        private final String videoUri;
        private final TrimVideoOptions options = new TrimVideoOptions();

        ActivityBuilder(String videoUri) { this.videoUri = videoUri; }

        public ActivityBuilder setCompressOption(CompressOption option) { options.compressOption = option; return this; }
        public ActivityBuilder setAccurateCut(boolean accurate) { options.accurateCut = accurate; return this; }

        public void start(Fragment fragment, ActivityResultLauncher<Intent> launcher) {
            launcher.launch(new Intent(fragment.requireContext(), TrimmerActivity.class)
                    .putExtra(VIDEO_URI, videoUri)
                    .putExtra("trim_compress_option", options.compressOption)
                    .putExtra("trim_accurate_cut", options.accurateCut)
                    .putExtra("trim_type", options.trimType.name()));
        }
    }
}
