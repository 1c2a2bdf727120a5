/*
 * Tests MyL in three parts. The first is the licence type read from the "ConfFile3" preferences
 * and how its timestamp ages it out. The second is the error dialog shown when no billing service
 * exists. The third is a full run against StandInBilling, which Robolectric binds as the billing
 * service: setup query, broadcast-driven query, purchase start, activity results and teardown.
 */
package cz.caltara.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import cz.caltara.print.util.IabBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MyLTest extends AppTestCase
{
    /**
     * The L suffix makes DAY a long, so 31 * DAY = 2,678,400,000 does not overflow int.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void storedTypeHoldsForThirtyDays()
    {
        // setOk stores the type; the test then rewrites the "tm" timestamp to age it.
        MyL.setOk(MyL.Type.XGC, app);
        SharedPreferences prefs = app.getSharedPreferences("ConfFile3", 0);
        // 29 days old keeps the stored type, and 31 days old yields XNONE.
        prefs.edit().putLong("tm", System.currentTimeMillis() - 29 * DAY).commit();
        assertEquals(MyL.Type.XGC, MyL.readType(app));

        prefs.edit().putLong("tm", System.currentTimeMillis() - 31 * DAY).commit();
        assertEquals(MyL.Type.XNONE, MyL.readType(app));

        // With a current timestamp and an "int" entry of 99, readType returns null.
        prefs.edit().putLong("tm", System.currentTimeMillis()).putInt("int", 99).commit();
        assertNull(MyL.readType(app));
    }

    @Test
    public void withoutABillingServiceMyLShowsItsError()
    {
        // No billing service is registered here, so setup cannot bind and MyL shows a dialog whose
        // message starts with "Error IAB".
        new MyL(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error IAB"));
    }

    @Test
    public void billingHelperQueriesOnSetupAndUpdatesBuysAndUnbinds()
    {
        StandInBilling billing = new StandInBilling();
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registering the service with the BIND action filter lets queryIntentServices find it,
        // and bindService then hands back the StandInBilling binder.
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, billing);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger listened = new AtomicInteger();
        MyL myl = new MyL(activity);
        myl.setListener(listened::incrementAndGet);
        // The setup query calls the listener once; the broadcast then triggers a second query and
        // a second call.
        awaitListener(listened, 1);
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        awaitListener(listened, 2);
        assertEquals(2, billing.purchaseQueries);

        // buy requests the "yearly" sku as a subscription and starts the returned intent sender
        // with request code 10.
        myl.buy(activity, 10);
        assertEquals("yearly subs", billing.bought);
        assertEquals(10, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The purchase flow still holds the async flag, so the query this broadcast triggers is
        // refused and MyL shows "Error IAB: Cannot query".
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error IAB: Cannot query", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Request code 11 is not the purchase's code, so the result is not handled.
        assertFalse(myl.handleActivityResult(11, Activity.RESULT_OK, null));
        // Code 10 is handled even when cancelled with no data; it also releases the async flag.
        assertTrue(myl.handleActivityResult(10, Activity.RESULT_CANCELED, null));

        // destroy unregisters the billing broadcast receiver and unbinds the service connection
        // exactly once.
        myl.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof IabBroadcastReceiver));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Queries finish on a worker thread and post to the main looper, so this idles the looper
     * until the count is reached or 5 seconds pass, then asserts the exact count.
     */
    private static void awaitListener(AtomicInteger listened, int times)
    {
        long end = System.currentTimeMillis() + 5000;
        while (listened.get() < times && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(times, listened.get());
    }

    /** The billing service as the test binds it: supports subscriptions, owns nothing. */
    static class StandInBilling extends IInAppBillingService.Stub
    {
        /**
         * volatile because getPurchases runs on the query's worker thread while the test thread
         * reads the count.
         */
        volatile int purchaseQueries;
        String bought;

        /**
         * Returning 0 makes setup report that subscriptions are supported.
         */
        public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) { return null; }
        public int consumePurchase(int apiVersion, String packageName, String token) { return 0; }
        public int stub(int apiVersion, String packageName, String type) { return 0; }
        public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> old, String sku, String type, String extra) { return null; }
        public Bundle getBuyIntentExtraParams(int v, String p, String sku, String type, String extra, Bundle params) { return null; }
        public Bundle getPurchaseHistory(int v, String p, String type, String token, Bundle params) { return null; }
        public int isBillingSupportedExtraParams(int v, String p, String type, Bundle params) { return 0; }

        /**
         * Returns empty lists and no continuation token, so each query makes exactly one call,
         * adds no purchase and succeeds with a missing RESPONSE_CODE read as 0.
         */
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
        {
            purchaseQueries++;
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return owned;
        }

        /**
         * Records the sku and type, then returns only BUY_INTENT; the absent RESPONSE_CODE reads
         * as 0, so the helper starts the intent.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String extra)
        {
            bought = sku + " " + type;
            Bundle buy = new Bundle();
            // FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require
            // when creating a PendingIntent.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }
    }
}
