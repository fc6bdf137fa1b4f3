/*
 * Turns the key/value pairs from a load-balancer server reply into a communications status code.
 * The code is chosen by the "Server-Status" value. A successful reply also copies the assigned
 * client ID into the shared communication parameters.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.Map;

public class LoadBalancerClientProcessResponse implements  ILoadBalancerClientProcessResponse{
	
	
	private static final Class<LoadBalancerClientProcessResponse> CLASS = LoadBalancerClientProcessResponse.class;
	/**
	 * Debug starts on, so every reply is logged key by key unless setDebug(false) is called. A
	 * logger must therefore be set first.
	 */
	private boolean debug = true;
	private Logger logger = null;

	public boolean getDebug() {
		return this.debug;
	}


	public void setDebug(boolean debug) {
		this.debug = debug;
	}


	
	public Logger getLogger() {
		return this.logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}


	public int processCommunicationInformation(Map<String, String> param,
			LoadBalancerClientCommunicationParameters lbParams) {
		if(this.getDebug()){
			for (String key : param.keySet()) {
				logger.LogMessageDebug(CLASS.toString(), "Client response Key entry is " + key + " value is " + param.get(key));
			}
		}
		// The status value is compared ignoring case. "OK" maps to OK, "REGISTER" to REGISTER and
		// "STOP" to STOP. Any other value, or a missing status, maps to UNKNOWN.
		if(param.containsKey("Server-Status")){
				if(param.get("Server-Status").equalsIgnoreCase("OK")){
					// An "OK" status without a client ID is treated as UNKNOWN, and lbParams is
					// left unchanged.
					if(param.containsKey("Server-ClientID")){
						lbParams.setClientID(param.get("Server-ClientID"));
						if(this.getDebug()){logger.LogMessageDebug(CLASS.toString(), "Communications return 200");}
						return ILoadBalancerServer.COMMUNICATIONS_OK;
					}else{
						if(this.getDebug()){logger.LogMessageDebug(CLASS.toString(), "Communications return 0");}
						return ILoadBalancerServer.COMMUNICATIONS_UNKNOWN;
					}		
				}else if(param.get("Server-Status").equalsIgnoreCase("REGISTER")){
					//indicates we need to re-register the client
					if(this.getDebug()){logger.LogMessageDebug(CLASS.toString(), "Communications return 2");}
					return ILoadBalancerServer.COMMUNICATIONS_REGISTER;
				}else if(param.get("Server-Status").equalsIgnoreCase("STOP")){
					//indicates we need to stop
					if(this.getDebug()){logger.LogMessageDebug(CLASS.toString(), "Communications return 1");}
					return ILoadBalancerServer.COMMUNICATIONS_STOP;
				}else{
					if(this.getDebug()){logger.LogMessageDebug(CLASS.toString(), "Communications return 0");}
					return ILoadBalancerServer.COMMUNICATIONS_UNKNOWN;
			}
		}else{
			if(this.getDebug()){logger.LogMessageDebug(CLASS.toString(), "Communications return 0");}
			return ILoadBalancerServer.COMMUNICATIONS_UNKNOWN;
		}
		
	}

}
