/*
 * Serves the greeting given at construction as an html heading for every GET, whatever the path.
 */
package com.ai.bayes.server.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet that answers every GET with a small html page showing its greeting.
 */
public class HelloServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log m_log = LogFactory.getLog(HelloServlet.class);

	private final String greeting;

	public HelloServlet(String greeting) {
		this.greeting = greeting;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only the requested path is logged; the answer is the same for every path.
		m_log.debug("greeting for " + request.getRequestURI());
		// Content type and encoding are set before getWriter is called, so the writer uses UTF-8.
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().println("<h1>" + greeting + "</h1>");
	}
}
