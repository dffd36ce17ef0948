/*
 * Drives the plug-in as the Unity game does and then acts as the device. start must come first: it
 * routes the billing bind intent to a fresh StandInBillingService, adds accounts and sets up the
 * game's activity. call finds a public method by name and argument count, invokes it and then runs
 * android. android loops over the main looper, started intents and unanswered buy-screen requests
 * until a pass changes nothing. The activity list, the answered requests and the captured buy
 * screens persist across calls.
 */
package com.sollavel.inapppurchase;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the Unity game's part under Robolectric: a plain activity as UnityPlayer.currentActivity,
 * the billing binding answered by StandInBillingService with the catalogue of -Dproducts=id=price,...,
 * the accounts of -Daccounts=type,... on the device. It runs each call of -Dcalls="method arg arg; ...",
 * then does Android's part. Run: mvn -q test -Dtest=UnityHost -Dproducts=... -Dcalls=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each start, so paid and owned purchases begin empty.
     */
    StandInBillingService billing;
    /**
     * Every activity built, the game's first; finished ones stay listed after they are destroyed.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * getLastIntentSenderRequest keeps returning the same request on later passes, so an answered
     * one is kept here and skipped.
     */
    final List<ShadowActivity.IntentSenderRequest> answered = new ArrayList<>();
    final List<Intent> buyScreens = new ArrayList<>();

    /** Starts the game's activity on a device whose billing service sells the given products. */
    void start(Map<String, String> products, String... accountTypes)
    {
        // The list is static, so it is cleared for a run's first reply to sit at index 0.
        UnityPlayer.messages.clear();
        billing = new StandInBillingService(app, products);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // On a device unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (int i = 0; i < accountTypes.length; i++) {
            shadowOf(AccountManager.get(app)).addAccount(new Account("player" + i, accountTypes[i]));
        }
        activities.add(Robolectric.buildActivity(Activity.class).setup());
        UnityPlayer.currentActivity = activities.get(0).get();
    }

    /**
     * Android's part after a call: answers bindings, builds each purchase activity that was started,
     * answers each buy screen through the billing service, and prints any other intent started.
     */
    void android()
    {
        // Repeats while a pass built an activity or answered a buy screen, since each can queue
        // more main-looper work; a pass that changes nothing ends it.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent started;
            // getNextStartedActivity removes each intent it returns, so each started intent is
            // handled once.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // Implicit intents have no component; only the purchase activity is built, from
                // the started intent so its extras reach it.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(unityPurchaseActivity.class.getName())) {
                    activities.add(Robolectric.buildActivity(unityPurchaseActivity.class, started).setup());
                    busy = true;
                } else if (!StandInBillingService.BUY_ACTION.equals(started.getAction())) {
                    System.out.println("started: " + started.getAction() + " " + started.getDataString());
                }
            }
            for (ActivityController<? extends Activity> controller : activities) {
                Activity activity = controller.get();
                ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
                if (request != null && !answered.contains(request)) {
                    answered.add(request);
                    Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
                    buyScreens.add(buy);
                    System.out.println("buy screen: " + buy.getExtras());
                    // Cancels with RESPONSE_CODE 1 unless billing.paid is set, in which case the
                    // product becomes owned.
                    Instrumentation.ActivityResult result = billing.buyScreen(buy);
                    // Delivers the result to the activity's onActivityResult under the request
                    // code it asked with.
                    shadowOf(activity).internalCallDispatchActivityResult(null, request.requestCode, result.getResultCode(), result.getResultData());
                    busy = true;
                }
                // A finished activity is taken through pause, stop and destroy once; the
                // isDestroyed check keeps later passes from repeating it.
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
        }
    }

    /** Runs one call, "method arg arg": String[] arguments are comma-separated. */
    Object call(String line) throws Exception
    {
        String[] words = line.trim().split("\\s+");
        Class<?> type = unityPurchaseActivity.class;
        String name = words[0];
        if (name.startsWith("mainEntry.")) {
            type = mainEntry.class;
        } else if (name.startsWith("iapHandler.")) {
            type = iapHandler.class;
        }
        // With no dot indexOf gives -1 and the whole name stays; "iapHandler.purchaseItem" becomes
        // "purchaseItem".
        name = name.substring(name.indexOf('.') + 1);
        // Only public methods are searched, and the first with the right name and parameter count
        // is invoked.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    // A String[] parameter takes the word split at commas, so "gem_100,gem_500"
                    // becomes two ids; any other parameter gets the word itself.
                    args[i] = method.getParameterTypes()[i] == String[].class ? words[i + 1].split(",") : words[i + 1];
                }
                // Instance methods run on unityPurchaseActivity.instance; if that is null, invoke
                // throws NullPointerException.
                Object target = Modifier.isStatic(method.getModifiers()) ? null : unityPurchaseActivity.instance;
                Object returned = method.invoke(target, args);
                android();
                return returned;
            }
        }
        throw new NoSuchMethodException(line);
    }

    @Test
    public void run() throws Exception
    {
        Map<String, String> products = new LinkedHashMap<>();
        // Each entry splits at its first '=': "gem_100=0.99,gem_500=3.99" gives two products, and
        // a piece without '=' is dropped.
        for (String product : System.getProperty("products", "").split(",")) {
            if (product.contains("=")) {
                products.put(product.substring(0, product.indexOf('=')), product.substring(product.indexOf('=') + 1));
            }
        }
        String accounts = System.getProperty("accounts", "");
        // An empty property would split to one empty string and add an account of empty type, so
        // it becomes no accounts.
        start(products, accounts.isEmpty() ? new String[0] : accounts.split(","));
        for (String line : System.getProperty("calls", "").split(";")) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                Object returned = call(line);
                if (returned != null) {
                    System.out.println("returned: " + returned);
                }
            }
        }
    }
}
