/*
 * Calls must run in order: startSetup binds to the store, and once the binder answers it sets
 * mSetupDone; until then queryInventoryAsync, launchPurchaseFlow and consumeAsync only report a
 * not-set-up result to their listener. Each of those three claims the single mAsyncOperation slot
 * through flagStartAsync. Query and consume do their work on a new background thread, and
 * finishAsync posts both the slot release and the listener call to the main looper. A purchase
 * holds the slot until handleActivityResult sees the matching request code, and dispose refuses to
 * unbind while the slot is held.
 */
package com.tencent.imprison.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service: setup, inventory, purchase and consume.
 * Purchase data from the store counts only when its signature verifies against the app's
 * base64 public key. One asynchronous operation runs at a time; results reach the listeners on
 * the main thread. An operation before setup succeeded reports a failure to its listener.
 */
public class IabHelper {
    /**
     * Store response codes that this class compares against or reports; 0 is the only value
     * IabResult treats as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * The helper's own code, negative and so outside the store codes listed here, reported when
     * purchase data fails its signature check.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * The billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * The key under which the store puts its code in a Bundle or an Intent; every read here treats
     * a missing key as OK.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so finishAsync delivers query and consume results on the main
     * thread whatever thread finished the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebug;
    /**
     * True only between a successful isBillingSupported answer and a disconnect or dispose; each
     * public operation checks it first.
     */
    private boolean mSetupDone;
    /**
     * The name of the running operation, or null when none runs; flagStartAsync sets it on the
     * caller's thread and flagEndAsync clears it, which for query and consume happens on the main
     * thread.
     */
    private String mAsyncOperation;
    /**
     * Null until the connection arrives, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    /**
     * Kept so dispose can unbind; null when binding failed or after dispose.
     */
    private ServiceConnection mServiceConn;
    /**
     * The request code and listener of the purchase screen in flight; handleActivityResult matches
     * on both and then clears the listener, so a repeated result for the same code returns false.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Thrown by flagStartAsync and by dispose while another operation still holds the slot; the
     * caller must wait for that operation's listener before retrying.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Keeps the application context rather than the given one, so the binding is not tied to any
     * one activity; the key stays base64 and is decoded on every verification.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * Gates only logDebug output; warnings and errors are logged regardless.
     */
    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    /** Binds to the store's billing service and checks that it sells in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // When the bind succeeds the listener is called later from onServiceConnected on the main
        // thread; when binding fails it is called at once below instead.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, and that case is reported as billing
                // unavailable rather than thrown.
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // For example, an answer of 3 gives a failed result with the message Billing
                    // unavailable. and leaves mSetupDone false.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing unavailable.");
                } catch (Exception e) {
                    // A RemoteException or any other failure becomes error 6.
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error checking billing support: " + e);
                }
                // Set before the listener runs, so the listener can start a query straight away.
                mSetupDone = result.isSuccess();
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect drops setup, so later calls report not set up until setup succeeds
                // again.
                mService = null;
                mSetupDone = false;
            }
        };
        // The explicit package means only the store's own service can answer this action.
        Intent serviceIntent = new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE);
        // A false return means no service matched; the connection is dropped so dispose will not
        // try to unbind it, and the failure is reported synchronously on the calling thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Fetches the owned in-app items and their details, but no subscriptions.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, null, listener);
    }

    /** The owned items and, when asked, the details of those and of the given SKUs. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Reports through the listener instead of throwing, and does not take the async slot.
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(notSetUp(), null);
            return;
        }
        // Throws IabAsyncInProgressException before any thread starts if another operation is
        // running.
        flagStartAsync("refresh inventory");
        // The service calls block, so they run off the calling thread.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                // In-app items are queried first; subscriptions are queried only when a
                // subscription SKU list is given, even an empty one, and a failure in either step
                // discards the whole inventory.
                queryType(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
                if (moreSubsSkus != null) {
                    queryType(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
                }
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            } catch (Exception e) {
                // On any failure the listener gets a null inventory, never a partial one.
                inventory = null;
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e.getMessage());
            }
            // Final copies, so the lambda can capture them.
            final Inventory found = inventory;
            final IabResult done = result;
            // finishAsync frees the slot on the main thread just before the listener runs, so the
            // listener can start the next operation.
            finishAsync(() -> listener.onQueryInventoryFinished(done, found));
        }).start();
    }

    /**
     * Adds one item type's verified purchases to the shared inventory and, when asked, the details
     * of the owned SKUs plus moreSkus; any non-OK store answer throws.
     */
    private void queryType(Inventory inventory, String type, boolean querySkuDetails, List<String> moreSkus)
            throws Exception {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), type);
        checkResponse(owned);
        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel, so the signature at index i belongs to the data at index i;
        // a purchase that fails verification is logged and skipped, not treated as an error.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                inventory.addPurchase(new Purchase(data.get(i)));
            } else {
                Log.w(TAG, "Purchase data failed verification, not added: " + data.get(i));
            }
        }
        if (!querySkuDetails) {
            return;
        }
        // Duplicate SKUs are not removed; details are keyed by SKU in the inventory, so a repeated
        // SKU just overwrites its entry.
        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus());
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        // With no SKUs, no details call is made at all.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        // For example, an owned key1 plus moreSkus [key2] sends ITEM_ID_LIST [key1, key2] and adds
        // one SkuDetails for each JSON string returned.
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), type, query);
        checkResponse(details);
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /**
     * Turns a store answer that is not OK into an exception for the caller's catch; for example, a
     * bundle holding RESPONSE_CODE 6 throws with the message store response 6.
     */
    private static void checkResponse(Bundle answer) throws Exception {
        int response = answer.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new Exception("store response " + response);
        }
    }

    /** Opens the store's purchase screen; the result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Like the query, this reports through the listener without taking the slot.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        // The slot stays taken after this method returns; only handleActivityResult or a failure
        // below frees it.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            // A refused buy request frees the slot and passes the store's code to the listener
            // unchanged.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Saved before the screen opens, so handleActivityResult can match the answer.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The store screen is started through the given activity, so its result arrives in
            // that activity's onActivityResult, which has to hand it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to launch purchase: " + e), null);
        }
    }

    /** Takes the purchase screen's result; false when it is not the result of the running purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For any other request code, or when no purchase is waiting, it returns false without
        // touching state, so the caller can handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        // No intent counts as error 6; an intent without a code counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // A cancel is reported as 1 whatever code came back; for example, RESULT_OK with code 6
        // reports 6, while RESULT_CANCELED with code 0 reports 1.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Missing or mismatched signatures give -1003 and no Purchase, so the listener never
        // receives unverified data.
        if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
            return true;
        }
        // Verified data that is not valid purchase JSON still fails the purchase.
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data: " + e), null);
        }
        return true;
    }

    /**
     * Consumes by the purchase's token on a background thread; the listener gets the same purchase
     * back together with the store's result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onConsumeFinished(purchase, notSetUp());
            return;
        }
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result;
            try {
                // The store's code is passed through unchanged, so any non-zero answer fails the
                // result.
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Consumed " : "Error consuming ") + purchase.getSku());
            } catch (Exception e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
            }
            final IabResult done = result;
            finishAsync(() -> listener.onConsumeFinished(purchase, done));
        }).start();
    }

    /** Unbinds from the store; not while an asynchronous operation runs. */
    public void dispose() throws IabAsyncInProgressException {
        // Checks only the slot; an open purchase screen keeps the slot held, so dispose throws
        // until that result is handled.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " is in progress.");
        }
        mSetupDone = false;
        // Unbinds only after a successful bind, so a second dispose, or a dispose after failed
        // setup, does nothing more.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
    }

    /**
     * Checks a SHA1withRSA signature over the UTF-8 bytes of the data, using the X.509-encoded
     * public key; any decoding or crypto failure counts as not verified.
     */
    boolean verifyPurchase(String signedData, String signature) {
        // Missing data or a missing signature fails at once.
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call; a key that is not valid base64 X.509
            // makes every verification return false.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Code 3, so callers see the same failure they get on a device without billing.
     */
    private IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
    }

    /**
     * A second call while the slot is taken throws and leaves the running operation's name in
     * place; for example, a query during a purchase throws naming launchPurchaseFlow.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation
                    + " is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the slot unconditionally, so calling it with nothing running only logs.
     */
    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    /**
     * Posting both steps as one message keeps them in order: the slot is free before the callback
     * runs.
     */
    private void finishAsync(final Runnable callback) {
        mHandler.post(() -> {
            flagEndAsync();
            callback.run();
        });
    }

    private void logDebug(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }
}
