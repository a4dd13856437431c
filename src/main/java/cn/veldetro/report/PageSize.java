/*
 * Describes a page by integer width and height, and registers named paper sizes in a shared static
 * map built at class load.
 */
package cn.veldetro.report;

import java.util.HashMap;
import java.util.Map;

public class PageSize {
	
	/**
	 * Widths and heights are paired by index, so reordering one array without the other mismatches
	 * every size.
	 */
	private static int[] PaperWidths = { 420, 297, 210, 148, 364, 257, 182 };
	private static int[] PaperHeights = { 594, 420, 297, 210, 514, 364, 257 };
	/**
	 * The map is public and mutable, and setters on a shared entry change it for every reader.
	 */
	public static Map<String, PageSize> pages = new HashMap<String, PageSize>();
	static {
		pages.put("A2", new PageSize(PaperWidths[0], PaperHeights[0]));
		pages.put("A3", new PageSize(PaperWidths[1], PaperHeights[1]));
		// Index 2 gives width 210 and height 297.
		pages.put("A4", new PageSize(PaperWidths[2], PaperHeights[2]));
		pages.put("A5", new PageSize(PaperWidths[3], PaperHeights[3]));
		pages.put("B3", new PageSize(PaperWidths[4], PaperHeights[4]));
		pages.put("B4", new PageSize(PaperWidths[5], PaperHeights[5]));
		pages.put("B5", new PageSize(PaperWidths[6], PaperHeights[6]));
	}
	private int width;
	private int height;

	public PageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
