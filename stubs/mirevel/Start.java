package mirevel;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import mirevel.app.TdsApp;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.ILog;
import mirevel.rpc.msgpack.TdsServer;
import mirevel.web.ServiceDispatcherServlet;
import mirevel.web.TdServiceDispatherFilter;

/**
 * Stand-in for the mirevel platform host: builds the app, registers its services, starts the
 * TDS server and runs Jetty with the channel's filters, the .dow servlet and the forward page.
 * Settings: mirevel.stage (TOOL), mirevel.home (target/home), mirevel.http.port (8080),
 * mirevel.tds.port (9090).
 */
public class Start {
	public static void main(String[] args) throws Exception {
		Stage stage = Stage.valueOf(System.getProperty("mirevel.stage", "TOOL"));
		File home = new File(System.getProperty("mirevel.home", "target/home"));
		start(stage, home, Integer.getInteger("mirevel.http.port", 8080),
				Integer.getInteger("mirevel.tds.port", 9090)).join();
	}

	public static Server start(Stage stage, File home, int httpPort, int tdsPort) throws Exception {
		TdsApp app = new TdsApp("DEMO", stage, home);
		TdTransContainer container = app.getInstance(TdTransContainer.class);
		container.addService("hello", new Runnable() {
			public void run() {
				Element etf = Etf.peek();
				etf.addElement("GREETING").setText("Hello, " + etf.elementText("NAME"));
				((Map) Msg.getTmp("MSG")).put("WSO", "/etf");
				Context.getInstance(ILog.class).info("问候[%s]", etf.elementText("GREETING"));
			}
		});
		container.addService("login", new Runnable() {
			public void run() {
				Element etf = Etf.peek();
				child(child(etf, "SESSIONS"), "USER").setText(etf.elementText("NAME"));
			}
		});
		container.addService("logout", new Runnable() {
			public void run() {
				child(Etf.peek(), "SESSIONS").addAttribute("invalid", "true");
			}
		});
		container.addService("forward", new Runnable() {
			public void run() {
				child(Etf.peek(), "_REQUESTATTR").addElement("FORWARDURL").setText("/etf");
			}
		});
		container.addService("redirect", new Runnable() {
			public void run() {
				child(Etf.peek(), "_REQUESTATTR").addElement("REDIRECTURL").setText("/etf");
			}
		});
		new TdServiceDispatherFilter(app);
		TdsServer.start(app, "localhost", tdsPort);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder local = context.addFilter(TdServiceDispatherFilter.class, "/*",
				EnumSet.of(DispatcherType.REQUEST));
		local.setInitParameter("APPNAME", app.getName());
		context.addServlet(new ServletHolder(new ServiceDispatcherServlet(app)), "*.dow");
		ServletHolder remote = context.addServlet(mirevel.web.remote.TdServiceDispatherFilter.class, "*.tds");
		remote.setInitParameter("APPNAME", app.getName());
		remote.setInitParameter("urlPattern", ".tds");
		remote.setInitParameter("host", "localhost");
		remote.setInitParameter("port", String.valueOf(tdsPort));
		remote.setInitOrder(1);
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.setContentType("text/plain;charset=UTF-8");
				resp.getWriter().print("ETF=" + req.getAttribute("ETF"));
			}
		}), "/etf");

		Server server = new Server(new InetSocketAddress("127.0.0.1", httpPort));
		server.setHandler(context);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	static Element child(Element parent, String name) {
		Element e = parent.element(name);
		return e != null ? e : parent.addElement(name);
	}
}
