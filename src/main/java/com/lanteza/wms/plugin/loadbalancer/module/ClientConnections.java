package com.lanteza.wms.plugin.loadbalancer.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.plugin.loadbalancer.ReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.listeners.ServerListener;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.SecurityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connect-time redirector that runs on the load balancer. RTMP and RTSP connections go to a client
 * chosen by the load balancer server. Live repeaters and ignored encoder types connect here
 * without a redirect, and every HLS session is refused.
 */
public class ClientConnections extends ModuleBase {

    private static final String CLASSNAME = "ClientConnections";
    private static final Class<ClientConnections> CLASS = ClientConnections.class;
    private final WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    /**
     * The load balance server.
     */
    private ILoadBalancerServer loadBalancerServer = null;
    /**
     * The client/encoder types that are not redirected.
     */
    private String validFlashVersionsStr = "Wirecast/|FME/|FMLE/|Wowza GoCoder*|Lavf/|UA Teradek/|KulaByte/|HaivisionKB/|VidBlaster/|XSplit/|PESA|makitoX/|Elemental Live*";
    /**
     * Empty until onAppStart parses validFlashVersionsStr, so no client type is ignored before
     * then.
     */
    private List<String> validFlashVersions = new ArrayList<>();

    /**
     * Reads the ignored client types from the server properties and gets the load balancer server.
     * @param appInstance The application instance.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        // A server-wide property replaces the built-in list rather than adding to it. It is
        // written in the same '|'-separated form as the default.
        validFlashVersionsStr = Server.getInstance().getProperties().getPropertyStr("loadbalanceServerIgnoreClients", validFlashVersionsStr);
        validFlashVersions = SecurityUtils.parseValidFlashStrings(validFlashVersionsStr);
        logger.info("loadbalancer: Starting LoadBalancer Redirector for version " + ReleaseInfo.getVersion());
        logger.info(String.format("loadbalancer: %s.onAppStart[%s]: Publish: IgnoredClientTypes: %s:%s",
                CLASSNAME, appInstance.getContextStr(), "securityPublishValidEncoders", validFlashVersionsStr));
        // Read once per application start, so a load balancer server set up later is not seen
        // until the application restarts. A null value here makes both connect handlers refuse
        // connections.
        loadBalancerServer = ServerListener.getLoadBalancerServer();
    }

    public void onAppStop(IApplicationInstance appinstance) {
        // Intentionally empty.
    }

    /**
     * Rejects every Cupertino (HLS) streaming session.
     *
     * @param httpSession The http session.
     */
    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession) {
        httpSession.rejectSession();
    }

    /**
     * Redirects a new RTSP session to a load balancing client.
     *
     * @param rtpSession The RTSP session.
     */
    public void onRTPSessionCreate(RTPSession rtpSession) {
        // Live repeater connections are let through without a redirect. All four properties must
        // match.
        if (rtpSession.getProperties().getPropertyDouble("connectliveRepeaterCapabilities", 0) == 1 &&
                rtpSession.getProperties().getPropertyStr("connectpageUrl") == null &&
                rtpSession.getProperties().getPropertyStr("connectflashVer").equals("WIN 10,0,12,36") &&
                rtpSession.getProperties().getPropertyStr("connectswfUrl").equals("WowzaProLiveRepeater")) {
            return;
        }
        if (loadBalancerServer == null) {
            logger.info("loadbalancer: Load Balancer Not Running (server), connection refused.");
            logger.info("loadbalancer: This module should only be entered on the load balancer, not the clients.");
            rtpSession.rejectSession();
            rtpSession.shutdown();
            return;
        }
        // With no decisions configured, the session carries on at this server.
        if (loadBalancerServer.getServerDecisionList().size() == 0) {
            logger.info("loadbalancer: No decision can be made: Decision list not set.");
            logger.info("loadbalancer: No redirection performed.");
            return;
        }
        String uri = rtpSession.getUri();
        String queryStr = rtpSession.getQueryStr();
        //Split the load balance type and the client's requested stream out of the uri.
        String[] loadBalancerPath = getLoadBalancedPath(uri.replace("rtsp://", ""));
        Map<String, String> clientExtensionValues = new HashMap<>();
        // These three keys are all the request data handed to the decision extensions.
        // ClientStream holds only the folder part, and ClientQueryString may be null.
        clientExtensionValues.put("ClientIP", rtpSession.getIp());
        clientExtensionValues.put("ClientStream", loadBalancerPath[1]);
        clientExtensionValues.put("ClientQueryString", queryStr);
        ILoadBalancerServerClient targetClient = loadBalancerServer.processServerDataExtensions(clientExtensionValues);
        if (targetClient == null) {
            logger.info("loadbalancer: No load balancing clients connected, no redirection");
            rtpSession.shutdown();
            rtpSession.rejectSession();
            return;
        }
        //Use the secure scheme if the target client is secure.
        String scheme = "rtsp";
        if (targetClient.isSecure()) {
            scheme = "rtsps";
        }

        //Create the REDIRECTED uri.
        String redirectURI = scheme + "://" + targetClient.getClientHost() + "/" + loadBalancerPath[1] + "/" + loadBalancerPath[2];
        String queryStringTack = "";
        // Null and empty query strings both append nothing. Otherwise a single '?' joins the query
        // string.
        if (queryStr != null) {
            if (rtpSession.getQueryStr().length() == 0) {
                queryStringTack = "";
            } else {
                queryStringTack = "?" + rtpSession.getQueryStr();
            }
        }
        //Tack on the query string.
        redirectURI = redirectURI + queryStringTack;
        try {
            // The redirect carries status 301. shutdown runs only when redirectSession returns; if
            // it throws, the failure is only logged.
            rtpSession.redirectSession(redirectURI, 301);
            rtpSession.shutdown();
        } catch (Exception e) {
            logger.info("loadbalancer: RTSP Redirect Exception: " + e);
        }
    }

    /**
     * Redirects an RTMP connection to a load balancing client chosen by the load balancer.
     *
     * @param client      The client.
     * @param function    The request function.
     * @param params      The request parameters.
     */
    public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
        if (client == null) {
            return;
        }

        //Live repeater connections are left alone.
        if (client.getProperties().getPropertyDouble("connectliveRepeaterCapabilities", 0) == 1 &&
                client.getProperties().getPropertyStr("connectpageUrl") == null &&
                client.getProperties().getPropertyStr("connectflashVer").equals("WIN 10,0,12,36") &&
                client.getProperties().getPropertyStr("connectswfUrl").equals("WowzaProLiveRepeater")) {
            return;
        }
        //Check to see if the client type filters to return us to the original onConnect code. If so we won't redirect clients of the ignored type.
        if (SecurityUtils.isValidFlashVersion(client.getFlashVer(), validFlashVersions)) {
            logger.info("loadbalancer: No redirection: Client type match: " + validFlashVersionsStr);
            logger.info("loadbalancer: Client: " + client.getFlashVer());
            invokePrevious(client, function, params);
            return;
        }

        if (loadBalancerServer == null) {
            logger.info("loadbalancer: Load Balancer Not Running (server): Connection refused.");
            logger.info("loadbalancer: This module should only be entered on the load balancer, not the clients.");
            client.rejectConnection();
            client.shutdownClient();
            return;
        }
        // Unlike RTSP, an empty decision list here passes the connect on through invokePrevious.
        if (loadBalancerServer.getServerDecisionList().size() == 0) {
            logger.info("loadbalancer: No decision can be made: Decision list not set.");
            logger.info("loadbalancer: No redirection performed.");
            invokePrevious(client, function, params);
            return;
        }
        String uri = client.getUri();
        String queryStr = client.getQueryStr();
        //Split the load balance type and the client's requested stream out of the uri.
        //check for protocol
        String scheme = "rtmp";
        // Only rtmp, rtmpe and rtmps are recognised. The chosen scheme is both stripped from the
        // uri and reused for the redirect.
        if (uri.startsWith("rtmpe://")) {
            scheme = "rtmpe";
        }
        if (uri.startsWith("rtmps://")) {
            scheme = "rtmps";
        }
        String[] loadBalancerPath = getLoadBalancedPath(uri.replace(scheme + "://", ""));
        loadBalancerPath[1] = loadBalancerPath[1] + "/";

        Map<String, String> clientExtensionValues = new HashMap<>();
        clientExtensionValues.put("ClientIP", client.getIp());
        clientExtensionValues.put("ClientStream", loadBalancerPath[1]);
        clientExtensionValues.put("ClientQueryString", queryStr);
        ILoadBalancerServerClient targetClient = loadBalancerServer.processServerDataExtensions(clientExtensionValues);
        if (targetClient == null) {
            logger.info("loadbalancer: No load balancing clients connected, no redirection");
            client.shutdownClient();
            client.rejectConnection();
            return;
        }
        //Create the REDIRECTED uri.
        String redirectURI = scheme + "://"
                + (targetClient.getClientHost() + "/" + loadBalancerPath[1] + loadBalancerPath[2]).replace("//", "/");
        String queryStringTack = "";
        if (queryStr != null) {
            if (client.getQueryStr().length() == 0) {
                queryStringTack = "";
            } else {
                queryStringTack = "?" + client.getQueryStr();
            }
        }
        //Tack on the query string.
        redirectURI = redirectURI + queryStringTack;
        try {
            // If the redirect throws, the failure is only logged. The connection is then neither
            // rejected nor shut down here.
            client.redirectConnection(redirectURI);
        } catch (Exception e) {
            logger.info("loadbalancer: RTMP Redirect Exception: " + e);
        }
    }

    /**
     * Accept the connection. Current implementation is empty.
     */
    public void onConnectAccept(IClient client) {
        // Intentionally empty.
    }

    /**
     * Reject the connection. Current implementation is empty.
     */
    public void onConnectReject(IClient client) {
        // Intentionally empty.
    }

    /**
     * Disconnect the client. Current implementation is empty.
     */
    public void onDisconnect(IClient client) {
        // Intentionally empty.
    }

    /**
     * Returns an empty string, never null, in three cases: the uri is null, it has fewer than
     * three '/'-separated parts, or the host has no dot. Otherwise it is the host from its first
     * dot, as ".example.com" for "rtmp://lb.example.com/app".
     */
    public String getLoadBalancedDomainName(String uri) {
        String domainName = "";
        try {
            String[] temp = uri.split("/");
            domainName = temp[2];
        } catch (Exception e) {
            return "";
        }
        int pos = domainName.indexOf(".");
        try {
            domainName = domainName.substring(pos, domainName.length());
        } catch (Exception e) {
            return "";
        }
        return domainName;
    }

    /**
     * Splits "host/lb/live/myStream" into {"lb", "live", "myStream", null, null}. The first
     * segment is dropped and the second is the load balance type. The middle segments, joined by
     * '/', form the folder, and the last is the file. With fewer than two segments the raw split
     * is returned instead, shorter than five entries.
     */
    public String[] getLoadBalancedPath(String path) {
        String[] reDirect = new String[5];
        String[] pieces = new String[0];
        try {
            pieces = path.split("/");
        } catch (Exception e) {
            pieces[0] = path;
        }
        String clientURLFile = null;
        String clientFolder = "";
        if (pieces.length < 2) {
            return pieces;
        } else {
            clientURLFile = pieces[pieces.length - 1];
            for (int idx = 2; idx < pieces.length - 1; idx++) {
                clientFolder = clientFolder + pieces[idx] + "/";
            }
            if (clientFolder.length() > 0) {
                clientFolder = clientFolder.substring(0, clientFolder.length() - 1);
            }
            reDirect[0] = pieces[1];
            reDirect[1] = clientFolder;
            reDirect[2] = transformFormatFile(clientURLFile);
            return reDirect;
        }
    }

    /**
     * Names ending in flv, with or without a dot, pass unchanged. Others keep only their first two
     * dot-separated parts, so "a.b.c" becomes "a.b". A name with no dot hits the caught index
     * error and comes back unchanged.
     */
    private String transformFormatFile(String inStr) {
        if (inStr.endsWith("flv")) {
            return inStr;
        } else {
            try {
                String[] split = inStr.split("\\.");
                return split[0] + "." + split[1];
            } catch (Exception arrayE) {
                return inStr;
            }
        }
    }
}
