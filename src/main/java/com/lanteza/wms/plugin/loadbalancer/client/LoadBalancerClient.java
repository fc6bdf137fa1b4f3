/*
 * Reports this server's load figures to a load balancer on a background thread. init reads each
 * setting, letting the vhost override the shared properties, then builds and starts a
 * LoadBalancerClientCommunication. It then loads the data extensions by class name and sets active
 * only if all of that succeeds. run repeats a cycle: collect every extension's values into one
 * map, send it through updateDataSet, then sleep. The loop ends when setActive(false) is called,
 * when the communication turns inactive after a STOP answer, or when the thread is interrupted.
 * init logs through logger, so setLogger must come before it, and init must finish before start.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The edge role: at once and then at a fixed interval, well under the load balancer's 60-second
 * timeout, it gathers every data extension's values, each key led by "componentName-", and reports
 * them to the load balancer until it is told to stop.
 */
public class LoadBalancerClient extends Thread implements ILoadBalancerClient
{
	private static final Class<LoadBalancerClient> CLASS = LoadBalancerClient.class;
	/**
	 * Five seconds between reports. The sleep follows each report, so the first report goes out as
	 * soon as run starts.
	 */
	private static final long REPORT_INTERVAL = 5000;
	/**
	 * Built-in extension names are this prefix plus a simple class name, such as the base path,
	 * then ".client.", then "LoadBalancerClientExtensionBandwidth".
	 */
	private static final String CLIENT_CLASS_PATH = ILoadBalancerServer.LOADBALANCER_BASE_CLASS_PATH + ".client.";

	private boolean debug = false;
	/**
	 * Set true only at the very end of a successful init, and read by run on every pass.
	 */
	private boolean active = false;
	private Logger logger = null;

	private WMSProperties props = null;
	private IServer server = null;
	private IVHost vhost = null;
	/**
	 * Filled only in init; the same list is passed to every extension at init and on every report.
	 */
	private final List<IVHost> vhosts = new ArrayList<IVHost>();
	private final List<ILoadBalancerClientDataExtension> extensions = new ArrayList<ILoadBalancerClientDataExtension>();
	private ILoadBalancerClientCommunication communication = null;

	private String clientName = "";
	private String serverIP = "";
	private String serverPort = "1935";
	private String serverKey = "";

