// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.messages;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Chat list adapter. Items are Wrappers around messages and Date headers, newest at position 0;
 * each day's messages are followed (towards older positions) by a Date header of that day.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder> {
    /** How close (in items) to the oldest end a scroll must get to ask for more. */
    private static final int LOAD_MORE_THRESHOLD = 5;

    protected List<Wrapper> items = new ArrayList<>();
    private final MessageHolders holders;
    private final String senderId;
    private final ImageLoader imageLoader;
    private final SparseArray<OnMessageViewClickListener> viewClickListeners = new SparseArray<>();
    private DateFormatter.Formatter dateHeadersFormatter;
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loading;
    private int countAtLastLoad;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (loadMoreListener == null || !(rv.getLayoutManager() instanceof LinearLayoutManager)) return;
            int total = getItemCount();
            if (loading && total > countAtLastLoad) loading = false;
            int lastVisible = ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition();
            if (!loading && total > 0 && lastVisible + LOAD_MORE_THRESHOLD >= total) {
                loading = true;
                countAtLastLoad = total;
                loadMoreListener.onLoadMore(getMessagesCount(), total);
            }
        }
    };

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this(senderId, new MessageHolders(), imageLoader);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return holders.getHolder(parent, viewType); }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holders.bind(holder, items.get(position).item, false, imageLoader, null, null,
                dateHeadersFormatter, viewClickListeners);
    }

    @Override
    public int getItemViewType(int position) { return holders.getViewType(items.get(position).item, senderId); }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        rv.removeOnScrollListener(scrollListener);
        recyclerView = null;
    }

    /** Adds the newest message at position 0, with a Date header if it starts a new day. */
    public void addToStart(MESSAGE message, boolean scroll) {
        Date date = message.getCreatedAt();
        boolean header = date != null && !sameDayAsNewest(date);
        if (header) items.add(0, new Wrapper<>(date));
        items.add(0, new Wrapper<>(message));
        notifyItemRangeInserted(0, header ? 2 : 1);
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    private boolean sameDayAsNewest(Date date) {
        for (Wrapper w : items) {
            if (w.item instanceof IMessage) return DateFormatter.isSameDay(date, ((IMessage) w.item).getCreatedAt());
        }
        return false;
    }

    /**
     * Appends older messages (given newest first, or oldest first when reverse is true), adding a
     * Date header after each day's last one.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages == null || messages.isEmpty()) return;
        List<MESSAGE> list = new ArrayList<>(messages);
        if (reverse) java.util.Collections.reverse(list);
        int last = items.size() - 1;
        if (last >= 0 && items.get(last).item instanceof Date
                && DateFormatter.isSameDay((Date) items.get(last).item, list.get(0).getCreatedAt())) {
            items.remove(last);
            notifyItemRemoved(last);
        }
        int start = items.size();
        for (int i = 0; i < list.size(); i++) {
            Date date = list.get(i).getCreatedAt();
            items.add(new Wrapper<>(list.get(i)));
            if (date != null && (i == list.size() - 1 || !DateFormatter.isSameDay(date, list.get(i + 1).getCreatedAt()))) {
                items.add(new Wrapper<>(date));
            }
        }
        notifyItemRangeInserted(start, items.size() - start);
    }

    /** Replaces the first message with the same id; false if there is none. */
    public boolean update(MESSAGE message) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i).item;
            if (item instanceof IMessage && Objects.equals(((IMessage) item).getId(), message.getId())) {
                items.get(i).item = message;
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    public void clear(boolean notifyDataSetChanged) {
        items.clear();
        loading = false;
        countAtLastLoad = 0;
        if (notifyDataSetChanged) notifyDataSetChanged();
    }

    /** Number of messages, Date headers not counted. */
    public int getMessagesCount() {
        int count = 0;
        for (Wrapper w : items) { if (w.item instanceof IMessage) count++; }
        return count;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    /**
     * Called when the list is scrolled to within a few items of its oldest end; page is the
     * number of messages loaded and totalItemsCount the number of items (headers included).
     * It is asked again only after the list has grown.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) { this.loadMoreListener = loadMoreListener; }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    /** One list entry: a message or a Date header. */
    public static class Wrapper<DATA> {
        public DATA item;

        Wrapper(DATA item) { this.item = item; }
    }
}
