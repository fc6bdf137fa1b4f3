/*
 * Serves an HTML status page of load-balancer clients and carries out the pause and remove actions
 * that the page's own forms submit. processHTTPRequest first reads the "command" and "client"
 * query parameters. If they name a known client, it changes that client's state, waits about a
 * second through mySleep and answers with a 302 back to the request URL so the browser reloads the
 * table. Otherwise it builds the page: the decision servers, then one table row per client, with
 * each value passed through escapeHtml. The host sets logger, debug and active through the
 * extension interface, and only logger is read here.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class LoadBalancerHTTPServer implements ILoadBalancerHTTPExtension
{
    /**
     * Used as the source label in log messages, through toString.
     */
    private static final Class<LoadBalancerHTTPServer> CLASS = LoadBalancerHTTPServer.class;
    /**
     * Returned by getComponentName as this extension's name.
     */
    private final String COMPONENT_NAME = "serverinfo";

    // ---------------------------------------------------------------------
    // member variables
    private boolean debug = false;
    /**
     * Only stored and returned in this class; nothing here checks it before handling a request.
     */
    private boolean active = true;

    /**
     * Must be set through setLogger before a pause or remove command arrives, because those
     * branches log through it without a null check.
     */
    private Logger logger = null;

    // ---------------------------------------------------------------------
    // lifecycle methods

    public LoadBalancerHTTPServer()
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
        // Empty defaults make a request without parameters fall through to the listing, since ""
        // matches no command.
        String command = "";
        String client = "";

        Map<String, List<String>> parameters = req.getParameterMap();

        HashMap<String, ILoadBalancerServerClient> clientList = server.getClients(true);

        if (parameters.containsKey("command"))
        {
            // Only the first value is used when a parameter repeats.
            command = parameters.get("command").get(0);
        }

        if (parameters.containsKey("client"))
        {
            client = parameters.get("client").get(0);
        }

        // Toggle: a state of "pause" in any case becomes "OK", and any other state becomes
        // "pause", including "STOP".
        if (command.equalsIgnoreCase("pauseclient") && clientList.containsKey(client))
        {
            if (clientList.get(client).getState().equalsIgnoreCase("pause"))
            {
                logger.LogMessageInfo(CLASS.toString(), "Client: UnPause: " + clientList.get(client).getAttribute("Client-ClientName"));
                clientList.get(client).setState("OK");
            }
            else
            {
                logger.LogMessageInfo(CLASS.toString(), "Client: Pause: " + clientList.get(client).getAttribute("Client-ClientName"));
                clientList.get(client).setState("pause");
            }
            // Blocks the request thread for at least 1000 ms before replying.
            this.mySleep(1000);
            resp.setHeader("Location", req.getRequestURL());
            resp.setResponseCode(302);
            // The null return means no body is produced, so the redirect is the whole reply.
            return null;
        }
        if (command.equalsIgnoreCase("removeclient") && clientList.containsKey(client))
        {
            // Only a client in state "OK" is stopped; paused or already stopped clients are left
            // as they are but still redirected.
            if (clientList.get(client).getState().equalsIgnoreCase("OK"))
            {
                logger.LogMessageInfo(CLASS.toString(), "Client: Stopped: " + clientList.get(client).getAttribute("Client-ClientName"));
                clientList.get(client).setState("STOP");
            }
            this.mySleep(1000);
            resp.setHeader("Location", req.getRequestURL());
            resp.setResponseCode(302);
            return null;
        }

        Iterator<String> decisionServers = server.getServerDecisionList().iterator();

        String retString = "<title>" + escapeHtml(req.getRequestURI()) + "</title>\n";
        retString += "<br />\n";
        retString += "<h2>Decisions enabled : ";
        String decisions = "";
        // Joins the names with commas and then trims the last one, so ["a","b"] gives "a,b," and
        // then "a,b", and an empty list leaves an empty heading.
        while (decisionServers.hasNext())
            decisions += decisionServers.next() + ",";
        if (decisions.length() > 0)
            decisions = decisions.substring(0, decisions.length() - 1);
        retString = retString + escapeHtml(decisions) + "</h2><br />\n";

        retString += "<table border=\"1\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">\n";
        retString += "<tr align=\"center\">\n";
        retString += "<td bgcolor=\"#B0B0B0\">Reference/State</td>\n";
        retString += "<td bgcolor=\"#B0B0B0\">Host/IP</td>\n";
        retString += "<td bgcolor=\"#B0B0B0\">LastUpdate</td>\n";
        retString += "<td bgcolor=\"#B0B0B0\">Conn/Limit</td>\n";
        retString += "<td bgcolor=\"#B0B0B0\">Bandwidth/Limit</td>\n";
        retString += "<td bgcolor=\"#B0B0B0\">Geo Enabled</td>\n";
        retString += "<td bgcolor=\"#B0B0B0\">State</td>\n";
        retString += "<td bgcolor=\"#B0B0B0\">Action</td>\n";
        retString += "</tr>\n";
        // The else branch spans 8 columns to match the eight header cells above.
        if (clientList.keySet().size() > 0)
        {
            for (String clientRef : clientList.keySet())
            {
                retString += "<tr align=\"center\">\n";
                retString += "<td>" + escapeHtml(clientRef) + "/" + escapeHtml(clientList.get(clientRef).getAttribute("Client-ClientName")) + "</td>\n";
                retString += "<td>" + escapeHtml(clientList.get(clientRef).getClientHost()) + "</td>\n";

                // getLastUpdate is taken as seconds and scaled to milliseconds; the 1000L keeps
                // the product in long arithmetic (90 s becomes 90000 ms).
                Date lastUpdate = new Date(clientList.get(clientRef).getLastUpdate() * 1000L);
                // A new formatter is built for each row and uses the JVM default time zone; its
                // output is digits and separators, so it is not escaped.
                DateFormat serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                serverDate.setTimeZone(TimeZone.getDefault());

                retString += "<td>" + serverDate.format(lastUpdate) + "</td>\n";

                // "NA" is shown when the count attribute is absent; each limit is read only when
                // its count is present.
                String currentConns = "NA";
                String clientLimit = "NA";
                String currentBW = "NA";
                String clientBWLimit = "NA";

                if (clientList.get(clientRef).getAttributes().containsKey("ClientExtensionConnectionCounts-loadbalanceClientConnectionCount"))
                {
                    currentConns = clientList.get(clientRef).getAttribute("ClientExtensionConnectionCounts-loadbalanceClientConnectionCount");
                    clientLimit = clientList.get(clientRef).getAttribute("ClientExtensionConnectionCounts-loadbalanceClientConnectionLimit");
                }

                // If getAttribute returns null, escapeHtml prints it as "null".
                retString += "<td>" + escapeHtml(currentConns) + "/" + escapeHtml(clientLimit) + "</td>\n";

                String geoEnabled = "No";

                if (clientList.get(clientRef).getAttributes().containsKey("ClientExtensionBandwidth-loadbalanceClientBandwidth"))
                {
                    currentBW = clientList.get(clientRef).getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidth");
                    clientBWLimit = clientList.get(clientRef).getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidthLimit");
                }
                // The "kbps" suffix is added even to the defaults, giving "NA/NAkbps".
                retString += "<td>" + escapeHtml(currentBW) + "/" + escapeHtml(clientBWLimit) + "kbps</td>\n";

                // Geo is reported as enabled just by the presence of the country-list attribute,
                // whatever its value.
                if (clientList.get(clientRef).getAttributes().containsKey("ClientExtensionCountry-loadbalanceClientCountryList"))
                {
                    geoEnabled = "Yes";
                }

                retString += "<td>" + geoEnabled + "</td>\n";

                String state = clientList.get(clientRef).getState();

                retString += "<td>";
                // Capitalises only the first letter, so "pause" becomes "Pause"; this needs a
                // non-empty state.
                retString += escapeHtml(state.substring(0, 1).toUpperCase() + state.substring(1));
                retString += "</td>\n";

                retString += "<td>\n";

                // Each form sends a GET to the same URI, so submitting it comes back into
                // processHTTPRequest with the client and command parameters set.
                retString += "<form action=\"" + escapeHtml(req.getRequestURI()) + "\" method=\"GET\">\n";
                retString += "<input type=\"hidden\" name=\"client\" value=\"" + escapeHtml(clientRef) + "\">\n";
                retString += "<input type=\"hidden\" name=\"command\" value=\"removeclient\">\n";
                retString += "<input type=\"submit\" value=\"Remove Client\">\n";
                retString += "</form>\n";

                retString += "<form action=\"" + escapeHtml(req.getRequestURI()) + "\" method=\"GET\">\n";
                retString += "<input type=\"hidden\" name=\"client\" value=\"" + escapeHtml(clientRef) + "\">\n";
                retString += "<input type=\"hidden\" name=\"command\" value=\"pauseclient\">\n";

                // The button label follows the toggle in the pauseclient branch.
                if (state.equalsIgnoreCase("pause"))
                {
                    retString += "<input type=\"submit\" value=\"UnPause Client\">\n";
                }
                else
                {
                    retString += "<input type=\"submit\" value=\"Pause Client\">\n";
                }
                retString += "</form>\n";
                retString += "</td>\n";
                retString += "</tr>\n";
            }
        }
        else
        {
            retString += "<tr align=\"center\"><td colspan=\"8\">No Active Clients</td></tr>\n";
        }

        return retString;
    }

    /**
     * Sleeps until at least sleepMSecs of wall-clock time have passed, sleeping again for the
     * remainder after an early wake. For example, an interrupt at 300 ms of 1000 leads to a
     * further sleep of 700 ms. Returns the actual elapsed milliseconds. Exceptions from
     * Thread.sleep are swallowed, and that clears the thread's interrupt status. A zero request
     * returns after one Thread.sleep(0).
     */
    public int mySleep(long sleepMSecs)
    {
        int msRemaining = (int) sleepMSecs;
        long startTime = System.currentTimeMillis();
        while (true)
        {
            try
            {
                Thread.sleep(msRemaining);
            }
            catch (Exception e)
            {
            }
            long currentTime = System.currentTimeMillis();
            if ((currentTime - startTime) >= sleepMSecs)
            {
                return (int) (currentTime - startTime);
            }

            msRemaining = (int) (sleepMSecs - (currentTime - startTime));
        }
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b" and a
     * quote in a client reference stays inside its value attribute; String.valueOf turns null into
     * "null".
     */
    private static String escapeHtml(Object value)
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
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
