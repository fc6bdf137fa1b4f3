/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.module;

public class ModuleItem {
	private String name;
	private String className;
	private String baseClass;
	private String description;
	private Object instance;

	public ModuleItem(String name, String className) {
		this.name = name;
		this.className = className;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}

	public Object getInstance() {
		return instance;
	}
}
