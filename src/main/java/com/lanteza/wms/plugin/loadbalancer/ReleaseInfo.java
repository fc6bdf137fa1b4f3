/*
 * Holds fixed release metadata (build date, project name, build number and version) and returns it
 * through static getters; every value is set in code, and none is read at runtime.
 */
package com.lanteza.wms.plugin.loadbalancer;

import java.util.Date;

public class ReleaseInfo {
	
	private static Date buildDate = new Date(1674214498694L);
	public static final Date getBuildDate() 
	{ 
	   return buildDate; 
	}
	
	private static String project = "Wowza Streaming Engine Load Balancer";
	public static final String getProject() 
	{ 
	   return project; 
	}
	
	public static final int getBuildNumber() 
	{ 
	   return 17286;  
	}
	
	private static String version = "4.8.19";
	public static final String getVersion() 
	{ 
	   return version; 
	}
}
