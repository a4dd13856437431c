/*
 * Copies every HTTP request parameter into the values map inherited from ReportSession and
 * identifies itself with the key "request".
 */
package cn.veldetro.report.web;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * 获取request中的参数
 */
public class ReportRequest extends ReportSession {

	public ReportRequest(HttpServletRequest request) {
		if (request == null) return;
		Enumeration<?> enu = request.getParameterNames();
		while (enu.hasMoreElements()) {
			String name = (String) enu.nextElement();
			// getParameter gives only the first value of a multi-valued parameter. A null request
			// skips this loop and leaves values as it was.
			values.put(name, request.getParameter(name));
		}
	}

	public ReportRequest() {

	}

	@Override
	public String getKey() {
		return "request";
	}
}
