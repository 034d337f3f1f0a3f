package mirevel.engine.context;

import mirevel.context.Context;
import mirevel.log.ILog;

/**
 * Stand-in for the mirevel platform: the logger of the thread's message.
 */
public final class Log {
	private Log() {
	}

	public static void seed(ILog log) {
		Context.seed(ILog.class, log);
	}
}
