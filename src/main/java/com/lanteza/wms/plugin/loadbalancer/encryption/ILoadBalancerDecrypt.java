/*
 * Contract for a decryptor: callers set a key, build it with initialiseDecryptor or
 * updateDecryptor, check available, then pass strings to decryptData.
 */
package com.lanteza.wms.plugin.loadbalancer.encryption;

import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

public interface ILoadBalancerDecrypt {
	public void setLogger(Logger logger);
	public boolean getDebug();
	public void setDebug(boolean debug);
	public String getKey();
	public void setKey(String encryptKey);
	public String getInitialKey();
	public void initialiseDecryptor();
	public void updateDecryptor();
	public boolean available();
	public String decryptData(String encryptedString);
}
