package mirevel.log;

/**
 * Stand-in for the mirevel platform: a logger; messages are String.format patterns.
 */
public interface ILog {
	void info(String format, Object... args);

	void error(String format, Object... args);

	void error(Throwable t, String format, Object... args);
}
