package mirevel.log;

/**
 * Stand-in for the mirevel platform: where a logger's records go.
 */
public interface ILogHandler {
	void publish(TdLoggerLevel level, String record);
}
