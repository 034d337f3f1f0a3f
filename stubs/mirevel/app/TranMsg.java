package mirevel.app;

/**
 * Stand-in for the mirevel platform: a transaction message; its body is the ETF tree.
 */
public class TranMsg {
	private final Object body;

	public TranMsg(Object body) {
		this.body = body;
	}

	public Object getBody() {
		return body;
	}
}
