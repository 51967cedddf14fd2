// Stand-in for the host platform's database access: JDBC on the URL of the system property
// "sfc.db.url", by default an in-memory H2 database built from the schema file sfc-schema.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static final String DEFAULT_URL =
            "jdbc:h2:mem:sfc;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sfc-schema.sql'";

    /**
     * The route is ignored here: every connection opens the one URL, while the platform picks the
     * database by route.
     */
    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection(System.getProperty("sfc.db.url", DEFAULT_URL));
    }

    /**
     * All rows are read before the connection closes, so the returned set holds nothing open and
     * its close does nothing, unlike the platform's set, which keeps its query open until closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (Connection connection = connect(route);
             PreparedStatement statement = prepare(connection, sql.getSql(), sql.getParams().toArray());
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route);
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
