/*
 * Builds three static registries when the class is first used: datasource tag to class name, cell
 * tag to class name, and param key to a loaded Class. Sources are read in a fixed order: the
 * built-in datasource.xml, then each classpath *.__report_ext__.xml, then every Config found
 * through ServiceLoader. Because each source writes with put or putAll, a later source replaces an
 * earlier entry with the same key.
 */
package cn.veldetro.utils;

import cn.veldetro.report.XMLParser;
import cn.veldetro.spi.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * 扩展的映射：ds，cell，param
 *
 */
public class ConfigUtil {
	private static Map<String,String> dsMapping = new HashMap<String,String>();
	private static Map<String, String> cellMapping = new HashMap<String, String>();
	private static Map<String, Class<?>> paraMapping = new HashMap<String, Class<?>>();
	private static ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
	static{
		try {
			//内置的
			InputStream fis = XMLParser.class.getClassLoader().getResourceAsStream("cn/veldetro/report/ds/datasource.xml");
			// Built-in entries are loaded first, so extension files and SPI providers can override
			// their tags.
			initConfig(fis);
			fis.close();
			//自动扫描的
			Resource[] resources = resolver.getResources("classpath*:**/*.__report_ext__.xml");
			for(Resource r:resources){
				// A malformed extension file or an unknown param class skips only that file. An
				// IOException from getInputStream reaches the outer catch and stops the remaining
				// scan and the SPI step.
				try {
					initConfig(r.getInputStream());
				} catch (DocumentException | ClassNotFoundException e) {
					// 一个扩展文件出错时继续读取其余的
					e.printStackTrace();
				}
			}
			
			//基于SPI接口扩展
			ServiceLoader<Config> loader= ServiceLoader.load(Config.class);
			// SPI providers are applied last, so their entries win over XML entries with the same
			// key.
			for(Iterator<Config> iter = loader.iterator();iter.hasNext();){
				Config config = iter.next();
				dsMapping.putAll(config.getDsMappings());
				cellMapping.putAll(config.getCellsMappings());
				paraMapping.putAll(config.getParaMappings());
			}
			
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 初始化扩展配置参数
	 * @throws DocumentException
	 * @throws ClassNotFoundException
	 */
	private static void initConfig(InputStream fis) throws DocumentException, ClassNotFoundException {
		// Each of the three sections is optional. Datasource and cell classes are stored as names.
		// Param classes are loaded immediately with Class.forName, so an unknown class aborts the
		// rest of that file's params, while entries already added stay in place.
		SAXReader r = new SAXReader();
		Document doc = r.read(fis);
		Element datasource = doc.getRootElement().element("datasource");
		if(datasource != null){
			Iterator<?> iter = datasource.elementIterator("ds");
			while(iter.hasNext()){
				Element e = (Element)iter.next();
				dsMapping.put(e.attributeValue("tag"), e.attributeValue("class"));
			}
		}
		
		Element cells = doc.getRootElement().element("cells");
		if(cells != null){
			Iterator<?> iter = cells.elementIterator("cell");
			while(iter.hasNext()){
				Element e = (Element)iter.next();
				cellMapping.put(e.attributeValue("tag"), e.attributeValue("class"));
			}
		}
		
		Element paras = doc.getRootElement().element("params");
		if(paras != null){
			Iterator<?> iter = paras.elementIterator("para");
			while(iter.hasNext()){
				Element e = (Element)iter.next();
				paraMapping.put(e.attributeValue("key"), Class.forName(e.attributeValue("class")));
			}
		}
	}
	
	/**
	 * The getters return the shared static maps themselves, so any change made through them
	 * affects all callers.
	 */
	public static Map<String,String> getDsMapping(){
		return dsMapping;
	}
	public static Map<String,String> getCellMapping(){
		return cellMapping;
	}
	public static Map<String,Class<?>> getParaMapping(){
		return paraMapping;
	}
}
