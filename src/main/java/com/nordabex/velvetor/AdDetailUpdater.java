/*
 * Keeps a registry of ad detail screens, each paired with an update model, and relays changes made
 * on one screen to the other screens showing the same ad. A screen registers through addSubscriber
 * and leaves through removeSubscriber. Several update methods record the new value in the caller's
 * own model and then push it to every other subscriber whose model carries the same ad id,
 * skipping the caller by reference. Others broadcast to every match or to every subscriber. All
 * screens share one static map, reached through the lazily built singleton.
 */
package com.nordabex.velvetor;

import com.nordabex.velvetor.model.JoinAdDeliveryMethod;
import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.XTImageGallery;
import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.ad.AdState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdDetailUpdater {

    // update interfaces
    public interface onFragmentUpdate {
        void updateAdSection(XTAd ad);
        void updateActiveDealSection(XTDeal deal);
        void updateDealCountSection(long dealCount);
        void updateDealStoreSection(Store store);
        void updateGallerySection(List<XTImageGallery> imageGalleries);
        void updateDeliverySection(List<JoinAdDeliveryMethod> xtDelivery);
        void updateAdAfterVideoUpload(XTAd ad);
        void updateTags(List<XTTag> tags);
    }

    // singleton
    private static volatile AdDetailUpdater mUpdaterInstance;

    // subscribers with their ad data
    public static Map<onFragmentUpdate, XTAdUpdateModel> subscribers;

    // constructor
    private AdDetailUpdater() {
        if (subscribers == null){
           subscribers = new HashMap<>();
        }
    }

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from building two instances.
     */
    public static AdDetailUpdater getInstance() {
        if (mUpdaterInstance == null) {
            synchronized(AdDetailUpdater.class) {
                if  (mUpdaterInstance == null){
                    mUpdaterInstance = new AdDetailUpdater();
                }
            }
        }
        return mUpdaterInstance;
    }

    public void removeSubscriber(onFragmentUpdate key) {
        if (subscribers.containsKey(key)) {
            subscribers.remove(key);
        }
    }

    /**
     * Registering a key that is already present replaces its model with a fresh one, dropping
     * whatever was recorded for it.
     */
    public void addSubscriber(onFragmentUpdate key) {
        subscribers.put(key, new XTAdUpdateModel());
    }

    /**
     * Sends the tags to every subscriber, whatever ad it shows, and records nothing in any model.
     */
    public void updateSubscribersTags(List<XTTag> tags) {
        for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair:subscribers.entrySet()) {
            pair.getKey().updateTags(tags);
        }
    }

    /**
     * The caller's model gets the ad, but the caller itself is not called back. With the ad id at
     * 7, another subscriber on ad 7 gets both the ad and its active deal, while one on ad 8 gets
     * nothing. An unregistered caller still triggers the broadcast. The ad is read for every
     * entry, so a null ad throws NullPointerException.
     */
    public void updateSubscribersWithAd(onFragmentUpdate instance, XTAd ad) {
        if (subscribers.size() > 0) {
            if (subscribers.containsKey(instance)) {
                subscribers.get(instance).setAd(ad);
            }
            for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair:subscribers.entrySet()) {
                if (pair.getValue().getAd_id() == ad.getId() &&
                        pair.getKey() != instance) {
                    pair.getKey().updateAdSection(ad);
                    pair.getKey().updateActiveDealSection(ad.active_deal);
                }
            }
        }
    }

    /**
     * Same pattern as updateSubscribersWithAd, but the ad id is passed in rather than read from an
     * object.
     */
    public void updateSubscribersWithDealCount(onFragmentUpdate instance, long adId, long dealCount) {
        if (subscribers.size() > 0) {
            if (subscribers.containsKey(instance)) {
                subscribers.get(instance).setOpenDealsCount(dealCount);
            }
            for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair:subscribers.entrySet()) {
                if (pair.getValue().getAd_id() == adId &&
                        pair.getKey() != instance) {
                    pair.getKey().updateDealCountSection(dealCount);
                }
            }
        }
    }

    public void updateSubscribersWithStore(onFragmentUpdate instance, long adId, Store store) {
        if (subscribers.size() > 0) {
            if (subscribers.containsKey(instance)) {
                subscribers.get(instance).setStore(store);
            }
            for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair:subscribers.entrySet()) {
                if (pair.getValue().getAd_id() == adId &&
                        pair.getKey() != instance) {
                    pair.getKey().updateDealStoreSection(store);
                }
            }
        }
    }

    public void updateSubscribersWithGallery(onFragmentUpdate instance, long adId, List<XTImageGallery> gallery) {
        if (subscribers.size() > 0) {
            if (subscribers.containsKey(instance)) {
                subscribers.get(instance).setImageGalleries(gallery);
            }
            for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair:subscribers.entrySet()) {
                if (pair.getValue().getAd_id() == adId &&
                        pair.getKey() != instance) {
                    pair.getKey().updateGallerySection(gallery);
                }
            }
        }
    }

    /**
     * Every subscriber is cast to AdDetailFragment, so a subscriber of another type throws
     * ClassCastException. Only the first entry of the copied map makes the network call, and that
     * entry comes in hash order, not registration order. On failure nothing is updated. Matching
     * here uses each fragment's current ad rather than its recorded model.
     */
    public void updateRefreshAd(onFragmentUpdate instance, long adId) {
        if (subscribers.size() > 0) {
            // The iterator runs over a copy, so it stays valid if subscribers change while the
            // request is in flight.
            Iterator it = new HashMap<>(subscribers).entrySet().iterator();
            if (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();

                // the first subscriber fetches the refreshed ad, which is then handed to all matching subscribers
                ((AdDetailFragment)pair.getKey()).getRefreshedAd(new NetworkCallback<XTAd>() {
                    @Override
                    public void onSuccess(XTAd result) {
                        // The fetching subscriber is updated too, unless it is the caller.
                        if (subscribers.containsKey(pair.getKey()) &&
                                ((AdDetailFragment)pair.getKey()).getAd().getId() == adId &&
                                pair.getKey() != instance) {
                            ((onFragmentUpdate)pair.getKey()).updateAdAfterVideoUpload(result);
                        }
                        // The rest of the entries are walked with the same iterator, over a copy
                        // of the map, once the network result arrives; entries removed meanwhile
                        // are skipped.
                        while(it.hasNext()) {
                            Map.Entry entry = (Map.Entry)it.next();
                            if (subscribers.containsKey(entry.getKey()) &&
                                    ((AdDetailFragment)entry.getKey()).getAd().getId() == adId &&
                                    entry.getKey() != instance) {
                                ((onFragmentUpdate)entry.getKey()).updateAdAfterVideoUpload(result);
                            }
                        }
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                    }
                });
            }
        }
    }

    /**
     * No caller is excluded here: every subscriber whose model id matches the deal's ad gets the
     * deal.
     */
    public void updateSubscribersWithDeal(XTDeal deal) {
        if (subscribers.size() > 0) {
            for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair : subscribers.entrySet()) {
                if (pair.getValue().getAd_id() == deal.ad.getId()) {
                    pair.getKey().updateActiveDealSection(deal);
                }
            }
        }
    }

    /**
     * The state is pushed to the other matching fragments but is not recorded in any model.
     */
    public void updateSubscribersWithAdAdState(onFragmentUpdate instance, long adId, AdState state) {
        if (subscribers.size() > 0) {
            for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair:subscribers.entrySet()) {
                if (pair.getValue().getAd_id() == adId &&
                        pair.getKey() != instance) {
                    ((AdDetailFragment)pair.getKey()).setAdState(state);
                }
            }
        }
    }

    /**
     * Notifies every matching subscriber, with none excluded, through the fragment class rather
     * than the interface.
     */
    public void updateSubscribersWithDeliveryMethods(long adId, List<JoinAdDeliveryMethod> deliveries) {
        if (subscribers.size() > 0) {
            for (Map.Entry<onFragmentUpdate, XTAdUpdateModel> pair : subscribers.entrySet()) {
                if (pair.getValue().getAd_id() == adId) {
                    ((AdDetailFragment)pair.getKey()).updateDeliverySection(deliveries);
                }
            }
        }
    }

}
