/*
 * Contract for a named store of context values, read and written by key.
 */
package cn.veldetro.report.web;

import java.util.Map;

/**
 * 定义获取上下文参数的方式
 */
public interface IContextValue {
	Object get(String key);
	void put(String key,Object value);
	Map<String,Object> getValues();
	String getKey();
}
