/*
 * Setup binds to the store's billing service and keeps the binder only once isBillingSupported
 * answers OK. Every later call reads that volatile field once into a local. Inventory queries page
 * through the owned purchases by continuation token, keep only those whose signature verifies, and
 * can also fetch product details. Buying takes two steps: launchPurchaseFlow opens the store's
 * screen and remembers the request code and listener, then the activity must pass its result to
 * handleActivityResult. Every outcome is wrapped in an IabResult and goes through deliver, which
 * drops it once dispose has run.
 */
package hr.briterel.tennis.billing;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3, item type "inapp"):
 * setup, inventory queries, the purchase flow and consumption. Queries and consumption
 * run on their own thread; every listener is called on the main thread.
 * A purchase counts only when its signature verifies with the app's public key.
 */
public class IabHelper {

	// response codes of the billing service
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int SERVICE_UNAVAILABLE = 2;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_UNAVAILABLE = 4;
	static final int DEVELOPER_ERROR = 5;
	static final int ERROR = 6;
	static final int ITEM_ALREADY_OWNED = 7;
	static final int ITEM_NOT_OWNED = 8;
	// codes for failures on this side
	static final int REMOTE_EXCEPTION = -1001;
	static final int BAD_RESPONSE = -1002;
	static final int VERIFICATION_FAILED = -1003;
	static final int SEND_INTENT_FAILED = -1004;
	static final int UNKNOWN_ERROR = -1008;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String INAPP = "inapp";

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

