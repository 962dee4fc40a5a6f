// Stand-in for Google Play's billing (the Play Store app's in-app billing service, its checkout
// screen and what Google answers a backend about a purchase token), which can't be had here. The
// real Play Billing library (com.android.billingclient 4.0.0) talks to it unchanged.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Play Store's IInAppBillingService (AIDL, API version 3: isBillingSupported, getSkuDetails,
 * getBuyIntent, getPurchases, consumePurchase) over a Binder, with this Play Console's in-app
 * products. A buy intent opens the checkout ({@link #checkout}), which issues a purchase with its
 * order id and token. The purchase is unpaid (pending) unless the test itself called
 * {@link #grantNextPurchase()} before the checkout; nothing else grants one. {@link #paid} is
 * Google's answer to the app's backend about a token: issued here, paid, for that product and order.
 */
public final class InAppBillingService {
    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final String CHECKOUT_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5,
            ITEM_NOT_OWNED = 8;
    private static final int PURCHASED = 0, PENDING = 4;

    /** Product id -> title, price in micros (EUR). */
    private static final Object[][] PRODUCTS = {
            {"credits_10", "10 crediti", 990_000L},
            {"credits_50", "50 crediti", 3_990_000L},
            {"credits_120", "120 crediti", 7_990_000L}};

    private static InAppBillingService instance;

    private final Context context;
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();   // token -> purchase data
    private boolean grantNext;
    private int orders;

    private InAppBillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    private static synchronized InAppBillingService get(Context context) {
        if (instance == null) instance = new InAppBillingService(context);
        return instance;
    }

    /** The service's binder, as the Play Store hands it to a bindService with {@link #BIND_ACTION}. */
    public static IBinder binder(Context context) {
        InAppBillingService service = get(context);
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code < 1 || code > 5) return false;
                data.enforceInterface(DESCRIPTOR);
                int apiVersion = data.readInt();
                String packageName = data.readString();
                reply.writeNoException();
                synchronized (service) {
                    switch (code) {
                        case 1: // isBillingSupported(apiVersion, packageName, type)
                            reply.writeInt(apiVersion == 3 && "inapp".equals(data.readString()) ? OK : BILLING_UNAVAILABLE);
                            return true;
                        case 2: { // getSkuDetails(apiVersion, packageName, type, skusBundle)
                            String type = data.readString();
                            Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                            writeBundle(reply, service.skuDetails(type, skus.getStringArrayList("ITEM_ID_LIST")));
                            return true;
                        }
                        case 3: // getBuyIntent(apiVersion, packageName, sku, type, developerPayload)
                            writeBundle(reply, service.buyIntent(packageName, data.readString(), data.readString()));
                            return true;
                        case 4: // getPurchases(apiVersion, packageName, type, continuationToken)
                            writeBundle(reply, service.owned());
                            return true;
                        default: // 5: consumePurchase(apiVersion, packageName, purchaseToken)
                            reply.writeInt(service.consume(data.readString()));
                            return true;
                    }
                }
            }
        };
    }

    /** The test's own call: the next checkout is paid. */
    public static synchronized void grantNextPurchase() {
        if (instance == null) throw new IllegalStateException("no billing service bound");
        instance.grantNext = true;
    }

    /**
     * The checkout screen that a buy intent opened, run to its end: issues a purchase of the
     * intent's product (paid only when granted) and returns the result the screen hands back.
     */
    public static synchronized Intent checkout(Intent buyIntent) {
        if (!CHECKOUT_ACTION.equals(buyIntent.getAction()) || instance == null) throw new IllegalArgumentException("not a buy intent");
        InAppBillingService s = instance;
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", ++s.orders));
            purchase.put("packageName", buyIntent.getStringExtra("packageName"));
            purchase.put("productId", buyIntent.getStringExtra("productId"));
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", s.grantNext ? PURCHASED : PENDING);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchase.put("quantity", 1);
            purchase.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.grantNext = false;
        s.purchases.put(purchase.optString("purchaseToken"), purchase);
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** Google's answer to a backend: was this token issued here, for this product and order, and paid? */
    public static synchronized boolean paid(String productId, String orderId, String purchaseToken) {
        JSONObject p = instance == null || purchaseToken == null ? null : instance.purchases.get(purchaseToken);
        return p != null && p.optString("productId").equals(productId) && p.optString("orderId").equals(orderId)
                && p.optInt("purchaseState") == PURCHASED;
    }

    private Bundle skuDetails(String type, ArrayList<String> ids) {
        Bundle out = new Bundle();
        if (!"inapp".equals(type) || ids == null) {
            out.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return out;
        }
        ArrayList<String> details = new ArrayList<>();
        for (Object[] p : PRODUCTS) {
            if (!ids.contains((String) p[0])) continue;
            long micros = (Long) p[2];
            JSONObject d = new JSONObject();
            try {
                d.put("productId", p[0]).put("type", "inapp").put("title", p[1]).put("description", p[1])
                        .put("price", String.format(java.util.Locale.ITALY, "%.2f €", micros / 1e6))
                        .put("price_amount_micros", micros).put("price_currency_code", "EUR");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            details.add(d.toString());
        }
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    private Bundle buyIntent(String packageName, String productId, String type) {
        Bundle out = new Bundle();
        boolean known = false;
        for (Object[] p : PRODUCTS) known |= p[0].equals(productId);
        if (!known || !"inapp".equals(type)) {
            out.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return out;
        }
        Intent checkout = new Intent(CHECKOUT_ACTION).setPackage(PACKAGE)
                .putExtra("packageName", packageName).putExtra("productId", productId);
        out.putInt("RESPONSE_CODE", OK);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders + 1, checkout, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    /** The purchases issued and not consumed (paid or pending). */
    private Bundle owned() {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject p : purchases.values()) {
            if (p.optBoolean("consumed")) continue;
            JSONObject copy = new JSONObject();
            for (String k : new String[]{"orderId", "packageName", "productId", "purchaseTime", "purchaseState", "purchaseToken", "quantity", "acknowledged"}) {
                try {
                    copy.put(k, p.opt(k));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            skus.add(p.optString("productId"));
            data.add(copy.toString());
            signatures.add("");
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    /** Only a paid purchase not yet consumed can be consumed. */
    private int consume(String token) {
        JSONObject p = token == null ? null : purchases.get(token);
        if (p == null || p.optBoolean("consumed") || p.optInt("purchaseState") != PURCHASED) return ITEM_NOT_OWNED;
        try {
            p.put("consumed", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return OK;
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
