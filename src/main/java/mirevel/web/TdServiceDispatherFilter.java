/*
 * Servlet filter that runs a named service through an app's transaction container. A static map
 * shared by all instances stores each app and its logger. The constructor that takes an app
 * registers both, and an instance later initialised with a matching APPNAME picks them up, so
 * registration must happen first. Each request builds a TdWebTransaction4Jackson and hands it to
 * the container's service runner.
 */
package mirevel.web;

import com.google.common.base.Supplier;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mirevel.RunnableFilter;
import mirevel.app.IApp;
import mirevel.app.ITransContainer;
import mirevel.core.Stage;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdDynFileHandler2;
import mirevel.log.TdLogger;
import mirevel.util.ResourceLocator;

public class TdServiceDispatherFilter extends TdWebAdapter {

	private static final long serialVersionUID = 5798023148434759504L;
	protected static Map appMap = new HashMap();
	
	
	protected IApp app;
	
	protected ILogHandler errLogHandler;

	public TdServiceDispatherFilter() {
		super();
		
	}
	public TdServiceDispatherFilter(IApp container) {
		super();
		this.app = container;
		logger = getLogger();
		// Keys are the upper-cased app name plus a suffix, so an app named pay gives PAYAPP and
		// PAYLOG; a later app with the same name replaces the entries.
		appMap.put(app.getName().toUpperCase()+"APP", app);
		appMap.put(app.getName().toUpperCase()+"LOG", logger);
	}
	public void init(final FilterConfig config) throws ServletException {
		// Any failure here is printed and swallowed, so filter start-up carries on.
		try{
		super.init(config);
		initTdsApp();
		}catch(Throwable t){
			t.printStackTrace();
		}

	}
	public void init() throws ServletException {
		super.init();
		initTdsApp();
	}
	public void initTdsApp(){
		if(appNam==null){
			return;
		}
		// Overwrites the logger that super.init just built with the registered entry.
		app = (IApp) appMap.get(appNam.toUpperCase() + "APP");
		logger = (ILog) appMap.get(appNam.toUpperCase() + "LOG");
	}
	protected void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		try{
		TdTransContainer c = (TdTransContainer) app.getInstance(ITransContainer.class);
		String service =  this.getService(req, resp);
		// The service name comes from the URL rule in getService; any failure is logged and
		// rethrown as a ServletException.
		c.serviceRunner(service,this.getProcesser(req, resp)).run();
		}catch(Throwable e){
			e.printStackTrace();
			logger.error(e, "执行交易出错了哦");
			throw new ServletException(e);
		}
	
	}
	protected RunnableFilter getProcesser(HttpServletRequest req,
			HttpServletResponse resp) {
		String service = this.getService(req, resp);
		return new TdWebTransaction4Jackson(app,req, resp, service,
				logger, this.getErrHandler(),log_level);
	}
	private ILogHandler getErrHandler() {
		// A new handler on each call; its supplier builds the path from the current date each time
		// it is asked: log, then month and day folders, then web.log.
		return new TdDynFileHandler2(new Supplier<File>() {
			public File get() {
				ResourceLocator res = app
						.getInstance(ResourceLocator.class);
				return res.getFile("log" + df.format(new Date()) + "web.log");
			}
		});
	}
	@Override
	protected ILog getLogger() {
		// A registered logger wins. With no app, or in the TOOL stage, a console logger is used.
		// Otherwise a daily trc file and the error log are combined, and errLogHandler is set as a
		// side effect.
		if(appNam!=null&&appMap.get(appNam.toUpperCase()+"LOG")!=null){
			return (ILog) appMap.get(appNam.toUpperCase()+"LOG");
		}
		if (app == null) {
			return Loggers.consoleLogger("WEB", log_level);
		}
		Stage s = app.getInstance(Stage.class);
		if (s == Stage.TOOL) {
			return Loggers.consoleLogger("WEB", log_level);
		}

		ILogHandler trcHandler = new TdDynFileHandler2(new Supplier<File>() {
			public File get() {
				ResourceLocator res = app
						.getInstance(ResourceLocator.class);
				return res.getFile("trc" + df.format(new Date()) + "web.trc");
			}
		});
		errLogHandler = this.getErrHandler();
		return new TdLogger("channel_web", Loggers.toLevel(log_level),
				new MixedLogHandler(trcHandler, errLogHandler));
	}

	

}
