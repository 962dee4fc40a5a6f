// Stand-in for Matisse, which cannot be had here; written from the app's callers only.
package com.zhihu.matisse.filter;

import android.content.Context;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import java.util.Set;

/** Decides whether a picked item is accepted; only items of constraintTypes() are checked. */
public abstract class Filter {
    protected abstract Set<MimeType> constraintTypes();

    /** null accepts the item, anything else refuses it with that cause. */
    public abstract IncapableCause filter(Context context, Item item);

    protected boolean needFiltering(Context context, Item item) {
        for (MimeType type : constraintTypes()) {
            if (type.toString().equals(item.mimeType)) return true;
        }
        return false;
    }
}
