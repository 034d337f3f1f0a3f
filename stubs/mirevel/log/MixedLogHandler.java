package mirevel.log;

/**
 * Stand-in for the mirevel platform: every record to the trace handler, errors also to the error handler.
 */
public class MixedLogHandler implements ILogHandler {
	private final ILogHandler trc;
	private final ILogHandler err;

	public MixedLogHandler(ILogHandler trc, ILogHandler err) {
		this.trc = trc;
		this.err = err;
	}

	public void publish(TdLoggerLevel level, String record) {
		trc.publish(level, record);
		if (level == TdLoggerLevel.ERROR) {
			err.publish(level, record);
		}
	}
}
