/*
 * Lists chats below a fixed header row at position 0, backed by a null placeholder in the
 * inherited items list. addItems and addOnlyHeader insert that placeholder, and the item methods
 * start their loops at index 1 so it is skipped. When the header view is created, a background
 * thread loads the archived and blocked counts and posts them to the main thread. That post
 * updates whichever header holder is stored at that moment. A data observer registered in the
 * constructor forwards every change to the OnListUpdate listeners.
 */
package com.nordabex.velvetor.chat.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.handlers.XTChatArchiveHandler;
import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;
import com.nordabex.velvetor.chat.model.XTListImageLoader;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.activity.chat.ArchivedChatsFragment;
import com.nordabex.velvetor.ui.activity.chat.BlockedChatsFragment;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Adapter responsible for presenting the list of chats.
 */

public class DialogListCustomAdapter extends DialogsListAdapter<IDialog> {

    private static final int  VIEWTYPE_HEADER = 0;

    private static final int VIEWTYPE_DEFAULT = 1;

    private static DialogListCustomAdapter instance;

    private RosterHeaderViewHolder headerViewHolder;

    private final Set<OnListUpdate> listUpdateSet = new HashSet<>();

    /**
     * A value of -1 marks the layout as not yet chosen, and getInstance then falls back to the
     * default chat layout.
     */
    private static int iItemLayoutId = -1;

    private static ImageLoader iImageLoader;

    /**
     * Synchronized so that two threads calling this together do not each build an adapter. The
     * default layout and loader are applied before the first construction.
     */
    public static synchronized DialogListCustomAdapter getInstance() {
        //built-in values
        if (iItemLayoutId == -1 || iImageLoader == null) {
            setPreInstance(R.layout.custom_dialog_chat, new XTListImageLoader());
        }

        if (instance == null) {
            instance = new DialogListCustomAdapter(iItemLayoutId, iImageLoader);
        }

        return instance;
    }

    private static void setPreInstance (int layoutId, ImageLoader imageLoader) {
        iImageLoader = imageLoader;
        iItemLayoutId = layoutId;
    }

    private DialogListCustomAdapter(final int layoutId, final ImageLoader imageLoader) {
        super (layoutId, imageLoader);

        // The adapter watches its own changes, so every notify call made by this class or the base
        // class reaches the listeners in listUpdateSet.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyListUpdateListener();
            }

            @Override
            public void onItemRangeChanged(final int positionStart, final int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                notifyListUpdateListener();
            }

            @Override
            public void onItemRangeChanged(final int positionStart, final int itemCount, final Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                notifyListUpdateListener();
            }

            @Override
            public void onItemRangeInserted(final int positionStart, final int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                notifyListUpdateListener();
            }

            @Override
            public void onItemRangeRemoved(final int positionStart, final int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                notifyListUpdateListener();
            }

