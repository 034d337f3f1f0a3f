package mirevel.engine.module;

import mirevel.log.ILog;
import mirevel.log.ILogHandler;

/**
 * Stand-in for the mirevel platform: makes the logger of one message.
 */
public interface IMsgLogFactory {
	ILog createMsgLogger(ILogHandler errHandler, String messageId, String level);
}
