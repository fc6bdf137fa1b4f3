/*
 * Round trips through LoadBalancerEncrypt and LoadBalancerDecrypt. The same key restores the
 * message, another key of the same length gives null, and a key under sixteen bytes leaves both
 * sides unavailable. The last test picks LoadBalancerDecryptTransparent by class name and shows
 * that processRequest then only Base64-decodes the JSON report into a map.
 */
package com.lanteza.wms.plugin.loadbalancer.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.server.LoadBalancerServerCommunication;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EncryptionTest {
	/**
	 * Shaped like an edge report: a JSON object of attribute names to string values.
	 */
	private static final String MESSAGE = "{\"Client-ClientName\":\"edge1\",\"ClientExtensionBandwidth-loadbalanceClientBandwidth\":\"1000\"}";

	/**
	 * The key is set before the encryptor is initialised, here and in decrypter.
	 */
	private static LoadBalancerEncrypt encrypter(String key) {
		LoadBalancerEncrypt encrypt = new LoadBalancerEncrypt();
		encrypt.setKey(key);
		encrypt.initialiseEncryptor();
		return encrypt;
	}

	private static LoadBalancerDecrypt decrypter(String key) {
		LoadBalancerDecrypt decrypt = new LoadBalancerDecrypt();
		decrypt.setKey(key);
		decrypt.initialiseDecryptor();
		return decrypt;
	}

	@Test
	void sameKeyTurnsTheMessageBackAndAnotherKeyDoesNot() {
		String encrypted = encrypter(TestHost.KEY).encryptData(MESSAGE);

		// The output is URL-safe Base64, and decoding it does not give the message back, so the
		// data is more than encoded.
		assertNotEquals(MESSAGE, new String(Base64.getUrlDecoder().decode(encrypted), StandardCharsets.UTF_8));
		assertEquals(MESSAGE, decrypter(TestHost.KEY).decryptData(encrypted));
		// A wrong key of the same length gives null rather than an exception.
		assertNull(decrypter("fedcba9876543210").decryptData(encrypted));
	}

	@Test
	void keyShorterThanSixteenBytesLeavesBothSidesUnavailable() {
		// Nine characters, so neither side becomes available, and encryptData returns null.
		assertFalse(encrypter("short key").available());
		assertNull(encrypter("short key").encryptData(MESSAGE));
		assertFalse(decrypter("short key").available());
	}

	@Test
	void transparentDecryptorSelectedByNameOnlyDecodesBase64() {
		LoadBalancerServerCommunication communication = new LoadBalancerServerCommunication();
		communication.setLogger(new Logger(WMSLoggerFactory.getLogger(EncryptionTest.class)));
		communication.setServerKey(TestHost.KEY);
		// The decryptor is named as a class name string, not passed as an object.
		communication.setDecrytorClass(LoadBalancerDecryptTransparent.class.getName());
		communication.init();

		String data = Base64.getUrlEncoder().encodeToString(MESSAGE.getBytes(StandardCharsets.UTF_8));
		// The data is plain URL-safe Base64 of the JSON, and the result is the parsed attribute
		// map.
		Map<String, String> received = communication.processRequest(null, null, data, "");

		assertEquals("edge1", received.get("Client-ClientName"));
		assertEquals("1000", received.get("ClientExtensionBandwidth-loadbalanceClientBandwidth"));
	}
}
