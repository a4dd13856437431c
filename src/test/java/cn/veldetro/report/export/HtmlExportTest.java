package cn.veldetro.report.export;

import static org.junit.Assert.assertTrue;

import cn.veldetro.report.Reports;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listReportBecomesTable() throws Exception {
		File file = tmp.newFile("report.html");
		new HtmlExport(Reports.parse("reports/list.xml")).export(file.getPath());
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(html, html.matches("(?s).*<td  colspan=\"3\"[^>]*>Fruit&nbsp;sales</td></tr>.*"));
		assertTrue(html, html.matches("(?s).*>Pears</td><td [^>]*>-</td><td [^>]*>7.50</td></tr>.*"));
		// the formula total is computed from the table's formatted cells
		assertTrue(html, html.matches("(?s).*>1,210.75</td></tr>\\s*</tbody>.*"));
	}
}
