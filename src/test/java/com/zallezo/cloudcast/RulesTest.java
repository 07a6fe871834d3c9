/*
 * Unit checks of small rules: time formatting, how a key is labelled as YouTube or video, purchase
 * signature checks and filtering owned SKUs by type. Each test builds its input directly, with no
 * server or activity. The signature test creates a new RSA key pair each run, so it depends on no
 * stored key.
 */
package com.zallezo.cloudcast;

import com.zallezo.cloudcast.acts.billing.Inventory;
import com.zallezo.cloudcast.acts.billing.Purchase;
import com.zallezo.cloudcast.acts.billing.Security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules the remote control and the purchase checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void formatTimeShowsMinutesUnderAnHourAndHoursOver() {
		BillingUtils utils = new BillingUtils();
		assertEquals("0:00", utils.formatTime(0));
		// 65 000 ms is 65 s, which gives 1 min 5 s, shown as "1:05".
		assertEquals("1:05", utils.formatTime(65_000));
		// 3 599 999 ms is just under an hour; the 999 ms are dropped, so it shows "59:59" with no
		// hour field.
		assertEquals("59:59", utils.formatTime(3_599_999));
		// 3 661 000 ms is 1 h 1 min 1 s; from one hour up an hour field is added and minutes take
		// two digits.
		assertEquals("1:01:01", utils.formatTime(3_661_000));
	}

	@Test
	public void onlyYouTubeKeysAreLabelledYtAndOnlyTheirAmpersandKeysArePlaylists() {
		assertEquals("yt", new KeyValue("ccYT=abcdefghijk", "t").getLabel());
		// A plain URL that contains '&' is still labelled "vdo"; a null key is labelled "vdo" as
		// well.
		assertEquals("vdo", new KeyValue("http://v.example/a.mp4?x=1&y=2", "t").getLabel());
		assertEquals("vdo", new KeyValue(null, "t").getLabel());
		// Only a ccYT key that contains '&' is an ampersand key, so the '&' in the video URL below
		// does not count.
		assertTrue(new KeyValue("ccYT=abcdefghijk&PL0123456789abcdef", "t").isAmpersandKey());
		assertFalse(new KeyValue("ccYT=abcdefghijk", "t").isAmpersandKey());
		assertFalse(new KeyValue("http://v.example/a.mp4?x=1&y=2", "t").isAmpersandKey());
	}

	@Test
	public void verifyPurchaseAcceptsOnlyDataSignedWithTheKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// getEncoded gives the X.509 form of the public key, which is then Base64-encoded as the
		// verifier's key argument.
		String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		String data = "{\"productId\":\"unlimited_version\",\"purchaseState\":0}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		assertTrue(Security.verifyPurchase(key, data, signature));
		// Changing purchaseState from 0 to 1 must break the signature check.
		assertFalse(Security.verifyPurchase(key, data.replace("0}", "1}"), signature));
		// An empty key and a key string that is not the signing key both give false, not an
		// exception.
		assertFalse(Security.verifyPurchase("", data, signature));
		assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
	}

	@Test
	public void ownedSkusAreOnlyThoseOfTheAskedType() throws Exception {
		Inventory inventory = new Inventory();
		inventory.addPurchase(purchase("inapp", "unlimited_version"));
		inventory.addPurchase(purchase("subs", "monthly"));
		assertEquals(asList("unlimited_version"), inventory.getAllOwnedSkus("inapp"));
		assertEquals(asList("monthly"), inventory.getAllOwnedSkus("subs"));
	}

	private static Purchase purchase(String type, String sku) throws Exception {
		// The "sig" signature is never checked here; the test looks only at the type and productId
		// of each purchase.
		return new Purchase(type, "{\"productId\":\"" + sku + "\",\"packageName\":\"com.zallezo.cloudcast\","
				+ "\"purchaseState\":0,\"developerPayload\":\"p\"}", "sig");
	}
}
