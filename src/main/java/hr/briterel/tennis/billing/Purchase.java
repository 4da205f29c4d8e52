package hr.briterel.tennis.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it: the purchase JSON, its signature, and the
 * product id and token read from the JSON.
 */
public class Purchase {

	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.originalJson = json;
		this.signature = signature;
		this.sku = o.getString("productId");
		this.token = o.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
