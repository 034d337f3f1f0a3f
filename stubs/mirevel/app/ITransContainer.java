package mirevel.app;

/**
 * Stand-in for the mirevel platform: the container that runs an app's services.
 */
public interface ITransContainer {
}
