/*
 * Connects a Unity game to the Google Play In-app Billing service (API version 3) through static
 * methods that Unity calls and a short-lived purchase activity. IAPDetailInfo or IAPDetailInfoList
 * builds the shared iapHandler that purchase later depends on. purchase stores the sku, payload
 * and reply target in static fields and starts this activity. The activity binds to the billing
 * service, consumes any purchases still owned, then requests and launches a buy intent.
 * onActivityResult consumes the new purchase, reports to Unity through UnitySendMessage and
 * finishes; a second purchase started before that overwrites the shared static fields.
 */
package com.sollavel.inapppurchase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single purchase: purchase creates it, and it ends itself in
 * onActivityResult or when the ACTION_FINISH broadcast arrives.
 */
public class unityPurchaseActivity extends Activity {
    String LOGTAG = "inappPurchase";
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Shared by the static detail methods and purchase. It is null until the first IAPDetailInfo
     * or IAPDetailInfoList call, and each such call replaces it with a new handler.
     */
    private static iapHandler mIAPHandler;

    private BroadcastReceiver broadcastReceiver;
    private final String ACTION_FINISH = "com.sollavel.inapppurchase.ACTION_FINISH";

    /**
     * Request code that matches the billing result in onActivityResult to the launch made in
     * core_purchase.
     */
    private final int REQ_PURCHASE = 1001;

    /**
     * Unity GameObject and method that receive every purchase outcome: the purchase JSON,
     * CANCELED, or an exception text.
     */
    public static String PURCHASE_RESPONSE_OBJ;
    public static String PURCHASE_RESPONSE_FUNC_NAME;
    /**
     * Set in onCreate. The service callback and launchPlaystore reach the live activity through
     * it, so launchPlaystore needs an activity to have been created first.
     */
    public static unityPurchaseActivity instance;
    /**
     * Package name passed to every billing call; purchase sets it to the Unity activity's own
     * package.
     */
    public static String targetPkgName;
    public static String sku;
    public static boolean inapp = true;
    public static String price;
    public static String developerPayload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // mainEntry.purchase hands the product on in the extras, with the package under "price".
        Intent intent = getIntent();
        // When purchase starts the activity, the intent carries no extras, so this block is
        // skipped and the static fields set there stay in effect.
        if (intent.hasExtra("sku")) {
            sku = intent.getStringExtra("sku");
            inapp = intent.getBooleanExtra("inapp", true);
            targetPkgName = intent.getStringExtra("price");
            developerPayload = intent.getStringExtra("developerPayload");
        }

        Log.i(LOGTAG, "onCreate");
        // Lets code elsewhere close the activity by broadcasting ACTION_FINISH; the isFinishing
        // check keeps finish from being called twice.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(LOGTAG, "Finish broadcast was received");

