package mirevel.log;

/**
 * Stand-in for the mirevel platform: console loggers and level names.
 */
public final class Loggers {
	private static final ILogHandler console = new ILogHandler() {
		public void publish(TdLoggerLevel level, String record) {
			System.out.println(record);
		}
	};

	private Loggers() {
	}

	public static ILog consoleLogger(String name, String level) {
		return new TdLogger(name, toLevel(level), console);
	}

	public static TdLoggerLevel toLevel(String level) {
		return TdLoggerLevel.valueOf(level.trim().toUpperCase());
	}
}
