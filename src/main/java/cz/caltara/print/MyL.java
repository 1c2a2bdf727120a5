/*
 * Stores a timestamped licence type in its own preferences file; readType treats any entry older
 * than 30 days as XNONE. An instance drives the in-app billing helper: the constructor starts
 * setup, and after setup succeeds it registers a receiver for purchase updates and queries the
 * inventory. Each inventory result runs mainListener. destroy releases the receiver and the
 * helper. After that, the callbacks that check mHelper return early.
 */
package cz.caltara.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.Toast;

import cz.caltara.print.util.IabBroadcastReceiver;
import cz.caltara.print.util.IabHelper;
import cz.caltara.print.util.IabResult;
import cz.caltara.print.util.Inventory;
import cz.caltara.print.util.Purchase;

import java.util.Date;
import java.util.Locale;

public class MyL
{
    public enum Type
    {
        XNONE(1), XGC(2), XGOK(3), XNETOK(4);

        int id;

        Type(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        /**
         * Linear search over the constants; an id that matches none returns null, and loadType
         * then passes that null on.
         */
        public static Type fromId(int id)
        {
            Type[] arr = Type.values();
            for (int i = 0; i < arr.length; i++)
            {
                Type v = arr[i];
                if (v.getId() == id)
                {
                    return v;
                }
            }

            return null;
        }
    }

    private static final String PREFS_NAME = "ConfFile3";

    /**
     * Run after every successful inventory query without a null check, so setListener must be
     * called before the first query completes.
     */
    Runnable mainListener;

    public MyL(Context ctx)
    {
        mHelper = new IabHelper(ctx, MyL.getKey());
        this.ctx = ctx;

        this.init();
    }

    IabHelper mHelper = null;
    IabBroadcastReceiver mBroadcastReceiver = null;
    private final Context ctx;

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (mHelper == null) return;

            if (result.isFailure())
            {
                error("Failed query: " + result);
                return;
            }

            inventory.getPurchase(YEARLY);

