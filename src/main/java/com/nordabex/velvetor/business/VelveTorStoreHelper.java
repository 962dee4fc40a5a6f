package com.nordabex.velvetor.business;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.analytics.AnalyticsLogger;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.VelveTorProduct;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.explore.ShowcasesOpened;
import com.nordabex.velvetor.ui.purchase.CreditsFragment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * VelveTor Store specific helper class handling In App purchases.
 */
public class VelveTorStoreHelper {

    /**
     * May be null; every notification below checks for null first.
     */
    private final Callback mListener;

    /**
     * Handles all In App Purchases/handling.
     *
     * @param listener A callback notified about the result of In App purchases.
     */
    public VelveTorStoreHelper(final Callback listener) {
        mListener = listener;
    }

    /**
     * Checks whether the given ad can be renewed.
     * <p>
     * Users can renew an ad from its expiry date up to 30 days after it.
     * Stores can renew an ad from 7 days before its expiry date up to 30 days after it.
     * Ads without an expiry date can't be renewed.
     *
     * @param ad The ad we are handling.
     * @return Boolean value indicating whether to enable the renew button or not.
     */
    public boolean canRenewAd(final XTAd ad) {
        // Account type decides the window: USER allows 0..30 days after expiry, STORE allows
        // -7..30, and any other type is never renewable.
        final Client client = Client.getInstance();
        final String accountType = client.getUserType();
        final Date now = new Date();

        // Ads with no expiry date are never renewable, whatever the account type.
        if (ad.getDateExpiry() == null) {
            return false;
        }

        // time elapsed since the date of expiry (negative while the ad has not expired yet)
        final long difference = now.getTime() - ad.getDateExpiry().getTime();

        // calculate the difference in days
        final long elapsedDays = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);

