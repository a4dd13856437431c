/*
 * Computes a spreadsheet-style sum over an HTML table's cell contents for a start:end reference
 * range.
 */
package cn.veldetro.report.export;

import cn.veldetro.utils.Util;

import java.util.List;

public class HtmlFunction {
	

	/**
	 * Resolves both ends of the range to 1-based column and row, then sums along a single row or
	 * column. Commas are stripped before parsing, and unparsable contents are skipped. The total
	 * is returned as a string.
	 */
	public static String sum(String arg, List<List<HtmlTable.HtmlCell>> data){
		String[] args = arg.split(":");
		if(args.length != 2){
			throw new RuntimeException("参数个数不正确");
		}
		String startStr = args[0];
		String endStr = args[1];
		int startR = Util.getRealPosition(startStr)[1];
		int startC = Util.getRealPosition(startStr)[0];
		int endR = Util.getRealPosition(endStr)[1];
		int endC = Util.getRealPosition(endStr)[0];
		if(startR != endR && startC != endC){
			throw new RuntimeException("开始位置和结束位置不正确");
		}
		double sum = 0D;
		if(startR == endR){
			for(int i = startC - 1; i < endC; i++){
				HtmlTable.HtmlCell cd = data.get(startR - 1).get(i);
				try{
					sum += Double.parseDouble(cd.getContent().replace(",", ""));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}else{
			// Stops at the last table row and skips null cells.
			for(int i = startR - 1; i < endR && i < data.size(); i++){
				HtmlTable.HtmlCell cd = data.get(i).get(startC - 1);
				if(cd != null){
					try{
						sum += Double.parseDouble(cd.getContent().replace(",", ""));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		return sum + "";
	}
}
