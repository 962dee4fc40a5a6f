/*
 * Singleton client for the app's REST API and a few outside web services, and the owner of the
 * shared Picasso image loader. Each public API method builds a URL, and often a form map, then
 * wraps the caller's NetworkCallback in a ClientCallback that turns the JSON reply into model
 * objects. Both go to sendRequest, which queues a Volley request with or without the account
 * token. Every successful response first passes through processHeaders, which stores the user type
 * and applies the server's version-control mode; that mode can stop all later requests through the
 * static isVersionOK flag. Paginated methods take a next-page URL from an earlier ListResponse and
 * send it unchanged instead of building one.
 */
package com.nordabex.velvetor.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.account.VelvetorLoginThirdPartsHandler;
import com.nordabex.velvetor.analytics.AnalyticsLogger;
import com.nordabex.velvetor.analytics.FirebaseAnalyticsWrapper;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.model.GdoBigPlayer;
import com.nordabex.velvetor.big_player.model.GdoCampaign;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.big_player.model.PDV;
import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.location.foursquare.XTFourSquareResponse;
import com.nordabex.velvetor.model.BannedUser;
import com.nordabex.velvetor.model.CloudinarySignature;
import com.nordabex.velvetor.model.DeliveryMethod;
import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.IAPItem;
import com.nordabex.velvetor.model.IAPOrderReceipt;
import com.nordabex.velvetor.model.JoinAdDeliveryMethod;
import com.nordabex.velvetor.model.MyAdsPickerConditions;
import com.nordabex.velvetor.model.OfferData;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.model.PaymentMethodItem;
import com.nordabex.velvetor.model.Promotion;
import com.nordabex.velvetor.model.StatisticTrends;
import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.model.StoreStatistics;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTAddress;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.model.XTChat;
import com.nordabex.velvetor.model.XTCluster;
import com.nordabex.velvetor.model.XTCreditSummary;
import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.XTFavoriteLink;
import com.nordabex.velvetor.model.XTFollowLink;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.model.XTImageGallery;
import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.model.XTReportReason;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.model.XTTarget;
import com.nordabex.velvetor.model.XTTranslate;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.model.VelveTorProduct;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.activity.activity.ActionRecyclerAdapter;
import com.nordabex.velvetor.ui.activity.activity.DealsListFragment;
import com.nordabex.velvetor.ui.login.LoginActivity;
import com.nordabex.velvetor.utils.AccountManagerWrapper;
import com.nordabex.velvetor.utils.XTCircleImageView;
import com.nordabex.velvetor.version_control.XTVersionControl;
import com.nordabex.velvetor.xtvideo.XTCloudinaryPreset;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xml.sax.SAXException;

/**
 * Final, with a private constructor; obtain it through getInstance. Its state is shared by every
 * caller in the process: the last activity, the version flag, the logout flag and the last
 * callback.
 */
public final class Client {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built Client to
     * other threads. shutDown sets it back to null.
     */
    private static volatile Client mInstance;

    /**
     * Base address of the app's API, read from manifest meta-data. buildUrl prefixes every
     * relative path with it and adds no slash, so it must end with one for paths such as
     * users/login to join correctly.
     */
    private final static String _url = VelveTorApplication.getApplicationMetadata().getString("BASE_URL");

    /**
     * Response header whose value, when present, processHeaders copies into the cached account's
     * user-type entry.
     */
    private static final String _user_type_header ="Velvetor-User-Account-Type";

    /**
     * Callback of the most recent sendRequest call that was not a version check. processHeaders
     * fails it with a simulated 403 when the server reports BLOCK mode.
     */
    private ClientCallback lastRequestCallback;

    /**
     * Absolute address of the ad JSON schema, built from the same meta-data value as the base
     * address. File.separator is a slash on Android. getAdJSONSchema fetches the same path through
     * buildUrl.
     */
    public final static String schemaAd=VelveTorApplication.getApplicationMetadata().getString("BASE_URL") + "schemas" + File.separator + "ad.json";

    /**
     * Set when the server answers 401 or a logout is requested. getIsComingFromLogout reads it and
     * clears it.
     */
    private boolean isComingFromLogout=false;

    /**
     * Read-once flag: returns true only on the first call after it was set, and resets it at the
     * same time. A second caller sees false until the next 401 or logout request sets it again.
     */
    public boolean getIsComingFromLogout(){
        if(isComingFromLogout)
        {
            isComingFromLogout=false;
            return true;
        } else
            return false;
    }

    /**
     * Returns the base API address that buildUrl puts in front of relative paths.
     */
    public String getBaseUrl(){return _url;}

    /** Google Places web service, ipstack and Foursquare, from the manifest's meta-data as BASE_URL is. */
    private final static String _placesUrl = VelveTorApplication.getApplicationMetadata().getString("GOOGLE_PLACES_URL");
    private final static String _ipStackUrl = VelveTorApplication.getApplicationMetadata().getString("IPSTACK_URL");
    private final static String _foursquareUrl = VelveTorApplication.getApplicationMetadata().getString("FOURSQUARE_URL");

    /**
     * Application context, taken once in the constructor, so the singleton never keeps an activity
     * alive through its context.
     */
    private final Context mContext;

    /**
     * Picasso instance built over a VolleyPicassoDownloader, so image downloads share this
     * client's Volley queue. Every image method below loads through it.
     */
    private final Picasso mPicasso;

    /**
     * Last activity reported through setLastActivityDisplayed. It is the context for logout
     * broadcasts and the host for UI updates after ban changes. createUrlEncodedRequest also
     * checks it so the 401 broadcast is skipped on the login screen.
     */
    private Activity mActivity;

    /**
     * Static and public. It becomes false when a response carries the BLOCK version-control mode.
     * While it is false, sendRequest fails every call at once instead of sending it. A response
     * with any other mode sets it back to true.
     */
    public static boolean isVersionOK=true;

    /**
     * Created lazily by getRequestQueue. The constructor already calls that method to build the
     * Picasso downloader, so in practice the queue exists from construction onward.
     */
    private RequestQueue mRequestQueue;

    /**
     * Handler on the private background thread, used for the blocking account-token lookup and for
     * shutDown.
     */
    private final Handler mOffHandler;

    /**
     * Handler on the main looper. The request built after a token lookup is created and queued
     * through it.
     */
    private final Handler mMainHandler;

    /**
     * Set by getAuthData on the background handler thread when the token lookup itself fails.
     */
    private boolean mTokenLookupFailed;

    /**
     * Name of the HandlerThread that backs mOffHandler.
     */
    private static final String HANDLER_THREAD_NAME = "com.nordabex.velvetor__Client_HT";

    private final String FOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
    private final String FOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";


    /**
     * Used both as the name of the private SharedPreferences file and as the key inside it where
     * getUUID keeps the device id.
     */
    private final String UNIQUE_UUID = "velvetor_unique_uuid";

    /**
     * Turns a NetworkError into a user-facing message. Missing connectivity wins over any detail:
     * offline returns no_internet even when the error carries a code. With a connection, an error
     * with detail is mapped by its internal code through ErrorMatcher. A null error, or one
     * without detail, gets generic_error. A null context falls back to the application context.
     */
    public static String matchError(Context context, final NetworkError error) {
        if (context==null) context = VelveTorApplication.getAppContext();
        if (!ConnectionUtils.getInstance().hasConnection())
            return context.getResources().getString(R.string.no_internet);

        return ((error != null && error.hasDetail()) ? ErrorMatcher.match(context, error.getInternalCode()) : context.getResources().getString(R.string.generic_error));
    }

