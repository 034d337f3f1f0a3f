package mirevel.app;

/**
 * Stand-in for the mirevel platform: runs a service of a TDS app on the ETF in msg.
 */
public interface IAppCaller {
	TranMsg callTrans(String appName, String service, String logLevel, TranMsg msg);
}
