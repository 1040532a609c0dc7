/*
 * Checks that a signature made by SignUtils.sign verifies with checkSign only when the parameters
 * and body are unchanged, and pins the exact string being hashed.
 */
package com.evmeren.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class SignUtilsTest {

	@Test
	public void signChecksOnlyWithSameParamsAndBody() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("timestamp", "1700000000");
		params.put("appId", "a1");
		Map<String, String> received = new HashMap<String, String>();
		received.put("timestamp", "1700000000");
		received.put("appId", "a1");
		received.put("sign", SignUtils.sign(params, "secret", "{\"a\":1}"));
		assertTrue(SignUtils.checkSign(received, "secret", "{\"a\":1}"));
		// Changing only the body makes the check fail.
		assertFalse(SignUtils.checkSign(received, "secret", "{\"a\":2}"));
		// Changing one parameter makes the check fail even with the original body.
		received.put("appId", "a2");
		assertFalse(SignUtils.checkSign(received, "secret", "{\"a\":1}"));
	}

	@Test
	public void signedDataIsSortedParamsWithoutSignThenBodyThenSecret() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("timestamp", "1");
		params.put("appId", "a1");
		// Present to show that an existing sign entry is left out of the signed data.
		params.put("sign", "old");
		params.put("amount", 5);
		// Keys sort as amount, appId, timestamp and are joined as key=value with no separators,
		// followed by body and secret, then SHA-1 hex digested.
		assertEquals(DigestUtils.shaHex("amount=5appId=a1timestamp=1bodysecret"), SignUtils.sign(params, "secret", "body"));
	}

}
