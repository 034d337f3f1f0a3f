package mirevel.engine.context;

import java.util.Map;

import mirevel.context.Context;

/**
 * Stand-in for the mirevel platform: begins the thread's message and keeps its temporary values.
 */
public final class Msg {
	private Msg() {
	}

	public static void BEGIN(String messageId, String appName, String channel) {
		Context.seed(MsgContext.class, new MsgContext(messageId));
	}

	public static String getMessageId() {
		return Context.getInstance(MsgContext.class).messageId;
	}

	public static void setTmp(String key, Object value) {
		Context.getInstance(MsgContext.class).tmp.put(key, value);
	}

	/**
	 * path名以"."分级，如"MSG.WSO"取MSG下的Map中的WSO
	 */
	public static Object getTmp(String path) {
		Object value = Context.getInstance(MsgContext.class).tmp;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map) value).get(key) : null;
		}
		return value;
	}
}
