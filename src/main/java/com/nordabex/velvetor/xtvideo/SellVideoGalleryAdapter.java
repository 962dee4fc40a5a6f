/*
 * Shows a sell listing's video as a single RecyclerView row. While the adapter holds no video the
 * row is an add button; otherwise it is the first video, with its own layout when that video is
 * still waiting to upload. getItemViewType picks the layout from the items list, and
 * onBindViewHolder hands the video to SellVideoViewHolder, which builds and sizes a player after a
 * post. The isAddClickable flag is shared state: setAddClickable or the start of a delete fade
 * turns it on, and the add row reads it on each bind and each click.
 */
package com.nordabex.velvetor.xtvideo;

import android.animation.Animator;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Only items.get(0) is ever shown, because getItemCount is fixed at one row.
 */
public class SellVideoGalleryAdapter extends BaseRecyclerAdapter<XTVideo> {

    /**
     * The add-button row, used when no video sits at the position, which includes whenever items
     * is empty.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * Chosen when the video at the position still waits to upload; its layout holds the pending
     * player and the placeholder animations.
     */
    private static final int VIEW_TYPE_ITEM_PENDING = 2;

    private OnItemDeleted deletedListener;
    private View.OnClickListener mAddListener;
    private OnPlayerReady playerReadyListener;
    /**
     * Starts false, so the add button is invisible and ignores clicks until setAddClickable runs
     * or a delete begins; nothing in this adapter sets it back to false.
     */
    private boolean isAddClickable = false;

    public void setAddClickable() {
        this.isAddClickable = true;
        // Rebinds the row so an existing add holder calls setVisibility and shows the button.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // a single row: the add button or the first video
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // VIEW_TYPE_HEADER and any unknown type both get the add layout; the add holder keeps
        // mAddListener as it is at creation, so setAddClickListener must be called before that row
        // is created to take effect.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View item = layoutInflater.inflate(R.layout.sell_video_item, parent, false);
                return new SellVideoViewHolder(item);
            case VIEW_TYPE_ITEM_PENDING:
                View itemPending = layoutInflater.inflate(R.layout.sell_video_item_pending, parent, false);
                return new SellVideoViewHolder(itemPending);
            case VIEW_TYPE_HEADER:
            default:
                View header = layoutInflater.inflate(R.layout.sell_video_add, parent, false);
                return new AddVideoViewHolder(header, mAddListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SellVideoViewHolder) {
            SellVideoViewHolder vh = (SellVideoViewHolder) holder;

            // Holders are reused, so the ready listener is set again on every bind.
            vh.setOnPlayerReady(playerReadyListener);
            vh.setData(items.get(position));
            setClickFromViewHolder((BaseViewHolder) holder);
        }

        // Rebinding the add row is how a changed isAddClickable reaches the button's visibility.
        if (holder instanceof AddVideoViewHolder) {
            ((AddVideoViewHolder) holder).setVisibility();
        }


    }

