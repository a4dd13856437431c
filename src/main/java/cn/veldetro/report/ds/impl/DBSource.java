/*
 * Loads connection definitions from ss-report-config.xml once, when the class loads, and opens one
 * shared JDBC Connection per id. It also keeps each id's url, user and pwd so that a closed
 * connection can be reopened later. Each instance chooses a connection through its connid
 * attribute. setAttribute picks the SQL (the sql attribute, then value, then text) and calls init,
 * which runs the query through parseSql into a scrollable result set. parseSql adds one bound
 * condition for each query parameter that has a value in the context. hasNext, next and current
 * then walk the rows as maps, the reset variants run the query again, and query, querySingle and
 * getCount run side queries on the same connection.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.QueryParam;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.query.Query;
import cn.veldetro.report.web.IContextValue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 数据源类
 * 
 * 属性：数据库连接ID：connid sql 文本：绑定sql文本：text
 * 
 */
@SuppressWarnings("unchecked")
public class DBSource extends ReportDataSource {
    // connections
    private static Map<String, Connection> dbs = new HashMap<String, Connection>(); //保存数据库连接的作用是为了避免重复加载
    /**
     * Keyed by the same id as dbs and filled in the same step, so the two maps always hold the
     * same ids; init reads url, user and pwd from here to reopen a closed connection.
     */
    private static Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();
    static {
        // 此处读取配置文件
        SAXReader reader = new SAXReader();
        try {
            // A DocumentException is only printed, so both maps stay empty and every later init or
            // getCount throws the connection RuntimeException.
            Document doc = reader.read(DBSource.class.getClassLoader()
                    .getResourceAsStream("ss-report-config.xml"));
            // Every child of the connections element is treated as a connection and read through
            // its url, user, pwd and id attributes.
            Element e = doc.getRootElement().element("connections");
            Iterator<Object> iter = e.elementIterator();
            while (iter.hasNext()) {
                Element et = (Element) iter.next();
                String url = et.attributeValue("url");
                String user = et.attributeValue("user");
                String pwd = et.attributeValue("pwd");
                String id = et.attributeValue("id");
                System.out.println(url + "+" + user);
                Connection conn;
                try {
                    // The connection is opened eagerly here and shared by every DBSource that uses
                    // this id.
                    conn = DriverManager.getConnection(url, user, pwd);
                } catch (SQLException e1) {
                    // 一个连接打不开时继续加载其余的连接
                    e1.printStackTrace();
                    continue;
                }
                Map<String, String> config = new HashMap<String, String>();
                config.put("url", url);
                config.put("user", user);
                config.put("pwd", pwd);
                // Both puts happen only after the connection opens, and a repeated id replaces the
                // earlier entry in both maps.
                dbs.put(id, conn);
                configs.put(id, config);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    // 设置基本属性
    private boolean hasData = true;

    /**
     * Key into dbs and configs, taken from the connid attribute.
     */
    private String connid;

    /**
     * SQL taken from the sql or value attribute; when it is null, init and the side queries fall
     * back to text.
     */
    private String sql;

    private String text;

    private Connection conn;

    /**
     * Statement behind rs; it is closed before a new query replaces it.
     */
    private PreparedStatement stmt;

    private ResultSet rs;

    // hasNext的当前参数
    private Map<String, Object> data;

    /**
     * Supplies the per-scope values that parseSql reads for each query parameter.
     */
    private Context context;

    /**
     * Pairs a parameter's type code with its raw value until parseSql binds it; the code picks the
     * setter in parseSql's switch.
     */
    private class InnerType {
        private int type;

        private Object value;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public InnerType(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    public DBSource(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Attribute names this source reports to checkValue callers: id and connid.
     */
    public String[] checkValue() {
        return new String[] { "id", "connid" };
    }

    @Override
    public boolean getCaseSensitive() {
        return false;
    }

    @Override
    public Object getValue(int i, String col) {
        return null;
    }

    @Override
    public void addAttribute(String para, String value) {
    }

    @Override
    public Map<String, String> getAttributes() {
        return att;
    }

    /**
     * The map is kept by reference and then gets a sql entry, so the caller's map changes too. Set
     * text before calling this, because it is the last fallback for the SQL.
     */
    @Override
    public void setAttribute(Map<String, String> para) {
        att = para;
        connid = para.get("connid");
        sql = para.get("sql") == null ? para.get("value") : para
                .get("sql");

        sql = sql == null ? text : sql;
        att.put("sql", sql);
        // Closes the previous statement before init creates a new one for the new attributes.
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        init();
    }

    private Map<String, String> att;

    /**
     * Takes the shared connection for connid; if it is closed, it reopens it from configs and
     * stores it back into dbs, so other instances pick up the new connection.
     */
    protected void init() {
        try {
            conn = dbs.get(connid);
            if (conn == null) {
                System.out.println(connid);
                System.out.println(dbs);
                // An unknown connid is fatal here, whereas a SQLException below is only printed
                // and leaves rs as it was.
                throw new RuntimeException("初始化数据库连接时出错");
            } else if (conn.isClosed()) {
                System.out.println("数据库连接已经关闭，正在重连...");
                Map<String, String> config = configs.get(connid);
                conn = DriverManager.getConnection(config.get("url"), config
                        .get("user"), config.get("pwd"));
                dbs.put(connid, conn);
            }
            String ssql = sql == null ? text : sql;

            rs = parseSql(ssql);
            // The probe row depends on the scrollable result set from parseSql, since beforeFirst
            // rewinds the cursor so that next starts at row one.
            if (rs.next() == false) // 如果没数据
                hasData = false;
            rs.beforeFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the parsed SQL as a subselect aliased uing and appends a condition for each parameter
     * that has a value. Example: SQL S, x with op ">" value 3 and type 1, then y with op between
     * value "1,5" and type 1 gives "select * from (S) uing where uing.x>? and uing.y between ? and
     * ? ", bound to 3.0, 1.0 and 5.0.
     */
    private ResultSet parseSql(String ssql) throws SQLException {
        String sql = ssql.trim();
        // 修改sql成parameter
        sql = parse(sql);
        String sqltmp = sql;
        sql = "select * from (" + sql + ") uing where ";
        // With no query parameters the parsed SQL runs unwrapped.
        if (this.querys == null) {
            System.out.println(sqltmp);
            stmt = conn.prepareStatement(sqltmp, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            return stmt.executeQuery();
        }
        boolean first = true;
        List<InnerType> values = new ArrayList<InnerType>();
        Iterator<QueryParam> iter = querys.iterator();
        while (iter.hasNext()) {
            QueryParam param = iter.next();
            // The scope falls back to the scope of the whole query set. matchName names the column
            // in the SQL, while name is the key looked up in the context value.
            String scope = param.getScope() == null ? querys.getScope() : param
                    .getScope();
            String name = param.getMatchName() == null ? param.getName() : param
                    .getMatchName();
            String op = param.getOperate();
            IContextValue value = context.getValue(scope);
            // A missing scope value drops every condition, including any already collected, and
            // runs the unwrapped SQL.
            if (value == null) {
                System.out.println(sqltmp);
                stmt = conn.prepareStatement(sqltmp,
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                return stmt.executeQuery();
            } else if (value.get(param.getName()) == null) {
                continue;
            }
            String logic = "";
            // The logic word goes only between conditions and defaults to "and".
            if (first) {
                first = false;
            } else {
                logic = " " + (param.getLogic() == null ? "and" : param
                        .getLogic())
                        + " ";
            }
            if ("between".equals(op)) {
                // parseQuery controls only the SQL text; the bind values below are collected
                // either way.
                if (parseQuery)
                    sql += logic
                            + "uing." + name + " between ? and ? ";
                if (value.get(param.getName()) != null) {
                    // The value is split on commas and its first two pieces become the lower and
                    // upper bounds; a value with no comma throws ArrayIndexOutOfBoundsException.
                    String[] oos = String.valueOf(value.get(param.getName()))
                            .split(",");
                    values.add(new InnerType(param.getType(), oos[0]));
                    values.add(new InnerType(param.getType(), oos[1]));
                }
            } else {
                if (parseQuery)
                    sql += logic
                            + "uing." + name + op + "? ";
                if (value.get(param.getName()) != null)
                    values.add(new InnerType(param.getType(), value.get(param
                            .getName())));
            }
        }
        if (!parseQuery)
            sql = sqltmp;

        // With nothing to bind, the trailing "where " is discarded and the unwrapped SQL runs.
        if (values.size() == 0) {
            sql = sqltmp;
        }
        System.out.println(sql);
        stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        // Placeholders are 1-based and follow the order of values, which matches the order in
        // which conditions were appended.
        for (int i = 0; i < values.size(); i++) {
            InnerType type = values.get(i);
            // 0: 字符串, 1: 数字, 2: 日期
            switch (type.getType()) {
            case 0:
                stmt.setString(i + 1, type == null || type.getValue() == null ? null : String
                        .valueOf(type.getValue()));

                break;
            case 1:
                stmt.setDouble(i + 1, type == null || type.getValue() == null ? null : Double
                        .parseDouble(String.valueOf(type.getValue())));
                break;
            case 2:
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Dates must match yyyy-MM-dd; a ParseException is printed and this
                    // placeholder is left unbound. Type codes other than 0, 1 and 2 also leave
                    // their placeholder unbound.
                    stmt.setDate(i + 1, type == null || type.getValue() == null ? null : new Date(
                            sdf.parse(type.getValue() + "").getTime()));
                } catch (ParseException e) {

                    e.printStackTrace();
                }
                break;
            }
        }
        // The final SQL text, including placeholders, is written back into the attributes.
        this.getAttributes().put("sql", sql);
        return stmt.executeQuery();
    }

    /**
     * Reports more rows while the cursor is not on the last row. With three rows it is true before
     * the first call to next and false once next has moved the cursor onto row three. hasData
     * covers the empty result.
     */
    public boolean hasNext() {
        try {
            if (hasData && rs != null && !rs.isLast())
                return true;
            else
                return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves to the next row and maps lowercased column names to their values; past the end it
     * returns an empty map, and current still changes to that map.
     */
    public Map<String, Object> next() {
        Map<String, Object> ret = new HashMap<String, Object>();
        if (rs != null) {
            try {
                if (rs.next()) { // 再获得一行并判断是否存在
                    ResultSetMetaData rsmd = rs.getMetaData();
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        ret.put(rsmd.getColumnName(i).toLowerCase(), rs
                                .getObject(rsmd.getColumnName(i)));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        data = ret;
        return ret;
    }

    @Override
    protected void finalize() throws Throwable {
        stmt.close();
        stmt = null;
        super.finalize();
    }

    /**
     * Closes only the result set and statement; the connection stays open because other instances
     * share it through dbs.
     */
    public void close() throws Exception {
        if (rs != null) {
            rs.close();
        }
        if (stmt != null) {
            stmt.close();
        }
    }

    public String getText() {

        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The map from the latest call to next, or null if next has not been called.
     */
    public Map<String, Object> current() {
        return data;
    }

    /**
     * Runs the SQL filtered by the raw queryStr and maps keyCol to valueCol for each row. Rows
     * with a null key are skipped, keys are turned into strings, and a repeated key keeps the last
     * value. It uses the connection set by init.
     */
    public Map<Object, Object> query(String queryStr, String keyCol,
            String valueCol, String dateFormat) {
        Map<Object, Object> ret = new HashMap<Object, Object>();
        ResultSet rs = null;
        SimpleDateFormat sdf = null;
        if (dateFormat != null)
            sdf = new SimpleDateFormat(dateFormat);
        try {
            String s = sql == null ? text : sql;
            s = parse(s);

            rs = conn.createStatement()
                    .executeQuery("select * from (" + s + ") where "
                            + queryStr);
            while (rs.next()) {
                Object key = rs.getObject(keyCol);
                Object value = rs.getObject(valueCol);
                if (key != null) {
                    if (sdf != null) {
                        // Class equality matches only these exact types, so date or time values of
                        // other classes are left unformatted.
                        if (key.getClass() == java.util.Date.class
                                || key.getClass() == Date.class
                                || key.getClass() == Timestamp.class)

                            key = sdf.format(key);
                        if (value != null
                                && (value.getClass() == java.util.Date.class
                                || value.getClass() == Date.class
                                || value.getClass() == Timestamp.class))
                            value = sdf.format(value);
                    }
                    ret.put(key.toString(), value);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    // The statement is reached through the result set so that it gets closed even
                    // though it was never stored.
                    rs.getStatement().close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Rewinds the current result set to before its first row without running the query again; init
     * must already have produced rs.
     */
    public boolean reset() throws Throwable {
        rs.beforeFirst();
        return true;
    }

    /**
     * Appends " where queryStr" straight onto the SQL without wrapping it and returns the first
     * row's columns as strings under their original names. The map is empty when no row matches or
     * a SQLException occurs.
     */
    public Map<String, String> querySingle(String queryStr) {
        Map<String, String> map = new HashMap<String, String>();
        String s = sql == null ? text : sql;
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(s + " where " + queryStr);
            ResultSetMetaData rsmd = rs.getMetaData();
            if (rs.next()) {
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    map.put(rsmd.getColumnName(i), rs.getString(rsmd
                            .getColumnName(i)));
                }
                return map;
            }
        } catch (SQLException e) {

            e.printStackTrace();
        }
        return map;
    }

    @Override
    public ReportDataSource clone(Context context) {
        DBSource db = new DBSource(context);
        db.setText(this.getText());
        // Stores the current sql field in this source's attributes so that the copied map carries
        // it; the clone then runs its query at once through setAttribute.
        this.getAttributes().put("sql", sql);
        // A copy, so the clone's setAttribute writing sql does not reach this source's map.
        Map<String, String> att = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : this.getAttributes().entrySet()) {
            att.put(entry.getKey(), entry.getValue());
        }
        db.setAttribute(att);
        return db;
    }

    @Override
    public ReportDataSource getInstance(Context context) {
        return new DBSource(context);
    }

    @Override
    public ReportDataSource clone(Context context, boolean includeQuerys) {
        DBSource db = new DBSource(context);
        // Querys are set before setAttribute so that the clone's first init already applies them.
        if (includeQuerys)
            db.setQuerys(this.getQuerys());
        db.setText(this.getText());
        this.getAttributes().put("sql", sql);
        Map<String, String> att = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : this.getAttributes().entrySet()) {
            att.put(entry.getKey(), entry.getValue());
        }
        db.setAttribute(att);
        return db;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Filters the current SQL by equality on each field, and the trailing 1=1 keeps the where
     * clause valid when the list is empty. Example: fields x and y give "select * from (S) a where
     * a.x=? and a.y=? and  1=1". The sql field keeps this wrapped text, so a later call wraps it
     * again.
     */
    @Override
    public boolean reset(List<Query> querys) throws Throwable {
        StringBuilder condition = new StringBuilder();
        for (Query f : querys) {
            condition.append("a.").append(f.getFieldName()).append("=? and ");
        }
        if (sql == null)
            sql = text;

        sql = "select * from (" + sql + ") a where " + condition.toString()
                + " 1=1";
        if (stmt != null)
            stmt.close();
        PreparedStatement ps = conn.prepareStatement(sql,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < querys.size(); i++) {
            ps.setObject(i + 1, querys.get(i).getFieldValue());
        }
        stmt = ps;
        rs = ps.executeQuery();
        // Stores the part of the statement's toString after its first colon as the sql attribute.
        this.getAttributes().put(
                "sql",
                ps.toString().substring(ps.toString().indexOf(":") + 1));
        return true;
    }

    /**
     * force is not read. When text is present, sql is cleared so that init runs text again. Any
     * exception makes the call return false.
     */
    @Override
    public boolean reset(boolean force) throws Throwable {
        // 查询来自sql属性时text为空，保留sql
        if (text != null && text.trim().length() > 0)
            sql = null;
        try {
            if (stmt != null)
                stmt.close();
            this.init();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public ReportDataSource clone() {
        // The clone gets a fresh Context.
        return this.clone(new Context());
    }

    @Override
    public ReportDataSource getEmpty() {
        return new DBSource(context);
    }

    /**
     * Counts rows by running the same query as parseSql, with its bindings, then calling last and
     * getRow; for example, 42 rows give getRow 42. It returns 0 for an empty result or on a
     * SQLException.
     */
    @Override
    public int getCount() {
        conn = dbs.get(connid);
        if (conn == null)
        {
            System.out.println(connid);
            System.out.println(dbs);
            
            throw new RuntimeException("初始化数据库连接时出错");
        }
        String sql1 = sql == null ? text : sql;
        // parseSql overwrites this.stmt, so the running statement is saved here and put back, and
        // the temporary statement is closed in the finally block.
        PreparedStatement running = this.stmt;
        Statement stmt = null;
        ResultSet rs = null;
        int size = 0;
        try
        {
            // 与查询时相同：解析$参数并绑定querys的值
            rs = parseSql(sql1);
            stmt = this.stmt;
            this.stmt = running;
            if (rs.last())
                size = rs.getRow();

        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }

    public static void main(String[] args) throws SQLException {
        // Opens its own connection, outside dbs, and prints whether the query returns any row.
        Connection conn = DriverManager
                .getConnection(
                        "jdbc:mysql://localhost/report?useUnicode=true&characterEncoding=utf8",
                        "root", "<password>");
        Statement ps = conn.createStatement();
        ResultSet rs = ps
                .executeQuery("select * from a where id='工'");
        System.out.println(rs.next());
    }
}
