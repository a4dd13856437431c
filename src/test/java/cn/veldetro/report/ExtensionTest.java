/*
 * Checks that a report can use tags defined outside the core parser, from an extension file and a
 * config service: reports/extensions.xml exports to a sheet whose first two rows pair Apples with
 * Kiwis and Pears with Limes.
 */
package cn.veldetro.report;

import static cn.veldetro.report.Reports.excel;
import static cn.veldetro.report.Reports.parse;
import static cn.veldetro.report.Reports.row;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.Test;

public class ExtensionTest {

	@Test
	public void tagsFromAnExtensionFileAndAConfigService() throws Exception {
		HSSFSheet sheet = excel(parse("reports/extensions.xml"));
		assertEquals(Arrays.asList("Apples", "Kiwis"), row(sheet, 0));
		assertEquals(Arrays.asList("Pears", "Limes"), row(sheet, 1));
	}
}
