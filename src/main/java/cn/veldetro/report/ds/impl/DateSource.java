/*
 * Produces a list of dates from the start attribute to the end attribute and serves each one as a
 * row whose value and show entries are formatted strings. setAttribute reads start, end, format,
 * increase and step, then init parses the two bounds with format and fills the list by day, month,
 * hour or year, resetting the iterator. next formats each date with the value and show attribute
 * patterns, where JJ stands for the quarter number. The reset variants read start and end again
 * and rebuild the list; the query and count methods return nothing useful.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.query.Query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DateSource extends ReportDataSource {
    private Context context;

    private Map<String, Object> data;

    /**
     * Rebuilt by init, which clears it first.
     */
    private List<Date> dates = new ArrayList<Date>();

    /**
     * Created at the end of init, so hasNext and next need init to have run.
     */
    private Iterator<Date> iter;

    private String start;

    private String end;

    private String format;

    private String increase;

    /**
     * Step between generated months, default 1; only the month branch of init reads it.
     */
    private int step = 1;

    /**
     * The attribute map, held by reference; getAttributes returns this same map.
     */
    private Map<String, String> para = new HashMap<String, String>();

    public DateSource(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public String[] checkValue() {
        return new String[] { "id", "value", "show", "start", "end", "format",
                "increase" };
    }

    @Override
    public ReportDataSource clone(Context context) {
        DateSource ds = new DateSource(context);
        // The clone gets the same attribute map object, not a copy.
        ds.setAttribute(getAttributes());
        ds.setText(getText());
        return ds;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public Map<String, Object> current() {
        return data;
    }

    @Override
    public boolean getCaseSensitive() {
        return false;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public Object getValue(int i, String col) {
        return null;
    }

    @Override
    public boolean hasNext() {
        return iter.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        Map<String, Object> d = new HashMap<String, Object>();
        Date date = iter.next();
        // Both the value and show attributes must hold a pattern, because format calls indexOf on
        // it.
        d.put("value", format(date, para.get("value")));
        d.put("show", format(date, para.get("show")));
        data = d;
        return d;
    }

    /**
     * @param date
     * @param format
     * @return 进行季度处理
     */
    public static final String format(Date date, String format) {
        if (format.indexOf("JJ") != -1) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH);
            int season = month / 3 + 1;
            int start = format.indexOf("JJ");
            format = format.replaceAll("JJ", "MM");
            String str = new SimpleDateFormat(format).format(date);
            str = str.substring(0, start) + season + str.substring(start + 2);
            return str;
        }
        return new SimpleDateFormat(format).format(date);
    }

    @Override
    public Map<Object, Object> query(String queryStr, String keyCol,
            String valueCol, String dateFormat) {
        return null;
    }

    @Override
    public Map<String, String> querySingle(String queryStr) {

        return null;
    }

    @Override
    public boolean reset() throws Throwable {

        // Returns false because reset(boolean) always returns false.
        return reset(true);
    }

    @Override
    public boolean reset(boolean force) throws Throwable {
        start = para.get("start");
        end = para.get("end");
        init();
        return false;
    }

    /**
     * The query list is ignored; only start and end are read again from the attributes.
     */
    @Override
    public boolean reset(List<Query> querys) throws Throwable {
        start = para.get("start");
        end = para.get("end");
        init();
        return true;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void addAttribute(String para, String value) {
    }

    @Override
    public Map<String, String> getAttributes() {
        return para;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public void setAttribute(Map<String, String> para) {
        this.para = para;
        start = para.get("start");
        end = para.get("end");
        format = para.get("format");
        increase = para.get("increase");
        // A non-numeric step throws NumberFormatException.
        if (para.get("step") != null)
            step = Integer.valueOf(para.get("step"));
        // 非数据库处理季度数据的方法
        if ("season".equals(increase)) {
            // Quarters become month steps of 3, so the season branch in init is not reached
            // through this method.
            increase = "month";
            step = 3;
        }
        init();
    }

    protected void init() {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // start and end are overwritten with their parsed form; the reset methods read the raw
        // values from para again first.
        start = parse(start);
        end = parse(end);
        try {
            Date startDate = sdf.parse(start);
            Date endDate = sdf.parse(end);
            Calendar c1 = Calendar.getInstance();
            c1.setTime(startDate);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(endDate);
            dates.clear();
            if ("day".equals(increase.toLowerCase())) {
                // 按相隔的天数，可跨年，包含结束日
                int count = (int) Math.round((endDate.getTime() - startDate.getTime()) / 86400000.0);
                for (int i = 0; i <= count; i++) {
                    Calendar ct = Calendar.getInstance();
                    ct.setTime(startDate);
                    ct.add(Calendar.DAY_OF_YEAR, i);
                    dates.add(ct.getTime());
                }
            } else if ("month".equals(increase.toLowerCase())) {
                int startMonth = c1.get(Calendar.MONTH);
                int endMonth = c2.get(Calendar.MONTH);
                // Example: start in November, end in February of the next year: 1*12 + (1-10) = 3.
                // Step 1 gives 4 dates, and step 3 gives November and February.
                int count = (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR))
                        * 12 + (endMonth - startMonth);

                for (int i = 0; i <= count; i = i + step) {
                    Calendar ct = Calendar.getInstance();
                    ct.setTime(startDate);
                    ct.add(Calendar.MONTH, i);
                    dates.add(ct.getTime());
                }
            } else if ("hour".equals(increase.toLowerCase())) {
                // 按相隔的小时数，可跨天
                int count = (int) ((endDate.getTime() - startDate.getTime()) / 3600000L);
                for (int i = 0; i < count; i++) {
                    Calendar ct = Calendar.getInstance();
                    ct.setTime(startDate);
                    ct.add(Calendar.HOUR_OF_DAY, i);
                    dates.add(ct.getTime());
                }
            } else if ("year".equals(increase.toLowerCase())) {
                int startYear = c1.get(Calendar.YEAR);
                int endYear = c2.get(Calendar.YEAR);
                // One date per calendar year, end year included, each keeping the start date's
                // month and day.
                for (int i = startYear; i <= endYear; i++) {
                    Calendar ct = Calendar.getInstance();
                    ct.setTime(startDate);
                    ct.set(Calendar.YEAR, i);
                    dates.add(ct.getTime());
                }
            } else if ("season".equals(increase.toLowerCase())) {
                // 非数据库处理季度数据的方法
                int startMonth = c1.get(Calendar.MONTH);
                int endMonth = c2.get(Calendar.MONTH);
                // Months from the start month up to but not including the end month, all in the
                // start date's year.
                for (int i = startMonth; i < endMonth; i++) {
                    Calendar ct = Calendar.getInstance();
                    ct.setTime(startDate);
                    ct.set(Calendar.MONTH, i);
                    dates.add(ct.getTime());
                }
            }
            iter = dates.iterator();
        } catch (ParseException e) {
            // A start or end that does not match format fails as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setText(String text) {
    }

    public static void main(String[] args) {

    }

    @Override
    public ReportDataSource getEmpty() {
        return new DateSource(context);
    }

    @Override
    public int getCount() {
        // Always 0, whatever the size of the list.
        return 0;
    }

    @Override
    public ReportDataSource clone(Context context, boolean includeQuerys) {
        // includeQuerys has no effect because this source keeps no query parameters.
        return clone(context);
    }

    @Override
    public ReportDataSource getInstance(Context context) {
        return new DateSource(context);
    }
}
