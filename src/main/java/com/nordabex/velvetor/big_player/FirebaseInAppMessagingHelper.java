/*
 * Reads the action URL from an in-app message, resolves it through XTDynamicLinkHandler into an
 * app deep link and, when that link contains "campaigns", fetches the campaign over the network
 * before calling the listener. The constructor captures the link, and init() starts the
 * asynchronous chain. A failed resolution or a failed campaign fetch suppresses in-app messages
 * and reports through onCompletedWithoutCampaign. A successful resolution lifts suppression, and
 * an external link produces no callback at all. The showFiam overloads hand a message and its
 * callbacks to the display singleton and show it on the given activity, optionally setting
 * suppression first.
 */
package com.nordabex.velvetor.big_player;

import android.app.Activity;
import android.net.Uri;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.model.BannerMessage;
import com.google.firebase.inappmessaging.model.CardMessage;
import com.google.firebase.inappmessaging.model.ImageOnlyMessage;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.inappmessaging.model.ModalMessage;
import com.nordabex.velvetor.big_player.model.GdoCampaign;
import com.nordabex.velvetor.dynamic_link.XTDynamicLinkHandler;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

/**
 * classe che elabora il Dynamic link in arrivo da un FIAM. Se FIAM è GDO Campaign notifica l'activity
 * chiamante. La classe permette, inoltre, di supprimere un FIAM se non corretto
 */
public class FirebaseInAppMessagingHelper {

    /**
     * Receives the outcome of init(); errors also arrive through onCompletedWithoutCampaign, so
     * that callback cannot tell a failure from a plain non-campaign link.
     */
    public interface FirebaseInAppMessagingGrafterCompleteListener {
        void onCompletedWithCampaign(GdoCampaign gdoCampaign, String deepLink);
        void onCompletedWithoutCampaign();
    }

    private final FirebaseInAppMessagingGrafterCompleteListener listener;
    private final Uri dynamicLink;
    /**
     * Together with deepLink, set only by notifyListener when a campaign is present; both stay
     * null after failures and for non-campaign links.
     */
    private GdoCampaign gdoCampaign;
    private String deepLink;

    /**
     * The action URL is read once here, so dynamicLink is fixed for the life of the helper. It
     * stays null for other message types, or when a card, banner, modal or image-only action has no
     * URL.
     */
    public FirebaseInAppMessagingHelper(InAppMessage inAppMessage, FirebaseInAppMessagingGrafterCompleteListener listener) {
        this.listener = listener;
        this.dynamicLink = getInAppMessagePrimaryAction(inAppMessage);
    }

