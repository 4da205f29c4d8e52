package hr.briterel.tennis.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (read from the store's JSON).
 */
public class SkuDetails {

	final String sku;
	private final String price;
	private final String description;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.optString("price");
		description = o.optString("description");
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
