/*
 * Integration test that boots an embedded Felix on a free port, installs and starts every jar in
 * the bundle folder under felix.dir, and waits until the servlet answers before any test runs.
 * Each test then talks to the servlet only over HTTP through get, bytes and post, and all three
 * end in read. read stores the status code and the Content-Disposition header of the last response
 * in static fields, so a check on code or disposition must come straight after the request it
 * belongs to. Before each test, clearTrees empties the trees of all three types.
 */
package com.zalnoren.mbs.impl.services.configtree.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts Felix with the bundles the build lays out in target/felix/bundle (as the README's start
 * command does) and calls the servlet over HTTP. Types: memory "a" and "b", plain "p".
 */
public class ServletIT {
	/**
	 * A node is a JSON object in which a property is a two-item array of value text and type name,
	 * and a child node is a nested object: n is int 5 at the root, c holds string s, and c/d holds
	 * boolean b.
	 */
	private static final String TREE = "{\"n\":[\"5\",\"int\"],\"c\":{\"s\":[\"x\",\"string\"],\"d\":{\"b\":[\"true\",\"boolean\"]}}}";
	private static Framework felix;
	private static Bundle stubs;
	private static String root;
	/**
	 * Status and header of the most recent response, overwritten by every call to read; code
	 * starts at 0, which the startup poll relies on.
	 */
	private static int code;
	private static String disposition;

	@BeforeClass
	public static void startFelix() throws Exception {
		// Binding to port 0 lets the OS choose a free port; the socket is closed so that Jetty can
		// bind that number instead.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		root = "http://localhost:" + port;
		Map config = new HashMap();
		config.put("org.osgi.framework.storage", "target/felix-it-cache");
		// onFirstInit wipes the cache folder when the framework first initialises, so bundles
		// installed by an earlier run are not picked up again.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.service.http.port", String.valueOf(port));
		// Stops the Gogo shell from reading the console while the test runs.
		config.put("gosh.args", "--nointeractive");
		// The admin bundle's activator reads these two framework properties through
		// BundleContext.getProperty to decide which types it creates.
		config.put("configtree.memory", "a,b");
		config.put("configtree.plain", "p");
		felix = new FrameworkFactory().newFramework(config);
		felix.start();
		List bundles = new ArrayList();
		// felix.dir must name a folder that holds a bundle subfolder; otherwise listFiles returns
		// null and startup fails here.
		File[] jars = new File(System.getProperty("felix.dir"), "bundle").listFiles();
		for(int i = 0; i < jars.length; i++) {
			bundles.add(felix.getBundleContext().installBundle(jars[i].toURI().toString()));
		}
		// All bundles are installed before any is started, so each one's imports can be resolved
		// against bundles that come later in the folder listing.
		for(int i = 0; i < bundles.size(); i++) {
			Bundle bundle = (Bundle)bundles.get(i);
			bundle.start();
			// The admin bundle is kept so that tests can stop it, which makes its ConfigTreeAdmin
			// service go away, and then start it again.
			if(bundle.getSymbolicName().endsWith("configtree-stubs")) {
				stubs = bundle;
			}
		}
		// Polls up to 100 times, 100 ms apart, so for about 10 seconds, until a request returns
		// 200; a refused connection throws IOException and the loop tries again.
		for(int i = 0; i < 100 && code != 200; i++) {
			Thread.sleep(100);
			try {
				get("/system/configtree/getConfigurableTypes");
			} catch(java.io.IOException e) {
				// Jetty is not listening yet
			}
		}
	}

	@AfterClass
	public static void stopFelix() throws Exception {
		felix.stop();
		// Waits at most 10000 ms for the framework to finish shutting down.
		felix.waitForStop(10000);
	}

	/**
	 * A removeConfig with no path resets a type's whole tree to an empty node;
	 * importZipLoadsTheNamedTypes also calls this directly partway through.
	 */
	@Before
	public void clearTrees() throws Exception {
		get("/configtree/removeConfig?type=a");
		get("/configtree/removeConfig?type=b");
		get("/configtree/removeConfig?type=p");
	}

