package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The type Load Balancer Server Client.
 */
public class LoadBalancerServerClient implements ILoadBalancerServerClient {
    private boolean debug = false;
    private boolean active = false;
    private long lastUpdate = 0;
    private String lastState = "";
    private String clientID = "";
    private HashMap<String, String> attributes = null;
    private Logger logger = null;

    public LoadBalancerServerClient() {
        attributes = new HashMap<String, String>();
    }

    /**
     * Gets client id.
     *
     * @return the client id
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * Sets client id.
     *
     * @param clientID the client id
     */
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * Get debug boolean.
     *
     * @return the boolean
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * Sets debug.
     *
     * @param logDebug the log debug
     */
    public void setDebug(boolean logDebug) {
        this.debug = logDebug;
    }

    /**
     * Gets logger.
     *
     * @return the logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Sets logger.
     *
     * @param logger the logger
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Get active boolean.
     *
     * @return the boolean
     */
    public boolean getActive() {
        return active;
    }

    /**
     * Sets active.
     *
     * @param active the active
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Gets last update.
     *
     * @return the last update
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Sets last update.
     *
     * @param lastUpdate the last update
     */
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Checks whether the last update (in seconds) was more than one minute ago.
     *
     * @return the boolean
     */
    public boolean getTimeOut() {
        // lastUpdate is compared in epoch seconds, so callers must store seconds, not
        // milliseconds. Zero means never updated and never times out. Example: with now at
        // 1000060500 ms, the cutoff is 1000060 - 60 = 1000000, so a lastUpdate of 999999 times
        // out.
        return getLastUpdate() > 0 && System.currentTimeMillis() / 1000 - 60 > getLastUpdate();
    }

    /**
     * Gets state.
     *
     * @return the state
     */
    public String getState() {
        return lastState;
    }

    /**
     * Sets state.
     *
     * @param state the state
     */
    public void setState(String state) {
        this.lastState = state;
    }

    /**
     * Gets attributes.
     *
     * @return the attributes
     */
    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Gets attribute.
     *
     * @param key the key
     * @return the attribute
     */
    public String getAttribute(String key) {
        String rval = null;
        if (attributes != null) {
            if (attributes.containsKey(key)) {
                rval = attributes.get(key);
            }
        }
        return rval;
    }

    /**
     * Update client.
     *
     * @param map the map
     */
    public void updateClient(Map<String, String> map) {
        if (attributes != null && map != null) {
            synchronized (attributes) {
                // The clear and refill happen inside one lock, so readers using the same monitor
                // never see a half-replaced map. Unlocked readers such as getScheme can still see
                // it empty.
                attributes.clear();
                for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    attributes.put(key, map.get(key));
                }
            }
        }
    }

    /**
     * Add attribute.
     *
     * @param key   the key
     * @param value the value
     */
    public void addAttribute(String key, String value) {
        // This locks the attributes map itself, the same monitor used by updateClient and
        // getClientHost.
        synchronized (attributes) {
            attributes.put(key, value);
        }
    }

    /**
     * Build the host for the client.
     * This uses the clients view of the world consisting of Client-SourceIP and the
     * DestinPort that the client was connected to, either of which can be overridden by the
     * forced IP and port attributes. The port is only appended when it is not the default
     * port for the scheme. If no source IP is available, null is returned.
     *
     * @return the client host
     */
    public String getClientHost() {
        String rval = "";
        String rPort = "";

        // Reads of several attributes happen under the same monitor as updateClient, so a
        // concurrent refresh cannot mix an old IP with a new port.
        synchronized (attributes) {
            rval = getAttribute("Client-SourceIP");
            rPort = getAttribute("Client-DestinPort");

            // The force attributes win over the connection values even when their value is null,
            // which makes rval null.
            if (getAttributes().containsKey("ClientExtensionBaseClientProperties-loadbalanceClientForceIP")) {
                rval = getAttribute("ClientExtensionBaseClientProperties-loadbalanceClientForceIP");
            }

            if (getAttributes().containsKey("ClientExtensionBaseClientProperties-loadbalanceClientForcePort")) {
                rPort = getAttribute("ClientExtensionBaseClientProperties-loadbalanceClientForcePort");
            }

            // The port is dropped only when it matches the scheme default. For example, "http"
            // with "80" gives "host", while "https" with "80" gives "host:80".
            if (rval != null && rPort != null && rPort.length() != 0) {
                if (!isSecure() && !rPort.equalsIgnoreCase("80")) {
                    rval = rval + ":" + rPort;
                }

                if (isSecure() && !rPort.equalsIgnoreCase("443")) {
                    rval = rval + ":" + rPort;
                }
            }
        }

        return rval;
    }

    /**
     * Gets scheme of connection.
     *
     * @return the scheme
     */
    public String getScheme() {
        String rval = "http";
        //Do we have overriding settings at the client level?
        if (getAttributes().containsKey("ClientExtensionBaseClientProperties-loadbalanceClientForceScheme")) {
            // If the forced scheme attribute maps to null, this returns null and isSecure will
            // throw.
            rval = getAttribute("ClientExtensionBaseClientProperties-loadbalanceClientForceScheme");
        }

        return rval;
    }

    /**
     * Is secure server.
     *
     * @return the boolean
     */
    public boolean isSecure() {
        boolean rval = false;
        // Any scheme ending in "s" counts as secure. "https" and "wss" both match, and the check
        // is case-sensitive.
        if (getScheme().endsWith("s")) {
            rval = true;
        }
        return rval;
    }

    @Override
    /**
     * Copy values from a given serverClient object into this one
     */
    public void copyServerClient(ILoadBalancerServerClient templateClient) {
        //Copy Attributes array
        HashMap<String, String> attributes = templateClient.getAttributes();
        // Template keys are merged into the existing map, which is not cleared first, so keys
        // absent from the template survive. This loop is not synchronized.
        for (String key : attributes.keySet()) {
            this.attributes.put(key, attributes.get(key));
        }

        //Copy Object attributes
        this.setClientID(templateClient.getClientID());
        this.setLogger(templateClient.getLogger());
        this.setDebug(templateClient.getDebug());
        this.setActive(templateClient.getActive());
        this.setLastUpdate(templateClient.getLastUpdate());
        this.setState(templateClient.getState());
    }

}
