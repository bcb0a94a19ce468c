/*
 * Serves the configuration tree of a ConfigTreeAdmin over HTTP. service strips a trailing slash,
 * takes the first path segment as the action and dispatches to one handler, ignoring case. The
 * handlers read plain parameters or multipart fields and call the manager or a Configurable it
 * returns. Import and update handlers answer with a JSON Status, getters answer with JSON data,
 * and export handlers stream zip or config data as an attachment. An unknown action gives 501,
 * anything a handler throws gives 500 with message and stack trace, and a request without path
 * info gives 400.
 */
package com.zalnoren.mbs.impl.services.configtree.servlet;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.util.ref.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServletImpl extends HttpServlet {
	/**
	 * the old alias of the configuration tree. Kept for compatibility
	 */
	public final static String OLD_ALIAS = "/configtree";
	/**
	 * Activator registers the servlet under both this alias and OLD_ALIAS.
	 */
	public final static String ALIAS = "/system/configtree";
	private final static String IMPORT_ZIP = "/importZip";
	private final static String EXPORT_ZIP = "/exportZip";
	private final static String IMPORT_CONFIG = "/importConfig";
	private final static String EXPORT_CONFIG = "/exportConfig";
	private final static String GET_CONFIG_TYPES = "/getConfigurableTypes";
	private final static String GET_CONFIG = "/getConfig";
	private final static String SET_CONFIG = "/setConfig";
	private final static String SET_MAP = "/setMap";
	private final static String REMOVE_CONFIG = "/removeConfig";
	private final static String ERROR_PATH = "Invalid request! ";
		
	private ConfigTreeAdmin manager;
	private Log log;
	/**
	 * One streaming parser is shared by all requests; getItemIterator hands out the multipart
	 * items in request order, so a handler sees a field only if it comes before the item that ends
	 * its loop.
	 */
	private ServletFileUpload multipartParser = new ServletFileUpload();
	
	public ServletImpl(Log log, ConfigTreeAdmin manager) {
		this.log = log;
		this.manager = manager;
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Set before any parameter is read, so that parameter values are decoded as UTF-8.
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		if(log.getDebug()) {
			log.debug("Receive request: " + req.getRequestURI(), null);
		}
		String path = req.getPathInfo();
		if(path != null) {
			// Example: "/getConfig/" becomes "/getConfig". A path of just "/" becomes "", which
			// matches no action and ends in 501.
			path = path.charAt(path.length() - 1) == '/'
					? path.substring(0, path.length() - 1) : path;
			// Searching from index 1 skips the leading slash. Example: "/exportConfig/a/b" gives
			// pthIndex 13 and action "/exportConfig"; any further segments are not used by the
			// handlers.
			int pthIndex = path.indexOf('/', 1);		
			String action =  pthIndex > 0 ? path.substring(0, pthIndex) : path;
			String error = null;
			try {
				if(action.equalsIgnoreCase(IMPORT_ZIP)) {
					importZip(req, resp);
				} else if(action.equalsIgnoreCase(EXPORT_ZIP)) {
					exportZip(req, resp);
				} else if(action.equalsIgnoreCase(IMPORT_CONFIG)) {
					importConfig(req, resp);
				} else if(action.equalsIgnoreCase(EXPORT_CONFIG)) {
					exportConfig(req, resp);
				} else if(action.equalsIgnoreCase(GET_CONFIG_TYPES)) {
					// The JSON content type is set here, before the handler writes; the export
					// handlers set a Content-Disposition header on their own instead.
					resp.setContentType("application/json");
					getConfigurableTypes(req, resp);
				} else if(action.equalsIgnoreCase(GET_CONFIG)) {
					resp.setContentType("application/json");
					getConfig(req, resp);
				} else if(action.equalsIgnoreCase(SET_CONFIG)) {
					resp.setContentType("application/json");					
					setConfig(req, resp);
				} else if(action.equalsIgnoreCase(SET_MAP)) {
					resp.setContentType("application/json");					
					setMap(req, resp);
				} else if(action.equalsIgnoreCase(REMOVE_CONFIG)) {
					resp.setContentType("application/json");					
					removeConfig(req, resp);
				} else {
					error = ERROR_PATH + path;
					resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, error);
				}
			} catch (Throwable t) {
				this.log.error(t.getMessage(), t);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, toString(t));
			}
		} else {
			String error = ERROR_PATH + " The request has to be in form http://url/operation. Where the url is the url of the server and the operation is one of supported operations!";
			this.log.error(error, null);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
		}
	}
	
	/**
	 * Fields named format or starting with "type" or "config" must come before the archive. The
	 * first non-form item, or a field named "file", runs the import and ends the loop, so anything
	 * after it is ignored.
	 */
	private void importZip(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Status[] result = null;
		if(ServletFileUpload.isMultipartContent(req)) {
			List configs = new ArrayList();
			String format = "xml";
			FileItemIterator iter = multipartParser.getItemIterator(req);
			while(iter.hasNext()) {
				FileItemStream item = iter.next();
				if(!item.isFormField()) {
					ZipInputStream zin = new ZipInputStream(item.openStream());
					// With no type or config fields, null is passed instead of an empty array.
					// Example: fields type1=a and config2=b give {"a","b"}.
					result = manager.importZip(zin, configs.size() == 0 ? null : (String[])configs.toArray(new String[configs.size()]), format);
					zin.close();
					break;
				} else {
					if("format".equalsIgnoreCase(item.getFieldName())) {
						String val = toString(item.openStream());
						if(val != null) {
							if(val.equalsIgnoreCase("bin")) {
								format = "bin";
							} else if(val.equalsIgnoreCase("xml")) {
								format = "xml";
							} else {
								Status status = Status.createStatus(0, null);
								status.addError(new CftError("Not Supported operation! Only MemoryConfigurable services supports setConfig(String[] path, ConfigNode node)!"));
								result = new Status[]{status};
								break;
							}
						}
					} else if(item.getFieldName().toLowerCase().startsWith("type") || item.getFieldName().toLowerCase().startsWith("config")) {
						configs.add(toString(item.openStream()));
					} else if("file".equalsIgnoreCase(item.getFieldName())) {
						ZipInputStream zin = new ZipInputStream(item.openStream());
						result = manager.importZip(zin, configs.size() == 0 ? null : (String[])configs.toArray(new String[configs.size()]), format);
						zin.close();
						break;
					}
				}
			}			
		} else {
			Status status = Status.createStatus(0, null);
			status.addError(new CftError("Unsupported request. The reauest has to be multipart"));
			result = new Status[]{status};
		}
		// result stays null when the multipart body has no archive item, and then nothing is
		// written.
		if(result !=null) {
			JSONArray json = Util.toJSON(result);
			PrintWriter w = resp.getWriter();
			json.write(w);
		}
	}
	
	
	/**
	 * Writes the type names as a JSON array in the order the manager returns them.
	 */
	private void getConfigurableTypes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		JSONArray result = new JSONArray();
		String[] types = manager.getConfigurableTypes();
		for(int i = 0; i < types.length; i++) {
			result.put(types[i]);
		}
		Writer w = result.write(resp.getWriter());
		if(w != null) {
			w.flush();
			w.close();
		}
	}
	
	/**
	 * A missing depth parameter becomes -1 and a missing path becomes null. A bad depth makes
	 * parseInt throw, which service turns into 500. Only a MemoryConfigurable uses path and depth;
	 * any other Configurable returns its whole tree. For an unknown type nothing is written.
	 */
	private void getConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String type = req.getParameter("type");
		String sPath = req.getParameter("path");
		String[] path = sPath != null ? ConfigUtils.parsePath(sPath) : null;
		String sDepth = req.getParameter("depth");
		int depth = sDepth != null ? Integer.parseInt(sDepth) : -1;
		Configurable cfg = manager.getConfigurable(type);
		if(cfg != null) {
			ConfigNode node;
			if(cfg instanceof MemoryConfigurable) {
				node = ((MemoryConfigurable)cfg).getConfig(path, depth);
			} else {
				node = cfg.getConfig();
			}
			JSONObject result = Util.nodeToJSON(node);
			PrintWriter w = resp.getWriter();
			result.write(w);
			w.flush();
			w.close();
		}
	}
	
	private void setConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Status status;
		String type = req.getParameter("type");
		String sPath = req.getParameter("path");
		String[] path = sPath != null ? ConfigUtils.parsePath(sPath) : null;
		String sNode = req.getParameter("node");
		ConfigNode cn = null;
		// Parse errors and service failures are caught below and reported in the JSON status, not
		// as HTTP errors.
		try {
			if(sNode != null) {
				JSONObject jObj = new JSONObject(sNode);
				// Without a path the whole object becomes the node. With a path it must hold
				// exactly one key, which names the node. Example: {"net":{...}} gives a ConfigNode
				// named "net" built from the inner object. An empty object makes next() throw,
				// which the catch turns into an error status.
				if(path == null) {
					cn = Util.jsonToNode(jObj);
				} else {
					Iterator i = jObj.keys();
					String cnName = (String)i.next();
					if(i.hasNext()) {
						throw new IllegalArgumentException("Invalid JSON syntax. The root has to have only one child.");
					}
					Object val = jObj.get(cnName);
					if(val instanceof JSONObject) {
						cn = Util.jsonToNode(new ConfigNode(cnName), (JSONObject)val);
					} else if(val instanceof JSONArray) {
						// arrays are left unconverted
					}
				}
			}
			
			Configurable cfg = manager.getConfigurable(type);
			if(cfg != null) {
				// Only a MemoryConfigurable can set a subtree at a path; any other Configurable
				// accepts only a whole-tree set, with no path given.
				if(cfg instanceof MemoryConfigurable) {
					status = ((MemoryConfigurable)cfg).setConfig(path, cn); 
				} else {
					if(path != null) {
						status = Status.createStatus(0, type);
						status.addError(new CftError("Not Supported operation! Only MemoryConfigurable services supports setConfig(String[] path, ConfigNode node)!", path));
					} else {
						status = cfg.setConfig(cn);
					}
				}
			} else {
				status = Status.createStatus(0, type);
				status.addError(new CftError("The configurable: " + type + " is not available!"));
			}
		} catch(Exception e) {
			status = Status.createStatus(0, type);
			status.addError(new CftError(e.getMessage()));
			this.log.error(e.getMessage(), e);
		}
		JSONObject json = Util.toJSON(status);
		PrintWriter w = resp.getWriter();
		json.write(w);
	}

	private void setMap(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Status status;
		String type = req.getParameter("type");
		String sPath = req.getParameter("path");
		String[] path = sPath != null ? ConfigUtils.parsePath(sPath) : null;
		String sNode = req.getParameter("node");
		ConfigNode cn = null;
		try {
			if(sNode != null) {
				JSONObject jObj = new JSONObject(sNode);
				// Example of the expected node parameter: {"opts":[{"k":"v"},"map"]}. The single
				// key becomes the property name, and the object at index 0 becomes the map stored
				// at path.
				if(path == null) {
					throw new IllegalArgumentException("Invalid path. The must not be null.");
				} else {
					Iterator i = jObj.keys();
					String mapName = (String)i.next();
					if(i.hasNext()) {
						throw new IllegalArgumentException("Invalid JSON syntax. The root has to have only one child.");
					}
					// getJSONArray throws if the value is not an array; the catch below reports
					// that as an error status.
					JSONArray aVal = jObj.getJSONArray(mapName);
					if(aVal.length() == 2 && "map".equals(aVal.getString(1))) {
						Map map = Util.jsonToMap(aVal.getJSONObject(0));
						Configurable cfg = manager.getConfigurable(type);
						if(cfg != null) {
							if(cfg instanceof MemoryConfigurable) {
								try {
									((MemoryConfigurable)cfg).setProperty(path, mapName, map);
									// Each handler builds its status the same way: code 1 where
									// the call went through, code 0 together with an added
									// CftError otherwise.
									status = Status.createStatus(1, type);
								} catch(CftException e) {
									status = Status.createStatus(0, type);
									status.addError(new CftError(e));									
								}
							} else {
								status = Status.createStatus(0, type);
								status.addError(new CftError("Not Supported operation! Only MemoryConfigurable services supports setProperty(String[] path, String key, String value)!", path));
							}
						} else {
							status = Status.createStatus(0, type);
							status.addError(new CftError("Invalid configurable type: " + type));
						}
					} else {
						status = Status.createStatus(0, type);
						status.addError(new CftError("Invalid JSON syntax. The value has tu be array of two elements (JSONObject=>map, String=>type)."));								
					}
				}
			} else {
				status = Status.createStatus(0, type);
				status.addError(new CftError("Invalid JSON syntax."));
			}
		} catch(Exception e) {
			status = Status.createStatus(0, type);
			status.addError(new CftError(e.getMessage()));
			this.log.error(e.getMessage(), e);
		}
		JSONObject json = Util.toJSON(status);
		PrintWriter w = resp.getWriter();
		json.write(w);
	}

	/**
	 * A MemoryConfigurable removes the node at path, and a null path is passed on unchanged. Any
	 * other Configurable can only be cleared as a whole, through setConfig(null), and only when no
	 * path is given.
	 */
	private void removeConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Status status;
		String type = req.getParameter("type");
		String sPath = req.getParameter("path");
		String[] path = sPath != null ? ConfigUtils.parsePath(sPath) : null;
		Configurable cfg = manager.getConfigurable(type);
		if(cfg != null) {
			if(cfg instanceof MemoryConfigurable) {
				try {
					((MemoryConfigurable)cfg).removeConfig(path);
					status = Status.createStatus(1, type);
				} catch(CftException e) {
					status = Status.createStatus(0, type);
					status.addError(new CftError(e));									
				}
			} else {
				if(path == null) {
					status = cfg.setConfig(null);
				} else {
					status = Status.createStatus(0, type);
					status.addError(new CftError("The " + type + " does not support subnode remove operation! Only the MemoryConfigurable services support removeConfig(String[] path)", path));
				}
			}
		} else {
			status = Status.createStatus(0, type);
			status.addError(new CftError("The configurable: " + type + " is not available!"));
		}
		JSONObject json = Util.toJSON(status);
		PrintWriter w = resp.getWriter();
		json.write(w);
	}
	
	/**
	 * Collects the format and every parameter whose name starts with "type", ignoring case. Unlike
	 * exportConfig, an unknown format is passed on to the manager unchanged and also names the
	 * download, e.g. "bin.zip".
	 */
	private void exportZip(HttpServletRequest req, HttpServletResponse resp) throws Exception {		
		String format = "xml";
		Vector types = new Vector();
		for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			if("format".equalsIgnoreCase(key)) {
				String val = req.getParameter(key);
				if(val != null) {
					if(val.equalsIgnoreCase("bin")) {
						format = "bin";
					} else if(val.equalsIgnoreCase("xml")) {
						format = "xml";
					} else {
						format = val;
					}
				}
			} else if(key.toLowerCase().startsWith("type")) {
				types.add(req.getParameter(key));
			}
		}
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + format + ".zip" + "\"");
		// The header must be set before the output stream is used, because writing the zip commits
		// the response.
		ZipOutputStream zos = new ZipOutputStream(resp.getOutputStream());
		// With no type parameters an empty array is passed here, not null as in importZip.
		Status stats[] = manager.exportZip(zos, (String[])types.toArray(new String[types.size()]), format);
		StringBuffer msg = null;
		int errCnt = 0;
		for(int i = 0; i < stats.length; i++) {
			if(!stats[i].isOK()) {
				if(msg == null) {
					msg = new StringBuffer("Error on exporting: ");
				}
				// Example: failures for types a and c give "Error on exporting: a ,c".
				msg.append(errCnt > 0 ? " ," + stats[i].getConfigurableType() : stats[i].getConfigurableType());
				errCnt++;
			}
		}
		if(errCnt > 0) {
			// The exception leaves zos unclosed, and service then tries to send a 500.
			throw new RuntimeException(msg.toString());
		}
		zos.flush();
		zos.close();
	}

	private void exportConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String type = null;
		String format = "xml";
		String[] path = null;
		for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			// "type" and "root" are accepted as the same parameter; if both are sent, the one
			// enumerated last wins.
			if("type".equalsIgnoreCase(key) || "root".equalsIgnoreCase(key)) {
				type = req.getParameter(key);
			} else if("format".equalsIgnoreCase(key)) {
				String val = req.getParameter(key);
				if(val != null) {
					if(val.equalsIgnoreCase("bin")) {
						format = "bin";
					} else if(val.equalsIgnoreCase("xml")) {
						format = "xml";
					} else {
						throw new IllegalArgumentException("Invalid export formar: " + val);
					}
				}
			} else if("path".equalsIgnoreCase(key)) {
				path = ConfigUtils.parsePath(req.getParameter(key));
			}
		}
		// The download is named after the last path segment, or after the type when no path is
		// given. Example: type "net" with format xml and no path gives "net.xml".
		String fileName = path == null ? type : path[path.length -1];
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "." + format + "\"");
		OutputStream out = resp.getOutputStream();
		Status stat = manager.exportConfig(type, out, format, path);
		if(!stat.isOK()) {
			throw new RuntimeException("Error on exporting: " + stat.getConfigurableType());
		}
		out.flush();
		out.close();
	}	
	
	/**
	 * type, format and path take the values read so far when a "file" item arrives, so these
	 * fields must precede the file. The loop does not stop at a file, so each "file" item runs its
	 * own import and the last result is written.
	 */
	private void importConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Status result = null;
		if(ServletFileUpload.isMultipartContent(req)) {
			String type = null;
			String format = "xml";
			String[] path = null;
			FileItemIterator iter = multipartParser.getItemIterator(req);
			while(iter.hasNext()) {
				FileItemStream item = iter.next();
				if("type".equalsIgnoreCase(item.getFieldName()) || "root".equalsIgnoreCase(item.getFieldName())) {
					type = toString(item.openStream());
				} else  if("format".equalsIgnoreCase(item.getFieldName())) {
					String val = toString(item.openStream());
					if(val != null) {
						if(val.equalsIgnoreCase("bin")) {
							format = "bin";
						} else if(val.equalsIgnoreCase("xml")) {
							format = "xml";
						} else {
							// An unknown format stops the loop with an error status, before any
							// file after it is imported.
							result = Status.createStatus(0, null);
							result.addError(new CftError("Invalid imported type."));
							break;
						}
					}
				} else if("path".equalsIgnoreCase(item.getFieldName())) {
					path = ConfigUtils.parsePath(toString(item.openStream()));
				} else if("file".equalsIgnoreCase(item.getFieldName())) {
					InputStream in = item.openStream();
					result = manager.importConfig(type, in, format, path);
					in.close();
				}
			}
		} else {
			result = Status.createStatus(0, null);
			result.addError(new CftError("Unsupported request. The reauest has to be multipart"));
		}
		JSONObject json = Util.toJSON(result);
		PrintWriter w = resp.getWriter();
		json.write(w);
	}
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks and turns an IOException into a
	 * RuntimeException. The stream is not closed here.
	 */
	private String toString(InputStream in) {
		StringWriter out = new StringWriter();
		char[] buff = new char[1024];
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for(int i = bf.read(buff, 0, buff.length); i >= 0; i = bf.read(buff, 0, buff.length)) {
				out.write(buff, 0, i);
			}
		} catch(IOException e) {		
			throw new RuntimeException(e.getMessage(), e);
		}
		return out.toString();
	}
	
	/**
	 * Gives the message line followed by the stack trace, as the body of the 500 responses in
	 * service. The flush is needed so that buffered text reaches the byte buffer before it is
	 * read; the bytes are decoded with the platform default charset.
	 */
	public static String toString(Throwable t) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		PrintWriter writer = new PrintWriter(out);
		writer.println(t.getMessage());
		t.printStackTrace(writer);
		writer.flush();
		return out.toString();
	}
}
