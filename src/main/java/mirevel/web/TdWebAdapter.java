/*
 * Abstract base that serves as both an HTTP servlet and a servlet filter. Both init forms read
 * APPNAME, urlPattern and logLevel, preferring the component's own parameter over the context one,
 * then call getLogger so an override sees those values. A request whose URL yields a service name
 * goes to doPost, which runs beforeProcess, process and afterProcess in order. Other requests
 * continue down the filter chain.
 */
package mirevel.web;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.MapMaker;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Element;

import mirevel.log.ILog;

public abstract class TdWebAdapter extends HttpServlet implements Filter {

	private static final long serialVersionUID = -828990724665414014L;

	protected String urlPattern = ".tran";
	protected String log_level = "INFO";
	protected String appNam = null;
	protected String responseEncoding = "UTF-8";
	protected ILog logger = null;
	protected TdWebReqCounter counter = new TdWebReqCounter();
	/**
	 * Per-key sequence numbers. The computing map creates a counter at 1 the first time a key is
	 * read, so getSqn returns 1, 2, 3 in turn. reset returns the value the next getSqn would have
	 * given and restarts the counter at 1.
	 */
	public static class TdWebReqCounter {
		private Map<String, AtomicLong> keys = new MapMaker()
				.makeComputingMap(new Function<String, AtomicLong>() {
					public AtomicLong apply(String from) {
						return new AtomicLong(1);
					}
				});

		public long getSqn(String key) {
			return keys.get(key).getAndIncrement();
		}

		public long reset(String key) {
			return keys.get(key).getAndSet(1);
		}

	}

	static final String DEFAULT_DIR_PATTERN = File.separator + "yyyyMM"
			+ File.separator + "dd" + File.separator;
	/**
	 * Same directory pattern as in Form2Etf; subclasses format the current date with it to build
	 * log paths.
	 */
	static final FastDateFormat df = FastDateFormat.getInstance(
			TdWebAdapter.DEFAULT_DIR_PATTERN);

	/**
	 * Apply filtering to a HttpServletRequest and Response.
	 * 
	 * @param req
	 *            The HttpServletRequest to process.
	 * @param resp
	 *            The HttpServletResponse to process.
	 * @param chain
	 *            The filter chain for this request.
	 * @exception IOException
	 *                If an input/output error occurs.
	 * @exception ServletException
	 *                If a servlet error occurs.
	 */
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		// A null service means the URL lacks urlPattern, so the request is left to the rest of the
		// chain.
		String service = this.getService(request, response);
		if (service != null) {
			this.doPost(request, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * http请求转换为etf树对象
	 * 
	 * @param req
	 * @param etf
	 */
	protected Element genEtf(HttpServletRequest req, Form2Etf etf)
			throws ServletException, IOException {
		// Always null in this class.
		return null;

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			String url = req.getRequestURL().toString();
			logger.info("请求地址[%s]", url);
			beforeProcess(req, resp);
			process(req, resp);
			afterProcess(req, resp);
		} catch (Throwable t) {
			t.printStackTrace();
			logger.error(t, "调用交易出错");
			// ServletException and IOException are rethrown unchanged; anything else goes through
			// Throwables.propagate, which rethrows unchecked throwables and wraps checked ones in
			// a RuntimeException.
			Throwables.propagateIfInstanceOf(t, ServletException.class);
			Throwables.propagateIfInstanceOf(t, IOException.class);
			throw Throwables.propagate(t);

		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doPost(req, resp);
	}

	protected void afterProcess(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {

	}

	protected void beforeProcess(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {

	}

	protected void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

	}

	/**
	 * 从http请求中得到服务名
	 */
	protected String getService(HttpServletRequest req, HttpServletResponse resp) {

		StringBuffer url = req.getRequestURL();
		// Example: .../app/queryAcct.tran with urlPattern .tran gives queryAcct, the text between
		// the last slash and the last occurrence of the pattern; a URL without the pattern gives
		// null.
		int idx1 = url.lastIndexOf("/");
		int idx2 = url.lastIndexOf(urlPattern);
		if (idx1 == -1) {
			return null;
		}
		if (idx2 != -1) {

			return url.substring(idx1 + 1, idx2);
		}

		return null;
	}

	protected ILog getLogger() {
		// Null here, but doPost logs through the result, so a subclass must return a real logger.
		return null;
	}

	public void init() throws ServletException {
		ServletConfig config = this.getServletConfig();
		// The servlet's own init parameter comes first and the context parameter is the fallback;
		// the settings below follow the same order.
		appNam = config.getInitParameter("APPNAME");
		if (appNam == null) {
			String t = config.getServletContext().getInitParameter("APPNAME");
			if (t != null) {
				appNam = t;
			}
		}
		responseEncoding = config.getInitParameter("responseEncoding");
		if (responseEncoding == null) {
			String t = config.getServletContext().getInitParameter(
					"responseEncoding");
			if (t != null) {
				responseEncoding = t;
			}
		}
		if (config.getInitParameter("urlPattern") != null) {
			urlPattern = config.getInitParameter("urlPattern");
		} else {
			String t = config.getServletContext().getInitParameter("urlPattern");
			if (t != null) {
				urlPattern = t;
			}
		}
		if (config.getInitParameter("logLevel") != null) {
			log_level = config.getInitParameter("logLevel");
		} else {
			String t = config.getServletContext().getInitParameter("logLevel");
			if (t != null) {
				log_level = t;
			}
		}

		logger = getLogger();
	}

	/**
	 * Initialize a Filter instance.
	 * 
	 * @param config
	 *            The configuration object for this Filter.
	 * @exception ServletException
	 *                If a servlet error occurs.
	 */
	public void init(final FilterConfig config) throws ServletException {

		// Reads the same settings as init() except responseEncoding, which keeps its current
		// value.
		appNam = config.getInitParameter("APPNAME");
		if (appNam == null) {
			String t = config.getServletContext().getInitParameter("APPNAME");
			if (t != null) {
				appNam = t;
			}
		}

		if (config.getInitParameter("urlPattern") != null) {
			urlPattern = config.getInitParameter("urlPattern");
		} else {
			String t = config.getServletContext().getInitParameter("urlPattern");
			if (t != null) {
				urlPattern = t;
			}
		}
		if (config.getInitParameter("logLevel") != null) {
			log_level = config.getInitParameter("logLevel");
		} else {
			String t = config.getServletContext().getInitParameter("logLevel");
			if (t != null) {
				log_level = t;
			}
		}

		logger = getLogger();

	}

}
