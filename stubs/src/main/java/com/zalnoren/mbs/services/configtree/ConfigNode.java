/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConfigNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private final Map properties = new LinkedHashMap();
	private final Map children = new LinkedHashMap();

	public ConfigNode() {
	}

	public ConfigNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/** A child of the same name is replaced. */
	public void addChild(ConfigNode child) {
		children.put(child.getName(), child);
	}

	public ConfigNode getChild(String name) {
		return (ConfigNode)children.get(name);
	}

	public ConfigNode removeChild(String name) {
		return (ConfigNode)children.remove(name);
	}

	/** Property name to value. */
	public Set entries() {
		return properties.entrySet();
	}

	/** Child name to child node. */
	public Set childrenEntries() {
		return children.entrySet();
	}
}
