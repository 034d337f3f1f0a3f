package mirevel.log;

import com.google.common.base.Supplier;

import java.io.File;

/**
 * Stand-in for the mirevel platform: appends each record to the file the supplier names at that moment.
 */
public class TdDynFileHandler2 implements ILogHandler {
	private final Supplier<File> file;

	public TdDynFileHandler2(Supplier<File> file) {
		this.file = file;
	}

	public void publish(TdLoggerLevel level, String record) {
		TdFileHandler.append(file.get(), record);
	}
}
