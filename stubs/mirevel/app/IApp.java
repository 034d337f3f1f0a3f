package mirevel.app;

/**
 * Stand-in for the mirevel platform: an application and the instances it holds.
 */
public interface IApp {
	String getName();

	<T> T getInstance(Class<T> type);
}
