/*
 * Stand-in: a memory configurable; a path names children from the root, null or empty is the root.
 */
package com.zalnoren.mbs.impl.services.configtree.memory;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.Status;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

class MemoryTree extends PlainConfigurable implements MemoryConfigurable {
	MemoryTree(String type) {
		super(type);
	}

	public synchronized ConfigNode getConfig(String[] path, int depth) {
		ConfigNode node = find(path, length(path));
		return node == null ? null : copy(node, depth);
	}

	public synchronized Status setConfig(String[] path, ConfigNode node) {
		if(length(path) == 0) {
			return setConfig(node);
		}
		ConfigNode parent = find(path, path.length);
		if(parent == null || node == null || node.getName() == null) {
			Status status = Status.createStatus(0, type);
			status.addError(new CftError(parent == null ? "No node at path" : "A named node is needed", path));
			return status;
		}
		parent.addChild(node);
		return Status.createStatus(1, type);
	}

	public synchronized void setProperty(String[] path, String key, Object value) throws CftException {
		existing(path, length(path)).setProperty(key, value);
	}

	public synchronized void removeConfig(String[] path) throws CftException {
		if(length(path) == 0) {
			setConfig(null);
		} else if(existing(path, path.length - 1).removeChild(path[path.length - 1]) == null) {
			throw new CftException("No node at path " + Arrays.asList(path));
		}
	}

	private static int length(String[] path) {
		return path == null ? 0 : path.length;
	}

	private ConfigNode find(String[] path, int length) {
		ConfigNode node = root;
		for(int i = 0; i < length && node != null; i++) {
			node = node.getChild(path[i]);
		}
		return node;
	}

	private ConfigNode existing(String[] path, int length) throws CftException {
		ConfigNode node = find(path, length);
		if(node == null) {
			throw new CftException("No node at path " + Arrays.asList(path));
		}
		return node;
	}

	/** Children down to depth levels: -1 all, 0 properties only. */
	private static ConfigNode copy(ConfigNode node, int depth) {
		ConfigNode result = new ConfigNode(node.getName());
		for(Iterator it = node.entries().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			result.setProperty((String)e.getKey(), e.getValue());
		}
		for(Iterator it = node.childrenEntries().iterator(); depth != 0 && it.hasNext();) {
			result.addChild(copy((ConfigNode)((Map.Entry)it.next()).getValue(), depth - 1));
		}
		return result;
	}
}