        // convert() truncates toward zero. So 12 hours before expiry gives 0 days, which passes
        // the USER check. 36 hours before gives -1, and 30 days 23 hours after gives 30.
        switch (User.AccountType.fromString(accountType)) {
            case USER:
                // expired between 0 and 30 days ago (inclusive)
                return elapsedDays >= 0 && elapsedDays <= 30;

            case STORE:
                // from 7 days before the expiry up to 30 days after it
                return elapsedDays >= -7 && elapsedDays <= 30;

            default:
                return false;
        }
    }

    /**
     * Returns true only while the navigator expiry lies in the future. A null expiry date gives
     * false.
     */
    public boolean canPurchaseNavigator(final User user) {
        final Date navigatorExpiryDate = user.navigatorDateExpiry;
        final Date now = new Date();

        if(navigatorExpiryDate == null){
            return false;
        }

        final long difference = now.getTime() - user.navigatorDateExpiry.getTime();

        return  difference < 0;
    }

    /**
     * Puts an ad on the showcase of the given geographical area.
     *
     * @param fm         A fragment manager for showing the info {@link CreditsFragment} when a user
     *                   runs out of credits.
     * @param ad         The ad about to be showcased.
     * @param geoareaId  The id of the geographical area.
     */
    public void showCaseAd(final FragmentManager fm, final XTAd ad, final long geoareaId) {
        final Client client = Client.getInstance();
        // Showcases the ad in the given area. On success it logs, shows a toast, notifies the
        // listener and tells ShowcasesOpened subscribers about the ad in that area.
        client.purchaseVelveTorStoreProduct(VelveTorProduct.Code.SHOWCASE, ad.getId(), geoareaId, new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                AnalyticsLogger.INSTANCE.logEvent(true, true, "xt_add_in_showcase", ad, geoareaId);
                Context context = VelveTorApplication.getAppContext();
                Toast.makeText(context, context.getResources().getString(R.string.put_on_showcase_successfully), Toast.LENGTH_LONG).show();
                if (mListener != null) {
                    mListener.onPurchaseSuccess(VelveTorProduct.Code.SHOWCASE);
                }
                ShowcasesOpened.getInstance().checkSubscribersForUpdates(geoareaId, ad);
            }

            @Override
            public void onFailure(NetworkError err) {
                // The listener is told the purchase was canceled before any credit dialog is
                // shown. A later "no" in that dialog reports the cancel a second time.
                if (mListener != null) {
                    mListener.onPurchaseCanceled();
                }

                // not enough credits, or no showcase place left in the area
                if (err.getInternalCode() == 8008 || err.getInternalCode() == 2002) {
                    // 8008 and 2002 go to the credit handling. Every other code just shows the
                    // generic failure toast.
                    handleCreditsPurchaseFlow(fm, err);
                } else {
                    Context context = VelveTorApplication.getAppContext();
                    Toast.makeText(context, context.getResources().getString(R.string.firebase_share_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Purchases a navigator.
     *
     * @param fm A fragment manager for showing the info {@link CreditsFragment} when a user
     *           runs out of credits.
     */
    public void purchaseNavigator(final FragmentManager fm) {
        Client client = Client.getInstance();
        // The navigator needs neither an ad id nor an area id. Every failure goes to the credit
        // handling, which shows nothing unless the error carries a detail.
        client.purchaseVelveTorStoreProduct(VelveTorProduct.Code.NAVIGATOR, null, null, new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (mListener != null) {
                    mListener.onPurchaseSuccess(VelveTorProduct.Code.NAVIGATOR);
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                handleCreditsPurchaseFlow(fm, err);
            }
        });
    }

    /**
     * Renew an ad/showcase only for one item.
     *
     * <p>The {@link OnRenewAd#onCompleted()} callback is always called when the
     * operation completes, whether it completed successfully or not.
     *
     * @param fm       A fragment manager for showing the info {@link CreditsFragment} when a user
     *                 runs out of credits.
     * @param ad       The ad we are handling.
     * @param callback A callback for notifying the client that the operation has completed.
     * @throws IllegalArgumentException if the {@link XTAd#getId()} returns null.
     */
    public void renewAd(final FragmentManager fm, final XTAd ad, final OnRenewAd callback) {
        // The id is checked before any request, so a null id throws synchronously instead of
        // reaching the network.
        final Long adId = ad.getId();
        if (adId == null) {
            throw new IllegalArgumentException("XTAd code can't be null!");
        }
        final Client client = Client.getInstance();
        String accountType = client.getUserType();

        // USER buys a RENEW product and may be sent into the credit flow. STORE renews directly
        // and only shows a toast on error. Any other account type sends no request and never calls
        // the callback.
        switch (User.AccountType.fromString(accountType)) {
            case USER:
                client.purchaseVelveTorStoreProduct(VelveTorProduct.Code.RENEW, adId, null, new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        AnalyticsLogger.INSTANCE.logEvent(true, true, "xt_renew_ad", ad);
                        if (mListener != null) {
                            mListener.onPurchaseSuccess(VelveTorProduct.Code.RENEW);
                        }
                        // The callback runs after the listener, on success and on failure, so
                        // callers can always end their pending state here.
                        callback.onCompleted();
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        handleCreditsPurchaseFlow(fm, err);
                        // The callback runs right after the credit handling starts, without
                        // waiting for the dialog to be answered.
                        callback.onCompleted();
                    }
                });
                break;
            case STORE:
                // stores renew the ad directly instead of purchasing a product
                client.renewAd(adId, 0, new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        AnalyticsLogger.INSTANCE.logEvent(true, true, "xt_renew_ad", ad);
                        if (mListener != null) {
                            mListener.onPurchaseSuccess(VelveTorProduct.Code.RENEW);
                        }
                        callback.onCompleted();
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        final String textError = Client.matchError(VelveTorApplication.getAppContext(), err);
                        Toast.makeText(VelveTorApplication.getAppContext(), textError, Toast.LENGTH_SHORT).show();
                        callback.onCompleted();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Renew all ads of the user.
     *
     * @param fm A fragment manager for showing the info {@link CreditsFragment} when a user
     *           runs out of credits.
     */
    public void renewAllAds(final FragmentManager fm) {
        final Client client = Client.getInstance();
        final String accountType = client.getUserType();

        // Same split as renewAd: USER purchases RENEW_ALL and may see the credit dialog, while
        // STORE renews directly and shows a toast on error.
        switch (User.AccountType.fromString(accountType)) {
            case USER:
                client.purchaseVelveTorStoreProduct(VelveTorProduct.Code.RENEW_ALL, null, null, new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (mListener != null) {
                            mListener.onPurchaseSuccess(VelveTorProduct.Code.RENEW_ALL);
                        }
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        handleCreditsPurchaseFlow(fm, err);
                    }
                });
                break;
            case STORE:
                client.renewAllAds(new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (mListener != null) {
                            mListener.onPurchaseSuccess(VelveTorProduct.Code.RENEW_ALL);
                        }
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        final String textError = Client.matchError(VelveTorApplication.getAppContext(), err);
                        Toast.makeText(VelveTorApplication.getAppContext(), textError, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * A helper method for informing that a credit amount should be purchased, given a business
     * level error. Code 2002 shows a message about unavailable showcase slots first; codes 2002
     * and 8008 start the credit purchase flow.
     *
     * @param fm  FragmentManager used to show the CreditsFragment
     * @param err holds more information about the failure
     */
    private void handleCreditsPurchaseFlow(final FragmentManager fm, NetworkError err) {
        // Errors without a detail are ignored and show no message at all.
        if (err.hasDetail()) { // check to see the error code
            final int internal = err.getInternalCode();
            Context context = VelveTorApplication.getAppContext();
            switch (internal) {
                // There is no break here: after the slots toast, code 2002 continues into the
                // credit purchase flow just like 8008.
                case 2002:
                    Toast.makeText(context, context.getResources().getString(R.string.showcase_slots_unavailable_message), Toast.LENGTH_LONG).show();
                case 8008:
                    initiateCreditPurchaseFlow(fm, err.getInternalCode());
                    break;
                default:
                    Client.matchError(VelveTorApplication.getAppContext(), err);
                    break;
            }
        }
    }

    /**
     * Basic callbacks for In app purchases
     */
    public interface Callback {
        void onPurchaseSuccess(VelveTorProduct.Code code);

        void onPurchaseCanceled();
    }

    /**
     * Notifies for completion an ad renewal in {@link VelveTorStoreHelper#renewAd(FragmentManager, XTAd, OnRenewAd)}
     */
    public interface OnRenewAd {
        /**
         * Notifies upon ad renewal completion
         */
        void onCompleted();
    }

    /**
     * Always returns true.
     *
     * @return a boolean value {@code true}.
     */
    public boolean canRenewAllAds() {
        return true;
    }

    /**
     * A helper method for initiating a credit purchase flow, which then shows the {@link CreditsFragment}.
     * A potential error code selects the message of the dialog.
     *
     * @param fm FragmentManager used to show the dialog
     */
    public void initiateCreditPurchaseFlow(final FragmentManager fm, int code) {
        Client client = Client.getInstance();
        // The dialog is built on the last displayed activity, not the application context, because
        // an AlertDialog needs an activity window.
        final AlertDialog.Builder builder = new AlertDialog.Builder(client.getLastActivityDisplayed());

        builder.setTitle(R.string.insufficient_credits_title)
                .setMessage(R.string.insufficient_credits_message)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (mListener != null) {
                            // Declining the credit dialog reports a cancel to the listener.
                            mListener.onPurchaseCanceled();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // show the dialog for the credit booster
                        CreditsFragment.newInstance(false).show(fm, CreditsFragment.class.getName());
                    }
                });

        // Code 2001 swaps in its own message. 8008 and every other code keep the
        // insufficient-credits message set above.
        switch (code) {
            case 2001:
                builder.setMessage(R.string.code_2001);
                break;
            case 8008:
                // not enough credits
                builder.setMessage(R.string.insufficient_credits_message);
                break;
            default:
                break;
        }
        builder.create().show();
    }
}
