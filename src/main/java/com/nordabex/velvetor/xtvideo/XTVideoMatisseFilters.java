/*
 * Limits which picked videos may be selected: for the listed video MIME types it reads the item's
 * duration and rejects clips over ten seconds when FFmpeg is not supported on the device, and
 * every other item passes.
 */
package com.nordabex.velvetor.xtvideo;

import android.content.Context;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.HashSet;
import java.util.Set;

import nl.bravobit.ffmpeg.FFmpeg;

public class XTVideoMatisseFilters extends Filter {

    XTVideoMatisseFilters(){

        //no-op
    }

    @Override
    protected Set<MimeType> constraintTypes() {
        return new HashSet<MimeType>() {{
            add(MimeType.MPEG);
            add(MimeType.MP4);
            add(MimeType.QUICKTIME);
            add(MimeType.THREEGPP);
            add(MimeType.THREEGPP2);
            add(MimeType.MKV);
            add(MimeType.AVI);
        }};
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        // Items whose type falls outside constraintTypes skip the check; null tells the picker the
        // item is selectable.
        if (!needFiltering(context, item)) {
            return null;
        }

        long durationMs = VideoUtils.getVideoDuration(item.getContentUri());
        VideoUtils.getVideoResolution(item.getContentUri());

        // Videos longer than 10 seconds need FFmpeg support on the device
        if (durationMs > 10000L && !FFmpeg.getInstance(VelveTorApplication.getAppContext()).isSupported()) {
            // For example, 12000 ms without FFmpeg is refused here, while 8000 ms, or any length
            // when FFmpeg is supported, returns null below.
            return new IncapableCause(0, context.getString(R.string.video_matisse_error));
        }

        return null;
    }
    
}
