/*
 * Unity entry point that starts a purchase by launching unityPurchaseActivity. purchase stores the
 * Unity object and method names that will receive the reply in that activity's static fields. It
 * then starts the activity from UnityPlayer.currentActivity, passing the item id, an in-app flag,
 * the packageName argument under the key "price" and the payload as extras.
 */
package com.sollavel.inapppurchase;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class mainEntry
{
    public static void purchase(String iapID, String responseObj, String responseFuncName, String packageName, String payload)
    {
        unityPurchaseActivity.PURCHASE_RESPONSE_OBJ = responseObj;
        unityPurchaseActivity.PURCHASE_RESPONSE_FUNC_NAME = responseFuncName;
        startProxyPurchaseActivity(iapID, true, packageName, payload);
    }

    private static void startProxyPurchaseActivity(String iapId, boolean isInapp, String packageName, String payload)
    {
        Intent purchaseIntent = new Intent(UnityPlayer.currentActivity, unityPurchaseActivity.class);

        purchaseIntent.putExtra("sku", iapId);
        purchaseIntent.putExtra("inapp", isInapp);
        purchaseIntent.putExtra("price", packageName);
        purchaseIntent.putExtra("developerPayload", payload);

        UnityPlayer.currentActivity.startActivity(purchaseIntent);
    }

	public void uninit(){
	
	}

}
