/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;

public class ModuleUtils {
	/**
	 * Creates the module class by name; null when it cannot be created.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClass) {
		try {
			return Class.forName(moduleClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}
}
