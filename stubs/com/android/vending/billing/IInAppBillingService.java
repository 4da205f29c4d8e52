// Stand-in for the Play Store's in-app billing service interface: the calls IabHelper makes, Bundle-based.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer bundles carry "RESPONSE_CODE" (int, 0 = OK) and:
 * getSkuDetails: "DETAILS_LIST" (product JSON strings) for the "ITEM_ID_LIST" asked in skus;
 * getBuyIntent: "BUY_INTENT" (PendingIntent);
 * getPurchases: "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" and, when more
 * follow, "INAPP_CONTINUATION_TOKEN".
 */
public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** Base of a service living in this process; asInterface hands back the service itself. */
	abstract class Stub extends Binder implements IInAppBillingService {

		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
