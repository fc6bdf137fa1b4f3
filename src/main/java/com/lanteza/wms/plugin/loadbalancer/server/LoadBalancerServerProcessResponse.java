package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers one client report: a report without an ID registers a new client, a known ID updates it,
 * a client set to STOP is told so and removed, and an unknown ID is told to REGISTER again.
 */
public class LoadBalancerServerProcessResponse implements ILoadBalancerServerProcessResponse {
    /**
     * Every log line uses this class name as its source.
     */
    private static final Class<LoadBalancerServerProcessResponse> CLASS = LoadBalancerServerProcessResponse.class;
    private boolean debug = false;
    private Logger logger = null;

    @Override
    public HashMap<String, String> processCommunicationInformation(Map<String, String> request, ILoadBalancerServer lbs, String clientID) {
        HashMap<String, String> response = new HashMap<String, String>();
        // lastUpdate is kept in epoch seconds, as LoadBalancerServerClient.getTimeOut expects.
        long now = System.currentTimeMillis() / 1000;

        // A null or empty ID marks a first report. The new ID goes back in Server-ClientID, and
        // the client is to send it with each later report.
        if (clientID == null || clientID.length() == 0) {
            LoadBalancerServerClient client = new LoadBalancerServerClient();
            client.setClientID(UUID.randomUUID().toString());
            client.updateClient(request);
            client.setLastUpdate(now);
            client.setState("OK");
            client.setActive(true);
            lbs.addClient(client);
            // The logger is used without a null check, so setLogger must run before the first
            // report.
            logger.LogMessageInfo(CLASS.getName(), "Client registered: " + client.getAttribute("Client-ClientName") + " " + client.getClientHost() + " ID " + client.getClientID());
            response.put("Server-Status", "OK");
            response.put("Server-ClientID", client.getClientID());
            return response;
        }

        // An unknown ID gets no Server-ClientID, only REGISTER, so the client's next report
        // carries no ID and lands in the branch above.
        ILoadBalancerServerClient client = lbs.getClients(true).get(clientID);
        if (client == null) {
            response.put("Server-Status", "REGISTER");
        } else if (client.getState().equalsIgnoreCase("STOP")) {
            lbs.removeClient(client);
            logger.LogMessageInfo(CLASS.getName(), "Client stopped and removed: " + client.getAttribute("Client-ClientName"));
            response.put("Server-Status", "STOP");
        } else {
            // The state is left alone, so a paused client stays paused.
            client.updateClient(request);
            client.setLastUpdate(now);
            response.put("Server-Status", "OK");
            response.put("Server-ClientID", clientID);
        }
        // The registration branch returns earlier, so only reports that carry an ID reach this
        // debug line.
        if (debug) {
            logger.LogMessageDebug(CLASS.getName(), "Client " + clientID + " answered " + response.get("Server-Status"));
        }
        return response;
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
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