            mainListener.run();
        }
    };

    // Nastav platnost aby byla time aktualni
    private static void saveType(Type type, Context c)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        // The timestamp is rewritten on every save, so saving the same type again restarts its
        // 30-day period.
        editor.putLong("tm", new Date().getTime());
        editor.putInt("int", type.getId());

        editor.commit();
    }

    // Nacti ulozenou platnost a z ni vyhodnot hodnotu
    private static MyL.Type loadType(Context c)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);

        Date n = new Date();
        // A missing timestamp reads as 0, so the difference is larger than the limit and the
        // result is XNONE.
        Long tm = settings.getLong("tm", 0);
        MyL.Type typ = MyL.Type.fromId(settings.getInt("int", MyL.Type.XNONE.getId()));

        long diff = n.getTime() - tm;
        // 24*60*60*1000 is 86,400,000, which fits in an int. Multiplying by 30L makes the product
        // the long 2,592,000,000; as an int it would overflow, because it exceeds 2,147,483,647.
        long MILLIS = 24 * 60 * 60 * 1000 * 30L; // Platnost jeden mesic
        if (diff > MILLIS)
        {
            return MyL.Type.XNONE;
        }

        // Pokud vse ok, vrat co se nastavilo
        return typ;
    }

    static final String YEARLY = "yearly";

    static String keyPart1 = "8M/ItIBB2IUj4A6NjBCgSkNqahKkui/GA91wq03BzAHQEElFfAMAAO6CBA4";

    static String keyPart2 = "Qz8sAIMsIAITBCC+gHKqCMAHQnEwAC5iszlMV9Z1+rDM/cGmcZuAeFFjOVq";

    static String keyPart3 = "I3AjfPeCPjC2XgduRkF8YVBtMJI4Nah9/1WQQEuSihQvzB4D7e4Uy3+EG7I";

    static String keyPart4 = "zpYtfp+BE5wKTAajdxfbHpePlF93gZMF/DDlzfQNW7pL4AIGbRzrTAUgzjbd";

    static String keyPart5 = "xFZe9NWDliHR/mdO3NhvSptgzRCBE9sbB6F/5t+AZ/iIb5FwueT979JGRet04";

    static String keyPart6 = "i+sA404JaUjQ/L82lx7DIbX3WVcZ5RVMtenNC+iCwhjj/7B8f9TA4hsmlMhnGbO";

    static String keyPart7 = "jHoQsi/4N87c1n4OKCCsxxUN67OfKIryDDvipnhQexzCaV79dRi9GtbQB6vh3DjRh19xpjwUI8GrBu4GnBjD4ZaobHFLhNa8EmVwGbmjLn8zcxIseBWH4ep3EQITEsDo";

    static String keyPart8 = "PCNWUq2v+v/k+BuBpDII9e1NK7iKiwtUxzk+cI9tqqJ5QfyIRq71IoHe0VpnWFM3HeOEEMHUWsnGChZxcbTJ4zxfi9Xn0LX8kqQ+CAXObjrCzkRdfZeFs0AOx1uR5RGc/";

    static String keyPart9 = "Gebzx9+rh9BKxQsDaGAp7HARCGQvGAAqRrpuGzFfq4CdkjDB0O7fmSYxd6Ckky9oA7s5ql3ABrrFgKIDGR/giDOhIbjmhCjahQ8rxnbYC7tD/fl384IqrYrD7gHWBkkJl/";

    static String keyPart10 = "R80Is8AIQEhrAh6DhoNl/c/w+I9DbACQCAsB";

    static String valueDefault = "4T8h3i0s3 6a7 5d7e6m6o3 7v8e0r6s7i8o4n0 6o0n6l4y1.0 2P0l3e7a9s1e1 3b7u6y7 7f3u0l8l3 6v8e8r5s0i9o0n5 5t8o2 7s5u0p5p9o5r9t4 3f6u9t0u2r6e7 4a9p0p9 0d2e0v3e9l1o6p8m8e5n2t2.2 3T0h9a7n5k5 4y7o2u6.";

    static String valueCs = "2T1o3t7o5 4j0e1 8p3o1u1z1e6 6d4e0m9o4 5v9e5r0z7e0.6 9P0r5o5s7i2m3 1z1a4k2u9p6t4e2 9p9l3n9o9u1 2v6e9r5z2i6 2a6 8p7o5d1p9o7r3t5e7 6d1a9l7s1i1 5v6y7v4o0j2 5a3p8l4i3k6a8c1e1.2 4D8e8k6u0j4i4.5 9 ";

    // Every odd character of the concatenated parts forms the key
    public static String getKey()
    {
        // The ten parts are joined in numeric order, and that order is part of the result.
        String key = keyPart1 + keyPart2 + keyPart3 + keyPart4 + keyPart5 + keyPart6 + keyPart7 + keyPart8 + keyPart9 + keyPart10;

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < key.length(); i++)
        {
            // "Odd" means zero-based index 1, 3, 5 and so on, so a joined string of length n
            // yields n/2 characters, rounded down.
            if (i % 2 > 0) sb.append(key.charAt(i));
        }

        return sb.toString();
    }

    public static String getValue()
    {
        StringBuffer sb = new StringBuffer();

        String def = valueDefault;
        // The Czech text is picked only when the default locale's language is "cs", ignoring case;
        // every other language uses valueDefault.
        String nro = Locale.getDefault().getLanguage();

        if (!nro.equalsIgnoreCase("cs"))
        {
            def = valueDefault;
        }
        else
        {
            def = valueCs;
        }

        for (int i = 0; i < def.length(); i++)
        {
            // The same odd-index filter as getKey: for "a1b2", indices 1 and 3 give "12".
            if (i % 2 > 0) sb.append(def.charAt(i));
        }

        return sb.toString();
    }

    private void init()
    {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                // On a setup failure, the error is shown and no receiver is registered, so destroy
                // has nothing to unregister.
                if (!result.isSuccess())
                {
                    error(result.getMessage());
                    return;
                }

                if (mHelper == null) return;

                mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener()
                {
                    public void receivedBroadcast()
                    {
                        try
                        {
                            // A purchase-update broadcast starts a new inventory query. If a query
                            // is already running, the helper throws and an error dialog is shown
                            // instead.
                            if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                        catch (IabHelper.IabAsyncInProgressException e)
                        {
                            error("Cannot query");
                        }
                    }
                });
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                ctx.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try
                {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    error("Cannot query");
                }
            }
        });
    }

    public void setListener(Runnable r)
    {
        this.mainListener = r;
    }

    public static MyL.Type readType(Context c)
    {
        Type tp = loadType(c);
        return tp;
    }

    public static void setOk(Type tp, Context c)
    {
        saveType(tp, c);
    }

    public void destroy()
    {
        if (mBroadcastReceiver != null)
        {
            ctx.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mHelper != null)
        {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    public void buy(Activity a, int req)
    {

        try
        {
            // The request code must reach this instance's handleActivityResult from the activity's
            // onActivityResult, or the purchase listener never fires.
            mHelper.launchPurchaseFlow(a, YEARLY, "subs", null, req, new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if (mHelper == null) return;

                    if (result.isFailure())
                    {
                        error("Failure: " + result);
                        return;
                    }
                    else
                    {
                        // A success with response 0 shows a short thank-you toast; the licence
                        // type is not saved here.
                        if (result.getResponse() == 0)
                        {
                            Toast.makeText(ctx, "diky", Toast.LENGTH_LONG).show();
                        }

                    }

                }
            }, "");

        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            error("Already in progress");
        }

    }

    public boolean handleActivityResult(int rq, int rs, Intent i)
    {
        // Returns false once destroy has cleared mHelper, so the caller handles the result itself.
        if (mHelper != null)
            return mHelper.handleActivityResult(rq, rs, i);

        return false;
    }

    private void error(String s)
    {
        // The dialog is built on the constructor's context, so that context has to be able to show
        // dialogs.
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setMessage("Error IAB: " + s);
        dialog.setNeutralButton("OK", null);
        dialog.create().show();
    }

}
