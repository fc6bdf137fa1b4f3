/*
 * Decrypts URL-safe Base64 text with a LoadBalancerEncrypterTEA built from the key's bytes in the
 * platform default charset. setKey must run before initialiseDecryptor or updateDecryptor, and
 * available reports whether that build succeeded.
 */
package com.lanteza.wms.plugin.loadbalancer.encryption;

import com.lanteza.util.Base64;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

public class LoadBalancerDecrypt implements ILoadBalancerDecrypt {
	private LoadBalancerEncrypterTEA encrypter = null;
	private boolean available = false;
	private boolean debug = false;
	private String encryptKey = null;
	/**
	 * Holds the first key ever passed to setKey, so getInitialKey still returns it after later key
	 * changes.
	 */
	private String initialKey = null;
	private Logger logger = null;

	public LoadBalancerDecrypt() {
	}

	/**
	 * Returns an empty string for null, the literal DEAD for an empty string, and null if decoding
	 * or decryption throws; otherwise returns the decrypted bytes read in the default charset.
	 */
	public String decryptData(String encryptedString) {
		if (encryptedString == null) {
			return "";
		}
		String decryptedData = "DEAD";

		if (encryptedString.length() > 0) {
			try {
				byte[] dataBytes = Base64.decode(encryptedString, Base64.URL_SAFE);
				byte[] decryptedBytes = encrypter.decrypt(dataBytes);
				decryptedData = new String(decryptedBytes);
			} catch (Exception e) {
				decryptedData = null;
			}
		}

		return decryptedData;
	}

	public String getInitialKey() {
		return this.initialKey;
	}

	public String getKey() {
		return this.encryptKey;
	}

	public void setKey(String encryptKey) {
		this.encryptKey = encryptKey;

		if (this.initialKey == null) {
			this.initialKey = encryptKey;
		}
	}

	public void initialiseDecryptor() {
		try {
			this.encrypter = new LoadBalancerEncrypterTEA(this.encryptKey.getBytes());
			this.available = true;
		} catch (Exception e) {
			this.available = false;
		}
	}

	public void updateDecryptor() {
		try {
			// A null key makes getBytes throw; the exception is caught, available becomes false
			// and any earlier cipher object is kept.
			this.encrypter = new LoadBalancerEncrypterTEA(this.encryptKey.getBytes());
			this.available = true;
		} catch (Exception e) {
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
