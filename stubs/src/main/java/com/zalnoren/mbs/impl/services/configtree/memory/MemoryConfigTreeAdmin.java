/*
 * Stand-in: an in-memory ConfigTreeAdmin. Exports and imports a node as "xml" (its own XML:
 * node, property with its type name, map) or "bin" (Java serialization); zip entries are
 * named <type>.<format>.
 */
package com.zalnoren.mbs.impl.services.configtree.memory;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class MemoryConfigTreeAdmin implements ConfigTreeAdmin {
	private final Map configurables = new LinkedHashMap();

	MemoryConfigTreeAdmin(String memoryTypes, String plainTypes) {
		addTypes(memoryTypes, true);
		addTypes(plainTypes, false);
	}

	/** A comma list of type names, each a new, empty tree. */
	private void addTypes(String list, boolean memory) {
		String[] names = list == null ? new String[0] : list.split(",");
		for(int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			if(name.length() > 0) {
				configurables.put(name, memory ? new MemoryTree(name) : new PlainConfigurable(name));
			}
		}
	}

	public String[] getConfigurableTypes() {
		return (String[])configurables.keySet().toArray(new String[configurables.size()]);
	}

	public Configurable getConfigurable(String type) {
		return (Configurable)configurables.get(type);
	}

	public Status exportConfig(String type, OutputStream out, String format, String[] path) {
		Configurable cfg = getConfigurable(type);
		ConfigNode node = null;
		if(cfg instanceof MemoryConfigurable) {
			node = ((MemoryConfigurable)cfg).getConfig(path, -1);
		} else if(cfg != null && (path == null || path.length == 0)) {
			node = cfg.getConfig();
		}
		try {
			if(node == null) {
				return error(type, new CftError(cfg == null ? "Unknown type: " + type : "No node at path", path));
			} else if("xml".equals(format)) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				doc.appendChild(toElement(doc, "node", node.getName(), node.entries(), node.childrenEntries()));
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			} else if("bin".equals(format)) {
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(node);
				oos.flush();
			} else {
				return error(type, new CftError("Unknown format: " + format));
			}
		} catch(Exception e) {
			return error(type, new CftError(e));
		}
		return Status.createStatus(1, type);
	}

	public Status importConfig(String type, InputStream in, String format, String[] path) {
		Configurable cfg = getConfigurable(type);
		if(cfg == null) {
			return error(type, new CftError("Unknown type: " + type));
		}
		ConfigNode node;
		InputStream kept = new FilterInputStream(in) {
			public void close() {
				/* the caller owns the stream (a zip entry) */
			}
		};
		try {
			if("xml".equals(format)) {
				node = fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kept).getDocumentElement());
			} else if("bin".equals(format)) {
				node = (ConfigNode)new ObjectInputStream(kept).readObject();
			} else {
				return error(type, new CftError("Unknown format: " + format));
			}
		} catch(Exception e) {
			return error(type, new CftError(e));
		}
		if(path == null || path.length == 0) {
			return cfg.setConfig(node);
		} else if(cfg instanceof MemoryConfigurable) {
			return ((MemoryConfigurable)cfg).setConfig(path, node);
		}
		return error(type, new CftError("Only a memory configurable takes a path", path));
	}

	public Status[] exportZip(ZipOutputStream out, String[] types, String format) throws IOException {
		String[] names = types == null || types.length == 0 ? getConfigurableTypes() : types;
		Status[] result = new Status[names.length];
		for(int i = 0; i < names.length; i++) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			result[i] = exportConfig(names[i], buf, format, null);
			if(result[i].isOK()) {
				out.putNextEntry(new ZipEntry(names[i] + "." + format));
				buf.writeTo(out);
				out.closeEntry();
			}
		}
		return result;
	}

	public Status[] importZip(ZipInputStream in, String[] types, String format) throws IOException {
		List result = new ArrayList();
		for(ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			String name = entry.getName();
			String type = name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
			if(types == null || Arrays.asList(types).contains(type)) {
				result.add(importConfig(type, in, format, null));
			}
		}
		return (Status[])result.toArray(new Status[result.size()]);
	}

	private static Status error(String type, CftError error) {
		Status status = Status.createStatus(0, type);
		status.addError(error);
		return status;
	}

	private static Element toElement(Document doc, String tag, String name, Set properties, Set children) {
		Element element = doc.createElement(tag);
		if(name != null) {
			element.setAttribute("name", name);
		}
		for(Iterator it = properties.iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			Object value = e.getValue();
			if(value instanceof Map) {
				element.appendChild(toElement(doc, "map", (String)e.getKey(), ((Map)value).entrySet(), Collections.EMPTY_SET));
			} else {
				ObjectFactory of = ConfigUtils.getObjectFactory(value);
				Element property = doc.createElement("property");
				property.setAttribute("name", (String)e.getKey());
				property.setAttribute("type", of.getConfigTypeName(value));
				property.setTextContent(of.toString(value, of.getConfigTypeName(value)));
				element.appendChild(property);
			}
		}
		for(Iterator it = children.iterator(); it.hasNext();) {
			ConfigNode child = (ConfigNode)((Map.Entry)it.next()).getValue();
			element.appendChild(toElement(doc, "node", child.getName(), child.entries(), child.childrenEntries()));
		}
		return element;
	}

	/** Reads a node element, or a map element into a node whose entries are the map's. */
	private static ConfigNode fromElement(Element element) {
		ConfigNode node = new ConfigNode(element.hasAttribute("name") ? element.getAttribute("name") : null);
		for(Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(!(n instanceof Element)) {
				continue;
			}
			Element child = (Element)n;
			String name = child.getAttribute("name");
			if("node".equals(child.getTagName())) {
				node.addChild(fromElement(child));
			} else if("map".equals(child.getTagName())) {
				Map map = new HashMap();
				for(Iterator it = fromElement(child).entries().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry)it.next();
					map.put(e.getKey(), e.getValue());
				}
				node.setProperty(name, map);
			} else {
				String type = child.getAttribute("type");
				node.setProperty(name, ConfigUtils.getObjectFactoryByType(type).parse(child.getTextContent(), type));
			}
		}
		return node;
	}
}
