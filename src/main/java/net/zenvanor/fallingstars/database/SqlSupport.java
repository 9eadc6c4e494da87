/*
 * Each statement holds the monitor of the plugin's connection while it runs, so statements from
 * different threads run one after another. Arguments are bound in order with setObject, and query
 * builds one new object per row, filling fields whose names match the column labels ignoring case.
 * SQLException and reflection failures come back as IllegalStateException carrying the SQL text.
 */
package net.zenvanor.fallingstars.database;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zenvanor.fallingstars.core.VortexPlugin;

/**
 * Runs SQL on the plugin's SQLite connection (one statement at a time) and maps rows to objects by column name.
 */
final class SqlSupport {

    private SqlSupport() {
    }

    static void execute(String sql, Object... args) {
        Connection connection = VortexPlugin.getInstance().getConnection();
        // execute and query lock the same connection object, so a query never overlaps a write.
        synchronized (connection) {
            try (PreparedStatement statement = prepare(connection, sql, args)) {
                statement.execute();
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql, e);
            }
        }
    }

    /**
     * Runs a query and maps every row to {@code type}; for {@code void.class} the statement is only executed.
     */
    static <T> List<T> query(String sql, Class<T> type, Object... args) {
        if (type == void.class || type == Void.class) {
            execute(sql, args);
            return new ArrayList<>();
        }
        Connection connection = VortexPlugin.getInstance().getConnection();
        synchronized (connection) {
            try (PreparedStatement statement = prepare(connection, sql, args);
                 ResultSet resultSet = statement.executeQuery()) {
                List<T> rows = new ArrayList<>();
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    // The target class needs a no-argument constructor; without one the
                    // ReflectiveOperationException becomes an IllegalStateException.
                    T row = type.getDeclaredConstructor().newInstance();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        // Columns with no matching field are skipped, and fields with no column
                        // keep their defaults; the summed top list leaves starType null this way.
                        Field field = findField(type, meta.getColumnLabel(column));
                        if (field == null) continue;
                        field.setAccessible(true);
                        Object value = read(resultSet, column, field.getType());
                        // A SQL NULL is not written into a primitive field, which keeps its
                        // default 0, while object fields are set to null.
                        if (value != null || !field.getType().isPrimitive()) {
                            field.set(row, value);
                        }
                    }
                    rows.add(row);
                }
                return rows;
            } catch (SQLException | ReflectiveOperationException e) {
                throw new IllegalStateException("SQL failed: " + sql, e);
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters are numbered from 1.
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    private static Field findField(Class<?> type, String column) {
        // Superclasses are searched too, starting with the class itself, so a subclass field wins
        // over an inherited one of the same name.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equalsIgnoreCase(column)) return field;
            }
        }
        return null;
    }

    private static Object read(ResultSet resultSet, int column, Class<?> type) throws SQLException {
        // Checked first because getLong and getInt return 0 for NULL.
        if (resultSet.getObject(column) == null) return null;
        if (type == long.class || type == Long.class) return resultSet.getLong(column);
        if (type == int.class || type == Integer.class) return resultSet.getInt(column);
        // The UUID is parsed from the stored text; text that is not a UUID makes UUID.fromString
        // throw IllegalArgumentException, which is not wrapped here.
        if (type == UUID.class) return UUID.fromString(resultSet.getString(column));
        // Every other field type receives the column's string value.
        return resultSet.getString(column);
    }
}
