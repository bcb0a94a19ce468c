/*
 * Stand-in: a configurable that keeps one tree in memory and offers only the whole tree.
 */
package com.zalnoren.mbs.impl.services.configtree.memory;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.Status;

class PlainConfigurable implements Configurable {
	final String type;
	ConfigNode root = new ConfigNode();

	PlainConfigurable(String type) {
		this.type = type;
	}

	public synchronized ConfigNode getConfig() {
		return root;
	}

	public synchronized Status setConfig(ConfigNode node) {
		root = node != null ? node : new ConfigNode();
		return Status.createStatus(1, type);
	}
}
