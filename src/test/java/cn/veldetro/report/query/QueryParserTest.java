/*
 * Checks QueryParser's lookups of a query's scripts, buttons and reports by id, and
 * QueryFieldFactory's HTML output for text and select fields. Field values are escaped in that
 * output.
 */
package cn.veldetro.report.query;

import static org.junit.Assert.assertEquals;

import cn.veldetro.report.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QueryParserTest {

	@Test
	public void scriptsAndButtonsOfAQuery() {
		QueryParser parser = new QueryParser();
		assertEquals(Arrays.asList("js/sales.js"), parser.getIncludeJS("sales"));
		Map<String, String> button = new HashMap<String, String>();
		button.put("id", "search");
		button.put("text", "Search");
		button.put("iconCls", "icon-search");
		button.put("handler", "doSearch");
		// Each button is one map, and equality requires exactly these four keys and values.
		assertEquals(Arrays.asList(button), parser.getButtons("sales"));
	}

	@Test
	public void queryRegisteredByItsKey() {
		QueryParser parser = new QueryParser();
		// The query is found by its registered key, which differs from the id of its first report,
		// "totals". A query without scripts gives an empty list.
		parser.setQueryId("fruitTotals", new Context());
		assertEquals("totals", parser.getReports().get(0).getReportid());
		assertEquals(Arrays.asList(), parser.getIncludeJS("fruitTotals"));
	}

	@Test
	public void htmlFields() {
		QueryField text = new QueryField();
		text.setName("product");
		text.setType("text");
		text.setValue("\"Tom\" & <Jerry>");
		// The escaping maps " to &quot;, & to &amp;, and < and > to &lt; and &gt;.
		assertEquals("<input type=\"text\" name=\"product\" value=\"&quot;Tom&quot; &amp; &lt;Jerry&gt;\" />",
				QueryFieldFactory.getQueryField(text, QueryFieldFactory.HTML, String.class));

		QueryField select = new QueryField();
		select.setName("region");
		select.setType("select");
		select.setValue(Arrays.asList("North", "<South>"));
		String html = "<select name=\"region\"><option>North</option><option>&lt;South&gt;</option></select>";
		assertEquals(html, QueryFieldFactory.getQueryField(select, QueryFieldFactory.HTML, String.class));
		// An array value renders the same options as a List.
		select.setValue(new String[] { "North", "<South>" });
		assertEquals(html, QueryFieldFactory.getQueryField(select, QueryFieldFactory.HTML, String.class));
	}
}
