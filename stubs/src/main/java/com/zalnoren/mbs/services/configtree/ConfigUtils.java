/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

import java.util.ArrayList;
import java.util.List;

public class ConfigUtils {
	private static final ObjectFactory[] FACTORIES = {
		new ObjectFactory("string", String.class),
		new ObjectFactory("int", Integer.class),
		new ObjectFactory("long", Long.class),
		new ObjectFactory("boolean", Boolean.class),
		new ObjectFactory("double", Double.class)
	};

	private ConfigUtils() {
	}

	/** "a/b" gives {"a", "b"}; empty segments are dropped. */
	public static String[] parsePath(String path) {
		List names = new ArrayList();
		String[] parts = path.split("/");
		for(int i = 0; i < parts.length; i++) {
			if(parts[i].length() > 0) {
				names.add(parts[i]);
			}
		}
		return (String[])names.toArray(new String[names.size()]);
	}

	public static ObjectFactory getObjectFactory(Object value) {
		for(int i = 0; i < FACTORIES.length; i++) {
			if(FACTORIES[i].accepts(value)) {
				return FACTORIES[i];
			}
		}
		return null;
	}

	public static ObjectFactory getObjectFactoryByType(String type) {
		for(int i = 0; i < FACTORIES.length; i++) {
			if(FACTORIES[i].getConfigTypeName(null).equals(type)) {
				return FACTORIES[i];
			}
		}
		return null;
	}
}
