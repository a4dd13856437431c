package cn.veldetro.report;

import static cn.veldetro.report.Reports.excel;
import static cn.veldetro.report.Reports.parse;
import static cn.veldetro.report.Reports.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.veldetro.report.ds.listeners.ReportListener;
import cn.veldetro.report.export.ExcelExport;
import cn.veldetro.report.export.HtmlExport;
import cn.veldetro.report.model.Report;
import cn.veldetro.report.query.Query;
import cn.veldetro.report.web.ReportSession;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

/**
 * Reports over db sources, on the H2 database that src/test/resources/ss-report-config.xml names.
 */
public class DatabaseReportTest {

	/**
	 * Merged regions in A1 form, e.g. "A7:A9", in the sheet's order.
	 */
	private static List<String> merged(HSSFSheet sheet) {
		List<String> regions = new ArrayList<String>();
		for (CellRangeAddress r : sheet.getMergedRegions()) {
			regions.add(r.formatAsString());
		}
		return regions;
	}

	/** The products that the list report shows for a session holding the given name/value pairs. */
	private static List<String> products(String... session) throws Exception {
		Context context = new Context();
		if (session.length > 0) {
			ReportSession s = new ReportSession();
			for (int i = 0; i < session.length; i += 2) {
				s.put(session[i], session[i + 1]);
			}
			context.addValue(s);
		}
		HSSFSheet sheet = excel(parse("reports/db-list.xml", context));
		List<String> products = new ArrayList<String>();
		// Row 0 is the header. getLastRowNum is the last row's index, so it is included.
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			// Product and amount, e.g. "Apples 120.5".
			products.add(row(sheet, i).get(0) + " " + row(sheet, i).get(1));
		}
		return products;
	}

	@Test
	public void listReportToExcelAndHtml() throws Exception {
		HSSFSheet sheet = excel(parse("reports/db-list.xml"));
		assertEquals(Arrays.asList("Product", "Amount", "Sold"), row(sheet, 0));
		assertEquals(Arrays.asList("Apples", "120.5", "05/01/2024"), row(sheet, 1));
		assertEquals(Arrays.asList("Pears", "45.0", "28/02/2024"), row(sheet, 5));
		// Row 4 is the Plums row. Excel keeps the number with format 0.00, while HTML writes it
		// formatted, e.g. 120.50.
		HSSFCell amount = sheet.getRow(4).getCell(1);
		assertEquals(HSSFCell.CELL_TYPE_NUMERIC, amount.getCellType());
		assertEquals("0.00", amount.getCellStyle().getDataFormatString());

		File file = File.createTempFile("report", ".html");
		file.deleteOnExit();
		new HtmlExport(parse("reports/db-list.xml")).export(file.getPath());
		// Each opening td becomes "|", whatever its attributes, so the checks need only the cell
		// texts.
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("<td[^>]*>", "|");
		assertTrue(html, html.contains("|Apples</td>|120.50</td>|05/01/2024</td></tr>\n<tr>|Pears</td>|30.00</td>"));
		assertTrue(html, html.contains("|Pears</td>|45.00</td>|28/02/2024</td></tr>\n</tbody>"));
	}

	@Test
	public void querysFilterFromContext() throws Exception {
		assertEquals(5, products().size());
		assertEquals(Arrays.asList("Apples 120.5", "Pears 30.0"), products("region", "North"));
		// number: the qty parameter matches the id column
		assertEquals(Arrays.asList("Apples 84.0"), products("qty", "3"));
		assertEquals(Arrays.asList("Apples 84.0"), products("sold", "2024-01-20"));
		// Only amounts from 20 to 90 are kept: 30.0, 84.0 and 45.0. 120.5 and 15.75 are left out.
		assertEquals(Arrays.asList("Pears 30.0", "Apples 84.0", "Pears 45.0"), products("range", "20,90"));
		// Both filters must hold: North's rows within 20 to 90.
		assertEquals(Arrays.asList("Pears 30.0"), products("region", "North", "range", "20,90"));
	}

	@Test
	public void listenerSeesTheFilledData() throws Exception {
		final List<String> calls = new ArrayList<String>();
		Report report = parse("reports/db-list.xml");
		report.setReportListener(new ReportListener() {
			public void ReportCreated(ReportData data) {
				calls.add("created " + data.getRows());
			}

			public void beforeExport(ReportData data) {
				calls.add("export " + data.get(1, 0));
			}
		});
		excel(report);
		// Six rows are the header and five data rows. The listener is called once on creation,
		// then once before export, when row 1 col 0 already holds the first product.
		assertEquals(Arrays.asList("created 6", "export Apples"), calls);
	}

	@Test
	public void queryKeepsMatchingRows() throws Exception {
		Report report = parse("reports/db-list.xml");
		ExcelExport export = new ExcelExport(report);
		// The query names source s. Only South's rows stay below the header, so the last row is 2.
		export.query(Arrays.asList(new Query("s", "region", "South")), report);
		File file = File.createTempFile("query", ".xls");
		file.deleteOnExit();
		export.export(file.getPath(), true);
		HSSFSheet sheet = Reports.read(file);
		assertEquals(2, sheet.getLastRowNum());
		assertEquals(Arrays.asList("Apples", "84.0", "20/01/2024"), row(sheet, 1));
		assertEquals(Arrays.asList("Plums", "15.75", "02/03/2024"), row(sheet, 2));
	}

	@Test
	public void sourceRunsItsQueryAgain() throws Throwable {
		// a forced reset runs the query of the sql attribute again
		ReportDataSource source = parse("reports/db-list.xml").getDsManager().getDataSource("s");
		// Reading the source to its end first means the first row can only come back through the
		// reset.
		while (source.hasNext()) {
			source.next();
		}
		assertTrue(source.reset(true));
		assertEquals("Apples", source.next().get("product"));

		// a connection that the database closed is opened again once, and kept
		try (Connection admin = DriverManager.getConnection("jdbc:h2:mem:shop", "sa", "")) {
			ResultSet others = admin.createStatement().executeQuery(
					"select session_id from information_schema.sessions where session_id <> session_id()");
			while (others.next()) {
				admin.createStatement().execute("call abort_session(" + others.getInt(1) + ")");
			}
			for (int i = 0; i < 3; i++) {
				excel(parse("reports/db-list.xml"));
			}
			ResultSet sessions = admin.createStatement().executeQuery("select count(*) from information_schema.sessions");
			sessions.next();
			// Two sessions are this one and the one connection opened again. Three exports each
			// opening their own would count more.
			assertEquals(2, sessions.getInt(1));
		}
	}

	@Test
	public void groupCellsSumByKeysAndLevels() throws Exception {
		HSSFSheet sheet = excel(parse("reports/db-groups.xml"));
		// group: one row per region, one column per product, then the row's total
		assertEquals(Arrays.asList("", "6", "", "6.0"), row(sheet, 0));
		assertEquals(Arrays.asList("10", "4", "", "14.0"), row(sheet, 1));
		assertEquals(Arrays.asList("7", "", "3", "10.0"), row(sheet, 2));
		// group1: sums per region and product, subtotals and the total, headers merged
		assertEquals(Arrays.asList("North", "Apples", "10.0", "120.5"), row(sheet, 6));
		assertEquals(Arrays.asList("", "Subtotal", "14.0", "120.5"), row(sheet, 8));
		assertEquals(Arrays.asList("Total", "", "30.0", "120.5"), row(sheet, 12));
		assertTrue(merged(sheet).containsAll(Arrays.asList("A7:A9", "A13:B13")));
		// group1 on a number column: one row a month
		assertEquals(Arrays.asList("1", "204.5"), row(sheet, 14));
		assertEquals(Arrays.asList("3", "15.75"), row(sheet, 16));
		assertEquals(Arrays.asList(), row(sheet, 17));
		// group with two row fields: the columns are still the products, then the row's total
		assertEquals(Arrays.asList("10", "", "", "10.0"), row(sheet, 21));

		// without a style manager the cells take the default style
		Report report = parse("reports/db-groups.xml");
		// With no style manager, only the cell texts are compared, and they must not change.
		report.setStyleMar(null);
		assertEquals(row(sheet, 12), row(excel(report), 12));
	}

	@Test
	public void headerCellsMergeTheirGroups() throws Exception {
		HSSFSheet sheet = excel(parse("reports/db-heads.xml"));
		// groupHead across: regions over their products
		assertEquals(Arrays.asList("", "East", "North", "", "South"), row(sheet, 0));
		assertEquals(Arrays.asList("", "Pears", "Apples", "Pears", "Apples", "Plums"), row(sheet, 1));
		// groupHead1 and level down the rows
		assertEquals(Arrays.asList("North", "Apples", "", "North", "Apples"), row(sheet, 4));
		assertEquals(Arrays.asList("", "Pears", "", "North", "Pears"), row(sheet, 5));
		assertTrue(merged(sheet).toString(), merged(sheet).containsAll(Arrays.asList("C1:D1", "E1:F1", "A5:A6", "A7:A8", "D5:D6", "D7:D8")));

		// width="60" is the header's own: the default style keeps its width
		assertEquals("100", Style.getDefault().getWidth());

		// without a style manager the cells take the default style
		Report report = parse("reports/db-heads.xml");
		report.setStyleMar(null);
		assertEquals(row(sheet, 4), row(excel(report), 4));
	}

	@Test
	public void innerStaticAndCrossTabCells() throws Exception {
		HSSFSheet sheet = excel(parse("reports/db-cells.xml"));
		assertEquals("Products: Apples,Pears,Plums.", row(sheet, 0).get(0));
		assertTrue(merged(sheet).contains("A1:C1"));
		assertEquals(Arrays.asList("No. 1", "Apples"), row(sheet, 1));
		assertEquals(Arrays.asList("No. 5", "Pears"), row(sheet, 5));
		// orientation="both": one row per region, one column per product, from DBSource.query
		assertEquals(Arrays.asList("East", "0", "6", "0"), row(sheet, 6));
		assertEquals(Arrays.asList("South", "7", "0", "3"), row(sheet, 8));
	}

	@Test
	public void subReportForEachOuterRow() throws Exception {
		HSSFSheet sheet = excel(parse("reports/db-sub.xml"));
		assertEquals(Arrays.asList("East", "Pears", "6"), row(sheet, 1));
		assertEquals(Arrays.asList("North", "Apples", "10"), row(sheet, 2));
		assertEquals(Arrays.asList("", "Pears", "4"), row(sheet, 3));
		assertEquals(Arrays.asList("South", "Apples", "7"), row(sheet, 4));
		assertEquals(Arrays.asList("", "Plums", "3"), row(sheet, 5));

		// from its own startRow and startCol, merged cells too; a value short of its last part leaves it empty
		sheet = excel(parse("reports/sub-fruit.xml"));
		assertEquals(Arrays.asList("", "Pears-", ""), row(sheet, 3));
		assertEquals(Arrays.asList("B3:C3", "B4:C4", "B5:C5"), merged(sheet));
	}
}
