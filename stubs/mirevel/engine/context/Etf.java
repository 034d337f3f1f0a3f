package mirevel.engine.context;

import org.dom4j.Element;

import mirevel.context.Context;

/**
 * Stand-in for the mirevel platform: the ETF trees of the thread's message.
 */
public final class Etf {
	private Etf() {
	}

	public static void push(Element etf) {
		Context.getInstance(MsgContext.class).etfs.push(etf);
	}

	public static Element peek() {
		return Context.getInstance(MsgContext.class).etfs.peek();
	}
}
