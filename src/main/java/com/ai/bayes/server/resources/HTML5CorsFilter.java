package com.ai.bayes.server.resources;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that adds the CORS headers to every response, so that html5 pages
 * from other origins can call the server.
 * It carries no JAX-RS annotation: Jersey scans this package for resources.
 */
public class HTML5CorsFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// Assumes an HTTP response; any other response type throws ClassCastException.
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Set before the chain runs, so the headers are in place before the response can be
		// committed. Any origin is accepted.
		httpResponse.setHeader("Access-Control-Allow-Origin", "*");
		// Browsers allow cross-origin calls only with these methods and headers. A header not
		// listed, e.g. X-Custom, is refused in the preflight.
		httpResponse.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		httpResponse.setHeader("Access-Control-Allow-Headers", "Content-Type, Accept, X-Requested-With, Authorization");
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}
