// Stand-in for the Play billing service and its buy screen, for running the plug-in without a device.
// It sells the products of the catalogue that its creator gives it and keeps what is owned. The buy
// screen answers unpaid (canceled) unless a test sets paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
    /** The action of the buy screen's intent that getBuyIntent hands out. */
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

    /** Set by a test only: the buy screen then pays instead of canceling. */
    public boolean paid = false;

    private final Context context;
    private final Map<String, String> prices;
    /** Purchase data of what is owned, by purchase token. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public StandInBillingService(Context context, Map<String, String> prices)
    {
        this.context = context;
        this.prices = prices;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                // Real Play billing details also carry description, price_currency_code and
                // price_amount_micros, with a price formatted in the user's currency; this stub
                // gives the catalogue's price string as is.
                details.add(json("productId", sku, "type", type, "price", prices.get(sku), "title", sku).toString());
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle reply = new Bundle();
        if (!prices.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        Intent buy = new Intent(BUY_ACTION)
                .putExtra("packageName", packageName)
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /** What the buy screen started by a BUY_INTENT returns; a paid product is then owned. */
    public Instrumentation.ActivityResult buyScreen(Intent buy)
    {
        Intent result = new Intent();
        if (!paid) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
        }
        String packageName = buy.getStringExtra("packageName");
        String sku = buy.getStringExtra("productId");
        String payload = buy.getStringExtra("developerPayload");
        String token = "inapp:" + packageName + ":" + sku;
        String data = json("packageName", packageName, "productId", sku, "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0, "developerPayload", payload == null ? "" : payload, "purchaseToken", token).toString();
        owned.put(token, data);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, result.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", digest(data)));
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            if (purchase.getKey().startsWith("inapp:" + packageName + ":")) {
                data.add(purchase.getValue());
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        // The real service also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST;
        // this stub returns the data list only and ignores type and continuationToken.
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static JSONObject json(Object... pairs)
    {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static String digest(String data)
    {
        try {
            // The real signature is an RSA signature checked with the app's public key; this stub
            // gives a Base64 SHA-256 digest of the data.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