	@Override
	public void init(WMSProperties props, IServer server, IVHost vhost)
	{
		this.props = props;
		this.server = server;
		this.vhost = vhost;
		// With a vhost, only that vhost is reported on; with null, every vhost name that
		// VHostSingleton knows when init runs.
		if (vhost != null)
			vhosts.add(vhost);
		else
			for (String vhostName : VHostSingleton.getVHostNames())
				vhosts.add(VHostSingleton.getInstance(vhostName));

		// Each lookup falls back to the field's current value, so a value given through a setter
		// before init acts as the default.
		serverIP = getSetting(LOADBALANCER_SERVER_IP, serverIP);
		serverPort = getSetting(LOADBALANCER_SERVER_PORT, serverPort);
		serverKey = getSetting(ILoadBalancerServer.LOADBALANCER_KEY, serverKey);
		// A null default shows that the setting is absent; the host name is then used, or
		// "localhost" if the lookup throws.
		clientName = getSetting(LOADBALANCER_CLIENT_NAME, null);
		if (clientName == null)
		{
			try
			{
				clientName = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				clientName = "localhost";
			}
		}

		// An early return here leaves active false and communication null, so run never enters its
		// loop and getStatus returns false.
		if (serverKey.length() != ILoadBalancerServer.COMMUNICATIONS_KEY_LENGTH)
		{
			logger.LogMessageInfo(CLASS.toString(), "init() loadbalanceKey must be " + ILoadBalancerServer.COMMUNICATIONS_KEY_LENGTH + " characters, client not starting");
			return;
		}

		// Every setter must run before communication.init, because init builds the ciphers from
		// the key and addresses the requester from the IP, port, path and scheme.
		communication = new LoadBalancerClientCommunication();
		communication.setLogger(logger);
		communication.setDebug(debug);
		communication.setServerIP(serverIP);
		communication.setServerPort(serverPort);
		communication.setServerPath(getSetting(LOADBALANCER_SERVER_PATH, communication.getServerPath()));
		communication.setServerScheme(getSetting(LOADBALANCER_CLIENT_COMMUNICATION_SCHEME, communication.getServerScheme()));
		communication.setServerKey(serverKey);
		communication.setClientName(clientName);
		communication.setEncrytorClass(getSetting(ILoadBalancerServer.LOADBALANCER_ENCRYPTOR_CLASS, communication.getEncryptorClass()));
		communication.setDecrytorClass(getSetting(ILoadBalancerServer.LOADBALANCER_DECRYPTOR_CLASS, communication.getDecryptorClass()));
		if (!communication.init())
		{
			logger.LogMessageInfo(CLASS.toString(), "init() Communication not available, client not starting");
			return;
		}
		// getDataRequester exists only after a successful communication.init, so this line must
		// stay after that check.
		communication.getDataRequester().setDebug(getSettingBoolean(ILoadBalancerServer.LOADBALANCER_DEBUG_URL_REQUEST, false));

		List<String> classNames = new ArrayList<String>();
		classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionBaseClientProperties");
		// The client-specific key wins over the general key, which wins over the default. Example:
		// general key false and client key unset gives false; client key "true" gives true.
		if (getEnabled(LOADBALANCER_CONNECTION_ENABLE, LOADBALANCER_CLIENT_CONNECTION_ENABLE, true))
			classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionConnectionCounts");
		if (getEnabled(LOADBALANCER_BANDWIDTH_ENABLE, LOADBALANCER_CLIENT_BANDWIDTH_ENABLE, true))
			classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionBandwidth");
		if (getEnabled(LOADBALANCER_COUNTRY_ENABLE, LOADBALANCER_CLIENT_COUNTRY_ENABLE, false))
			classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionMaxMind");
		if (getSettingBoolean(LOADBALANCER_CLIENT_GEOIP2_COUNTRY_ENABLE, false))
			classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionMaxMindGeoIP2Country");
		if (getSettingBoolean(LOADBALANCER_CLIENT_GEOIP2_CITY_ENABLE, false))
			classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionMaxMindGeoIP2City");
		if (getSettingBoolean(LOADBALANCER_CLIENT_PRIVATE_ADDRESS_SPACE_ENABLE, false))
			classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionPrivateAddressMap");
		if (getSettingBoolean(LOADBALANCER_CLIENT_PUBLISH_ENABLE, false))
			classNames.add(CLIENT_CLASS_PATH + "LoadBalancerClientExtensionPublishedStreams");

		// The process classes replace the list above; the add classes extend it.
		String processClasses = getSetting(LOADBALANCER_CLIENT_PROCESS_CLASSES, null);
		// Replaces the whole list, including the base client properties class, with the class
		// names parsed from the setting.
		if (processClasses != null)
			classNames = new ArrayList<String>(HTTPUtils.expandHTTPHeadersStr(processClasses).keySet());
		String addClasses = getSetting(LOADBALANCER_CLIENT_PROCESS_ADD_CLASSES, null);
		// Appended after the list; a name already in it is loaded again as a second instance.
		if (addClasses != null)
			classNames.addAll(HTTPUtils.expandHTTPHeadersStr(addClasses).keySet());

		boolean extensionDebug = getSettingBoolean(ILoadBalancerServer.LOADBALANCER_DEBUG_CLIENT_EXTENSION, false);
		for (String className : classNames)
		{
			try
			{
				// Needs a public no-argument constructor. Any failure, whether the class is
				// missing, has the wrong type or throws in init, skips only that class.
				ILoadBalancerClientDataExtension extension = (ILoadBalancerClientDataExtension) Class.forName(className).getDeclaredConstructor().newInstance();
				extension.setLogger(logger);
				extension.setDebug(extensionDebug);
				extension.init(props, server, vhosts);
				extension.setActive(true);
				addClientDataExtension(extension);
			}
			catch (Exception e)
			{
				logger.LogMessageInfo(CLASS.toString(), "init() Client extension not loaded: " + className + ": " + e);
			}
		}

		// Reached even if no extension loaded; reports then carry only Client-ClientName.
		active = true;
		logger.LogMessageInfo(CLASS.toString(), "init() Client '" + clientName + "' reporting to " + communication.getServerScheme() + "://" + serverIP + ":" + serverPort + "/" + communication.getServerPath());
	}

