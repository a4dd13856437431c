package cn.veldetro.report.ds.impl;

import static cn.veldetro.report.Reports.excel;
import static cn.veldetro.report.Reports.parse;
import static cn.veldetro.report.Reports.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.veldetro.report.exception.DSParaException;

import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.Test;

/**
 * The date, step and xml sources, through reports/sources.xml: one column per source.
 */
public class SimpleSourcesTest {

	@Test
	public void dateStepAndXmlSources() throws Exception {
		HSSFSheet sheet = excel(parse("reports/sources.xml"));
		// days (end included, across a year), months with step 2, years, hours (end excluded, across midnight),
		// seasons (JJ), step 3, xml from a file
		assertEquals(Arrays.asList("20231230 30/12", "2024-01 01", "2022 22", "22 22:00", "2024-1 1/2024", "1", "Apples:yes"), row(sheet, 0));
		assertEquals(Arrays.asList("20231231 31/12", "2024-03 03", "2023 23", "23 23:00", "2024-2 2/2024", "4", "Plums:no"), row(sheet, 1));
		assertEquals(Arrays.asList("20240101 01/01", "2024-05 05", "2024 24", "00 00:00", "2024-3 3/2024", "7"), row(sheet, 2));
		assertEquals(Arrays.asList("20240102 02/01", "", "", "", "2024-4 4/2024"), row(sheet, 3));
		// a header over a copy of the xml source
		assertEquals(Arrays.asList("yes"), row(sheet, 5));
		assertEquals(Arrays.asList("no"), row(sheet, 6));
		// Rows 0 to 6: the four source rows, a blank row, then the header's two rows.
		assertEquals(6, sheet.getLastRowNum());

		// as a sub-report, whose sources are reset before they are read: the same rows, once each
		HSSFSheet sub = excel(parse("reports/sub-sources.xml"));
		// Row by row, the sub-report must match the plain one.
		for (int i = 0; i <= 6; i++) {
			assertEquals(row(sheet, i), row(sub, i));
		}
		// No row repeated: each source is read once after its reset.
		assertEquals(6, sub.getLastRowNum());
	}

	@Test
	public void missingOrUnknownDefinitionsAreRefused() {
		try {
			parse("reports/no-end.xml");
			fail();
		} catch (DSParaException e) {
			// The message names the missing attribute, exactly.
			assertEquals("缺少必须的属性：end", e.getMessage());
		}
		try {
			parse("reports/unknown-tag.xml");
			fail();
		} catch (RuntimeException e) {
			assertEquals("未知标签<chartCell>", e.getMessage());
		}
	}
}
