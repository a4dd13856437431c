/*
 * Checks ReportUtil's query-page helpers against the sales, gaps and fruitTotals queries. The
 * helpers are page structure, list data with totals, report HTML, list column structure, and Excel
 * and PDF downloads. Filtered cases pass a Context that carries a ReportSession holding a region,
 * so expected rows differ by region.
 */
package cn.veldetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.veldetro.report.Context;
import cn.veldetro.report.web.ReportSession;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * Query pages over queries/sales.xml (ss-report-config.xml) and queries/list2.report.xml (its key).
 */
@SuppressWarnings("unchecked")
public class ReportUtilTest {

	/**
	 * Puts the region into a session that is added to a fresh Context, which is how the region
	 * filter reaches the reports.
	 */
	private static Context region(String region) {
		ReportSession session = new ReportSession();
		session.put("region", region);
		Context context = new Context();
		context.addValue(session);
		return context;
	}

	/**
	 * Entries alternate key and value. An odd count throws at entries[i + 1], and a non-String key
	 * throws a ClassCastException.
	 */
	private static Map<String, Object> map(Object... entries) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < entries.length; i += 2) {
			m.put((String) entries[i], entries[i + 1]);
		}
		return m;
	}

	@Test
	public void reportsOfAQuery() {
		Map<String, Object> page = ReportUtil.getReports("sales", new Context());
		Map<String, Object> querys = (Map<String, Object>) page.get("querys");
		assertEquals(map("labelWidth", "80"), querys.get("attributes"));
		List<Map<String, Object>> fields = (List<Map<String, Object>>) querys.get("fields");
		// A select field carries its choices as a list of value maps under "option".
		assertEquals(map("name", "region", "type", "select", "label", "Region",
				"option", Arrays.asList(map("value", "North"), map("value", "South"))), fields.get(0));

		List<Map<String, Object>> sheets = (List<Map<String, Object>>) page.get("sheets");
		assertEquals(2, sheets.size());
		// a list report gives its columns
		assertEquals("list", sheets.get(0).get("type"));
		Map<String, Object> head = (Map<String, Object>) sheets.get(0).get("head");
		// Index 1 is the second column, Region.
		assertEquals("Region", ((List<Map<String, Object>>) head.get("head")).get(1).get("header"));
		// any other report its HTML, with its charts
		Map<String, Object> summary = sheets.get(1);
		assertEquals("other", summary.get("type"));
		assertTrue(summary.get("html").toString().matches(".*>Managers:</td><td [^>]*>Cy</td><td [^>]*>Ann</td>.*"));
		Map<String, String> chart = ((List<Map<String, String>>) summary.get("charts")).get(0);
		// The full id joins the query, report and chart ids with dots.
		assertEquals("sales.summary.managers", chart.get("fullid"));
		assertEquals("300", chart.get("width"));
		// split is at most the number of charts
		assertEquals(map("split", "2"), summary.get("chartCfg"));
	}

	@Test
	public void listDataWithFormatsAndTotal() {
		Map<String, Object> data = ReportUtil.getDataFromReport("sales", "list", new Context());
		// With no filter the total equals the five rows returned.
		assertEquals(5, data.get("total"));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rows");
		assertEquals(5, rows.size());
		assertEquals(map("col0", "Apples", "col1", "North", "col2", "120.50", "col3", "05/01/2024"), rows.get(0));

		// a session filter: the total counts the filtered rows
		data = ReportUtil.getDataFromReport("sales.list", "list", region("South"));
		rows = (List<Map<String, Object>>) data.get("rows");
		assertEquals(2, data.get("total"));
		assertEquals(Arrays.asList("Apples", "Plums"), Arrays.asList(rows.get(0).get("col0"), rows.get(1).get("col0")));

		// a number column with no value in a row
		rows = (List<Map<String, Object>>) ReportUtil.getDataFromReport("gaps", "list", new Context()).get("rows");
		// The row's map has no col1 key at all, while its empty number column is given as an empty
		// string.
		assertEquals(map("col0", "Pears", "col2", ""), rows.get(1));
		assertEquals(map("col0", "Apples", "col2", "84.00"), rows.get(2));
	}

	@Test
	public void htmlOfAQueryReport() {
		String html = (String) ReportUtil.getDataFromReport("sales.summary", "html", new Context()).get("html");
		assertTrue(html, html.startsWith("<div id='summary'>") && html.contains(">Bob</td>"));
		// Given only the query id, the HTML is that of its first report, list, and the North
		// filter keeps South rows out.
		html = (String) ReportUtil.getHtmlFromReport("sales", region("North")).get("html");
		assertTrue(html, html.startsWith("<div id='list'>") && html.contains(">Pears</td>") && !html.contains("South"));
	}

	@Test
	public void listStructure() {
		Map<String, Object> structure = ReportUtil.getListStructure("sales", new Context());
		Map<String, Object> amount = ((List<Map<String, Object>>) structure.get("head")).get(2);
		// Width is an Integer and hidden a Boolean, so both must match in type as well as value.
		assertEquals(map("header", "Amount", "type", "number", "format", "0.00", "width", 100, "dataIndex", "col2",
				"hidden", false), amount);
		List<Map<String, Object>> cross = ((List<List<Map<String, Object>>>) structure.get("crosscell")).get(0);
		// The merged header "Sale" starts at row 0, column 2 and spans two columns.
		assertEquals(map("value", "Sale", "startRow", 0, "startCol", 2, "rowSpan", 1, "colSpan", 2), cross.get(1));

		// list2 titles, one of them hidden
		List<Map<String, Object>> head = (List<Map<String, Object>>) ReportUtil.getListStructure("fruitTotals", new Context()).get("head");
		assertEquals(Arrays.asList("Product", "Qty", "Code"), Arrays.asList(head.get(0).get("header"), head.get(1).get("header"), head.get(2).get("header")));
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(head.get(0).get("hidden"), head.get(1).get("hidden"), head.get(2).get("hidden")));

		// headers without startRow, and a column between them without one
		head = (List<Map<String, Object>>) ReportUtil.getListStructure("gaps", new Context()).get("head");
		// A column without a header gets an empty header, with string as both type and format.
		assertEquals(map("header", "", "type", "string", "format", "string", "width", 100, "dataIndex", "col1", "hidden", false), head.get(1));
		assertEquals("Amount", head.get(2).get("header"));
	}

	@Test
	public void listTotalsFromAListDataSource() {
		Map<String, Object> data = ReportUtil.getDataFromReport("fruitTotals", "list", new Context());
		// The total counts three data rows, but the page holds two of them plus two sum rows. The
		// rows are 3.00 and 4.50, then the page subtotal 7.50, then the total 9.50. That leaves
		// 2.00 for the row not shown.
		assertEquals(3, data.get("total"));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rows");
		assertEquals(4, rows.size());
		assertEquals("4.50", rows.get(1).get("col1"));
		// the page's subtotal, then the total
		assertEquals(map("col1", "7.50"), rows.get(2));
		assertEquals(map("col1", "9.50"), rows.get(3));
		// $T{} in a cell's value
		String html = (String) ReportUtil.getDataFromReport("fruitTotals", "html", new Context()).get("html");
		// A $T{} total in a cell value is printed as 9.5, not in the two-decimal format.
		assertTrue(html, html.contains(">All:&nbsp;9.5</td>"));
	}

	@Test
	public void excelAndPdfDownloads() throws Exception {
		try (InputStream in = ReportUtil.exportExcel("sales", new Context())) {
			HSSFWorkbook wb = new HSSFWorkbook(in);
			assertEquals(2, wb.getNumberOfSheets());
			// Row and cell indexes are zero-based, so this is the sixth row of the Sales sheet.
			assertEquals("Plums", wb.getSheet("Sales").getRow(5).getCell(0).getStringCellValue());
			assertEquals("Ann", wb.getSheet("Managers").getRow(0).getCell(2).getStringCellValue());
		}
		// The East filter leaves a single Pears row under the two header lines.
		try (InputStream in = ReportUtil.exportPdf("sales", region("East")); PDDocument pdf = PDDocument.load(in)) {
			assertEquals("Item Sale\nProduct Region Amount Sold\nPears East 45.00 28/02/2024\n",
					new PDFTextStripper().getText(pdf).replace("\r", ""));
		}
	}

	@Test
	public void filterList() {
		// Only elements for which filter returns true are kept, and they stay in their original
		// order.
		List<Integer> even = ReportUtil.filterList(Arrays.asList(1, 2, 3, 4), new Filter<Integer>() {
			public boolean filter(Integer i) {
				return i % 2 == 0;
			}
		});
		assertEquals(Arrays.asList(2, 4), even);
	}
}
