/*
 * Builds a SMIL document that points at a server client chosen by the load-balancer server object.
 * Client details go into a string map for that choice, and the provider's getLoadBalancedPath
 * splits the request path. The meta base joins scheme, client host and application path, and the
 * switch holds either one video per asset and bitrate pair or a single video for the requested
 * file. Each video carries the filtered query, and the connection is counted before the document
 * is built.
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

public class LoadBalancerHTTPSMIL implements ILoadBalancerHTTPExtension {
 	
	private static final Class<LoadBalancerHTTPSMIL> CLASS = LoadBalancerHTTPSMIL.class;
	private final String COMPONENT_NAME = "SMIL";
	private boolean debug = false;
	private boolean active = true;
	private Logger logger = null;
	
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean getActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public String processHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp,String streamName,ILoadBalancerServer loadBalancerServerObject)
	{
			 // Get the parameters and URL
	    	Map<String, List<String>> requestUrlMap = req.getParameterMap();
	    	String requestURL = req.getRequestURL();
	    	String origQuerryString = req.getQueryString();
			
	        // initiate variables for SMIL Output
	   		String outputString = "";
	   		// Used in the meta base unless a scheme parameter overrides it.
	   		String scheme = "rtmp";
	   		String assets = "";
	   		String bitrates = "";
	        
	    	// Get the IP address
	        String ClientIP = req.getRemoteAddr();
			// The IP parameter overrides the socket address; an empty value list gives INVALID.
			if(requestUrlMap.containsKey("IP")) {
				// We have IP Parameter - extract it
				try {
					ClientIP =  requestUrlMap.get("IP").get(0);
				} catch (Exception e) {

					// IP Parameter could not be read
					ClientIP = "INVALID";
				}
			}
			
			// Create Data to pass through
			Map<String, String> clientData = new HashMap<String, String>();
			clientData.put("ClientIP", ClientIP);
			clientData.put("ClientStream", streamName);
			clientData.put("ClientQueryString", origQuerryString);
			// Holds "true" or "false" from the secure flag, not a URL scheme.
			clientData.put("ClientScheme", (req.isSecure()) ? "true" : "false");
			clientData.put("ClientPort", String.valueOf(req.getServerPort()));
			
	   		// Scheme
	   		if(requestUrlMap.containsKey("scheme")) {
	   			scheme= requestUrlMap.get("scheme").get(0);
	   		}
	   		
	   		// Assets
	   		if(requestUrlMap.containsKey("assets")) {
	   			assets = requestUrlMap.get("assets").get(0);
	   		}
	   
	   		// BitRates
	   		if(requestUrlMap.containsKey("bitrates")) {
	   			bitrates = requestUrlMap.get("bitrates").get(0);
	   		}

	   		// A trailing .xml is cut so the path splits like a .smil request, e.g.
	   		// .../loadbalancer.smil.xml ends with loadbalancer.smil.
	   		if (requestURL.endsWith(".xml")) {
	   			requestURL = requestURL.substring(0, requestURL.length() - 4);
		    }

	   		String[] loadBalancePaths = LoadBalancerHTTPProvider.getLoadBalancedPath(requestURL);
	   
	   		ILoadBalancerServerClient client = loadBalancerServerObject.processServerDataExtensions(clientData);

	   		if(client != null) {
	   			// Increment the Counter
	   			incrementConnectionCount(client);
	   		}
	   		else {
	   			// No server available to build the SMIL for
	   			if (getDebug())
	   				logger.LogMessageDebug(CLASS.getName(), "Client is null");
	   			// A null body makes the provider write nothing back.
	   			return null;
	   		}
	        
	   		// Get the rest of the query String to pass through it
	   		String queryS = LoadBalancerHTTPProvider.removeKnownParameters(origQuerryString);

	   		// Build the SMIL
	   		outputString = "<?xml version=\"1.0\"?>\n";
	   		outputString = outputString + "<smil>\n";
	   		outputString = outputString + "<head>\n";
	   		outputString = outputString + "<meta base=\"" + LoadBalancerHTTPXML.escapeXml(scheme + "://" + client.getClientHost() + "/" + loadBalancePaths[0]) + "\" />\n";
	   		outputString = outputString + "</head>\n";
	   		outputString = outputString + "<body>\n";
	   		outputString = outputString + "<switch>\n";
	   			
	   		// Bitrate & Video Files Have values
	   		if(assets.length() != 0)
	   		{
	   			String[] assetsArray = new String[0];
				try {assetsArray = assets.split(",");} catch (Exception e) {
					assetsArray[0] = assets;
				}
	   			// Counts must match: assets a.mp4,b.mp4 with bitrates 800,1500 give two videos,
	   			// while 800 alone leaves the switch empty. A missing bitrates parameter splits to
	   			// one empty entry, so a single asset still matches, with an empty system-bitrate.
	   			String[] bitratesArray = new String[0];
				try {bitratesArray = bitrates.split(",");} catch (Exception e) {
					bitratesArray[0] = bitrates;
				}
	   	
	   			// Sizes Do Match
	   			if(assetsArray.length == bitratesArray.length)
	   			{
	   				for(int i=0;i<assetsArray.length;i++) { 
	   					// The folder from loadBalancePaths[1] is prefixed with no separator added,
	   					// and the filtered query follows inside the same src attribute.
	   					outputString = outputString + "<video src=\"" + LoadBalancerHTTPXML.escapeXml(loadBalancePaths[1] + assetsArray[i]) ; 
	   					outputString = outputString + LoadBalancerHTTPXML.escapeXml(queryS); 
	   					outputString = outputString + "\" system-bitrate=\"" + LoadBalancerHTTPXML.escapeXml(bitratesArray[i]) + "\"/>\n"; 
	   				}
	   			}
	   		}
	   		else
	   		{
	   			// Without assets, the transformed file name is used, e.g. mp4:stream.mp4 for
	   			// stream.mp4.
	   			outputString = outputString + "<video src=\"" + LoadBalancerHTTPXML.escapeXml(loadBalancePaths[1] + loadBalancePaths[2]);
	   			outputString = outputString + LoadBalancerHTTPXML.escapeXml(queryS);
	   			outputString = outputString + "\" />\n";
	   		}
	   		
	   		outputString = outputString + "</switch>\n";
	   		outputString = outputString + "</body>\n";
	   		outputString = outputString + "</smil>\n";
	   			
	       	if (getDebug())
	       		logger.LogMessageDebug(CLASS.getName(), "SMIL Output: " + outputString);
	   			
	   		return outputString;
	}

	
}
