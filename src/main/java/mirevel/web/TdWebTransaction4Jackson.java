/*
 * Runs one web transaction around a supplied Runnable. The request form is turned into an element
 * tree and pushed onto Etf, and a sequence number names the message and its per-message logger.
 * After the Runnable returns, the element then on top of Etf decides two things: which session
 * attributes to set or whether to invalidate the session, and whether to forward, redirect or
 * write the tree as JSON.
 */
package mirevel.web;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Element;

import mirevel.RunnableFilter;
import mirevel.app.IApp;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.module.IMsgLogFactory;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.Loggers;
import mirevel.log.TdLogger;
import mirevel.service.SqnService;

public class TdWebTransaction4Jackson implements RunnableFilter {

	IApp app = null;
	HttpServletRequest req = null;
	HttpServletResponse resp = null;
	String service = null;
	ILog logger = null;
	ILogHandler errLogHandler;
	String log_level;

	public TdWebTransaction4Jackson(IApp app, HttpServletRequest req,
			HttpServletResponse resp, String service, ILog logger,
			ILogHandler errLogHandler, String log_level) {
		this.app = app;
		this.req = req;
		this.resp = resp;
		this.service = service;
		this.logger = logger;
		this.log_level = log_level;
		this.errLogHandler = errLogHandler;
	}

	public void run(Runnable r) {

		// The form is converted before Msg.BEGIN, so this tree exists before any message context
		// is opened.
		TdWeb2Element form2element = new TdWeb2Element(app);
		Element etfFromWeb = form2element.form2Etf(req);

		SqnService sqn = app.getInstance(SqnService.class);
		long msgid = sqn.getSqn(app.getName() + ".WEB");

		// The id is zero-padded to 13 digits, so msgid 42 gives "WEB0000000000042".
		String logName = String.format("WEB%013d", msgid);

		// The message context is opened first, then the request tree is pushed for the Runnable to
		// read, and an empty "MSG" map is stored as a temporary value.
		Msg.BEGIN(logName, app.getName(), "WEB");
		Etf.push(etfFromWeb);
		Msg.setTmp("MSG", new HashMap());

		// The message id is read from Msg after BEGIN, and the resulting logger is seeded into Log
		// for the Runnable's use.
		ILog msgLogger = getMsgLogger(Msg.getMessageId());
		Log.seed(msgLogger);

		PrintWriter w = null;
		logger.info("交易[%s]开始执行!", logName);
		try {
			r.run();
			Map sessionMap = new HashMap();
			// The tree on top after the Runnable is used, which need not be etfFromWeb if the
			// Runnable pushed another.
			Element rspRoot = Etf.peek();
			Element sess = rspRoot.element(TdWebConstants.WEB_SESSION_ATTR_ETF_NAME);
			HttpSession session;
			if (sess != null) {
				session = req.getSession();
				// If invalid="true" (any case), the session is invalidated. Otherwise each child
				// becomes an attribute with an upper-cased key, so "userId" is stored as "USERID".
				if (!"true".equalsIgnoreCase(sess.attributeValue("invalid"))) {
					sessionMap = TdWeb2Element.element2Map(sess, sessionMap);

					Set keys = sessionMap.keySet();
					for (Iterator keyIterator = keys.iterator(); keyIterator
							.hasNext();) {
						Object key = keyIterator.next();
						session.setAttribute(((String) key).toUpperCase(),
								sessionMap.get(key));
					}
				} else {
					try {
						session.invalidate();
					} catch (Exception e) {
						logger.error("注销session失败!", e);
					}
				}
			}
			Map etfMap = new HashMap();
			etfMap = TdWeb2Element.element2Map(rspRoot, etfMap);

			// Forward is checked before redirect, and JSON is the fallback. Both forward and
			// redirect expose the map as request attribute "ETF".
			if (form2element.needForward(rspRoot)) {
				req.setAttribute("ETF", etfMap);
				req.getRequestDispatcher(form2element.getForwardUrl(rspRoot))
						.forward(req, resp);
			} else if (form2element.needRedirect(rspRoot)) {
				req.setAttribute("ETF", etfMap);
				resp.sendRedirect(form2element.getRedirectdUrl(rspRoot));
			} else {
				String msg = TdWeb2Element.map2Json(etfMap);
				// The charset has to be set before getWriter, or the writer would not use UTF-8.
				resp.setCharacterEncoding("UTF-8");
				w = resp.getWriter();
				w.write(msg);
			}
		} catch (Throwable t) {
			logger.error(t, "交易[%s]执行出错!", logName);
			throw new RuntimeException(String.format("交易[%s]执行出错!",
					logName), t);
		} finally {
			// Only the JSON path opens a writer. The completion line is logged on success and on
			// failure alike.
			if (w != null) {
				w.close();
			}
			this.logger.info("交易[%s]完成!", logName);
		}
	}

	/**
	 * In the TOOL stage this returns a DEBUG console logger. Otherwise the factory's logger must
	 * be a TdLogger; it is created at DEBUG, then set to log_level, which is also copied into
	 * MsgContext.
	 */
	protected ILog getMsgLogger(String messageId) {
		Stage stage = this.app.getInstance(Stage.class);
		if (stage == Stage.TOOL)
			return Loggers.consoleLogger("WEB-" + this.app.getName(), "DEBUG");
		IMsgLogFactory msglog = this.app
				.getInstance(IMsgLogFactory.class);

		TdLogger logs = (TdLogger) msglog.createMsgLogger(this.errLogHandler,
				messageId, "DEBUG");
		logs.setLogLevel(log_level);
		Context.getInstance(MsgContext.class).setLog_level(log_level);
		return logs;
	}
}
