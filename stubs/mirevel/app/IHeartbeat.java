package mirevel.app;

/**
 * Stand-in for the mirevel platform: a channel's heartbeat to the TDS server.
 */
public interface IHeartbeat {
	String sendHeartbeat(String appName, String data);
}
