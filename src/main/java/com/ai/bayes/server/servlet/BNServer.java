/*
 * Runs the HTTP front end on embedded Jetty: a Jersey servlet for REST resources under /rest,
 * server-sent scenario events under /events, and simple pages elsewhere, with a CORS filter ahead
 * of every path. The static methods manage one shared server, which initServer builds and the
 * other methods start, join or stop, all synchronized on the class. main builds its own separate
 * server on the configured port and blocks on it, independent of the static server field.
 */
package com.ai.bayes.server.servlet;

import com.ai.bayes.server.resources.HTML5CorsFilter;
import com.ai.util.resource.Config;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class BNServer {

	private static final Log m_log = LogFactory.getLog(BNServer.class);
	
	private static Server server = null;	
	private static int server_port;
	public static synchronized void initServer(int port){
		
		if( server != null && ( server.isRunning() || server.isStarting() || server.isStarted() ) ){
			m_log.warn("server already started on the port " + server_port);
			return;
		}	
		
		// A server already built for the same port is kept as is; a different port replaces the
		// stored server with a new one.
		if(server != null && ( server == null || port == server_port) ){
			m_log.warn("server is already initialised");
			return;
		}
		
		server_port = port;
		m_log.info("setup the server on the port: "+ port);
		server = new Server(port);
		
		ServletHolder sh = new ServletHolder(ServletContainer.class);
		sh.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.sun.jersey.api.core.PackagesResourceConfig");
		sh.setInitParameter("com.sun.jersey.config.property.packages", "com.ai.bayes.server.resources");
		sh.setInitParameter("com.sun.jersey.config.feature.Debug", "true");
		sh.setInitParameter("com.sun.jersey.config.feature.Trace", "true");

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		server.setHandler(context);
		context.setContextPath("/");

		FilterHolder filter = new FilterHolder(HTML5CorsFilter.class);
		context.addFilter(filter, "/*", 1);
		context.addServlet(new ServletHolder(new HelloServlet("BN server v1.1")),"/*");
		context.addServlet(new ServletHolder(new HelloServlet("Test page")),"/test/*");
		context.addServlet(new ServletHolder(new ScenarioEventServlet()),"/events/*");

		context.addServlet(sh, "/rest/*");
	}
	
	public static synchronized void startServerAndBlock() throws Exception{
		startServer();
		// join blocks the calling thread until the server stops.
		server.join();	
	}

	public static synchronized void startServer() throws Exception {

		// Calling startServer without initServer builds the server on server_port, which is still
		// 0 if no port was ever set.
		if (server == null) {
			initServer(server_port);
		}

		if (server.isRunning() || server.isStarting() || server.isStarted()) {
			m_log.warn("server is already started on port: " + server_port);
			return;
		}

		m_log.info("start the server on the port: " + server_port);

		try {
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
			m_log.error(e.getLocalizedMessage());
			// The start failure is logged and rethrown, so callers still see it.
			throw e;
		}

	}
	
	
	public static synchronized void stopServer() throws Exception{
		m_log.info("stop the server");
		// Stopping a missing or already stopped server only logs a warning.
		if( server==null || ( !server.isRunning() && !server.isStarting() && !server.isStarted() ) ){
			m_log.warn("server is already stopped");
			return;
		}	
		server.stop();
	}

	public static void main(String[] args) throws Exception {

		Config.getInstance();
        Server server = new Server(Config.getPort());
		
		ServletHolder sh = new ServletHolder(ServletContainer.class);
		sh.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.sun.jersey.api.core.PackagesResourceConfig");
		sh.setInitParameter("com.sun.jersey.config.property.packages", "com.ai.bayes.server.resources");
		sh.setInitParameter("com.sun.jersey.config.feature.Debug", "true");
		sh.setInitParameter("com.sun.jersey.config.feature.Trace", "true");

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
                
        server.setHandler(context);
        context.setContextPath("/");

        FilterHolder filter = new FilterHolder(HTML5CorsFilter.class);
		context.addFilter(filter, "/*", 1);

		context.addServlet(new ServletHolder(new HelloServlet("BN server v1.1")),"/*");
		context.addServlet(new ServletHolder(new HelloServlet("Test page")),"/test/*");
		context.addServlet(new ServletHolder(new ScenarioEventServlet()),"/events/*");
		context.addServlet(sh, "/rest/*");
		
	    server.start();
		server.join();
	}

}
