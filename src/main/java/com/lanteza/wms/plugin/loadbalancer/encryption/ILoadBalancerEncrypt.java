/*
 * Mirror of the decrypt contract: set a key, build the encryptor with initialiseEncryptor or
 * updateEncryptor, check available, then pass plain strings to encryptData.
 */
package com.lanteza.wms.plugin.loadbalancer.encryption;

import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

public interface ILoadBalancerEncrypt {
	public void setLogger(Logger logger);
	public boolean getDebug();
	public void setDebug(boolean debug);
	public String getKey();
	public void setKey(String encryptKey);
	public String getInitialKey();
	public void initialiseEncryptor();
	public void updateEncryptor();
	public boolean available();
	public String encryptData(String decryptedString);
}
