/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

public interface Configurable {
	ConfigNode getConfig();

	/** A null node clears the tree. */
	Status setConfig(ConfigNode node);
}
