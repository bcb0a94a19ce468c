/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

public interface MemoryConfigurable extends Configurable {
	ConfigNode getConfig(String[] path, int depth);

	Status setConfig(String[] path, ConfigNode node);

	void setProperty(String[] path, String key, Object value) throws CftException;

	void removeConfig(String[] path) throws CftException;
}
