/*
 * Resolves arguments of the form "source.column" through the data source manager, reading the
 * column from that source's current row; the rd field keeps the source from the latest two-part
 * lookup in either method.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.Parameter;
import cn.veldetro.report.ReportDataSource;

public class DSParameter extends Parameter {

    private ReportDataSource rd;

    public DSParameter(DataSourceManager dsManager, Context context) {
        super(dsManager, context);
        this.dsManager = dsManager;
    }

    @Override
    public Object getValue(String arg) {
        String[] args = arg.split("\\.");
        if (args.length == 2) {
            rd = dsManager.getDataSource(args[0]);
            if (rd == null) {
                throw new RuntimeException(new StringBuilder("数据源(")
                        .append(args[0]).append(") 未定义.").toString());
            }
            // Gives an empty string rather than null when the source has no current row.
            return rd.current() == null ? "" : rd.current().get(args[1]);
        }
        // Arguments without exactly one dot, such as "amount" or "a.b.c", resolve to null.
        return null;
    }

    public ReportDataSource getDataSource(String arg) {
        String[] args = arg.split("\\.");
        if (args.length == 2) {
            rd = dsManager
                    .getDataSource(args[0]);
        }
        // For an argument without exactly one dot, returns the source left in rd by an earlier
        // call, or null if none.
        return rd;
    }

}
