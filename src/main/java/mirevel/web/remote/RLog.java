/*
 * Static factory for file-backed "channel_web" loggers at a chosen level, from either a full path
 * or a directory plus file name.
 */
package mirevel.web.remote;

import java.io.File;

import mirevel.log.ILog;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.log.TdLoggerLevel;

public class RLog {
	/**
	 * The private constructor leaves the static methods as the only way to use the class.
	 */
	private RLog(){
		
	}
	/**
	 * 
	 * @param filePath 文件全路径，包含目录和文件名
	 */
	public static ILog getLogger(String filePath,TdLoggerLevel log_level){
		ILog logger = new TdLogger("channel_web", log_level, new TdFileHandler(
				filePath));
		return logger; 
	}
	/**
	 * 
	 * @param patDir 目录
	 * @param name 文件名称
	 */
	public static ILog getDynLogger(String patDir, String name,
			TdLoggerLevel log_level) {
		ILog logger = new TdLogger("channel_web", log_level, new TdFileHandler(
				new File(patDir, name).getPath()));
		return logger;
	}
}
