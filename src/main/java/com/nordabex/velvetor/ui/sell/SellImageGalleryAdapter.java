/*
 * Shows a listing's gallery images in a RecyclerView, followed by one extra trailing cell that
 * holds the add-picture button. A main image is inserted at index 0 and gets the first-item
 * layout; other images are appended through the base adapter. Tapping delete on a non-main image
 * removes a local entry at once. For a server-side image it first asks the server to delete it and
 * removes the entry only if that succeeds. The add cell forwards taps to the listener from
 * setAddClickListener, but only after setAddClickable has been called.
 */
package com.nordabex.velvetor.ui.sell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTImageGallery;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class SellImageGalleryAdapter extends BaseRecyclerAdapter<XTImageGallery> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FIRST = 2;
    /**
     * Copied into AddPicViewHolder when that holder is created, so it must be set before the add
     * cell is first inflated; setting it later does not reach an existing holder.
     */
    private View.OnClickListener mAddListener;
    @SuppressWarnings("BooleanVariableAlwaysInverted")
    private boolean isAddClickable;
    /**
     * Identifies the ad on the server when a remote image is deleted.
     */
    private final long mAdId;

    public SellImageGalleryAdapter(long id) {
        super(null);
        isAddClickable = false;
        mAdId = id;
    }

    public void setAddClickable() {
        isAddClickable = true;
    }

    public void setAddClickListener(View.OnClickListener mAddListener) {
        this.mAddListener = mAddListener;
    }

    @Override
    public void addItem(XTImageGallery item) {
        if (item.isMain()) {
            // A full refresh is needed because every position shifts by one and the old first item
            // must rebind with the regular item layout instead of the first-item layout.
            items.add(0, item);
            notifyDataSetChanged();
        } else {
            super.addItem(item);
        }
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {
        // nothing to do
    }

    public void removeMainLocalImage() {
        // The size check makes an empty list a no-op; otherwise the entry at index 0 is removed,
        // which is where addItem puts a main image.
        if (this.items.size() > 0) {
            this.items.remove(0);
        }
    }

    @Override
    public void onClickInnerViewHolder(final int position, View v) {
        super.onClickInnerViewHolder(position, v);
        try {
            // The position can point past the list, for example at the add cell, and then get
            // throws; the catch below turns that into an error toast.
            final XTImageGallery image = items.get(position);
            if (v.getId() == R.id.sell_image_item_delete) {
                // Main images cannot be deleted; setData also hides their delete button.
                if (image.isMain()) {
                    return;
                }
                if (!image.isLocal()) {
                    // The list changes only after the server confirms the delete, so on failure
                    // the image stays and a toast is shown.
                    Client.getInstance().deleteImageByIdAd(mAdId, image.getId(), new NetworkCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // The index is looked up again because the list may change while the
                            // request runs; if the image is already gone, indexOf returns -1 and
                            // nothing is removed.
                            int index = items.indexOf(image);
                            if (index >= 0) {
                                items.remove(index);
                                notifyItemRemoved(index);
                            }
                        }

                        @Override
                        public void onFailure(NetworkError err) {
                            Toast.makeText(v.getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // A local image exists only in this list, so it is removed at once without a
                    // server call.
                    items.remove(position);
                    notifyItemRemoved(position);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Toast.makeText(v.getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public int getItemViewType(int position) {
        int viewType;

        // With 3 images, positions 0 to 3 exist because getItemCount adds one. Position 0 is
        // FIRST, positions 1 and 2 are ITEM, and position 3 is the add cell (HEADER). With no
        // images, the only position is 0, and it is the add cell.
        if (position >= items.size() || items.size() == 0) {
            viewType = VIEW_TYPE_HEADER;
        } else if (position == 0) {
            viewType = VIEW_TYPE_FIRST;
        } else {
            viewType = VIEW_TYPE_ITEM;
        }

        return viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = inflater.inflate(R.layout.sell_image_add, parent, false);
                return new AddPicViewHolder(view, mAddListener);
            case VIEW_TYPE_FIRST:
                view = inflater.inflate(R.layout.sell_image_first_item, parent, false);
                return new SellImageViewHolder(view);
            default:
                view = inflater.inflate(R.layout.sell_image_item, parent, false);
                return new SellImageViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1; // One more holds the button to add
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The add cell is not a SellImageViewHolder, so it is skipped here; its click handling is
        // wired once in its constructor.
        if (holder instanceof SellImageViewHolder) {
            XTImageGallery image = items.get(position);
            ((SellImageViewHolder) holder).setData(image);
            setClickFromViewHolder((BaseViewHolder) holder);
        }
    }

    private static class SellImageViewHolder extends BaseViewHolder<XTImageGallery> {
        final XTCircleImageView image;
        final AppCompatImageButton delete;

        SellImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.sell_image_item_image);
            delete = view.findViewById(R.id.sell_image_item_delete);
            // The delete button is registered as the inner click target whose id
            // onClickInnerViewHolder checks.
            addInnerClickListener(delete);
        }

        @Override
        public void setData(XTImageGallery data) {
            // Do not show the delete for the main picture
            this.delete.setVisibility(data.isMain() ? View.GONE : View.VISIBLE);
            // Images in NONE or UPLOADING state load from their local path. Any other state loads
            // the remote URL at the default size.
            if (data.state == XTImageGallery.State.NONE || data.state == XTImageGallery.State.UPLOADING) {
                // This is for local image, loading images causes
                // blinking with proxy
                Client.getInstance().getImageWithNofade(data.path, this.image);
            } else {
                Client.getInstance().getImage(data.XTImageUrls.getImageUrl(XTImageUrls.Size.DEFAULT), this.image, 2);
            }
        }

        @Override
        public void reset() {
            // Nothing to do here
        }
    }

    /**
     * Non-static so the click lambda can read the adapter's isAddClickable at tap time.
     */
    private class AddPicViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout addButton;
        final View.OnClickListener addListener;

        AddPicViewHolder(View view, View.OnClickListener listener) {
            super(view);
            addButton = view.findViewById(R.id.sell_image_add);
            addListener = listener;
            addButton.setOnClickListener(clickedView -> {
                if (addListener != null && isAddClickable) {
                    addListener.onClick(clickedView);
                }
            });
        }
    }
}
