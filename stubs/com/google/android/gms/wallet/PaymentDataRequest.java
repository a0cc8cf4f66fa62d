// Stand-in for play-services-wallet's PaymentDataRequest (not served): a payment request, given as
// Google Pay's JSON. The stand-in PaymentsClient pays nothing, so the request's content is not kept.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private PaymentDataRequest() {
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest();
    }
}
