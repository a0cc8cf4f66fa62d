/*
 * Builds the Google Pay objects used to buy StepCoins. createPaymentsClient gives a client bound
 * to an activity, and createPaymentDataRequest turns a price text into a request for one card
 * payment tokenized through the Stripe gateway. Each request also stores its price in a static
 * field, so getPriceStepCoin returns the price of the most recent call. Everything is static, so
 * all callers share that one stored price.
 */
package com.telvera.android.stepsapp;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Pay set-up for buying StepCoins: the payments client and the payment request (card
 * payment tokenized for Stripe, with the buyer's email).
 */
public class PaymentsUtil {

    private static final String STRIPE_PUBLISHABLE_KEY = "pk_test_YOUR_STRIPE_KEY";
    private static final String STRIPE_VERSION = "2018-10-31";

    /**
     * The price of the last payment request, e.g. "0.99"; null before the first one.
     */
    private static String priceStepCoin;

    public static PaymentsClient createPaymentsClient(Activity activity) {
        // ENVIRONMENT_TEST points the client at the Google Pay test environment, not production.
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                .build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    /**
     * A request for the price in US dollars, or null when the request can not be built.
     */
    public static PaymentDataRequest createPaymentDataRequest(String price) {
        // Stored before the JSON is built, so the price is kept even when building fails and null
        // is returned.
        priceStepCoin = price;
        try {
            // The card data goes to the Stripe gateway, which is named with the version and
            // publishable key constants above.
            JSONObject tokenization = new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", new JSONObject()
                            .put("gateway", "stripe")
                            .put("stripe:version", STRIPE_VERSION)
                            .put("stripe:publishableKey", STRIPE_PUBLISHABLE_KEY));
            // This is the only payment method offered: cards on the four listed networks, with
            // both PAN_ONLY and CRYPTOGRAM_3DS authentication.
            JSONObject card = new JSONObject()
                    .put("type", "CARD")
                    .put("parameters", new JSONObject()
                            .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                            .put("allowedCardNetworks", new JSONArray().put("AMEX").put("DISCOVER").put("MASTERCARD").put("VISA")))
                    .put("tokenizationSpecification", tokenization);
            // A Google Pay API 2.0 request. The price text is passed unchanged, so "0.99" becomes
            // totalPrice "0.99", with status FINAL in USD; emailRequired asks for the buyer's
            // email.
            JSONObject request = new JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
                    .put("allowedPaymentMethods", new JSONArray().put(card))
                    .put("transactionInfo", new JSONObject()
                            .put("totalPrice", price)
                            .put("totalPriceStatus", "FINAL")
                            .put("currencyCode", "USD"))
                    .put("merchantInfo", new JSONObject().put("merchantName", "StepsApp"))
                    .put("emailRequired", true);
            return PaymentDataRequest.fromJson(request.toString());
        } catch (JSONException e) {
            // A JSONException makes this method return null, so callers must check the result
            // before using it.
            e.printStackTrace();
            return null;
        }
    }

    public static String getPriceStepCoin() {
        return priceStepCoin;
    }
}