	private final Context context;
	private final String publicKey;
	/**
	 * Used by deliver to bring results from worker threads back to the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection connection;
	/**
	 * Written on the main thread and read by the query and consume threads; null means not set up,
	 * disconnected or disposed.
	 */
	private volatile IInAppBillingService service;
	/**
	 * Checked in onServiceConnected and again when each delivered result runs.
	 */
	private volatile boolean disposed;
	/**
	 * The request code and purchaseListener form a pair. They are set only when a buy screen is
	 * started, and cleared once its result is handled, when starting fails, or on dispose.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// bindService and unbindService both use this same application context.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (disposed)
					return;
				// checkBilling stores the binder only on OK, so after a failed setup every other
				// call reports that billing is not set up.
				final IabResult result = checkBilling(IInAppBillingService.Stub.asInterface(binder));
				deliver(() -> listener.onIabSetupFinished(result));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// From here on, calls return UNKNOWN_ERROR until service is set again.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The intent names the store's package, so binding targets that package's service.
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			// A SecurityException is handled like a bind that returned false.
			bound = false;
		}
		// connection is kept only for a real binding, so dispose never unbinds one that was never
		// made.
		if (bound) {
			connection = conn;
		} else {
			// On a failed bind the result is delivered here; on a successful bind it comes later
			// from onServiceConnected.
			deliver(() -> listener.onIabSetupFinished(
					new IabResult(BILLING_UNAVAILABLE, "Billing service not available")));
		}
	}

	private IabResult checkBilling(IInAppBillingService s) {
		if (s == null)
			return new IabResult(BILLING_UNAVAILABLE, "Billing service not available");
		try {
			// Any code other than OK is passed back unchanged. For example, 3 yields "In-app
			// billing not supported (billing unavailable)".
			int code = s.isBillingSupported(API_VERSION, context.getPackageName(), INAPP);
			if (code != OK)
				return new IabResult(code, "In-app billing not supported");
			service = s;
			return new IabResult(OK, "Setup successful");
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "Billing service failed during setup");
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			final Inventory inv = new Inventory();
			final IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
			// The inventory is handed over only on success; on any failure the listener gets null.
			deliver(() -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null));
		}, "iab-query").start();
	}

	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
		// Reading the field once means a dispose during the query cannot turn it null between two
		// service calls.
		IInAppBillingService s = service;
		if (s == null)
			return new IabResult(UNKNOWN_ERROR, "Billing is not set up");
		String pkg = context.getPackageName();
		try {
			String token = null;
			// The first page is asked for with a null token, and each later page with the token
			// from the page before. The loop stops when the token is null or empty, so a reply
			// with no token takes a single call.
			do {
				Bundle owned = s.getPurchases(API_VERSION, pkg, INAPP, token);
				int code = responseCode(owned);
				if (code != OK)
					return new IabResult(code, "Could not query purchases");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists must pair up one to one; otherwise the whole query
				// fails.
				if (data == null || sigs == null || data.size() != sigs.size())
					return new IabResult(BAD_RESPONSE, "Bad purchase list from billing service");
				for (int i = 0; i < data.size(); i++) {
					// A purchase that fails verification is skipped, and the rest of the page
					// still loads.
					if (verify(data.get(i), sigs.get(i))) {
						Purchase p = new Purchase(data.get(i), sigs.get(i));
						// Purchases are keyed by product id, so a later purchase of the same id
						// replaces the earlier one.
						inv.purchases.put(p.getSku(), p);
					} else {
						Log.w(TAG, "Purchase left out, signature does not verify: " + data.get(i));
					}
				}
				token = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null && !token.isEmpty());

			if (querySkuDetails) {
				// Details are asked for the owned ids plus moreSkus without repeats: owned {a} and
				// moreSkus [a, b] give [a, b].
				ArrayList<String> skus = new ArrayList<String>(inv.purchases.keySet());
				if (moreSkus != null)
					for (String sku : moreSkus)
						if (!skus.contains(sku))
							skus.add(sku);
				// With nothing to ask for, no request is made, details stay empty and the result
				// is still OK.
				if (!skus.isEmpty()) {
					Bundle ask = new Bundle();
					ask.putStringArrayList("ITEM_ID_LIST", skus);
					Bundle answer = s.getSkuDetails(API_VERSION, pkg, INAPP, ask);
					int code = responseCode(answer);
					if (code != OK)
						return new IabResult(code, "Could not query product details");
					ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
					if (list == null)
						return new IabResult(BAD_RESPONSE, "No product details from billing service");
					for (String json : list) {
						SkuDetails d = new SkuDetails(json);
						inv.details.put(d.sku, d);
					}
				}
			}
			return new IabResult(OK, "Inventory refreshed");
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "Billing service failed");
		} catch (JSONException e) {
			return new IabResult(BAD_RESPONSE, "Bad JSON from billing service");
		}
	}

	@SuppressWarnings("deprecation")
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String developerPayload) {
		IInAppBillingService s = service;
		IabResult failure;
		if (s == null) {
			failure = new IabResult(UNKNOWN_ERROR, "Billing is not set up");
		} else try {
			Bundle answer = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, INAPP, developerPayload);
			int code = responseCode(answer);
			// BUY_INTENT is read only after an OK code.
			PendingIntent buy = code == OK ? (PendingIntent) answer.getParcelable("BUY_INTENT") : null;
			if (code != OK) {
				failure = new IabResult(code, "Unable to buy " + sku);
			} else if (buy == null) {
				failure = new IabResult(BAD_RESPONSE, "No buy intent for " + sku);
			} else {
				// Remembered before the screen starts, since its result arrives later through
				// handleActivityResult; a new flow replaces any pending listener.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				act.startIntentSenderForResult(buy.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException e) {
			failure = new IabResult(REMOTE_EXCEPTION, "Billing service failed");
		} catch (IntentSender.SendIntentException e) {
			// No result will come for this launch, so the pending pair is dropped and
			// handleActivityResult will not match it.
			purchaseListener = null;
			failure = new IabResult(SEND_INTENT_FAILED, "Could not start the purchase");
		}
		final IabResult result = failure;
		// Every failure path ends here, and the listener gets a null purchase.
		deliver(() -> listener.onIabPurchaseFinished(result, null));
	}

	/** Returns false for request codes this helper did not start. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is copied and then cleared, so each launch is reported once and a repeated
		// result with the same code returns false.
		final OnIabPurchaseFinishedListener listener = purchaseListener;
		if (listener == null || requestCode != purchaseRequestCode)
			return false;
		purchaseListener = null;

		Bundle extras = data == null ? null : data.getExtras();
		// With no extras the code counts as OK, and resultCode alone decides.
		int code = extras == null ? OK : responseCode(extras);
		Purchase purchase = null;
		IabResult result;
		if (resultCode != Activity.RESULT_OK || code != OK) {
			// A store code from the extras is kept. Otherwise RESULT_CANCELED becomes
			// USER_CANCELED (1), and any other result code becomes ERROR (6).
			if (code == OK)
				code = resultCode == Activity.RESULT_CANCELED ? USER_CANCELED : ERROR;
			result = new IabResult(code, "Purchase not completed");
		} else {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (json == null || signature == null) {
				result = new IabResult(BAD_RESPONSE, "Purchase result without data");
			} else if (!verify(json, signature)) {
				result = new IabResult(VERIFICATION_FAILED, "Purchase not verified");
			} else try {
				purchase = new Purchase(json, signature);
				result = new IabResult(OK, "Purchase successful");
			} catch (JSONException e) {
				result = new IabResult(BAD_RESPONSE, "Bad purchase data");
			}
		}
		final IabResult r = result;
		final Purchase p = purchase;
		deliver(() -> listener.onIabPurchaseFinished(r, p));
		// True means the request code belonged to this helper, even when the purchase failed.
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(() -> {
			final IabResult result = consume(purchase);
			deliver(() -> listener.onConsumeFinished(purchase, result));
		}, "iab-consume").start();
	}

	private IabResult consume(Purchase purchase) {
		IInAppBillingService s = service;
		if (s == null)
			return new IabResult(UNKNOWN_ERROR, "Billing is not set up");
		if (purchase == null)
			return new IabResult(ITEM_NOT_OWNED, "Nothing to consume");
		try {
			int code = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			// The store's code is passed back unchanged, with the product id added to the message.
			return new IabResult(code, (code == OK ? "Consumed " : "Could not consume ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "Billing service failed");
		}
	}

	public void dispose() {
		// disposed is set first, so results already posted to the main thread are dropped when
		// they run.
		disposed = true;
		purchaseListener = null;
		service = null;
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
	}

	/** Runs r on the main thread: at once when already there, else posted. Not after dispose(). */
	private void deliver(final Runnable r) {
		Runnable guarded = () -> {
			if (!disposed)
				r.run();
		};
		// On the main thread the listener runs before the calling method returns, for example on a
		// failed bind in startSetup.
		if (Looper.myLooper() == Looper.getMainLooper())
			guarded.run();
		else
			mainHandler.post(guarded);
	}

	/** A missing response code means OK. */
	@SuppressWarnings("deprecation")
	private static int responseCode(Bundle b) {
		if (b == null)
			return BAD_RESPONSE;
		Object code = b.get("RESPONSE_CODE");
		if (code == null)
			return OK;
		// Any Number type is accepted; any other type counts as BAD_RESPONSE.
		return code instanceof Number ? ((Number) code).intValue() : BAD_RESPONSE;
	}

	/** True only when signature is the SHA1withRSA signature of json under the app's public key. */
	private boolean verify(String json, String signature) {
		try {
			// The key is decoded and built again on every check.
			byte[] key = Base64.decode(publicKey, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// a bad key, bad Base64 or a malformed signature: not verified
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}
}
