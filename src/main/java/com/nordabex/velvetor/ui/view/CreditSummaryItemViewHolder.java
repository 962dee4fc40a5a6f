/*
 * Binds an XTCreditSummary to a row with its title, the purchase time formatted with its time
 * zone, and a label for the credit type. reset returns all three text fields to their loading
 * placeholders before reuse.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTCreditSummary;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class CreditSummaryItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTCreditSummary> {
    public final LoaderTextView title;
    public final LoaderTextView type;
    public final LoaderTextView date;

    public CreditSummaryItemViewHolder(final View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.credit_summary_title);
        type = itemView.findViewById(R.id.credit_summary_type);
        date = itemView.findViewById(R.id.credit_summary_date);
    }

    @Override
    public void reset() {
        // All three fields go back to the loader state so a reused row shows no stale text until
        // setData runs.
        title.resetLoader();
        type.resetLoader();
        date.resetLoader();
    }

    @Override
    public void setData(final XTCreditSummary creditSummary) {
        FormatUtils instance = FormatUtils.getInstance();

        title.setText(creditSummary.title);
        // The purchase time goes through FormatUtils' time-zone-aware formatter.
        date.setText(instance.prettyStringFromDateWithTimeZone(creditSummary.purchasedTime));
        // VelvetorStore and AppStore show the enum constant name as is, while Promotion and Award
        // use string resources. Any other type leaves the previous text in place.
        switch (creditSummary.type) {
            case VelvetorStore:
            case AppStore:
                type.setText(creditSummary.type.name());
                break;
            case Promotion:
                type.setText(itemView.getContext().getString(R.string.credits_promotion));
                break;
            case Award:
                type.setText(itemView.getContext().getString(R.string.credits_award));
                break;
            default:
                break;
        }
    }
}
