/*
 * Converts configuration trees between ConfigNode and JSON, and renders Status results as JSON.
 * nodeToJSON and jsonToNode are a matched pair: each property is written as a two-element array of
 * its string form and a type name, which an ObjectFactory parses back. Nested maps use the type
 * "map" with a JSON object as the value, and child nodes become nested JSON objects.
 * toJSON(ConfigNode) instead writes raw property values with no type tags. Stack traces for errors
 * are rendered through one static writer pair, shared under a lock.
 */
package com.zalnoren.mbs.impl.services.configtree.servlet;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Util {

	private Util() {
		// Empty body
	}

	/**
	 * Writes each property value untagged and recurses into each child. Children are put after
	 * properties, so a child whose key matches a property name replaces that property in the
	 * result.
	 */
	public static final JSONObject toJSON(ConfigNode node) throws JSONException {
		JSONObject json = new JSONObject();
		Iterator it = node.entries().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			Object val = e.getValue();
			json.put(key, val);
		}

		it = node.childrenEntries().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			ConfigNode child = (ConfigNode) e.getValue();
			json.put(key, toJSON(child));
		}

		return json;
	}

	/**
	 * Each entry becomes [of.toString(val, type), type], where type comes from the value's
	 * ObjectFactory. Nested maps become [mapToJSON(sub), "map"], recursively. A value with no
	 * factory aborts the whole conversion with a JSONException.
	 */
	public static final JSONObject mapToJSON(Map map) throws JSONException {
		JSONObject json = new JSONObject();

		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			Object val = e.getValue();

			if (val instanceof Map) {
                            json.put(key, new Object[] { mapToJSON((Map) val), "map" });
                            continue;
                        }

			ObjectFactory of = ConfigUtils.getObjectFactory(val);
			if (of == null) {
				throw new JSONException("Unsupported config type: " + val); //$NON-NLS-1$
			}

			String jsonType = of.getConfigTypeName(val);
			json.put(key, new Object[] { of.toString(val, jsonType), jsonType });
		}

		return json;
	}

	public static final JSONObject toJSONTree(ConfigNode node) throws JSONException {
          return nodeToJSON(node);
        }

	/**
	 * A null node yields an empty object. Properties are tagged as in mapToJSON, and children are
	 * converted recursively, producing exactly the layout that jsonToNode reads back.
	 */
	public static final JSONObject nodeToJSON(ConfigNode node) throws JSONException {
		JSONObject json = new JSONObject();
		if (node == null) {
                    return json;
                }

		Iterator it = node.entries().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			Object val = e.getValue();

			if (val instanceof Map) {
                            json.put(key, new Object[] { mapToJSON((Map) val), "map" });
                            continue;
                        }

			ObjectFactory of = ConfigUtils.getObjectFactory(val);
			if (of == null) {
				throw new JSONException("Unsupported config type: " + val); //$NON-NLS-1$
			}

			String jsonType = of.getConfigTypeName(val);
                        json.put(key, new Object[] { of.toString(val, jsonType), jsonType });
		}

		// Children go in last, so a same-named child overwrites a tagged property.
		it = node.childrenEntries().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			ConfigNode child = (ConfigNode) e.getValue();
			json.put(key, nodeToJSON(child));
		}

		return json;
	}

	public static final ConfigNode mapToNode(JSONObject data) throws Exception {
          return jsonToNode(data);
        }

	public static final ConfigNode mapToNode(ConfigNode node, JSONObject data) throws Exception {
          return jsonToNode(node, data);
        }

	public static final ConfigNode jsonToNode(JSONObject data) throws Exception {
          return jsonToNode(null, data);
        }

	/**
	 * Fills the given node, or a new one, from data. Array values are typed properties, object
	 * values become named child nodes, and JSON null is skipped. Values of any other kind, such as
	 * a bare string or number, match no branch and are dropped silently.
	 */
	public static final ConfigNode jsonToNode(ConfigNode node, JSONObject data) throws Exception {
            if (node == null) {
                node = new ConfigNode();
            }

            for (Iterator i = data.keys(); i.hasNext();) {
                String key = (String) i.next();

                Object jsonVal = data.get(key);
                if (jsonVal instanceof JSONArray) {
                    JSONArray arr = (JSONArray) jsonVal;
                    // Only a pair of the form [value, typeName] is accepted. A non-string second
                    // element fails at the String cast.
                    if (arr.length() != 2) {
                        throw new IllegalArgumentException("Invalid JSON data. The value has to be JSONAarray containing new value and its type.");
                    }

                    Object val = arr.get(0);
                    String type = (String) arr.get(1);
                    // "map" is tested before any factory lookup. Its value must be a JSON object,
                    // which is rebuilt as a HashMap by jsonToMap.
                    if ("map".equals(type)) {
                        if (val instanceof JSONObject) {
                            node.setProperty(key, jsonToMap((JSONObject) val));
                                continue;
                            } else {
                                throw new IllegalArgumentException("Invalid json data of type map: " + val);
                            }
                        }

                    // Numbers and booleans from the JSON are turned into text first, so the
                    // factory always parses from a string.
                    String sValue = arr.get(0).toString();
                    ObjectFactory of = ConfigUtils.getObjectFactoryByType(type);
                    if (of == null) {
                        throw new IllegalArgumentException("Unsupported config node property type: " + type);
                    }

                    Object value = of.parse(sValue, type);
                    node.setProperty(key, value);
                } else if (jsonVal instanceof JSONObject) {
                    // The child gets the JSON key as its name and is fully populated before it is
                    // attached to the parent.
                    ConfigNode child = new ConfigNode();
                    child.setName(key);
                    node.addChild(jsonToNode(child, (JSONObject) jsonVal));
                } else if(JSONObject.NULL.equals(jsonVal)) {
                    // null values are ignored
                }
            }

            return node;
        }

	/**
	 * Same pair handling as the property branch of jsonToNode, but the results go into a plain
	 * map. Entries whose value is not an array are skipped, so nested child objects have no
	 * counterpart here.
	 */
	static final Map jsonToMap(JSONObject data) throws Exception {
          Map map = new HashMap(30);

          for (Iterator i = data.keys(); i.hasNext();) {
            String key = (String) i.next();
            Object jsonVal = data.get(key);
            if (jsonVal instanceof JSONArray) {
                JSONArray arr = (JSONArray) jsonVal;
                if (arr.length() != 2) {
                	throw new IllegalArgumentException("Invalid JSON data. The value has to be JSONAarray containing new value and its type.");
                }

                Object val = arr.get(0);
                String type = (String) arr.get(1);
                if ("map".equals(type)) {
                    if (val instanceof JSONObject) {
                        map.put(key, jsonToMap((JSONObject) val));
                        continue;
                      } else {
                          throw new IllegalArgumentException("Invalid json data of type map: " + val);
                      }
                    }

                ObjectFactory of = ConfigUtils.getObjectFactoryByType(type);
                if (of == null) {
                  throw new IllegalArgumentException("Unsupported config type: " + type);
                }

                Object value = of.parse(val.toString(), type);
                map.put(key, value);
            }
          }

          return map;
        }

	/**
	 * A null input gives null rather than an empty array. Each Status is converted in order.
	 */
	public static JSONArray toJSON(Status[] data) throws JSONException {
          if (data == null) {
            return null;
          }

          JSONArray array = new JSONArray();
          for (int i = 0; i < data.length; i++) {
            JSONObject json = toJSON(data[i]);
            if (json != null) {
              array.put(json);
            }
          }
          return array;
	}

	/**
	 * Produces State always, ConfigType only when set, and Errors only when the error array is
	 * non-null. Within each error object, only the fields that are non-null appear, so consumers
	 * must treat every error key as optional.
	 */
	public static JSONObject toJSON(Status data) throws JSONException {
		JSONObject json = new JSONObject();

		String configurableType = data.getConfigurableType();
		if (configurableType != null) {
                    json.put("ConfigType", configurableType);
                }

        json.put("State", data.getStatusCode());

        CftError[] errors = data.getErrors();
        if (errors != null) {
        	JSONArray array = new JSONArray();

        	for (int i = 0; i < errors.length; i++) {
        		String message = errors[i].getMessage();
        		String[] path = errors[i].getPath();
        		String property = errors[i].getProperty();
        		String value = errors[i].getStringValue();

        		JSONObject jsonError = new JSONObject();

        		if (message != null) {
                            jsonError.put("Message", message);
                        }
        
        		if (path != null) {
                            jsonError.put("Path", path);
                        }
        
        		if (property != null) {
                            jsonError.put("Property", property);
                        }
        
        		if (value != null) {
                            jsonError.put("Value", value);
                        }

        		if (errors[i].getThrowable() != null) {
                            // The throwable is sent as its full printed stack trace text, not just
                            // its message.
                            jsonError.put("Error", toString(errors[i].getThrowable()));
                        }

        		array.put(jsonError);
        	}

                json.put("Errors", array);
        }

        return json;
    }
	/**
	 * One writer pair for the whole class. Every use goes through toString, which holds the lock
	 * on OUTS.
	 */
	private static final StringWriter OUTS = new StringWriter();
	private static final PrintWriter OUTP = new PrintWriter(OUTS);

    private static final String toString(Throwable t) {
		String ret;

		// The lock stops concurrent calls from mixing their traces in the shared buffer. The
		// buffer is cleared before printing, so no stale text gets in, and cleared again
		// afterwards, so a large trace is not kept in the buffer.
		synchronized (OUTS) {
			OUTS.getBuffer().setLength(0);
			t.printStackTrace(OUTP);
			OUTP.flush();
			ret = OUTS.toString();
			OUTS.getBuffer().setLength(0);
		}

		return ret;
	}
}
