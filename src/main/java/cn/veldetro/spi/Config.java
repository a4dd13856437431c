package cn.veldetro.spi;

import java.util.Map;

/**
 * 扩展配置接口，定义了三种配置：数据源，单元格，参数
 */
public interface Config {
	
	/**
	 * 返回dsMapping的映射 
	 */
	public Map<String,String> getDsMappings();
	/**
	 * 返回cellMapping的映射
	 */
	public Map<String,String> getCellsMappings();
	/**
	 *返回paraMapping的映射 
	 */
	public Map<String,Class<?>> getParaMappings();
	
}
