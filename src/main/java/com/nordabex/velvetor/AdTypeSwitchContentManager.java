/*
 * Drives a toolbar text view that opens a popup for choosing between product and service ad types,
 * then records the choice and announces it with a local broadcast. The constructor binds the
 * switch view, restores the type from a saved bundle and wires a click listener that opens or
 * closes the popup. A choice made in the popup or through manualChangeToAdType goes through
 * onAdTypeChanged. That method updates the instance field and the static mirror, then sends an
 * Intent with ADTYPE_SWITCH_ACTION carrying the type under ADTYPE_KEY. mActivity and mAdTypeSwitch
 * are static, so each new instance overwrites them for every other reader.
 */
package com.nordabex.velvetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

public class AdTypeSwitchContentManager extends FragmentManager.FragmentLifecycleCallbacks{

    /**
     * Static, so the most recently constructed manager decides which view every instance, its
     * listeners and manualChangeToAdType update.
     */
    public static TextView mAdTypeSwitch;

    /**
     * One key serves two purposes: the saved-state bundle entry and the broadcast extra that
     * receivers read.
     */
    public static final String ADTYPE_KEY = "__adtype";
    /**
     * Receivers must register for this action to hear about type changes.
     */
    public static final String ADTYPE_SWITCH_ACTION = "com.nordabex.velvetor.ACTION.adtype.switch";
    /**
     * Static host activity, replaced by each constructor call; it is used for inflating, strings,
     * resources and the broadcast manager.
     */
    private static Activity mActivity;

    /**
     * Can be null when a saved bundle is passed without the ADTYPE_KEY entry.
     */
    private AdType mCurrentType;

    /**
     * Non-null only between building the popup and its dismissal, because the dismiss listener
     * clears it.
     */
    private PopupWindow mPopupWindow;

    /**
     * Mirrors the last type passed to onAdTypeChanged for static readers; it starts at 1 and is
     * set from a saved bundle when one holds a type.
     */
    public static int currentTypeToInt = 1;

    /**
     * A manager must have been constructed first; otherwise mActivity is null and this call throws
     * NullPointerException.
     */
    public static String getHost(){
        return mActivity.toString();
    }

