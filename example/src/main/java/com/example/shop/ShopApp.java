package com.example.shop;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * A small web shop on embedded Tomcat to run under the agent: java -jar ... [port] [bind host].
 * /orders places an order (POJO, thread, process, H2), /receipt forwards to a JSP, any other path
 * answers 404.
 */
public class ShopApp {

	public static void main(String[] args) throws Exception {
		// The port defaults to 8080 and the host to localhost; a non-numeric port throws
		// NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String host = args.length > 1 ? args[1] : "localhost";
		Path base = Files.createTempDirectory("shop");
		Path docs = Files.createDirectories(base.resolve("docs"));
		// receipt.jsp goes into the context's document base so the JSP servlet can find it; this
		// fails when the resource is absent from the jar.
		Files.copy(ShopApp.class.getResourceAsStream("/receipt.jsp"), docs.resolve("receipt.jsp"));

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.toString());
		tomcat.setHostname(host);
		tomcat.setPort(port);
		// The connector binds only to this address; setHostname names the virtual host.
		tomcat.getConnector().setProperty("address", host);
		Context ctx = tomcat.addContext("", docs.toString());
		// Added before start so JSP support is set up when the context starts.
		ctx.addServletContainerInitializer(new JasperInitializer(), null);
		Tomcat.initWebappDefaults(ctx);

		FilterDef filter = new FilterDef();
		filter.setFilterName("audit");
		filter.setFilter(new AuditFilter());
		ctx.addFilterDef(filter);
		FilterMap map = new FilterMap();
		map.setFilterName("audit");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);
		Tomcat.addServlet(ctx, "shop", new ShopServlet());
		// Mapping "/" replaces the default servlet set up by initWebappDefaults, while *.jsp stays
		// with the JSP servlet, so the forward to /receipt.jsp still compiles the page.
		ctx.addServletMappingDecoded("/", "shop");

		// The table exists before the server accepts its first request.
		new OrderService().createTable();
		tomcat.start();
		System.out.println("Shop listening on http://" + host + ":" + port + "/orders");
		// Blocks main until the server is shut down.
		tomcat.getServer().await();
	}
}
