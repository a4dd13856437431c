/*
 * Maps the data source tag spiFruit to FruitListSource's class name and returns empty maps for
 * cell and parameter mappings, so this extension adds only that one tag.
 */
package cn.veldetro.spi;

import cn.veldetro.report.ds.impl.FruitListSource;

import java.util.HashMap;
import java.util.Map;

/**
 * A caller's extension through the Config service (META-INF/services): the tag spiFruit.
 */
public class FruitConfig implements Config {

	public Map<String, String> getDsMappings() {
		Map<String, String> ds = new HashMap<String, String>();
		ds.put("spiFruit", FruitListSource.class.getName());
		return ds;
	}

	public Map<String, String> getCellsMappings() {
		return new HashMap<String, String>();
	}

	public Map<String, Class<?>> getParaMappings() {
		return new HashMap<String, Class<?>>();
	}
}
