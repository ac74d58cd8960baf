/*
 * Exercises billing end to end under Robolectric: a fake store binder is registered for the
 * billing bind intent, and then either the game screen or a directly built IabHelper is driven
 * through setup, inventory, purchase and consume. Background work is awaited with waitFor, which
 * idles the main looper so that posted listener calls run. Game-screen checks watch
 * FullscreenActivity's log tag and the last URL loaded into its web view. Helper checks read the
 * results that listeners store in small arrays.
 */
package com.tencent.imprison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidPlayStore;
import com.tencent.imprison.util.IabHelper;
import com.tencent.imprison.util.IabResult;
import com.tencent.imprison.util.Inventory;
import com.tencent.imprison.util.Purchase;
import com.tencent.imprison.utils.X5WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The broadcast action; the checks expect a receiver for it only after billing setup succeeds.
     */
    private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    /**
     * A payment request as the page sends it; the expected callback URLs echo both fields and add
     * a result flag.
     */
    private static final String PAY_KEY1 = "{\"goodid\":\"com.itsbion.imprison.key1\",\"orderid\":\"A1\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs TestDevice.mountStorage before every check.
     */
    @Before
    public void mountStorage() {
        TestDevice.mountStorage(app);
    }

    /** A store where the test has paid: it sells every SKU and signs each purchase with its own key. */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * A fresh 1024-bit RSA pair for each store, so only that store's public key verifies what
         * sign produces.
         */
        final KeyPair keys;
        /**
         * Purchase JSON keyed by purchase token: bought adds to it, getPurchases reports it and
         * consumePurchase removes from it.
         */
        final Map<String, String> owned = new HashMap<>();

        PaidStore() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }

        /**
         * Standard base64 of the X.509 encoding, which the helper's Base64.DEFAULT decode accepts.
         */
        String publicKey() {
            return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        }

        /**
         * Signs exactly the way verifyPurchase checks: SHA1withRSA over the UTF-8 bytes, then
         * base64.
         */
        String sign(String data) {
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(keys.getPrivate());
                signature.update(data.getBytes("UTF-8"));
                return Base64.getEncoder().encodeToString(signature.sign());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The purchase screen's result for an item bought with this payload. */
        Intent bought(String sku, String payload) {
            // For example, sku key1 with payload A1 gives the token t-key1 and JSON whose
            // productId is key1 and whose developerPayload is A1.
            String data = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"t-" + sku + "\"}";
            // Recording the purchase here makes later inventory queries list it and lets consume
            // remove it.
            owned.put("t-" + sku, data);
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", sign(data));
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always answers 0, so setup succeeds.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // Answers every requested SKU with the same price, whatever the type.
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"$0.99\"}");
            }
            Bundle answer = new Bundle();
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            // Any PendingIntent will do; Robolectric records the launch instead of showing a
            // screen, and each check feeds the result in by hand.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type) {
            // Each owned item is signed again here; both lists come from the same unchanged map's
            // values, so their orders match.
            ArrayList<String> signatures = new ArrayList<>();
            for (String data : owned.values()) {
                signatures.add(sign(data));
            }
            Bundle answer = new Bundle();
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Gives 0 when the token was owned and a non-zero code otherwise, so a second consume
            // of the same token fails.
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    }

    /**
     * Makes bindService for the store's billing intent connect to this binder, so the helper's
     * setup reaches the fake store.
     */
    private void register(IBinder store) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE),
                new ComponentName(IInAppBillingService.STORE_PACKAGE, "Billing"), store);
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds in all, idling the main looper each round
     * so posted listener calls run; it fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Matches by prefix, so messages with trailing detail still count.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(FullscreenActivity.TAG).stream().anyMatch(item -> item.msg.startsWith(message));
    }

    /**
     * Counts matching log lines, so a check can wait for a second query.
     */
    private static long count(String message) {
        return ShadowLog.getLogsForTag(FullscreenActivity.TAG).stream().filter(item -> item.msg.startsWith(message)).count();
    }

    /**
     * Waits until the game view's last loaded URL equals the given javascript: call exactly.
     */
    private static void waitForUrl(Activity activity, String url) throws InterruptedException {
        X5WebView web = activity.findViewById(R.id.fullscreen_content);
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void gameScreenSetsUpBillingAndQueriesInventory() throws Exception {
        register(new UnpaidPlayStore());
        TestDevice.game(app);
        waitFor(() -> logged("Query inventory was successful."));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(UPDATED)));
    }

    @Test
    public void requestPriceAnswersPricesOfInventory() throws Exception {
        register(new UnpaidPlayStore());
        FullscreenActivity activity = TestDevice.game(app);
        waitFor(() -> logged("Query inventory was successful."));
        // The page's price callback is expected with an empty JSON object for this store.
        TestDevice.bridge(activity).requestPrice();
        waitForUrl(activity, "javascript:productsInfoCallback('{}')");
    }

    @Test
    public void refusedPaymentAnswersFalseAndNextPaymentCanStart() throws Exception {
        register(new UnpaidPlayStore());
        FullscreenActivity activity = TestDevice.game(app);
        waitFor(() -> logged("Query inventory was successful."));
        // The first payment must reach its false callback and free the async slot; a second
        // payment that reaches its own callback shows the slot was freed.
        TestDevice.bridge(activity).transferPayment(PAY_KEY1);
        waitForUrl(activity, "javascript:payCallBack('{\"goodid\":\"com.itsbion.imprison.key1\",\"orderid\":\"A1\",\"result\":false}')");
        TestDevice.bridge(activity).transferPayment("{\"goodid\":\"com.itsbion.imprison.key5\",\"orderid\":\"A2\"}");
        waitForUrl(activity, "javascript:payCallBack('{\"goodid\":\"com.itsbion.imprison.key5\",\"orderid\":\"A2\",\"result\":false}')");
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesInventoryAgain() throws Exception {
        register(new UnpaidPlayStore());
        TestDevice.game(app);
        // Waiting for exactly one query first means the later count of two comes from the
        // broadcast.
        waitFor(() -> count("Query inventory was successful.") == 1);
        app.sendBroadcast(new Intent(UPDATED));
        waitFor(() -> count("Query inventory was successful.") == 2);
    }

    @Test
    public void withoutBillingServiceSetupFailsAndGameRuns() throws Exception {
        // With no store registered, binding fails; the screen must stay open and a payment must
        // still get a false callback rather than none.
        FullscreenActivity activity = TestDevice.game(app);
        waitFor(() -> logged("Problem setting up in-app billing"));
        assertFalse(activity.isFinishing());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(UPDATED)));
        TestDevice.bridge(activity).transferPayment(PAY_KEY1);
        waitForUrl(activity, "javascript:payCallBack('{\"goodid\":\"com.itsbion.imprison.key1\",\"orderid\":\"A1\",\"result\":false}')");
    }

    @Test
    public void placeholderKeyRefusesPaidPurchase() throws Exception {
        // The store signs with its own fresh key, which the game screen's helper is not given, so
        // the purchase is expected to fail verification and answer false.
        PaidStore store = new PaidStore();
        register(store);
        FullscreenActivity activity = TestDevice.game(app);
        waitFor(() -> logged("Query inventory was successful."));
        TestDevice.bridge(activity).transferPayment(PAY_KEY1);
        // The purchase screen was launched with request code 1001, which the result below reuses.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onActivityResult(1001, Activity.RESULT_OK, store.bought("com.itsbion.imprison.key1", "A1"));
        waitForUrl(activity, "javascript:payCallBack('{\"goodid\":\"com.itsbion.imprison.key1\",\"orderid\":\"A1\",\"result\":false}')");
    }

    @Test
    public void verifiedPurchaseSucceedsIsConsumedAndOneOperationRunsAtATime() throws Exception {
        PaidStore store = new PaidStore();
        register(store);
        // Built with this store's own public key, so its signatures verify.
        IabHelper helper = new IabHelper(app, store.publicKey());
        IabResult[] results = new IabResult[3];
        Purchase[] bought = new Purchase[1];
        helper.startSetup(result -> results[0] = result);
        waitFor(() -> results[0] != null);
        assertTrue(results[0].isSuccess());

        // A plain activity to launch from; its result is never delivered, so the check calls
        // handleActivityResult itself.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.launchPurchaseFlow(activity, "key1", 7, (result, purchase) -> {
            results[1] = result;
            bought[0] = purchase;
        }, "payload-1");
        // The wrong request code is ignored, and the purchase stays pending.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, store.bought("key1", "payload-1")));
        try {
            // The purchase still holds the slot, so even a query throws before its null listener
            // is ever used.
            helper.queryInventoryAsync(null);
            fail("a second operation started while the purchase ran");
        } catch (IabHelper.IabAsyncInProgressException expected) {
            // one asynchronous operation at a time
        }
        // The matching code 7 delivers the verified data to the listener with its SKU and payload.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, store.bought("key1", "payload-1")));
        assertTrue(results[1].isSuccess());
        assertEquals("key1", bought[0].getSku());
        assertEquals("payload-1", bought[0].getDeveloperPayload());

        // Both bought calls wrote the same t-key1 token, so consuming it empties the store.
        helper.consumeAsync(bought[0], (purchase, result) -> results[2] = result);
        waitFor(() -> results[2] != null);
        assertTrue(results[2].isSuccess());
        assertTrue(store.owned.isEmpty());
    }

    @Test
    public void purchaseDataSignedForAnotherKeyIsRefused() throws Exception {
        PaidStore store = new PaidStore();
        register(store);
        // The helper is given a different fresh key pair from the one this store signs with.
        IabHelper helper = new IabHelper(app, new PaidStore().publicKey());
        IabResult[] results = new IabResult[2];
        Inventory[] inventory = new Inventory[1];
        helper.startSetup(result -> results[0] = result);
        waitFor(() -> results[0] != null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.launchPurchaseFlow(activity, "key1", 7, (result, purchase) -> results[1] = result, "payload-1");
        // The failure carries code -1003, which shows in the result's text.
        helper.handleActivityResult(7, Activity.RESULT_OK, store.bought("key1", "payload-1"));
        assertTrue(results[1].isFailure());
        assertTrue(results[1].toString().contains("response " + IabHelper.IABHELPER_VERIFICATION_FAILED));

        // The failed purchase freed the slot, so this query runs; the store's owned purchase fails
        // verification and is skipped, leaving an empty but non-null inventory.
        helper.queryInventoryAsync((result, found) -> inventory[0] = found);
        waitFor(() -> inventory[0] != null);
        assertTrue(inventory[0].getAllPurchases().isEmpty());
    }
}
