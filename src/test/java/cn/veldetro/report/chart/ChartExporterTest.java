/*
 * Tests how chart configurations become chart output. ChartConfigParser reads an XML config into a
 * chart, and ChartExporter turns that chart into JSON by default, or into an iChart script when
 * asked. The cases cover field values and theme colours, one series per category of a dfield,
 * configs that cannot be read, charts built during an HTML export, and the chart of a query report
 * whose cell filter rewrites its values.
 */
package cn.veldetro.report.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.veldetro.report.Context;
import cn.veldetro.report.Reports;
import cn.veldetro.report.export.HtmlExport;
import cn.veldetro.report.model.Report;
import cn.veldetro.utils.ReportUtil;

import java.io.ByteArrayInputStream;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class ChartExporterTest {

	/**
	 * Loads the config from the test classpath and parses it with an empty Context, so only the
	 * config file supplies values.
	 */
	private static ChartExporter chart(String path) {
		return new ChartExporter(new ChartConfigParser(ChartExporterTest.class.getClassLoader().getResourceAsStream(path),
				new Context()).getChart());
	}

	/**
	 * Builds a JSON array from the arguments, so expected values compare directly with the
	 * exported arrays.
	 */
	private static JSONArray array(Object... values) {
		return JSONArray.fromObject(values);
	}

	@Test
	public void fieldsAndTheme() {
		JSONObject json = JSONObject.fromObject(chart("charts/sales.xml").export());
		assertEquals(array("Apples", "Pears", "Plums"), json.getJSONObject("x_axis").getJSONObject("labels").get("labels"));
		JSONArray elements = json.getJSONArray("elements");
		assertEquals(array(17, 10, 3), elements.getJSONObject(0).get("values"));
		assertEquals(array(204.5, 75, 15.75), elements.getJSONObject(1).get("values"));
		// the theme's first colour for the field that has none, its defaults for the axes and the title
		assertEquals("#3366CC", elements.getJSONObject(0).get("colour"));
		assertEquals("#000000", elements.getJSONObject(1).get("colour"));
		assertEquals("#808080", json.getJSONObject("y_axis").get("colour"));
		assertEquals("Sales", json.getJSONObject("title").get("text"));
		assertEquals("{font-size:16px;color:#333333}", json.getJSONObject("title").get("style"));
		// the largest value over 0.8
		assertEquals(204.5 / 0.8, json.getJSONObject("y_axis").getDouble("max"), 1e-9);
	}

	@Test
	public void dfieldMakesOneSeriesPerCategory() {
		JSONArray elements = JSONObject.fromObject(chart("charts/regions.xml").export()).getJSONArray("elements");
		// three fields, then a series per region
		assertEquals(6, elements.size());
		assertEquals(array(17, 10, 3), elements.getJSONObject(0).get("values"));
		assertEquals("North", elements.getJSONObject(4).get("text"));
		assertEquals("line", elements.getJSONObject(4).get("type"));
		// one value per label (Apples, Pears, Plums), the default where a region has none
		assertEquals(array(10, 4, 0), elements.getJSONObject(4).get("values"));
		assertEquals(array(7, 0, 3), elements.getJSONObject(5).get("values"));
		assertEquals("#990099", elements.getJSONObject(4).get("colour"));
		// past the theme's five colours they start again
		assertEquals("#3366CC", elements.getJSONObject(5).get("colour"));
	}

	@Test
	public void configThatCannotBeReadIsRefused() {
		// The first string is not well-formed XML; the second is well-formed but its datasource is
		// empty. The test expects the parser's constructor to throw for both.
		for (String config : new String[] { "<chart><datasource/>", "<chart><datasource/></chart>" }) {
			try {
				new ChartConfigParser(new ByteArrayInputStream(config.getBytes()), new Context());
				fail(config);
			} catch (RuntimeException e) {
			}
		}
	}

	@Test
	public void iChartScript() {
		String script = chart("charts/sales.xml").export("iChart");
		assertTrue(script, script.startsWith("new iChart.ColumnMulti2D({") && script.endsWith("}).draw();"));
		// Cuts off the leading "new iChart.ColumnMulti2D(" and the trailing ").draw();" to leave
		// only the JSON object passed to the chart, then parses it.
		JSONObject param = JSONObject.fromObject(script.substring("new iChart.ColumnMulti2D(".length(), script.length() - ").draw();".length()));
		assertEquals("Sales", param.get("title"));
		assertEquals(array("Apples", "Pears", "Plums"), param.get("labels"));
		assertEquals(array(17, 10, 3), param.getJSONArray("data").getJSONObject(0).get("value"));
		// a pie has no x axis
		assertTrue(chart("charts/pie.xml").export("iChart").startsWith("new iChart.Pie2D({"));
	}

	@Test
	public void reportChartsAfterExport() throws Exception {
		Report report = Reports.parse("reports/summary.xml");
		// Getting the input stream runs the HTML export, and the chart configs are read from the
		// report only after it; the stream is closed at once because the HTML itself is not
		// checked.
		new HtmlExport(report).getInputStream().close();
		List<String> charts = report.getChartConfig();
		JSONArray elements = JSONObject.fromObject(charts.get(0)).getJSONArray("elements");
		assertEquals(array(6, 14, 10), elements.getJSONObject(0).get("values"));
		// a chart by path goes through ChartConfigParser and ChartExporter
		assertEquals(array(17, 10, 3), JSONObject.fromObject(charts.get(1)).getJSONArray("elements").getJSONObject(0).get("values"));
	}

	@Test
	public void chartOfAQueryReport() {
		// Builds the chart of the report named by this dotted id, with an empty Context.
		JSONObject json = JSONObject.fromObject(ReportUtil.getChart("sales.summary.managers", new Context()));
		assertEquals(array("East", "North", "South"), json.getJSONObject("x_axis").getJSONObject("labels").get("labels"));
		JSONArray elements = json.getJSONArray("elements");
		assertEquals("Qty", elements.getJSONObject(0).get("text"));
		assertEquals(array(6, 14, 10), elements.getJSONObject(0).get("values"));
		// the cell's chartFilter doubles its values
		assertEquals(array(12, 28, 20), elements.getJSONObject(1).get("values"));
	}
}
