package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.Map;

/**
 * Handles requests from load balancing clients and builds the replies. The decryptor, encryptor
 * and XML parser are given as class names, so an implementation is chosen by string rather than by
 * type.
 */
public interface ILoadBalancerServerCommunication {
	/**
	 * Debug reporting on plugin.
	 * @return The status of debugging.
	 */
	public boolean getDebug();
	/**
	 * Sets debug reporting on the plugin.
	 * @param debug The debug.
	 */
	public void setDebug(boolean debug);
	/**
	 * The logging mechanism to use.
	 * @return The logging mechanism to use.
	 */
	public Logger getLogger();
	/**
	 * Sets the logging mechanism to use.
	 * @param logger The Logging mechanism to use.
	 */
	public void setLogger(Logger logger);
	
	/**
	 * Initiate the listener.
	 * @return the success of the start of the server.
	 */
	public boolean init();
	/**
	 * Sets the decryption class name.
	 * @param decryptorClassName The decyption class name.
	 */
	public void setDecrytorClass(String decryptorClassName);
	/**
	 * Gets the class name of the decryptor on the application.
	 * @return The class name of the current decryptor in use.
	 */
	public String getDecryptorClass();
	/**
	 * Sets the encryption class name.
	 * @param encryptorClassName The encryption class name.
	 */
	public void setEncrytorClass(String encryptorClassName);
	/**
	 * Gets the class name of the current encryptor.
	 * @return the class name of the encryptor.
	 */
	public String getEncryptorClass();
	/**
	 * Gets the name of the XML Parser.
	 * @return the xml parser class.
	 */
	public String getXMLParserClass();
	/**
	 * Sets the XML parser's class name.
	 * @param xmlParserClassName the XML parser class name.
	 */
	public void setXMLParserClass(String xmlParserClassName);
	/**
	 * The server key for the load balancer.
	 * @return null or the server key.
	 */
	public String getServerKey();
	/**
	 * Sets the server key.
	 * @param serverKey The server key.
	 */
	public void setServerKey(String serverKey);
	/**
	 * Gets the current state of the load balancer.
	 * @return The current state of the loadbalancer.
	 */
	public boolean getActive();
	/**
	 * Sets whether the communication is active.
	 * @param active true to activate, false to deactivate.
	 */
	public void setActive(boolean active);
	/**
	 * Processes a request from the client and provides a response.
	 * @param request The request containing decrypted client values.
	 * @param response The response.
	 * @param data The encrypted data the client sent.
	 * @param remoteID The client id the client sent.
	 * @return The values read from the request.
	 */
	public Map<String, String> processRequest(IHTTPRequest request, IHTTPResponse response, String data, String remoteID);
	/**
	 * Generates a response to the client request.
	 * @param BodyAttributes The attributes of the client.
	 * @return The response body.
	 */
	public String generateResponse(Map<String, String>BodyAttributes); 
}