    @Override
    public int getItemViewType(int position) {
        // With getItemCount at one, position is 0: an empty list gives the add row, and the first
        // video's pending flag picks between the two video layouts, so items holding one pending
        // video give VIEW_TYPE_ITEM_PENDING.
        if (position >= items.size() || items.size() == 0) {
            return VIEW_TYPE_HEADER;
        }
        if (items.get(position).isPendingUploadVideo()) {
            return VIEW_TYPE_ITEM_PENDING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    public List<XTVideo> getVideos() {
        // Returns a new list, so callers can add or remove entries without changing the adapter's
        // items; the XTVideo objects themselves are shared.
        List<XTVideo> videos = new ArrayList<>(items.size());
        videos.addAll(items);
        return videos;
    }

    public void setAddClickListener(View.OnClickListener listener) {
        mAddListener = listener;
    }

    public void setOnVideoItemDeleted(OnItemDeleted listener) {
        deletedListener = listener;
    }

    public void setOnVideoItemReady(OnPlayerReady listener) {
        playerReadyListener = listener;
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {

    }

    @Override
    public void onClickInnerViewHolder(final int position, View view) {
        super.onClickInnerViewHolder(position, view);

        // Only the delete button acts here; its parent fades to transparent before the video is
        // removed.
        if (view.getId() == R.id.sell_video_delete) {
            ((ViewGroup) view.getParent()).animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Turning the flag on when the fade starts means the rebind after the removal
                    // shows a usable add button if no video is left.
                    isAddClickable = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // position is the one captured when the click arrived; with a single row it is
                    // 0, so the first video is dropped.
                    items.remove(position);
                    // Removes child 0 of the delete button's parent, which is the slot
                    // initPlayer() fills with the player view. The single row stays and is
                    // bound again, as the add button or the next video.
                    notifyItemChanged(position);
                    ((ViewGroup) view.getParent()).removeViewAt(0);

                    // The listener gets the position the video had before it was removed.
                    if (deletedListener != null) {
                        deletedListener.videoDeleted(position);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    public boolean isEmpty() {
        // Counts videos, not rows: getItemCount still reports one row when this returns true.
        return (items.size() == 0);
    }

    /**
     * The adapter's flag is read on each bind and each click rather than copied into the holder.
     */
    private class AddVideoViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout addButton;
        final View.OnClickListener addListener;

        AddVideoViewHolder(View v, View.OnClickListener addListener) {
            super(v);
            addButton = (RelativeLayout) v.findViewById(R.id.sell_video_add);
            this.addListener = addListener;

            // Applies the flag at creation, since a new holder can be shown before any rebind.
            setVisibility();

            addButton.setOnClickListener(view -> {
                // The flag is checked again at click time, so a click is forwarded only while
                // adding is allowed and a listener was given.
                if ((addListener != null) && SellVideoGalleryAdapter.this.isAddClickable) {
                    addListener.onClick(view);
                }
            });
        }

        void setVisibility() {
            // INVISIBLE rather than GONE keeps the button's space in the layout while it is
            // hidden.
            addButton.setVisibility(SellVideoGalleryAdapter.this.isAddClickable ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Serves both video layouts; the container is the row view itself.
     */
    private static class SellVideoViewHolder extends BaseViewHolder<XTVideo> {

        private OnPlayerReady onPlayerReady;

        private final ViewGroup container;
        private final View delete;
        private final LottieAnimationView pendingPlaceholder;
        private final LottieAnimationView miniPendingPlaceholder;
        private final XTExoPlayer pendingPlayer;
        private final View pendingDescription;
        /** The player the last bind put into the container; a later bind replaces it. */
        private VideoPlayerInterface player;

        public SellVideoViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView;
            delete = itemView.findViewById(R.id.sell_video_delete);
            pendingPlaceholder = (LottieAnimationView) itemView.findViewById(R.id.sell_video_pending);
            miniPendingPlaceholder = (LottieAnimationView) itemView.findViewById(R.id.sell_video_mini_pending);
            pendingPlayer = (XTExoPlayer) itemView.findViewById(R.id.sell_video_pending_player);
            pendingDescription = itemView.findViewById(R.id.sell_video_pending_description);
            // Only a layout without the pending player, the plain video layout, routes delete
            // clicks to the adapter.
            if (pendingPlayer == null)
                super.addInnerClickListener(delete);
        }

        public void setOnPlayerReady(OnPlayerReady listener) {
            onPlayerReady = listener;
        }


        @Override
        public void setData(XTVideo video) {

            // The work is posted to run later on the UI thread, once layout can have given the
            // container the width used for the 16:9 height.
            container.post(() -> {

                if (video.isPendingUploadVideo()) {
                    // The local copy of a pending upload is looked up by the ad reference as a
                    // string plus the upload UUID; with no cached entry the bind stops without
                    // calling onPlayerReady.
                    String pendingVideoUri = XTVideoManager.getPendingVideoCache(String.valueOf(video.getPendingUpload().getRifAd()),
                            video.getPendingUpload().getPendingUploadUUID());
                    if (pendingVideoUri == null) {
                        return;
                    }
                    // A content URI is resolved through MediaStore to a file path; an empty result
                    // then fails the exists check below.
                    if (pendingVideoUri.startsWith("content")) {
                        pendingVideoUri = getVideoPathFromContentUri(Uri.parse(pendingVideoUri));
                    }
                    File pendingFile = new File(pendingVideoUri);

                    // Without a local file the row shows the large placeholder animation on black
                    // instead of the player.
                    if (!pendingFile.exists() || pendingVideoUri.isEmpty()) {
                        if (pendingPlaceholder != null) {
                            pendingPlaceholder.setVisibility(View.VISIBLE);
                            miniPendingPlaceholder.setVisibility(View.GONE);
                        }
                        pendingPlayer.setVisibility(View.GONE);
                        this.pendingPlaceholder.setAnimation(R.raw.pending_video_icon);
                        miniPendingPlaceholder.setAnimation(R.raw.pending_video_icon);
                        ViewGroup parent = (ViewGroup) pendingPlayer.getParent();
                        parent.setBackgroundColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.black));
                        ViewGroup.LayoutParams altParams = parent.getLayoutParams();
                        // Keeps a 16:9 box from the row width: 1080 px wide gives 1080 * 9 / 16 =
                        // 607 px after integer division.
                        altParams.height = container.getWidth() * 9 / 16;
                        parent.setLayoutParams(altParams);

                        if (onPlayerReady != null) {
                            onPlayerReady.onVideoReady(this.getAdapterPosition());
                        }
                        // Returning here avoids the second onPlayerReady call at the end of the
                        // posted block.
                        return;
                    }

                    // With the file present, the small placeholder stays as a marker and the large
                    // one is hidden.
                    if (pendingPlaceholder != null) {
                        pendingPlaceholder.setVisibility(View.GONE);
                        miniPendingPlaceholder.setVisibility(View.VISIBLE);
                    }

                    if (pendingPlayer.getVisibility() == View.GONE) {
                        pendingPlayer.setVisibility(View.VISIBLE);
                    }
                    this.pendingPlaceholder.setAnimation(R.raw.pending_video_icon);
                    miniPendingPlaceholder.setAnimation(R.raw.pending_video_icon);
                    // The local path is wrapped in a new XTVideo with the Cloudinary source type
                    // so the pending player can play it.
                    XTVideo localVideo = new XTVideo(pendingVideoUri, XTVideo.VideoSourceType.Cloudinary);

                    ViewGroup parent = (ViewGroup) pendingPlayer.getParent();
                    ViewGroup.LayoutParams altParams = parent.getLayoutParams();
                    altParams.height = container.getWidth() * 9 / 16;
                    parent.setLayoutParams(altParams);
                    pendingPlayer.setVideo(localVideo);
                    pendingPlayer.setOnClickCoverListener(player -> {
                        // A cover tap opens the full-screen dialog on the last displayed activity,
                        // cast to PrivateAuthActivity to reach its fragment manager.
                        final PrivateAuthActivity currentActivity = (PrivateAuthActivity) Client.getInstance()
                                .getLastActivityDisplayed();
                        final FragmentManager fm = currentActivity.getSupportFragmentManager();
                        VideoFullScreenDialog.newInstance(player)
                                .show(fm, "VideoFullScreenDialog");
                    });
                } else {

                    // For an uploaded video the container itself, not a player's parent, takes the
                    // 16:9 height.
                    ViewGroup.LayoutParams altParams = container.getLayoutParams();
                    altParams.height = container.getWidth() * 9 / 16;
                    container.setLayoutParams(altParams);

                    // The factory picks a player implementation from the video, and initPlayer
                    // places it in the container.
                    VideoPlayerInterface player = new XTVideoPlayerFactory().videoPlayerFromVideo(video);
                    initPlayer(player, video);
                    player.setOnClickCoverListener(vpi -> {
                        final PrivateAuthActivity currentActivity = (PrivateAuthActivity) Client.getInstance()
                                .getLastActivityDisplayed();
                        final FragmentManager fm = currentActivity.getSupportFragmentManager();
                        VideoFullScreenDialog.newInstance(vpi)
                                .show(fm, "VideoFullScreenDialog");
                    });
                }
                // Reached by the uploaded branch and by the pending branch with a file;
                // getAdapterPosition is read when the post runs, so it is RecyclerView.NO_POSITION
                // if the holder was unbound meanwhile.
                if (onPlayerReady != null) {
                    onPlayerReady.onVideoReady(this.getAdapterPosition());
                }
            });
        }


        @Override
        public void reset() {

        }

        /**
         * The casts to View require each player the factory returns to be a View.
         */
        private void initPlayer(VideoPlayerInterface player, XTVideo video) {
            player.setVideo(video);
            // The player of an earlier bind leaves, so the row holds one player at a time.
            if (this.player != null) container.removeView((View) this.player);
            this.player = player;
            // Index 0 draws the player first, under the row's other children such as the delete
            // button.
            container.addView((View) player, 0);
        }

    }

    /**
     * videoDeleted receives the removed video's former position.
     */
    public interface OnItemDeleted {
        void videoDeleted(int position);
    }

    /**
     * onVideoReady fires once for each bind that gets past the cache lookup, with the holder's
     * adapter position.
     */
    public interface OnPlayerReady {
        void onVideoReady(int position);
    }


    /**
     * Returns "" when the query returns no cursor or there is no first row to read.
     */
    private static String getVideoPathFromContentUri(Uri contentUri) {
        String[] proj = {MediaStore.Video.Media.DATA};

        Cursor cursor = VelveTorApplication.getAppContext().getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) return "";
        // For an empty cursor moveToFirst leaves no current row, so getString throws
        // CursorIndexOutOfBoundsException, which is caught and leaves result empty.
        cursor.moveToFirst();
        // getColumnIndexOrThrow throws IllegalArgumentException if the result has no DATA column.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        String result = "";
        try {
            result = cursor.getString(column_index);
        } catch (CursorIndexOutOfBoundsException e) {
            // ignore error
        }
        // The cursor is closed on both the found and the empty path before the path is returned.
        cursor.close();
        return result;
    }
}
