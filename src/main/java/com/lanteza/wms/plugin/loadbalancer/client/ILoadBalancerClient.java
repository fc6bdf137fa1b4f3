/*
 * Declares the contract for a load balancer client, together with the property keys it uses. The
 * string constants are configuration property names for the server address, the client identity,
 * feature switches and application include or exclude filters. They also give the module name and
 * class that ApplicationInstanceListener registers in each application instance. Implementations
 * receive properties, the server and one virtual host through init. They expose connection
 * settings and status through getters and setters, and accept data extensions through
 * addClientDataExtension.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

public interface ILoadBalancerClient 
{
	////////////////////////////////////////////////////////////////////
	// Property Variables
	///////////////////////////////////////////////////////////////////
	public static final String LOADBALANCER_SERVER_IP = "loadbalanceServerIP";
	/**
	 * Keys for the connection settings; the IP, port and client name values correspond to the
	 * setters declared further down.
	 */
	public static final String LOADBALANCER_SERVER_PATH = "loadbalanceServerPath";
	public static final String LOADBALANCER_SERVER_PORT = "loadbalanceServerPort";
	public static final String LOADBALANCER_CLIENT_NAME = "loadbalanceClientName";
	/**
	 * Keys naming process classes to use and extra classes to add; the value format is not fixed
	 * by this interface.
	 */
	public static final String LOADBALANCER_CLIENT_PROCESS_CLASSES = "loadbalanceClientProcessClasses";
	public static final String LOADBALANCER_CLIENT_PROCESS_ADD_CLASSES = "loadbalanceClientProcessAddClasses";
	////////////////////////////////////////////////////////////////////
	// Feature Enable Property Variables
	///////////////////////////////////////////////////////////////////
	public static final String LOADBALANCER_CONNECTION_ENABLE = "loadbalanceConnectionEnable";
	/**
	 * Feature switches come in pairs, a plain key and a "Client" key for the same feature
	 * (connection, bandwidth, country). Client-only switches follow for published streams, private
	 * address mapping and GeoIP2 country and city lookups.
	 */
	public static final String LOADBALANCER_CLIENT_CONNECTION_ENABLE = "loadbalanceClientConnectionEnable";
	public static final String LOADBALANCER_BANDWIDTH_ENABLE = "loadbalanceBandwidthEnable";
	public static final String LOADBALANCER_CLIENT_BANDWIDTH_ENABLE = "loadbalanceClientBandwidthEnable";
	public static final String LOADBALANCER_COUNTRY_ENABLE = "loadbalanceCountryEnable";
	public static final String LOADBALANCER_CLIENT_COUNTRY_ENABLE = "loadbalanceClientCountryEnable";
	public static final String LOADBALANCER_CLIENT_PUBLISH_ENABLE = "loadbalanceClientPublishStreamsEnable";
	public static final String LOADBALANCER_CLIENT_PRIVATE_ADDRESS_SPACE_ENABLE = "loadbalanceClientPrivateAddressMapEnable";
	public static final String LOADBALANCER_CLIENT_GEOIP2_COUNTRY_ENABLE = "loadbalanceClientGeoIP2CountryEnable";
	public static final String LOADBALANCER_CLIENT_GEOIP2_CITY_ENABLE = "loadbalanceClientGeoIP2CityEnable";

	/**
	 * Application filter keys, again paired plain and "Client", plus one key for including by
	 * application instance name.
	 */
	public static final String LOADBALANCER_EXTENSION_APPLICATIONS_EXCLUDE = "loadbalanceApplicationsExclude";
	public static final String LOADBALANCER_EXTENSION_CLIENT_APPLICATIONS_EXCLUDE = "loadbalanceClientApplicationsExclude";
	public static final String LOADBALANCER_EXTENSION_APPLICATIONS_INCLUDE = "loadbalanceApplicationsInclude";
	public static final String LOADBALANCER_EXTENSION_CLIENT_APPLICATIONS_INCLUDE = "loadbalanceClientApplicationsInclude";
	public static final String LOADBALANCER_EXTENSION_APPLICATIONS_INSTANCE_NAME_INCLUDE = "loadbalanceApplicationInstanceNameInclude";
		
	////////////////////////////////////////////////////////////////////
	// Module registration
	///////////////////////////////////////////////////////////////////
	public static final String LOADBALANCER_APPLICATION_MODULE_CLASS = "com.lanteza.wms.plugin.loadbalancer.module.ClientConnections";
	/**
	 * ApplicationInstanceListener reads both module constants when adding the module and when
	 * looking it up again. Because it casts the looked-up instance to ClientConnections, the class
	 * string must keep naming that class.
	 */
	public static final String LOADBALANCER_APPLICATION_MODULE_NAME = "redirect";
	
	public static final String LOADBALANCER_APPLICATION_CLIENT_IGNORE_PROPERTY = "loadbalanceServerIgnoreClients";
	
	/**
	 * Key for the communication scheme, matching the scheme accessors on
	 * ILoadBalancerClientCommunication.
	 */
	public static final String LOADBALANCER_CLIENT_COMMUNICATION_SCHEME = "loadbalanceClientCommunicationScheme";
	
	////////////////////////////////////////////////////////////////////
	// Debug Variables
	///////////////////////////////////////////////////////////////////
	
	public boolean getDebug();
	/**
	 * Debug and active flags, plus the Logger an implementation writes through.
	 */
	public void setDebug(boolean debug);
	public boolean getActive();
	public void setActive(boolean active);
	public Logger getLogger();
	public void setLogger(Logger logger);
	
	////////////////////////////////////////////////////////////////////
	// Important Event Handlers
	///////////////////////////////////////////////////////////////////
	public void init(WMSProperties props, IServer server, IVHost vhost);
	
	public boolean getStatus();
	
	public String getClientName();
	public void setClientName(String name);
	
	/**
	 * Port travels as a String, not a number, here and on ILoadBalancerClientCommunication.
	 */
	public String getServerPort();
	public void setServerPort(String port);
	
	public String getServerIP();
	public void setServerIP(String ip);
	/**
	 * Key used by the client, with accessors shaped like those on the communication interface.
	 */
	public String getServerKey();
	public void setServerKey(String key);
	
    /**
     * Adds an extension whose processClientInformation supplies extra string key/value data.
     */
    public void addClientDataExtension(ILoadBalancerClientDataExtension extension);
}