	/**
	 * The vhost's setting when a vhost is given and sets it, else the one from props.
	 */
	private String getSetting(String key, String defaultValue)
	{
		// The props value comes first and is then used as the vhost's default. Example: props "x"
		// with the vhost unset gives "x"; a vhost "y" gives "y".
		String value = props.getPropertyStr(key, defaultValue);
		if (vhost != null)
			value = vhost.getProperties().getPropertyStr(key, value);
		return value;
	}

	private boolean getSettingBoolean(String key, boolean defaultValue)
	{
		// Only "true", in any case and after trimming, gives true; "yes" or "1" gives false.
		return Boolean.parseBoolean(getSetting(key, String.valueOf(defaultValue)).trim());
	}

	/**
	 * The general enable key, overridden by the client key.
	 */
	private boolean getEnabled(String key, String clientKey, boolean defaultValue)
	{
		return getSettingBoolean(clientKey, getSettingBoolean(key, defaultValue));
	}

	@Override
	public void run()
	{
		// If init returned early, active is false and the short-circuit keeps communication, which
		// may be null, from being called.
		while (active && communication.getActive())
		{
			// A new map on each pass, so a key an extension stops returning does not carry over to
			// later reports.
			Map<String, String> dataSet = new HashMap<String, String>();
			for (ILoadBalancerClientDataExtension extension : extensions)
			{
				// One extension that throws loses only its own values for this pass; the others
				// still report.
				try
				{
					Map<String, String> values = extension.processClientInformation(props, server, vhosts);
					for (String key : values.keySet())
						dataSet.put(extension.getComponentName() + "-" + key, values.get(key));
				}
				catch (Exception e)
				{
					logger.LogMessageError(CLASS.toString(), "run() " + extension.getComponentName() + " failed: " + e);
				}
			}
			// Put last, so it overrides any extension value that produces the same key. The load
			// balancer logs this key when it drops a client.
			dataSet.put("Client-ClientName", clientName);
			// updateDataSet catches its own failures; run learns the outcome only through the
			// communication's active and connected flags.
			communication.updateDataSet(dataSet);

			try
			{
				Thread.sleep(REPORT_INTERVAL);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		// Tells a STOP from the other exits; the null check covers a run after an early return in
		// init.
		if (communication != null && !communication.getActive())
			logger.LogMessageInfo(CLASS.toString(), "run() Client '" + clientName + "' stopped by the load balancer, no longer reporting");
		// Cleared on every exit, so getActive reports false after a STOP or an interrupt too.
		active = false;
	}

	@Override
	public boolean getStatus()
	{
		// False before init, after a failed init, and after any exchange that did not return
		// COMMUNICATIONS_OK.
		return communication != null && communication.getConnected();
	}

	@Override
	public void addClientDataExtension(ILoadBalancerClientDataExtension extension)
	{
		extensions.add(extension);
	}

	@Override
	public boolean getDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(boolean value)
	{
		debug = value;
	}

	@Override
	public boolean getActive()
	{
		return active;
	}

	@Override
	public void setActive(boolean value)
	{
		active = value;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public String getClientName()
	{
		return clientName;
	}

	@Override
	public void setClientName(String name)
	{
		// Changes only the name put in each report; the communication keeps the name it was given
		// in init.
		clientName = name;
	}

	@Override
	public String getServerPort()
	{
		return serverPort;
	}

	@Override
	public void setServerPort(String port)
	{
		serverPort = port;
	}

	@Override
	public String getServerIP()
	{
		return serverIP;
	}

	@Override
	public void setServerIP(String ip)
	{
		// After init this changes only this field; the communication and its requester keep the
		// address set in init.
		serverIP = ip;
	}

	@Override
	public String getServerKey()
	{
		return serverKey;
	}

	@Override
	public void setServerKey(String key)
	{
		serverKey = key;
	}
}
