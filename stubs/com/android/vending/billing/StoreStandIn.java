// Stand-in for the Play Store behind the billing service: lists the game's products, owns nothing, sells nothing.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Billing is supported for "inapp"; getSkuDetails answers the game's products;
 * getPurchases reports no purchases; getBuyIntent refuses with 3 (billing unavailable);
 * consumePurchase answers 8 (not owned). A test that needs owned purchases subclasses
 * it and overrides getPurchases (and consumePurchase).
 */
public class StoreStandIn extends IInAppBillingService.Stub {

	// productId, price, title, description
	private static final String[][] PRODUCTS = {
		{ "full_play", "$1.99", "Full game", "Full game without ads" },
		{ "100_coins", "$0.99", "100 coins", "100 coins for tournaments" },
		{ "200_coins", "$1.79", "200 coins", "200 coins for tournaments" },
		{ "500_coins", "$3.99", "500 coins", "500 coins for tournaments" },
	};

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		ArrayList<String> asked = skus == null ? null : skus.getStringArrayList("ITEM_ID_LIST");
		if (!"inapp".equals(type) || asked == null)
			return answer(5);
		ArrayList<String> details = new ArrayList<String>();
		for (String[] p : PRODUCTS)
			if (asked.contains(p[0]))
				details.add("{\"productId\":\"" + p[0] + "\",\"type\":\"inapp\",\"price\":\"" + p[1]
						+ "\",\"title\":\"" + p[2] + "\",\"description\":\"" + p[3] + "\"}");
		Bundle b = answer(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return answer(3);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = answer(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}

	protected static Bundle answer(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}
}
