package cn.veldetro.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.veldetro.report.Reports;

import java.io.File;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

public class PDFExportTest {

	/**
	 * This is the text PDFTextStripper reads back, one table row a line: the title, the header
	 * row, three data rows and the total.
	 */
	private static final String LIST = "Fruit sales\nProduct Region Amount\nApples North 1,200.00\n"
			+ "Pears - 7.50\nPlums East 3.25\n1,210.75\n";

	/**
	 * This closes the document in every case, so callers must pass a freshly loaded one and not
	 * use it afterwards.
	 */
	private static String text(PDDocument pdf) throws Exception {
		try {
			// PDFTextStripper ends lines with the platform separator; dropping "\r" lets the
			// expected text use "\n" alone.
			return new PDFTextStripper().getText(pdf).replace("\r", "");
		} finally {
			pdf.close();
		}
	}

	private static PDDocument pdf(String report) throws Exception {
		// The document is loaded from the stream before try-with-resources closes it.
		try (InputStream in = new PDFExport(Reports.parse(report)).getInputStream()) {
			return PDDocument.load(in);
		}
	}

	@Test
	public void listReportToFileAndStream() throws Exception {
		File file = File.createTempFile("report", ".pdf");
		file.deleteOnExit();
		new PDFExport(Reports.parse("reports/list.xml")).export(file.getPath());
		// the merged title, the header cells of the style class, and the formula total as in the HTML
		assertEquals(LIST, text(PDDocument.load(file)));

		try (InputStream in = new PDFExport(Reports.parse("reports/list.xml")).getInputStream()) {
			assertEquals(LIST, text(PDDocument.load(in)));
		}

		// a path that cannot be written is an error
		try {
			// This path sits under a regular file, so it cannot be created; the failure must come
			// out unchecked.
			new PDFExport(Reports.parse("reports/list.xml")).export(file.getPath() + "/report.pdf");
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void columnsOfRowsThatDiffer() throws Exception {
		// a row wider than the first, a number formula that cannot be computed
		String rules = text(pdf("reports/rules.xml"));
		assertTrue(rules, rules.contains("\nApples 1200/Apples 2400 Apples! 1200Apples\n"));
		assertTrue(rules, rules.contains(" max(D2:D4)\n"));
		// a row narrower than the table keeps its cells, and the next row starts a line
		assertEquals("Managers: Cy Ann Bob\n6 14 10\n6 14 10\n", text(pdf("reports/summary.xml")));
		// a width from the cell after a merged one, as wide as its column needs: the text does not wrap
		assertEquals("a b c\nd Apples Pears Plums Kiwis\n", text(pdf("reports/widths.xml")));
		// a share of the page
		assertEquals("half\n", text(pdf("reports/print.xml")));
	}

	@Test
	public void htmlExportLeavesTheDefaultWidth() throws Exception {
		// The HTML export runs first on purpose: the PDF must still come out as LIST afterwards.
		new HtmlExport(Reports.parse("reports/list.xml")).getInputStream().close();
		try (InputStream in = new PDFExport(Reports.parse("reports/list.xml")).getInputStream()) {
			assertEquals(LIST, text(PDDocument.load(in)));
		}
	}

	@Test
	public void classTakesTheDefaultStyleForWhatItLeavesOut() throws Exception {
		// reports/bold.xml: .head={"bold":true}
		try (InputStream in = new PDFExport(Reports.parse("reports/bold.xml")).getInputStream()) {
			assertEquals("Product Region\nApples North\nPears -\nPlums East\n", text(PDDocument.load(in)));
		}
		String html = new String(new HtmlExport(Reports.parse("reports/bold.xml")).getInputStream().readAllBytes(), "UTF-8");
		// The class sets only bold, so the default 10pt font size must still come before the bold
		// weight in the same cell style.
		assertTrue(html, html.matches("(?s).*font-size:10pt;[^>]*font-weight:bold;[^>]*>Product</td>.*"));
	}
}
