package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.http.HTTPProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pure HTTP-based provider for Server-side Load Balancer requests, which evolves the internal
 * processes performed against the incoming and outgoing data.
 */
public class LoadBalancerServerCommunicationProvider extends HTTPProvider2Base {

    private final static Class<LoadBalancerServerCommunicationProvider> CLASS = LoadBalancerServerCommunicationProvider.class;
    private boolean debug = false;
    private boolean available = false;
    private ILoadBalancerServer loadBalanceServer = null;
    private ILoadBalancerServerCommunication serverComms = null;
    private Logger logger = null;

    /**
     * The onBind method initialises any internal variables and checks to see if there is a suitable
     * communication class.
     *
     *  Ports and vhost not used in LoadBalance case
     */
    public void onBind(IVHost vhost, HostPort hostPort) { 	//Initialise
        super.onBind(vhost, hostPort);

        //Get Server communication class from main Load Balance object
        serverComms = loadBalanceServer.getServerCommunication();
        if (getDebug() == true) {
            logger.LogMessageInfo(CLASS.getName(), "Server comms object is " + serverComms);
        }

        if (serverComms != null) {
            available = true;
        }
    }

    /**
     * The onHTTPRequest method is used to receive the HTTP request and to send the HTTP reponse
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        //Extract parameters from the HTTP parameter list, we are only looking for data and client
        if (getDebug() == true) {
            logger.LogMessageInfo(CLASS.getName(), "is available '" + available + "'");
        }

        // When the provider is unavailable, it returns without writing any response body.
        if (available == false) {
            return;
        }

        //Called for each HTTP incoming Request
        String commandReceived = "";
        String remoteIDReceived = "";

        //Grab the calling parameters that we received in the HTTP Request
        req.parseBodyForParams(); // ensure that the body params have been parsed
        Map<String, List<String>> params = req.getParameterMap();

        if (getDebug() == true) {
            logger.LogMessageInfo(CLASS.getName(), "Received data params");
            Iterator<String> iterKeys = params.keySet().iterator();
            while (iterKeys.hasNext()) {
                String key = iterKeys.next();
                List<String> values = params.get(key);
                // Only the first value of each parameter is logged. The protocol uses the first
                // value of repeated parameters in the same way.
                logger.LogMessageInfo(CLASS.getName(), "Parameter received is '" + key + "' value '" + values.get(0) + "'");
            }
        }

        //Does the data parameter exist?
        try {
            if (params.containsKey("data")) {
                // get(0) on an empty value list throws. The catch leaves the command empty, which
                // ends the request below.
                commandReceived = params.get("data").get(0);
            }
        } catch (Exception e) {
            if (getDebug() == true) {
                logger.LogMessageInfo(CLASS.getName(), "not received command " + e);

                logger.LogMessageInfo(CLASS.getName(), "not received command cause: " + e.getCause());
            }
        }

        //Does the client parameter exist?
        try {
            if (params.containsKey("client")) {
                remoteIDReceived = params.get("client").get(0);
            }
        } catch (Exception e) {
            if (getDebug() == true) {
                logger.LogMessageInfo(CLASS.getName(), "noReceivedID " + e);
                logger.LogMessageInfo(CLASS.getName(), "noReceivedID cause: " + e.getCause());
            }
        }

        //If no command was received then exit now
        if (commandReceived.length() == 0) {
            logger.LogMessageInfo(CLASS.getName(), "received command is no length '" + commandReceived + "'");
            return;
        }

        if (getDebug() == true) {
            logger.LogMessageInfo(CLASS.getName(), "HTTP request data is " + commandReceived);
            logger.LogMessageInfo(CLASS.getName(), "HTTP request data id " + remoteIDReceived);
        }

        //Process request
        String processedOutput = "";

        //Decodes the incoming command, turns it from JSON into a suitable Map containing the attributes & values
        Map<String, String> receivedData = serverComms.processRequest(req, resp, commandReceived, remoteIDReceived);

        if (receivedData != null) {
            if (getDebug() == true) {
                Iterator<String> iterKeys = receivedData.keySet().iterator();
                while (iterKeys.hasNext()) {
                    String key = iterKeys.next();
                    String value = receivedData.get(key);
                    logger.LogMessageInfo(CLASS.getName(), "processRequest attribute is " + "name: " + key + " value: " + value);
                }
            }

            //Pass to client class for processing, the received data is mapped to a series of attributes
            //which are then passed into the individually enabled plugins for processing
            Map<String, String> response = loadBalanceServer.processClientRequest(req, receivedData, remoteIDReceived);

            if (response != null) {
                if (getDebug() == true) {
                    Iterator<String> iterKeys = response.keySet().iterator();
                    while (iterKeys.hasNext()) {
                        String key = iterKeys.next();
                        String value = response.get(key);
                        logger.LogMessageInfo(CLASS.getName(), "processClientRequest attribute is " + "Name: " + key + " value: " + value);
                    }
                }

                //Take the generated data from the client and format a response suitable for pushing back to the client
                //this is encrypted within this step

                processedOutput = serverComms.generateResponse(response);
                if (processedOutput != null) {
                    if (getDebug() == true) {
                        logger.LogMessageInfo(CLASS.getName(), "generateResponse IS NOT NULL");
                    }
                } else {
                    if (getDebug() == true) {
                        logger.LogMessageInfo(CLASS.getName(), "generateResponse was null");
                    }
                    // A null generateResponse becomes an empty string, so the write below never
                    // dereferences null.
                    processedOutput = "";
                }
            } else {
                if (getDebug() == true) {
                    logger.LogMessageInfo(CLASS.getName(), "HTTP processClientRequest receivedData was null");
                }
            }
        } else {
            if (getDebug() == true) {
                logger.LogMessageInfo(CLASS.getName(), "HTTP processRequest receivedData was null");
            }
        }
        if (getDebug() == true) {
            logger.LogMessageInfo(CLASS.getName(), "HTTP processRequest sending output");
        }
        try {
            OutputStream os = resp.getOutputStream();
            // When either stage returns null, processedOutput is still "" and an empty body is
            // sent. getBytes uses the platform default charset.
            os.write(processedOutput.getBytes());
            os.flush();
            os.close();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(null).error("LoadBalancerServerCommunicationProvider: " + e);
        }

    }

    /**
     * Set load balance server object.
     *
     * @param loadBalanceServerObject the load balance server object
     */
    public void setLoadBalancerServerObject(ILoadBalancerServer loadBalanceServerObject) {
        this.loadBalanceServer = loadBalanceServerObject;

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
}
