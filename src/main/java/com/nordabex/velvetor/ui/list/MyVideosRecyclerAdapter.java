/*
 * Shows a user's videos in a RecyclerView grid, where each row is either a Glide-loaded thumbnail
 * with a play icon (Vimeo and Cloudinary sources) or an embedded player built by
 * XTVideoPlayerFactory. Items come from the base class's differ, and onBindViewHolder resets a
 * holder, fills it through setData and wires the base click handling. Tapping a row's thumbnail or
 * player cover shows that row's options layer, hides the options of every other on-screen row, and
 * arms two actions: select through the shared VideoClickCallback, or play in a
 * VideoFullScreenDialog. The hosting fragment and the callback sit in static fields shared by all
 * adapters and holders, so setParent must run before rows are bound and setVideoClickCallback
 * before they are tapped.
 */
package com.nordabex.velvetor.ui.list;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elyeproj.loaderviewlibrary.LoaderImageView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.xtvideo.MyVideosFragment;
import com.nordabex.velvetor.xtvideo.VideoClickCallback;
import com.nordabex.velvetor.xtvideo.VideoFullScreenDialog;
import com.nordabex.velvetor.xtvideo.VideoPlayerInterface;
import com.nordabex.velvetor.xtvideo.XTVideoPlayerFactory;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

/**
 * The type My videos recycler adapter.
 */
public class MyVideosRecyclerAdapter extends BaseDiffRecyclerAdapter<XTVideo> implements BaseRecyclerAdapterCallback<XTVideo> {

    /** The Parent fragment. */
    static Fragment parent_fragment;
    /** The Video click callback. */
    static VideoClickCallback videoClickCallback;

    private int columns_number;
    /**
     * Instantiates a new My videos recycler adapter.
     */
    public MyVideosRecyclerAdapter() {
    }

    /**
     * Sets parent.
     *
     * @param fragment the fragment
     */
    public void setParent(Fragment fragment) {
        // Stored statically, so a later call on any adapter replaces the fragment seen by the
        // holders of every adapter instance.
        parent_fragment = fragment;
    }

    public void setColumns(int columns) {
        columns_number = columns;
    }

    /**
     * Sets video click callback.
     *
     * @param callback the callback
     */
    public void setVideoClickCallback(VideoClickCallback callback) {
        // Static like the fragment, so the last callback set serves the select action of every
        // row.
        videoClickCallback = callback;
    }

