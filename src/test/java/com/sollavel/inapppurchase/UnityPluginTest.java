/*
 * Tests each plug-in job by calling it as the game would and then letting host.android answer
 * bindings and buy screens. Each test checks the replies in UnityPlayer.messages, the buy-screen
 * intents host captured, or what host.billing still owns. freshPlugin runs before every test: it
 * clears the plug-in's static handler and service and starts host with a three-product catalogue
 * and no accounts. JUnit builds a new test object per test, so each gets its own host and billing
 * service and owned purchases never carry over.
 */
package com.sollavel.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs of the plug-in, each started as the Unity game starts it, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
    /**
     * owned() asks the billing service for this package's purchases only.
     */
    static final String PKG = "com.sollavel.inapppurchase";
    final UnityHost host = new UnityHost();

    @Before
    public void freshPlugin() throws Exception
    {
        // The plug-in's statics outlive a test in Robolectric's shared sandbox; a game starts without them.
        for (Field field : new Field[] {unityPurchaseActivity.class.getDeclaredField("mIAPHandler"),
                iapHandler.class.getDeclaredField("mService")}) {
            field.setAccessible(true);
            // A null target sets a static field.
            field.set(null, null);
        }
        // seldon.message.send is in the catalogue because iapHandler.purchaseItem buys that id.
        host.start(Map.of("gem_100", "0.99", "gem_500", "3.99", "seldon.message.send", "1.50"));
    }

    static String last()
    {
        // Index 2 is the message text; with no message sent, get(-1) throws
        // IndexOutOfBoundsException.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
    }

    List<String> owned() throws Exception
    {
        // Asks with API 3 and type inapp; purchases made under another package are not listed,
        // since their tokens carry that package.
        return host.billing.getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void detailsOfOneProductOrNotReady()
    {
        unityPurchaseActivity.IAPDetailInfo("gem_100", "Shop", "OnInfo");
        host.android();
        // start cleared the messages, so the first reply is at index 0.
        assertEquals("OnInfo", UnityPlayer.messages.get(0)[1]);
        assertTrue(last().contains("\"productId\":\"gem_100\"") && last().contains("\"price\":\"0.99\""));

        unityPurchaseActivity.IAPDetailInfo("unknown", "Shop", "OnInfo");
        host.android();
        // An id the catalogue lacks is answered IAP_NOTREADY, not with empty details.
        assertEquals("IAP_NOTREADY", last());
    }

    @Test
    public void detailsOfSeveralProducts() throws Exception
    {
        unityPurchaseActivity.IAPDetailInfoList(new String[] {"gem_100", "unknown", "gem_500"}, "Shop", "OnList");
        host.android();
        JSONArray list = new JSONArray(last());
        // The unknown id is dropped and the asked order kept, so gem_500 lands at index 1.
        assertEquals(2, list.length());
        assertEquals("gem_500", list.getJSONObject(1).getString("productId"));
    }

    @Test
    public void buyAfterDetailCheck()
    {
        unityPurchaseActivity.purchase("gem_100", "Shop", "OnBuy", "0.99", "payload1");
        host.android();
        // Before any detail call the purchase is answered IAP_NOTREADY.
        assertEquals("IAP_NOTREADY", last());

        unityPurchaseActivity.IAPDetailInfo("gem_100", "Shop", "OnInfo");
        host.android();
        unityPurchaseActivity.purchase("gem_100", "Shop", "OnBuy", "0.99", "payload1");
        host.android();
        Intent buy = host.buyScreens.get(0);
        assertEquals("gem_100", buy.getStringExtra("productId"));
        assertEquals(PKG, buy.getStringExtra("packageName"));
        assertEquals("payload1", buy.getStringExtra("developerPayload"));
        // billing.paid is false, so the buy screen cancels and the game gets CANCELED.
        assertEquals("CANCELED", last());
        assertTrue(unityPurchaseActivity.instance.isFinishing());
    }

    @Test
    public void buyStraightAway()
    {
        // The fourth argument travels as the "price" extra and comes out as the buy screen's
        // packageName, as the asserts below show.
        mainEntry.purchase("gem_500", "Shop", "OnBuy", "com.example.game", "payload2");
        // peek leaves the intent queued for host.android to build the activity from.
        Intent started = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(unityPurchaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("gem_500", started.getStringExtra("sku"));
        assertTrue(started.getBooleanExtra("inapp", false));
        assertEquals("com.example.game", started.getStringExtra("price"));
        assertEquals("payload2", started.getStringExtra("developerPayload"));

        host.android();
        Intent buy = host.buyScreens.get(0);
        assertEquals("gem_500", buy.getStringExtra("productId"));
        assertEquals("com.example.game", buy.getStringExtra("packageName"));
        assertEquals("payload2", buy.getStringExtra("developerPayload"));
        assertEquals("CANCELED", last());
    }

    @Test
    public void paidBuySendsThePurchaseAndConsumesIt() throws Exception
    {
        host.billing.paid = true;
        mainEntry.purchase("gem_100", "Shop", "OnBuy", PKG, "payload3");
        host.android();
        JSONObject purchase = new JSONObject(last());
        assertEquals("gem_100", purchase.getString("productId"));
        assertEquals("payload3", purchase.getString("developerPayload"));
        // Nothing stays owned: the plug-in consumed the purchase it just reported.
        assertTrue(owned().isEmpty());
        // host.android destroys an activity once it finishes.
        assertTrue(unityPurchaseActivity.instance.isDestroyed());
    }

    @Test
    public void purchaseStillOwnedIsConsumedFirst() throws Exception
    {
        host.billing.paid = true;
        // Makes gem_500 owned without the plug-in, under token inapp:PKG:gem_500.
        host.billing.buyScreen(new Intent().putExtra("packageName", PKG).putExtra("productId", "gem_500"));
        host.billing.paid = false;
        assertEquals(1, owned().size());

        mainEntry.purchase("gem_100", "Shop", "OnBuy", PKG, "payload4");
        host.android();
        // The gem_100 buy was canceled, so the empty list shows the plug-in consumed the gem_500
        // purchase that was already owned.
        assertTrue(owned().isEmpty());
        assertEquals("CANCELED", last());
    }

    @Test
    public void finishBroadcastClosesThePurchaseActivity()
    {
        mainEntry.purchase("gem_100", "Shop", "OnBuy", PKG, "payload5");
        // Built by hand instead of through host.android so the test holds the controller;
        // getNextStartedActivity takes the intent off the queue.
        ActivityController<unityPurchaseActivity> controller =
                Robolectric.buildActivity(unityPurchaseActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        // Runs the work the activity queued on the main looper before the broadcast is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());

        host.app.sendBroadcast(new Intent("com.sollavel.inapppurchase.ACTION_FINISH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void detailsThroughThePurchaseActivitysBinding()
    {
        mainEntry.purchase("gem_100", "Shop", "OnBuy", PKG, "payload6");
        host.android();
        // instance is the purchase activity host.android built; the reply is read with no looper
        // idle after the call.
        unityPurchaseActivity.instance.IAPDetailInfo_deprecated(new String[] {"gem_100", "gem_500"}, "Shop", "OnDetails");
        assertTrue(last().startsWith("[{\"productId\":\"gem_100\"") && last().contains("\"productId\":\"gem_500\""));
    }

    @Test
    public void storePage()
    {
        mainEntry.purchase("gem_100", "Shop", "OnBuy", PKG, "payload7");
        host.android();
        unityPurchaseActivity.launchPlaystore();
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The store page opens for this fixed id, not for PKG.
        assertEquals("market://details?id=com.example.arcade", view.getDataString());
    }

    @Test
    public void echo()
    {
        unityPurchaseActivity.testLog("Shop", "OnLog", "hello");
        // The reply is the package name, a colon and the text, sent before the call returns.
        assertEquals(PKG + ":hello", last());
    }

    @Test
    public void messagingApp()
    {
        unityPurchaseActivity.call_sms_for_mol("sms:12345");
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("sms:12345", view.getDataString());
    }

    @Test
    public void googleAccountOrNot()
    {
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("player", "com.example.mail"));
        // With only a com.example.mail account the answer is FALSE; it turns TRUE once a
        // com.google account exists.
        unityPurchaseActivity.IsGoogleAccount("Shop", "OnAccount");
        assertEquals("FALSE", last());

        shadowOf(AccountManager.get(host.app)).addAccount(new Account("player", "com.google"));
        unityPurchaseActivity.IsGoogleAccount("Shop", "OnAccount");
        assertEquals("TRUE", last());
    }

    @Test
    public void handlersOwnBuyAndConsume() throws Exception
    {
        // With mService cleared by freshPlugin and no detail call made, purchaseItem reports
        // false.
        assertFalse(iapHandler.purchaseItem());

        unityPurchaseActivity.IAPDetailInfo("gem_100", "Shop", "OnInfo");
        host.android();
        host.billing.paid = true;
        assertTrue(iapHandler.purchaseItem());
        host.android();
        // purchaseItem buys seldon.message.send, not the gem_100 asked about above.
        assertEquals("seldon.message.send", host.buyScreens.get(0).getStringExtra("productId"));
        assertEquals(1, owned().size());

        // Consuming the paid purchase leaves nothing owned.
        assertTrue(iapHandler.consumePurchase());
        assertTrue(owned().isEmpty());
    }
}
