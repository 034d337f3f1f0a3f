package mirevel.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Stand-in for the mirevel platform: formats records at or above its level and hands them to its handler.
 */
public class TdLogger implements ILog {
	private final String name;
	private TdLoggerLevel level;
	private final ILogHandler handler;

	public TdLogger(String name, TdLoggerLevel level, ILogHandler handler) {
		this.name = name;
		this.level = level;
		this.handler = handler;
	}

	public void setLogLevel(String level) {
		this.level = Loggers.toLevel(level);
	}

	public void info(String format, Object... args) {
		log(TdLoggerLevel.INFO, null, format, args);
	}

	public void error(String format, Object... args) {
		log(TdLoggerLevel.ERROR, null, format, args);
	}

	public void error(Throwable t, String format, Object... args) {
		log(TdLoggerLevel.ERROR, t, format, args);
	}

	private void log(TdLoggerLevel l, Throwable t, String format, Object[] args) {
		if (l.compareTo(level) < 0) {
			return;
		}
		StringWriter w = new StringWriter();
		w.write(String.format("%1$tF %1$tT.%1$tL %2$-5s [%3$s] [%4$s] ", new Date(), l, name,
				Thread.currentThread().getName()));
		w.write(String.format(format, args));
		if (t != null) {
			w.write(System.lineSeparator());
			t.printStackTrace(new PrintWriter(w));
		}
		handler.publish(l, w.toString());
	}
}
