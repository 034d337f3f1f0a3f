/*
 * Starts the whole web stack once for the class, in the PRODUCTION stage, with a temporary folder
 * as home, and drives it over real HTTP with HttpURLConnection. Each test sends requests through
 * get(), which keeps the session cookie and never follows redirects. The tests check status codes,
 * bodies, Location headers, sessions that carry across requests, and the log and trace files
 * written under home. All tests share one server, so a session or log record made in one test can
 * still be there in the next.
 */
package mirevel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.Start;
import mirevel.core.Stage;

/**
 * The channel as the start wires it, in a stage other than TOOL, over HTTP.
 */
public class ChannelTest {
	/**
	 * Made once for the whole class and used as the app's home; read() resolves log paths against
	 * it, so the files stay in place for every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	/**
	 * Set in start() and used by every test; base holds the scheme, host and actual HTTP port,
	 * with no trailing slash.
	 */
	static Server server;
	static String base;

	/**
	 * The parts of one HTTP response that the tests assert on.
	 */
	static class Answer {
		int status;
		String body;
		String location;
		/**
		 * The name=value pair to send back as the Cookie header on the next request.
		 */
		String cookie;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 makes the OS pick a free port; it is closed again right away so the TDS
		// server can bind the same number itself.
		ServerSocket s = new ServerSocket(0);
		int tdsPort = s.getLocalPort();
		s.close();
		// HTTP port 0 lets Jetty choose the port, so base must read the port from the started
		// server.
		server = Start.start(Stage.PRODUCTION, home.getRoot(), 0, tdsPort);
		base = "http://127.0.0.1:" + server.getURI().getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static Answer get(String path, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a test can see the 302 itself and its Location header.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		Answer a = new Answer();
		a.status = c.getResponseCode();
		a.location = c.getHeaderField("Location");
		String setCookie = c.getHeaderField("Set-Cookie");
		// Keeps the cookie that was sent when the response sets none, so a chain of calls stays in
		// one session; only the part before the first ';' is kept, e.g. "JSESSIONID=abc;Path=/"
		// gives "JSESSIONID=abc".
		a.cookie = setCookie == null ? cookie : setCookie.split(";")[0];
		// From status 400 up, HttpURLConnection throws on getInputStream, so the error stream is
		// read instead; that can be null, and then an empty stream is used.
		InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner body = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8");
		// The "\A" delimiter makes the whole stream one token; an empty body has no token and
		// gives "".
		a.body = body.useDelimiter("\\A").hasNext() ? body.next() : "";
		return a;
	}

	static String read(String path) throws Exception {
		// Builds the dated folders as year and month, then day, each ending in '/', for example
		// yyyyMM/dd/; the path is computed when read() is called.
		String dated = new SimpleDateFormat("yyyyMM/dd/").format(new Date());
		File f = new File(home.getRoot(), path.replace("{date}", dated));
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void tranAnswersJsonOfTheServiceTree() throws Exception {
		// The .tran answer is expected to be JSON of the ETF tree: the form fields, the GREETING
		// added by the hello service, and REQURL, which is the request URL without its query.
		Answer a = get("/hello.tran?NAME=Ann&CITY=Paris", null);
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("\"NAME\":\"Ann\""));
		assertTrue(a.body, a.body.contains("\"CITY\":\"Paris\""));
		assertTrue(a.body, a.body.contains("\"GREETING\":\"Hello, Ann\""));
		assertTrue(a.body, a.body.contains("\"REQURL\":\"" + base + "/hello.tran\""));
	}

	@Test
	public void dowForwardsToThePageInMsgWso() throws Exception {
		Answer a = get("/hello.dow?NAME=Ann", null);
		assertEquals(200, a.status);
		// The /etf page registered in Start prints "ETF=" followed by the request's ETF attribute,
		// so the body shows the tree forwarded to the page named by MSG.WSO.
		assertTrue(a.body, a.body.startsWith("ETF={ROOT=["));
		assertTrue(a.body, a.body.contains("{GREETING=Hello, Ann}"));
		// Both are expected to answer 500: nosuch is not registered, and login, unlike hello,
		// never sets WSO in MSG.
		assertEquals(500, get("/nosuch.dow", null).status);
		assertEquals(500, get("/login.dow?NAME=Ann", null).status);
	}

	@Test
	public void sessionsAreStoredReturnedAndInvalidated() throws Exception {
		// The login service writes SESSIONS/USER; the cookie returned here identifies the session
		// that stores it.
		String cookie = get("/login.tran?NAME=Ann", null).cookie;
		assertTrue(get("/hello.tran?NAME=Bob", cookie).body.contains("\"SESSIONS\":{\"USER\":\"Ann\"}"));
		get("/logout.tran", cookie);
		assertFalse(get("/hello.tran?NAME=Bob", cookie).body.contains("SESSIONS"));
	}

	@Test
	public void forwardAndRedirectFollowRequestAttrs() throws Exception {
		// The forward service writes _REQUESTATTR/FORWARDURL=/etf, and the body is expected to be
		// the /etf page's output.
		Answer forward = get("/forward.tran?NAME=Ann", null);
		assertTrue(forward.body, forward.body.startsWith("ETF={"));
		assertTrue(forward.body, forward.body.contains("FORWARDURL=/etf"));
		// REDIRECTURL gives a 302, and the test expects Location to be the absolute URL on this
		// server.
		Answer redirect = get("/redirect.tran?NAME=Ann", null);
		assertEquals(302, redirect.status);
		assertEquals(base + "/etf", redirect.location);
	}

	@Test
	public void urlWithoutSuffixGoesDownTheChain() throws Exception {
		// A URL with no .tran, .dow or .tds suffix is expected to reach no handler and get 404.
		assertEquals(404, get("/hello.html", null).status);
	}

	@Test
	public void requestsAndErrorsAreLoggedUnderHome() throws Exception {
		// An unknown service is expected to answer 500; the check below expects the web log to
		// hold the text of the exception that the container's serviceRunner throws for that name.
		assertEquals(500, get("/nosuch.tran", null).status);
		assertTrue(read("log/{date}web.log").contains("交易[nosuch]不存在"));
		// Each request is expected to be traced with its URL in web.trc, under the same dated
		// folders.
		assertTrue(read("trc/{date}web.trc").contains("/nosuch.tran"));
		get("/hello.tran?NAME=Log", null);
		// form2element.trc is expected to record each form field as [name]=[value].
		assertTrue(read("trc/{date}form2element.trc").contains("[NAME]=[Log]"));
	}

	@Test
	public void remoteRunsOnTheTdsServerAndKeepsTheSession() throws Exception {
		// The .tds servlet runs the service on the TDS server over msgpack-rpc; the body is
		// expected to be exactly the NAME field, so SESSIONS is not returned in the body.
		Answer a = get("/login.tds?NAME=Ann", null);
		assertEquals("{\"NAME\":\"Ann\"}", a.body);
		// The cookie from the remote call is sent to a local .tran request, which is expected to
		// see the session the remote login stored.
		assertTrue(get("/hello.tran?NAME=Bob", a.cookie).body.contains("\"SESSIONS\":{\"USER\":\"Ann\"}"));
	}

	@Test
	public void remoteFailsOnAServiceTheServerDoesNotKnow() throws Exception {
		// A service the TDS server does not have is expected to answer 500 to the browser.
		assertEquals(500, get("/nosuch.tds", null).status);
	}
}
