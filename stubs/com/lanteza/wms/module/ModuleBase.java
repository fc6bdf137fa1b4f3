/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleBase {
	/**
	 * Lets the connect go on as if no module had handled it: the client is accepted.
	 */
	public void invokePrevious(IClient client, RequestFunction function, AMFDataList params) {
		client.acceptConnection();
	}
}
