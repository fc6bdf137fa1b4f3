/*
 * Answers a load-balancing query with an XML document naming the client server chosen for the
 * caller. It collects request details (caller IP, which an "IP" parameter can override, asset
 * path, query string, secure flag and port) into a map and passes it to
 * server.processServerDataExtensions. When a client comes back, it writes that client's scheme and
 * host with the cleaned query string and calls incrementConnectionCount on it. The server version
 * and build element is always written, and the client element appears only when a client was
 * selected.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.ReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerHTTPXML implements ILoadBalancerHTTPExtension
{
    private static final Class<LoadBalancerHTTPXML> CLASS = LoadBalancerHTTPXML.class;
    /**
     * Returned by getComponentName as this extension's name.
     */
    private final String COMPONENT_NAME = "XML";

    // ---------------------------------------------------------------------
    // member variables
    private boolean debug = false;
    private boolean active = true;

    /**
     * Read only when debug is true, so it is needed only in that mode.
     */
    private Logger logger = null;

    // ---------------------------------------------------------------------
    // lifecycle methods

    public LoadBalancerHTTPXML()
    {
    }

    // ---------------------------------------------------------------------
    // property methods

    @Override
    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public boolean getDebug()
    {
        return this.debug;
    }

    @Override
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    @Override
    public boolean getActive()
    {
        return this.active;
    }

    @Override
    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public String getComponentName()
    {
        return COMPONENT_NAME;
    }

    // ---------------------------------------------------------------------
    // extension methods

    @Override
    public String processHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp, String assetPath, ILoadBalancerServer server)
    {
        Map<String, List<String>> parameters = req.getParameterMap();

        String clientIP = req.getRemoteAddr();
        String queryString = req.getQueryString();

        // An "IP" parameter replaces the remote address; if its value list is empty, get(0) throws
        // and the IP becomes "INVALID".
        if (parameters.containsKey("IP"))
        {
            try
            {
                clientIP = parameters.get("IP").get(0);
            }
            catch (Exception e)
            {
                clientIP = "INVALID";
            }
        }

        HashMap<String, String> clientProperties = new HashMap<String, String>();
        // These keys form the input to processServerDataExtensions; the secure flag goes in as the
        // string "true" or "false" and the port as decimal text.
        clientProperties.put("ClientIP", clientIP);
        clientProperties.put("ClientStream", assetPath);
        clientProperties.put("ClientQueryString", queryString);
        clientProperties.put("ClientScheme", req.isSecure() ? "true" : "false");
        clientProperties.put("ClientPort", String.valueOf(req.getServerPort()));

        ILoadBalancerServerClient responseClient = server.processServerDataExtensions(clientProperties);

        // Cleaning happens after the selection, so the extensions see the query string as received
        // while the XML carries the cleaned one.
        queryString = LoadBalancerHTTPProvider.removeKnownParameters(queryString);

        // The header is set before the body is built and returned.
        resp.setHeader("Content-Type", "text/xml");

        String retString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

        retString += "<loadbalance>\n";

        retString += "\t<server>\n";
        // Version and build are written without escaping.
        retString += "\t\t<version>" + ReleaseInfo.getVersion() + "</version>\n";
        retString += "\t\t<build>" + ReleaseInfo.getBuildNumber() + "</build>\n";
        retString += "\t</server>\n";

        if (responseClient != null)
        {
            retString += "\t<client>\n";
            retString += "\t\t<scheme>" + escapeXml(responseClient.getScheme()) + "</scheme>\n";
            retString += "\t\t<host>" + escapeXml(responseClient.getClientHost()) + "</host>\n";
            retString += "\t\t<queryString>" + escapeXml(queryString) + "</queryString>\n";
            retString += "\t\t<clientIP>" + escapeXml(clientIP) + "</clientIP>\n";
            retString += "\t\t<assetPath>" + escapeXml(assetPath) + "</assetPath>\n";
            retString += "\t</client>\n";

            // In debug mode the whole XML built so far is logged.
            if (this.getDebug())
            {
                logger.LogMessageDebug(CLASS.getName(),
                        "Redirection URL is: " + retString);
            }
            
            // The count is incremented only when a client was chosen, after its element has been
            // written.
            incrementConnectionCount(responseClient);

        }
        retString += "</loadbalance>\n";

        return retString;
    }

    /**
     * Package-level XML counterpart of the HTML escaper, using &apos; for the single quote; a null
     * value, such as an absent query string, is written as "null".
     */
    static String escapeXml(Object value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
