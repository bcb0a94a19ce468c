/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

public class ObjectFactory {
	private final String typeName;
	private final Class valueClass;

	ObjectFactory(String typeName, Class valueClass) {
		this.typeName = typeName;
		this.valueClass = valueClass;
	}

	boolean accepts(Object value) {
		return valueClass.isInstance(value);
	}

	public String getConfigTypeName(Object value) {
		return typeName;
	}

	public String toString(Object value, String type) {
		return String.valueOf(value);
	}

	public Object parse(String text, String type) {
		if(valueClass == Integer.class) {
			return Integer.valueOf(text);
		} else if(valueClass == Long.class) {
			return Long.valueOf(text);
		} else if(valueClass == Boolean.class) {
			return Boolean.valueOf(text);
		} else if(valueClass == Double.class) {
			return Double.valueOf(text);
		}
		return text;
	}
}
