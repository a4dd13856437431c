/*
 * Tests how a parsed report takes its parameter values. Session and request maps added to a
 * Context feed reports/params.xml, and a report that names an undefined data source fails to parse
 * with the parser's message.
 */
package cn.veldetro.report;

import static cn.veldetro.report.Reports.excel;
import static cn.veldetro.report.Reports.parse;
import static cn.veldetro.report.Reports.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.veldetro.report.web.ReportRequest;
import cn.veldetro.report.web.ReportSession;

import java.util.Arrays;

import org.junit.Test;

public class ParameterTest {

	@Test
	public void sessionAndRequestValues() throws Exception {
		ReportSession session = new ReportSession();
		session.put("user", "ann");
		ReportRequest request = new ReportRequest();
		request.put("id", "42");
		Context context = new Context();
		context.addValue(session);
		context.addValue(request);
		// $S{session.lang.en}: the default where the session has no lang
		assertEquals(Arrays.asList("ann", "en", "42"), row(excel(parse("reports/params.xml", context)), 0));

		// The same context is parsed again, so the session value now set replaces the default in
		// the second column.
		session.put("lang", "fr");
		assertEquals("fr", row(excel(parse("reports/params.xml", context)), 0).get(1));
	}

	@Test
	public void undefinedSourceIsRefused() {
		try {
			parse("reports/undefined-source.xml");
			fail();
		} catch (RuntimeException e) {
			// The parser puts the undefined source's name, nope, into the message.
			assertEquals("数据源(nope) 未定义.", e.getMessage());
		}
	}
}
