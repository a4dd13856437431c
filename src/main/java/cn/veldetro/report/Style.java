/*
 * Describes a cell's font, colours, alignment, borders, slash, size, type and format, starting
 * from built-in defaults. getDefault hands out one shared default instance whose width is 100.
 * copy makes an independent instance, while copyWithoutType overlays the presentation properties
 * but keeps the target's own type and format. equals and hashCode compare all eighteen properties
 * in a fixed order, so styles with the same values are equal and can serve as map keys.
 */
package cn.veldetro.report;

import java.util.Arrays;

/**
 * 单元格样式，由&lt;style&gt;中的.name={json}生成；json未设置的属性取默认样式的值，width和height除外
 */
public class Style {
	/**
	 * getDefault returns this instance without copying, so a setter called on its result changes
	 * the default for every later caller.
	 */
	private static final Style DEFAULT = new Style();
	static {
		// Only the default gets a width; a newly constructed Style has null width and height.
		DEFAULT.width = "100";
	}

	private String family = "宋体";
	private int size = 10;
	private boolean bold;
	private boolean italic;
	private String fontColor = "#000000";
	private String background = "#FFFFFF";
	private String align = "left";
	private String valign = "center";
	/**
	 * Each border side starts at width 1.
	 */
	private int borderTop = 1;
	private int borderLeft = 1;
	private int borderRight = 1;
	private int borderBottom = 1;
	private String borderColor = "#000000";
	private boolean slash;
	private String width;
	private String height;
	private String type;
	private String format;

	/**
	 * 默认样式，报表的defaultWidth属性会修改其宽度
	 */
	public static Style getDefault() {
		return DEFAULT;
	}

	/**
	 * The result equals this Style and has the same hash code, but later setters on either one do
	 * not affect the other.
	 */
	public Style copy() {
		Style s = new Style();
		s.copyWithoutType(this);
		s.type = type;
		s.format = format;
		return s;
	}

	/**
	 * 复制other除type和format以外的属性
	 */
	public void copyWithoutType(Style other) {
		family = other.family;
		size = other.size;
		bold = other.bold;
		italic = other.italic;
		fontColor = other.fontColor;
		background = other.background;
		align = other.align;
		valign = other.valign;
		borderTop = other.borderTop;
		borderLeft = other.borderLeft;
		borderRight = other.borderRight;
		borderBottom = other.borderBottom;
		borderColor = other.borderColor;
		slash = other.slash;
		width = other.width;
		// type and format are left as they were, so a cell can take another style's look and still
		// keep its own value type and format.
		height = other.height;
	}

	/**
	 * This array fixes what equals and hashCode compare. A new field must be added here and to
	 * copy/copyWithoutType, or both will ignore it.
	 */
	private Object[] properties() {
		return new Object[] { family, size, bold, italic, fontColor, background, align, valign, borderTop,
				borderLeft, borderRight, borderBottom, borderColor, slash, width, height, type, format };
	}

	@Override
	public boolean equals(Object o) {
		// Arrays.equals compares element by element with equals, so null width, height, type or
		// format compare without error.
		return o instanceof Style && Arrays.equals(properties(), ((Style) o).properties());
	}

	@Override
	public int hashCode() {
		// Stays consistent with equals because it hashes the same array.
		return Arrays.hashCode(properties());
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getValign() {
		return valign;
	}

	public void setValign(String valign) {
		this.valign = valign;
	}

	public int getBorderTop() {
		return borderTop;
	}

	public void setBorderTop(int borderTop) {
		this.borderTop = borderTop;
	}

	public int getBorderLeft() {
		return borderLeft;
	}

	public void setBorderLeft(int borderLeft) {
		this.borderLeft = borderLeft;
	}

	public int getBorderRight() {
		return borderRight;
	}

	public void setBorderRight(int borderRight) {
		this.borderRight = borderRight;
	}

	public int getBorderBottom() {
		return borderBottom;
	}

	public void setBorderBottom(int borderBottom) {
		this.borderBottom = borderBottom;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public boolean isSlash() {
		return slash;
	}

	public void setSlash(boolean slash) {
		this.slash = slash;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
