package com.lanteza.wms.plugin.loadbalancer.encryption;

import com.lanteza.util.Base64;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

/**
 * Encrypts with a LoadBalancerEncrypterTEA built from the current key, then Base64-encodes with
 * option 16, so LoadBalancerDecrypt with the same key turns the result back. setKey alone does not
 * rebuild it, so call updateEncryptor after changing the key.
 */
public class LoadBalancerEncrypt implements ILoadBalancerEncrypt {
	private LoadBalancerEncrypterTEA encrypter = null;
	private boolean available = false;
	private boolean debug = false;
	private String encryptKey = null;
	private String initialKey = null;
	private Logger logger = null;

	public LoadBalancerEncrypt() {
	}

	/**
	 * Null input gives an empty string; an encrypt failure, as before initialiseEncryptor, gives
	 * null.
	 */
	public String encryptData(String decryptedString) {
		if (decryptedString == null) {
			return "";
		}
		try {
			// getBytes uses the platform default charset, so both ends must agree on it for text
			// beyond ASCII.
			return Base64.encodeBytes(encrypter.encrypt(decryptedString.getBytes()), Base64.URL_SAFE);
		} catch (Exception e) {
			return null;
		}
	}

	public String getInitialKey() {
		return this.initialKey;
	}

	public String getKey() {
		return this.encryptKey;
	}

	public void setKey(String encryptKey) {
		this.encryptKey = encryptKey;

		// Only the first key ever set is kept as the initial key.
		if (this.initialKey == null) {
			this.initialKey = encryptKey;
		}
	}

	public void initialiseEncryptor() {
		updateEncryptor();
	}

	public void updateEncryptor() {
		try {
			// A null or short key throws here and leaves available false.
			this.encrypter = new LoadBalancerEncrypterTEA(this.encryptKey.getBytes());
			this.available = true;
		} catch (Exception e) {
			// The previous encrypter, if any, is kept, but available reports false.
			this.available = false;
		}
	}

	public boolean available() {
		return this.available;
	}

	public boolean getDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
