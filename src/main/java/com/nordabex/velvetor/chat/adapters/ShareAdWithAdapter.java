/*
 * Shows chat dialogs as a list of contacts to share an ad with, each row showing the dialog's name
 * and avatar. Tapping a row opens a private chat with the dialog's first user and passes along the
 * ad given through setAdToShare. The adapter inflates its own row layout and fills rows through
 * setData instead of the base onBind. The ad is read when a row is tapped, so it stays null until
 * setAdToShare is called.
 */
package com.nordabex.velvetor.chat.adapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.activity.chat.PrivateChatFragment;
import com.nordabex.velvetor.utils.XTCircleImageView;

import java.util.List;

import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

public class ShareAdWithAdapter extends DialogsListAdapter {

    /**
     * Kept here as well because the row holder loads avatars through it directly.
     */
    private ImageLoader saImageLoader;
    private final View.OnClickListener clickListener;
    /**
     * Read inside the click handler, so calling setAdToShare after rows are bound still affects
     * their taps.
     */
    private XTAd adToShare;


    public ShareAdWithAdapter(ImageLoader imageLoader, View.OnClickListener clickItemListener) {
        super(imageLoader);
        this.saImageLoader = imageLoader;
        clickListener = clickItemListener;

    }

    @Override
    public BaseDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this one layout, whatever viewType is.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_dialog_blocked_chat, parent, false);
        return new ShareAdWithAdapter.ContactViewHolder(view);
    }

    /**
     * Rows are filled through setData with the whole items list, since the holder's onBind does
     * nothing.
     */
    @Override
    public void onBindViewHolder(BaseDialogViewHolder holder, int position) {
        ((ShareAdWithAdapter.ContactViewHolder) holder).setData(items, position);
    }

    private class ContactViewHolder extends BaseDialogViewHolder {

        private XTCircleImageView dialogAvatar;
        private TextView dialogName;

        ContactViewHolder(View itemView) {
            super(itemView);
            dialogAvatar = (XTCircleImageView) itemView.findViewById(R.id.dialogAvatar);
            dialogName = (TextView) itemView.findViewById(R.id.dialogName);
        }

        @Override
        public void onBind(Object o) {

        }

        public void setData(final List items, int position) {
            final IDialog dialog = (IDialog) items.get(position);
            dialogName.setText(dialog.getDialogName());
            // The size is in raw pixels, so it does not scale with screen density or font
            // settings.
            dialogName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 52);
            dialogName.setTextColor(0xFF282A2B);
            dialogName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            saImageLoader.loadImage(dialogAvatar, dialog.getDialogPhoto(), null);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Only the first user of the dialog is used; an empty list throws and ends
                        // in the catch below.
                        XTChatUser user = (XTChatUser) dialog.getUsers().get(0);
                        final EntityBareJid jid = JidCreate.entityBareFrom(user.jid);
                        // Without an authenticated connection only a toast is shown and no chat is
                        // opened.
                        if (!XTChatConnectionManager.getInstance().isAuthenticated()) {
                            Toast.makeText(Client.getInstance().getLastActivityDisplayed(), Client.getInstance().getLastActivityDisplayed().getResources().getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        } else {
                            final PrivateChatFragment pcf = PrivateChatFragment.newInstance(user, v.getContext(), dialog);
                            // The back press runs on the same activity before the push; that
                            // activity must be a MainActivity, or the cast throws and the catch
                            // shows the error toast.
                            Client.getInstance().getLastActivityDisplayed().onBackPressed();
                            ((MainActivity) Client.getInstance().getLastActivityDisplayed()).pushPrivateChatFragment(pcf, jid, adToShare, false);
                        }
                    } catch (Exception e) {
                        // Any failure here, such as a bad jid, a failed cast or an empty user
                        // list, is logged and a generic error is shown.
                        e.printStackTrace();
                        Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public void setAdToShare(XTAd adToShare) {
        this.adToShare = adToShare;
    }
}
