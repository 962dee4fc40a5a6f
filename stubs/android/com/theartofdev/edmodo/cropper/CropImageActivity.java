// Stand-in for Android Image Cropper, which cannot be had here; written from the app's callers only.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Shows nothing: answers at once with the source Uri as the "cropped" image. */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, source));
        finish();
    }
}
