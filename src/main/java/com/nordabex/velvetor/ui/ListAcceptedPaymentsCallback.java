/*
 * Callback through which a chosen list of payment methods is handed back.
 */
package com.nordabex.velvetor.ui;

import com.nordabex.velvetor.model.PaymentMethod;

import java.util.List;

public interface ListAcceptedPaymentsCallback {
    void onApplyAcceptedPayments(List<PaymentMethod> paymentMethodList);
}
