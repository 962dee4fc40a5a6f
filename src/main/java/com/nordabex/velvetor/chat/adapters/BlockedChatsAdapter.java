/*
 * Shows blocked chats as a list using a custom row layout, binding each row itself instead of
 * through the base adapter's binding. Each holder's setData reads the dialog at its position from
 * the inherited items list, fills in the name and avatar, and wires a click handler. That handler
 * reports the dialog to the listener kept by this class.
 */
package com.nordabex.velvetor.chat.adapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.utils.XTCircleImageView;

import java.util.List;

import javax.annotation.Nonnull;

public class BlockedChatsAdapter extends DialogsListAdapter {
    private BlockedChatViewHolder blockedViewHolder;
    private DialogsListAdapter.OnDialogClickListener customOnDialogClickListener;
    private ImageLoader bcImageLoader;

    /**
     * The loader is also kept in a field of this class because setData calls it directly to load
     * avatars.
     */
    public BlockedChatsAdapter(final ImageLoader imageLoader) {
        super (imageLoader);
        bcImageLoader = imageLoader;
    }

    @Override
    @Nonnull
    public BaseDialogViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.custom_dialog_blocked_chat, parent, false);
        // Every view type gets the same blocked-chat layout, and this field is replaced by each
        // new holder.
        blockedViewHolder = new BlockedChatViewHolder(view);

        return blockedViewHolder;
    }

    @Override
    public void onBindViewHolder(final BaseDialogViewHolder holder, int position) {
        ((BlockedChatViewHolder) holder).setData(items, position);
    }

    @Override
    public void setOnDialogClickListener(final OnDialogClickListener onDialogClickListener) {
        // The listener is stored here and not passed to the base class, so only the row click
        // handler set in setData reports clicks.
        customOnDialogClickListener = onDialogClickListener;
    }

    private class BlockedChatViewHolder extends DialogsListAdapter.BaseDialogViewHolder {
        private XTCircleImageView dialogAvatar;
        private TextView dialogName;

        BlockedChatViewHolder(final View itemView) {
            super(itemView);

            dialogAvatar = itemView.findViewById(R.id.dialogAvatar);
            dialogName = itemView.findViewById(R.id.dialogName);
        }

        @Override
        public void onBind(final Object dialog) {}

        public void setData(final List items, final int position) {
            final IDialog dialog = (IDialog) items.get(position);
            dialogName.setText(dialog.getDialogName());
            // The unit is raw pixels, so the size is 52 px on every screen density and is not
            // scaled by density or the user's font setting.
            dialogName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 52);
            dialogName.setTextColor(0xFF282A2B);
            dialogName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            bcImageLoader.loadImage(dialogAvatar, dialog.getDialogPhoto(), null);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The field is read at click time, so a listener set after the row was bound
                    // still receives the click.
                    if (customOnDialogClickListener != null) {
                        customOnDialogClickListener.onDialogClick(dialog);
                    }
                }
            });
        }
    }
}
