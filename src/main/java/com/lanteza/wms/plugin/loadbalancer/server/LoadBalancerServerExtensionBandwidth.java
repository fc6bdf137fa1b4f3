package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class Load Balancer Server Extension Bandwidth implements methods for balancing server clients by bandwidth.
 */
public class LoadBalancerServerExtensionBandwidth implements ILoadBalancerServerDataExtension {
    private final static Class<LoadBalancerServerExtensionBandwidth> CLASS = LoadBalancerServerExtensionBandwidth.class;
    private final String COMPONENT_NAME = "Bandwidth";
    /**
     * Sort key: a missing or null attribute counts as 0, and an unparsable one counts as 1. For
     * example, the bandwidth values "500", absent, and "x" sort as absent, "x", "500".
     */
    private final Comparator<ILoadBalancerServerClient> clientBandwidthComparator = new Comparator<ILoadBalancerServerClient>() {
        @Override
        public int compare(ILoadBalancerServerClient client1, ILoadBalancerServerClient client2) {
            long firstClientBandwidth = 0;
            long secondClientBandwidth = 0;

            // Candidate 1
            if (client1.getAttributes().containsKey("ClientExtensionBandwidth-loadbalanceClientBandwidth")) {
                String tempBandwidth = client1.getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidth");
                if (tempBandwidth != null) {
                    try {
                        firstClientBandwidth = Long.valueOf(tempBandwidth);
                    } catch (Exception e) {
                        firstClientBandwidth = 1;
                    }
                }
            }

            // Candidate 2
            if (client2.getAttributes().containsKey("ClientExtensionBandwidth-loadbalanceClientBandwidth")) {
                String tempBandwidth = client2.getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidth");
                if (tempBandwidth != null) {
                    try {
                        secondClientBandwidth = Long.valueOf(tempBandwidth);
                    } catch (Exception e) {
                        secondClientBandwidth = 1;
                    }
                }
            }

            return Long.compare(firstClientBandwidth, secondClientBandwidth);
        }
    };
    private boolean debug = false;
    private boolean active = false;
    private Logger logger = null;

    @Override
    public void init(WMSProperties props) {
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

    /**
     * Update any key components.
     * @param data the data
     */
    public void updateComponent(HashMap<String, String> data) {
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
     * Gets component name.
     *
     * @return the component name
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    /*
      Code to process the incoming list that will return a group of servers in preference order.

      This code will look at the "loadbalanceClientBandwidth" and the "loadbalanceClientBandwidthLimit".
      A client without a bandwidth attribute is always considered; a client with a bandwidth
      attribute but no limit attribute is not considered.

      If the limit is zero then there is no bandwidth limit.

      If the bandwidth of the client is less than the limit the client can be considered.

      The list that is returned is only servers that can provide bandwidth for this client.

      */
    /**
     * Processes a list of available server clients, returns a list of clients ordered by the most suitable
     * for these client parameters.
     * @param availableClients The list of available server clients.
     * @param dataMap The attributes associated with the thing to be redirected.
     * @return the clients within their bandwidth limits, lowest bandwidth first
     */
    public List<ILoadBalancerServerClient> processClientInformation(List<ILoadBalancerServerClient> availableClients, Map<String, String> dataMap) {
        // Not active
        if (getActive() == false) {
            return availableClients;
        }

        // Processing null list
        if (availableClients == null) {
            return availableClients;
        }

        // List to output
        List<ILoadBalancerServerClient> outputList = new ArrayList<ILoadBalancerServerClient>();

        if (getDebug()) {
            logger.LogMessageDebug(CLASS.getName(), "Starting search");
        }

        long clientBandwidth = 0;
        // These persist across loop iterations. A client whose limit or bandwidth value is null
        // inherits the previous client's parsed number.
        long clientBandwidthLimit = 1;
        ILoadBalancerServerClient currentClient = null;

        // Client - sort into lowest bandwidth - lowest first
        Collections.sort(availableClients, clientBandwidthComparator);

        if (getDebug()) {
            logger.LogMessageDebug(CLASS.getName(), "Client Order After Sort");
            for (int counter = 0; counter < availableClients.size(); counter++) {
                logger.LogMessageDebug(CLASS.getName(), "Client ID: " + availableClients.get(counter).getClientID() + " Name: " + availableClients.get(counter).getAttribute("Client-ClientName"));
            }
        }

        // Loop through the sorted list
        for (int counter = 0; counter < availableClients.size(); counter++) {
            currentClient = null;
            try {
                currentClient = availableClients.get(counter);
            } catch (Exception e) {
                continue;
            }
            if (currentClient != null) {
                //- Does this client have a bandwidth component?
                if (currentClient.getAttributes().containsKey("ClientExtensionBandwidth-loadbalanceClientBandwidth")) {
                    // Yes we have a bandwidth attribute for this client
                    //- Is it over the limit
                    if (currentClient.getAttributes().containsKey("ClientExtensionBandwidth-loadbalanceClientBandwidthLimit")) {
                        String bwlimit = currentClient.getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidthLimit");
                        String bwactual = currentClient.getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidth");
                        //Turn Strings into Longs and default to 1 if cannot be interpreted
                        if (bwlimit != null) {
                            try {
                                clientBandwidthLimit = Long.valueOf(bwlimit);
                            } catch (Exception e) {
                                clientBandwidthLimit = 1;
                            }
                        }
                        if (bwactual != null) {
                            try {
                                clientBandwidth = Long.valueOf(bwactual);
                            } catch (Exception e) {
                                clientBandwidth = 1;
                            }
                        }

                        // A limit of 0 means unlimited. Otherwise the check is strictly less than,
                        // so bandwidth 100 with limit 100 is rejected, while 99 is accepted.
                        if ((clientBandwidth < clientBandwidthLimit) || clientBandwidthLimit == 0) {
                            // Within limit
                            outputList.add(currentClient);
                        }
                    }
                } else {
                    // Clients that report no bandwidth always pass, and they sort first because
                    // they count as 0.
                    outputList.add(currentClient);
                }
            }
        }

        if (outputList.size() == 0) {
            if (getDebug()) {
                logger.LogMessageDebug(CLASS.getName(), "No Matching Client found");
            }
        } else {
            if (getDebug()) {
                logger.LogMessageDebug(CLASS.getName(), "Client Output list after limits checked");
                for (int counter = 0; counter < outputList.size(); counter++) {
                    logger.LogMessageDebug(CLASS.getName(), "Client ID: " + outputList.get(counter).getClientID() + " Name: " + outputList.get(counter).getAttribute("Client-ClientName"));
                }
            }
        }
        // The output keeps the sorted lowest-bandwidth-first order. It may be empty, but it is
        // never null here.
        return outputList;
    }
}
