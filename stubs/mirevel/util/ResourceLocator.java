package mirevel.util;

import java.io.File;

/**
 * Stand-in for the mirevel platform: files under the app's home folder.
 */
public class ResourceLocator {
	private final File home;

	public ResourceLocator(File home) {
		this.home = home;
	}

	public File getFile(String path) {
		return new File(home, path);
	}
}
