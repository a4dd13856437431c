/*
 * Evaluates a cell attribute expression in two passes. First, each $Name{arg} token is replaced by
 * the value from the Parameter class that ConfigUtil maps to Name. Then the substituted text runs
 * through JScript with value bound.
 */
package cn.veldetro.report.function;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.Parameter;
import cn.veldetro.utils.ConfigUtil;
import cn.veldetro.utils.JScript;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 计算单元格属性中的表达式（startRow、visible、display等）
 */
public class FunctionUtil {

	/**
	 * 替换表达式中的参数后用脚本求值，value绑定为变量value；无法求值时原样返回
	 */
	public static Object invokeFunction(String expression, Object value, DataSourceManager dsManager, Context context) {
		// Group 2 is the text between $ and the first brace and may not contain 'C' or '{'. Group
		// 3 is the text inside the braces, and group 1 is the whole token. For "$X{id}" these are
		// "X", "id" and "$X{id}".
		Matcher m = Pattern.compile("(\\$([^C\\{]+)\\{([^\\}]+)\\})").matcher(expression);
		while (m.find()) {
			try {
				// A new Parameter is built for each token through its (DataSourceManager, Context)
				// constructor. An unmapped name or a failing constructor is printed and the token
				// stays in the text.
				Parameter p = (Parameter) ConfigUtil.getParaMapping().get(m.group(2))
						.getConstructor(DataSourceManager.class, Context.class).newInstance(dsManager, context);
				// replace swaps every occurrence of the token, not just the first one.
				expression = expression.replace(m.group(1), String.valueOf(p.getValue(m.group(3))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Map<String, Object> binds = new HashMap<String, Object>();
		binds.put("value", value);
		try {
			// If evaluation throws, the caller gets the substituted expression string instead of
			// an exception.
			return JScript.eval(expression, binds);
		} catch (Exception e) {
			return expression;
		}
	}
}
