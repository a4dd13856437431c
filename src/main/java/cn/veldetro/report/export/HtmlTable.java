/*
 * Builds an HTML table in memory as rows of cells and renders it as markup. Cells always go to the
 * last row, so addRow must open a row before any add call. setSpan later gives one cell a row and
 * column span and hides the cells it covers. toString drops the hidden cells, puts the first
 * headers rows in thead and the rest in tbody, and escapes content, tooltips, attribute values and
 * handler arguments.
 */
package cn.veldetro.report.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HtmlTable {
	/**
	 * Rows in insertion order, each a list of cells, and rows may differ in length. getCells
	 * returns this list itself, so callers can change the table through it.
	 */
	private List<List<HtmlCell>> cells = new ArrayList<List<HtmlCell>>();
	
	private String title;
	
	private String id;
	
	private int headers;
	
	public HtmlTable() {
		
	}
	
	public int getHeaders() {
		return headers;
	}

	public void setHeaders(int headers) {
		this.headers = headers;
	}

	public List<List<HtmlCell>> getCells() {
		return cells;
	}

	public void addCell(HtmlCell cell) {
		this.currentRow().add(cell);
	}
	
	public void addCell(String content) {
		HtmlCell cell = new HtmlCell();
		cell.setContent(content);
		this.currentRow().add(cell);
	}
	
	public void addCell(String content, String tooltip) {
		HtmlCell cell = new HtmlCell();
		cell.setContent(content);
		cell.setTooltip(tooltip);
		this.currentRow().add(cell);
	}
	
	public void addStyleCell(String content, String style) {
		HtmlCell cell = new HtmlCell();
		cell.setContent(content);
		cell.setStyle(style);
		this.currentRow().add(cell);
	}
	
	public void addStyleCell(String content, String style, String tooltip) {
		HtmlCell cell = new HtmlCell();
		cell.setContent(content);
		cell.setStyle(style);
		cell.setTooltip(tooltip);
		this.currentRow().add(cell);
	}
	
	public void addRow() {
		List<HtmlCell> row = new ArrayList<HtmlCell>();
		this.cells.add(row);
	}
	
	/**
	 * Last row of cells and the target of every add method; on a table with no rows, get(-1)
	 * throws IndexOutOfBoundsException.
	 */
	private List<HtmlCell> currentRow() {
		return this.cells.get(this.cells.size()-1);
	}
	
	/**
	 * Sets the span on the cell at (row, col) and sets display false on every other cell in the
	 * covered block, clipped to existing rows and to each row's length. Example: on a 3x3 table,
	 * setSpan(0, 1, 2, 2) hides (0,2), (1,1) and (1,2) and gives (0,1) rowspan 2 and colspan 2.
	 */
	public void setSpan(int row, int col, int rowspan, int colspan) {
		if(this.cells.get(row) != null) {
			HtmlCell cell = null;
			// If the row has no cell at col, the call returns with nothing changed.
			try {
				cell = this.cells.get(row).get(col);
			}catch(Exception e) {
				return;
			}
			
			int size1 = this.cells.size();
			// Rows below the anchor, walked from the last covered row up to row+1; in these rows
			// every covered column from col on is hidden.
			for(int i=row+rowspan-1 > size1-1 ? size1-1 : row+rowspan-1;i>row;i--) {
				int size2 = this.cells.get(i).size();
				for(int j=col+colspan-1 > size2-1 ? size2-1 : col+colspan-1;j>=col;j--) {
					this.cells.get(i).get(j).setDisplay(false);
				};
			}
			// In the anchor row only the columns right of col are hidden, so the anchor stays
			// visible.
			int size2 = this.cells.get(row).size();
			for(int j=col+colspan-1 > size2-1 ? size2-1 : col+colspan-1;j>col;j--) {
				this.cells.get(row).get(j).setDisplay(false);
			};
			
			cell.setRowspan(rowspan);
			cell.setColspan(colspan);
		}
	}
	
	@Override
	public String toString() {
		// Hidden cells are removed from the table itself, so after the first toString the
		// positions setSpan works on have shifted; all spans must be set before rendering.
		Iterator<List<HtmlCell>> iter = this.cells.iterator();
		while(iter.hasNext()) {
			Iterator<HtmlCell> it = iter.next().iterator();
			while(it.hasNext()){
				HtmlCell cell = it.next();
				if(!cell.isDisplay()) {
					it.remove();
				}
			}
		}
		
		StringBuilder html = new StringBuilder();
		html.append("<style type='text/css'>");
		html.append("\n.reportDefault{background-color: white;font: normal 12px 微软雅黑;Line-height:0.5cm}");
		html.append("</style>");
		html.append("<table id=\""+this.id+"\" cellpadding=\"0\" border=\"0\"  table-layout=\"fixed\" cellspacing=\"0\" style=\"table-layout:fixed;BORDER-COLLAPSE: collapse;\">\n");
		int row = 0;
		for(List<HtmlCell> list : this.cells) {
			// With headers = 2, thead opens before row 0 and closes after row 1, and tbody opens
			// before row 2; with headers = 0, tbody opens before row 0.
			if((this.headers > 0 && row == 0)) {
				html.append("<thead>");
			}else if((this.headers == 0 && row == 0) || (this.headers > 0 && row == this.headers)) {
				html.append("<tbody>");
			}
			
			html.append("<tr>");
			for(HtmlCell cell : list) {
				html.append("<td ");
				// Content reaches the handler as a single-quoted JS string: escapeJs keeps quotes
				// and backslashes from ending it, then escapeHtml keeps it inside the
				// double-quoted attribute. Null content arrives as the string 'null'.
				if(cell.getSelectionFunc() != null) {
					html.append("onclick=\"" + cell.getSelectionFunc() + "('" + escapeHtml(escapeJs(cell.getContent())) + "',event)\"");
				}
				if(cell.getDblClickFunc() != null) {
					html.append("ondblclick=\"" + cell.getDblClickFunc() + "('" + escapeHtml(escapeJs(cell.getContent())) + "',event)\"");
				}
				if(cell.getRowspan() > 1) {
					html.append(" rowspan=\""+cell.getRowspan()+"\"");
				}
				// For a cell spanning columns, each width:...px; declaration is cut from its
				// stored style; the non-greedy match stops at the first px;, so
				// width:80px;color:red; becomes color:red;.
				if(cell.getColspan() > 1) {
					html.append(" colspan=\""+cell.getColspan()+"\"");
					if(cell.getStyle() != null) {
						cell.setStyle(cell.getStyle().replaceAll("width:.*?px;", ""));
					}
				}
				if(cell.getStyle() != null) {
					// word-wrap is appended straight after the style text, so a style should end
					// in a semicolon.
					html.append(" style=\""+cell.getStyle()+"word-wrap:break-word;\"");
				}
				if(cell.getClassName() != null) {
					html.append(" class=\""+cell.getClassName()+" reportDefault\"");
				}else {
					html.append(" class=\""+"reportDefault\"");
				}
				if(cell.getTooltip() != null) {
					html.append(" title=\""+escapeHtml(cell.getTooltip())+"\"");
				}
				if(cell.getAttribute() != null) {
					for(Map.Entry<String, String> entry : cell.getAttribute().entrySet()) {
						html.append(" "+entry.getKey()+"='"+escapeHtml(entry.getValue())+"'");
					}
				}
				// Content is escaped first and then each space becomes &nbsp;, so "a  b" with two
				// spaces keeps both and never wraps there.
				html.append(">")
					.append((cell.getContent()==null ? "" : escapeHtml(cell.getContent()).replace(" ", "&nbsp;")))
					.append("</td>");
			}
			html.append("</tr>\n");
			
			row++;
			if(row == this.headers && this.headers > 0) {
				html.append("</thead>");
			}
		}
		html.append("</tbody>")
			.append("</table>");
		return html.toString();
	}
	
	/**
	 * Replaces &, <, >, double and single quotes with entities, one character at a time, so an
	 * inserted entity is never escaped again; null gives an empty string. Example: <b id='x'>
	 * becomes &lt;b id=&#39;x&#39;&gt;.
	 */
	private static String escapeHtml(String s) {
		if(s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String escapeJs(String s) {
		if(s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * One cell's content and render options. display starts true and marks whether toString keeps
	 * the cell; rowspan and colspan start at 0, which toString treats like 1 by writing no
	 * attribute.
	 */
	public static class HtmlCell {
		private String content;
		private int rowspan;
		private int colspan;
		private String style;
		private String tooltip;
		private float width;
		private float height;
		private String className;
		private String selectionFunc;
		private String dblClickFunc;
		private boolean display = true;
		private Map<String, String> attribute;
		
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public int getRowspan() {
			return rowspan;
		}
		public void setRowspan(int rowspan) {
			this.rowspan = rowspan;
		}
		public int getColspan() {
			return colspan;
		}
		public void setColspan(int colspan) {
			this.colspan = colspan;
		}
		public String getStyle() {
			return style;
		}
		public void setStyle(String style) {
			this.style = style;
		}
		public String getTooltip() {
			return tooltip;
		}
		public void setTooltip(String tooltip) {
			this.tooltip = tooltip;
		}
		public boolean isDisplay() {
			return display;
		}
		public void setDisplay(boolean display) {
			this.display = display;
		}
		public String getClassName() {
			return className;
		}
		public void setClassName(String className) {
			this.className = className;
		}
		public String getSelectionFunc() {
			return selectionFunc;
		}
		public void setSelectionFunc(String selectionFunc) {
			this.selectionFunc = selectionFunc;
		}
		public String getDblClickFunc() {
			return dblClickFunc;
		}
		public void setDblClickFunc(String dblClickFunc) {
			this.dblClickFunc = dblClickFunc;
		}

		public float getWidth() {
			return width;
		}

		public void setWidth(float width) {
			this.width = width;
		}

		public float getHeight() {
			return height;
		}

		public void setHeight(float height) {
			this.height = height;
		}

		public Map<String, String> getAttribute() {
			return attribute;
		}

		public void setAttribute(Map<String, String> attribute) {
			this.attribute = attribute;
		}
		
		
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
}
