package mirevel.engine.context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the mirevel platform: the state of the message the current thread runs.
 */
public class MsgContext {
	final String messageId;
	final Map<String, Object> tmp = new HashMap<String, Object>();
	final LinkedList<Element> etfs = new LinkedList<Element>();
	String log_level;

	MsgContext(String messageId) {
		this.messageId = messageId;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}
}
