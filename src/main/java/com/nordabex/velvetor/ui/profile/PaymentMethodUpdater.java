/*
 * Syncs a user's payment methods to the server by comparing the old and new selections by code.
 * uploadPaymentMethods builds a delete list and an add list, then sends one delete or add request
 * per entry. Each batch counts its own responses, success or failure alike, and calls finish once
 * done; the callback fires when both batches have finished. The callback must be set before
 * uploading, and since finishCounter is never reset, one instance serves one upload.
 */
package com.nordabex.velvetor.ui.profile;

import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodUpdater {

    /**
     * onFinish is called once per upload, whether or not the network calls succeeded.
     */
    interface PaymentUpdaterCallback{
        void onFinish();
    }

    private final String TAG = PaymentMethodUpdater.class.getSimpleName();
    private final long userId;
    /**
     * Counts finished batches; reaching 2 means both deletes and adds are done.
     */
    private int finishCounter = 0;
    private PaymentUpdaterCallback callback;

    public void setCallback(PaymentUpdaterCallback callback) {
        this.callback = callback;
    }

    public PaymentMethodUpdater(long userId) {
        this.userId = userId;
    }

    /**
     * Methods are matched by getCode, so previous {A, B} and current {B, C} give delete A and add
     * C; the lists themselves are not changed.
     */
    public void uploadPaymentMethods(List<PaymentMethod> previouslySelectedPaymentMethods, List<PaymentMethod> currentlySelectedPaymentMethods) {

        List<PaymentMethod> toDeleteList = new ArrayList<>();
        List<PaymentMethod> toAddList = new ArrayList<>();

        // Current empty means delete everything; the inner loop below would never run over an
        // empty list, so it could not find these.
        if (previouslySelectedPaymentMethods.size() > 0 && currentlySelectedPaymentMethods.size() == 0) {
            toDeleteList.addAll(previouslySelectedPaymentMethods);
        } else
            for (int i = 0; i < previouslySelectedPaymentMethods.size(); i++) {
                boolean isIn = false;
                for (int j = 0; j < currentlySelectedPaymentMethods.size(); j++) {
                    if (previouslySelectedPaymentMethods.get(i).getCode().equals(currentlySelectedPaymentMethods.get(j).getCode())) {
                        isIn = true;
                    }
                    // Only after the last comparison is it known that no current entry matched,
                    // and then the previous entry is marked for deletion.
                    if (j == currentlySelectedPaymentMethods.size() - 1 && !isIn)
                        toDeleteList.add(previouslySelectedPaymentMethods.get(i));
                }
            }


        // Mirror case: with previous empty, the inner loop cannot run, so every current entry is
        // added directly.
        if (previouslySelectedPaymentMethods.size() == 0 && currentlySelectedPaymentMethods.size() > 0) {
            toAddList.addAll(currentlySelectedPaymentMethods);
        } else
            for (int i = 0; i < currentlySelectedPaymentMethods.size(); i++) {
                boolean isIn = false;

                for (int j = 0; j < previouslySelectedPaymentMethods.size(); j++) {
                    if (currentlySelectedPaymentMethods.get(i).getCode().equals(previouslySelectedPaymentMethods.get(j).getCode())) {
                        isIn = true;
                    }
                    if (j == previouslySelectedPaymentMethods.size() - 1 && !isIn)
                        toAddList.add(currentlySelectedPaymentMethods.get(i));
                }
            }

        // With no changes the callback fires at once and no request is sent.
        if(toDeleteList.size() == 0 && toAddList.size() == 0)
            callback.onFinish();
        else {
            // Both batches always run; an empty one calls finish right away, so the counter still
            // reaches 2.
            deletePaymentMethod(toDeleteList);
            addPaymentMethod(toAddList);
        }
    }

    private void deletePaymentMethod(List<PaymentMethod> toDeleteList) {
        // A one-element array lets the anonymous callbacks change the count from inside.
        final int[] totalCalls = {0};
        if (toDeleteList.size() == 0) {
            finish();
            return;
        }

        for (PaymentMethod item : toDeleteList) {
            Client.getInstance().deleteUserPaymentMethod(userId, item.getCode(), new NetworkCallback<Void>() {
                @Override
                public void onSuccess(Void model) {
                    totalCalls[0]++;
                    if (totalCalls[0] == toDeleteList.size()) {
                        finish();
                    }
                }

                @Override
                public void onFailure(NetworkError error) {
                    // Failures count the same as successes, so the batch completes after every
                    // response and errors are dropped.
                    totalCalls[0]++;
                    if (totalCalls[0] == toDeleteList.size()) {
                        finish();
                    }
                }
            });
        }
    }

    private void addPaymentMethod(List<PaymentMethod> toAddList) {
        final int[] totalCalls = {0};
        if (toAddList.size() == 0) {
            finish();
            return;
        }

        for (PaymentMethod item : toAddList) {
            // One add request per code, counted the same way as the deletes.
            Client.getInstance().addUserPaymentMethod(userId, item.getCode(), new NetworkCallback<Void>() {
                @Override
                public void onSuccess(Void model) {
                    totalCalls[0]++;
                    if (totalCalls[0] == toAddList.size()) {
                        finish();
                    }
                }

                @Override
                public void onFailure(NetworkError error) {
                    totalCalls[0]++;
                    if (totalCalls[0] == toAddList.size()) {
                        finish();
                    }
                }
            });
        }
    }

    // the callback fires once both the delete and the add batches are done
    private void finish(){
        // Extra calls past 2 do not fire the callback again.
        finishCounter ++;
        if(finishCounter == 2)
            callback.onFinish();
    }
}
