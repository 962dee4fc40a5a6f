/*
 * Decodes an image file into a Bitmap scaled down so its size in kilobytes roughly fits
 * sizeToMantain. The public method reads only the dimensions and shrinks both sides by the square
 * root of the size ratio, and the private overload decodes with a power-of-two sample size.
 */
package com.nordabex.velvetor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageCompressor {
    public Bitmap compress(File file, int sizeToMantain) {
        int heightTarget, widthTarget;
        int[] imageSize = getImageSize(file.getAbsolutePath());
        int width = imageSize[0];
        int height = imageSize[1];

        // Example: an 800 KB file of 4000x3000 with sizeToMantain 200 gives fractionMax sqrt(4) =
        // 2 and targets of 2000x1500; zero, negative, or values not below the file size keep the
        // dimensions.
        if(sizeToMantain > 0 && sizeToMantain < file.length() / 1024f){
            float fractionMax = (float) Math.sqrt((file.length() / 1024f) / sizeToMantain);
            width = (int) (width / fractionMax);
            height = (int) (height / fractionMax);
        }

        float fractionHeight = height / (float) imageSize[1];
        float fractionWidth = width / (float) imageSize[0];

        float fraction = Math.min(fractionHeight, fractionWidth);

        heightTarget = (int) (imageSize[1] * fraction);
        widthTarget = (int) (imageSize[0] * fraction);

        // A file already under the limit and not resized is decoded at full size.
        if(sizeToMantain > file.length() / 1024f && fraction == 1)
            return BitmapFactory.decodeFile(file.getAbsolutePath());

        return compress(file.getAbsolutePath(), widthTarget, heightTarget);
    }

    private int[] getImageSize(String imagePath) {
        int[] res = new int[2];

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(imagePath, options);

        res[0] = options.outWidth;
        res[1] = options.outHeight;
        return res;
    }

    private Bitmap compress(String imagePath, int widthTarget, int heightTarget) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int inSampleSize = 1;

        while (options.outHeight / inSampleSize > heightTarget || options.outWidth / inSampleSize > widthTarget) inSampleSize *= 2;

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }
}
