/*
 * Registers the load balancer's three HTTP providers and an application listener on one vhost, at
 * the moment that vhost initialises. The configuration fields are read only in onVHostInit, so
 * every setter has to run before the vhost starts; later changes do not reach providers already
 * added. The same server object and logger go to all three providers. The client interface gets
 * the debug flag, while the redirect and info providers get the separate HTTP-provider debug flag.
 * Each endpoint has its own IP, port and path, and all default to port 1935.
 */
package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.plugin.loadbalancer.application.ApplicationListener;
import com.lanteza.wms.plugin.loadbalancer.http.LoadBalancerHTTPProvider;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;

/**
 * Binds the load balancer's endpoints on the configured vhost: the client interface and the
 * redirect path without sign-in, the info page behind the authentication method. It also puts the
 * redirect module on the listed applications.
 */
public class LoadBalancerServerVHostSetup implements IVHostNotify {
    /**
     * Used as the log source; toString gives the class name with a leading "class ".
     */
    private static final Class<LoadBalancerServerVHostSetup> CLASS = LoadBalancerServerVHostSetup.class;
    /**
     * Passed as the authentication method for the client interface and redirect endpoints, each
     * time with a null password scheme.
     */
    private static final String NO_AUTHENTICATION = "none";

    /**
     * Compared with equals in onVHostInit, so the match is exact and case-sensitive, and only a
     * vhost with this name gets the endpoints.
     */
    protected String configVHostName = "_defaultVHost_";
    /**
     * Each IP, port and path value is passed to addHTTPProvider as it stands; nothing here parses
     * or checks it.
     */
    protected String commsIp = "*";
    protected String commsPort = "1935";
    protected String commsPath = "loadbalancerinterface";
    protected String redirectIp = "*";
    protected String redirectPort = "1935";
    protected String redirectPath = "redirect";
    protected String infoIp = "*";
    protected String infoPort = "1935";
    protected String infoPath = "loadbalanceinfo";
    /**
     * Handed whole to ApplicationListener, which decides how the names are split; by default only
     * the redirect application gets the module.
     */
    protected String appNames = "redirect";
    protected boolean debug = false;
    /**
     * Used only for the two LoadBalancerHTTPProvider instances, not for the client interface.
     */
    protected boolean debugHTTPExtensions = false;
    /**
     * Applied only to the info endpoint; passwordEncodingScheme goes with it and stays null unless
     * it is set.
     */
    private String authenticationMethod = "admin-basic";
    private String passwordEncodingScheme = null;
    /**
     * Shared by all three providers; it must be set before onVHostInit, because each provider
     * keeps the reference it is given then.
     */
    private ILoadBalancerServer loadBalancerServer = null;
    private Logger logger = null;

    /**
     * Nothing is set up at creation; all the work waits for onVHostInit.
     */
    @Override
    public void onVHostCreate(IVHost vhost) {
    }

    @Override
    public void onVHostInit(IVHost vhost) {
        // Any other vhost is left untouched. Calling init again for the matching vhost would add
        // the providers and listener a second time.
        if (!vhost.getName().equals(configVHostName)) {
            return;
        }

        LoadBalancerServerCommunicationProvider commsProvider = new LoadBalancerServerCommunicationProvider();
        commsProvider.setLoadBalancerServerObject(loadBalancerServer);
        commsProvider.setLogger(logger);
        commsProvider.setDebug(debug);
        vhost.addHTTPProvider(commsIp, commsPort, commsPath, NO_AUTHENTICATION, null, commsProvider);

        // The redirect and info providers are the same class and differ only in the default
        // output: null here, "serverinfo" for the info page.
        vhost.addHTTPProvider(redirectIp, redirectPort, redirectPath, NO_AUTHENTICATION, null, createHTTPProvider(null));
        vhost.addHTTPProvider(infoIp, infoPort, infoPath, authenticationMethod, passwordEncodingScheme, createHTTPProvider("serverinfo"));

        // Runs once per matching vhost init, after the providers are in place.
        vhost.addApplicationListener(new ApplicationListener(logger, appNames));

        logger.LogMessageInfo(CLASS.toString(), "onVHostInit() [" + vhost.getName() + "] client interface " + commsIp + ":" + commsPort + "/" + commsPath
                + ", redirect " + redirectIp + ":" + redirectPort + "/" + redirectPath + ", info " + infoIp + ":" + infoPort + "/" + infoPath);
    }

    /**
     * Builds an HTTP provider with the shared server, logger and HTTP-provider debug flag.
     * defaultOutput is stored as given, including null.
     */
    private LoadBalancerHTTPProvider createHTTPProvider(String defaultOutput) {
        LoadBalancerHTTPProvider provider = new LoadBalancerHTTPProvider();
        provider.setLoadBalancerServerObject(loadBalancerServer);
        provider.setLogger(logger);
        provider.setDebug(debugHTTPExtensions);
        provider.setDefaultOutput(defaultOutput);
        return provider;
    }

    /**
     * Takes effect only if it is called before onVHostInit.
     */
    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public void setPasswordEncodingScheme(String passwordEncodingScheme) {
        this.passwordEncodingScheme = passwordEncodingScheme;
    }

    /**
     * Changes which vhost name onVHostInit accepts.
     */
    public void setVHostName(String vhostName) {
        this.configVHostName = vhostName;
    }

    public void setCommsIP(String commsIp) {
        this.commsIp = commsIp;
    }

    public void setCommsPort(String commsPort) {
        this.commsPort = commsPort;
    }

    public void setCommsPath(String commsPath) {
        this.commsPath = commsPath;
    }

    public void setRedirectIp(String redirectIp) {
        this.redirectIp = redirectIp;
    }

    public void setRedirectPort(String redirectPort) {
        this.redirectPort = redirectPort;
    }

    public void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }

    public void setInfoIp(String infoIp) {
        this.infoIp = infoIp;
    }

    public void setInfoPort(String infoPort) {
        this.infoPort = infoPort;
    }

    public void setInfoPath(String infoPath) {
        this.infoPath = infoPath;
    }

    public void setApplicationNames(String appNames) {
        this.appNames = appNames;
    }

    /**
     * Without this call every provider gets a null server.
     */
    public void setLoadBalancerServerObject(ILoadBalancerServer loadBalancerServer) {
        this.loadBalancerServer = loadBalancerServer;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugHTTPProvider(boolean debugHTTPExtensions) {
        this.debugHTTPExtensions = debugHTTPExtensions;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