                if (!isFinishing()) {
                    finish();
                }

            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH));

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(LOGTAG, "onServiceDisconnected");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                Log.i(LOGTAG, "onServiceConnected");

                //구매 시작 전에 소비되지 않은 구매정보가 있는지 검증하고 처리한다.
                CheckPurchaseIAP();
                // Runs after CheckPurchaseIAP so that an owned but unconsumed copy of the same sku
                // is consumed first; otherwise Play would report the item as already owned.
                unityPurchaseActivity.instance.core_purchase();
            }
        };

        // Binding is asynchronous: mService stays null and no purchase starts until
        // onServiceConnected fires.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // Unbinds only while mService is set, so once onServiceDisconnected has cleared it, no
        // unbind call is made.
        if (mService != null) {
            unbindService(mServiceConn);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOGTAG, "onActivityResult : " + requestCode);
        if (requestCode == REQ_PURCHASE) {
            // RESPONSE_CODE, the purchase JSON and its signature are read from the Play billing
            // result intent.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.i(LOGTAG, "PURCHASE DATA: " + purchaseData);

            // On success the token is consumed before Unity hears about it, so the same sku can be
            // bought again; Unity receives the raw purchase JSON unchanged.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    String productId = jsonObject.getString("productId");

                    try {
                        mService.getPurchases(3, targetPkgName, "inapp", null);

                        JSONObject object = new JSONObject(purchaseData);
                        String token = object.get("purchaseToken").toString();
                        String payload = object.get("developerPayload").toString();
                        ConsumeProduct(token);

                        UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, purchaseData);

                    } catch (RemoteException e) {
                        UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, "RemoteException: " + e.toString());
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    // Reached when the purchase data is not valid JSON or lacks productId,
                    // purchaseToken or developerPayload.
                    UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, "JSONException: " + e.toString());
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
                UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, "CANCELED");
            }

            // Every result code ends the activity, including codes other than OK and CANCELED,
            // which send nothing to Unity. Finishing leads to onDestroy, which unbinds the
            // service.
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 구매 토큰을 확인하여 소비(구매가능상태로 전환) 시킨다.
    private void ConsumeProduct (String token) {
        try {
            // A response of 0 means success. Any other code is only logged, so a failed consume
            // leaves the item owned until CheckPurchaseIAP runs again.
            int response = mService.consumePurchase(3, targetPkgName, token);
            Log.d(LOGTAG, "consume response :: " + response);
            if (response == 0) {
                Log.i(LOGTAG, "consume complete");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // 구매내역이 아직 남아있다면 구매내역을 가져와서 토큰을 확인하여 소비 처리한다.
    private void CheckPurchaseIAP () {
        try {
            // Passing a null continuation token reads only the first page of owned items.
            Bundle ownedItems = mService.getPurchases(3, targetPkgName, "inapp", null);
            Log.d(LOGTAG, "ownedItems :: " + ownedItems.toString());
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            Log.d(LOGTAG, "purchaseDataList.size() :: " + purchaseDataList.size());
            // Each owned purchase is consumed in turn; an entry that fails to parse is skipped and
            // the loop continues.
            for(int i=0; i<purchaseDataList.size(); i++){
                String purchaseData = purchaseDataList.get(i);
                try {
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    String purchaseToken = jsonObject.get("purchaseToken").toString();
                    ConsumeProduct(purchaseToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    protected void core_purchase() {
        // Runs on the UI thread because it launches the Play purchase screen with
        // startIntentSenderForResult; the result comes back to onActivityResult under
        // REQ_PURCHASE.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle itemInfo = mService.getBuyIntent(
                            3, targetPkgName, sku,
                            "inapp", developerPayload);
                    // BUY_INTENT holds the PendingIntent that opens Play's own purchase UI.
                    PendingIntent pendingIntent = itemInfo.getParcelable("BUY_INTENT");
                    try {
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                REQ_PURCHASE,
                                new Intent(),
                                0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Opens the store page for a fixed package id through the last created activity held in
     * instance.
     */
    public static void launchPlaystore() {
        Log.d("Unity", "plugin goto laychPlaystore");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.arcade"));

        instance.startActivity(intent);
    }


    /**
     * mIAPHandler must already exist from IAPDetailInfo or IAPDetailInfoList. If it is null, the
     * call throws and the catch reports IAP_NOTREADY, as it does for any other exception.
     */
    public static void purchase(String sku, String target_obj, String func_name, String price, String developerPayload) {
        try {
            //구매 전에는 항상 detailInfo를 확인하고 받아와야 한다.
            String check = mIAPHandler.getSkuDetailInfo(sku);
            if (check == "IAP_NOTREADY") {
                Log.d("Unity", "plugin purchase IAP_NOTREADY");
                UnityPlayer.UnitySendMessage(target_obj, func_name, "IAP_NOTREADY");
            }
            else {
                Log.d("Unity", "plugin purchase: " + sku);

                Log.d("Unity", "plugin purchase: 1");
                targetPkgName = UnityPlayer.currentActivity.getPackageName();
                PURCHASE_RESPONSE_OBJ = target_obj;
                PURCHASE_RESPONSE_FUNC_NAME = func_name;
                unityPurchaseActivity.sku = sku;
                inapp = true;
                unityPurchaseActivity.price = price;
                unityPurchaseActivity.developerPayload = developerPayload;

                // No extras are added; the new activity reads the static fields set just above.
                Intent i = new Intent(UnityPlayer.currentActivity, unityPurchaseActivity.class);
                Log.d("Unity", "plugin purchase: 2");
                UnityPlayer.currentActivity.startActivity(i);
                Log.d("Unity", "plugin purchase: 3");

            }
        }
        catch(Exception e) {
            Log.d("Unity", "plugin purchase IAP_NOTREADY");
            UnityPlayer.UnitySendMessage(target_obj, func_name, "IAP_NOTREADY");
        }
    }

    /**
     * Sends the package name joined to the log text by a colon: log "ready" from package p arrives
     * as "p:ready".
     */
    public static void testLog(String target_obj, String func_name, String log) {
        UnityPlayer.UnitySendMessage(target_obj, func_name, UnityPlayer.currentActivity.getPackageName() + ":" + log);
    }

    public static void call_sms_for_mol(String sms) {
        Intent sendIntent =  new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.setData(Uri.parse(sms));
        UnityPlayer.currentActivity.startActivity(sendIntent);
    }

    public static void IAPDetailInfo(final String sku, final String target_obj, final String func_name) {
        try {
            // Any earlier handler is dropped, so every call builds a fresh handler and the
            // condition below always holds.
            if (mIAPHandler != null) mIAPHandler = null;

            if (mIAPHandler == null) {
                //바인더 준비가 끝난 뒤에 getSkuDetailInfo를 호출한다.
                iapHandler.onBindFunc onBindFun = new iapHandler.onBindFunc() {
                    // job reads the static mIAPHandler, which is assigned only once the
                    // constructor below returns, and forwards the detail result string to Unity as
                    // is.
                    @Override
                    public void job() {
                        String result = mIAPHandler.getSkuDetailInfo(sku);
                        UnityPlayer.UnitySendMessage(target_obj, func_name, result);
                    }
                };
                mIAPHandler = new iapHandler(UnityPlayer.currentActivity, onBindFun);
            }

        } catch(Exception e) {
            Log.d("Unity", "plugin IAP_NOTREADY");
            UnityPlayer.UnitySendMessage(target_obj, func_name, "IAP_NOTREADY");
        }

    }

    /**
     * Same flow as IAPDetailInfo, but for several skus, with the handler's combined result sent in
     * one message.
     */
    public static void IAPDetailInfoList(final String[] skus, final String target_obj, final String func_name) {
        try {
            if (mIAPHandler != null) mIAPHandler = null;

            if (mIAPHandler == null) {
                //바인더 준비가 끝난 뒤에 getSkuDetailInfos를 호출한다.
                iapHandler.onBindFunc onBindFun = new iapHandler.onBindFunc() {
                    @Override
                    public void job() {
                        String result = mIAPHandler.getSkuDetailInfos(skus);
                        UnityPlayer.UnitySendMessage(target_obj, func_name, result);
                    }
                };
                mIAPHandler = new iapHandler(UnityPlayer.currentActivity, onBindFun);
            }

        } catch(Exception e) {
            Log.d("Unity", "plugin IAP_NOTREADY");
            UnityPlayer.UnitySendMessage(target_obj, func_name, "IAP_NOTREADY");
        }

    }


    /**
     * Queries details through the activity's own bound service rather than the handler, so it
     * needs a live instance with mService connected.
     */
    public void IAPDetailInfo_deprecated(final String[] skuList, final String target_obj, final String func_name) {

        ArrayList<String> skuArrayList = new ArrayList<String>(Arrays.asList(skuList));
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuArrayList);
        ArrayList<String> detailsList = new ArrayList<String>();

        try {
            Bundle skuDetails =
                    instance.mService.getSkuDetails(3,
                            targetPkgName, "inapp", querySkus);

            Log.d(LOGTAG, skuDetails.toString());

            // Only response code 0 sends anything; any other code leaves Unity without a reply.
            // Entries that fail to parse are left out, so three details with one malformed give a
            // two-element list.
            if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");
                Log.d(LOGTAG, "responseList size:: " + responseList.size());
                for (String the_details : responseList) {
                    try {
                        JSONObject object = new JSONObject(the_details);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        Log.i(LOGTAG, sku + " , " + price);

                        detailsList.add(object.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // ArrayList.toString joins the JSON strings as "[a, b]", and an empty list gives
                // "[]".
                UnityPlayer.UnitySendMessage(target_obj, func_name, detailsList.toString());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports TRUE as soon as one account has type com.google, and FALSE otherwise, including when
     * no accounts are visible.
     */
    public static void IsGoogleAccount(String target_obj, String func_name) {
        Account[] accounts = AccountManager.get(UnityPlayer.currentActivity.getApplicationContext()).getAccounts();
        for (Account account : accounts) {
            Log.d("ACCTCHK", "Account - name: " + account.name + ", type :" + account.type);

            if (account.type.equals("com.google")) {
                UnityPlayer.UnitySendMessage(target_obj, func_name, "TRUE");
                return;
            }
        }
        UnityPlayer.UnitySendMessage(target_obj, func_name, "FALSE");
    }
}
