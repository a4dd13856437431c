/*
 * Abstract report node that pairs a dom4j element, its attribute map and text, all left to
 * subclasses, with a list of child report nodes kept apart from the dom4j child list and built up
 * here.
 */
package cn.veldetro.report.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Element {
	
	protected List<Element> children;
	
	/**
	 * 设置对象的属性
	 * 
	 * @param para
	 *            Map
	 */
	public abstract void setAttribute(Map<String, String> para);

	/**
	 * 添加对象的某一个属性
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            String
	 */
	public abstract void addAttribute(String key, String value);

	/**
	 * 对象所含有的属性
	 * 
	 * @return Map
	 */
	public abstract Map<String, String> getAttributes();

	/**
	 * 设置对象包含的值
	 * 
	 * @param text
	 *            String
	 */
	public abstract void setText(String text);

	/**
	 * 获取对象包含的值
	 * 
	 * @return String
	 */
	public abstract String getText();
	
	public abstract org.dom4j.Element getElement();
	
	public abstract void setElement(org.dom4j.Element self);
	
	public abstract List<org.dom4j.Element> getChildren();
	
	public abstract void setChildren(List<org.dom4j.Element> children);
	
	/**
	 * Keeps the caller's list itself, so later addChild calls append to that same list.
	 */
	public void setChildrenElement(List<Element> children){
		this.children = children;
	}

	public void addChild(Element e){
		// The child list starts null and is created on the first add.
		if(children == null){
			children = new ArrayList<Element>();
		}
		children.add(e);
	}
	
	/**
	 * Returns null until a child is added or a list is set.
	 */
	public List<Element> getChildrenElements(){
		return children;
	}
}
