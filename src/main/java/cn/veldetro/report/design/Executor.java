/*
 * Loads a report definition named by the first argument, parses it into a Report through XMLParser
 * with a fresh Context, exports it as an Excel file in the system temp directory, then opens that
 * file with the desktop's default application.
 */
package cn.veldetro.report.design;

import cn.veldetro.report.Context;
import cn.veldetro.report.XMLParser;
import cn.veldetro.report.export.ExcelExport;
import cn.veldetro.report.model.Report;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Executor {

	/**
	 * Needs at least one argument; with none, reading args[0] throws before anything runs.
	 */
	public static void main(String[] args) {
		Context context = new Context();
		
		// look the report up on the classpath first, then as a file
		InputStream inputStream = Executor.class.getClassLoader().getResourceAsStream(args[0]);
		
		if( inputStream == null ) {
			try {
				inputStream = new FileInputStream(args[0]);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		
		XMLParser parser = new XMLParser(inputStream, context);
		Report report = parser.getReport();
		
		ExcelExport export = new ExcelExport(report);
		String tmppath = System.getProperty("java.io.tmpdir");
		// The file name is fixed, so each run overwrites the previous workbook before opening it.
		export.export(tmppath+File.separator+"designer.xls");
		try {
			Desktop.getDesktop().open(new File(tmppath + File.separator + "designer.xls"));
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if( inputStream != null ) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
