/*
 * Tests the three ways XMLParser takes a report: by configured id, from a stream and from a path.
 * An unknown id, malformed XML and a path that names a folder each end in a RuntimeException.
 */
package cn.veldetro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;

import org.dom4j.DocumentException;
import org.junit.Test;

public class XMLParserTest {

	@Test
	public void parsesAReportById() throws Exception {
		XMLParser parser = new XMLParser(new Context());
		parser.parseFromId("fruit");
		assertEquals("Fruit sales", Reports.excel(parser.getReport()).getRow(0).getCell(0).getStringCellValue());
		try {
			new XMLParser(new Context()).parseFromId("nothing");
			fail();
		} catch (RuntimeException e) {
			assertEquals("未找到对应的id或者对应的标签下无path属性。", e.getMessage());
		}
	}

	@Test
	public void contentThatCannotBeReadIsRefused() {
		try {
			// The root element is never closed, so reading the XML fails and the DocumentException
			// becomes the cause.
			new XMLParser(new ByteArrayInputStream("<report id=\"x\">".getBytes()), new Context());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof DocumentException);
		}
		// a path that names a folder
		try {
			// reports is a folder, so opening it as a file fails and the FileNotFoundException
			// becomes the cause.
			new XMLParser("reports", new Context());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
	}
}
