/*
 * Builds a dom4j tree under a ROOT element from an HTTP request, and converts between such trees,
 * nested Maps and JSON. form2Etf first copies the request parameters. It then adds a
 * request-attribute block holding the URL, the client address and the request attributes, and a
 * session-attribute block only when a session already exists. The forward and redirect helpers
 * read URLs back out of the request-attribute block, and element2Map turns a tree back into Maps
 * and Lists.
 */
package mirevel.web;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.time.FastDateFormat;
import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.log.ILog;

public abstract class Form2Etf {
	/**
	 * Separator, yyyyMM, separator, dd, separator; df formats the current date with it so log file
	 * names fall into month and day folders.
	 */
	static final String DEFAULT_DIR_PATTERN = File.separator+"yyyyMM"
			+ File.separator + "dd" + File.separator;
	static final FastDateFormat df = FastDateFormat.getInstance(
			Form2Etf.DEFAULT_DIR_PATTERN);

	/**
	 * Not assigned in this class, yet form2Etf logs every parameter through it, so a subclass must
	 * set it before that call.
	 */
	protected ILog logger = null;

	protected abstract ILog createLogger();

	public Element form2Etf(HttpServletRequest request) {

		Element etf = null;
		try {
			etf = DocumentHelper.parseText("<ROOT/>").getRootElement();

		} catch (DocumentException e) {
			logger.error(e, "form2element 生成ETF树失败!");
			throw new RuntimeException(e);
		}

		// Each value of a multi-valued parameter becomes its own sibling named after the
		// parameter, so a=1&a=2 gives two a elements in order.
		Enumeration<String> en = request.getParameterNames();
		while (en.hasMoreElements()) {
			String name = en.nextElement();

			String[] values = request.getParameterValues(name);
			if (values != null) {
				Element node = null;
				for (int i = 0; i < values.length; i++) {
					node = etf.addElement(name);
					node.setText(values[i]);
					logger.info("[%s]=[%s]", name, values[i]);
				}

			} else {
				logger.error("[%s]=null", name);
			}

		}
		// 设置http请求相关信息到表单元素中；创建形如以下示例的ETF信息:
		// <_REQUESTATTR><REQURL>..</REQURL></_REQUESTATTR>
		// 设置request域到表单元素中

		Element requestAttrs = etf
				.element(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME);
		if (requestAttrs == null) {
			requestAttrs = etf
					.addElement(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME);
		}
		Element reqUrl = requestAttrs.addElement("REQURL");
		reqUrl.setText(request.getRequestURL().toString());
		Element reqIpE = requestAttrs.addElement("REQIP");
		reqIpE.setText(request.getRemoteAddr());

		Object value = null;
		en = request.getAttributeNames();
		if (en != null) {
			while (en.hasMoreElements()) {
				String name = en.nextElement();
				value = request.getAttribute(name);
				Element nodElement = requestAttrs.addElement(name.toUpperCase());
				if (value instanceof Map) {
					map2Element((Map) value, nodElement);
				} else {
					nodElement.setText(value.toString());
				}

			}
		}

		// 设置session域到表单元素中
		HttpSession session = request.getSession(false);
		// getSession(false) above never creates a session; without one the tree holds only
		// parameters and request data.
		if (session == null) {
			return etf;
		}
		en = session.getAttributeNames();
		if (en == null) {
			return etf;
		}
		Element sessionAttrs = etf
				.element(TdWebConstants.WEB_SESSION_ATTR_ETF_NAME);
		if (sessionAttrs == null) {
			sessionAttrs = etf
					.addElement(TdWebConstants.WEB_SESSION_ATTR_ETF_NAME);
		}
		while (en.hasMoreElements()) {
			String name = en.nextElement();
			value = session.getAttribute(name);
			Element nodElement = sessionAttrs.addElement(name.toUpperCase());
			if (value instanceof Map) {
				map2Element((Map) value, nodElement);
			} else {
				nodElement.setText(value.toString());
			}

		}
		return etf;

	}

	/**
	 * 判断root中的<_REQUESTATTR>节点是否需要forward到其他页面
	 */
	public boolean needForward(Element root) {
		// True only when the request-attribute element exists and has a forward-URL child, even an
		// empty one.
		root = root.element(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME);
		if (root == null) {
			return false;
		}
		root = root.element(TdWebConstants.WEB_FORWARD_URL_ETF_NAME);
		if (root == null) {
			return false;
		}
		return true;

	}

