/*
 * Acts as the load balancer. init reads the key, builds the communication and response processor
 * by class name, loads the data extensions under their component names and picks the decisions
 * from a configured order. processClientRequest stamps each report with its source address and
 * port, then hands it with this server to the response processor, which can add or remove clients.
 * processServerDataExtensions copies the clients in state OK and passes them through each decision
 * in order, taking the first one left. run removes timed-out clients every five seconds. The
 * clients map is guarded by synchronising on the map itself.
 */
package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The load balancer role: it keeps the registered clients, answers their reports through the
 * communication and process response classes, chooses a client for each request through the
 * decision extensions, and drops the clients that have gone silent.
 */
public class LoadBalancerServer extends Thread implements ILoadBalancerServer {
    private static final Class<LoadBalancerServer> CLASS = LoadBalancerServer.class;
    /**
     * A timed-out client can stay listed for up to this long after it times out.
     */
    private static final long TIMEOUT_CHECK_INTERVAL = 5000;

    private boolean debug = false;
    private boolean active = false;
    private Logger logger = null;
    private WMSProperties properties = null;
    private IVHost vHost = null;
    private String serverKey = "";
    private String serverXMLParserClass = LOADBALANCER_BASE_CLASS_PATH + ".server.LoadBalancerServerXMLParser";
    private String serverProcessResponseClass = LOADBALANCER_BASE_CLASS_PATH + ".server.LoadBalancerServerProcessResponse";
    private String communicationClass = LOADBALANCER_BASE_CLASS_PATH + ".server.LoadBalancerServerCommunication";
    private ILoadBalancerServerCommunication serverCommunication = null;
    private ILoadBalancerServerProcessResponse processResponse = null;
    /**
     * Keyed by client ID. Every access here locks the map; getClients hands out the live map, so
     * callers must lock it too.
     */
    private final HashMap<String, ILoadBalancerServerClient> clients = new HashMap<String, ILoadBalancerServerClient>();
    /**
     * Keeps load order. A later extension with the same component name replaces the earlier one
     * but keeps its position.
     */
    private final Map<String, ILoadBalancerServerDataExtension> serverDataExtensions = new LinkedHashMap<String, ILoadBalancerServerDataExtension>();
    /**
     * Decisions are read while other threads may add or remove them; each loop sees a snapshot and
     * never throws ConcurrentModificationException.
     */
    private final List<String> serverDecisions = new CopyOnWriteArrayList<String>();

