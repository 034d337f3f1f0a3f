package mirevel.core;

/**
 * Stand-in for the mirevel platform: the stage an app runs in; TOOL logs to the console.
 */
public enum Stage {
	TOOL, PRODUCTION
}
