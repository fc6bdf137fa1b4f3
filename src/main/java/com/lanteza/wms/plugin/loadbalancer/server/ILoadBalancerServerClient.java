package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * One load balancing client as the server tracks it. ClientConnections redirects incoming
 * connections to its host.
 */
public interface ILoadBalancerServerClient {
	/**
	 * Copy client from one to the other.
	 * @param client The client to clone.
	 */
	public void copyServerClient(ILoadBalancerServerClient client);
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
	 * Client Active.
	 * @return true if the client is active.
	 */
	public boolean getActive();
	/**
	 * Sets the client active.
	 * @param active Turns on the client.
	 */
	public void setActive(boolean active);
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
	 * Gets the client id.
	 * @return The client id.
	 */
	public String getClientID();
	/**
	 * Sets the client id.
	 * @param clientID The client id.
	 */
	public void setClientID(String clientID);
	/**
	 * Gets the time of the last client update.
	 * @return The last client update time.
	 */
	public long getLastUpdate();
	/**
	 * Sets the last client update time.
	 * @param lastUpdate The last client update time.
	 */
	public void setLastUpdate(long lastUpdate);
	/**
	 * Determines if the client has timed out due to a length of inactivity.
	 * @return the timeout state.
	 */
	public boolean getTimeOut();
	/**
	 * Gets the client state.
	 * @return the client state.
	 */
	public String getState();
	/**
	 * Sets the client state.
	 * @param serverState The Client State.
	 */
	public void setState(String serverState);
	/**
	 * Gets the client attributes.
	 * @return the client attributes.
	 */
	public HashMap<String, String> getAttributes();
	/**
	 * Gets a single client attribute.
	 * @param key The attribute key.
	 * @return the attribute value.
	 */
	public String getAttribute(String key);
	/**
	 * Adds an attribute to the server client.
	 * @param key The key.
	 * @param value The value.
	 */
	public void addAttribute(String key, String value);
	/**
	 * Updates the client from the given values.
	 * @param key The values sent for the client.
	 */
public void updateClient(Map<String,String> key);
		
/**
 * Placed between the scheme's "://" and the stream path in every redirect, so it holds the host
 * and any port but no scheme.
 */
public String getClientHost();
		
/**
 * ClientConnections never calls getScheme. For RTSP it uses isSecure to choose rtsps over rtsp,
 * and for RTMP it keeps the scheme the connecting client used.
 */
public String getScheme();
public boolean isSecure();

}
