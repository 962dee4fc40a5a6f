/*
 * Binds one action entry in a timeline-style list. The date and the hour are formatted from
 * date_update, the description has its first word in bold, and an icon chosen by action type is
 * drawn on a circle. The circle's original background is captured at construction and put back at
 * the start of every bind. Only the accepted-offer case swaps in a white circle, and a recycled
 * holder does not carry that circle over to other types. The current user id is parsed once per
 * holder, and the paged-list differ passed in is kept as a field.
 */
package com.nordabex.velvetor.ui.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.paging.AsyncPagedListDiffer;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

public class ActionOfferAcceptedWithLeaveFeedbackItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAction> {
    public LoaderTextView date;
    public LoaderTextView date_hourmin;
    public LoaderTextView description;
    public XTAppCompatImageView image;

    private AsyncPagedListDiffer<XTAction> differ;

    private long myID;
    private final View line;
    private final View lineTop;
    private final View lineBottom;
    private final View circle;
    private final Drawable defaultCircleBackground;

    public ActionOfferAcceptedWithLeaveFeedbackItemViewHolder(@NonNull View itemView,
                                                              AsyncPagedListDiffer<XTAction> diff) {
        super(itemView);
        date = itemView.findViewById(R.id.action_offer_accepted_item_date);
        date_hourmin = itemView.findViewById(R.id.action_offer_accepted_item_date_hour_min);
        description = itemView.findViewById(R.id.action_offer_accepted_item_description);
        image = itemView.findViewById(R.id.action_offer_accepted_item_image);

        // A null or non-numeric user id makes Long.parseLong throw NumberFormatException, so
        // construction needs a logged-in client with a numeric id.
        myID = Long.parseLong(Client.getInstance().getUserId());

        line = itemView.findViewById(R.id.action_line);
        lineTop = itemView.findViewById(R.id.action_line_top);
        lineBottom = itemView.findViewById(R.id.action_line_bottom);
        circle = itemView.findViewById(R.id.action_cicle);
        // Captured before any bind can replace it, so that setData can restore it.
        defaultCircleBackground = circle.getBackground();
        differ = diff;
    }


    @Override
    public void setData(XTAction action) {
        Resources r = itemView.getContext().getResources();

        FormatUtils format = FormatUtils.getInstance();

        date.setText(format.dateWithoutYearFormatReceived(action.date_update));
        date_hourmin.setText(format.dateOnlyHoursFormatReceived(action.date_update, true));

        SpannableStringBuilder str = new SpannableStringBuilder(action.desc);

        // Bold the first word of the description
        StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
        // The loop ends when it meets a space or the end of the text. The span then covers from 0 up to that space,
        // not including it. For "Anna accepted your offer" the space is at 4, so "Anna" is bold.
        int firstSpace = str.length();
        boolean foundSpace = false;
        int index = 0;
        while (!foundSpace && index < str.length()) {
            char c = str.charAt(index);
            if (c == ' ') {
                firstSpace = index;
                foundSpace = true;
            }
            index+=1;
        }
        str.setSpan(b, 0, firstSpace, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        description.setText(str);

        // Types not matched by the switch keep 0, which is passed to setCustomImage unchanged.
        int resourceId = 0;
        // Restores the default first, because only the accepted case below sets a different
        // circle.
        circle.setBackground(defaultCircleBackground);
        switch (action.type) {
            case ActionType_Proposta_Accettata:
                resourceId = R.drawable.ic_wink;
                // Resolved with the application context's resources and theme, not the row's
                // context.
                Drawable drawable =
                        ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.circle_white, VelveTorApplication.getAppContext().getTheme());
                circle.setBackground(drawable);
                break;
            case ActionType_Proposta_Rifiutata:
                resourceId = R.drawable.ic_delete_grey;
                break;
            case ActionType_Proposta_Noleggio:
                resourceId = R.drawable.ic_rent;
                break;
            case ActionType_Proposta_Acquisto:
                resourceId = R.drawable.ic_shop;
                break;
            case ActionType_Proposta_Baratto:
                resourceId = R.drawable.ic_bart;
                break;
            // The default label sits before the feedback cases, but a switch matches by label, so
            // feedback types still reach their own case.
            default:
                break;
            case ActionType_Feedback_Venditore:
            case ActionType_Feedback_Acquirente:
                // A positive feedback gives the green plus icon; anything else gives the red minus
                // icon.
                resourceId = action.feedback_positive ? R.drawable.ic_feedback_plus_green : R.drawable.ic_feedback_minus_red;
                break;
        }

        image.setCustomImage(resourceId);
    }

    @Override
    public void reset() {
        // Only the date and description loaders are reset; the hour and icon views are left as
        // they are.
        date.resetLoader();
        description.resetLoader();
    }
}
