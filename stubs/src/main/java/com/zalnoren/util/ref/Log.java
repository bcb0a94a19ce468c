/*
 * Stand-in for the maker's platform logger: prints to the console by level (1 error ... 4 debug).
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {
	public final static int DEFAULT_PRINT_LEVEL = 1;
	public final static int DEFAULT_LOG_LEVEL = 1;
	private final String name;
	private int printLevel = DEFAULT_PRINT_LEVEL;
	private int logLevel = DEFAULT_LOG_LEVEL;

	public Log(BundleContext bc) {
		name = bc.getBundle().getSymbolicName();
	}

	public void setPrintLevel(int level) {
		printLevel = level;
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public boolean getDebug() {
		return printLevel >= 4 || logLevel >= 4;
	}

	public void debug(String message, Throwable t) {
		if(getDebug()) {
			print("DEBUG", message, t);
		}
	}

	public void error(String message, Throwable t) {
		print("ERROR", message, t);
	}

	public void close() {
	}

	private void print(String level, String message, Throwable t) {
		System.out.println("[" + name + "] " + level + " " + message);
		if(t != null) {
			t.printStackTrace(System.out);
		}
	}
}
