/*
 * Shows one in-app credit pack as a list row: the constructor looks up the description, price and
 * icon views once, and setData fills them on each bind. reset puts both text views back into their
 * loading placeholder state before the holder is reused.
 */
package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.IAPItem;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

public class IAPItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<IAPItem> {

    public final LoaderTextView description;
    public final LoaderTextView price;
    public final XTAppCompatImageView icon;

    private final String CREDITS_10 = "com.nordabex.velvetor.10Credits";
    private final String CREDITS_50 = "com.nordabex.velvetor.50Credits";
    private final String CREDITS_120 = "com.nordabex.velvetor.120Credits";
    private Context mContext;

    public IAPItemViewHolder(View itemView) {
        super(itemView);

        description = (LoaderTextView) itemView.findViewById(R.id.buy_credit_description);
        price = (LoaderTextView) itemView.findViewById(R.id.buy_credit_price);
        icon = (XTAppCompatImageView) itemView.findViewById(R.id.buy_credit_icon);
        mContext = itemView.getContext();

        // Only the price view is registered for inner clicks; the description and icon are not.
        addInnerClickListener(price);
    }

    @Override
    public void reset() {

        description.resetLoader();
        price.resetLoader();
    }

    @Override
    public void setData(final IAPItem item) {

        description.setText(item.description);
        // A null price shows the fixed text 9999.99 instead of an empty field.
        price.setText(item.price == null ? "9999.99" : item.price);


        // credits is unboxed here, so a null count throws; any count other than 10, 50 or 120
        // leaves whatever icon the recycled view last showed.
        switch (item.credits.intValue()){
            case 10:
                icon.setCustomImage(R.drawable.ic_credits_50);
                break;
            case 50:
                icon.setCustomImage(R.drawable.ic_credits_100);
                break;
            case 120:
                icon.setCustomImage(R.drawable.ic_credits_120);
            default:
                break;
        }
    }
}
