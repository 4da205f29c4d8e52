package hr.briterel.tennis.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store reported: the owned purchases whose signature verified, and the
 * details of the products that were asked for.
 */
public class Inventory {

	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
