package cn.veldetro.report;

import cn.veldetro.report.model.Report;

/**
 * Parses a report under src/test/resources as the design programs do.
 */
public class Reports {

	public static Report parse(String path) {
		return new XMLParser(Reports.class.getClassLoader().getResourceAsStream(path), new Context()).getReport();
	}
}
