// Stand-in for Matisse, which cannot be had here; written from the app's callers only.
// It opens the system picker instead of Matisse's own gallery.
package com.zhihu.matisse;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * from(fragment).choose(types)...forResult(code) opens the system picker for those types;
 * obtainResult(data) reads the picked Uris, applying that request's filters and maxSelectable.
 */
public final class Matisse {
    private static SelectionCreator lastRequest;
    private static Context appContext;
    private final Fragment fragment;

    private Matisse(Fragment fragment) { this.fragment = fragment; }

    public static Matisse from(Fragment fragment) { return new Matisse(fragment); }

    public SelectionCreator choose(Set<MimeType> mimeTypes) { return new SelectionCreator(mimeTypes); }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> picked = new ArrayList<>(), accepted = new ArrayList<>();
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
        if (clip == null && data.getData() != null) picked.add(data.getData());
        if (lastRequest == null) return picked;
        // Filters run once the system picker returns, while Matisse runs them in its gallery as
        // each item is tapped.
        for (Uri uri : picked) {
            IncapableCause cause = null;
            for (Filter f : lastRequest.filters) {
                if (cause == null) cause = f.filter(appContext, new Item(uri, appContext.getContentResolver().getType(uri)));
            }
            // Picks past maxSelectable are dropped silently; Matisse's gallery stops selection at
            // the max.
            if (cause == null && accepted.size() < lastRequest.maxSelectable) accepted.add(uri);
            // A DIALOG cause shows as a toast here too; Matisse opens a dialog for it.
            if (cause != null && cause.form != IncapableCause.NONE) Toast.makeText(appContext, cause.message, Toast.LENGTH_LONG).show();
        }
        return accepted;
    }

    public final class SelectionCreator {
        private final Set<MimeType> mimeTypes;
        private final List<Filter> filters = new ArrayList<>();
        private int maxSelectable = 1;

        SelectionCreator(Set<MimeType> mimeTypes) { this.mimeTypes = mimeTypes; }

        /**
         * A max below one becomes one here, while Matisse throws IllegalArgumentException.
         */
        public SelectionCreator maxSelectable(int max) { maxSelectable = Math.max(1, max); return this; }
        public SelectionCreator addFilter(Filter filter) { filters.add(filter); return this; }
        /** The system picker draws its own thumbnails. */
        public SelectionCreator imageEngine(ImageEngine engine) { return this; }
        /** The system picker offers only the chosen types anyway. */
        public SelectionCreator showSingleMediaType(boolean single) { return this; }
        /** The system picker has its own look. */
        public SelectionCreator theme(int themeId) { return this; }

        public void forResult(int requestCode) {
            lastRequest = this;
            appContext = fragment.requireContext().getApplicationContext();
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType t : mimeTypes) types[i++] = t.toString();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(types.length == 1 ? types[0] : "*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, types)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