    /**
     * Must be called after construction to start resolution; results come back asynchronously
     * through the listener, except for external links, which end silently.
     */
    public void init() {
        XTDynamicLinkHandler.getInstance().getVelvetorDeepLink(dynamicLink, new XTDynamicLinkHandler.OnDeepLinkReceived() {
            @Override
            public void onSuccess(String deepLink) {
                // Clears suppression on the shared FirebaseInAppMessaging instance, which
                // notifyError of this or an earlier helper may have turned on.
                FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false);
                // Plain substring test: any deep link containing "campaigns" anywhere takes the
                // campaign path, and the campaign id is then extracted from the parsed link.
                if (deepLink.contains("campaigns")) {
                    final Long idCampaign = XTDynamicLinkHandler.getInstance().getIdCampaign(Uri.parse(deepLink));
                    Client.getInstance().getGdoCampaign(idCampaign, new NetworkCallback<GdoCampaign>() {
                        @Override
                        public void onSuccess(GdoCampaign result) {
                            // The fetched campaign is stored on the link handler singleton as well
                            // as passed to the listener, so other code reading it from there sees
                            // the same object.
                            XTDynamicLinkHandler.getInstance().setCampaign(result);
                            FirebaseInAppMessagingHelper.this.notifyListener(result, deepLink);
                        }

                        @Override
                        public void onFailure(NetworkError err) {
                            FirebaseInAppMessagingHelper.this.notifyError();
                        }
                    });
                } else {
                    // altri link VelveTor diversi da GDO: notifica senza campagna
                    FirebaseInAppMessagingHelper.this.notifyListener(null, deepLink);
                }
            }

            @Override
            public void onLinkIsExternal() {}

            @Override
            public void onFailure() {
                FirebaseInAppMessagingHelper.this.notifyError();
            }
        });
    }

    /**
     * Routes on whether a campaign exists; a null campaign discards deepLink, so a non-campaign
     * deep link is neither stored nor passed to the listener.
     */
    private void notifyListener(GdoCampaign gdoCampaign, String deepLink) {
        if (gdoCampaign == null) {
            listener.onCompletedWithoutCampaign();
        } else {
            this.gdoCampaign = gdoCampaign;
            this.deepLink = deepLink;
            listener.onCompletedWithCampaign(gdoCampaign, deepLink);
        }
    }

    /**
     * Checks the message against each supported type; card messages read their primary action,
     * while banner, modal and image-only messages null-check getAction before reading its URL.
     */
    private Uri getInAppMessagePrimaryAction(InAppMessage inAppMessage) {
        Uri deepLink = null;
        if (inAppMessage instanceof CardMessage) {
            CardMessage cardMessage = (CardMessage) inAppMessage;
            if (cardMessage.getPrimaryAction().getActionUrl() != null) {
                deepLink = Uri.parse(cardMessage.getPrimaryAction().getActionUrl());
            }
        }
        if (inAppMessage instanceof BannerMessage) {
            BannerMessage bannerMessage = (BannerMessage) inAppMessage;
            if (bannerMessage.getAction() != null && bannerMessage.getAction().getActionUrl() != null) {
                deepLink = Uri.parse(bannerMessage.getAction().getActionUrl());
            }
        }
        if (inAppMessage instanceof ModalMessage) {
            ModalMessage modalMessage = (ModalMessage) inAppMessage;
            if (modalMessage.getAction() != null && modalMessage.getAction().getActionUrl() != null) {
                deepLink = Uri.parse(modalMessage.getAction().getActionUrl());
            }
        }
        if (inAppMessage instanceof ImageOnlyMessage) {
            ImageOnlyMessage imageOnlyMessage = (ImageOnlyMessage) inAppMessage;
            if (imageOnlyMessage.getAction() != null && imageOnlyMessage.getAction().getActionUrl() != null) {
                deepLink = Uri.parse(imageOnlyMessage.getAction().getActionUrl());
            }
        }
        return deepLink;
    }

    /**
     * Suppression stays on globally until a later successful resolution or a showFiam call with
     * isSuppressed false.
     */
    private void notifyError() {
        // non mostriamo il FIAM
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true);

        // notify error
        notifyListener(null, null);
    }

    public GdoCampaign getGdoCampaign() {
        return gdoCampaign;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public Uri getDynamicLink() {
        return dynamicLink;
    }

    /**
     * Assigns the display singleton's public fields directly, replacing whatever message and
     * callbacks were pending there before showActiveFiam runs.
     */
    public void showFiam(Activity activity, InAppMessage inAppMessage, FirebaseInAppMessagingDisplayCallbacks callbacks) {
        FirebaseInAppMessagingDisplay.getInstance().inAppMessage = inAppMessage;
        FirebaseInAppMessagingDisplay.getInstance().callbacks = callbacks;
        FirebaseInAppMessagingDisplay.getInstance().showActiveFiam(activity);
    }

    /**
     * Sets the global suppression flag before showing, so the flag also applies to messages that
     * arrive after this one.
     */
    public void showFiam(Activity activity, InAppMessage inAppMessage, FirebaseInAppMessagingDisplayCallbacks callbacks, boolean isSuppressed) {
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(isSuppressed);
        showFiam(activity, inAppMessage, callbacks);
    }
}
