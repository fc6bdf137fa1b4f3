package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The LoadBalancerServer is the main controller for the status checking on the server components for dealing with client network, load decisions and server comminications.
 */
public interface ILoadBalancerServer {
	/** The comms type of load balancing to be performed. Determines communications with client. */
	public static final String LOADBALANCER_TYPE = "loadbalanceType";
	/** The type of communication that will be sent to and from the server and clients to establish class types and default functions. */
	public static final String LOADBALANCER_SERVER_TYPE = "loadbalanceServerType";
	/** The IP address that the server communication methods will use. */
	public static final String LOADBALANCER_SERVER_COMMS_IP = "loadbalanceServerListenIP";
	/** The port that the server communication methods will use. */
	public static final String LOADBALANCER_SERVER_COMMS_PORT = "loadbalanceServerListenPort";
	/** The path where commands are sent from client devices to the server. */
	public static final String LOADBALANCER_SERVER_COMMS_PATH = "loadbalanceServerListenPath";
	/** The redirect IP address that the server will communication back to the clients. */
	public static final String LOADBALANCER_SERVER_REDIRECT_IP = "loadbalanceServerRedirectIP";
	/** The port that the server will communicate back to the clients. */
	public static final String LOADBALANCER_SERVER_REDIRECT_PORT = "loadbalanceServerRedirectPort";
	/** The path that the server will use to send commands back to the clients. */
	public static final String LOADBALANCER_SERVER_REDIRECT_PATH = "loadbalanceServerRedirectPath";
	/** The IP address that the load balancer will use to provide general information to the system administrators. */
	public static final String LOADBALANCER_SERVER_INFO_IP = "loadbalanceServerInfoIP";
	/** The port that the load balancer will use to provide general information to the system administrators. */
	public static final String LOADBALANCER_SERVER_INFO_PORT = "loadbalanceServerInfoPort";
	/** The path that the load balancer will use to provide general information. */
	public static final String LOADBALANCER_SERVER_INFO_PATH = "loadbalanceServerInfoPath";
	/** The virtual host name that the server communication page will be placed on. */
	public static final String LOADBALANCER_SERVER_LISTEN_VHOST_NAME = "loadbalanceServerListenVHostName";
	/** The application names that the server communication will listen on. */
	public static final String LOADBALANCER_SERVER_LISTEN_APPLICATION_NAME = "loadbalanceServerListenApplicationNames";
	/** The order of the server decisions. */
	public static final String LOADBALANCER_SERVER_DECISION_ORDER = "loadbalanceServerDecisionOrder";
	/** The server default order. */
	public static final String LOADBALANCER_SERVER_DECISION_ORDER_DEFAULT = "None Yet";
	/** The loadbalance client timeout value. */
	public static final String LOADBALANCER_SERVER_CLIENT_TIMEOUT = "loadbalanceServerClientTimeout"; //client timeout
	/** This key points to definitions of classes to process client extensions. */
	public static final String LOADBALANCER_SERVER_PROCESS_CLASSES = "loadbalanceServerProcessClasses"; //client processes
	/** Additional classes to process client extensions. */
	public static final String LOADBALANCER_SERVER_PROCESS_ADD_CLASSES = "loadbalanceServerProcessAddClasses"; //add new client processes
	/** The client/server communication class path. */
	public static final String LOADBALANCER_SERVER_COMMUNICATION_CLASS = "loadbalanceServerCommunicationClass"; //client/server communication
	/** The client/server response processing class path. */
	public static final String LOADBALANCER_SERVER_PROCESS_RESPONSE_CLASS = "loadbalanceServerProcessResponseClass"; //client/server response processing
	/** The server XML parser class path. */
	public static final String LOADBALANCER_SERVER_XML_PARSER_CLASS = "loadbalanceServerXMLParserClass";
	/** The server key. */
	public static final String LOADBALANCER_KEY = "loadbalanceKey";
	/** The server decryptor class path. */
	public static final String LOADBALANCER_DECRYPTOR_CLASS = "loadbalanceDecryptorClass";
	/** The encryptor class path. */
	public static final String LOADBALANCER_ENCRYPTOR_CLASS = "loadbalanceEncryptorClass";
	/** The load balancing output classes for html pages. */
	public static final String LOADBALANCER_HTTP_OUTPUT_CLASSES = "loadbalanceHTTPOutputClasses";
	/** Turn on debugging */
	public static final String LOADBALANCER_DEBUG = "loadbalanceDebug";
	/** Turn on debugging for encrypting. */
	public static final String LOADBALANCER_DEBUG_ENCRYPT = "loadbalanceDebugEncrypt";
	/** Turn on debugging for decrypting. */
	public static final String LOADBALANCER_DEBUG_DECRYPT = "loadbalanceDebugDecrypt";
	/** Turn on debugging for client communications. */
	public static final String LOADBALANCER_DEBUG_HTTP_COMMS = "loadbalanceDebugClientCommunications";
	/** Turn on debugging for HTTP extensions. */
	public static final String LOADBALANCER_DEBUG_HTTP_REQUEST = "loadbalanceDebugHTTPExtensions";
	/** Turn on debugging client extensions. */
	public static final String LOADBALANCER_DEBUG_CLIENT_EXTENSION = "loadbalanceDebugClientExtension";
	/** Turn on debugging for server/load balancer extensions. */
	public static final String LOADBALANCER_DEBUG_SERVER_EXTENSION = "loadbalanceDebugServerExtension";
	/** Turn on debugging for server/load balancer connection decisions. */
	public static final String LOADBALANCER_DEBUG_SERVER_DECISION = "loadbalanceDebugServerDecision";
	/** Turn on debugging for client processes. */
	public static final String LOADBALANCER_DEBUG_CLIENT_PROCESS = "loadbalanceDebugClientProcess";
	/** Turn on debugging for server processes. */
	public static final String LOADBALANCER_DEBUG_SERVER_PROCESS = "loadbalanceDebugServerProcess";
	/** Output the urls that are requested and that will be sent. */
	public static final String LOADBALANCER_DEBUG_URL_REQUEST = "loadbalanceDebugURLRequest";
	/** Return the last client. */
	public static final String LOADBALANCER_RETURN_LAST_CLIENT = "loadbalanceReturnLastClient";
	/** Whether or not to return all servers when the stream is not found. */
	public static final String LOADBALANCER_EXTENSION_PUBLISH_RETURN_ALL_NOTFOUND = "loadbalanceServerPublishReturnAllNotFound";
	/** The publish url prefix needed for pass through services. */
	public static final String LOADBALANCER_EXTENSION_PUBLISH_PREFIX_PASSTHROUGH = "loadbalanceServerPublishPrefixPassThrough";
	/** The location of the maxmind database file */
	public static final String LOADBALANCER_EXTENSION_GEOGRAPHIC_MAXMIND_LOCATION = "loadbalanceServerMaxMindDataFile";
	/** The location of the private address map file. */
	public static final String LOADBALANCER_EXTENSION_PRIVATE_ADDRESS_MAP_LOCATION = "loadbalanceServerPrivateAddressMapFile";
	/** The location of the maxmind country database file */
	public static final String LOADBALANCER_EXTENSION_GEOGRAPHIC_MAXMIND_GEOIP2_COUNTRY_LOCATION = "loadbalanceServerMaxMindGeoIP2CountryFile";
	/** The location of the maxmind city database file */
	public static final String LOADBALANCER_EXTENSION_GEOGRAPHIC_MAXMIND_GEOIP2_CITY_LOCATION = "loadbalanceServerMaxMindGeoIP2CityFile";

