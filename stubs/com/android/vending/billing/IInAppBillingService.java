package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface (an AIDL interface on a
 * device). Answers are Bundles with RESPONSE_CODE; the binder is reached in this process only.
 */
public interface IInAppBillingService extends IInterface {
    String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    String STORE_PACKAGE = "com.android.vending";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** DETAILS_LIST: a JSON object (productId, price) for each SKU of ITEM_ID_LIST that is sold. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    /** BUY_INTENT: the PendingIntent of the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: the owned items, signed by the store. */
    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public Stub() {
            attachInterface(this, IInAppBillingService.class.getName());
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IInAppBillingService) binder.queryLocalInterface(IInAppBillingService.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
