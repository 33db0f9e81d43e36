package com.example.shop;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /orders: places an order and answers through getWriter(); /receipt: forwards to receipt.jsp;
 * anything else: sendError(404).
 */
public class ShopServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Under the "/" mapping the servlet path is the whole path inside the context, e.g.
		// /orders.
		String path = req.getServletPath();
		if (path.equals("/orders")) {
			// A missing item parameter falls back to "book"; each request gets a new OrderService
			// and its own connection.
			String answer = new OrderService().placeOrder(req.getParameter("item") == null ? "book" : req.getParameter("item"));
			resp.setContentType("text/plain");
			resp.getWriter().println(answer);
		} else if (path.equals("/receipt")) {
			req.setAttribute("order", 1);
			// The JSP sees the order attribute through the forwarded request.
			req.getRequestDispatcher("/receipt.jsp").forward(req, resp);
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such page: " + path);
		}
	}
}
