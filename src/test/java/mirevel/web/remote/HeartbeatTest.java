/*
 * Checks that the remote .tds servlet keeps sending heartbeats when the TDS server is not
 * reachable at first. A bare msgpack-rpc server is started on the port only after the servlet is
 * running, and Beats counts each heartbeat it receives.
 */
package mirevel.web.remote;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import mirevel.app.IHeartbeat;

public class HeartbeatTest {
	/**
	 * Static, so Beats, which the rpc server builds as a plain instance, can report to the test.
	 */
	static final AtomicInteger beats = new AtomicInteger();

	public static class Beats implements IHeartbeat {
		public String sendHeartbeat(String appName, String data) {
			beats.incrementAndGet();
			return data;
		}
	}

	@Test
	public void heartbeatsGoOnAfterTheServerWasUnreachable() throws Exception {
		// Takes a free port number for the TDS server, which nothing serves yet.
		ServerSocket s = new ServerSocket(0);
		int tdsPort = s.getLocalPort();
		s.close();
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder remote = context.addServlet(TdServiceDispatherFilter.class, "*.tds");
		remote.setInitParameter("host", "localhost");
		remote.setInitParameter("port", String.valueOf(tdsPort));
		remote.setInitParameter("heartInterval", "1");
		remote.setInitParameter("requestTimeout", "1");
		// The servlet is initialised at startup, so heartbeats start with web.start() rather than
		// with the first request.
		remote.setInitOrder(1);
		Server web = new Server(new InetSocketAddress("127.0.0.1", 0));
		web.setHandler(context);
		web.start();
		org.msgpack.rpc.Server tds = new org.msgpack.rpc.Server();
		try {
			// For this pause nothing listens on tdsPort, so the first heartbeats cannot reach a
			// server.
			Thread.sleep(1500);
			tds.serve(new Beats());
			tds.listen("localhost", tdsPort);
			// Polls at most 50 times at 100 ms, about 5 seconds, and stops as soon as one beat has
			// arrived.
			for (int i = 0; i < 50 && beats.get() == 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(beats.get() > 0);
		} finally {
			tds.close();
			web.stop();
		}
	}
}
