/*
 * Binds to the Google Play in-app billing service and wraps its version 3 API for items of type
 * "inapp": it can look up product details, start a purchase flow and consume a purchase. The
 * constructor stores the context and an optional callback, then starts the bind. When the
 * connection arrives, onServiceConnected stores the service, consumes the fixed item, runs the
 * callback and unbinds. mService and mContext are static, so every instance and both static
 * methods share the latest connection and context; a call made before the connection arrives or
 * after it drops sees a null service.
 */
package com.sollavel.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iapHandler implements ServiceConnection
{
    public interface onBindFunc
    {
        void job();
    }

    /**
     * Optional work to run once the service connects; when it is set, the connection is released
     * right after it runs.
     */
    onBindFunc mBindJob = null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the lookup and purchase
     * methods check it before calling the service.
     */
    private static IInAppBillingService mService;
    private static Context mContext;

    public iapHandler(Context context, onBindFunc bindJob)
    {
        mContext = context;
        mBindJob = bindJob;
        bindService();
    }


    public void bindService() {
        Log.d("Unity","bindService");

        // The explicit package limits the bind to the Play Store app's billing service; since
        // Android 5.0, bindService rejects an implicit intent with no package or component.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
        // through onServiceConnected, not from this call.
        mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }


    public void unbindService() {
        if (mService != null) {
            mContext.unbindService(this);
        }
    }

    /**
     * Returns the text of a JSON array with one parsed object for each entry in the service's
     * DETAILS_LIST. It returns IAP_NOTREADY when the service is not bound, the remote call fails
     * or no list comes back.
     */
    public String getSkuDetailInfos(String productIds[]){
        ArrayList<String> skuList = new ArrayList<String>();

        for(String id : productIds){
            skuList.add(id);
            Log.i("Unity", "added list : " + id);
        }

        Bundle product = new Bundle();
        product.putStringArrayList("ITEM_ID_LIST", skuList);

        if (mService == null) {
            Log.i("Unity", "getSkuDetailInfos() - mService == null");
            return "IAP_NOTREADY";
        }

        Bundle skuDetails = null;
        try {
            skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", product);
        } catch (RemoteException e) {
            Log.e("Unity", "exception : " + e.toString());
        }

        ArrayList<String> responseList = null;
        JSONArray jResults = new JSONArray();
        if (skuDetails != null) {
            responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        }
        // A RemoteException above leaves skuDetails null, so that failure also ends here.
        if (responseList == null) {
            Log.i("Unity", "getSkuDetailInfos() - responseList == null");
            return "IAP_NOTREADY";
        }

        // Entries that fail to parse are logged and dropped. With three ids and one malformed
        // entry, the result holds two objects; an empty list yields "[]".
        for (String result : responseList) {
            try {
                Log.i("Unity", "response item data: " + result);
                jResults.put(new JSONObject(result));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Unity", e.toString());
            }
        }

        return jResults.toString();
    }

    /**
     * Looks up one product and returns the first DETAILS_LIST entry as the raw JSON string from
     * the service. It returns IAP_NOTREADY when the service is unbound, the call fails or the list
     * is missing or empty.
     */
    public String getSkuDetailInfo(String productId){

        Log.d("Unity","getSkuDetailInfo ( " + productId + " )");

        ArrayList<String> skuList = new ArrayList<String>();

        skuList.add(productId);
        Bundle product = new Bundle();
        product.putStringArrayList("ITEM_ID_LIST", skuList);

        ArrayList<String> responseList = null;
        Bundle skuDetails = null;
        JSONArray jResults = new JSONArray();

        Log.d("Unity","getSkuDetailInfo  0");

        if(mService == null) {
            Log.d("Unity","getSkuDetailInfo  mService == null");
            return "IAP_NOTREADY";
        }

        Log.d("Unity","getSkuDetailInfo  1");

        try
        {
            skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", product);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Log.d("Unity","getSkuDetailInfo  2");

        if (skuDetails != null) {
            responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        }

        Log.d("Unity","getSkuDetailInfo  3");

        if (responseList == null) {
            Log.i("Unity", "getSkuDetails() - responseList == null");
            return "IAP_NOTREADY";
        }
        else if(responseList.size() == 0)
        {
            Log.i("Unity", "getSkuDetails() responseList.size() == 0 ");
            return "IAP_NOTREADY";
        }

        Log.d("Unity","getSkuDetailInfo  4");

        if(responseList != null)
            Log.i("Unity","getSkuDetails() - " + responseList.toString());

        Log.d("Unity","getSkuDetailInfo  5");

        int i = 0;
        for (String result : responseList) {
            try
            {
                JSONObject item = new JSONObject(result);
                i++;
                jResults.put(i, item);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        Log.d("Unity","getSkuDetailInfo  6");
        Log.i("Unity", "responseList : " + responseList.toString());
        Log.d("Unity","getSkuDetailInfo  7");

        // The size check above keeps index 0 in range here.
        return responseList.get(0);
    }

    /**
     * Asks for a buy intent for the fixed item id and launches it. true means only that the
     * purchase screen was started; the outcome reaches the Activity's onActivityResult with
     * request code 1001. mContext must be an Activity for the cast.
     */
    public static boolean purchaseItem() {
        boolean success = false;
        PendingIntent purchaseIntent = null;

        if(mService != null)
        {
            Bundle buyIntentBundle = null;
            try
            {
                buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), "seldon.message.send", "inapp", null);
            } catch (RemoteException e) {
                e.printStackTrace();
                success = false;
            }
            try {
                if(buyIntentBundle != null)
                {
                    purchaseIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if(purchaseIntent != null)
                    {
                        ((Activity)mContext).startIntentSenderForResult(purchaseIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        success = true;
                    }
                    else
                        success = false;
                }
                else
                    success = false;
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
                success = false;
            }
        }
        else
        {
            success = false;
        }
        return success;
    }


    /**
     * Builds a token from the package name and the fixed item id, for example
     * "inapp:<package>:seldon.message.send", and sends it to the service. It returns false only
     * when the call throws RemoteException and needs mService to be set.
     */
    public static boolean consumePurchase() {
        String purchaseToken = "inapp:" + mContext.getPackageName() + ":seldon.message.send";
        try
        {
            mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * After this runs, the lookups return IAP_NOTREADY and purchaseItem returns false until a new
     * bind succeeds.
     */
    public void onServiceDisconnected(ComponentName name)
    {
        Log.d("Unity","onServiceDisconnected Service binding Failed");
        mService = null;
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d("Unity","onServiceConnected Service binding Success");
        // The service must be stored first, because consumePurchase and the bind job both call it.
        mService = IInAppBillingService.Stub.asInterface(service);

        consumePurchase();
        
        // The job runs while the service is still bound, and unbinding follows as soon as it
        // returns. Only work done inside job() is sure to have a live connection.
        if(mBindJob != null)
        {
            mBindJob.job();
            unbindService();
        }
    }
}
