package com.example.shop;

import java.io.IOException;

import javax.servlet.*;
import javax.servlet.http.HttpServletRequest;

/**
 * The shop's own filter in front of every request: logs the path and time taken.
 */
public class AuditFilter implements Filter {

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// The time covers the rest of the chain, including the servlet and any forward; when the
		// chain throws, nothing is printed.
		long start = System.currentTimeMillis();
		chain.doFilter(req, resp);
		System.out.println(((HttpServletRequest) req).getRequestURI() + " took " + (System.currentTimeMillis() - start) + " ms");
	}
}
