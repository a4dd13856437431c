/*
 * Unchecked exception whose message prefixes the given attribute name with a
 * missing-required-attribute notice.
 */
package cn.veldetro.report.exception;

public class DSParaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DSParaException(String message) {
		super("缺少必须的属性：" + message);
	}
}