	/**
	 * Both aliases answer while the admin service exists. Stopping the admin bundle makes the
	 * framework unregister its service, and both aliases are then expected to return 404. The
	 * finally block restarts the bundle so that later tests still find the service.
	 */
	@Test
	public void startAndStopRegisterBothAliases() throws Exception {
		// The types come in the order the admin created them: the memory types a and b, then the
		// plain type p.
		assertEquals("[\"a\",\"b\",\"p\"]", get("/system/configtree/getConfigurableTypes"));
		get("/configtree/getConfigurableTypes");
		assertEquals(200, code);
		stubs.stop();
		try {
			get("/system/configtree/getConfigurableTypes");
			assertEquals(404, code);
			get("/configtree/getConfigurableTypes");
			assertEquals(404, code);
		} finally {
			stubs.start();
		}
		get("/configtree/getConfigurableTypes");
		assertEquals(200, code);
	}

	/**
	 * Occupies the /configtree alias with a resource registration while the admin is stopped, so
	 * the registration made when the admin starts finds the alias taken. The alias is freed
	 * afterwards, and a further stop and start of the admin must bring /configtree back to 200.
	 */
	@Test
	public void aFailedRegistrationIsReleasedAndDoneAgainOnTheNextAdmin() throws Exception {
		BundleContext ctx = felix.getBundleContext();
		// The HttpService is reached by reflection through its own class loader, because the
		// test's copy of that interface may come from another loader, and a cast would then fail.
		Object http = ctx.getService(ctx.getAllServiceReferences("org.osgi.service.http.HttpService", null)[0]);
		ClassLoader loader = http.getClass().getClassLoader();
		Class api = loader.loadClass("org.osgi.service.http.HttpService");
		stubs.stop();
		// A null HttpContext asks the Http Service for its default context.
		api.getMethod("registerResources", new Class[] {String.class, String.class, loader.loadClass("org.osgi.service.http.HttpContext")}).invoke(http, new Object[] {"/configtree", "/none", null});
		try {
			stubs.start();
		} finally {
			api.getMethod("unregister", new Class[] {String.class}).invoke(http, new Object[] {"/configtree"});
		}
		stubs.stop();
		stubs.start();
		get("/configtree/getConfigurableTypes");
		assertEquals(200, code);
	}

	@Test
	public void getConfigurableTypesListsTheAdminsTypes() throws Exception {
		// Both sides go through JSONArray.toString, so differences in whitespace and quoting style
		// do not matter.
		assertEquals(new JSONArray("[\"a\",\"b\",\"p\"]").toString(), new JSONArray(get("/configtree/getConfigurableTypes")).toString());
	}

	@Test
	public void getConfigGivesTheNodeAtPathToDepth() throws Exception {
		setConfig("a", null, TREE);
		// With depth 0, only the properties of c are returned: s is kept and the child d is
		// dropped.
		assertSimilar("{\"s\":[\"x\",\"string\"]}", get("/configtree/getConfig?type=a&path=c&depth=0"));
		assertSimilar("{\"b\":[\"true\",\"boolean\"]}", get("/configtree/getConfig?type=a&path=c/d"));
	}

	@Test
	public void setConfigReplacesTheTreeOrAddsUnderPath() throws Exception {
		assertState(1, setConfig("a", null, TREE));
		// The node e is added as a child of c, so d must still be there afterwards.
		assertState(1, setConfig("a", "c", "{\"e\":{\"l\":[\"7\",\"long\"]}}"));
		assertSimilar("{\"l\":[\"7\",\"long\"]}", get("/configtree/getConfig?type=a&path=c/e"));
		assertSimilar("{\"b\":[\"true\",\"boolean\"]}", get("/configtree/getConfig?type=a&path=c/d"));
	}

	@Test
	public void setMapSetsAMapPropertyAtPath() throws Exception {
		setConfig("a", null, TREE);
		String map = "{\"m\":[{\"i\":[\"1\",\"int\"],\"in\":[{\"f\":[\"1.5\",\"double\"]},\"map\"]},\"map\"]}";
		assertState(1, get("/configtree/setMap?type=a&path=c/d&node=" + encode(map)));
		// The expected JSON puts the existing b before the new m, which shows that setMap adds to
		// the node's properties and does not replace them.
		assertSimilar(map.replace("{\"m\"", "{\"b\":[\"true\",\"boolean\"],\"m\""), get("/configtree/getConfig?type=a&path=c/d"));
	}

	@Test
	public void removeConfigRemovesTheNodeAtPath() throws Exception {
		setConfig("a", null, TREE);
		assertState(1, get("/configtree/removeConfig?type=a&path=c/d"));
		assertSimilar("{\"s\":[\"x\",\"string\"]}", get("/configtree/getConfig?type=a&path=c"));
		// The node is already gone, so a second removal reports State 0.
		assertState(0, get("/configtree/removeConfig?type=a&path=c/d"));
	}

