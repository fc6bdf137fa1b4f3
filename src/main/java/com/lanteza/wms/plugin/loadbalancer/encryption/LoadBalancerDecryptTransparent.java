/*
 * Decryptor that only undoes URL-safe Base64, with no key or cipher. The key methods do nothing or
 * return null, and available always reports true.
 */
package com.lanteza.wms.plugin.loadbalancer.encryption;

import com.lanteza.util.Base64;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

public class LoadBalancerDecryptTransparent implements ILoadBalancerDecrypt {
	private boolean debug = false;
	private Logger logger = null;

	public LoadBalancerDecryptTransparent() {
	}

	/**
	 * Follows the keyed decryptor's result rules without the cipher step: DEAD for an empty
	 * string, null if decoding throws, else the decoded bytes as a default-charset string.
	 */
	public String decryptData(String encryptedString) {
		String decryptedData = "DEAD";

		if (encryptedString.length() > 0) {
			try {
				byte[] dataBytes = Base64.decode(encryptedString, Base64.URL_SAFE);

				decryptedData = new String(dataBytes);
			} catch (Exception e) {
				decryptedData = null;
			}
		}

		return decryptedData;
	}

	public void initialiseDecryptor() {
	}

	public void updateDecryptor() {
	}

	public boolean available() {
		return true;
	}

	public String getKey() {
		return null;
	}

	public void setKey(String encryptKey) {
	}

	public String getInitialKey() {
		return null;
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
