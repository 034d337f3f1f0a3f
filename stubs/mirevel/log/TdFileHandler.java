package mirevel.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stand-in for the mirevel platform: appends records to one file, making its folders.
 */
public class TdFileHandler implements ILogHandler {
	private final File file;

	public TdFileHandler(String path) {
		this.file = new File(path);
	}

	public void publish(TdLoggerLevel level, String record) {
		append(file, record);
	}

	static synchronized void append(File file, String record) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
			w.write(record + System.lineSeparator());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
