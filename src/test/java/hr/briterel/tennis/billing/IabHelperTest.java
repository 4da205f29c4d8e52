/*
 * Runs IabHelper against a billing store that the test binds through Host, or against none, and
 * checks what reaches the listeners. setUp starts setup and waits for its result; query clears
 * that result, runs queryInventoryAsync and waits again. The one-element arrays let the listener
 * lambdas store the result and inventory for the test to read.
 */
package hr.briterel.tennis.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.StoreStandIn;

import hr.briterel.tennis.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the paid status rests on: what counts as a purchase, and failures reaching the listeners. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

	private final IabResult[] result = new IabResult[1];
	private final Inventory[] inventory = new Inventory[1];

	private IabHelper setUp(String publicKey) {
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), publicKey);
		helper.startSetup(r -> result[0] = r);
		// The wait's outcome is not asserted here; each test checks result[0] itself.
		Host.idleUntil(() -> result[0] != null, 5000);
		return helper;
	}

	private void query(IabHelper helper) {
		// Cleared so that the wait below sees the query's answer rather than setup's.
		result[0] = null;
		helper.queryInventoryAsync((r, inv) -> {
			result[0] = r;
			inventory[0] = inv;
		});
		assertTrue(Host.idleUntil(() -> result[0] != null, 5000));
	}

	private static String purchase(String sku) {
		// purchaseState 0 and a per-SKU token make each purchase distinct JSON, and that JSON is
		// exactly what gets signed.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":0}";
	}

	@Test
	public void aPurchaseCountsOnlyWhenItsSignatureVerifiesWithTheAppsKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(purchase("full_play").getBytes(StandardCharsets.UTF_8));
		// Signs the exact bytes of full_play's purchase JSON with a fresh key.
		final String goodSignature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		// a store that has sold full_play (signed) and 100_coins (with a signature of other data)
		Host.bindStore(new StoreStandIn() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				Bundle b = answer(0);
				b.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
						new ArrayList<>(Arrays.asList(purchase("full_play"), purchase("100_coins"))));
				// Both entries carry full_play's signature, so 100_coins' signature does not match
				// its own data.
				b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
						new ArrayList<>(Arrays.asList(goodSignature, goodSignature)));
				return b;
			}
		});
		// The helper gets the public key as Base64 of its X.509 encoding, the same key that
		// signed.
		IabHelper helper = setUp(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		assertTrue(result[0].isSuccess());
		query(helper);
		assertTrue(inventory[0].hasPurchase("full_play"));
		assertFalse(inventory[0].hasPurchase("100_coins"));
	}

	@Test
	public void withoutAStoreSetupFailsAndSoDoesAQuery() {
		// No store is bound, so setup fails. The placeholder key is never used to check anything.
		IabHelper helper = setUp("key");
		assertTrue(result[0].isFailure());
		query(helper);
		assertTrue(result[0].isFailure());
	}

	@Test
	public void aStoreThatFailsTheQueryReachesTheListenerAsAFailure() {
		Host.bindStore(new StoreStandIn() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				// A non-zero response code makes the purchase query fail inside the store.
				return answer(6);
			}
		});
		IabHelper helper = setUp("key");
		assertTrue(result[0].isSuccess());
		query(helper);
		assertTrue(result[0].isFailure());
		// The failed query hands the listener no inventory.
		assertEquals(null, inventory[0]);
	}
}
