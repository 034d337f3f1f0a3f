/*
 * Checks Form2Etf's conversions between maps, dom4j elements and JSON: upper-cased tag names,
 * repeated elements for lists, list detection on the way back, and mixed text kept under ___TEXT
 * keys.
 */
package mirevel.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class Form2EtfTest {

	@Test
	public void map2ElementNestsMapsAndRepeatsLists() throws Exception {
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("b", "1");
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("a", inner);
		m.put("list", Arrays.asList("x", Collections.singletonMap("c", "2")));
		Element root = DocumentHelper.createElement("ROOT");
		// Keys become upper-case tags; a nested map becomes nested elements, and each list item
		// becomes its own LIST element, either text or children.
		Form2Etf.map2Element(m, root);
		assertEquals("<ROOT><A><B>1</B></A><LIST>x</LIST><LIST><C>2</C></LIST></ROOT>", root.asXML());
	}

	@Test
	public void element2MapListsRepeatedAndArrayNodesAndKeepsMixedText() throws Exception {
		Element root = DocumentHelper.parseText("<ROOT><ITEM>a</ITEM><ITEM>b</ITEM>"
				+ "<ONE class=\"array\"><X>1</X></ONE><P>t<Q>2</Q></P><S>v</S></ROOT>").getRootElement();
		// Repeated ITEM tags are expected to become a list of size 2, with their texts also stored
		// as ITEM___TEXT_0 and ITEM___TEXT_1; class="array" makes the single ONE child a list; P's
		// text "t" goes to P___TEXT, next to its child map.
		Map m = Form2Etf.element2Map(root, new HashMap());
		assertEquals(2, ((List) m.get("ITEM")).size());
		assertEquals("a", m.get("ITEM___TEXT_0"));
		assertEquals("b", m.get("ITEM___TEXT_1"));
		assertEquals(Arrays.asList(Collections.singletonMap("X", "1")), m.get("ONE"));
		assertEquals("t", m.get("P___TEXT"));
		assertEquals(Collections.singletonMap("Q", "2"), m.get("P"));
		assertEquals("v", m.get("S"));
		// A list holding one map is expected to come out as a JSON array, not as a bare object.
		assertEquals("{\"ONE\":[{\"X\":\"1\"}]}", Form2Etf.map2Json(Collections.singletonMap("ONE", m.get("ONE"))));
	}
}
