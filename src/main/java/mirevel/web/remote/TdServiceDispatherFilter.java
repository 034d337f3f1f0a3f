/*
 * Forwards each web request to a remote platform over msgpack RPC. Initialisation reads host, port
 * and timeouts, first from the component's own parameters and then from the context parameters. It
 * then builds proxies for transaction calls and heartbeats from one client and starts a heartbeat
 * loop on a one-thread executor. For each request, the form tree is sent through callTrans. Any
 * session element in the reply is applied and removed, and the rest is answered by forward,
 * redirect or JSON. destroy stops the heartbeat executor.
 */
package mirevel.web.remote;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.msgpack.rpc.Client;
import org.msgpack.rpc.config.ClientConfig;
import org.msgpack.rpc.config.TcpClientConfig;

import mirevel.app.IAppCaller;
import mirevel.app.IHeartbeat;
import mirevel.app.TranMsg;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.rpc.msgpack.MsgPackClient;
import mirevel.web.Form2Etf;
import mirevel.web.TdWebAdapter;
import mirevel.web.TdWebConstants;

public class TdServiceDispatherFilter extends TdWebAdapter {
	private static final long serialVersionUID = -3038037257583408904L;
	/**
	 * This stays 0 when no port parameter is given.
	 */
	private int port;

	/*
	 * 远程IP.
	 */
	private String host;
	IAppCaller caller = null;

	private int requestTimeout = 30;

	private IHeartbeat heartbeat;
	/**
	 * The interval is in seconds, since the loop sleeps 1000 * heartInterval ms. Only init() reads
	 * it from configuration.
	 */
	private int heartInterval = 30;
	private ExecutorService pe = Executors.newFixedThreadPool(1);

	/**
	 * etf生成.
	 * 
	 */
	protected Element genEtf(HttpServletRequest req, Form2Etf etf)
			throws ServletException, IOException {
		((TdRemoteForm2Etf) etf).setLog(this.logger);
		// The cast requires a TdRemoteForm2Etf; any other Form2Etf throws ClassCastException.
		Element root = etf.form2Etf(req);
		return root;
	}

