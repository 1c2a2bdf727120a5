/*
 * Binds the billing service and runs three operations over it: setup, which checks subscription
 * support; an inventory query on a worker thread that pages through the owned subscriptions; and a
 * purchase flow that starts a buy intent and is finished by handleActivityResult. flagStartAsync
 * and flagEndAsync let only one operation run at a time. A started purchase keeps that flag set
 * until its activity result arrives, so no query can begin in between. The query and the purchase
 * call mService, so startSetup has to have connected first. disposeWhenFinished can defer
 * unbinding until the running operation ends.
 */
package cz.caltara.print.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (in-app billing API version 3): binds it, reads the owned
 * purchases, starts the buy flow and takes its result. Every purchase's signature is checked
 * against the app's public key; an unsigned or badly signed purchase is not owned.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * A non-empty token under this key means more purchases remain and queryPurchases asks again
     * with it.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The only item type this helper queries and checks for in setup.
     */
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Thrown by flagStartAsync when another operation already holds the async flag.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set only when bindService returned true, so dispose unbinds only a connection that was
     * actually bound.
     */
    boolean mBound = false;
    /**
     * Once set, a late service connection and a finished inventory query are both dropped without
     * calling their listeners.
     */
    boolean mDisposed = false;

    /**
     * Read and written only inside the synchronized flag methods and disposeWhenFinished, so the
     * worker thread and the main thread see one consistent value.
     */
    boolean mAsyncInProgress = false;
    /**
     * Set by disposeWhenFinished while an operation runs; the next flagEndAsync then calls
     * dispose.
     */
    boolean mDisposeAfterAsync = false;
    String mAsyncOperation = "";

    /**
     * Holds -1 until launchPurchaseFlow stores the caller's code; handleActivityResult answers
     * only results carrying that code.
     */
    int mRequestCode = -1;
    /**
     * Kept for handleActivityResult, which builds the Purchase but gets only the data and
     * signature back from the result intent.
     */
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the service binding from holding on to the activity that
        // created the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service; the listener learns whether it supports subscriptions, or that
     * there is no billing service at all.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mBound stays true here, so dispose still unbinds the connection.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // disposeWhenFinished may have run before the connection arrived; in that case the
                // service is ignored and the listener is not called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Asks about API version 3 and the subs type; any non-zero response is passed
                    // on as the result code with the second message.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_SUBS);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "Subscriptions not available");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup");
                }
                listener.onIabSetupFinished(result);
            }
        };

        // The explicit package limits binding to the store's billing service, and Android refuses
        // implicit service intents in bindService from 5.0 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If no service answers the action, or bindService returns false, setup fails at once with
        // response 3 instead of waiting for a connection.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Success is reported later from onServiceConnected, not here.
            mBound = true;
            return;
        }
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
    }

    /**
     * Reads the owned subscriptions off the main thread; the listener runs on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before the thread starts, so a refused query leaves no thread running and the
        // flag untouched.
        flagStartAsync("refresh inventory");
        // Posting through a main-looper handler makes the listener run on the main thread even
        // though the query runs on a worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // On failure the listener still receives this inventory, holding any purchases added
            // before the failing page.
            Inventory inv = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
            try {
                queryPurchases(inv);
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult finalResult = result;
            // The flag is cleared on the worker thread before the post; if disposal was pending it
            // happens here, and mDisposed then stops the listener call.
            flagEndAsync();
            if (!mDisposed) handler.post(() -> listener.onQueryInventoryFinished(finalResult, inv));
        }).start();
    }

    private void queryPurchases(Inventory inv) throws IabException {
        // A null token asks the service for the first page.
        String continueToken = null;
        do {
            Bundle owned;
            try {
                owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, continueToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory", e);
            }
            // Bundle.getInt returns 0 for a missing key, so a reply without RESPONSE_CODE counts
            // as OK.
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory");
            }
            ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A null data list is taken as a page with no purchases.
            for (int i = 0; purchases != null && i < purchases.size(); i++) {
                // A purchase whose signature does not verify is skipped silently and the rest of
                // the page is still read.
                if (!verify(purchases.get(i), signatures.get(i))) continue;
                try {
                    // One purchase with unreadable JSON aborts the whole query with
                    // IABHELPER_BAD_RESPONSE.
                    inv.addPurchase(new Purchase(ITEM_TYPE_SUBS, purchases.get(i), signatures.get(i)));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bad purchase data", e);
                }
            }
            // For example, a reply with token "abc" triggers another call with "abc", while a null
            // or empty token ends the loop.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    /**
     * Asks the billing service for a buy intent and starts it; its result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            String pkg = mContext.getPackageName();
            // With no old skus the API 3 call is used; with a list such as ["monthly"] the API 5
            // call asks to replace those subscriptions with the new sku.
            Bundle buyIntentBundle = oldSkus == null || oldSkus.isEmpty()
                    ? mService.getBuyIntent(3, pkg, sku, itemType, extraData)
                    : mService.getBuyIntentToReplaceSkus(5, pkg, oldSkus, sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // The request code, listener and type are stored before the intent starts, and the
            // method returns with the async flag still set; handleActivityResult clears it.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // The service's own response code goes to the listener, with no Purchase.
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path clears the flag before calling the listener, so the listener can
        // start another operation.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the purchase flow's result; returns false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code leaves all state alone, so the caller can handle it
        // elsewhere.
        if (requestCode != mRequestCode) return false;
        // Releases the flag that launchPurchaseFlow left set, and may dispose if that was
        // requested meanwhile.
        flagEndAsync();
        // The listener is taken and cleared, so a second result with the same code is still
        // claimed but reaches no listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A null intent counts as IABHELPER_BAD_RESPONSE, while an intent without RESPONSE_CODE
        // counts as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // For example, RESULT_CANCELED with response 0 gives IABHELPER_USER_CANCELLED (-1005),
            // while RESULT_CANCELED with null data keeps -1002.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : response, "Purchase not completed");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // verify also rejects null data and a null or empty signature, so a missing extra ends
            // up here.
            if (!verify(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
                }
            }
        }
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Unbinds the billing service now, or when the running async operation ends.
     */
    public synchronized void disposeWhenFinished() {
        // Being synchronized with flagEndAsync means an operation cannot finish between this check
        // and setting mDisposeAfterAsync.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Reached only from synchronized methods, so it never overlaps a flag change.
     */
    private void dispose() {
        if (mBound) mContext.unbindService(mServiceConn);
        mBound = false;
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The message names both operations, for example "Can't start refresh inventory while
     * launchPurchaseFlow is in progress".
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) dispose();
    }

    /** SHA1withRSA check of the purchase data against the app's base64 X.509 public key. */
    boolean verify(String data, String signature) {
        // Missing data or signature fails before any key or crypto work.
        if (data == null || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded again on each call; malformed base64 in the key or the signature
            // throws IllegalArgumentException, which the catch turns into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
