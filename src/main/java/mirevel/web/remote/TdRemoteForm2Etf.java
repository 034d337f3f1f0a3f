/*
 * Extends Form2Etf with a console logger tagged WEB at INFO level, plus setters that store a path,
 * a logger and a log level.
 */
package mirevel.web.remote;

import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.log.TdLoggerLevel;
import mirevel.web.Form2Etf;

public class TdRemoteForm2Etf extends Form2Etf {
	private String path;
	TdLoggerLevel log_level;

	protected ILog createLogger() {
		return Loggers.consoleLogger("WEB", "INFO");
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Assigns the logger field inherited from Form2Etf.
	 */
	public void setLog(ILog logger) {
		this.logger = logger;
	}

	public void setLog_level(TdLoggerLevel log_level) {
		this.log_level = log_level;
	}
}