	@Test
	public void exportConfigSendsTheNodeAsAnAttachment() throws Exception {
		setConfig("a", null, TREE);
		String xml = get("/configtree/exportConfig?type=a&format=xml&path=c");
		assertEquals("attachment; filename=\"c.xml\"", disposition);
		assertTrue(xml, xml.contains("name=\"s\"") && xml.contains("name=\"d\""));
		get("/configtree/exportConfig?type=a&format=txt");
		// An unknown format is expected to give HTTP 500.
		assertEquals(500, code);
	}

	@Test
	public void importConfigLoadsAnExportIntoAnotherType() throws Exception {
		setConfig("a", null, TREE);
		setConfig("b", null, "{\"top\":{}}");
		byte[] bin = bytes("/configtree/exportConfig?type=a&format=bin&path=c");
		// The exported node keeps its name c, so importing it under top places it at top/c in b.
		assertState(1, post("/configtree/importConfig", new String[] {"type", "b", "format", "bin", "path", "top"}, bin));
		assertSimilar(get("/configtree/getConfig?type=a&path=c"), get("/configtree/getConfig?type=b&path=top/c"));
		byte[] xml = bytes("/configtree/exportConfig?type=a&format=xml");
		// With no path field, the import replaces b's whole tree, so b ends up equal to TREE.
		assertState(1, post("/configtree/importConfig", new String[] {"root", "b", "format", "xml"}, xml));
		assertSimilar(TREE, get("/configtree/getConfig?type=b"));
	}

	/**
	 * Four threads each post 10 empty xml imports with a type of 20000 copies of one letter ('A' +
	 * 0 gives "AAAA…" for the first thread). The import fails on the empty file, but its reply
	 * must still name the poster's own type in ConfigType; any other type, and any exception, is
	 * collected in mixed.
	 */
	@Test
	public void concurrentImportsReadTheirOwnFields() throws Exception {
		Thread[] threads = new Thread[4];
		final List mixed = new ArrayList();
		for(int t = 0; t < threads.length; t++) {
			final String type = new String(new char[20000]).replace('\0', (char)('A' + t));
			threads[t] = new Thread() {
				public void run() {
					for(int i = 0; i < 10; i++) {
						try {
							String result = post("/configtree/importConfig", new String[] {"type", type, "format", "xml"}, new byte[0]);
							if(!type.equals(new JSONObject(result).getString("ConfigType"))) {
								mixed.add(result);
							}
						} catch(Exception e) {
							mixed.add(e.toString());
						}
					}
				}
			};
			threads[t].start();
		}
		for(int t = 0; t < threads.length; t++) {
			threads[t].join();
		}
		assertEquals(0, mixed.size());
	}

	@Test
	public void exportZipHoldsOneEntryPerType() throws Exception {
		setConfig("a", null, TREE);
		// With no type fields, every type is exported, including the empty trees b and p.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes("/configtree/exportZip?format=xml")));
		assertEquals("attachment; filename=\"xml.zip\"", disposition);
		List names = new ArrayList();
		for(ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			names.add(e.getName());
		}
		assertEquals("[a.xml, b.xml, p.xml]", names.toString());
	}

	@Test
	public void importZipLoadsTheNamedTypes() throws Exception {
		setConfig("a", null, TREE);
		setConfig("b", null, TREE);
		// The zip holds a.bin and b.bin. After every tree is cleared, the import names only
		// type1=a, so only one status comes back, and b stays empty.
		byte[] zip = bytes("/configtree/exportZip?format=bin&type1=a&type2=b");
		clearTrees();
		String result = post("/configtree/importZip", new String[] {"format", "bin", "type1", "a"}, zip);
		assertEquals(1, new JSONArray(result).length());
		assertState(1, new JSONArray(result).get(0).toString());
		assertSimilar(TREE, get("/configtree/getConfig?type=a"));
		assertSimilar("{}", get("/configtree/getConfig?type=b"));
	}

	@Test
	public void requestErrorsAnswerTheirStatusCodes() throws Exception {
		get("/system/configtree");
		// A request without an action gives 400, and an unknown action gives 501.
		assertEquals(400, code);
		get("/system/configtree/noSuchAction");
		assertEquals(501, code);
	}

