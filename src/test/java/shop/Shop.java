package shop;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.springframework.mock.web.DelegatingServletOutputStream;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockRequestDispatcher;

/**
 * The small application ClassTransformerTest loads through the transformer (package shop is the
 * POJO include package): a filter, a servlet, and the response, writer, stream, page and
 * dispatcher classes it answers through.
 */
public class Shop {

	public static class Entry implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			// Hands every request to a new Pages servlet and never continues the chain.
			new Pages().service(req, resp);
		}
	}

	public static class Pages extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			Orders orders = new Orders();
			// Exact match on the request URI. Any other path, including one with a context prefix,
			// gets 404.
			switch (req.getRequestURI()) {
			case "/orders":
				// Writes "placed 42": risky throws, recover returns 41, and place adds 1.
				resp.getWriter().write("placed " + orders.place());
				break;
			case "/stream":
				// Only the first 8 bytes, "streamed", are written.
				resp.getOutputStream().write("streamed bytes".getBytes(), 0, 8);
				break;
			case "/page":
				// Writes only the first 14 characters, "<p>receipt</p>".
				new Page(req, resp).getOut().write("<p>receipt</p></html>", 0, 14);
				break;
			case "/receipt":
				new Dispatcher().forward(req, resp);
				break;
			case "/fail":
				// The exception is not caught here and leaves doGet.
				orders.fail();
				break;
			case "/scope":
				new other.Outside().f();
				new shop.internal.Hidden().f();
				orders.skipped();
				// Job runs here on the request thread, then again on Worker's own thread.
				new Job().run();
				Worker worker = new Worker();
				worker.start();
				try {
					// Waits so the worker's run is over before the response completes.
					worker.join();
				} catch (InterruptedException e) {
					throw new ServletException(e);
				}
				break;
			case "/invoke":
				// invoke returns "order", which call returns unchanged.
				new Svc().call(Svc.invoke("order"), "http://localhost/svc");
				break;
			default:
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such page");
			}
		}
	}

	public static class Orders {
		public int place() {
			return recover() + 1;
		}

		int recover() {
			try {
				return risky();
			} catch (IllegalStateException e) {
				return 41;
			}
		}

		int risky() {
			throw new IllegalStateException("out of stock");
		}

		public void fail() {
			throw new IllegalStateException("closed");
		}

		public void skipped() {
		}
	}

	public static class Job implements Runnable {
		@Override
		public void run() {
		}
	}

	public static class Worker extends Thread {
		@Override
		public void start() {
			super.start();
		}

		@Override
		public void run() {
			new Job().run();
		}
	}

	public static class Svc {
		public Object call(Object message, Object endpoint) {
			return message;
		}

		public static Object invoke(Object message) {
			return message;
		}
	}

	public static class Resp extends MockHttpServletResponse {
		@Override
		public void sendError(int status, String message) throws IOException {
			super.sendError(status, message);
		}

		@Override
		public PrintWriter getWriter() throws java.io.UnsupportedEncodingException {
			// Writer and stream are wrapped in shop classes on every call, so each write passes
			// through a shop method.
			return new Text(super.getWriter());
		}

		@Override
		public ServletOutputStream getOutputStream() {
			return new Bytes(super.getOutputStream());
		}
	}

	public static class Text extends PrintWriter {
		Text(Writer out) {
			super(out);
		}

		@Override
		public void write(String s, int off, int len) {
			super.write(s, off, len);
		}
	}

	public static class Bytes extends DelegatingServletOutputStream {
		Bytes(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			super.write(b, off, len);
		}
	}

	public static class Page extends MockPageContext {
		private final JspWriter out;

		Page(HttpServletRequest req, HttpServletResponse resp) {
			super(null, req, resp);
			// getOut gives this writer over a StringWriter, so page output never reaches the
			// response.
			out = new Jsp();
		}

		@Override
		public JspWriter getOut() {
			return out;
		}
	}

	public static class Jsp extends MockJspWriter {
		Jsp() {
			super(new StringWriter());
		}

		@Override
		public void write(String s, int off, int len) throws IOException {
			super.write(s, off, len);
		}
	}

	public static class Dispatcher extends MockRequestDispatcher {
		Dispatcher() {
			super("/receipt.jsp");
		}

		@Override
		public void forward(ServletRequest req, ServletResponse resp) {
			super.forward(req, resp);
		}
	}
}
