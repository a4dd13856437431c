/*
 * Parses the report named by the first argument with a fresh Context, writes it through HtmlExport
 * as an HTML page in the system temp directory, and opens that page with the desktop's default
 * application.
 */
package cn.veldetro.report.design;

import cn.veldetro.report.Context;
import cn.veldetro.report.XMLParser;
import cn.veldetro.report.export.HtmlExport;
import cn.veldetro.report.model.Report;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class HtmlExecutor {
	
	public static void main(String[] args) {
		Context context = new Context();
		
		// look the report up on the classpath first, then as a file
		InputStream inputStream = Executor.class.getClassLoader().getResourceAsStream(args[0]);
		
		if( inputStream == null ) {
			try {
				inputStream = new FileInputStream(args[0]);
			} catch (FileNotFoundException e) {
				// A path that is neither a classpath resource nor a readable file ends the run
				// with an unchecked exception.
				throw new RuntimeException(e);
			}
		}
		
		XMLParser parser = new XMLParser(inputStream, context);
		Report report = parser.getReport();
		
		HtmlExport export = new HtmlExport(report);
		String tmppath = System.getProperty("java.io.tmpdir");
		export.export(tmppath+File.separator+"designer.html");
		try {
			// If the page cannot be opened, the error is only printed and the exported page stays
			// on disk.
			Desktop.getDesktop().open(new File(tmppath + File.separator + "designer.html"));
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
