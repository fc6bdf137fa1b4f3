/*
 * Declares the channel a client uses to talk to the load balancer server. It covers address, port,
 * path, scheme, key and client name settings, and pluggable encryptor, decryptor, response
 * processor, data requester and XML parser, each configured by class name. It also tracks
 * connection state and an attempt count, and provides updateDataSet for handing over string
 * key/value data.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.plugin.loadbalancer.encryption.ILoadBalancerDecrypt;
import com.lanteza.wms.plugin.loadbalancer.encryption.ILoadBalancerEncrypt;
import com.lanteza.wms.plugin.loadbalancer.utils.ILoadBalancerDataRequester;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.Map;

public interface ILoadBalancerClientCommunication 
{

	
	public String getServerIP();
	public void setServerIP(String ip);
	
	public String getServerPort();
	public void setServerPort(String port);
	
	public String getServerPath();
	public void setServerPath(String path);
	
	public String getServerScheme();
	public void setServerScheme(String scheme);
	
	public String getServerKey();
	public void setServerKey(String key);
	
	public String getClientName();
	public void setClientName(String name);
	
	public boolean getDebug();
	public void setDebug(boolean debug);
	
	/**
	 * Returns a boolean from initialisation, separate from the connected and active flags below.
	 */
	public boolean init();
	
	public boolean getActive();
	public void setActive(boolean active);
	
	/**
	 * Encryptor and decryptor are set as class-name strings and read back as objects through
	 * getEncrypter and getDecrypter; the setter names are spelled "Encrytor" and "Decrytor" as
	 * written.
	 */
	public void setEncrytorClass(String encrypter);
	public String getEncryptorClass();
	
	public void setDecrytorClass(String decrypter);
	public String getDecryptorClass();
	
	public ILoadBalancerEncrypt getEncrypter();
	public ILoadBalancerDecrypt getDecrypter();
	
	public String getProcessResponseClass();
	public void setProcessResponseClass(String processResponse);
	
	/**
	 * Returns the response processor object corresponding to the class name set above.
	 */
	public ILoadBalancerClientProcessResponse getClientProcessResponse();
	
	public String getDataRequesterClass();
	public void setDataRequesterClass(String requester);
	public ILoadBalancerDataRequester getDataRequester();
	
	public String getXMLParserClass();
	public void setXMLParserClass(String xmlparser);
	
	public boolean getConnected();
	public void setConnected(boolean state);
	
	/**
	 * No setter is declared, so the attempt count is kept by the implementation.
	 */
	public int getConnectionAttempts();
	
	public void updateDataSet(Map<String, String> dataSet);
	
	public Logger getLogger();
	public void setLogger(Logger logger);
}