    @Override
    protected DiffUtil.ItemCallback<XTVideo> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTVideo>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTVideo oldData, @NonNull XTVideo newData) {
                // Rows are matched across list updates by video id, so a video that moves keeps
                // its row.
                return oldData.getId() == newData.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTVideo oldData, @NonNull XTVideo newData) {
                // A matched row is rebound only when XTVideo.equals reports a difference.
                return oldData.equals(newData);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the same layout that getShimmeringViewHolder returns, so placeholder and real rows
        // share one shape.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_recycler_item, parent, false);

        // The holder keeps this adapter so its tap handlers can call disableOptionLayers.
        return new MyVideosRecyclerAdapter.VideoItemViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        VideoItemViewHolder videoViewHolder = (VideoItemViewHolder) holder;
        XTVideo video = differ.getItem(position);

        // reset runs before setData so the previous bind's player is released and the layout
        // emptied; without it, each bind would stack another thumbnail or player in the same row.
        videoViewHolder.reset();
        videoViewHolder.setData(video);
        setClickFromViewHolder(videoViewHolder);
    }

    private void disableOptionLayers(@NonNull MyVideosRecyclerAdapter.VideoItemViewHolder from_holder) {
        // Requires the static parent fragment to be a MyVideosFragment; any other fragment fails
        // this cast with ClassCastException.
        RecyclerView recycler = ((MyVideosFragment) parent_fragment).mRecyclerView.getRecyclerView();

        for (int count = 0; count < differ.getItemCount(); count++) {
            // findViewHolderForAdapterPosition gives null for rows not currently laid out, so only
            // on-screen holders are touched; off-screen ones are cleared by reset when they are
            // bound again.
            VideoItemViewHolder viewHolder = (VideoItemViewHolder) recycler.findViewHolderForAdapterPosition(count);

            // The tapped holder is skipped, so at most one on-screen row keeps its options layer
            // open.
            if (viewHolder != null && viewHolder != from_holder) {
                viewHolder.disableOptionLayer();
            }
        }
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {

    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.video_recycler_item;
    }

    /**
     * The type Video item view holder.
     */
    static class VideoItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTVideo>{
        /** The Layout. */
        RelativeLayout layout;

        /** The Options layer. */
        LinearLayout options_layer;

        /** The Upper item. */
        AppCompatTextView upper;
        /** The Lower item. */
        AppCompatTextView lower;
        /** The shimmering view. */
        LoaderImageView shimmering;

        /** The Vid. */
        XTVideo vid;
        /** The player the last bind embedded, which observes the fragment's lifecycle; null for a thumbnail. */
        VideoPlayerInterface player;

        private boolean isSelected = false;
        MyVideosRecyclerAdapter adapter;

        /**
         * Instantiates a new Video item view holder.
         *
         * @param itemView the item view
         * @param adapter  the adapter
         */
        VideoItemViewHolder(View itemView, MyVideosRecyclerAdapter adapter) {
            super(itemView);

            this.adapter = adapter;

            // The two option labels are set once here from application resources because reset and
            // setData never change them.
            Resources resources = VelveTorApplication.getAppContext().getResources();

            layout = itemView.findViewById(R.id.video_viewholder_layout);
            options_layer = itemView.findViewById(R.id.video_options_container);
            upper = itemView.findViewById(R.id.video_options_upper_item);
            lower = itemView.findViewById(R.id.video_options_lower_item);
            shimmering = itemView.findViewById(R.id.video_options_shimmering_view);

            upper.setText(resources.getString(R.string.select));
            lower.setText(resources.getString(R.string.vc_myvideos_video_play));
        }

        @Override
        public void reset() {
            // Order matters: the options are hidden and their listeners cleared before the old
            // views are removed, so no stale tap can reach the previous video.
            shimmering.resetLoader();
            disableOptionLayer();
            layout.removeAllViews();
            // The player of the last bind leaves the fragment's lifecycle and is released, as the
            // lifecycle's destroy would release it, so rebound rows do not keep their old players.
            if (player != null) {
                // The cast expects every embedded player to expose a YouTubePlayerView; a player
                // with any other view type throws here.
                YouTubePlayerView playerView = (YouTubePlayerView) player.getPlayerView();
                parent_fragment.getLifecycle().removeObserver(playerView);
                playerView.release();
                // Cleared so a second reset on the same holder skips the release.
                player = null;
            }
        }

        @Override
        public void setData(XTVideo data) {
            vid = data;

            // Vimeo and Cloudinary videos get a static thumbnail that needs a tap before playing;
            // every other source type gets a live player embedded in the row.
            if (data.getVideoSourceType() == XTVideo.VideoSourceType.Vimeo
                    || data.getVideoSourceType() == XTVideo.VideoSourceType.Cloudinary) {
                RelativeLayout thumb_layout = new RelativeLayout(parent_fragment.getContext());
                ImageView thumbnail = new ImageView(parent_fragment.getContext());
                ImageView play_icon = new ImageView(parent_fragment.getContext());

                thumbnail.setBackgroundColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.black));
                play_icon.setBackgroundColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.transparent));

                // Loads the video's source into the thumbnail, while the shimmer stays visible
                // until the listener reports success or failure.
                Glide.with(VelveTorApplication.getAppContext())
                        .load(data.getSource())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // View changes are posted to the UI thread of the activity that
                                // Client last recorded as displayed.
                                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                                    shimmering.setVisibility(View.INVISIBLE);
                                    layout.setVisibility(View.VISIBLE);
                                    // On failure the row is shown with a black background in place
                                    // of the image.
                                    layout.setBackgroundColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.black));
                                });
                                // Returning false leaves Glide's normal handling in place, so the
                                // target still receives its result.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                                    shimmering.setVisibility(View.INVISIBLE);
                                    layout.setVisibility(View.VISIBLE);
                                });
                                return false;
                            }
                        })
                        .into(thumbnail);
                // A tap marks the row selected, closes the options of the other rows, and animates
                // this row's options layer into view.
                thumb_layout.setOnClickListener(v -> {
                    setViewSelected(true);

                    adapter.disableOptionLayers(this);
                    Animation anim = AnimationUtils.loadAnimation(VelveTorApplication.getAppContext(), R.anim.scale_up);

                    options_layer.startAnimation(anim);
                    options_layer.setVisibility(View.VISIBLE);

                    // The two actions are armed only while the options layer is open;
                    // disableOptionLayer removes them again.
                    upper.setOnClickListener(v1 -> {
                        videoClickCallback.onVideoClick(data);
                    });

                    lower.setOnClickListener(v1 -> {
                        // Thumbnail rows have no player of their own, so each play tap builds a
                        // new player for the full-screen dialog.
                        VideoPlayerInterface player = new XTVideoPlayerFactory().videoPlayerFromVideo(data);
                        player.setVideo(data);
                        VideoFullScreenDialog dialog = VideoFullScreenDialog.newInstance(player);
                        dialog.show(parent_fragment.getChildFragmentManager(), "VideoFullScreenDialog");
                    });
                });

                // The thumbnail container fills the row so the whole area takes the tap.
                thumb_layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                play_icon.setImageDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.ic_playbutton, VelveTorApplication.getAppContext().getTheme()));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The play icon sits centred over the thumbnail, which is added first so the icon
                // draws on top.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                play_icon.setLayoutParams(params);

                thumb_layout.addView(thumbnail);
                thumb_layout.addView(play_icon);

                layout.addView(thumb_layout);
            } else {
                // Embedded path: the player follows the fragment's lifecycle from the moment it is
                // created.
                VideoPlayerInterface player = new XTVideoPlayerFactory().videoPlayerFromVideo(data);

                player.setVideo(data);
                player.setLifecycle(parent_fragment.getLifecycle());
                // Kept in the field so reset can detach it from the lifecycle and release it.
                this.player = player;
                player.setOnClickCoverListener(coverPlayer -> {
                    setViewSelected(true);

                    adapter.disableOptionLayers(this);

                    Animation anim = AnimationUtils.loadAnimation(VelveTorApplication.getAppContext(), R.anim.scale_up);

                    options_layer.startAnimation(anim);
                    options_layer.setVisibility(View.VISIBLE);

                    upper.setOnClickListener(v -> {
                        videoClickCallback.onVideoClick(data);
                    });

                    lower.setOnClickListener(v -> {
                        // Unlike the thumbnail path, the dialog is given the same player instance
                        // that is embedded in the row.
                        VideoFullScreenDialog dialog = VideoFullScreenDialog.newInstance(player);
                        dialog.show(parent_fragment.getChildFragmentManager(), "VideoFullScreenDialog");
                    });
                });

                // The player object must itself be a View for this cast.
                layout.addView((View)player);
                // The shimmer is hidden at once because there is no image load to wait for.
                shimmering.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets view is selected.
         *
         * @param isSelected the is selected
         */
        void setViewSelected(boolean isSelected) {
            // Only records the flag; the visible options layer is driven separately by the tap
            // handlers and disableOptionLayer.
            this.isSelected = isSelected;
        }

        /**
         * Clearing the listeners as well as hiding the layer means a hidden option cannot fire for
         * this row.
         */
        void disableOptionLayer() {
            this.isSelected = false;
            upper.setOnClickListener(null);
            lower.setOnClickListener(null);
            options_layer.setVisibility(View.GONE);
        }
    }
}
