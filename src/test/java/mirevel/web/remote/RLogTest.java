/*
 * Checks that the loggers from RLog write records into files, making the folders those files need.
 */
package mirevel.web.remote;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.log.TdLoggerLevel;

public class RLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void getLoggerWritesToItsFile() throws Exception {
		File file = new File(tmp.getRoot(), "logs/r.log");
		// The logs folder does not exist yet; the record fills %s with T1, and the test expects
		// that text in the file.
		RLog.getLogger(file.getPath(), TdLoggerLevel.INFO).info("交易[%s]完成", "T1");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("交易[T1]完成"));
	}

	@Test
	public void getDynLoggerWritesIntoTheGivenDirectory() throws Exception {
		File dir = new File(tmp.getRoot(), "dyn");
		// The dyn folder does not exist either; the file is expected as d.log directly inside it.
		RLog.getDynLogger(dir.getPath(), "d.log", TdLoggerLevel.INFO).info("交易[%s]完成", "T2");
		String text = new String(Files.readAllBytes(new File(dir, "d.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("交易[T2]完成"));
	}
}
