/*
 * Routes each load-balancer HTTP request to an output extension chosen by type. At bind, built-in
 * and configured extension classes are instantiated by reflection, given the provider's logger and
 * debug flag, and stored by lower-cased component name. Per request, the type comes from the type
 * parameter, else the URL's file extension, else the default output. The matching active extension
 * gets the stream path and the load-balancer server object, and its returned string becomes the
 * body. Static helpers strip known query parameters and split request paths for the extensions.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.http.HTTPProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.ReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoadBalancerHTTPProvider extends HTTPProvider2Base {

	private static final Class<LoadBalancerHTTPProvider> CLASS = LoadBalancerHTTPProvider.class;
	private static final String LOAD_BALANCER_HTTP_CLASS_PATH = "com.lanteza.wms.plugin.loadbalancer.http";
	/**
	 * Keyed by lower-cased component name; a later class with the same name replaces an earlier
	 * one, so configured classes can replace built-ins.
	 */
	private final HashMap<String, ILoadBalancerHTTPExtension> extensions = new HashMap<String, ILoadBalancerHTTPExtension>();
	String[] httpExtensionClasses = {
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPM3U8",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPManifest",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPF4M",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPDASH",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPSMIL",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPServer",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPClientRequest",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPXML",
			LOAD_BALANCER_HTTP_CLASS_PATH + ".LoadBalancerHTTPJSON" };

	ArrayList<String> loadHTTPExtensions = new ArrayList<String>(Arrays.asList(httpExtensionClasses));
	private String userHTTPHeaders = null;
	private boolean debug = true;
	/**
	 * Fallback component name used when no extension matches; it is compared with the lower-cased
	 * keys exactly as given.
	 */
	private String defaultOutput = null;
	private ILoadBalancerServer loadBalanceServer = null;
	private Logger logger = null;

	public static String removeKnownParameters(String origQuerryString) {
		// An empty query gives "" and a non-empty one gets a leading "?", so the regex in
		// removetriggerParameters can match the first parameter too.
		String output = (origQuerryString.length() == 0) ? "" : "?" + origQuerryString;

		// E.g. "type=smil&x=1" becomes "?type=smil&x=1", then "&x=1" once type is cut, then "?x=1"
		// below.
		output = removetriggerParameters(output, "assets");
		output = removetriggerParameters(output, "bitrates");
		output = removetriggerParameters(output, "scheme");
		output = removetriggerParameters(output, "request");
		output = removetriggerParameters(output, "type");
		output = removetriggerParameters(output, "manifestType");
		// Change leading "&" to "?"
		if (output.startsWith("&"))
			output = "?" + output.substring(1);

		return output;
	}

	public static String removetriggerParameters(String query, String paramName) {
		String output = "";
		String cuts = "";
		// Only a whole parameter name, led by '?' or '&', matches; every occurrence is removed.
		Matcher param = Pattern.compile("[?&]" + Pattern.quote(paramName) + "(=|&|$)").matcher(query);

		if (param.find()) {
			// before ends just ahead of the '?' or '&', and after starts at the parameter name,
			// one character past it.
			String before = query.substring(0, param.start());
			String after = query.substring(before.length() + 1);

			// cuts keeps the rest from the next '&' on; with none, the matched parameter ran to
			// the end and nothing is kept. E.g. "?a=1&type=x&b=2" recurses on "?a=1&b=2".
			if (after.indexOf("&") > 0)
				cuts = after.substring(after.substring(0, after.indexOf("&")).length());

			output = removetriggerParameters(before + cuts, paramName);
		} else
			output = query;
		return output;
	}

	public static String[] getLoadBalancedPath(String requestURL) {
		String[] output = new String[5];
		String[] pathSplit = new String[0];
		try {pathSplit = requestURL.split("/");}
		catch (Exception e) { pathSplit[0] = requestURL; }
		String streamType = null;
		String Base = "";
		int callPoint = 1;

		if (pathSplit.length < 2)
			return pathSplit;

		// Determine if it is SMIL
		if (requestURL.endsWith("/" + "loadbalancer.smil"))
		{
			// For a path ending in loadbalancer.smil, the file name is the segment before it, and
			// that segment stays out of the base.
			callPoint = 2;
		}

		String fileName = pathSplit[pathSplit.length - callPoint];
		// More than four segments with no ':' in the third means segments 1 and 2 are application
		// and instance; otherwise the instance defaults to _definst_. E.g.
		// host/live/inst/folder/stream.mp4 gives live/inst, folder and mp4:stream.mp4, leaving
		// slots 3 and 4 null.
		if ((pathSplit.length > 4) && !pathSplit[2].contains(":"))
		{
			for (int x = 3; x < pathSplit.length - callPoint; x++) {
				Base = Base + pathSplit[x] + "/";
			}
			streamType = pathSplit[1] + "/" + pathSplit[2];
		} else {
			for (int x = 2; x < pathSplit.length - callPoint; x++) {
				Base = Base + pathSplit[x] + "/";
			}
			streamType = pathSplit[1] + "/" + "_definst_";
		}
		if (Base.length() > 0)
			Base = Base.substring(0, Base.length() - 1);
		output[0] = streamType;
		output[1] = Base;
		output[2] = transformFormatFile(Base, fileName);

		return output;
	}

	public static String transformFormatFile(String base, String fileName) {
		String transformed = "";

		// A name or base that already holds a ':' prefix is returned unchanged.
		if(fileName.contains(":"))return fileName;

		try {
			String[] firstTest = base.split(":");
			if (firstTest.length > 1)
				return fileName;
		} catch (Exception e) {
			return fileName;
		}

		try {
			// Only the text between the first and second dot counts as the extension, so a.b.mp4
			// comes back unchanged while Stream.MP4 becomes MP4:Stream.MP4.
			String[] basicSplit = fileName.split("\\.");
			if (basicSplit.length == 1)
				return fileName;

			String[] formats = { "flv", "mp4", "mov" };
			boolean extFound = false;
			for (int i = 0; i < formats.length; i++) {
				if (formats[i].equalsIgnoreCase(basicSplit[1])) {
					extFound = true;
				}
			}
			if (!extFound)
				return fileName;
			else
				transformed = basicSplit[1] + ":" + basicSplit[0] + "." + basicSplit[1];

		} catch (Exception e) {
			transformed = "mp4:" + fileName + ".mp4";
		}

		return transformed;
	}

	public void setUserHTTPHeaders(String userHTTPHeaders) {
		this.userHTTPHeaders = userHTTPHeaders;
	}

	public void setDefaultOutput(String defaultOutput) {
		this.defaultOutput = defaultOutput;
	}

	public void onBind(IVHost vhost, HostPort hostPort) {
		super.onBind(vhost, hostPort);

		String output = null;
		// On the server, loadbalanceHTTPOutputClasses wins over loadBalanceHTTPOutputClasses; the
		// vhost's pair is read only when the server has neither.
		String outputClassesDefault = Server.getInstance().getProperties().getPropertyStr("loadBalanceHTTPOutputClasses", output);
		String outputClasses = Server.getInstance().getProperties().getPropertyStr("loadbalanceHTTPOutputClasses", outputClassesDefault);

		if (outputClasses == null) {
			outputClassesDefault = vhost.getProperties().getPropertyStr("loadBalanceHTTPOutputClasses", output);
			outputClasses = vhost.getProperties().getPropertyStr("loadbalanceHTTPOutputClasses", outputClassesDefault);
		}

		if (outputClasses != null) {
			// Add to ArrayList
			Map<String, String> usersClasses = HTTPUtils.expandHTTPHeadersStr(outputClasses);
			for (String key : usersClasses.keySet())
				loadHTTPExtensions.add(key);
		}

		// Start Process
		Iterator<String> itr = loadHTTPExtensions.iterator();
		while (itr.hasNext()) {
			String className = itr.next();
			try {
				// The class needs a public no-argument constructor; any failure, including a class
				// of the wrong type, is logged and that class is skipped.
				ILoadBalancerHTTPExtension httpExt = (ILoadBalancerHTTPExtension) Class.forName(className).newInstance();
				if (httpExt != null) {
					String compName = httpExt.getComponentName().toLowerCase();
					// The logger and debug flag are copied now, so setLogger and setDebug must run
					// before onBind to reach the extensions.
					httpExt.setLogger(logger);
					httpExt.setDebug(debug);
					extensions.put(compName, httpExt);
				} else {
					logger.LogMessageInfo(CLASS.toString(), "[" + vhost.getName() + "]: Class not found: " + className);
				}
			} catch (Exception e) {
				logger.LogMessageInfo(CLASS.toString(), "[" + vhost.getName() + "]: Class not found: " + className);
			}
		}
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		// When authentication fails, the challenge header text is extended with the plugin's
		// release version and build number, and nothing else is written.
		if (!doHTTPAuthentication(vhost, req, resp)) {
			String authenticateKey = resp.getHeader("WWW-Authenticate");
			resp.setHeader("WWW-Authenticate", authenticateKey.replace("Wowza Media Systems", "Wowza Media Systems Load Balancer " + ReleaseInfo.getVersion() + " build " + ReleaseInfo.getBuildNumber()));
			return;
		}

		String outputType = null;

		// Get all Parameters
		Map<String, List<String>> requestUrlMap = req.getParameterMap();
		String queryString = req.getQueryString();
		
		// The type parameter wins and is lower-cased; otherwise the URL extension is used as
		// returned, e.g. smil for loadbalancer.smil.
		if (requestUrlMap.containsKey("type")) {
			outputType = requestUrlMap.get("type").get(0).toLowerCase();
		}

		if (outputType == null) {
			// Check the Request
			outputType = getURLExtension(req.getRequestURL());
		}

		// An unknown or missing type falls back to defaultOutput, which may itself be null or
		// unknown.
		if (!extensions.containsKey(outputType)) {
			outputType = defaultOutput;
		}
		String output;
		if (outputType != null) {
			if (extensions.containsKey(outputType)) {
				ILoadBalancerHTTPExtension obj = extensions.get(outputType);

				if (obj.getActive()) {
					// Process Request
					output = obj.processHTTPRequest(vhost, req, resp, getStreamPath(req), loadBalanceServer);

					// User headers are parsed on each request and set after the extension runs, so
					// they can overwrite its headers; Connection: close is set last.
					if (this.userHTTPHeaders != null) {
						Map<String, String> httpHeaders = HTTPUtils.expandHTTPHeadersStr(this.userHTTPHeaders);
						for (String key : httpHeaders.keySet()) {
							resp.setHeader(key, httpHeaders.get(key));
						}
					}
					resp.setHeader("Connection", "close");
				} else {
					output = "Type not available";
				}
			} else {
				output = "Type not available";
			}
		} else
			output = "Type not specified";
		try
		{
			// A null or empty body, as from the Manifest redirect, writes nothing.
			if ((output != null) && (output.length() > 0))
				resp.getOutputStream().write(output.getBytes());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error("LoadBalancerHTTPProvider: " + e);
		}
	}

	public String getURLExtension(String url) {
		if (getDebug()) logger.LogMessageDebug(CLASS.getName(),"getURLExtension URL Request was " + url);
		// Takes the last path segment, drops any query, then keeps the text after the first dot.
		// E.g. a/b/playlist.m3u8?x=1 gives m3u8, file.tar.gz gives tar, and a segment with no dot
		// comes back whole.
		String[] tmpString = url.split("/");
		String lastPart = tmpString[tmpString.length - 1];
		if (getDebug()) logger.LogMessageDebug(CLASS.getName(),"LastPart is  " + lastPart);
		if (lastPart.contains("?")) {
			try {
				lastPart = lastPart.split("\\?")[0];
			} catch (Exception e) {
				lastPart = null;
			}
		}
		if (getDebug()) logger.LogMessageDebug(CLASS.getName(),"LastPart is  " + lastPart);
		if (lastPart != null && lastPart.contains(".")) {
			try {
				lastPart = lastPart.split("\\.")[1];
			} catch (Exception e) {
				lastPart = null;
			}
		}
		if (getDebug()) logger.LogMessageDebug(CLASS.getName(),"Output is  " + lastPart);
		return lastPart;
	}

	public void setLoadBalancerServerObject(ILoadBalancerServer loadBalanceServer) {
		this.loadBalanceServer = loadBalanceServer;

	}
	
	public boolean getDebug()
	{
		return this.debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public Logger getLogger()
	{
		return this.logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	public String getStreamPath(IHTTPRequest req) {
		String requestURL = req.getRequestURL();
		// Removes the text before the first '/' wherever it occurs, so host/live/s gives /live/s;
		// a URL starting with '/' has an empty first part and is returned unchanged.
		String split = requestURL.split("/")[0];
		return requestURL.replace(split, "");
	}

}
