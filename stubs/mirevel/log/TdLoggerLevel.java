package mirevel.log;

/**
 * Stand-in for the mirevel platform: log levels, lowest first.
 */
public enum TdLoggerLevel {
	DEBUG, INFO, ERROR
}
