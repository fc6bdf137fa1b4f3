/*
 * Redirects a DASH player to a chosen server with an HTTP 302. It reads the client IP and the
 * requested manifest name from the query, then checks the name against a fixed list. It passes
 * client details to the server instance to pick a host, sets the Location header and bumps that
 * host's connection count. The method always returns null; its answer lives in the response.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerHTTPDASH implements ILoadBalancerHTTPExtension{
	private static final Class<LoadBalancerHTTPDASH> CLASS = LoadBalancerHTTPDASH.class;
	private final String COMPONENT_NAME = "DASH";
	private final String DEFAULT_MANIFEST_TYPE = "manifest.mpd";
	/**
	 * Manifest file names accepted from the manifestType parameter; any other name falls back to
	 * manifest.mpd.
	 */
	String[] mpegDashExtensions = {"manifest_mpm4sav_mvlist.mpd","manifest_mvlist.mpd","manifest_mpm4sav_mvtime.mpd",
			"manifest_mvtime.mpd","manifest.mpd","manifest_mpm4sav_mvnumber.mpd","manifest_mvnumber.mpd"};
	private boolean debug = false;
	private boolean active = true;
	private Logger logger = null;

	public LoadBalancerHTTPDASH() {
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean getDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getComponentName() {
		return this.COMPONENT_NAME;
	}

	public String processHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp, String streamName, ILoadBalancerServer serverInstance) {
		Map<String, List<String>> qParams = req.getParameterMap();
		String clientIP = req.getRemoteAddr();
		String queryString = req.getQueryString();
		String manifestType = DEFAULT_MANIFEST_TYPE;
		boolean validManifest = false; //does this manifest exist
	
		//get the incoming client IP
		if (qParams.containsKey("IP")) {
			// An empty IP value list makes get(0) throw, so the IP becomes INVALID instead of the
			// socket address.
			try {
				clientIP = qParams.get("IP").get(0);
			} catch (Exception e) {
				clientIP = "INVALID";
			}
		}
		
		//Get requested manifest - if not present or incorrect, return default
		if (qParams.containsKey("manifestType")) {
			try {
				// A present but empty parameter list throws here and keeps the default; a null
				// first value is caught by the null check below.
				manifestType = qParams.get("manifestType").get(0);
				if(getDebug()) {
					logger.LogMessageDebug(CLASS.getName(), "Manifest type set to: "+manifestType);
				}
			} catch (Exception e) {
				manifestType = DEFAULT_MANIFEST_TYPE;
			}
		}
		if(manifestType == null) {
			manifestType = DEFAULT_MANIFEST_TYPE;
		}
		// Lowercasing matches the list's form, so a client sending MANIFEST_MVTIME.MPD is
		// redirected to manifest_mvtime.mpd.
		manifestType = manifestType.toLowerCase();
		
		//check this is a valid manifest format
		for(int i=0;i<this.mpegDashExtensions.length;i++) {
			if(this.mpegDashExtensions[i].equalsIgnoreCase(manifestType)) {
				validManifest = true;
				if(getDebug()) {
					logger.LogMessageDebug(CLASS.getName(), "Manifest checked as valid: "+manifestType);
				}
			}
		}
		// An unknown name, e.g. playlist.m3u8, is replaced by manifest.mpd rather than rejected,
		// so the redirect still happens.
		if(validManifest == false) {
			manifestType = DEFAULT_MANIFEST_TYPE;
			if(getDebug()) {
				logger.LogMessageDebug(CLASS.getName(), "Manifest found as  invalid restting to default: "+manifestType);
			}
		}
		
		//build the information that needs to go to the server to get back the correct host
		Map<String, String> httpClientData = new HashMap<String, String>();
		httpClientData.put("ClientIP", clientIP);
		httpClientData.put("ClientStream", streamName);
		httpClientData.put("ClientQueryString", queryString);
		String isSecureFlag = "true";
		if (!req.isSecure()) {
			isSecureFlag = "false";
		} 
		
		httpClientData.put("ClientScheme", isSecureFlag);
		httpClientData.put("ClientPort", String.valueOf(req.getServerPort()));
		
		//now we want to create the redirect so we get back the host and redirect the client			
		ILoadBalancerServerClient client = serverInstance.processServerDataExtensions(httpClientData);
		// The value removeKnownParameters returns for the query is appended verbatim to the end of
		// the redirect URL.
		String addendum = LoadBalancerHTTPProvider.removeKnownParameters(queryString);

		if (client != null) {
			String result = client.getScheme() + "://" + client.getClientHost() + streamName + "/" + manifestType + addendum;
			if (getDebug()) {
				logger.LogMessageDebug(CLASS.getName(), "Redirection URL is: " + result);
			}

			resp.setHeader("Location", result);
			resp.setResponseCode(302);
			incrementConnectionCount(client);
		} else if (getDebug()) {
			logger.LogMessageDebug(CLASS.getName(), "Client list is empty");
		}

		return null;
	}
}