    public AdTypeSwitchContentManager(Activity activity, Bundle savedInstance) {
        mActivity = activity;
        if (mActivity == null){
            mActivity = Client.getInstance().getLastActivityDisplayed();
        }

        mAdTypeSwitch = mActivity.findViewById(R.id.adtype_switch);
        // Without a bundle the type starts at PRODUCT. With a bundle it is whatever was saved, and
        // a missing entry leaves the static mirror at its previous value.
        mCurrentType = savedInstance == null ? AdType.PRODUCT : (AdType) savedInstance.getSerializable(ADTYPE_KEY);
        if (savedInstance != null && mCurrentType != null) {
            currentTypeToInt = mCurrentType.toInt();
        }

        final Drawable downArrow = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.ic_arrow_drop_down_white_24dp, VelveTorApplication.getAppContext().getTheme());
        // The up arrow is the drop-down icon rotated by 180 degrees, so the resource must be a
        // BitmapDrawable for rotateDrawable's cast.
        final Drawable upArrow = rotateDrawable(downArrow, 180);
        // Used when the given activity's layout lacks the switch view.
        if (mAdTypeSwitch == null) {
            mAdTypeSwitch = Client.getInstance().getLastActivityDisplayed().findViewById(R.id.adtype_switch);
        }
        // The up arrow marks the closed state and the down arrow marks the open popup.
        mAdTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, upArrow, null);

        // If the popup is showing, the click closes it; if there is none, it builds one; if a
        // popup object exists but is not showing, the click dismisses and clears it so the next
        // click rebuilds it.
        mAdTypeSwitch.setOnClickListener(v -> {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mAdTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, upArrow, null);
                mPopupWindow.dismiss();
                mPopupWindow = null;
            } else if (mPopupWindow == null) {
                mAdTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, downArrow, null);
                setupPopupWindow();
            } else {
                mAdTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, upArrow, null);
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        });
    }

    //custom change listener
    public void onAdTypeChanged(final AdType type) {
        // Both the instance field and the static mirror are updated before the broadcast is sent,
        // so they already hold the new type when receivers run.
        mCurrentType = type;
        currentTypeToInt = type.toInt();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        Intent intent = new Intent();
        intent.setAction(ADTYPE_SWITCH_ACTION);
        intent.putExtra(ADTYPE_KEY, type);
        localBroadcastManager.sendBroadcast(intent);
    }

    public AdType getCurrentAdType() {
        return mCurrentType;
    }


    /**
     * Pairs with the constructor's savedInstance handling, which reads the same key back.
     */
    public void saveInstanceState(final Bundle outState) {
        outState.putSerializable(ADTYPE_KEY, mCurrentType);
    }

    public static int getCurrentAdTypeInt(){
        return currentTypeToInt;
    }

    /**
     * Builds a fresh full-width popup on each open. Its rows are wired to change the type, and the
     * row for the current type is highlighted.
     */
    private void setupPopupWindow() {
        View popupLayout = LayoutInflater.from(mActivity).inflate(R.layout.adswitch_layout, null);
        mPopupWindow =  new PopupWindow(popupLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        //dismiss popup if user clicks elsewhere
        View backgroundView = popupLayout.findViewById(R.id.ad_switch_outside);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        // Runs on every dismissal, whether from an outside tap, a row choice or the switch click.
        // It restores the up arrow and clears the reference, so the next click takes the null
        // branch.
        mPopupWindow.setOnDismissListener(() -> {
            Drawable upArrow = rotateDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.ic_arrow_drop_down_white_24dp, VelveTorApplication.getAppContext().getTheme()), 180);
            mAdTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, upArrow, null);
            mPopupWindow = null;
        });

        RelativeLayout productsContainer = popupLayout.findViewById(R.id.ad_switch_products_container);
        // A row choice sets the label, notifies through onAdTypeChanged and then dismisses; the
        // dismissal triggers the listener above.
        productsContainer.setOnClickListener(v -> {
            mAdTypeSwitch.setText(mActivity.getString(R.string.products));
            onAdTypeChanged(AdType.PRODUCT);
            mPopupWindow.dismiss();
        });

        RelativeLayout servicesContainer = popupLayout.findViewById(R.id.ad_switch_services_container);
        servicesContainer.setOnClickListener(v -> {
            mAdTypeSwitch.setText(mActivity.getString(R.string.services));
            onAdTypeChanged(AdType.SERVICE);
            mPopupWindow.dismiss();
        });

        TextView productsText = popupLayout.findViewById(R.id.ad_switch_products_textview);
        TextView servicesText = popupLayout.findViewById(R.id.ad_switch_services_textview);
        XTAppCompatImageView productsImage = popupLayout.findViewById(R.id.ad_switch_products_icon);
        XTAppCompatImageView servicesImage = popupLayout.findViewById(R.id.ad_switch_services_icon);

        // The current type gets the selected icon and the primary color, and the other type gets
        // gray. If the type is null, neither branch runs and the layout's defaults stay.
        if (getCurrentAdType() == AdType.SERVICE) {
            productsImage.setCustomImage(R.drawable.ic_prodotti);
            productsText.setTextColor(mActivity.getResources().getColor(R.color.VelvetorAdDetailDarkGray));

            servicesImage.setCustomImage(R.drawable.ic_servizi_selected);
            servicesText.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
        }
        if (getCurrentAdType() == AdType.PRODUCT) {
            productsImage.setCustomImage(R.drawable.ic_prodotti_selected);
            productsText.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));

            servicesImage.setCustomImage(R.drawable.ic_servizi);
            servicesText.setTextColor(mActivity.getResources().getColor(R.color.VelvetorAdDetailDarkGray));
        }
        // Anchored directly under the switch with zero offsets.
        mPopupWindow.showAsDropDown(mAdTypeSwitch, 0, 0);
    }

    /**
     * Contract for objects that report a current type; its single method has the same signature as
     * the manager's getCurrentAdType.
     */
    public interface AdTypeStateWatcher {
        AdType getCurrentAdType();
    }

    /**
     * 1 selects PRODUCT and 2 selects SERVICE; any other value is ignored. It follows the popup
     * rows' path but does not dismiss or rebuild the popup.
     */
    public void manualChangeToAdType(int type){
        switch (type){
            case 1:
                mAdTypeSwitch.setText(mActivity.getString(R.string.products));
                onAdTypeChanged(AdType.PRODUCT);
                break;
            case 2:
                mAdTypeSwitch.setText(mActivity.getString(R.string.services));
                onAdTypeChanged(AdType.SERVICE);
                break;
            default:
                break;
        }
    }

    /**
     * Rotates a bitmap copy with a Matrix. A non-bitmap drawable causes a ClassCastException. At
     * 180 degrees the width and height stay the same and the arrow points the other way.
     */
    private Drawable rotateDrawable(Drawable drawable, int angle) {
        Bitmap arrowBitmap = ((BitmapDrawable)drawable).getBitmap();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedArrowBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
        return new BitmapDrawable(mActivity.getResources(), rotatedArrowBitmap);
    }
}
