// Stand-in for Google Play's in-app billing service (no store runs here). It answers unpaid:
// getPurchases lists no owned item, and getBuyIntent gives a purchase that never completes by
// itself. Only a test's own call to Stub.setOwnedForTest makes an item owned.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;

public interface IInAppBillingService {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        private static final ArrayList<String> ownedSkus = new ArrayList<String>();

        /** For tests only: the items bought from now on; none clears them. */
        public static void setOwnedForTest(String... skus) {
            ownedSkus.clear();
            ownedSkus.addAll(Arrays.asList(skus));
        }

        /** No Play store binds here, so every binder gets the local unpaid service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) {
                    Bundle purchases = new Bundle();
                    purchases.putInt("RESPONSE_CODE", 0);
                    purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedSkus));
                    return purchases;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) {
                    Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                            .putExtra("sku", sku);
                    Bundle buy = new Bundle();
                    buy.putInt("RESPONSE_CODE", 0);
                    buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                            ActivityThread.currentApplication(), 0, purchase, PendingIntent.FLAG_IMMUTABLE));
                    return buy;
                }
            };
        }
    }
}