	/**
	 * 业务逻辑处理器
	 */
	protected void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		try {
			// reqId only tags the log lines, zero-padded to 19 digits.
			long reqId = counter.getSqn("Mirevel");
			String service = getService(req, resp);

			// Form etf
			TdRemoteForm2Etf etf = new TdRemoteForm2Etf();
			Element root = genEtf(req, etf);

			logger.info("交易编号为[%019d]的[%s]交易请求ETF树为[%s]", reqId,
					service, root.asXML());
			// 通过RPC客户端调用TDS平台交易
			TranMsg msg = new TranMsg(root);
			msg = caller.callTrans(appNam, service, log_level, msg);
			// A null reply becomes a NullPointerException, which the catch below wraps in a
			// ServletException.
			if (msg == null)
				throw new NullPointerException("TDS平台返回数据为空?");

			// Handle Session
			root = (Element) msg.getBody();
			logger.info("交易编号为[%019d]返回的ETF树为[%s]", reqId, root.asXML());
			Element sess = root.element(TdWebConstants.WEB_SESSION_ATTR_ETF_NAME);
			HttpSession session;
			if (sess != null) {
				session = req.getSession();
				if (!"true".equalsIgnoreCase(sess.attributeValue("invalid"))) {
					Map sessionMap = new HashMap();
					sessionMap = Form2Etf.element2Map(sess, sessionMap);
					Set keys = sessionMap.keySet();
					for (Object key : keys)
						session.setAttribute(((String) key).toUpperCase(),
								sessionMap.get(key));
				} else {
					try {
						session.invalidate();
					} catch (Exception e) {
						logger.error("注销session失败!", e);
					}
				}
				// The session element is dropped so it does not reach the forwarded map or the
				// JSON.
				root.remove(sess);
			}
			httpResponse(root, req, resp);
		} catch (Throwable e) {
			this.logger.error(e, "执行交易出错了");
			throw new ServletException(e);
		}
	}

	/**
	 * Forward takes precedence over redirect. The forward and JSON paths strip the request element
	 * before converting the tree. The redirect path uses only the URL and sets no attributes.
	 */
	public void httpResponse(Element root, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		// Other Process(redirect,forward,=json)
		TdRemoteForm2Etf form = new TdRemoteForm2Etf();
		if (form.needForward(root)) {
			String url = form.getForwardUrl(root);
			root.remove(root.element(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME));
			Map etfMap = new HashMap();
			etfMap = Form2Etf.element2Map(root, etfMap);

			req.setAttribute("ETF", etfMap);
			req.getRequestDispatcher(url).forward(req, resp);
		} else {
			if (form.needRedirect(root)) {
				String url = form.getRedirectdUrl(root);
				resp.sendRedirect(url);
			} else {
				root.remove(root.element(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME));
				Map etfMap = new HashMap();
				etfMap = Form2Etf.element2Map(root, etfMap);
				String json = Form2Etf.map2Json(etfMap);
				// The encoding comes from responseEncoding, while the content type always declares
				// UTF-8.
				resp.setCharacterEncoding(this.responseEncoding);
				resp.setContentType("text/html;charset=UTF-8");
				this.logger.info("转换为json格式是[%s]", json);
				resp.getWriter().write(json);
			}
		}
	}

	/**
	 * The filter entry point reads requestTimeout but not heartInterval, so the heartbeat keeps
	 * its default of 30 here.
	 */
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		String ports = config.getInitParameter("port");
		if (ports == null) {
			ports = config.getServletContext().getInitParameter("port");
		}
		// A blank value leaves port unchanged; a non-numeric one throws NumberFormatException.
		if ((ports != null) && (!"".equals(ports.trim()))) {
			this.port = Integer.parseInt(ports.trim());
		}
		this.host = config.getInitParameter("host");
		if (this.host == null) {
			this.host = config.getServletContext().getInitParameter("host");
		}
		// toInt returns 30 for a missing or unparsable value.
		this.requestTimeout = NumberUtils.toInt(
				config.getInitParameter("requestTimeout"), 30);
		connect2TDS();
	}

	@Override
	public void init() throws ServletException {
		super.init();
		ServletConfig config = getServletConfig();
		String ports = config.getInitParameter("port");
		if (ports == null) {
			ports = config.getServletContext().getInitParameter("port");
		}
		if ((ports != null) && (!"".equals(ports.trim()))) {
			this.port = Integer.parseInt(ports.trim());
		}
		this.host = config.getInitParameter("host");
		if (this.host == null) {
			this.host = config.getServletContext().getInitParameter("host");
		}
		this.heartInterval = NumberUtils.toInt(
				config.getInitParameter("heartInterval"), 30);
		this.requestTimeout = NumberUtils.toInt(
				config.getInitParameter("requestTimeout"), 30);
		connect2TDS();
	}
	
	/**
	 * Both proxies come from the same client. An unresolvable host surfaces as a ServletException
	 * from init.
	 */
	private void connect2TDS() throws ServletException {
		try {
			logger.info("正在尝试连接到服务器[%s][%d]", this.host, this.port);
			ClientConfig clientConfig = new TcpClientConfig();
			clientConfig.setRequestTimeout(this.requestTimeout);
			MsgPackClient pc = new MsgPackClient(new Client(this.host,
					this.port, clientConfig));
			this.caller = pc.proxy(IAppCaller.class);
			this.heartbeat = pc.proxy(IHeartbeat.class);
			logger.info("连接服务器[%s][%d]完成", this.host, this.port);
			startHeartThread(this.appNam, this.heartbeat);
		} catch (UnknownHostException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected ILog getLogger() {
		return Loggers.consoleLogger("WEB", this.log_level);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// interrupt the heartbeat thread so it stops
		this.pe.shutdownNow();
	}

	private void startHeartThread(final String appName, IHeartbeat heartbeat) {
		Runnable run = new Runnable() {
			public void run() {
				// Each pass sends "0000" and logs the reply. A RuntimeException is logged and the
				// loop goes on, then it sleeps, for example 30 s = 30000 ms at the default
				// interval.
				while (true) {
					try {
						logger.info("发送心跳包0000");
						String headdata = heartbeat.sendHeartbeat(appName, "0000");
						logger.info("接收返回数据%s", headdata);
					} catch (RuntimeException e) {
						logger.error(e, "发送心跳包失败");
					}
					try {
						Thread.sleep(1000 * heartInterval);
					} catch (InterruptedException e) {
						logger.info("心跳包发送线程被中断", e);
						break;
					}
				}
			}
		};
		this.pe.execute(run);
	}
}
