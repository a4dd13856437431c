/*
 * Adds abstract hooks to the report data source through which subclasses say whether totals and
 * subtotals exist and supply each value by column name.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.ReportDataSource;

public abstract class ListDataSource extends ReportDataSource {

    public ListDataSource(Context context) {
        super(context);
    }

    public abstract boolean whetherTotal();

    public abstract boolean whetherSubTotal();

    public abstract Object getTotal(String column);

    public abstract Object getSubTotal(String column);

}
