/*
 * Wraps the Play Billing client in one shared instance that connects to the billing service,
 * launches in-app purchase flows and reports the results. Each request goes through
 * executeServiceRequest, which runs it at once when connected or after a successful connection
 * otherwise. Purchases from the library go through onPurchasesUpdated to a server order call on
 * Client, and the purchase token is then consumed whether the server call succeeds or fails.
 * Consume results go to every registered BillingUpdatesListener, while the server outcome goes to
 * the single PurchaseConsumedListener that the most recent initiatePurchaseFlow call stored.
 */
package com.nordabex.velvetor.iap;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.IAPOrderReceipt;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Application context taken in the constructor, so the shared instance never holds on to an
     * Activity.
     */
    private final Context mContext;

    // Billing client and connection state
    private BillingClient mBillingClient;
    /**
     * Becomes true only when setup reports OK and false again on disconnect; executeServiceRequest
     * reads it to choose between running a request now and connecting first.
     */
    private boolean isConnected;

    /**
     * A single slot that each initiatePurchaseFlow call replaces; onPurchasesUpdated reports to
     * whatever listener sits here at that moment, including for purchases found by queryPurchases.
     */
    private PurchaseConsumedListener purchaseConsumedListener;

    // List of subscribed listeners
    private final Set<BillingUpdatesListener> mListeners = new HashSet<>();

    /**
     * Created lazily by getInstance; the context and doneListener from the first call are the only
     * ones used.
     */
    private static BillingManager mInstance;

    /**
     * Builds the client with this object as its purchase listener and pending purchases enabled,
     * then connects; doneListener runs only after a setup result of OK, so a failed setup never
     * calls it.
     */
    private BillingManager(final Context context, final Callback doneListener) {
        mContext = context.getApplicationContext();

        if (mBillingClient == null) {
            isConnected = false;
            mBillingClient = BillingClient.newBuilder(mContext)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        if (!isConnected) {
            startServiceConnection(() -> {
                if (doneListener != null) {
                    doneListener.onSetupDone();
                }
            });
        } else {
            if (doneListener != null) {
                doneListener.onSetupDone();
            }
        }
    }

    public void addListener(final BillingUpdatesListener listener) {
        // Backed by a HashSet, so adding the same listener twice still notifies it only once per
        // consume.
        mListeners.add(listener);
    }

    public void removeListener(final BillingUpdatesListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Double-checked creation; once the instance exists both arguments are ignored, so a
     * doneListener passed on a later call is never invoked.
     */
    public static BillingManager getInstance(Context context, final Callback doneListener) {
        if (mInstance == null) {
            synchronized (BillingManager.class) {
                if (mInstance == null) {
                    mInstance = new BillingManager(context, doneListener);
                }
            }
        }

        return mInstance;
    }

    public static BillingManager getInstance(Context context) {
        return getInstance(context, null);
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // For an OK result, each purchase is sent to the server as an order, and the token is
        // consumed once the server answers.
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
            if (purchases == null) return;
            for (final Purchase purchase : purchases) {
                // A purchase with no SKU reports a failure and ends the whole loop, so later
                // purchases in the same list are not sent.
                if(purchase.getSkus().isEmpty()){
                    purchaseConsumedListener.onFailed();
                    return;
                }

                // Only the first SKU is sent, together with the order id and purchase token.
                Client.getInstance().placePlayStoreOrder(purchase.getSkus().get(0), purchase.getOrderId(), purchase.getPurchaseToken(), new NetworkCallback<IAPOrderReceipt>() {
                    @Override
                    public void onSuccess(IAPOrderReceipt result) {
                        // Consuming the token after the server records the order makes the product
                        // available to buy again.
                        consumeAsync(purchase.getPurchaseToken());
                        if (purchaseConsumedListener != null)
                            purchaseConsumedListener.onSuccess();
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(VelveTorApplication.getAppContext(),err), Toast.LENGTH_SHORT).show();
                        // The crash report key carries the user id, SKU, order id and token so the
                        // failed order can be matched later; the empty exception only serves to
                        // send the key.
                        FirebaseCrashlytics.getInstance().setCustomKey("Crash_report_purchase",
                                "user_id: " + Client.getInstance().getUserId() + " rif_app_store_prod: " + purchase.getSkus().get(0) + " google_transaction_id: " + purchase.getOrderId() + " google_purchase_token: " + purchase.getPurchaseToken());
                        FirebaseCrashlytics.getInstance().recordException(new Exception());
                        // The token is consumed here too, so a purchase whose server order failed
                        // is not offered again by queryPurchases.
                        consumeAsync(purchase.getPurchaseToken());
                        if (purchaseConsumedListener != null)
                            purchaseConsumedListener.onFailed();
                    }
                });
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            // Unavailable billing and an unsupported feature show the same message as the
            // disconnect case below; any other code, such as a user cancel, shows nothing.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.Api_not_supported), Toast.LENGTH_SHORT).show();
        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE){
            Toast.makeText(mContext, mContext.getResources().getString(R.string.Api_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result arrives asynchronously; onSuccess runs only for OK, so on any other setup result
     * the pending request is dropped without a callback.
     */
    private void startServiceConnection(final Runnable onSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    // The billing client is ready.
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next executeServiceRequest call starts a new
                // connection before running its request.
                isConnected = false;
            }
        });
    }

    /**
     * Example: after a disconnect, a consume request triggers startServiceConnection and runs only
     * if that setup returns OK; if setup fails, the request is not run.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (isConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    public void queryPurchases() {
        // Asks for owned in-app purchases and sends an OK result through onPurchasesUpdated, so
        // purchases that were never consumed get sent to the server and consumed like new ones.
        Runnable queryToExecute = () -> mBillingClient.queryPurchasesAsync("inapp",
                (billingResult, list) -> {
                    // The null check skips the result if destroy cleared the client while the
                    // query was running.
                    if(mBillingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onPurchasesUpdated(billingResult, list);
                    }
                });

        executeServiceRequest(queryToExecute);
    }

    public void queryIAPListAsync(List<String> productIds, final SkuDetailsResponseListener listener) {
        // Looks up in-app product details for the given ids; the result goes straight to the
        // caller's listener, and a returned SkuDetails is what initiatePurchaseFlow expects.
        final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(BillingClient.SkuType.INAPP).build();

        final Runnable queryDetailsRequest = () -> mBillingClient.querySkuDetailsAsync(params, listener);

        executeServiceRequest(queryDetailsRequest);
    }

    public void initiatePurchaseFlow(final Activity activity, final SkuDetails sku, PurchaseConsumedListener listener) {
        final Runnable purchaseFlowRequest = () -> {
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .build();
            mBillingClient.launchBillingFlow(activity, purchaseParams);
        };

        // Stored before the flow starts, so the result of this purchase reaches this listener once
        // onPurchasesUpdated fires.
        this.purchaseConsumedListener = listener;

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Consumes one purchase token; the outcome is reported only to the BillingUpdatesListeners,
     * not to the PurchaseConsumedListener.
     */
    private void consumeAsync(final String token) {
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();

        final ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                for (BillingUpdatesListener l : mListeners) {
                    // Success means the consume response code was OK; every other code is passed
                    // on as false.
                    l.onPurchasesConsumed(purchaseToken, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                }
            }
        };

        Runnable consumeRequest = () -> mBillingClient.consumeAsync(consumeParams,
                listener);

        executeServiceRequest(consumeRequest);
    }

    /**
     * Disconnects and clears the client only when it reports ready; the shared instance itself is
     * kept, so getInstance afterwards returns this same object.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Listener to updates that can happen when creating the Manager.
     */
    public interface Callback {
        /**
         * Called when everything is setup so we can query purchases.
         */
        void onSetupDone();
    }

    /**
     * Listener to get all the updates of the purchasing actions.
     */
    public interface BillingUpdatesListener {
        /**
         * Called when a purchase consumption has finished.
         */
        void onPurchasesConsumed(String token, boolean success);
    }

    /**
     * Told the outcome of the server order call for each purchase, or told of failure when a
     * purchase carries no SKU.
     */
    public interface PurchaseConsumedListener {
        void onSuccess();
        void onFailed();
    }
}