	/** The base class path for class searches. */
	public static final String LOADBALANCER_BASE_CLASS_PATH = "com.lanteza.wms.plugin.loadbalancer";
	/** This base class path for finding classes in files */
	public static final String LOADBALANCER_BASE_FILE_PATH = "/com/lanteza/wms/plugin/loadbalancer";
	/** Default key length. */
	public static final int COMMUNICATIONS_KEY_LENGTH = 16;
	/** Unknown communication type. */
	public static final int COMMUNICATIONS_UNKNOWN = 0;
	/** Load balancer stop command. */
	public static final int COMMUNICATIONS_STOP = 1;

	public static final int COMMUNICATIONS_REGISTER = 2;

	/**
	 * Kept apart from the command codes 0 to 2, so a new command code must not take 200.
	 */
	public static final int COMMUNICATIONS_OK = 200;

	/*** The load balancer type is a server. */
	public static final String LOADBALANCER_SERVER_TYPE_SERVER = "Server";
	/*** The load balancer type is a client. */
	public static final String LOADBALANCER_SERVER_TYPE_CLIENT = "Client";
	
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
	 * Plugin active.
	 * @return true if the plugin is active.
	 */
	public boolean getActive();
	/**
	 * Sets the plugin active.
	 * @param active Turns on the plugin.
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
	 * Gets the key for the servers.
	 * @return The key for the server.
	 */	
	public String getServerKey();
	/**
	 * Sets the key for the server.
	 * @param serverKey The server key.
	 */
	public void setServerKey(String serverKey);
	
