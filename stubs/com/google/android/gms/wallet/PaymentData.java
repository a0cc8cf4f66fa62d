// Stand-in for play-services-wallet's PaymentData (not served): the result of a payment. The
// stand-in never pays, so no intent carries payment data and getFromIntent answers null.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    private final String email;
    private final PaymentMethodToken paymentMethodToken;

    private PaymentData(String email, PaymentMethodToken paymentMethodToken) {
        this.email = email;
        this.paymentMethodToken = paymentMethodToken;
    }

    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public String getEmail() {
        return email;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }
}
