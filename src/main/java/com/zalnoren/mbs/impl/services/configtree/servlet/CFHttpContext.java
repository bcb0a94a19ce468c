/*
 * OSGi HttpContext that admits every request, looks resources up through this class's own class
 * loader, and returns no MIME type, which leaves that choice to the Http Service.
 */
package com.zalnoren.mbs.impl.services.configtree.servlet;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class CFHttpContext implements HttpContext {

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	public URL getResource(String name) {
		return getClass().getClassLoader().getResource(name);
	}

	public String getMimeType(String name) {
		return null;
	}
}
