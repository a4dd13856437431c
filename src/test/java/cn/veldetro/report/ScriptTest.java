package cn.veldetro.report;

import static cn.veldetro.report.Reports.background;
import static cn.veldetro.report.Reports.excel;
import static cn.veldetro.report.Reports.parse;
import static cn.veldetro.report.Reports.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.veldetro.report.ds.listeners.RecordingListener;

import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.Test;

/**
 * Cell handlers and calculated values, through reports/scripts.xml.
 */
public class ScriptTest {

	@Test
	public void handlersAndCalculatedValues() throws Exception {
		// The calls list is static. It is cleared so that calls from an earlier run are not
		// counted.
		RecordingListener.calls.clear();
		HSSFSheet sheet = excel(parse("reports/scripts.xml"));
		// the script's function changes the value, and the style where the value is over 100
		assertEquals(Arrays.asList("1200!", "APPLES 0", "Apples"), row(sheet, 0));
		// 1200 is over 100, so its fill is red. 7.5 in the next row keeps white.
		assertArrayEquals(new short[] { 255, 0, 0 }, background(sheet.getRow(0).getCell(0)));
		assertArrayEquals(new short[] { 255, 255, 255 }, background(sheet.getRow(1).getCell(0)));
		// an expression handler with data, row, col and value bound
		assertEquals(Arrays.asList("7.5!", "PEARS 1", "Pears"), row(sheet, 1));
		// a ReportCellListener class: its calls, around the cell's write
		assertEquals(Arrays.asList("before Apples 0,2", "after Apples 0,2", "before Pears 1,2", "after Pears 1,2",
				"before Plums 2,2", "after Plums 2,2"), RecordingListener.calls);
	}
}
