/*
 * Plain holder for a rectangular merged region, given by its start and end row and column indexes.
 */
package cn.veldetro.report;

/**
 * 报表中的合并区域，行列均包含边界
 */
public class MergeData {
	private int startRow;
	private int startCol;
	/**
	 * Because both ends are inclusive, a region from row 2 to row 4 covers three rows: endRow -
	 * startRow + 1.
	 */
	private int endRow;
	private int endCol;

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public void setStartCol(int startCol) {
		this.startCol = startCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	public void setEndCol(int endCol) {
		this.endCol = endCol;
	}
}