	/**
	 * Null when the request-attribute element or its forward-URL child is missing, since dom4j
	 * elementText gives null for an absent child.
	 */
	public String getForwardUrl(Element root) {
		Element reqAttrE = root.element(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME);
		if (reqAttrE == null) {
			return null;
		}
		return reqAttrE
				.elementText(TdWebConstants.WEB_FORWARD_URL_ETF_NAME);
	}

	/**
	 * 判断root中的<_REQUESTATTR>节点是否需要重新定向到其他页面
	 */
	public boolean needRedirect(Element root) {
		root = root.element(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME);
		if (root == null) {
			return false;
		}
		root = root.element(TdWebConstants.WEB_REDIRECT_URL_ETF_NAME);
		if (root == null) {
			return false;
		}
		return true;

	}

	public String getRedirectdUrl(Element root) {
		Element reqAttrE = root.element(TdWebConstants.WEB_REQUEST_ATTR_ETF_NAME);
		if (reqAttrE == null) {
			return null;
		}
		return reqAttrE
				.elementText(TdWebConstants.WEB_REDIRECT_URL_ETF_NAME);
	}

	/**
	 * Each key becomes an upper-cased child of root. A nested Map recurses, each List item becomes
	 * a repeated element, and anything else becomes text via String.valueOf, so null becomes
	 * "null". Example: {a:{b:1}, c:[x,y]} gives <A><B>1</B></A><C>x</C><C>y</C>. The same root is
	 * returned.
	 */
	public static Element map2Element(Map m, Element root) {
		Set<String> keys = m.keySet();
		for (String key : keys) {
			if (m.get(key) instanceof Map) {
				Element e = root.addElement(key.toUpperCase());
				Form2Etf.map2Element((Map) m.get(key), e);
			} else if (m.get(key) instanceof List) {
				
				Iterator iter = ((List) m.get(key)).iterator();
				while (iter.hasNext()) {
					Element e = root.addElement(key.toUpperCase());
					Object item = iter.next();
					if (item instanceof Map) {
						map2Element((Map) item, e);
					} else {
						e.setText(String.valueOf(item));
					}
				}

			} else {
				Element e = root.addElement(key.toUpperCase());
				e.setText(String.valueOf(m.get(key)));
			}

		}
		return root;
	}

	public static String map2Json(Map m) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			StringWriter s = new StringWriter();
			mapper.writeValue(s, m);
			return s.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Fills rootMap with one entry per child name and returns it; a null root returns rootMap
	 * untouched.
	 */
	public static Map element2Map(Element root, Map rootMap) {
		if (root == null) {
			return rootMap;
		}
		List<Element> elements = root.elements();
		for (Element e : elements) {
			String eName = e.getName().trim();
			List<Element> nodes = root.elements(eName);
			// class="array" 或同名节点多于一个时按列表处理
			if ("array".equals(e.attributeValue("class"))
					|| (nodes != null && nodes.size() > 1)) {
				// Each list item is the Map of one node's children, so leaf nodes give empty Maps,
				// and non-blank trimmed text goes beside it under name___TEXT_index;
				// <X>1</X><X>2</X> gives X=[{},{}], X___TEXT_0=1, X___TEXT_1=2.
				List<Map> list = new ArrayList<Map>();
				int i = 0;
				for (Element node : nodes) {
					Map map2 = new HashMap();
					list.add(Form2Etf.element2Map(node, map2));
					if (!"".equals(node.getTextTrim()))
						rootMap.put(node.getName() + "___TEXT_" + i,node.getTextTrim());
					i++;
				}
				rootMap.put(eName, list);
			} else {
				List<Element> nodes2 = e.elements();
				// A single element with children maps to a nested Map and keeps its trimmed text
				// under name___TEXT; a leaf maps to its untrimmed text.
				if (nodes2.size() > 0) {
					if (!"".equals(e.getTextTrim()))
						rootMap.put(eName + "___TEXT",e.getTextTrim());
					rootMap.put(eName,Form2Etf.element2Map(e, new HashMap()));
				}else{
					rootMap.put(eName,e.getText());
				}
			}

		}
		return rootMap;
	}

}