	@Test
	public void importsRefuseANonMultipartRequest() throws Exception {
		// A plain GET is not multipart, so both imports are refused; importZip still answers with
		// an array that holds one failing status.
		assertState(0, get("/configtree/importConfig?type=a"));
		assertState(0, new JSONArray(get("/configtree/importZip")).get(0).toString());
	}

	@Test
	public void anUnknownTypeIsRefused() throws Exception {
		// For an unknown type, getConfig returns an empty body rather than JSON.
		assertEquals("", get("/configtree/getConfig?type=x"));
		assertState(0, setConfig("x", null, TREE));
		assertState(0, get("/configtree/setMap?type=x&path=c&node=" + encode("{\"m\":[{},\"map\"]}")));
		assertState(0, get("/configtree/removeConfig?type=x"));
	}

	@Test
	public void aPlainTypeTakesOnlyTheWholeTree() throws Exception {
		assertState(1, setConfig("p", null, TREE));
		// A plain type ignores path and depth on reads and always returns the whole tree.
		assertSimilar(TREE, get("/configtree/getConfig?type=p&path=c&depth=0"));
		assertState(0, setConfig("p", "c", "{\"e\":{}}"));
		assertState(0, get("/configtree/setMap?type=p&path=c&node=" + encode("{\"m\":[{},\"map\"]}")));
		assertState(0, get("/configtree/removeConfig?type=p&path=c"));
		// Only removal without a path works on a plain type; it resets the tree to {}.
		assertState(1, get("/configtree/removeConfig?type=p"));
		assertSimilar("{}", get("/configtree/getConfig?type=p"));
	}

	@Test
	public void setMapRefusesAMissingPathOrAValueThatIsNoMap() throws Exception {
		setConfig("a", null, TREE);
		// Each of these requests is refused: one lacks a path, one gives a value that is not a
		// map, and one lacks the node. c must be left as it was.
		assertState(0, get("/configtree/setMap?type=a&node=" + encode("{\"m\":[{},\"map\"]}")));
		assertState(0, get("/configtree/setMap?type=a&path=c&node=" + encode("{\"m\":[\"1\",\"int\"]}")));
		assertState(0, get("/configtree/setMap?type=a&path=c"));
		assertSimilar("{\"s\":[\"x\",\"string\"]}", get("/configtree/getConfig?type=a&path=c&depth=0"));
	}

	private static String setConfig(String type, String path, String node) throws Exception {
		// Only node is URL-encoded, so type and path must already be safe to use in a query; a
		// null path leaves the parameter out.
		return get("/configtree/setConfig?type=" + type + (path != null ? "&path=" + path : "") + "&node=" + encode(node));
	}

	private static void assertState(int state, String status) {
		// The raw reply is used as the failure message, so a failed check shows the servlet's
		// errors.
		assertEquals(status, state, new JSONObject(status).getInt("State"));
	}

	private static void assertSimilar(String expected, String actual) {
		// JSONObject.similar compares the content and ignores key order.
		assertTrue(actual, new JSONObject(expected).similar(new JSONObject(actual)));
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String get(String path) throws Exception {
		// Decodes the body as UTF-8 and does not throw on an error status, because read also reads
		// the error stream.
		return new String(bytes(path), "UTF-8");
	}

	private static byte[] bytes(String path) throws Exception {
		return read((HttpURLConnection)new URL(root + path).openConnection());
	}

	/**
	 * Builds a multipart/form-data body by hand with the boundary XyZ. fields alternates name and
	 * value, so its length must be even. The file part, named file, always comes last, and the
	 * body ends with the closing --XyZ--.
	 */
	private static String post(String path, String[] fields, byte[] file) throws Exception {
		HttpURLConnection con = (HttpURLConnection)new URL(root + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = con.getOutputStream();
		for(int i = 0; i < fields.length; i += 2) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		out.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n".getBytes("UTF-8"));
		out.write(file);
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return new String(read(con), "UTF-8");
	}

	private static byte[] read(HttpURLConnection con) throws Exception {
		// getResponseCode sends the request and waits for the reply, so code and disposition are
		// set before the body is read.
		code = con.getResponseCode();
		disposition = con.getHeaderField("Content-Disposition");
		// getInputStream would throw on a status of 400 or above, so those use the error stream
		// instead; that stream can be null, which gives an empty byte array.
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for(int n = in == null ? -1 : in.read(buf); n >= 0; n = in.read(buf)) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
