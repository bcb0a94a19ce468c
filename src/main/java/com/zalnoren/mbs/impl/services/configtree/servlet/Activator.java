/*
 * Publishes the configuration-tree servlet once both an HTTP service and a ConfigTreeAdmin are
 * present. One customizer serves two service trackers and keeps only the first service of each
 * kind in the shared fields. Whichever of the two arrives second registers one ServletImpl under
 * ALIAS and another under OLD_ALIAS, both with one CFHttpContext. Losing either service
 * unregisters both aliases.
 */
package com.zalnoren.mbs.impl.services.configtree.servlet;

import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer{
	private BundleContext bc;
	private ServiceTracker httpTracker;
	private ServiceReference httpRef;
	private HttpService http;	
	private ServiceTracker managerTracker;
	private ServiceReference managerRef;
	private ConfigTreeAdmin manager;
	private Log log;
	
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		log = new Log(bc);
		// Boolean.getBoolean is true only when the named system property equals "true", ignoring
		// case; otherwise the Log defaults apply.
		log.setPrintLevel(Boolean.getBoolean("mbs.configtree.servlet.print") ? 4 : Log.DEFAULT_PRINT_LEVEL);
		log.setLogLevel(Boolean.getBoolean("mbs.configtree.servlet.debug") ? 4 : Log.DEFAULT_LOG_LEVEL);
		// The same customizer is handed to both trackers, so addingService and removedService must
		// tell the services apart by their runtime type.
		this.httpTracker = new ServiceTracker(bc, HttpService.class.getName(), this);
		this.httpTracker.open();	
		this.managerTracker = new ServiceTracker(bc, ConfigTreeAdmin.class.getName(), this);
		this.managerTracker.open();
	}

	public void stop(BundleContext bc) throws Exception {
		if(httpTracker != null) {
			httpTracker.close();
			httpTracker = null;
		}
		
		if(managerTracker != null) {
			managerTracker.close();
			managerTracker = null;
		}
		log.close();
	}

	public Object addingService(ServiceReference reference) {
		// Returning null makes the tracker drop the reference, so every path that returns null
		// first releases the service it just got.
		Object service = bc.getService(reference);
		if(service instanceof HttpService) {
			if(http != null) {
				/* second http service registered. remove it */
				bc.ungetService(reference);
				return null;
			} else {
				
				httpRef = reference;
				http = (HttpService)service;
			}
		} else if(service instanceof ConfigTreeAdmin) {
			if(manager != null) {
				/* second instance of ConfigTreeAdmin detected. Remove it */
				bc.ungetService(reference);
				return null;
			} else {
				managerRef = reference;
				manager = (ConfigTreeAdmin)service;
			}
		} else {
			bc.ungetService(reference);
			return null;
		}
		// Example: if the HTTP service arrives first it is only stored; the later ConfigTreeAdmin
		// call finds both fields set and registers.
		if(http != null && manager != null) {
			boolean registered = false;
			try {
				CFHttpContext ctx = new CFHttpContext();
				http.registerServlet(ServletImpl.ALIAS, new ServletImpl(log, manager), null, ctx);
				registered = true;
				/* the old alias is registered as well */
				http.registerServlet(ServletImpl.OLD_ALIAS, new ServletImpl(log, manager), null, ctx);
			} catch(Throwable t) {
				log.error(t.getMessage(), t);
				/* release what this call took, so that the next service tries again */
				if(registered) {
					http.unregister(ServletImpl.ALIAS);
				}
				// Only the field filled by this call is cleared, so the other service stays held
				// for the next attempt.
				if(service instanceof HttpService) {
					httpRef = null;
					http = null;
				} else {
					managerRef = null;
					manager = null;
				}
				bc.ungetService(reference);
				service = null;
			}
		}
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if(service instanceof ConfigTreeAdmin) {
			this.managerRef = null;
			this.manager = null;
		}
		if(service instanceof HttpService) {
			httpRef = null;
		}
		// If only the ConfigTreeAdmin went away, http is kept so that a new ConfigTreeAdmin can
		// register the servlets again; unregister failures are ignored.
		if((managerRef == null || httpRef == null) && http != null) {
			try {
				http.unregister(ServletImpl.ALIAS);
				/* the old alias is unregistered as well */
				http.unregister(ServletImpl.OLD_ALIAS);
			} catch(Throwable t) {
			}
			if(httpRef == null) {
				http = null;
			}
		}
		bc.ungetService(reference);
	}
}
