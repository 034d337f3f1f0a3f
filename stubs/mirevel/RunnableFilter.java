package mirevel;

/**
 * Stand-in for the mirevel platform: wraps the run of a service.
 */
public interface RunnableFilter {
	void run(Runnable r);
}
