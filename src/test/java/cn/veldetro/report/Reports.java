package cn.veldetro.report;

import cn.veldetro.report.export.ExcelExport;
import cn.veldetro.report.model.Report;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;

/**
 * Parses a report under src/test/resources as the design programs do, and reads an exported sheet back.
 */
public class Reports {

	public static Report parse(String path) {
		return parse(path, new Context());
	}

	public static Report parse(String path, Context context) {
		// The stream is null for a path not under the test resources.
		return new XMLParser(Reports.class.getClassLoader().getResourceAsStream(path), context).getReport();
	}

	/** Reads the first sheet of an .xls file. */
	public static HSSFSheet read(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	/** Exports the report with ExcelExport, as Executor does, and reads the sheet back. */
	public static HSSFSheet excel(Report report) throws Exception {
		// A file per call, so exports in one run never share a file.
		File file = File.createTempFile("report", ".xls");
		file.deleteOnExit();
		new ExcelExport(report).export(file.getPath());
		return read(file);
	}

	/** The fill colour of a cell. */
	public static short[] background(Cell cell) {
		// Only for .xls cells. The triplet is red, green, blue, each 0 to 255.
		return ((HSSFColor) cell.getCellStyle().getFillForegroundColorColor()).getTriplet();
	}

	/** The cells of one row as text, empty where the row has no cell. */
	public static List<String> row(HSSFSheet sheet, int row) {
		List<String> texts = new ArrayList<String>();
		HSSFRow r = sheet.getRow(row);
		// A missing row gives an empty list. getLastCellNum is one past the last cell, so gaps
		// before it come out as "".
		for (int i = 0; r != null && i < r.getLastCellNum(); i++) {
			Cell c = r.getCell(i);
			texts.add(c == null ? "" : c.toString());
		}
		return texts;
	}
}