            @Override
            public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                notifyListUpdateListener();
            }
        });
    }

    public void setHeaderArchivedNumber (final int number) {
        // Before the header has been created the count has nowhere to go and is dropped.
        if (headerViewHolder != null) {
            headerViewHolder.setArchivedNumber(number);
        }
    }

    public void setHeaderBlockedNumber (final int number) {
        if (headerViewHolder != null) {
            headerViewHolder.setBlockedNumber(number);
        }
    }

    @Override
    public BaseDialogViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Position 0 is always the header. Its archived and blocked counts are loaded on a
        // separate thread and set on the header once that thread ends.
        if (viewType == VIEWTYPE_HEADER) {
            final View view = inflater.inflate(R.layout.roster_header, parent, false);

            // The thread is an inner class, so when it finishes it calls setHeaderBlockedNumber
            // and setHeaderArchivedNumber on this adapter.
            final ThreadCustom countsThread = new ThreadCustom();

            // The header shows 0 until the thread posts the loaded counts. A count whose handler
            // threw stays 0.
            headerViewHolder = new RosterHeaderViewHolder(view, 0, 0);
            countsThread.start();
            return headerViewHolder;
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    // keeps a reference to the header holder instead of binding it as a dialog
    @Override
    public void onBindViewHolder(final BaseDialogViewHolder holder, final int position) {
        if (holder instanceof RosterHeaderViewHolder) {
            // The header is not bound through the base class because its item is the null
            // placeholder. The reference is refreshed here so that posted counts reach the holder
            // the list is showing now.
            headerViewHolder = (RosterHeaderViewHolder) holder;
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public OnDialogClickListener getOnDialogClickListener() {
        return super.getOnDialogClickListener();
    }

    public void registerOnListUpdate (final OnListUpdate listUpdate) {
        // The backing HashSet ignores a second registration of the same listener, so it is
        // notified once per change.
        listUpdateSet.add(listUpdate);
    }

    @Override
    public void addItem(final int position, final IDialog data){
        // Until addItems or addOnlyHeader has put the header placeholder in place, single items
        // are ignored, so they cannot end up at position 0.
        if (items.size() == 0) return;
        super.addItem(position, data);
    }

    @Override
    public void addItems(final List items){
        // Index 0 of the caller's list is used for the header placeholder, so the caller must pass
        // a modifiable list, and that list is changed.
        items.add(0, null);
        super.addItems(items);
    }

    public void addOnlyHeader(){
        final List<IDialog> newList = new ArrayList<>(1);
        newList.add(0, null);
        // The list is cleared first so the placeholder ends up as the only item. super.addItems is
        // called directly so that no second null is inserted.
        clear();
        super.addItems(newList);
    }

    @Override
    public IDialog getItemById(final String id) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // The loop starts at 1 so the header placeholder is never compared with the id.
        for (int i = 1; i < items.size(); i++) {

            if (items.get(i) == null && id == null) return null;
            else if (items.get(i) != null){
                if (items.get(i).getId().equals(id))
                    return items.get(i);
            }
        }
        return null;
    }

    @Override
    public void updateItemById(final IDialog newItem) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // The loop starts at 1 so the null header is not dereferenced. The first match is
        // replaced, and only its row is refreshed.
        for (int i = 1; i < items.size(); i++) {

            if (items.get(i).getId().equals(newItem.getId())) {
                items.set(i, newItem);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void deleteById(final String id) {
        // The loop starts at 1 so the header placeholder is never removed.
        for (int i = 1; i < items.size(); i++) {

            if (items.get(i).getId().equals(id)) {
                items.remove (i);
                notifyItemRemoved(i);
            }
        }
    }

    public List<IDialog> getItems (){
        return items;
    }

    private void notifyListUpdateListener () {
        // Listeners are called in HashSet order, which is not fixed.
        if (listUpdateSet.size() == 0) return;

        for (final OnListUpdate listUpdate : listUpdateSet) {
            listUpdate.onListUpdate();
        }
    }

    /**
     * Returns the view type of the item at {@code position} for the purposes
     * of view recycling.
     *
     * @param position the position of the item in the adapter to query
     */
    @Override
    public int getItemViewType (final int position) {
        // This matches the null placeholder that addItems and addOnlyHeader keep at index 0, so
        // that slot always gets the header layout.
        if (position == 0) {
            return VIEWTYPE_HEADER;
        }

        return VIEWTYPE_DEFAULT;
    }

    private static class RosterHeaderViewHolder extends BaseDialogViewHolder {
        private AppCompatTextView archivedTextView;
        private AppCompatTextView blockedTextView;

        RosterHeaderViewHolder(final View itemView, final int archivedNumber, final int blockedNumber) {
            super(itemView);

            init (archivedNumber, blockedNumber);
        }

        private void init(final int archivedNumber, final int blockedNumber) {
            blockedTextView = itemView.findViewById(R.id.roster_blocked_textview);
            archivedTextView = itemView.findViewById(R.id.roster_archived_textview);

            // The click handler casts the last displayed activity to MainActivity, so the header
            // only works while that activity is on screen. It opens the archived list with
            // setPopToRoster(true).
            archivedTextView.setOnClickListener(view -> {
                final Client client = Client.getInstance();

                final Activity lastActivity = client.getLastActivityDisplayed();
                final ArchivedChatsFragment archivedChatsFragment = ArchivedChatsFragment.newInstance();
                archivedChatsFragment.setPopToRoster(true);
                ((MainActivity) lastActivity).pushFragment(archivedChatsFragment);

            });

            // The initial counts are set through the activity's UI thread. The text views are
            // written from that thread even when the holder is built elsewhere.
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> setArchivedNumber(archivedNumber));

            blockedTextView.setOnClickListener(view -> {
                final Client client = Client.getInstance();

                final Activity lastActivity = client.getLastActivityDisplayed();
                ((MainActivity) lastActivity).pushFragment(BlockedChatsFragment.newInstance());
            });

            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> setBlockedNumber(blockedNumber));

        }

        public void setArchivedNumber(final int number) {
            Resources resources = VelveTorApplication.getAppContext().getResources();
            // The count is passed as a format argument to the archived_chats string.
            archivedTextView.setText(resources.getString(R.string.archived_chats, number));
        }

        public void setBlockedNumber(final int number) {
            // The count is appended in parentheses. With a count of 3 this gives the blocked_users
            // text followed by " (3)".
            String fullSentence = VelveTorApplication.getAppContext().getResources().getString(R.string.blocked_users) + " (" + number + ")";
            blockedTextView.setText(fullSentence);
        }

        @Override
        public void onBind(Object dialog) {

        }
    }

    /**
     * Loads both header counts off the main thread, since the handlers can throw parser and I/O
     * exceptions.
     */
    private class ThreadCustom extends Thread {
        private int blockListCount = 0;
        private int archivedCount = 0;

        public int getArchivedCount() { return archivedCount; }

        public int getBlockListCount() { return blockListCount; }

        public void run() {
            try {
                // Both counts sit in one try block, so if blockListCount throws, archivedCount is
                // never requested and both counts stay 0.
                blockListCount = XTChatPrivacyListHandler.getInstance().blockListCount();
                archivedCount = XTChatArchiveHandler.getInstance().archivedCount();
            } catch (final ParserConfigurationException | SAXException | IOException | ParseException e) {
                e.printStackTrace();
            }

            // The values are copied into final locals so the lambda can capture them. The lambda
            // then runs on the main looper, where the header's views may be changed.
            final int blocked = blockListCount;
            final int archived = archivedCount;
            new Handler(Looper.getMainLooper()).post(() -> {
                setHeaderBlockedNumber(blocked);
                setHeaderArchivedNumber(archived);
            });
        }
    }

    public interface OnListUpdate {
        void onListUpdate ();
    }
}