	/**
	 * Class names for the XML parser, response processing and communication implementations. They
	 * match by name the LOADBALANCER_SERVER_XML_PARSER_CLASS,
	 * LOADBALANCER_SERVER_PROCESS_RESPONSE_CLASS and LOADBALANCER_SERVER_COMMUNICATION_CLASS
	 * property keys.
	 */
	public String getServerXMLParserClass();
	public void setServerXMLParserClass(String serverXMLParserClass);
	public String getServerProcessResponseClass();
	public void setServerProcessResponseClass(String serverProcessResponseClass);
	public String getCommunicationClass();
	public void setCommunicationClass(String communicationClass);
	/**
	 * Gets the server clients.
	 * @param clientList The client list flag.
	 * @return The clients.
	 */
	public HashMap<String,ILoadBalancerServerClient> getClients(boolean clientList);
	/**
	 * Removes a client from the list of load balancing clients.
	 * @param clientIP The client's hostname (IP:Port)
	 * @return ILoadBalancerServerClient The client that was removed.
	 */
	public ILoadBalancerServerClient removeClient(String clientIP);
	/**
	 * Removes a client from the list of load balancing clients.
	 * @param client The ILoadBalancerServerClient that will be removed.
	 * @return ILoadBalancerServerClient, the client that was removed.
	 */
	public ILoadBalancerServerClient removeClient(ILoadBalancerServerClient client);
	/**
	 * Adds a client to the client list.
	 * @param client The client.
	 * @return The result of adding the client.
	 */
	public boolean addClient(ILoadBalancerServerClient client);

	/**
	 * Initiate the listener.
	 * @param properties The Wowza application properties.
	 * @param vHost The virtual host to listen on
	 */
	public void init(WMSProperties properties, IVHost vHost);
	/**
	 * Gets the status of the server.
	 * @return The status of the server.
	 */
	public boolean getStatus();
	/**
	 * Adds a server extension to the server.
	 * @param extension The extention to add.
	 */
	public void addServerDataExtension(ILoadBalancerServerDataExtension extension);
	/**
	 * Removes the extension from the server.
	 * @param extension the extension to remove.
	 */
	public void removeServerDataExtension(String extension);
	/**
	 * Gets the server data extension.
	 * @param extension The extension to get.
	 * @return The server data extension.
	 */
	public ILoadBalancerServerDataExtension getServerDataExtension(String extension);
	
	/**
	 * Names of the server data extensions that have been added.
	 */
	public List<String> getServerDataExtensionNames();
	
	
	/**
	 * The decision list holds extension names rather than extension objects.
	 */
	public void addServerDecision(String extension);
	public void removeServerDecision(String extension);
	/**
	 * ClientConnections treats an empty list as no decision being possible. RTSP sessions then
	 * stay on this server and RTMP connects go on through invokePrevious, with no redirect.
	 */
	public List<String> getServerDecisionList();
	
	/**
	 * Chooses the load balancing client for a request.
	 * @param valueList The values describing the request.
	 * @return The chosen client, or null if there is none.
	 */
	public ILoadBalancerServerClient processServerDataExtensions(Map<String,String> valueList);
	
	
	/**
	 * The communications class for the server.
	 * @return the server comms class for this server communication system .
	 */
	public ILoadBalancerServerCommunication getServerCommunication();
	
	/**
	 * Starts processing client requests.
	 * @param request The IHTTPRequest
	 * @param attributes The request attributes.
	 * @param clientID the client id the client sent with the request.
	 * @return HashMap<String, String> The response to the client.
	 */
	public HashMap<String, String> processClientRequest(IHTTPRequest request,Map<String,String> attributes, String clientID); 
	
	
}