    @Override
    public void init(WMSProperties properties, IVHost vHost) {
        this.properties = properties;
        this.vHost = vHost;

        serverKey = getSetting(LOADBALANCER_KEY, serverKey);
        // An early return leaves active false, so the run loop exits at once.
        if (serverKey.length() != COMMUNICATIONS_KEY_LENGTH) {
            logger.LogMessageInfo(CLASS.toString(), "init() loadbalanceKey must be " + COMMUNICATIONS_KEY_LENGTH + " characters, load balancer not starting");
            return;
        }

        communicationClass = getSetting(LOADBALANCER_SERVER_COMMUNICATION_CLASS, communicationClass);
        serverProcessResponseClass = getSetting(LOADBALANCER_SERVER_PROCESS_RESPONSE_CLASS, serverProcessResponseClass);
        try {
            serverCommunication = (ILoadBalancerServerCommunication) Class.forName(communicationClass).getDeclaredConstructor().newInstance();
            processResponse = (ILoadBalancerServerProcessResponse) Class.forName(serverProcessResponseClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logger.LogMessageError(CLASS.toString(), "init() Class not found, load balancer not starting: " + e);
            return;
        }

        // Must be set before serverCommunication.init, which builds the ciphers from them.
        serverCommunication.setDecrytorClass(getSetting(LOADBALANCER_DECRYPTOR_CLASS, serverCommunication.getDecryptorClass()));
        serverCommunication.setEncrytorClass(getSetting(LOADBALANCER_ENCRYPTOR_CLASS, serverCommunication.getEncryptorClass()));
        serverCommunication.setServerKey(serverKey);
        serverCommunication.setLogger(logger);
        // Only "true", in any case, turns on HTTP debug.
        serverCommunication.setDebug(Boolean.parseBoolean(getSetting(LOADBALANCER_DEBUG_HTTP_COMMS, "false")));
        if (!serverCommunication.init()) {
            logger.LogMessageInfo(CLASS.toString(), "init() Communication not available, load balancer not starting");
            return;
        }
        processResponse.setLogger(logger);

        // The process classes, in the same list form as loadbalanceHTTPOutputClasses, and the add
        // classes after them.
        List<String> classNames = new ArrayList<String>(HTTPUtils.expandHTTPHeadersStr(
                getSetting(LOADBALANCER_SERVER_PROCESS_CLASSES, LOADBALANCER_BASE_CLASS_PATH + ".server.LoadBalancerServerExtensionBandwidth")).keySet());
        String addClasses = getSetting(LOADBALANCER_SERVER_PROCESS_ADD_CLASSES, null);
        // Added after the process classes; a name listed in both is loaded twice and the second
        // replaces the first under its component name.
        if (addClasses != null) {
            classNames.addAll(HTTPUtils.expandHTTPHeadersStr(addClasses).keySet());
        }
        boolean extensionDebug = Boolean.parseBoolean(getSetting(LOADBALANCER_DEBUG_SERVER_EXTENSION, "false"));
        for (String className : classNames) {
            try {
                // Needs a public no-argument constructor; any failure skips only that class.
                ILoadBalancerServerDataExtension extension = (ILoadBalancerServerDataExtension) Class.forName(className).getDeclaredConstructor().newInstance();
                extension.setLogger(logger);
                extension.setDebug(extensionDebug);
                // Gets the server's shared properties, not the vhost's.
                extension.init(properties);
                extension.setActive(true);
                addServerDataExtension(extension);
            } catch (Exception e) {
                logger.LogMessageInfo(CLASS.toString(), "init() Server extension not loaded: " + className + ": " + e);
            }
        }

        // Only the names that match an extension become decisions.
        for (String decision : getSetting(LOADBALANCER_SERVER_DECISION_ORDER, LOADBALANCER_SERVER_DECISION_ORDER_DEFAULT).split(",")) {
            // Example: order "A, B, C" with only A and C loaded gives the decisions [A, C]. A name
            // repeated in the order is added twice and runs twice.
            if (serverDataExtensions.containsKey(decision.trim())) {
                addServerDecision(decision.trim());
            }
        }

        // Set even with no decisions; each request then gets the first OK client in the map's
        // iteration order.
        active = true;
        logger.LogMessageInfo(CLASS.toString(), "init() Load balancer active, extensions " + getServerDataExtensionNames() + ", decisions " + serverDecisions);
    }

    /**
     * The vhost's setting when a vhost is given and sets it, else the one from the properties.
     */
    private String getSetting(String key, String defaultValue) {
        // The vhost value wins when set; otherwise the properties value or the default.
        String value = properties.getPropertyStr(key, defaultValue);
        if (vHost != null) {
            value = vHost.getProperties().getPropertyStr(key, value);
        }
        return value;
    }

    @Override
    public void run() {
        while (active) {
            // The lock is held only for the scan, not during the sleep, so adds and removes are
            // not blocked while the thread waits.
            synchronized (clients) {
                Iterator<ILoadBalancerServerClient> iterator = clients.values().iterator();
                while (iterator.hasNext()) {
                    ILoadBalancerServerClient client = iterator.next();
                    if (client.getTimeOut()) {
                        logger.LogMessageInfo(CLASS.toString(), "run() Client timed out and removed: " + client.getAttribute("Client-ClientName"));
                        // Removal must go through the iterator; removing through the map inside
                        // this loop would throw ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
            try {
                Thread.sleep(TIMEOUT_CHECK_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the loop but leaves active unchanged, so getStatus still
                // returns true.
                break;
            }
        }
    }

    @Override
    public HashMap<String, String> processClientRequest(IHTTPRequest request, Map<String, String> attributes, String clientID) {
        // Overwrites any same-named keys the client sent, so the source IP and port come from the
        // connection itself. The caller's map is changed in place.
        attributes.put("Client-SourceIP", request.getRemoteAddr());
        attributes.put("Client-DestinPort", String.valueOf(request.getServerPort()));
        // Passes this server so that the processor can register, update or remove the client.
        return processResponse.processCommunicationInformation(attributes, this, clientID);
    }

    @Override
    public ILoadBalancerServerClient processServerDataExtensions(Map<String, String> valueList) {
        // Copied under the lock so that the extensions run without holding it; a client added
        // later is not seen by this call.
        List<ILoadBalancerServerClient> candidates = new ArrayList<ILoadBalancerServerClient>();
        synchronized (clients) {
            for (ILoadBalancerServerClient client : clients.values()) {
                // Matched ignoring case, so "ok" also counts.
                if (client.getState().equalsIgnoreCase("OK")) {
                    candidates.add(client);
                }
            }
        }
        for (String decision : serverDecisions) {
            // An empty or null list ends the loop early, and the method then returns null.
            if (candidates == null || candidates.isEmpty()) {
                break;
            }
            // Each decision gets the list the previous one returned, so the order of decisions
            // decides which filter runs first.
            candidates = serverDataExtensions.get(decision).processClientInformation(candidates, valueList);
        }
        // The first client left after all decisions wins.
        ILoadBalancerServerClient chosen = (candidates == null || candidates.isEmpty()) ? null : candidates.get(0);
        if (debug) {
            logger.LogMessageDebug(CLASS.getName(), "Client chosen: " + (chosen == null ? "none" : chosen.getClientHost()));
        }
        return chosen;
    }

    @Override
    public HashMap<String, ILoadBalancerServerClient> getClients(boolean clientList) {
        // The live map, not a copy.
        return clients;
    }

    @Override
    public boolean addClient(ILoadBalancerServerClient client) {
        synchronized (clients) {
            // A client with an ID already listed replaces the earlier entry.
            clients.put(client.getClientID(), client);
        }
        return true;
    }

    @Override
    public ILoadBalancerServerClient removeClient(ILoadBalancerServerClient client) {
        synchronized (clients) {
            // Returns the removed client, or null if the ID was not listed.
            return clients.remove(client.getClientID());
        }
    }

    @Override
    public ILoadBalancerServerClient removeClient(String clientIP) {
        synchronized (clients) {
            for (ILoadBalancerServerClient client : clients.values()) {
                // Removes only the first client whose host equals the given address, and stops
                // iterating right after the removal.
                if (clientIP.equals(client.getClientHost())) {
                    return clients.remove(client.getClientID());
                }
            }
        }
        return null;
    }

    @Override
    public void addServerDataExtension(ILoadBalancerServerDataExtension extension) {
        // A second extension with the same component name replaces the first.
        serverDataExtensions.put(extension.getComponentName(), extension);
    }

    @Override
    public void removeServerDataExtension(String extension) {
        serverDataExtensions.remove(extension);
        // Also drops the first decision with the same name, so no decision points to a removed
        // extension.
        serverDecisions.remove(extension);
    }

    @Override
    public ILoadBalancerServerDataExtension getServerDataExtension(String extension) {
        return serverDataExtensions.get(extension);
    }

    @Override
    public List<String> getServerDataExtensionNames() {
        return new ArrayList<String>(serverDataExtensions.keySet());
    }

    @Override
    public void addServerDecision(String extension) {
        // processServerDataExtensions looks the name up among the component names, so it must
        // match a loaded extension.
        serverDecisions.add(extension);
    }

    @Override
    public void removeServerDecision(String extension) {
        serverDecisions.remove(extension);
    }

    @Override
    public List<String> getServerDecisionList() {
        // The live list; changes made through it change the decisions used for later requests.
        return serverDecisions;
    }

    @Override
    public ILoadBalancerServerCommunication getServerCommunication() {
        return serverCommunication;
    }

    @Override
    public boolean getStatus() {
        return active;
    }

    @Override
    public boolean getDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean logDebug) {
        this.debug = logDebug;
    }

    @Override
    public boolean getActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        // Setting false ends the timeout loop after the current sleep.
        this.active = active;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String getServerKey() {
        return serverKey;
    }

    @Override
    public void setServerKey(String serverKey) {
        // After init this does not reach serverCommunication, which keeps the key it was given in
        // init.
        this.serverKey = serverKey;
    }

    @Override
    public String getServerXMLParserClass() {
        return serverXMLParserClass;
    }

    @Override
    public void setServerXMLParserClass(String serverXMLParserClass) {
        this.serverXMLParserClass = serverXMLParserClass;
    }

    @Override
    public String getServerProcessResponseClass() {
        return serverProcessResponseClass;
    }

    @Override
    public void setServerProcessResponseClass(String serverProcessResponseClass) {
        this.serverProcessResponseClass = serverProcessResponseClass;
    }

    @Override
    public String getCommunicationClass() {
        return communicationClass;
    }

    @Override
    public void setCommunicationClass(String communicationClass) {
        this.communicationClass = communicationClass;
    }
}
