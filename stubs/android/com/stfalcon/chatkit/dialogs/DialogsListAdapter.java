// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Keeps a list of dialogs and shows each through a BaseDialogViewHolder. The default row is the
 * given item layout (views looked up by the names dialogAvatar, dialogName, dialogLastMessage,
 * dialogDate, dialogUnreadBubble) or, without one, a row built in code.
 */
public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.BaseDialogViewHolder> {

    protected List<DIALOG> items = new ArrayList<>();
    private final int itemLayoutId;
    private final ImageLoader imageLoader;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;
    private DateFormatter.Formatter datesFormatter;

    public DialogsListAdapter(ImageLoader imageLoader) { this(0, imageLoader); }

    public DialogsListAdapter(int itemLayoutId, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.imageLoader = imageLoader;
    }

    @Override
    public BaseDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // When no item layout is given (id 0), this stub builds a plain row in code and finds its
        // views by tag, unlike ChatKit, which inflates its own default dialog item layout with its
        // own styled views.
        View view = itemLayoutId != 0
                ? LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false)
                : defaultRow(parent.getContext());
        return new DefaultDialogViewHolder(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseDialogViewHolder holder, int position) {
        final DIALOG dialog = items.get(position);
        holder.itemView.setOnClickListener(dialog == null ? null : v -> {
            if (onDialogClickListener != null) onDialogClickListener.onDialogClick(dialog);
        });
        holder.itemView.setOnLongClickListener(dialog == null ? null : v -> {
            if (onDialogLongClickListener == null) return false;
            onDialogLongClickListener.onDialogLongClick(dialog);
            return true;
        });
        holder.onBind(dialog);
    }

    @Override
    public int getItemCount() { return items.size(); }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) { onDialogClickListener = listener; }
    public OnDialogClickListener<DIALOG> getOnDialogClickListener() { return onDialogClickListener; }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> listener) {
        onDialogLongClickListener = listener;
    }

    /** Formats the last-message date of the default rows; without it the time (HH:mm) is shown. */
    public void setDatesFormatter(DateFormatter.Formatter formatter) {
        datesFormatter = formatter;
        notifyDataSetChanged();
    }

    public void addItem(int position, DIALOG dialog) {
        items.add(position, dialog);
        notifyItemInserted(position);
    }

    /** Appends the dialogs after the current ones. */
    public void addItems(List<DIALOG> newItems) {
        if (newItems == null || newItems.isEmpty()) return;
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** The first dialog with this id, or null. Null entries are skipped. */
    public DIALOG getItemById(String id) {
        for (DIALOG dialog : items) { if (dialog != null && Objects.equals(dialog.getId(), id)) return dialog; }
        return null;
    }

    /** Replaces the dialog that has the same id; does nothing if there is none. */
    public void updateItemById(DIALOG item) {
        for (int i = 0; i < items.size(); i++) {
            DIALOG dialog = items.get(i);
            if (dialog != null && Objects.equals(dialog.getId(), item.getId())) {
                items.set(i, item);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /** Removes every dialog with this id. */
    public void deleteById(String id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            DIALOG dialog = items.get(i);
            if (dialog != null && Objects.equals(dialog.getId(), id)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /** Index of the dialog (by equals), or -1. */
    public int getDialogPosition(DIALOG dialog) { return items.indexOf(dialog); }

    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) return;
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Sorts with the comparator. Its type is not generic so that a lambda passed through a raw
     * adapter (as the app does) still sees IDialog parameters.
     */
    public void sort(DialogComparator comparator) {
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    /** Newest last message first; dialogs without a last message or date go last. */
    public void sortByLastMessageDate() {
        Collections.sort(items, (a, b) -> {
            Date da = lastDate(a), db = lastDate(b);
            if (da == null || db == null) return da == null ? (db == null ? 0 : 1) : -1;
            return db.compareTo(da);
        });
        notifyDataSetChanged();
    }

    private static Date lastDate(IDialog dialog) {
        IMessage last = dialog == null ? null : dialog.getLastMessage();
        return last == null ? null : last.getCreatedAt();
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }

    public interface DialogComparator extends Comparator<IDialog> { }

    /** Base of every dialog row holder; onBind(DIALOG) comes from ViewHolder. */
    public abstract static class BaseDialogViewHolder<DIALOG extends IDialog> extends ViewHolder<DIALOG> {
        public BaseDialogViewHolder(View itemView) { super(itemView); }
    }

    private class DefaultDialogViewHolder extends BaseDialogViewHolder<DIALOG> {
        private final ImageView avatar;
        private final TextView name, lastMessage, date, unread;

        DefaultDialogViewHolder(View itemView) {
            super(itemView);
            avatar = find(itemView, "dialogAvatar");
            name = find(itemView, "dialogName");
            lastMessage = find(itemView, "dialogLastMessage");
            date = find(itemView, "dialogDate");
            unread = find(itemView, "dialogUnreadBubble");
        }

        @Override
        public void onBind(DIALOG dialog) {
            IMessage last = dialog == null ? null : dialog.getLastMessage();
            Date when = last == null ? null : last.getCreatedAt();
            if (name != null) name.setText(dialog == null ? null : dialog.getDialogName());
            if (lastMessage != null) lastMessage.setText(last == null ? null : last.getText());
            if (date != null) {
                date.setText(when == null ? null : datesFormatter != null
                        ? datesFormatter.format(when) : DateFormatter.format(when, DateFormatter.Template.TIME));
            }
            if (unread != null) {
                int count = dialog == null ? 0 : dialog.getUnreadCount();
                unread.setText(String.valueOf(count));
                unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
            if (avatar != null && imageLoader != null && dialog != null) {
                imageLoader.loadImage(avatar, dialog.getDialogPhoto(), null);
            }
        }
    }

    /** Finds a view by resource id name (app layouts) or, failing that, by tag (code-built rows). */
    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View root, String name) {
        Context c = root.getContext();
        int id = c.getResources().getIdentifier(name, "id", c.getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        return (V) (v != null ? v : root.findViewWithTag(name));
    }

    private static View defaultRow(Context c) {
        int pad = Math.round(8 * c.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(c);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        ImageView avatar = new ImageView(c);
        avatar.setTag("dialogAvatar");
        row.addView(avatar, new LinearLayout.LayoutParams(pad * 6, pad * 6));
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        for (String tag : new String[]{"dialogName", "dialogLastMessage", "dialogDate", "dialogUnreadBubble"}) {
            TextView t = new TextView(c);
            t.setTag(tag);
            t.setSingleLine(true);
            texts.addView(t);
        }
        row.addView(texts);
        return row;
    }
}
