/*
 * Form2Etf bound to an app. Its logger is built in the constructor so that form2Etf can log, and
 * it keeps an empty ROOT element for callers.
 */
package mirevel.web;

import com.google.common.base.Supplier;

import java.io.File;
import java.util.Date;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.app.IApp;
import mirevel.core.Stage;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdDynFileHandler2;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.util.ResourceLocator;

public class TdWeb2Element extends Form2Etf{
	
	
 IApp app;
 private ILogHandler errLogHandler;
 private Element etf = null;
 public TdWeb2Element(IApp app){
	 this.app = app;
	 // app must be assigned first, because createLogger reads Stage and ResourceLocator from it.
	 logger = createLogger();
	 try {
			etf = DocumentHelper.parseText("<ROOT/>").getRootElement();

		} catch (DocumentException e) {
			logger.error(e, "form2element 生成ETF树失败!");
			throw new RuntimeException(e);
		}
 }
 @Override
 protected ILog createLogger() {
	 // The TOOL stage logs to the console at DEBUG. Any other stage writes INFO and above to dated
	 // form2element trc and log files in month and day folders.
	 Stage s = app.getInstance(Stage.class);
		if (s == Stage.TOOL) {
			return Loggers.consoleLogger("web", "DEBUG");
		}
			ILogHandler trcHandler = new TdDynFileHandler2(new Supplier<File>() {
				public File get() {
					ResourceLocator res = app
							.getInstance(ResourceLocator.class);
					return res.getFile("trc" + df.format(new Date())+"form2element.trc");
				}
			});
			errLogHandler = new TdDynFileHandler2(new Supplier<File>() {
				public File get() {
					ResourceLocator res = app
							.getInstance(ResourceLocator.class);
					return res.getFile("log" + df.format(new Date())+"form2element.log");
				}
			});
				
			return new TdLogger("channel_web",Loggers.toLevel("INFO"),new MixedLogHandler(trcHandler, errLogHandler));	

		

}
public Element getEtf() {
	return etf;
}
/**
 * getEtf returns whatever element was set last, including null.
 */
public void setEtf(Element etf) {
	this.etf = etf;
}
public void setApp(IApp app) {
	this.app = app;
}
public void setErrLogHandler(TdFileHandler errLogHandler) {
	this.errLogHandler = errLogHandler;
}
public void setLogger(ILog logger) {
	this.logger = logger;
}

	
	
	
	
	
	

}
