/*
 * Static helpers that make a shallow map copy and turn a spreadsheet-style cell reference into
 * numeric column and row.
 */
package cn.veldetro.utils;

import java.util.HashMap;
import java.util.Map;

public class Util {

	public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
		// The map is new, but keys and values are shared with the original.
		return new HashMap<K, V>(map);
	}

	/**
	 * 将"B3"形式的位置转为{列, 行}，均从1开始
	 */
	public static int[] getRealPosition(String position) {
		int col = 0;
		int i = 0;
		for (; i < position.length() && Character.isLetter(position.charAt(i)); i++) {
			// Letters are read as case-insensitive base 26: "AB12" gives col 1*26+2 = 28 and row
			// 12.
			col = col * 26 + Character.toUpperCase(position.charAt(i)) - 'A' + 1;
		}
		// Throws NumberFormatException if no digits follow the letters.
		return new int[] { col, Integer.parseInt(position.substring(i).trim()) };
	}
}