    /**
     * Double-checked locking. The first unsynchronized read skips the lock once the instance
     * exists. The second read inside the lock stops two threads that both saw null from each
     * building a Client, and with it a second HandlerThread and Picasso.
     */
    public static Client getInstance() {
        Client result = mInstance;
        if (result == null) {
            synchronized (Client.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new Client();
                }
            }
        }
        return result;
    }

    /**
     * Returns the activity last passed to setLastActivityDisplayed, or null before any was set.
     */
    public Activity getLastActivityDisplayed() {
        return mActivity;
    }

    /**
     * Called with each activity that comes to the front; passing the same activity again returns
     * early. When the saved version mode is BLOCK, the blocking dialog is dismissed and created
     * again, so it appears over the new activity rather than staying on the old one.
     */
    public void setLastActivityDisplayed(Activity activity) {
        if(mActivity != null && mActivity == activity) return;
        this.mActivity = activity;
        if(XTVersionControl.getInstance().getVersionControlSaved().equals("BLOCK")) {
            XTVersionControl.getInstance().dismissVersionDialogAllowingStateLoss();
            XTVersionControl.getInstance().createVersionDialog("BLOCK");
        }


    }

    /**
     * Private, so only getInstance creates the client. mContext is assigned first because
     * getRequestQueue, called next, builds the Volley queue from it. The HandlerThread is started
     * before its looper is read, and getLooper waits until the thread has prepared one.
     */
    private Client() {
        mContext = VelveTorApplication.getAppContext();

        VolleyPicassoDownloader downloader = new VolleyPicassoDownloader(getRequestQueue());
        mPicasso = new Picasso.Builder(mContext).downloader(downloader).build();

        final HandlerThread handlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        handlerThread.start();
        mOffHandler = new Handler(handlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Stops the background thread by posting quit to its own looper, so tasks already queued on
     * mOffHandler, such as pending token lookups, run first. The singleton is cleared on that
     * thread, and the next getInstance builds a new Client with a new thread. Posts to a quit
     * looper are dropped, so authenticated calls through this old instance are never sent.
     */
    public void shutDown() {
        mOffHandler.post(new Runnable() {
            @Override
            public void run() {
                // Looper.myLooper returns the background thread's looper here because this
                // runnable runs on mOffHandler.
                final Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                    synchronized (Client.class) {
                        mInstance = null;
                    }
                }
            }
        });
    }


    /**
     * Builds a form-encoded Volley request whose body is the given map. Headers of each successful
     * response are applied before normal parsing. In deliverError, a 401 while the login screen is
     * not in front triggers the unauthorized broadcast, and the callback is never told. On the
     * login screen the 401 takes the normal error path like any other error.
     */
    private UrlEncodedRequest createUrlEncodedRequest(final String token, int method, String url, ClientCallback callback, final Map<String, String> params) {
        return new UrlEncodedRequest(method, url, token, callback) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Headers are applied before the body is parsed. The stored user type and version
                // mode are therefore already updated by the time the callback runs.
                processHeaders(response);
                return super.parseNetworkResponse(response);
            }
            @Override
            public void deliverError(VolleyError error){
                NetworkResponse networkResponse = error.networkResponse;
                if(networkResponse!=null) {
                    // The early return keeps the 401 from reaching the callback; the broadcast is
                    // the only signal the app receives.
                    if (networkResponse.statusCode == 401 && !(getLastActivityDisplayed() instanceof LoginActivity)) {
                        notifyUnauthorized();
                        return;
                    }
                    if (networkResponse.statusCode == 403) {
                        NetworkError ne = new NetworkError(error);
                        if (ne.getInternalCode() == 1008) {
                            Client.matchError(mContext, ne);
                        }
                    }
                }
                // Every error the 401 branch did not consume, 403 included, continues to the base
                // class's error handling.
                super.deliverError(error);
            }
        };
    }

    /**
     * Multipart counterpart of createUrlEncodedRequest, used when sendRequest receives a file map.
     * It also applies headers on success. Here, though, every 401 is swallowed and broadcast
     * whatever activity is in front, and the 403 case is not examined.
     */
    private MultipartRequest createMultipartRequest(final String token, int method, String url, ClientCallback callback, final Map<String, String> params, final Map<String, Uri> files) {
        return new MultipartRequest(mContext, method, url, token, callback) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
            @Override
            Map<String, Uri> getFiles() {
                return files;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                processHeaders(response);
                return super.parseNetworkResponse(response);
            }
            @Override
            public void deliverError(VolleyError error){
                NetworkResponse networkResponse = error.networkResponse;
                if(networkResponse!=null) {
                    if (networkResponse.statusCode == 401) {
                        notifyUnauthorized();
                        return;
                    }
                }
                super.deliverError(error);
            }
        };
    }

    /**
     * Overload for requests without files. A null file map makes sendRequest choose a form-encoded
     * request.
     */
    private void sendRequest(boolean isAuthenticationNeeded, final int method, final String url, final ClientCallback callback, final Map<String, String> params) {
        sendRequest(isAuthenticationNeeded, method, url, callback, params, null);
    }

    /**
     * Central dispatch for every API call. When a token is needed, the token is read on the
     * background handler thread, because AccountManager's blocking token call must not run on the
     * main thread. The request is then built and queued back on the main thread. If there is no
     * account or its data is incomplete, nothing is sent and neither callback method is invoked;
     * if the token lookup fails, the callback gets onError on the main thread. Requests
     * that need no token are built and queued on the caller's thread. While isVersionOK is false,
     * the callback gets onError at once, on the caller's thread, with internal code 100 and status
     * 403; no request is sent.
     */
    private void sendRequest(boolean isAuthenticationNeeded, final int method, final String url, final ClientCallback callback, final Map<String, String> params, final Map<String, Uri> files) {

        // A version-check request does not replace the stored callback. A BLOCK header on any
        // response therefore fails the callback of the last real API call instead.
        if(!url.contains("version/check"))
        lastRequestCallback=callback;

        if(isVersionOK) {
            if (isAuthenticationNeeded) {
                // The whole lookup runs on the background thread. authData is read there and
                // captured by the lambda below.
                mOffHandler.post(() -> {
                    AuthenticationData authData = getAuthData();
                    if (authData != null) {
                        // Back on the main thread, the request is built with the token just read
                        // and then queued.
                        mMainHandler.post(() -> {
                            VelveTorRequest request;
                            // A non-null file map, even an empty one, selects a multipart request.
                            if (files == null) {
                                request = createUrlEncodedRequest(authData.getToken(), method, url, callback, params);
                            } else {
                                request = createMultipartRequest(authData.getToken(), method, url, callback, params, files);
                            }
                            getRequestQueue().add(request);
                        });
                    } else if (mTokenLookupFailed) {
                        mMainHandler.post(() -> callback.onError(new NetworkError()));
                    }
                });
            } else {
                // Unauthenticated path: the request carries a null token and is queued directly on
                // the caller's thread.
                VelveTorRequest request;
                if (files == null) {
                    request = createUrlEncodedRequest(null, method, url, callback, params);
                } else {
                    request = createMultipartRequest(null, method, url, callback, params, files);
                }
                getRequestQueue().add(request);
            }
        } else {
            NetworkError networkError=new NetworkError();
            networkError.setInternalCode(100);
            networkError.setStatus(403);
            callback.onError(networkError);
        }

    }

    /**
     * Lazily creates the Volley queue from the application context and returns it. Every call
     * clears the queue's cache first, including the calls made from sendRequest and the
     * constructor. Cached entries from earlier responses are therefore dropped before each new
     * request is added.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        Cache cache = mRequestQueue.getCache();
        cache.clear();
        return mRequestQueue;
    }

    /**
     * Joins a relative path to the base address without adding a slash; for example,
     * "ads/5/images" becomes base + "ads/5/images".
     */
    private String buildUrl(final String relativeUrl) {
        return _url + relativeUrl;
    }

    /**
     * Appends a query string built from params, with each key and value URL-encoded as UTF-8. A
     * null or empty map yields the plain URL with no "?". Pairs follow HashMap iteration order,
     * which is unspecified. For {"page": "2"} on path "ads" the result is base + "ads?page=2", and
     * a value "a,b" is sent as "a%2Cb".
     */
    private String buildUrl(final String relativeUrl, final HashMap<String, String> params) {
        if (params == null) return buildUrl(relativeUrl);
        final StringBuilder url = new StringBuilder();

        url.append(buildUrl(relativeUrl));
        if (params.size() == 0) return url.toString();
        url.append("?");

        boolean first = true;
        for (String key : params.keySet()) {
            // An "&" goes before every pair except the first one actually written, because first
            // only flips after a successful append.
            if (!first) {
                url.append("&");
            }
            try {
                url.append(URLEncoder.encode(key, "utf-8"));
                url.append("=");
                url.append(URLEncoder.encode(params.get(key), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                continue;
            }
            first = false;
        }

        return url.toString();
    }

    /**
     * Applies per-response hints from the server. The user-type header, when present, overwrites
     * the stored type of the cached account, which getUserType and getAuthData read later. The
     * version-control header sets isVersionOK, persists the mode and shows or refreshes the
     * version dialog. Responses without that header leave the flag and the dialog alone.
     */
    private void processHeaders(final NetworkResponse response) {
        Map<String, String> headers = response.headers;
        String type = headers.get(_user_type_header);
        if (type != null) {
            Account account = AccountManagerWrapper.getInstance().getCachedAccount();
            // With no cached account, the user-type header is ignored.
            if (account != null)
                AccountManagerWrapper.getInstance().setUserDataForAccount(account, "__VELVETOR_USER_TYPE__", type);
        }

        if (headers.containsKey("Velvetor-Version-Control-Mode")) {
            String result = headers.get("Velvetor-Version-Control-Mode");
            // Only the exact string BLOCK stops traffic; any other value of the header re-enables
            // it.
            if(result.equals("BLOCK")) {
                isVersionOK=false;
                //devo simulare un errore per far si che lO standard handler gestisca senza conseguenze
                if(lastRequestCallback!=null) {
                    final NetworkError networkError=new NetworkError();
                    networkError.setInternalCode(100);
                    networkError.setStatus(403);

                    // The callback is posted to the main looper because Volley calls
                    // parseNetworkResponse, and so this method, on its network thread.
                    Handler mUIHandler = new Handler(Looper.getMainLooper());
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // lastRequestCallback is read when the runnable runs, not when it was
                            // posted. A request sent in between would receive this error instead.
                            lastRequestCallback.onError(networkError);
                        }
                    });
                }
            }
            else
                isVersionOK=true;

            //qualsiasi sia il tipo di modalità versioning, ad ogni richiesta va salvato sullo storage
            XTVersionControl.getInstance().saveVersionControlInSharedPreferences(result);

            //aggiorna il dialog se presente, altrimenti lo crea
            if(XTVersionControl.getInstance().isVersionDialogOnScreen())
                XTVersionControl.getInstance().handleDialogCases();
            else
                XTVersionControl.getInstance().createVersionDialog(result);
        }



    }

    /**
     * Sets the logout flag and sends a local broadcast with the unauthorized action. Whatever
     * receiver is registered for that action handles signing out. It uses the application context,
     * so it works with no activity in front.
     */
    private void notifyUnauthorized() {
        isComingFromLogout=true;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent();
        intent.setAction("com.nordabex.velvetor.unauthorized");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Must run off the main thread because blockingGetAuthToken blocks. Passing true asks
     * AccountManager to post a notification when the authenticator needs user interaction. Returns
     * null in three cases: there is no cached account, the token lookup fails, or id, type or
     * token is missing or empty. In the last case a logout is also requested with the action
     * com.nordabex.velvetor.accounterror.
     */
    private AuthenticationData getAuthData() {
        AuthenticationData ret = null;
        // Cleared at the start of each lookup, so a failure from an earlier call does not make
        // sendRequest report an error for this one.
        mTokenLookupFailed = false;
        AccountManager accountManager = AccountManager.get(mContext);
        final Account account = AccountManagerWrapper.getInstance().getCachedAccount();

        if (account != null) {
            try {
                // Blocks this thread until the authenticator answers, which is why getAuthData
                // runs only on mOffHandler.
                final String token = accountManager.blockingGetAuthToken(account, "com.nordabex.velvetorUSER", true);
                final String id = AccountManagerWrapper.getInstance().getUserDataFromAccount(account, "__VELVETOR_USER_ID__");
                final String type = AccountManagerWrapper.getInstance().getUserDataFromAccount(account, "__VELVETOR_USER_TYPE__");

                // Throws IllegalArgumentException for the first of id, type or token that is null
                // or empty. The second catch below turns that into a logout request.
                validationDataElement(id, type, token);

                ret = new AuthenticationData(id, type, token);
            }catch (OperationCanceledException | IOException | AuthenticatorException e) {
                e.printStackTrace();
                mTokenLookupFailed = true;
            } catch(IllegalArgumentException ex){
                //Ripulisco in account inconsistente
                requestLogout(null, "com.nordabex.velvetor.accounterror");
                return null;
            }
        }

        return ret;
    }

    /**
     * Checks id, then type, then token, and throws a bare IllegalArgumentException at the first
     * null or empty value. It returns normally only when all three have text.
     */
    private void validationDataElement(String id, String type, String token) throws IllegalArgumentException{
        if(id==null||id.isEmpty()){
            throw new IllegalArgumentException();
        }
        else
            if(type==null||type.isEmpty()){
                throw new IllegalArgumentException();
            }
        else
            if(token==null||token.isEmpty()){
                throw new IllegalArgumentException();
            }
    }

    /**
     * Sets the logout flag, then broadcasts message as the intent action through
     * LocalBroadcastManager. A null activity falls back to the last displayed one. If there is
     * still none, or message is null, nothing is broadcast, but the flag stays set. getAuthData
     * passes the account-error action this way.
     */
    public void requestLogout(Activity activity, String message) {
        isComingFromLogout = true;
        activity = (activity != null ? activity : getLastActivityDisplayed());
        if (activity == null || message == null) return;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        Intent intent = new Intent();
        intent.setAction(message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored user id of the cached account, or returns null when no account is cached.
     * Many URL builders below put this value straight into their paths.
     */
    public String getUserId() {
        Account account = AccountManagerWrapper.getInstance().getCachedAccount();
        if (account == null) return null;
        return AccountManagerWrapper.getInstance().getUserDataFromAccount(account, "__VELVETOR_USER_ID__");
    }

    /**
     * Asks the server for the version-control mode without a token. sendRequest does not record
     * this callback as the last request. processHeaders applies any mode header before the JSON
     * body reaches the callback. While isVersionOK is false, this call fails at once like every
     * other call.
     */
    public void verifyAppVersion(final NetworkCallback<JSONObject> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("version/check");
        sendRequest(false, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Sends username and e-mail without a token to the users/check endpoint and passes the raw
     * JSON answer through. Reading its meaning is left to the caller.
     */
    public void verifyPreSignup(String username, String email, final NetworkCallback<JSONObject> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/check");
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("e_mail", email);

        sendRequest(false, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Returns the cached account's stored user type, or null. A missing account is reported to
     * Crashlytics with a custom key and returns null at once. A missing type is also reported, but
     * the null is still returned. createAd and updateAd parse this value with Integer.valueOf.
     */
    public String getUserType() {
        Account account = AccountManagerWrapper.getInstance().getCachedAccount();
        if (account == null)  {
            FirebaseCrashlytics.getInstance().setCustomKey("Client.getUserType()", "account null");
            FirebaseCrashlytics.getInstance().recordException(new Exception());
            return null;
        }
        if(AccountManagerWrapper.getInstance().getUserDataFromAccount(account, "__VELVETOR_USER_TYPE__") ==null){
            FirebaseCrashlytics.getInstance().setCustomKey("getUserDataFromAccount null", "getUserDataFromAccount null");
            FirebaseCrashlytics.getInstance().recordException(new Exception());
        }
        return AccountManagerWrapper.getInstance().getUserDataFromAccount(account, "__VELVETOR_USER_TYPE__");
    }

    /**
     * default_currency is left out when the default locale gives no currency, for example a
     * language-only locale. default_language joins language and country, as in "it-IT". The
     * registration event is logged before the callback gets the new user.
     */
    public void signup(final String username, final String email, final String password, final String dateOfBirth, final String country, final String gender, final NetworkCallback<User> callback) {
        final String url = buildUrl("users");

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("e_mail", email);
        params.put("password", password);
        params.put("date_of_birth", dateOfBirth);
        params.put("country_code", country);
        params.put("gender", gender);
        params.put("default_country", Locale.getDefault().getCountry());
        params.put("default_language", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry());
        String defaultCurrency = XTCurrency.localeCurrencyCode();
        if (defaultCurrency != null)
            params.put("default_currency", defaultCurrency);
        // Sends the device's time-zone id, for example Europe/Rome.
        TimeZone tz = TimeZone.getDefault();
        params.put("default_timezone", tz.getID());

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // A separate map for the analytics event. It shadows the request parameters, which
                // were already handed to sendRequest.
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("username", username);
                params.put("af_registration_method", "Velvetor");
                AnalyticsLogger. INSTANCE.logEventWithCustomEventNames("af_complete_registration","complete_registration",params);
                callback.onSuccess(new User(object));
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        sendRequest(false, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Password login, sent without a token because the user has none yet. On success, analytics
     * user-property collection is enabled and the reply is wrapped in AuthenticationData. Storing
     * the account is left to the caller.
     */
    public void login(final String user, final String password, final NetworkCallback<AuthenticationData> callback) {
        final String url = buildUrl("users/login");

        Map<String, String> params = new HashMap<>(2);
        params.put("username", user);
        params.put("password", password);

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                FirebaseAnalyticsWrapper.getInstance().enableSetUserProperties();
                callback.onSuccess(new AuthenticationData(object));
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        sendRequest(false, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * PUT to the current user's block endpoint. The callback gets the response's success flag. A
     * reply without that flag becomes onFailure with an empty NetworkError.
     */
    public void blockMyAccount(final NetworkCallback<Boolean> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                boolean ret = false;
                try {
                    ret = object.getBoolean("success");
                    callback.onSuccess(ret);
                } catch (JSONException e) {
                    e.printStackTrace();
                    NetworkError error = new NetworkError();
                    callback.onFailure(error);
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/" + getUserId() + "/block");
        sendRequest(true, Request.Method.PUT, url, clientCallback, null);
    }

    /**
     * Loads the current user with store and followed expanded.
     */
    public void getMySellerProfile(final NetworkCallback<User> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                User obj = new User(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("user/"+getUserId()+"?expand=store,followed");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Cancels every queued request tagged with this Client before queuing the logout call, so the
     * logout request itself is not cancelled. The callback gets the result flag, or onFailure when
     * the flag is missing. The token is still needed, so the account must still exist when this
     * runs.
     */
    public void logout(final NetworkCallback<Boolean> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                boolean ret = false;
                try {
                    ret = object.getBoolean("result");
                    callback.onSuccess(ret);
                } catch (JSONException e) {
                    e.printStackTrace();
                    NetworkError error = new NetworkError();
                    callback.onFailure(error);
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/logout");
        getRequestQueue().cancelAll(this);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Sends the old password, the new one and its confirmation. No check that the two new values
     * match is made here. The callback gets null on success.
     */
    public void changePassword(String oldPassword, String newPassword, String confirmNewPassword, final NetworkCallback<Void> callback) {
        final String url = buildUrl("users/me/change-password");
        Map<String, String> params = new HashMap<>(3);
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        params.put("confirm_new_password", confirmNewPassword);
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        sendRequest(true, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Replaces the e-mail. The callback always gets true on success, and the reply body is
     * ignored.
     */
    public void changeEmail(String email, final NetworkCallback<Boolean> callback) {
        final String url = buildUrl("users/me/replace-email");
        Map<String, String> params = new HashMap<>(1);
        params.put("e_mail", email);

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(true);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        sendRequest(true, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Fire-and-forget: both callback methods are empty, so failures are dropped silently. The
     * coordinates are sent as plain Double.toString text, such as 45.4642 and 9.19.
     */
    public void updateMyPosition(Location mylocation){
        final String url = buildUrl("users/"+getUserId());

        Map<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(mylocation.getLatitude()));
        params.put("lng", String.valueOf(mylocation.getLongitude()));

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

            }

            @Override
            public void onError(NetworkError error) {

            }
        };

        sendRequest(true, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Loads the current user with store and payment methods expanded. Compare getMySellerProfile,
     * which expands store and followed instead.
     */
    public void me(final NetworkCallback<User> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                User obj = new User(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/" + getUserId() + "?expand=store,payment_methods");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Searches around loc for one ad type. The caller's filters map is changed in place: lat, lng
     * and ad_type are added and categories is removed. Categories are appended after encoding so
     * their commas stay literal: categories "3,7" ends the URL with "&categories=3,7" rather than
     * "3%2C7". A non-null nextPage is sent unchanged and the built parameters are ignored.
     */
    public void getItemsNearMe(final LatLng loc, String nextPage, final int adType, HashMap<String, String> filters, final NetworkCallback<ListResponse<XTSearchList>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                    ListResponse<XTSearchList> obj = new ListResponse<XTSearchList>(object) {
                        @Override
                        public XTSearchList instantiateItem(JSONObject jobj) {
                            // This list builds XTSearchList with the context. getAdsByCluster uses
                            // the one-argument constructor instead.
                            return new XTSearchList(jobj,mContext);
                        }
                    };
                    callback.onSuccess(obj);

                }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = null;
        if (filters == null) filters = new HashMap<>();
        filters.put("lat", String.valueOf(loc.latitude));
        filters.put("lng", String.valueOf(loc.longitude));
        filters.put("ad_type", String.valueOf(adType));
        String categories= filters.get("categories");
        if(categories!=null)
            filters.remove("categories");


        if (nextPage == null) {
            url = buildUrl("ads/search", filters);
            // Safe to join with "&" because filters always holds lat, lng and ad_type here, so
            // buildUrl has already written a "?".
            if(categories!=null)
                url+="&categories="+categories;
        } else {
            url = nextPage;
        }

        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * The first page lists suggested users with their store; later pages follow the next-page URL.
     */
    public void getStoreSuggested(String nextPage, final NetworkCallback<ListResponse<User>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                    ListResponse<User> obj = new ListResponse<User>(object) {
                        @Override
                        public User instantiateItem(JSONObject jobj) {
                            return new User(jobj);
                        }
                    };
                    callback.onSuccess(obj);

                }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = null;


        if (nextPage == null) {
            url = buildUrl("users/suggested?expand=store");
        } else {
            url = nextPage;
        }

        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Searches users by text with store expanded. There is no next-page argument, so only the
     * first response page is fetched.
     */
    public void getSearchProfile(String text, final NetworkCallback<ListResponse<User>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<User> obj = new ListResponse<User>(object) {
                    @Override
                    public User instantiateItem(JSONObject jobj) {
                        return new User(jobj);
                    }
                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        final String url = buildUrl("users/search?expand=store&text="+text);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * With needPaymentMethods, the suffix joins the expand list because expand is the last
     * parameter: id 42 gives users/42?expand=store,followed,payment_methods.
     */
    public void getUserById(long id, boolean needPaymentMethods, final NetworkCallback<User> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new User(object));
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };
        final String url = buildUrl("users/" + id + "?expand=store,followed");
        sendRequest(true, Request.Method.GET, needPaymentMethods ? url + ",payment_methods" : url, clientCallback, null);
    }

    /**
     * Loads a store with its owning user expanded.
     */
    public void getStoreById(long id, final NetworkCallback<Store> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                Store obj = new Store(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("stores/" + id+"?expand=user");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Timeline of published ads, with the current user's favorite state expanded. maxId, when
     * given, is added as max_id. A nextPage URL replaces the built one entirely. Unlike the other
     * lists, this one reads since_id and max_id from the meta block so the caller can page by id.
     */
    public void getTimeline(final Long maxId, String nextPage, final NetworkCallback<ListResponse<XTAd>> callback) {
        String url = null;
        if(maxId==null) {
            url = "ads/timeline?expand=favorite&filters[0][field]=status&filters[0][value]="+Integer.toString(XTAd.AdStatus.AdStatusPublished.getStatus())+"&filters[0][condition]=eq";
            url = buildUrl(url);
        }
        else {
            url = "ads/timeline?expand=favorite&filters[0][field]=status&filters[0][value]="+Integer.toString(XTAd.AdStatus.AdStatusPublished.getStatus())+"&filters[0][condition]=eq"+"&max_id="+Long.toString(maxId);
            url = buildUrl(url);
        }

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                ListResponse<XTAd> obj = new ListResponse<XTAd>(object) {
                    @Override
                    public XTAd instantiateItem(JSONObject jobj) {
                        return new XTAd(jobj);
                    }

                    @Override
                    public void parseMeta(JSONObject jmeta) throws JSONException {
                        this.setSinceId(jmeta.getLong("since_id"));
                        this.setMaxId(jmeta.getLong("max_id"));
                    }

                };
                callback.onSuccess(obj);


            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        // Both branches send the same way; nextPage only decides which URL is used.
        if (nextPage == null) {

            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = nextPage;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Ads from sellers the current user follows, fetched as a single page.
     */
    public void getAdsFromSellerImFollowing(final NetworkCallback<ListResponse<XTAd>> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAd> obj = new ListResponse<XTAd>(object) {
                    @Override
                    public XTAd instantiateItem(JSONObject jobj) {
                        return new XTAd(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("ads?only_followed=true");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }


    /**
     * Loads a remote image with no resizing. A null or blank URL calls listener.onError at once,
     * on the caller's thread, with a plain Exception, and nothing is loaded into the view.
     */
    public void getGdoImage(final String urlImage, final android.widget.ImageView imageView, com.squareup.picasso.Callback listener) {
        if(urlImage==null||urlImage.trim().length()==0) listener.onError(new Exception());
        else
        mPicasso.load(urlImage)
                .into(imageView, listener);
    }

    /**
     * Loads an ad or profile image cropped to the view. The background is set first: a grey circle
     * for circular views, the divider colour otherwise. type picks the placeholder used for a
     * blank URL or a failed load: 0 for products, 1 for services, anything else the default.
     */
    public void getImage(final String urlImage, final android.widget.ImageView imageView, int type) {

        if (imageView instanceof XTCircleImageView) {
            imageView.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.circle_grey, VelveTorApplication.getAppContext().getTheme()));
        } else {
            imageView.setBackgroundColor(mContext.getResources().getColor(R.color.velvetorDividerColor));
        }

        final int placeholderImage;

        if (type == 0) {
            placeholderImage = R.drawable.ic_placeholder_products;
        } else if (type == 1) {
            placeholderImage = R.drawable.ic_placeholder_services;
        } else {
            placeholderImage = R.drawable.ic_placeholder_default;
        }
        // Turns on logging for the shared Picasso instance, so it stays on for every later load as
        // well.
        mPicasso.setLoggingEnabled(true);
        if (urlImage == null || urlImage.trim().length() == 0) {
            // placeholder
            setImageViewPlaceholder(imageView, placeholderImage);
        } else {
            mPicasso.load(urlImage)
                    .fit()
                    .centerCrop()
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("image loaded", "image loaded");
                        }

                        @Override
                        public void onError( Exception e) {
                            // in caso di fallimento imposto un placeholder
                            setImageViewPlaceholder(imageView, placeholderImage);
                        }
                    });
        }
    }

    /**
     * Shows a drawable placeholder centred inside the view; a null view is ignored. Non-circular
     * views get padding of a quarter of their height on every side. The padding is posted so it
     * runs after layout, when the height is known: a 200 px tall view gets 50 px.
     */
    private void setImageViewPlaceholder(ImageView imageView, int placeholderImage) {

        if (imageView == null) {
            return;
        }

        if (!(imageView instanceof XTCircleImageView)) {

            imageView.post(() -> imageView.setPadding(imageView.getHeight() / 4, imageView.getHeight() / 4, imageView.getHeight() / 4, imageView.getHeight() / 4));
        }

        // The same drawable is both the target and the placeholder, so it is visible while Picasso
        // loads it.
        mPicasso.load(placeholderImage)
                .placeholder(placeholderImage)
                .fit()
                .centerInside()
                .into(imageView);
    }

    /**
     * Loads the toolbar image in up to three tries: memory or disk cache only (OFFLINE), then the
     * network, then the default placeholder drawable. A blank URL goes straight to the padded
     * placeholder. The final fallback here loads the placeholder without the padding step.
     */
    public void getImageForToolbar(final String baseUrl, final android.widget.ImageView imageView) {
        if (baseUrl == null || baseUrl.trim().length() == 0) {
            // placeholder
            setImageViewPlaceholder(imageView, R.drawable.ic_placeholder_default);
        } else {
            mPicasso.load(baseUrl)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .fit()
                    .centerCrop()
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("image loaded", "image loaded");
                        }

                        @Override
                        public void onError(Exception e) {
                            // in caso di fallimento riprovo dalla rete
                            mPicasso.load(baseUrl)
                                    .fit()
                                    .centerCrop()
                                    .into(imageView, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            Log.i("image loaded", "image loaded");
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            // in caso di fallimento imposto un placeholder
                                            mPicasso.load(R.drawable.ic_placeholder_default)
                                                    .placeholder(R.drawable.ic_placeholder_default)
                                                    .fit()
                                                    .centerInside()
                                                    .into(imageView);
                                        }
                                    });

                        }
                    });
        }
    }

    /**
     * Loads a local or remote Uri cropped to the view, without Picasso's fade-in animation.
     */
    public void getImageWithNofade(Uri baseUrl, final android.widget.ImageView imageView) {
        mPicasso.load(baseUrl)
                .fit()
                .centerCrop()
                .noFade()
                .into(imageView);
    }

    /**
     * Exposes the shared Picasso, so other code loads images through the same Volley-backed
     * downloader.
     */
    public Picasso getPicasso() {
        return mPicasso;
    }

    /**
     * Uri variant with an optional network policy. A null policy keeps Picasso's default of cache
     * first, then network. The callback receives Picasso's own success or error.
     */
    public void getImage(final Uri baseUrl, final android.widget.ImageView imageView, NetworkPolicy policy, com.squareup.picasso.Callback callback) {
        RequestCreator requestCreator = mPicasso.load(baseUrl)
                .fit()
                .centerCrop();

        if (policy != null) {
            requestCreator.networkPolicy(policy);
        }

        requestCreator.into(imageView, callback);
    }

    /**
     * Loads into an explicit width and height in pixels, centre-cropped, and shows image_default
     * until the image arrives.
     */
    public void getImage(final String urlImage, final android.widget.ImageView imageView, int width, int heigth) {
        mPicasso.load(urlImage)
                .placeholder(R.drawable.image_default)
                .resize(width, heigth)
                .centerCrop()
                .into(imageView);
    }


    /**
     * Geo areas with their showcase products, centred on the last known location. The location is
     * dereferenced only when building the first page, so it must be non-null when nextPage is
     * null.
     */
    public void getGeoareas(String nextPage, final NetworkCallback<ListResponse<XTGeoarea>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTGeoarea> obj = new ListResponse<XTGeoarea>(object) {
                    @Override
                    public XTGeoarea instantiateItem(JSONObject jobj) {
                        return new XTGeoarea(jobj);
                    }

                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = null;

        Location mylocation=VelvetorLocationManager.getInstance().getLastKnownLocation();


        if (nextPage == null) {

            url = "showcase/geoareas?expand=products_showcase" + "&lat=" + mylocation.getLatitude() + "&lng=" + mylocation.getLongitude();
            url = buildUrl(url);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = nextPage;

            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Ads for one geo area, or the interesting-ads feed when geoArea is null. Coordinates are cast
     * to float, so they are sent with float precision (about seven significant digits) instead of
     * the double's full value. A non-empty filterString is appended as the text parameter.
     * nextPage replaces everything.
     */
    public void getAdsByGeoArea(final XTGeoarea geoArea,Location location, String nextPage,AdType adType,String filterString, final NetworkCallback<ListResponse<XTAd>> callback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAd> obj = new ListResponse<XTAd>(object) {
                    @Override
                    public XTAd instantiateItem(JSONObject jobj) {
                        return new XTAd(jobj);
                    }

                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = null;

          if (nextPage == null) {
            if(geoArea==null)
                url = "ads/interesting?ad_type=" + adType.toInt() + "&lat=" + (float) location.getLatitude() + "&lng=" + (float) location.getLongitude() + "&expand=user,favorite";
            else
                url = "showcase/geoareas"+ (geoArea != null ? "/" + geoArea.getId() : "") + "/ads?ad_type=" +adType.toInt()+ "&lat=" + (float) location.getLatitude() + "&lng=" + (float) location.getLongitude() + "&expand=user,favorite";
              if(filterString!=null && !filterString.isEmpty()){
                  url += "&text="+filterString;
              }

            url = buildUrl(url);

            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = nextPage;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Users that userId follows, or that the current user follows when userId is null, each with
     * their store. A non-null filterText adds a like filter on the followed user's username. The
     * path is joined to _url directly, which gives the same result as buildUrl.
     */
    public void getFollowedsBySellerId(String nextPage, String filterText, Integer userId, final NetworkCallback<ListResponse<FollowLink>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<FollowLink> obj = new ListResponse<FollowLink>(object) {
                    @Override
                    public FollowLink instantiateItem(JSONObject jobj) {
                        return new FollowLink(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url;
        String filtersAppend="";
        if(filterText!=null)
            filtersAppend="&filters[0][field]=followed.username&filters[0][value]="+filterText+"&filters[0][condition]=like";

        if (nextPage == null) {
            url = _url + "users/" + (userId == null ? this.getUserId() : Integer.toString(userId)) + "/followed?expand=followed.store"+filtersAppend;


            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = nextPage;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Loads one ad with tags, category, related ads, user, favorite state, active deal and
     * delivery methods. increase asks the server to count a visit and also logs xt_view_ad after
     * parsing. loadVideo adds videos and pending video uploads to the expand list.
     */
    public void getAdById(long id, boolean increase, boolean loadVideo, final NetworkCallback<XTAd> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTAd obj = new XTAd(object);
                if (increase) {
                    // send analytics
                    AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_view_ad", obj);
                }
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };
        String expandFields = loadVideo ? "?expand=tags,category,related,user,favorite,active_deal,delivery_methods.delivery_method,videos,video_pending_uploads" : "?expand=tags,category,related,user,favorite,active_deal,delivery_methods.delivery_method";
        final String url = buildUrl("ads/" + id + expandFields + "&increase_visits=" + (increase ? "true" : "false"));
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * HEAD request on the ad. Success only means the server answered without an error; the
     * callback gets null, and no body is used here.
     */
    public void getAdByIdHead(long id, final NetworkCallback<Void> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("ads/" + id);
        sendRequest(true, Request.Method.HEAD, url, clientCallback, null);
    }

    /**
     * Plain ad list. A null page leaves the parameter out entirely; page 3 gives ads?page=3.
     */
    public void searchAds(final Long page, final NetworkCallback<ListResponse<XTAd>> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAd> obj = new ListResponse<XTAd>(object) {
                    @Override
                    public XTAd instantiateItem(JSONObject jobj) {
                        return new XTAd(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final HashMap<String, String> params = new HashMap<>();
        if (page != null) params.put("page", String.valueOf(page));
        final String url = buildUrl("ads", params);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Promotions for the country code from FormatUtils; later pages follow next.
     */
    public void getPromotions(String next, final NetworkCallback<ListResponse<Promotion>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<Promotion> obj = new ListResponse<Promotion>(object) {
                    @Override
                    public Promotion instantiateItem(JSONObject jobj) {
                        return new Promotion(jobj);
                    }

                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = null;

        if (next == null) {
            url = "promotions?country_code=" + FormatUtils.getInstance().getCountryCode();
            url = buildUrl(url);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Gallery images of one ad, returned in one response.
     */
    public void getGalleryImagesByIdAd(long id, final NetworkCallback<ListResponse<XTImageGallery>> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTImageGallery> obj = new ListResponse<XTImageGallery>(object) {
                    @Override
                    public XTImageGallery instantiateItem(JSONObject jobj) {
                        return new XTImageGallery(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("ads/" + id + "/images");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);

    }

    /**
     * Deletes one gallery image; the callback gets null.
     */
    public void deleteImageByIdAd(long idAd, long idImage, final NetworkCallback<Void> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("ads/" + idAd + "/images/" + idImage);
        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);

    }

    /**
     * Multipart upload of one image to an ad's gallery, with the ad id repeated as a form field. A
     * null path is replaced by Uri.EMPTY, so the file map never holds null.
     */
    public void uploadImageByIdAd(long id, Uri path, final NetworkCallback<XTImageGallery> callback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTImageGallery obj = new XTImageGallery(object);
                callback.onSuccess(obj);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = buildUrl("ads/" + id + "/images");

        Map<String, String> params = new HashMap<>(1);
        params.put("rif_ad", Long.toString(id));

        Map<String, Uri> files = new HashMap<>(1);
        files.put("image_file", path == null ? Uri.EMPTY : path);

        sendRequest(true, Request.Method.POST, url, clientCallback, params, files);
    }

    /**
     * Uploads a chat image as a multipart request with no form fields. The reply becomes the chat
     * image model.
     */
    public void uploadImageForChat(Uri uri, final NetworkCallback<ChatImageURLsHandler.XTChatImage> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ChatImageURLsHandler.XTChatImage obj = new ChatImageURLsHandler.XTChatImage(object);
                callback.onSuccess(obj);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = buildUrl("chat/images");

        Map<String, Uri> files = new HashMap<>(1);
        files.put("image_file", uri);

        sendRequest(true, Request.Method.POST, url, clientCallback, null, files);
    }

    /**
     * Categories of one ad type, filtered by the server on type equal to type.toInt(); next
     * replaces the built URL.
     */
    public void getAllCategories(final AdType type, String nextPage, final NetworkCallback<ListResponse<XTCategory>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTCategory> categories = new ListResponse<XTCategory>(object) {
                    @Override
                    public XTCategory instantiateItem(JSONObject obj) {
                        return new XTCategory(obj);
                    }
                };
                callback.onSuccess(categories);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = null;

        if (nextPage == null) {
            url = "ads/categories?&filters[0][field]=type&filters[0][value]="+type.toInt()+"&filters[0][condition]=eq";
            url = buildUrl(url);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = nextPage;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Reasons a user can pick from when reporting an ad.
     */
    public void getReasonForReportAd(final NetworkCallback<ListResponse<XTReportReason>> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTReportReason> obj = new ListResponse<XTReportReason>(object) {
                    @Override
                    public XTReportReason instantiateItem(JSONObject jobj) {
                        return new XTReportReason(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("ads/reports/types");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Counts followers without building items. instantiateItem returns null, and only the list
     * response's total count is passed on.
     */
    public void getFollowersCountByUserId(long id, final NetworkCallback<Long> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTDeal> api = new ListResponse<XTDeal>(object) {
                    @Override
                    public XTDeal instantiateItem(JSONObject jobj) {
                        return null;
                    }
                };

                callback.onSuccess(api.getTotalCount());
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/" + id + "/followers");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Same counting approach as getFollowersCountByUserId, for the users that id follows.
     */
    public void getFollowingCountByUserId(long id, final NetworkCallback<Long> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTDeal> api = new ListResponse<XTDeal>(object) {
                    @Override
                    public XTDeal instantiateItem(JSONObject jobj) {
                        return null;
                    }
                };

                callback.onSuccess(api.getTotalCount());
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/" + id + "/followed");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Passes on the total count of open deals from the list response; the parsed deals themselves
     * are discarded.
     */
    public void getOpenDealsCountBySellerId(long sellerId, final NetworkCallback<Long> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTDeal> api = new ListResponse<XTDeal>(object) {
                    @Override
                    public XTDeal instantiateItem(JSONObject jobj) {
                        return new XTDeal(jobj);
                    }
                };
                callback.onSuccess(api.getTotalCount());
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("ads/" + sellerId + "/deals/open");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Creates a follow link from the current user to user. Both ids go in the body, and the
     * current id also forms the path. xt_follow is logged before the callback gets the link.
     */
    public void followUser(final User user, final NetworkCallback<XTFollowLink> callback) {
        final String url = buildUrl("users/" + this.getUserId() + "/followed");

        Map<String, String> params = new HashMap<>(2);
        params.put("rif_user_follower", this.getUserId());
        params.put("rif_user_followed", Long.toString(user.getIdLong()));

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTFollowLink obj = new XTFollowLink(object);

                //---------------------LOG FOLLOW ACTION BY USER
                AnalyticsLogger. INSTANCE.logEvent(true,true, "xt_follow", user);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Deletes a follow link by the link's own id, not by the followed user's id.
     */
    public void removeFollowUser(final long iDLink, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/" + this.getUserId() + "/followed/" + iDLink);
        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }

    /**
     * Adds an ad to the current user's favorites and hands back the created link.
     */
    public void addFavoriteAd(final long id, final NetworkCallback<XTFavoriteLink> callback) {
        final String url = buildUrl("users/" + this.getUserId() + "/ads/favorites");
        Map<String, String> params = new HashMap<>(2);
        params.put("rif_user", this.getUserId());
        params.put("rif_ad", Long.toString(id));

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTFavoriteLink obj = new XTFavoriteLink(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, url, clientCallback, params);

    }

    /**
     * A 404 counts as success, so removing an ad that is no longer a favorite behaves like a
     * normal removal.
     */
    public void removeFavoriteAd(final long id, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                if (error.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(error);
                }
            }
        };

        final String url = buildUrl("users/" + this.getUserId() + "/ads/favorites/" + id);

        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }

    /**
     * Deals for an ad. The callback gets the first deal in the response, or null when the list is
     * empty.
     */
    public void getDealByAdId(long id, final NetworkCallback<XTDeal> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                final ListResponse<XTDeal> api = new ListResponse<XTDeal>(object) {
                    @Override
                    public XTDeal instantiateItem(JSONObject jobj) {
                        return new XTDeal(jobj);
                    }
                };
                if (api.getItems().size() > 0) {
                    XTDeal obj = api.getItems().get(0);
                    callback.onSuccess(obj);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("ads/" + id + "/deals?expand=buyer_user,rif_ad,seller_user");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Posts a purchase offer as a deal action. A delivery method is sent only with a non-empty
     * code, and its address only when it is set and has a positive id. A payment method is sent
     * only with a non-empty code. A deal id of 0 means a new deal: no rif_deal is sent, and
     * xt_start_deal is logged before xt_insert_deal_action.
     */
    public void sendOffer(final OfferData offerData, final XTAction action, final NetworkCallback<Void> callback) {
        String url = buildUrl("users/me/deals/actions?expand=deal");

        Map<String, String> params = new HashMap<>();
        params.put("type", Integer.toString(XTAction.ActionType.ActionType_Proposta_Acquisto.toInt()));
        params.put("rif_sender_user", this.getUserId());
        params.put("rif_receiver_user", Long.toString(offerData.getAd().getUserId()));
        params.put("rif_ad", Long.toString(offerData.getAd().getId()));
        String priceString= Double.toString(offerData.getPrice());
        // Double.toString switches to exponent form at 10^7 and above or below 10^-3. Such prices
        // are rewritten with two decimals rounded up: 12345678.9 prints as 1.23456789E7 and is
        // sent as 12345678.90, and 0.0005 is sent as 0.01.
        if(priceString.contains("E")||priceString.contains("e"))
            priceString=BigDecimal.valueOf(offerData.getPrice()).setScale(2, BigDecimal.ROUND_UP).toString();

        params.put("price", priceString);
        if (action != null) {
            if (action.deliveryMethod != null) {
                if (action.deliveryMethod.code != null && !action.deliveryMethod.code.isEmpty()) {
                    params.put("rif_delivery_method", action.deliveryMethod.code);
                    if (action.deliveryAddress != null && action.deliveryAddress.id > 0) {
                        params.put("rif_delivery_address", Long.toString(action.deliveryAddress.id));
                    }
                }
            }
            if (action.paymentMethod != null) {
                if (action.paymentMethod.getCode() != null && !action.paymentMethod.getCode().isEmpty()) {
                    params.put("rif_payment_method", action.paymentMethod.getCode());
                }
            }
        }

        // Captured before the request so the callback knows whether this offer opened the deal.
        boolean shouldRegisterStartDeal = offerData.getDealId() == 0;
        if(offerData.getDealId() != 0){
            params.put("rif_deal", Long.toString(offerData.getDealId()));
        }



        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if(shouldRegisterStartDeal) {
                    // analytics
                    AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_start_deal", offerData.getAd(),new XTAction(jsonObject));
                }
                    // analytics
                    AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_insert_deal_action", offerData.getAd(), new XTAction(jsonObject));
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Deal lists for the activity tabs. Last activities is all of the user's deals. My requests is
     * open deals where the user is the seller, and my proposals is open deals where the user is
     * the buyer. Feedback is deals in either feedback status, joined with a comma for the in
     * condition. next replaces the built URL.
     */
    public void getDealsFilter(String next, final DealsListFragment.ActivityTabFilter whichFilter, final NetworkCallback<ListResponse<XTDeal>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTDeal> api = new ListResponse<XTDeal>(object) {
                    @Override
                    public XTDeal instantiateItem(JSONObject jobj) {
                        return new XTDeal(jobj);
                    }
                };
                callback.onSuccess(api);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next == null) {
            String filterGetUrl = null;
            switch (whichFilter) {
                case ActivityFilter_LastActivities:
                    filterGetUrl = "users/" + this.getUserId() + "/deals?expand=buyer_user,ad.delivery_methods.delivery_method,seller_user,last_action.other_ad";
                    break;
                case ActivityFilter_MyRequests:
                    filterGetUrl = "users/" + this.getUserId() + "/deals/open?expand=buyer_user,ad,seller_user,last_action.other_ad" + "&filters[0][field]=seller_user.id&filters[0][value]=" + this.getUserId() + "&filters[0][condition]=eq";
                    break;
                case ActivityFilter_MyProposals:
                    filterGetUrl = "users/" + this.getUserId() + "/deals/open?expand=buyer_user,ad,seller_user,last_action.other_ad" + "&filters[0][field]=buyer_user.id&filters[0][value]=" + this.getUserId() + "&filters[0][condition]=eq";
                    break;
                case ActivityFilter_Feedback:
                    filterGetUrl = "users/" +  this.getUserId() + "/deals?expand=buyer_user,ad,seller_user,last_action.other_ad" + "&filters[0][field]=status&filters[0][value]=" + XTDeal.DealStatus.DealStatus_Feedback_Venditore.toInt() + "," + XTDeal.DealStatus.DealStatus_Feedback_Acquirente.toInt() + "&filters[0][condition]=in";
                    break;
            }
            String url = buildUrl(filterGetUrl);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            String url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }

    }

    /**
     * Closed deals of the current user, with buyer, ad and seller expanded.
     */
    public void getMyCloseDeals(String next, final NetworkCallback<ListResponse<XTDeal>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTDeal> api = new ListResponse<XTDeal>(object) {
                    @Override
                    public XTDeal instantiateItem(JSONObject jobj) {
                        return new XTDeal(jobj);
                    }
                };
                callback.onSuccess(api);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next == null) {
            String url = buildUrl("users/" + this.getUserId() + "/deals/closed?expand=buyer_user,ad,seller_user");
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            String url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Builds the unread-notifications URL, asking only for ids to keep the reply small.
     */
    public String buildUrlForUnreadNotifications() {
        return buildUrl("users/" + this.getUserId() + "/notifications?only_unread=true&fields=id");
    }

    /**
     * Loads notifications, only the unread ones when unviewed is set. Whenever the reply's self
     * link carries only_unread=true, the total count is sent to MainActivity's UI handler as a
     * message with what 1 and arg1 set to the count. This happens whether the URL was built here
     * or passed as next, and before the list reaches the callback.
     */
    public void getNotifications(String next, boolean unviewed, final NetworkCallback<ListResponse<XTNotification>> callback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                final String path = object.optJSONObject("_links").optJSONObject("self").optString("href");
                if (path != null && path.contains("only_unread=true")) {
                    Activity activity = getLastActivityDisplayed();
                    Integer count = object.optJSONObject("_meta").optInt("totalCount");
                    if  (activity instanceof MainActivity && count != null ) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = count;
                        ((MainActivity)activity).getUpdateUIHandler().sendMessage(msg);
                    }
                }
                ListResponse<XTNotification> api = new ListResponse<XTNotification>(object) {
                    @Override
                    public XTNotification instantiateItem(JSONObject jobj) {
                        return new XTNotification(jobj);
                    }
                };
                callback.onSuccess(api);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next == null) {
            String url;
            if (unviewed) {
                url = buildUrl("users/" + this.getUserId() + "/notifications?only_unread=true");
            } else {
                url = buildUrl("users/" + this.getUserId() + "/notifications");
            }
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            String url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Chats of the current user. page is optional and is encoded by buildUrl.
     */
    public void getChats(final Long page, final NetworkCallback<ListResponse<XTChat>> callback) {
        final ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                final ListResponse<XTChat> obj = new ListResponse<XTChat>(object) {
                    @Override
                    public XTChat instantiateItem(JSONObject jobj) {
                        return new XTChat(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final HashMap<String, String> params = new HashMap<>();
        if (page != null) params.put("page", String.valueOf(page));
        final String url = buildUrl("users/" + this.getUserId() + "/chats", params);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Actions of one deal, expanded with the other ad, the sender's store, and delivery and
     * payment details. Each parsed action is linked to the deal passed in and given a view type
     * through getActionViewType. An action type that method does not map throws out of onSuccess.
     */
    public void getActionsByDeal(String next, final XTDeal deal, final NetworkCallback<ListResponse<XTAction>> callback) {
        Long uid = Long.parseLong(getUserId());

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAction> api = new ListResponse<XTAction>(object) {
                    @Override
                    public XTAction instantiateItem(JSONObject jobj) {
                        XTAction obj = new XTAction(jobj);
                        obj.setDeal(deal);
                        return obj;
                    }
                };

                for (XTAction action : api.getItems()) {
                    action.actionViewType = getActionViewType(action);
                }

                callback.onSuccess(api);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next == null) {
            String url = "users/" + this.getUserId() + "/deals/" + deal.getId() + "/actions?expand=other_ad,sender.store,delivery_method,delivery_address,payment_method,&per-page=0";
            url = buildUrl(url);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            String url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Maps an action type to the row layout of ActionRecyclerAdapter. Both feedback types share
     * one layout, as do shipping confirmed and shipping cancelled. Any other type throws
     * IllegalArgumentException naming that type.
     */
    private ActionRecyclerAdapter.ActionViewType getActionViewType(XTAction action) {
        ActionRecyclerAdapter.ActionViewType ret;
        switch (action.type) {
            case ActionType_Proposta_Acquisto:
                ret = ActionRecyclerAdapter.ActionViewType.ActionViewType_OfferPurchase;
                break;
            case ActionType_Proposta_Baratto:
                ret = ActionRecyclerAdapter.ActionViewType.ActionViewType_OfferBarter;
                break;
            case ActionType_Proposta_Noleggio:
                ret = ActionRecyclerAdapter.ActionViewType.ActionViewType_OfferRent;
                break;
            case ActionType_Proposta_Accettata:
                ret = ActionRecyclerAdapter.ActionViewType.ActionViewType_OfferAccepted;
                break;
            case ActionType_Proposta_Rifiutata:
                ret = ActionRecyclerAdapter.ActionViewType.ActionViewType_OfferRefused;
                break;
            case ActionType_Feedback_Venditore:
            case ActionType_Feedback_Acquirente:
                ret = ActionRecyclerAdapter.ActionViewType.ActionViewType_Feedback;
                break;
            case ActionType_Shipping_Confirmed:
            case ActionType_Shipping_Cancelled:
                ret = ActionRecyclerAdapter.ActionViewType.ActionViewType_ShippingResult;
                break;
            default:
                throw new IllegalArgumentException("Illegal action type: " + action.type.name());
        }
        return ret;
    }


    /**
     * The seller's answer to an offer: the seller is always the sender and the buyer the receiver.
     * accept picks the accepted or the refused action type. xt_insert_deal_action is logged with
     * the action passed in, not with the server's reply.
     */
    public void acceptRefuseOffer(final XTAction action, boolean accept, final NetworkCallback<Void> callback) {

        String url = buildUrl("users/me/deals/actions?expand=deal");

        Map<String, String> params = new HashMap<>(5);
        params.put("type", Integer.toString((accept ? XTAction.ActionType.ActionType_Proposta_Accettata : XTAction.ActionType.ActionType_Proposta_Rifiutata).toInt()));
        params.put("rif_sender_user", Long.toString(action.deal.getSellerId()));
        params.put("rif_receiver_user", Long.toString(action.deal.getBuyerId()));
        params.put("rif_deal", Long.toString(action.deal.getId()));

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // analytics
                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_insert_deal_action", action.deal.ad, action);
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Same shape as acceptRefuseOffer for shipping: accept picks shipping confirmed, otherwise
     * shipping cancelled.
     */
    public void acceptRefuseShipping(final XTAction action, boolean accept, final NetworkCallback<Void> callback) {

        String url = buildUrl("users/me/deals/actions?expand=deal");

        Map<String, String> params = new HashMap<>(5);
        params.put("type", Integer.toString((accept ? XTAction.ActionType.ActionType_Shipping_Confirmed : XTAction.ActionType.ActionType_Shipping_Cancelled).toInt()));
        params.put("rif_sender_user", Long.toString(action.deal.getSellerId()));
        params.put("rif_receiver_user", Long.toString(action.deal.getBuyerId()));
        params.put("rif_deal", Long.toString(action.deal.getId()));

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                // analytics
                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_insert_deal_action", action.deal.ad, action);
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Starts password recovery without a token; the e-mail goes in the username field. The
     * callback gets the result flag, which is false when absent.
     */
    public void recoverPassword(final String email, final NetworkCallback<Boolean> callback) {
        String url = buildUrl("users/password/forgot");

        Map<String, String> params = new HashMap<>(1);
        params.put("username", email);

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object.optBoolean("result"));
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        sendRequest(false, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Completes recovery with the code the user received, without a token. result is read the same
     * way as in recoverPassword.
     */
    public void replacePassword(final String email, final String pin, final String newPassword, final NetworkCallback<Boolean> callback) {
        String url = buildUrl("users/password/replace");

        Map<String, String> params = new HashMap<>(3);
        params.put("username", email);
        params.put("code", pin);
        params.put("new_password", newPassword);

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object.optBoolean("result"));
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        sendRequest(false, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Feedback on a deal. The current user's id decides the role. If it equals the deal's seller,
     * the type is seller feedback and the receiver is the buyer; otherwise it is buyer feedback
     * sent to the seller. User 7 on a deal with seller 7 and buyer 9 sends Feedback_Venditore to
     * receiver 9. Positive feedback is sent as 1, negative as -1.
     */
    public void leaveFeedback(final XTAction action, boolean feedbackIsPositive, String message, final NetworkCallback<Void> callback) {
        String url = buildUrl("users/me/deals/actions?expand=deal");

        String myUserId = this.getUserId();
        // Long.parseLong throws NumberFormatException when getUserId returns null because no
        // account is cached.
        long myId = Long.parseLong(myUserId);
        long sellerId = action.deal.getSellerId();
        boolean meIsSeller = (myId == sellerId);


        Map<String, String> params = new HashMap<>(5);
        params.put("type", Integer.toString((meIsSeller ? XTAction.ActionType.ActionType_Feedback_Venditore : XTAction.ActionType.ActionType_Feedback_Acquirente).toInt()));
        params.put("rif_sender_user", myUserId);
        XTDeal deal = action.deal;
        params.put("rif_receiver_user", Long.toString((meIsSeller ? deal.getBuyerId() : deal.getSellerId())));
        params.put("rif_deal", Long.toString(action.deal.getId()));
        params.put("feedback_value", Integer.toString((feedbackIsPositive ? 1 : -1)));
        params.put("feedback_message", message);

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // analytics
                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_insert_deal_action", action.deal.ad, action);
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Ads of one seller and one ad type, ordered by date, with favorite state, around the last
     * known location. A non-empty query becomes the text parameter. All parameters go through
     * buildUrl, so they are encoded; nextPage replaces them.
     */
    public void getProductsBySellerId(AdType adType, Long id, String querySearchedText, String nextPage, final NetworkCallback<ListResponse<XTAd>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAd> obj = new ListResponse<XTAd>(object) {
                    @Override
                    public XTAd instantiateItem(JSONObject jobj) {
                        return new XTAd(jobj);
                    }
                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = null;
        String sellerId=Long.toString(id);

        HashMap<String, String> appendParams = new HashMap<>();
        appendParams.put("expand", "favorite");
        appendParams.put("ad_type", Integer.toString(adType.toInt()));
        // The last known location is read and dereferenced before nextPage is checked, so one must
        // exist even for later pages.
        appendParams.put("lat", String.valueOf(VelvetorLocationManager.getInstance().getLastKnownLocation().getLatitude()));
        appendParams.put("lng", String.valueOf(VelvetorLocationManager.getInstance().getLastKnownLocation().getLongitude()));
        appendParams.put("order_by", "date");
        if (querySearchedText != null && !querySearchedText.isEmpty()) {
            appendParams.remove("text");
            appendParams.put("text", querySearchedText);
        }
        appendParams.remove("rif_user");
        appendParams.put("rif_user", sellerId);

        if (nextPage == null) {
            url = buildUrl("ads/search", appendParams);
        } else {
            url = nextPage;
        }
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * The current user's own ads, always filtered on the current user's id. Filter id 0 means
     * active ads only; any other id sends only_active=false. showOnlyPersonals adds
     * not_in_showcase=true, and a non-empty filterText becomes the text parameter.
     */
    public void getMyProfileAds(AdType adType, Long userId, String nextPage, MyAdsPickerConditions myAdFilter, String filterText, boolean showOnlyPersonals, final NetworkCallback<ListResponse<XTAd>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAd> obj = new ListResponse<XTAd>(object) {
                    @Override
                    public XTAd instantiateItem(JSONObject jobj) {
                        return new XTAd(jobj);
                    }
                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = null;

        if (nextPage == null) {

            HashMap<String, String> appendParams = new HashMap<>();
            appendParams.put("only_active", (myAdFilter.getIdInt() == 0) ? "true" : "false");
            // As in getProductsBySellerId, a last known location must exist when the first page is
            // built.
            appendParams.put("lat", String.valueOf(VelvetorLocationManager.getInstance().getLastKnownLocation().getLatitude()));
            appendParams.put("lng", String.valueOf(VelvetorLocationManager.getInstance().getLastKnownLocation().getLongitude()));
            appendParams.put("rif_user", getUserId());
            appendParams.put("order_by", "date");
            appendParams.put("ad_type", String.valueOf(adType.toInt()));
            appendParams.put("expand", "category,delivery_methods.delivery_method");
            if (showOnlyPersonals)
                appendParams.put("not_in_showcase", "true");
            if (filterText != null && !filterText.isEmpty()) {
                appendParams.put("text", filterText);
            }
            url=buildUrl("ads/search", appendParams);
        } else {
            url = nextPage;
        }
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Followers of id, or of the current user when id is null, each with their store. filterText
     * adds a like filter on the follower's username.
     */
    public void getFollowersBySellerId(Long id, String nextPage, String filterText, final NetworkCallback<ListResponse<FollowLink>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<FollowLink> obj = new ListResponse<FollowLink>(object) {
                    @Override
                    public FollowLink instantiateItem(JSONObject jobj) {
                        return new FollowLink(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = null;
        String filtersAppend = "";

        if (filterText != null)
            filtersAppend = "&filters[0][field]=follower.username&filters[0][value]=" + filterText + "&filters[0][condition]=like";

        if (nextPage == null) {

            url = buildUrl("users/" + (id == null ? this.getUserId() : Long.toString(id))+ "/followers?expand=follower.store" + filtersAppend);

        } else {
            url = nextPage;
        }
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Favorites of one ad type. Each item is a favorite link with the ad nested under "ad". The
     * link is parsed first, then the nested ad, and the link is attached to the ad, so the list
     * hands out ads that carry their favorite record.
     */
    public void getMyAdPreferences(String next, AdType adType, final NetworkCallback<ListResponse<XTAd>> callback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAd> obj = new ListResponse<XTAd>(object) {
                    @Override
                    public XTAd instantiateItem(JSONObject jobj) {
                        XTFavoriteLink favoriteLink = new XTFavoriteLink(jobj);
                        JSONObject jobjAd = jobj.optJSONObject("ad");
                        XTAd ad = new XTAd(jobjAd);
                        ad.favorite = favoriteLink;
                        return ad;
                    }

                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next == null) {
            String url = "users/" + this.getUserId() + "/ads/favorites?expand=ad,favorite&filters[0][field]=ad.type&filters[0][value]=" + adType.toInt() + "&filters[0][condition]=eq";
            url = buildUrl(url);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            String url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }

    }

    /**
     * Feedbacks received by sellerId, or by the current user when it is null. They are filtered on
     * receiver.id and expanded with the deal, its ad and both parties.
     */
    public void getFeedbacksByUser(Long sellerId, String next, final NetworkCallback<ListResponse<XTAction>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAction> obj = new ListResponse<XTAction>(object) {
                    @Override
                    public XTAction instantiateItem(JSONObject jobj) {
                        return new XTAction(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next == null) {
            if (sellerId == null) sellerId = Long.parseLong(this.getUserId());
            String filterGetUrl = "users/" + sellerId + "/deals/actions/feedbacks?expand=receiver,deal,deal.ad,deal.buyer_user,deal.seller_user&filters[0][field]=receiver.id&filters[0][value]=" + sellerId + "&filters[0][condition]=eq";
            filterGetUrl = buildUrl(filterGetUrl);
            sendRequest(true, Request.Method.GET, filterGetUrl, clientCallback, null);
        } else {
            String url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Builds the big player from the fixed JSON literal below; no request is sent. The callback
     * runs synchronously on the caller's thread. A JSONException is only printed, and the callback
     * is then never called.
     */
    public void getBigPlayer(final long bigPlayerId, final NetworkCallback<GdoBigPlayer> callback) {
        try {
            GdoBigPlayer result = new GdoBigPlayer(new JSONObject("{\n" +
                    "    \"id\" : 123,\n" +
                    "    \"name\" : \"Example Store\" ,\n" +
                    "    \"description\" : \"Distribuzione elettronica ed elettrodomestici\",\n" +
                    "    \"ragione sociale\" : \"Example Store S.r.l.\",\n" +
                    "    \"website\" : \"www.store.example\",\n" +
                    "    \"facebook\" : \"\",\n" +
                    "    \"twitter\" : \"https://twitter.com/ExampleStore\",\n" +
                    "    \"instagram\" : \"https://www.instagram.com/examplestore/?hl=it\",\n" +
                    "    \"youtube\" : \"https://www.youtube.com/user/ExampleStoreChannel\",\n" +
                    "    \"e_mail\" : \"info@store.example\",\n" +
                    "    \"action_url\" : \"https://dlink.app.example/WXYZ\",\n" +
                    "    \"_links\" : {\n" +
                    "        \"self\": {\n" +
                    "            \"href\": \"https://api.app.example/v1/gdo/bigplayer/123\"\n" +
                    "        }\n" +
                    "    }\n" +
                    "}"));
            callback.onSuccess(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the point of sale from the fixed JSON literal below, with no request. The callback
     * runs synchronously, and a parse failure is only printed, without calling the callback.
     */
    public void getPdv(final long pdvId, final NetworkCallback<PDV> callback) {
        try {
            PDV result = new PDV(new JSONObject("{\n" +
                    "    \"id\" : 654,\n" +
                    "    \"name\" : \"PDV 1\" ,\n" +
                    "    \"description\" : \"Descrizione PDV 1\",\n" +
                    "    \"lat\" : 12.445568,\n" +
                    "    \"lng\" : 9.558866,\n" +
                    "    \"address\" : \"\",\n" +
                    "    \"image_url\" : \"http://media.app.example/app/image/upload/t_medium/gdo/nome_immagine.jpg\",\n" +
                    "    \"action_url\" : \"https://dlink.app.example/WXYZ\",\n" +
                    "    \"big_player\" : {\n" +
                    "        \"id\" : 123,\n" +
                    "        \"name\" : \"Example Store\" ,\n" +
                    "        \"description\" : \"Distribuzione elettronica ed elettrodomestici\",\n" +
                    "        \"ragione sociale\" : \"Example Store S.r.l.\",\n" +
                    "        \"website\" : \"www.store.example\",\n" +
                    "        \"facebook\" : \"https://www.facebook.com/examplestore/\",\n" +
                    "        \"twitter\" : \"https://twitter.com/ExampleStore\",\n" +
                    "        \"instagram\" : \"https://www.instagram.com/examplestore/?hl=it\",\n" +
                    "        \"youtube\" : \"\",\n" +
                    "        \"e_mail\" : \"info@store.example\",\n" +
                    "        \"action_url\" : \"https://dlink.app.example/WXYZ\",\n" +
                    "        \"_links\" : {\n" +
                    "            \"self\": {\n" +
                    "                \"href\": \"https://api.app.example/v1/gdo/bigplayer/123\"\n" +
                    "            }\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"_links\" : {\n" +
                    "        \"self\": {\n" +
                    "            \"href\": \"https://api.app.example/v1/gdo/bigplayer/123/pdv/654\"\n" +
                    "        },\n" +
                    "        \"big_player\": {\n" +
                    "            \"href\": \"https://api.app.example/v1/gdo/bigplayer/123\"\n" +
                    "        }\n" +
                    "    }\n" +
                    "}"));
            callback.onSuccess(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one item of a campaign.
     */
    public void getGdoItem(final long gdoCampaignId, final long gdoItemId, final NetworkCallback<GdoItem> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                GdoItem obj = new GdoItem(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("gdo/campaigns/" + gdoCampaignId + "/items/" + gdoItemId);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Loads a campaign with its theme expanded.
     */
    public void getGdoCampaign(final Long id, final NetworkCallback<GdoCampaign> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                GdoCampaign obj = new GdoCampaign(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("gdo/campaigns/" + id + "?expand=theme");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Items of a campaign; next replaces the built URL.
     */
    public void getGdoItemList(final long gdoCampaignId, final String next, final NetworkCallback<ListResponse<GdoItem>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<GdoItem> obj = new ListResponse<GdoItem>(object) {
                    @Override
                    public GdoItem instantiateItem(JSONObject jobj) {
                        return new GdoItem(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url;
        if (next == null) {
            url = buildUrl("gdo/campaigns/" + gdoCampaignId + "/items");
        } else url = next;
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Points of sale of a campaign, returned in one response.
     */
    public void getPdvList(final Long id, final NetworkCallback<ListResponse<PDV>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<PDV> obj = new ListResponse<PDV>(object) {
                    @Override
                    public PDV instantiateItem(JSONObject jobj) {
                        return new PDV(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("gdo/campaigns/" + id + "/pdvs");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Reports an ad for the current user. violation is sent as rif_type and details as the
     * message.
     */
    public void reportAd(final long adId, final String violation, final String details, final NetworkCallback<Void> callback) {
        final String url = buildUrl("ads/reports");

        Map<String, String> params = new HashMap<>();
        params.put("rif_user", this.getUserId());
        params.put("rif_ad", Long.toString(adId));
        params.put("rif_type", violation);
        params.put("message", details);

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Renews one ad. A duration of 0 or less leaves the duration field out of the body.
     */
    public void renewAd(final long adId, final int duration, final NetworkCallback<Void> callback) {
        final String url = buildUrl("ads/" + adId + "/renew");
        Map<String, String> params = new HashMap<>(2);
        if (duration > 0) params.put("duration", Integer.toString(duration));

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Renews all of the current user's ads in one POST.
     */
    public void renewAllAds(final NetworkCallback<Void> callback) {
        final String url = buildUrl("ads/renew");
        Map<String, String> params = new HashMap<>(2);
        params.put("rif_user", this.getUserId());

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Creates an ad as a multipart POST with its first image. Personal accounts send
     * position_type, plus description and coordinates when positionType is 1. Store accounts send
     * price, discount, expiry, quantity and highlight fields. When slotChoice is set,
     * buy_slot=true is added to the URL.
     */
    public void createAd(final XTAd ad, List<String> xTDeliveryMethods, boolean slotChoice, final Uri path, final NetworkCallback<XTAd> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("rif_user", this.getUserId());
        params.put("rif_category", ad.category.getId());
        params.put("type", String.valueOf(ad.type.toInt()));
        params.put("name", ad.title);
        params.put("description", ad.desc);


                //condizione di spedizione
                if(Integer.valueOf(getUserType()) ==User.AccountType.USER.toInt()){
                    boolean isPosition = (ad.positionType==1);

                    params.put("position_type", String.valueOf(ad.positionType));
                    if(isPosition) {
                        params.put("position_description", ad.position_description);
                        params.put("lat", Double.toString(ad.latitude));
                        params.put("lng", Double.toString(ad.longitude));
                    }

                }

                // A missing price is sent as "0".
                params.put("price", ad.getRawPrice() == null ? "0" : Double.toString(ad.getRawPrice()));
                params.put("currency", ad.currency.getValue());

                if (ad.type == AdType.PRODUCT) {
                    // The value is inverted: condition.getBoolean() true is sent as 0 and false as
                    // 1.
                    params.put("conditions", ad.condition.getBoolean() ? "0" : "1");
                }
                // Barter and rent are added only when enabled; they are never sent as 0.
                if (ad.isBarterEnabled()) {
                    params.put("barter", "1");
                }
                if (ad.isRentEnabled()) {
                    params.put("rent", "1");
                }

                params.put("fixed_price", ad.hasFixedPrice() ? "1" : "0");

                if (ad.getAttributes() != null) {
                    params.put("attributes", ad.getAttributes().stringify());
                }

                // full_price takes priority when it is a positive, non-NaN number; only without it
                // is a non-zero discount_percentage sent. A full price of 120.0 sends
                // full_price=120.0 and no discount, whatever discountPercentage holds.
                if(Integer.valueOf(getUserType()) ==User.AccountType.STORE.toInt()){
                    //Prezzo editabile da store
                    if (ad.getRawFullPrice() != null && !ad.getRawFullPrice().isNaN() && ad.getRawFullPrice() > 0) {
                        params.put("full_price", Double.toString(ad.getRawFullPrice()));
                    } else {
                        if (ad.discountPercentage != 0) {
                            params.put("discount_percentage", String.valueOf(ad.discountPercentage));
                        }
                    }

                    if (ad.discountPercentageDateExpiry != null) {
                        // Dates are converted to UTC before formatting.
                        params.put("discount_percentage_date_expiry", FormatUtils.getInstance().stringFromDate(FormatUtils.getInstance().getUTCDate(ad.discountPercentageDateExpiry)));
                    }

                    if (ad.type == AdType.PRODUCT) {
                        params.put("multiple_quantity", String.valueOf(ad.multiple_quantity));
                    }

                    params.put("highlighted", String.valueOf(ad.highligthed));

                    if (ad.date_expiry != null) {
                        params.put("date_expiry", FormatUtils.getInstance().stringFromDate(FormatUtils.getInstance().getUTCDate(ad.date_expiry)));
                    }
                }

                Map<String, Uri> files = new HashMap<>(1);
                files.put("image_file", path);

                ClientCallback clientCallback = new ClientCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        XTAd adCreated = new XTAd(jsonObject);
                        // The publish event is logged first, then any slot event, and both before
                        // the callback.
                        AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_publish_ad", adCreated, xTDeliveryMethods);
                        try {
                            // analytics for the slot bought together with the ad
                            if (slotChoice && jsonObject.has("xtribestore_order")) {
                                JSONObject jsonObjectSlot = jsonObject.getJSONObject("xtribestore_order").getJSONObject("xtribestore_prod");
                                VelveTorProduct.Code code = null;
                                Integer credits = null;
                                if (jsonObjectSlot.has("prod_code"))
                                    code = VelveTorProduct.Code.SLOT;
                                if (jsonObjectSlot.has("credits"))
                                    credits = jsonObjectSlot.getInt("credits");
                                if (code != null && credits != null)
                                    AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_buy_velvetor_product", code, credits);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(adCreated);
                    }

                    @Override
                    public void onError(NetworkError error) {
                        callback.onFailure(error);
                    }
                };
                sendRequest(true, Request.Method.POST, buildUrl(slotChoice ? "ads?buy_slot=true" : "ads"), clientCallback, params, files);
    }

    /**
     * Updates an ad with a form-encoded PUT. Attributes are always sent, as "{}" when the ad has
     * none. Personal accounts send position fields, with description and coordinates only when
     * latitude is non-zero. Store accounts always send highlight, full price, discount and
     * discount expiry, with an empty string for each absent value.
     */
    public void updateAd(final XTAd ad, final NetworkCallback<Void> callback) {
        Map<String, String> uploadParams = new HashMap<>();
        uploadParams.put("rif_category", ad.category.getId());
        uploadParams.put("description", ad.desc);

        if(ad.getAttributes()!=null){
            uploadParams.put("attributes", ad.getAttributes().stringify());
        } else {
            uploadParams.put("attributes", "{}");
        }

                // this update position will update only if is specified, just for users.
                if(Integer.valueOf(this.getUserType()) ==User.AccountType.USER.toInt()) {
                    boolean hasPosition = (ad.latitude != 0);
                    uploadParams.put("position_type", String.valueOf(ad.positionType));
                    if (hasPosition) {
                        uploadParams.put("position_description", ad.position_description);
                        uploadParams.put("lat", Double.toString(ad.latitude));
                        uploadParams.put("lng", Double.toString(ad.longitude));
                    }
                }

                // upload extra params if the account is store
                if (Integer.valueOf(this.getUserType()) == User.AccountType.STORE.toInt()) {
                    uploadParams.put("highlighted", String.valueOf(ad.highligthed));
                    uploadParams.put("full_price", (ad.getRawFullPrice() != null) ? Double.toString(ad.getRawFullPrice()) : "");
                    uploadParams.put("discount_percentage", (ad.discountPercentage > 0) ? String.valueOf(ad.discountPercentage) : "");
                    uploadParams.put("discount_percentage_date_expiry", (ad.discountPercentageDateExpiry != null) ? FormatUtils.getInstance().stringFromDate(FormatUtils.getInstance().getUTCDate(ad.discountPercentageDateExpiry)) : "");
                }


        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.PUT, buildUrl("ads/" + ad.getId()), clientCallback, uploadParams);
    }

    /**
     * Closes an ad. The callback gets the result flag, or onFailure with an empty NetworkError
     * when the flag is missing.
     */
    public void closeAd(final XTAd ad, final NetworkCallback<Boolean> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    int res = jsonObject.getBoolean("result") ? 1 : 0;
                    callback.onSuccess(res == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    NetworkError error = new NetworkError();
                    callback.onFailure(error);
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("ads/" + ad.getId() + "/close");
        sendRequest(true, Request.Method.PUT, url, clientCallback, null);
    }

    /**
     * Loads one promotion.
     */
    public void getPromotionById(long id, final NetworkCallback<Promotion> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Promotion ret = new Promotion(jsonObject);
                callback.onSuccess(ret);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("promotions/" + id);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Redeems a coupon code. xt_redeem_coupon is logged with the code before the callback gets
     * null.
     */
    public void sendCoupon(final String code, final NetworkCallback<Void> callback) {
        final String url = buildUrl("promotions/redeem");

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_redeem_coupon", code);
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Cluster markers for the map viewport. NorthestPoint gives the top-left bound and
     * SouthestPoint the bottom-right, each as "lat,lng". zoom is parsed as a float and rounded:
     * "12.6" becomes 13, and a non-numeric string throws NumberFormatException. filters is changed
     * in place; here categories stay inside it and are URL-encoded with the rest.
     */
    public void getClustersNearMe(Location myLocation, final LatLng SouthestPoint, final LatLng NorthestPoint, final AdType adTypeSearch, HashMap<String, String> filters, String zoom, final NetworkCallback<ListResponse<XTCluster>> callback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                ListResponse<XTCluster> clusters = new ListResponse<XTCluster>(object) {
                    @Override
                    public XTCluster instantiateItem(JSONObject clust) {
                        return new XTCluster(clust);
                    }

                };
                callback.onSuccess(clusters);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };


        String url = null;

        if (filters == null) filters = new HashMap<>();
        filters.put("cluster", "true");
        filters.put("lat", String.valueOf(myLocation.getLatitude()));
        filters.put("lng", String.valueOf(myLocation.getLongitude()));
        filters.put("bound_top_left", String.valueOf(NorthestPoint.latitude) + "," + String.valueOf(NorthestPoint.longitude));
        filters.put("bound_bottom_right", String.valueOf(SouthestPoint.latitude) + "," + String.valueOf(SouthestPoint.longitude));
        filters.put("ad_type", String.valueOf(adTypeSearch.toInt()));
        filters.put("zoom_level", String.valueOf(Math.round(Float.valueOf(zoom))));


        url = buildUrl("ads/search", filters);

        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }


    /**
     * Loads one of the current user's own ads through the users/me path and never counts a visit.
     * loadVideo adds the video fields to the expand list.
     */
    public void getMyAdExpired(long idAd, boolean loadVideo, final NetworkCallback<XTAd> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new XTAd(object));
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String expandFields = loadVideo ? "?expand=tags,category,related,user,favorite,active_deal,videos,video_pending_uploads" : "?expand=tags,category,related,user,favorite,active_deal";

        final String url = buildUrl("users/me/ads/" + idAd + expandFields + "&increase_visits=false");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }


    /**
     * Ads inside one cluster. cluster=false asks for ads rather than clusters. The bounds come
     * from the cluster's extent: top-left is (latitudeMax, longitudeMin) and bottom-right is
     * (latitudeMin, longitudeMax). categories is moved out of the map and appended raw, as in
     * getItemsNearMe.
     */
    public void getAdsByCluster(final XTCluster cluster, Location myLocation, final AdType adTypeSearch, HashMap<String, String> filters, String nextPage, HashMap<String, String> params, final NetworkCallback<ListResponse<XTSearchList>> callback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                ListResponse<XTSearchList> obj = new ListResponse<XTSearchList>(object) {
                    @Override
                    public XTSearchList instantiateItem(JSONObject jobj) {
                        return new XTSearchList(jobj);
                    }
                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);

            }
        };

        String url = null;

        if (filters == null) filters = new HashMap<>();
        filters.put("cluster", "false");
        filters.put("lat", String.valueOf(myLocation.getLatitude()));
        filters.put("lng", String.valueOf(myLocation.getLongitude()));
        filters.put("ad_type", String.valueOf(adTypeSearch.toInt()));
        filters.put("bound_top_left", cluster.latitudeMax + "," + cluster.longitudeMin);
        filters.put("bound_bottom_right", cluster.latitudeMin + "," + cluster.longitudeMax);
        String categories= filters.get("categories");
        if(categories!=null)
            filters.remove("categories");

        if (nextPage == null) {
            url = buildUrl("ads/search", filters);
            // The "&" is safe because lat, lng and the other fields above guarantee buildUrl wrote
            // a "?".
            if(categories!=null)
                url+="&categories="+categories;
        } else {
            url = nextPage;
        }

        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Updates the current user with the changed fields as a PUT. The file map is always non-null,
     * even with no avatar, so this always goes out as a multipart request. On success, the
     * returned user's account type, birth date and country are pushed to analytics.
     */
    public void updateUser(Map<String, String> changedFields, final Uri path, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                User user = new User(jsonObject);
                FirebaseAnalyticsWrapper. getInstance().enableSetUserProperties();
                FirebaseAnalyticsWrapper. getInstance().setUserProperties(user.accountType.toTypeString(), user.dateOfBirth, user.country);
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/" + this.getUserId());

        Map<String, Uri> files = new HashMap<>(1);
        if (path != null) {
            files.put("avatar_file", path);
        }

        sendRequest(true, Request.Method.PUT, url, clientCallback, changedFields, files);
    }

    /**
     * Updates a store. The null file map makes this a form-encoded PUT.
     */
    public void updateStore(Map<String, String> changedFieldsStore, final Store store, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("stores/" + store.getId());

        sendRequest(true, Request.Method.PUT, url, clientCallback, changedFieldsStore, null);
    }

    /**
     * Loads a gamification target with its goals. rif_user is added only when userID is given.
     */
    public void getBadgesByTarget(final Long targetID, final Long userID, final NetworkCallback<XTTarget> xtTargetNetworkCallback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTTarget target = new XTTarget(object);
                xtTargetNetworkCallback.onSuccess(target);
            }

            @Override
            public void onError(NetworkError error) {
                xtTargetNetworkCallback.onFailure(error);
            }
        };

        String url = null;
        if (userID == null) {
            url = buildUrl("gamification/targets/" + targetID + "?expand=goals");
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = buildUrl("gamification/targets/" + targetID + "?expand=goals&rif_user=" + userID );
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }

    }

    /**
     * Loads one store product by code, with the count of items it affects.
     */
    public void getVelveTorStoreProduct(final String prod_code, final NetworkCallback<VelveTorProduct> xtTargetNetworkCallback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                VelveTorProduct velveTorProduct = new VelveTorProduct(object);
                xtTargetNetworkCallback.onSuccess(velveTorProduct);
            }

            @Override
            public void onError(NetworkError error) {
                xtTargetNetworkCallback.onFailure(error);
            }
        };

        String url = null;
        url = buildUrl("xtribestore/products/" + prod_code + "?expand=affected_items_count");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);

    }

    /**
     * Buys a store product. idAd and idArea are sent only when non-null. The credits in the reply,
     * 0 when absent or unreadable, are logged with the code before the callback gets null.
     */
    public void purchaseVelveTorStoreProduct(final VelveTorProduct.Code code, final Long idAd, final Long idArea, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // ANALYTICS
                int credits = 0;

                try {
                    if (object.has("credits")) {
                        credits = object.getInt("credits");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_buy_velvetor_product", code, credits);
                callback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("xtribestore/orders");



        HashMap<String, String> params = new HashMap<>();
        params.put("rif_user", this.getUserId());
        params.put("rif_xtribestore_prod", code.getCode());
        if (idAd != null) params.put("rif_ad", Long.toString(idAd));
        if (idArea != null) params.put("rif_geo_area", Long.toString(idArea));
        sendRequest(true, Request.Method.POST, url, clientCallback, params);

    }

    /**
     * Loads one deal of the current user with buyer, seller, ad and the ad's delivery methods
     * expanded.
     */
    public void getDealById(long idDeal, final NetworkCallback<XTDeal> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTDeal obj = new XTDeal(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("users/me/deals/" + idDeal + "?expand=buyer_user,ad,seller_user,ad.delivery_methods.delivery_method");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }


    /**
     * Lists the in-app purchase products the server knows about.
     */
    public void getAppStoreItemsList(final NetworkCallback<ListResponse<IAPItem>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<IAPItem> obj = new ListResponse<IAPItem>(object) {
                    @Override
                    public IAPItem instantiateItem(JSONObject jobj) {
                        return new IAPItem(jobj);
                    }
                };
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("playstore/products");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Sends a completed Play purchase for the current user: product id, transaction id and
     * purchase token. The reply becomes the receipt model.
     */
    public void placePlayStoreOrder(String productID, String transactionID, String purchaseToken, final NetworkCallback<IAPOrderReceipt> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                IAPOrderReceipt obj = new IAPOrderReceipt(object);
                callback.onSuccess(obj);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("playstore/orders");
        HashMap<String, String> params = new HashMap<>();

        params.put("rif_user", this.getUserId());
        params.put("google_product_id", productID);
        params.put("google_transaction_id", transactionID);
        params.put("google_purchase_token", purchaseToken);

        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Credit transactions of the current user; next replaces the built URL.
     */
    public void getSummaryCredits(String next, NetworkCallback<ListResponse<XTCreditSummary>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                ListResponse<XTCreditSummary> obj = new ListResponse<XTCreditSummary>(object) {
                    @Override
                    public XTCreditSummary instantiateItem(JSONObject jobj) {
                        return new XTCreditSummary(jobj);
                    }

                };
                callback.onSuccess(obj);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next == null) {
            String url = "users/" + this.getUserId() + "/transactions";
            url = buildUrl(url);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            String url = next;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Balance of the current user, read as a string and parsed to int. If balance is missing, the
     * JSONException is printed and neither callback method runs.
     */
    public void getAvailableCredits(final NetworkCallback<Integer> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try{
                    String value = null;
                    value = object.getString("balance");
                    if ( value != null) callback.onSuccess( Integer.parseInt(value) );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("users/" + this.getUserId() + "/balance");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Registers this device for push with the given token. It sends the OS, the OS version, the
     * stored device id, the model name, a fixed client version and the environment from manifest
     * meta-data. Fire-and-forget: both callback methods are empty.
     */
    public void postDeviceDataWithToken(String token) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onError(NetworkError error) {
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("rif_user", this.getUserId());
        params.put("device_os", "android");
        params.put("device_os_version", String.valueOf(Build.VERSION.RELEASE));
        params.put("device_uid", getUUID());
        params.put("device_token", token);
        params.put("client_version", String.valueOf(90));
        params.put("device_model", getDeviceName());
        params.put("environment", VelveTorApplication.getApplicationMetadata().getString("APNS_ENVIRONMENT"));

        final String url = buildUrl("users/" + this.getUserId() + "/devices");

        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Returns a random UUID generated on first use and kept in private preferences, so it stays
     * the same across launches. synchronized stops two threads from each generating and storing a
     * different id. apply writes in the background, but the value is returned at once.
     */
    public synchronized String getUUID() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                UNIQUE_UUID, Context.MODE_PRIVATE);
        String uniqueID = sharedPrefs.getString(UNIQUE_UUID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(UNIQUE_UUID, uniqueID);
            editor.apply();
        }
        return uniqueID;
    }
    /**
     * Builds a readable device name. When the model already starts with the manufacturer
     * (case-sensitive), only the model is capitalised; otherwise the capitalised manufacturer goes
     * in front. Manufacturer "maker" with model "maker x1" gives "Maker X1", and with model "X1"
     * it also gives "Maker X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases the first letter of each word and leaves the rest unchanged. Only whitespace
     * starts a new word, and other characters keep waiting for a letter, so "1abc de" becomes
     * "1Abc De". Null or empty input is returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * A null dealId opens a new deal against receiverAd and logs xt_start_deal. Otherwise the action
     * joins the existing deal. rif_other_ad is the ad offered in exchange. The callback always
     * receives null.
     */
    public void sendBarter(XTAd myAd, Long dealId, XTAd receiverAd, NetworkCallback<XTAction> networkCallback) {
        Boolean shouldRegisterStartDeal = dealId == null ? true : false;
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // analytics
                if(shouldRegisterStartDeal)
                    AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_start_deal", myAd,new XTAction(object));
                // analytics
                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_insert_deal_action",myAd,new XTAction(object));
                networkCallback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                networkCallback.onFailure(error);
            }
        };

        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(XTAction.ActionType.ActionType_Proposta_Baratto.toInt())); //Baratto
        params.put("rif_sender_user", String.valueOf(this.getUserId()));
        params.put("rif_receiver_user", String.valueOf(receiverAd.getUserId()));
        params.put("rif_other_ad", String.valueOf(myAd.getId()));

        // An existing deal is referenced by rif_deal alone; only a new deal names the receiving ad
        // in rif_ad.
        if (dealId != null) {
            params.put("rif_deal", String.valueOf(dealId));
        } else {
            params.put("rif_ad", String.valueOf(receiverAd.getId()));
        }

        sendRequest(true, Request.Method.POST, buildUrl("users/" + this.getUserId() + "/deals/actions?expand=deal"), clientCallback, params);

    }

    /**
     * Rent proposal for receiverAd between startDate and endDate, both converted to UTC. The
     * payment method is copied from latestAction when it has one. Without a dealId, rif_deal is
     * sent as an empty string. shouldRegisterStartDeal is fixed at true, so both analytics events
     * are logged on each success.
     */
    public void sendRent(XTAd receiverAd, Long dealId, XTAction latestAction, double price, Date startDate, Date endDate, final NetworkCallback<Void> networkCallback) {
        final boolean shouldRegisterStartDeal = true;
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // analytics
                if(shouldRegisterStartDeal)
                    AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_start_deal",receiverAd,new XTAction(object));
                // analytics
                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_insert_deal_action",receiverAd,new XTAction(object));
                networkCallback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                networkCallback.onFailure(error);
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(XTAction.ActionType.ActionType_Proposta_Noleggio.toInt()));
        params.put("rif_sender_user", String.valueOf(this.getUserId()));
        params.put("rif_receiver_user", String.valueOf(receiverAd.getUserId()));
        params.put("rif_ad", String.valueOf(receiverAd.getId()));
        params.put("price", String.valueOf(price));
            if(latestAction!=null&&latestAction.paymentMethod!=null)
                params.put("rif_payment_method", latestAction.paymentMethod.getCode());
        if (dealId != null) {
                params.put("rif_deal", String.valueOf(dealId));
        }else{
                params.put("rif_deal", "");
        }
        params.put("start_date", FormatUtils.getInstance().stringFromDate(FormatUtils.getInstance().getUTCDate(startDate)));
        params.put("end_date", FormatUtils.getInstance().stringFromDate(FormatUtils.getInstance().getUTCDate(endDate)));
        sendRequest(true, Request.Method.POST, buildUrl("users/" + this.getUserId() + "/deals/actions?expand=deal"), clientCallback, params);
    }

    /**
     * Marks one notification read. The callback gets the result flag, which is false when missing.
     */
    public void setNotificationRead(String notificationId, final NetworkCallback<Boolean> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                boolean success = false;
                try {
                     success = object.getBoolean("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
               callback.onSuccess(success);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        String url = buildUrl("users/" + this.getUserId() + "/notifications/" + notificationId + "/read");
        sendRequest(true, Request.Method.PUT, url, clientCallback, null);
    }

    /**
     * Marks every action of a deal read. Fire-and-forget: the parsed result goes nowhere and
     * errors are ignored.
     */
    public void setAllActionsReadByDeal(long dealId){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                boolean success = false;
                try {
                    success = object.getBoolean("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onError(NetworkError error) {
            }
        };

        String url = buildUrl("users/" + this.getUserId() + "/deals/" + dealId + "/actions/read");
        sendRequest(true, Request.Method.PUT, url, clientCallback, null);
    }

    /**
     * Detaches a tag from an ad; the callback gets null.
     */
    public void removeTagFromIdAd(long id_ad, long id_tag, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("ads/"+id_ad+ "/tags/" + id_tag);

        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }

    /**
     * Attaches an existing tag to an ad by the tag's id.
     */
    public void addTagByIdAd(long id_ad, long id_tag, final NetworkCallback<XTTag> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTTag tag=new XTTag(object);
                callback.onSuccess(tag);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("rif_ad", String.valueOf(id_ad));
        params.put("rif_tag", String.valueOf(id_tag));

        String url = buildUrl("ads/"+id_ad+ "/tags");
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Same endpoint as the id overload, but sends the tag text as value. xt_create_tag is logged
     * with the returned tag before the callback.
     */
    public void addTagByIdAd(long id_ad, String new_tag, final NetworkCallback<XTTag> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTTag tag=new XTTag(object);
                AnalyticsLogger. INSTANCE.logEvent(true, true, "xt_create_tag",tag);
                callback.onSuccess(tag);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        Map<String, String> params = new HashMap<>();
        params.put("rif_ad", String.valueOf(id_ad));
        params.put("value", new_tag);

        String url = buildUrl("ads/"+id_ad+ "/tags");
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Tag suggestions for text.
     */
    public void getTagsByText(final String text, final NetworkCallback<ListResponse<XTTag>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTTag> tag = new ListResponse<XTTag>(object) {
                    @Override
                    public XTTag instantiateItem(JSONObject obj) {
                        return new XTTag(obj);
                    }
                };
                callback.onSuccess(tag);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        final String url = buildUrl("tags/suggest?text=" + text);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);

    }

    /**
     * Tags of one ad.
     */
    public void getTagsByAdId(long ad_id, final NetworkCallback<ListResponse<XTTag>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTTag> tag = new ListResponse<XTTag>(object) {
                    @Override
                    public XTTag instantiateItem(JSONObject obj) {
                        return new XTTag(obj);
                    }
                };
                callback.onSuccess(tag);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        final String url = buildUrl("ads/"+ad_id+ "/tags");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Place autocomplete for text from the Google Places web service. The input is URL-encoded,
     * and the Maps key comes from resources. Only a status of OK passes the JSON on; any other
     * status, or none, gives onFailure with an empty NetworkError. It is sent with
     * isAuthenticationNeeded true, so it needs a valid account like the API calls.
     */
    public void getPredictionFromGoogleApiClient(final String text, final NetworkCallback<JSONObject> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if (object.has("status") && object.getString("status").equals("OK"))
                        callback.onSuccess(object);
                    else
                        callback.onFailure(new NetworkError());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        try {
            String urlPredictionGoogleApi = _placesUrl + "autocomplete/json?key=" + mContext.getResources().getString(R.string.google_maps_key);
            urlPredictionGoogleApi += "&input=" + URLEncoder.encode(text, "utf-8");
            sendRequest(true, Request.Method.GET, urlPredictionGoogleApi, clientCallback, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("Google place", "Network err, " + e.getMessage());
        }
    }

    /**
     * Place details for placeid, with the same status check as getPredictionFromGoogleApiClient.
     * When filters is non-null, each entry is appended after "&fields=" exactly as given.
     */
    public void getPlaceFromGoogleApiClient(final String placeid, final List<String> filters, final NetworkCallback<JSONObject> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if (object.has("status") && object.getString("status").equals("OK"))
                        callback.onSuccess(object);
                    else
                        callback.onFailure(new NetworkError());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String urlPlaceGoogleApi = _placesUrl + "details/json?key=" + mContext.getResources().getString(R.string.google_maps_key);
        urlPlaceGoogleApi += "&placeid=" + placeid;

        if (filters != null) {
            urlPlaceGoogleApi += "&fields=";
            for (String s : filters)
                urlPlaceGoogleApi += s;
        }

        sendRequest(true, Request.Method.GET, urlPlaceGoogleApi, clientCallback, null);
    }

    /**
     * Venues within 200 m of the point from the Foursquare venue search, sent without an account
     * token. The JSON becomes an XTFourSquareResponse.
     */
    public void getVenues(final Double latitude, final Double longitude, final NetworkCallback<XTFourSquareResponse> callback) {

        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTFourSquareResponse response=new XTFourSquareResponse(object);
                callback.onSuccess(response);

            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = _foursquareUrl + "venues/search?client_id="+FOURSQUARE_CLIENT_ID+"&client_secret="+FOURSQUARE_CLIENT_SECRET+"&v=20190507&ll="+latitude+","+longitude+"&intent=checkin&radius=200";

        sendRequest(false, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Base URLs for chat media, passed through as raw JSON.
     */
    public void getChatImagebaseURLs(final NetworkCallback<JSONObject> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        String url = buildUrl("chat/media-urls");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Bans a user on the server, then blocks them in the chat privacy list. The chat side runs
     * only after server success, and only if the JID (user id at the chat domain) is not already
     * blocked. The callback gets true at once, before the block finishes and even if it fails.
     * onFinish only refreshes the blocked-count header on the UI thread.
     */
    public void banUser(final long rif_user, final String nickname, final NetworkCallback<Boolean> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                //Se risponde con successo blocco anche su ejabberd
                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(rif_user + "@" + XTChatConnectionManager.getInstance().DOMAIN);
                    if (!XTChatPrivacyListHandler.getInstance().isBlocked(jid)){

                        XTChatPrivacyListHandler.getInstance().blockContactWithNickname(jid, nickname, new XTChatPrivacyListHandler.OnBlockListener() {
                            @Override
                            public void onFinish() {
                                getLastActivityDisplayed().runOnUiThread(() ->
                                        DialogListCustomAdapter.getInstance().setHeaderBlockedNumber(XTChatPrivacyListHandler.getInstance().blockListCount()));
                            }

                            @Override
                            public void onFailed(Throwable e) {
                            }
                        });

                    }
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }

                callback.onSuccess(true);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        Map<String, String> params = new HashMap<>();
        params.put("rif_banned_user", String.valueOf(rif_user));

        String url = buildUrl("users/"+this.getUserId()+"/banned");
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }


    /**
     * Unbans on the server, then unblocks in chat if the JID is still blocked. The date of the
     * last message with that contact is read from the local chat database on a separate thread;
     * this thread waits for it with join, and the date stays null when no entry matches. After the
     * unblock, the blocked-count header is refreshed. When MainActivity with a roster fragment is
     * in front, that contact's roster entry is updated with the saved date. The callback gets null
     * without waiting for the unblock.
     */
    public void unbanUser(final long id_user, final NetworkCallback<Void> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                //Se risponde con successo elimino anche da ejabberd
                try {
                    String jidStr = id_user + "@" + XTChatConnectionManager. getInstance().DOMAIN;
                    EntityBareJid jid = JidCreate.entityBareFrom(jidStr);
                    if (XTChatPrivacyListHandler.getInstance().isBlocked(jid)){
                        // A one-element array, so the worker thread can hand its result back to
                        // this method.
                        final Date[] date = {null};
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    String blockedStringList = ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.blocked.getType());
                                    List<PrivacyItemWithLastMessage> blockedList = ChatDatabase.getInstance().getPrivacyListFromString(blockedStringList);
                                    if (blockedList.size() != 0) {
                                        for (PrivacyItemWithLastMessage blockedItem : blockedList) {
                                            // The first matching entry supplies the date, and
                                            // return ends the worker thread there.
                                            if (blockedItem.getValue().equals(jid.toString())) {
                                                date[0] = blockedItem.getMessageDate();
                                                return;
                                            }
                                        }
                                    }
                                } catch (ParserConfigurationException | IOException | SAXException | ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final Date fDate = date[0];
                        XTChatPrivacyListHandler.getInstance().unblockContact(jid, new XTChatPrivacyListHandler.OnBlockListener() {
                            @Override
                            public void onFinish() {
                                getLastActivityDisplayed().runOnUiThread(() -> {
                                    //Se la vista in primo piano è il MainActivity
                                    //aggiorno la lista di contatti in roster
                                    DialogListCustomAdapter.getInstance().setHeaderBlockedNumber(XTChatPrivacyListHandler.getInstance().blockListCount());
                                    // The header refresh above runs for any activity; the roster
                                    // update below needs MainActivity.
                                    if(!(getLastActivityDisplayed() instanceof MainActivity)) return;
                                    MainActivity activity = (MainActivity) getLastActivityDisplayed();
                                    final IDialog dialog = DialogListCustomAdapter.getInstance().getItemById(jidStr);
                                    // the roster is made when the activity tab first opens, from the database
                                    if (activity.getRosterFragment() != null) activity.getRosterFragment().updateRosterItemUnblocked(dialog, jid.asBareJid(), fDate);
                                });
                            }

                            @Override
                            public void onFailed(Throwable e) {
                            }
                        });


                    }
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }

                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        String url = buildUrl("users/" + this.getUserId() + "/banned/" + id_user);
        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }

    /**
     * Banned users, with only id, username and avatar of each. The field list goes through
     * buildUrl, so its commas and space are encoded.
     */
    public void getBanList(final String next, final NetworkCallback<ListResponse<BannedUser>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                    ListResponse<BannedUser> banUserList = new ListResponse<BannedUser>(object) {
                        @Override
                        public BannedUser instantiateItem(JSONObject obj) {
                            return new BannedUser(obj);
                        }
                    };
                    callback.onSuccess(banUserList);

            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (next==null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("expand", "bannedUser");
            params.put("fields", "bannedUser.id,bannedUser.username, bannedUser.avatar");
            String url = buildUrl("users/" + this.getUserId() + "/banned", params);
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            sendRequest(true, Request.Method.GET, next, clientCallback, null);
        }
    }

    /**
     * Translation of an ad into the device language, for example lang=it for an Italian locale.
     * concat adds the query after buildUrl.
     */
    public void getTranslate(final String idAd, final NetworkCallback<XTTranslate> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                XTTranslate translate=new XTTranslate(object);
                callback.onSuccess(translate);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        String url = buildUrl("ads/"+idAd+"/translate").concat("?lang="+ Locale.getDefault().getLanguage());
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Videos the current user has uploaded for ads; nextPage replaces the built URL.
     */
    public void getMyUserVideos(String nextPage, final NetworkCallback<ListResponse<XTVideo>> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTVideo> obj = new ListResponse<XTVideo>(object) {
                    @Override
                    public XTVideo instantiateItem(JSONObject jobj) {
                        return new XTVideo(jobj);
                    }
                };
                callback.onSuccess(obj);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        String url = null;
        if (nextPage == null) {
            url = buildUrl("users/me/ads/videos");
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            url = nextPage;
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        }
    }

    /**
     * Links an existing video to an ad.
     */
    public void linkVideo(long idAd, long idVideo, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("ads/"+idAd+"/videos/link");
        Map<String, String> params = new HashMap<>();
        params.put("rif_ad", String.valueOf(idAd));
        params.put("rif_ad_video", String.valueOf(idVideo));
        sendRequest(true, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Requests an upload signature for an ad video. The timestamp is taken once, in seconds
     * (1,234,567 ms gives 1234). The same value is sent for signing and stored on the result, so
     * the upload uses exactly what the server signed.
     */
    public void createCloudinarySignature(long idAd, XTCloudinaryPreset cloudinaryPreset, final NetworkCallback<CloudinarySignature> callback) {
        final long timestampLong = new Date().getTime() / 1000;
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                CloudinarySignature cloudinarySignature=new CloudinarySignature(object);
                cloudinarySignature.setStartTimestamp(timestampLong);
                callback.onSuccess(cloudinarySignature);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("ads/"+idAd+"/videos/cloudinary/signature");
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", String.valueOf(timestampLong));
        params.put("upload_preset", cloudinaryPreset.name());
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Posts with the account token to a full URL supplied by the caller; no base address is added.
     */
    public void sendNotificationUrl(String notificationUrl,final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        sendRequest(true, Request.Method.POST, notificationUrl, clientCallback, null);
    }

    /**
     * Adds a video to an ad from a source of the given type.
     */
    public void insertVideo(long idAd, XTVideo.VideoSourceType sourceType, String source, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("ads/"+idAd+"/videos");
        Map<String, String> params = new HashMap<>();
        params.put("rif_ad", String.valueOf(idAd));
        params.put("source_type", sourceType.getSourceTypeString());
        params.put("source", source);
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Removes a video from an ad; the callback gets true.
     */
    public void removeVideo(long idAd, long idVideo, final NetworkCallback<Boolean> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(true);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("ads/"+idAd+"/videos/"+idVideo);
        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }


    /**
     * Checks through ipstack, without a token, whether the caller's IP resolves to California.
     * success false gives onFailure(null), with no NetworkError. A missing success key is printed
     * and the check goes on. Only continent NA, country US and region CA together give true;
     * missing fields read as empty strings and give false.
     */
    public void isCalifornianIP(final NetworkCallback<Boolean> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if (!object.getBoolean("success")) {
                        callback.onFailure(null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String continentCode = object.optString("continent_code");
                String countryCode = object.optString("country_code");
                String regionCode = object.optString("region_code");

                boolean isCalifornian = continentCode.equals("NA") && countryCode.equals("US") && regionCode.equals("CA");
                callback.onSuccess(isCalifornian);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String ipStackKey = "YOUR_IPSTACK_ACCESS_KEY";
        String url = _ipStackUrl + "check?access_key=" + ipStackKey + "&fields=continent_code,country_code,region_code";
        sendRequest(false, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Statistics of one store.
     */
    public void getStoreStatistics(long storeId, final NetworkCallback<StoreStatistics> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new StoreStatistics(object));
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("stores/"+storeId+"/statistics");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Ad trend statistics of one store.
     */
    public void getStoreTrends(long storeId, final NetworkCallback<StatisticTrends> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new StatisticTrends(object));
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("stores/"+storeId+"/statistics/ads/trend");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * All payment methods on offer.
     */
    public void getAllPaymentMethods(final NetworkCallback<ListResponse<PaymentMethod>> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<PaymentMethod> paymentMethods = new ListResponse<PaymentMethod>(object) {
                    @Override
                    public PaymentMethod instantiateItem(JSONObject jobj) {
                        return new PaymentMethod(jobj);
                    }
                };
                callback.onSuccess(paymentMethods);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        String url = buildUrl("payment-methods");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * One payment method by code.
     */
    public void getPaymentMethod(final String  paymentCode, final NetworkCallback<PaymentMethod> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new PaymentMethod(object));
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };
        String url = buildUrl("payment-methods/"+paymentCode);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * A user's payment methods, with the code, name, image and description of each method
     * expanded.
     */
    public void getUserPaymentMethods(final long userId, final NetworkCallback<ListResponse<PaymentMethodItem>> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<PaymentMethodItem> userPayments = new ListResponse<PaymentMethodItem>(object) {
                    @Override
                    public PaymentMethodItem instantiateItem(JSONObject jobj) {
                        return new PaymentMethodItem(jobj);
                    }
                };
                callback.onSuccess(userPayments);
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        String url = buildUrl("users/"+userId+"/payment-methods?expand=payment_method.code,payment_method.name,payment_method.image,payment_method.description");
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Adds a payment method, by code, to a user.
     */
    public void addUserPaymentMethod(final long userId, String  paymentCode, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        String url = buildUrl("users/" + userId + "/payment-methods");
        Map<String, String> params = new HashMap<>();
        params.put("rif_user", String.valueOf(userId));
        params.put("rif_payment_method", paymentCode);
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Removes a user's payment method by code.
     */
    public void deleteUserPaymentMethod(long userId, String paymentCode, final NetworkCallback<Void> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        String url = buildUrl("users/" + userId + "/payment-methods/" + paymentCode);
        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }

    /**
     * Login through an outside provider, without an account token. additionalParams, when given,
     * is filled in place. google sends two token fields and facebook one; any other provider sends
     * only the extra parameters. The provider's enum name forms the path, as in
     * auth-providers/facebook/login.
     */
    public void providersAuthentication(VelvetorLoginThirdPartsHandler.Provider provider, String authToken, String code, HashMap<String, String> additionalParams, final NetworkCallback<AuthenticationData> callback){
        ClientCallback clientCallback=new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new AuthenticationData(object));
            }

            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        HashMap<String, String> params = additionalParams != null ? additionalParams : new HashMap<>();
        switch (provider) {
            case google:
                params.put("auth_code", authToken);
                params.put("auth_token", code);
                break;
            case facebook:
                params.put("auth_token", authToken);
                break;
        }

        String url = buildUrl("auth-providers/"+provider.name()+"/login");
        sendRequest(false, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Fetches the ad JSON schema without a token and hands it back as a string.
     */
    public void getAdJSONSchema(NetworkCallback<String> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object.toString());
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("schemas/ad.json");
        sendRequest(false, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Fetches the i18n schema without a token and hands it back as a string.
     */
    public void geti18n(NetworkCallback<String> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object.toString());
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("schemas/i18n");
        sendRequest(false, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * All delivery methods; nextPage replaces the built URL.
     */
    public void getDeliveryMethods(final String nextPage, final NetworkCallback<ListResponse<DeliveryMethod>> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<DeliveryMethod> deliveryMethods = new ListResponse<DeliveryMethod>(object) {
                    @Override
                    public DeliveryMethod instantiateItem(JSONObject jobj) {
                        return new DeliveryMethod(jobj);
                    }
                };
                callback.onSuccess(deliveryMethods);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        if (nextPage == null) {
            String url = buildUrl("delivery-methods");
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            sendRequest(true, Request.Method.GET, nextPage, clientCallback, null);
        }
    }

    /**
     * Delivery methods set on one ad, each with its method expanded.
     */
    public void getAdDeliveryMethods(final long adId, final String nextPage, final NetworkCallback<ListResponse<JoinAdDeliveryMethod>> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<JoinAdDeliveryMethod> deliveryMethods = new ListResponse<JoinAdDeliveryMethod>(object) {
                    @Override
                    public JoinAdDeliveryMethod instantiateItem(JSONObject jobj) {
                        return new JoinAdDeliveryMethod(jobj);
                    }
                };
                callback.onSuccess(deliveryMethods);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        if (nextPage == null) {
            String url = buildUrl("ads/" + adId + "/delivery-methods?expand=delivery_method");
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            sendRequest(true, Request.Method.GET, nextPage, clientCallback, null);
        }
    }

    /**
     * Adds a delivery method to an ad by the method's code.
     */
    public void addDeliveryMethodInAd(final long adId, final DeliveryMethod deliveryMethod, final NetworkCallback<JoinAdDeliveryMethod> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new JoinAdDeliveryMethod(object));
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        String url = buildUrl("ads/" + adId + "/delivery-methods");
        Map<String, String> params = new HashMap<>();
        params.put("rif_ad", String.valueOf(adId));
        params.put("rif_delivery_method", deliveryMethod.code);
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Removes a delivery method from an ad by the join record's id, and passes the raw reply
     * through.
     */
    public void deleteDeliveryMethodInAd(final JoinAdDeliveryMethod joinAdDeliveryMethod, final NetworkCallback<JSONObject> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        String url = buildUrl("ads/" + joinAdDeliveryMethod.getAdId() + "/delivery-methods/" + joinAdDeliveryMethod.getJoinId());
        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }

    /**
     * Addresses of userId, or of the current user through the me path when userId is null.
     */
    public void getUserAddresses(final Long userId, final String nextPage, final NetworkCallback<ListResponse<XTAddress>> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ListResponse<XTAddress> addresses = new ListResponse<XTAddress>(object) {
                    @Override
                    public XTAddress instantiateItem(JSONObject jobj) {
                        return new XTAddress(jobj);
                    }
                };
                callback.onSuccess(addresses);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        String url = buildUrl("users/"+(userId==null?"me":Long.toString(userId))+"/addresses");
        if (nextPage == null) {
            sendRequest(true, Request.Method.GET, url, clientCallback, null);
        } else {
            sendRequest(true, Request.Method.GET, nextPage, clientCallback, null);
        }
    }

    /**
     * One address of userId, or of the current user when userId is null.
     */
    public void getUserAddress(final Long userId, final long addressId, final NetworkCallback<XTAddress> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new XTAddress(object));
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);            }
        };

        String url = buildUrl("users/"+(userId==null?"me":Long.toString(userId))+"/addresses/"+addressId);
        sendRequest(true, Request.Method.GET, url, clientCallback, null);
    }

    /**
     * Adds an address for the current user. Each field is sent only when non-null; empty strings
     * are still sent.
     */
    public void addAddress(final XTAddress address, final NetworkCallback<JSONObject> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(object);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("users/me/addresses");
        Map<String, String> params = new HashMap<>();
        params.put("rif_user", this.getUserId());
        if (address.fullName != null) {
            params.put("fullname", address.fullName);
        }
        if (address.line1 != null) {
            params.put("line_1", address.line1);
        }
        if (address.line2 != null) {
            params.put("line_2", address.line2);
        }
        if (address.city != null) {
            params.put("city", address.city);
        }
        if (address.region != null) {
            params.put("region", address.region);
        }
        if (address.countryCode != null) {
            params.put("country_code", address.countryCode);
        }
        if (address.postalCode != null) {
            params.put("postal_code", address.postalCode);
        }
        if (address.additionalInfo != null) {
            params.put("additional_info", address.additionalInfo);
        }
        if (address.phoneNumber != null) {
            params.put("phone_number", address.phoneNumber);
        }
        sendRequest(true, Request.Method.POST, url, clientCallback, params);
    }

    /**
     * Updates an address. The null rule for fields is the same as in addAddress, and the path uses
     * the current user's id.
     */
    public void updateUserAddress(final XTAddress updatedAddress, final Long addressId, final NetworkCallback<XTAddress> callback) {
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(new XTAddress(object));
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("users/"+this.getUserId()+"/addresses/"+addressId);
        Map<String, String> params = new HashMap<>();

        params.put("rif_user", this.getUserId());
        if (updatedAddress.fullName != null) {
            params.put("fullname", updatedAddress.fullName);
        }
        if (updatedAddress.line1 != null) {
            params.put("line_1", updatedAddress.line1);
        }
        if (updatedAddress.line2 != null) {
            params.put("line_2", updatedAddress.line2);
        }
        if (updatedAddress.city != null) {
            params.put("city", updatedAddress.city);
        }
        if (updatedAddress.region != null) {
            params.put("region", updatedAddress.region);
        }
        if (updatedAddress.countryCode != null) {
            params.put("country_code", updatedAddress.countryCode);
        }
        if (updatedAddress.postalCode != null) {
            params.put("postal_code", updatedAddress.postalCode);
        }
        if (updatedAddress.additionalInfo != null) {
            params.put("additional_info", updatedAddress.additionalInfo);
        }
        if (updatedAddress.phoneNumber != null) {
            params.put("phone_number", updatedAddress.phoneNumber);
        }

        sendRequest(true, Request.Method.PUT, url, clientCallback, params);
    }

    /**
     * Deletes one of the current user's addresses; the callback gets true.
     */
    public void deleteUserAddress(final long idAddress, final NetworkCallback<Boolean> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(true);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("users/me/addresses/"+idAddress);
        sendRequest(true, Request.Method.DELETE, url, clientCallback, null);
    }

    /**
     * Counts one incoming call to a store; the callback gets null.
     */
    public void increaseStoreCalls(long storeId, final NetworkCallback<Void> callback){
        ClientCallback clientCallback = new ClientCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess(null);
            }
            @Override
            public void onError(NetworkError error) {
                callback.onFailure(error);
            }
        };

        String url = buildUrl("stores/"+storeId+"/ingoing-calls/increase");
        sendRequest(true, Request.Method.PUT, url, clientCallback, null);
    }

}
