package cn.veldetro.report.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.veldetro.report.Context;
import cn.veldetro.report.Reports;
import cn.veldetro.report.model.Report;
import cn.veldetro.report.web.ReportRequest;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

public class ExcelExportTest {

	private HSSFSheet export(String report) throws Exception {
		return Reports.excel(Reports.parse(report));
	}

	@Test
	public void listReportBecomesSheet() throws Exception {
		HSSFSheet sheet = export("reports/list.xml");
		assertEquals("Fruit", sheet.getSheetName());
		assertEquals("Fruit sales", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Region", sheet.getRow(1).getCell(1).getStringCellValue());
		assertEquals("Pears", sheet.getRow(3).getCell(0).getStringCellValue());
		assertEquals("-", sheet.getRow(3).getCell(1).getStringCellValue());

		HSSFCell amount = sheet.getRow(4).getCell(2);
		assertEquals(HSSFCell.CELL_TYPE_NUMERIC, amount.getCellType());
		assertEquals(3.25, amount.getNumericCellValue(), 0);

		HSSFCell total = sheet.getRow(5).getCell(2);
		// C3:C5 are the three amount rows. POI evaluates their sum to 1210.75.
		assertEquals("SUM(C3:C5)", total.getCellFormula());
		assertEquals(1210.75, new HSSFFormulaEvaluator(sheet.getWorkbook()).evaluate(total).getNumberValue(), 0);

		CellRangeAddress title = sheet.getMergedRegion(0);
		assertEquals("A1:C1", title.formatAsString());
		// The first two rows, title and header, are frozen.
		assertEquals(2, sheet.getPaneInformation().getHorizontalSplitTopRow());

		// a path that cannot be written is an error
		File file = File.createTempFile("report", ".xls");
		file.deleteOnExit();
		try {
			new ExcelExport(Reports.parse("reports/list.xml")).export(file.getPath() + "/report.xls");
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void styleClassKeepsCellNumberFormat() throws Exception {
		HSSFCell amount = export("reports/list.xml").getRow(2).getCell(2);
		// The style class sets the number format, bold and font together, and none is lost.
		assertEquals("#,##0.00", amount.getCellStyle().getDataFormatString());
		HSSFFont font = amount.getCellStyle().getFont(amount.getSheet().getWorkbook());
		assertEquals(HSSFFont.BOLDWEIGHT_BOLD, font.getBoldweight());
		assertEquals("Arial", font.getFontName());
		// two colours that the palette lacks keep their own
		assertArrayEquals(new short[] { 221, 235, 247 }, Reports.background(amount));
		assertArrayEquals(new short[] { 252, 228, 214 }, Reports.background(amount.getSheet().getRow(5).getCell(2)));
	}

	@Test
	public void cellExpressionsAreEvaluated() throws Exception {
		ReportRequest request = new ReportRequest();
		// The apostrophe must survive quoting in calc expressions.
		request.put("who", "O'Neil");
		Context context = new Context();
		context.addValue(request);
		Report report = Reports.parse("reports/rules.xml", context);
		HSSFSheet sheet = Reports.excel(report);
		// visible="1 > 2" leaves its column out, "2 > 1" keeps the next, display formats the value
		assertEquals("12 kg", sheet.getRow(0).getCell(0).getStringCellValue());
		// startRow="0+1"
		assertEquals("Apples", sheet.getRow(1).getCell(0).getStringCellValue());
		// $C{#row,0} reads the cell that this row already holds
		assertEquals("1200/Apples", sheet.getRow(1).getCell(1).getStringCellValue());
		// calc="true": numbers stay numbers, text is quoted
		assertEquals("2400", sheet.getRow(1).getCell(2).getStringCellValue());
		assertEquals("Plums!", sheet.getRow(3).getCell(3).getStringCellValue());
		// a value with a quote, and another cell's text, are quoted as text too
		assertEquals("O'Neil!", sheet.getRow(5).getCell(0).getStringCellValue());
		// "7.5Pears": a number and another cell's text joined as text.
		assertEquals("7.5Pears", sheet.getRow(2).getCell(4).getStringCellValue());
		// an inner cell without split joins its values with nothing between them
		assertEquals("Apples(12 kg)Pears(12 kg)Plums(12 kg)", sheet.getRow(5).getCell(1).getStringCellValue());
		// a range is replaced where it stands: an end whose text recurs, a start with "+" in it
		assertEquals("SUM(C2:C3)", sheet.getRow(4).getCell(2).getCellFormula());
		assertEquals("SUM(C2:C4)", sheet.getRow(0).getCell(1).getCellFormula());
		// a character reference becomes its character
		assertEquals("A&B", sheet.getRow(5).getCell(2).getStringCellValue());

		// without a style manager the cells take the default style
		report = Reports.parse("reports/rules.xml", context);
		report.setStyleMar(null);
		// Row 8 must read the same with or without styles.
		assertEquals(Reports.row(sheet, 8), Reports.row(Reports.excel(report), 8));
	}

	@Test
	public void templateKeepsItsSheets() throws Exception {
		File template = File.createTempFile("template", ".xls");
		template.deleteOnExit();
		HSSFWorkbook wb = new HSSFWorkbook();
		// A sheet the report does not make, to see that the template's sheets stay.
		wb.createSheet("Cover").createRow(0).createCell(0).setCellValue("Read me");
		try (FileOutputStream out = new FileOutputStream(template)) {
			wb.write(out);
		}
		File file = File.createTempFile("report", ".xls");
		file.deleteOnExit();
		new ExcelExport(Reports.parse("reports/list.xml"), template.getPath()).export(file.getPath());
		HSSFWorkbook result = Reports.read(file).getWorkbook();
		// The template's Cover sheet, plus the report's Fruit sheet.
		assertEquals(2, result.getNumberOfSheets());
		assertEquals("Read me", result.getSheet("Cover").getRow(0).getCell(0).getStringCellValue());
		assertEquals("Fruit sales", result.getSheet("Fruit").getRow(0).getCell(0).getStringCellValue());

		// a template that cannot be read: a blank workbook
		new ExcelExport(Reports.parse("reports/list.xml"), template.getPath() + ".missing").export(file.getPath());
		result = Reports.read(file).getWorkbook();
		assertEquals(1, result.getNumberOfSheets());
		assertEquals("Fruit", result.getSheetName(0));
	}
}
