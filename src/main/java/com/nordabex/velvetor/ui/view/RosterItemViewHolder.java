/*
 * Shows a chat user's jid as the name of a roster row.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;
import android.widget.TextView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class RosterItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTChatUser> {

    private final XTCircleImageView image;
    private final TextView jidName;

    public RosterItemViewHolder(View itemView) {
        super(itemView);

        image = (XTCircleImageView) itemView.findViewById(R.id.roster_item_image);
        jidName = (TextView) itemView.findViewById(R.id.roster_item_name);

    }


    @Override
    public void setData(XTChatUser data) {
        jidName.setText(data.jid);
    }

    /**
     * No loader views are used here, so there is nothing to restore before reuse.
     */
    @Override
    public void reset() {

    }
}
