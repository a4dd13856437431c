/*
 * Checked exception for failed chart configuration validation, carrying a fixed message.
 */
package cn.veldetro.report.exception;

/**
 * 组件参数验证不通过
 */
public class ConfigValidateException extends Exception {

	private static final long serialVersionUID = 5619593070655642097L;

	public ConfigValidateException() {
		super("chart config validate error");
	}
}
