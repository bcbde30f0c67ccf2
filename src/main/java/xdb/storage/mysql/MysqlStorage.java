/*
 * Stores table rows in MySQL as binary id/blob pairs, using one pooled data source per configured
 * server. The constructor builds the pools, start creates one table per registered name, and every
 * read or write borrows a connection through getConn. getConn prefers servers in list order and
 * pauses a server for a growing delay after it fails. commit either writes row by row through
 * replace and remove, or, when "db.batch" is set, runs one transaction per table.
 */
package xdb.storage.mysql;

import com.google.gson.JsonObject;

import common.XError;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

import xdb.IStorage;
import xdb.Table;
import xdb.TableData;
import xdb.Trace;

public class MysqlStorage implements IStorage {
    /**
     * Table names captured at construction; createTables issues one CREATE statement for each of
     * them.
     */
    private final List<String> tables;

    public static IStorage create(JsonObject jo, List<Table<?>> tables) {
        return new MysqlStorage(jo, tables);
    }

    /**
     * One entry per server that got a pool, in the order of "db.servers"; getConn tries them in
     * this order.
     */
    private final List<MyDataSource> dataSources = new ArrayList<>();

    private final String driverClass = "com.mysql.cj.jdbc.Driver";
    private final String username;
    private final String password;
    private final String connectURI;
    private final int initialSize;
    private final int maxTotal;
    private final int maxIdle;
    private final long maxWaitMillis;
    private final int minIdle;
    private final boolean batch;


    public MysqlStorage(JsonObject jo, List<Table<?>> tables) {
        this.tables = tables.stream().map(Table::getName).collect(Collectors.toList());
        username = jo.get("userName").getAsString();
        password = jo.get("password").getAsString();
        connectURI = jo.get("url").getAsString();
        initialSize = jo.get("initialSize").getAsInt();
        maxTotal = jo.get("maxTotal").getAsInt();
        maxIdle = jo.get("maxIdle").getAsInt();
        maxWaitMillis = jo.get("maxWaitMillis").getAsLong();
        minIdle = jo.get("minIdle").getAsInt();
        batch = jo.get("db.batch").getAsBoolean();
        // Each comma-separated server name replaces the literal text "db.server" in the URL, so
        // "a,b" yields two pools that differ only in host.
        String[] dbServers = jo.get("db.servers").getAsString().split(",");
        for (String server : dbServers) {
            try {
                BasicDataSource ds = new BasicDataSource();
                ds.setDriverClassName(driverClass);
                ds.setUsername(username);
                ds.setPassword(password);
                ds.setUrl(connectURI.replace("db.server", server));
                ds.setInitialSize(initialSize);
                ds.setMaxTotal(maxTotal);
                ds.setMaxIdle(maxIdle);
                ds.setMaxWaitMillis(maxWaitMillis);
                ds.setMinIdle(minIdle);
                ds.setPoolPreparedStatements(true);
                dataSources.add(new MyDataSource(ds, server));
            } catch (Exception e) {
                Trace.error("create datasource {} error!!!", server, e);
            }
        }
    }

    @Override
    public void start() {
        createTables();
    }

    /**
     * Every table gets the same layout: a binary id of at most 40 bytes as primary key and the
     * whole row as a longblob.
     */
    private void createTables() {
        try (Connection conn = getConn();
             Statement stmt = conn.createStatement()) {
            for (String tableName : tables) {
                String sql = String.format("create table IF NOT EXISTS %s(id varbinary(40),data longblob, primary key(id)) engine=InnoDB default charset=utf8mb4", tableName);
                stmt.execute(sql);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        for (MyDataSource dataSource : dataSources) {
            // The cast holds because the constructor only adds BasicDataSource instances.
            BasicDataSource bds = (BasicDataSource) dataSource.dataSource;
            try {
                bds.close();
            } catch (SQLException e) {
                Trace.error(e);
            }
        }
    }

    /**
     * Returns null when every server is either waiting out its retry delay or fails to give a
     * connection.
     */
    public Connection getConn() {
        // Taken once, so all servers in this pass are compared against the same instant.
        long now = System.nanoTime();
        for (MyDataSource dataSource : dataSources) {
            if (dataSource.retryNanoTime > now) {
                continue;
            }
            try {
                Connection con = dataSource.dataSource.getConnection();
                // Set explicitly because a pooled connection may have been left in another mode;
                // batchCommit relies on starting from auto-commit.
                con.setAutoCommit(true);
                // A success clears the failure count, so the next failure starts again at the
                // shortest delay.
                dataSource.retryTimes = 0;
                return con;
            } catch (Exception e) {
                dataSource.retryTimes++;
                // The delay grows linearly with consecutive failures: after the 1st failure the
                // server is skipped for 10 seconds, after the 3rd for 30 seconds.
                dataSource.retryNanoTime = now + dataSource.retryTimes * TimeUnit.SECONDS.toNanos(10);
                Trace.warn("get connection from {} error!!", dataSource, e);
            }
        }
        return null;
    }

    @Override
    public byte[] find(Table<?> table, byte[] key) {
        try (Connection conn = getConn();
             PreparedStatement stmt = conn.prepareStatement("select data from `" + table.getName() + "` where id=?")) {
            stmt.setBinaryStream(1, new ByteArrayInputStream(key));
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                InputStream data = rs.getBinaryStream(1);
                return data.readAllBytes();
            }
            // No matching row is reported as null rather than as an error.
            return null;
        } catch (Exception e) {
            throw new XError("find", e);
        }
    }

    @Override
    public boolean replace(Table<?> table, byte[] key, byte[] value) {
        try (Connection conn = getConn();
             PreparedStatement stmt = conn.prepareStatement("REPLACE INTO `" + table.getName() + "`(id, data) values(?, ?)")) {
            stmt.setBinaryStream(1, new ByteArrayInputStream(key));
            stmt.setBlob(2, new ByteArrayInputStream(value));
            // MySQL counts an overwritten row as two affected rows (delete plus insert), so this
            // is true only when the key was new.
            return (stmt.executeUpdate() == 1);
        } catch (Exception e) {
            throw new XError("replace or insert table " + table.getName() + " key " + Arrays.toString(key), e);
        }
    }

    @Override
    public boolean remove(Table<?> table, byte[] key) {
        try (Connection conn = getConn();
             PreparedStatement stmt = conn.prepareStatement("delete from`" + table.getName() + "` where id=?")) {
            stmt.setBinaryStream(1, new ByteArrayInputStream(key));
            // False when no row had this key.
            return (stmt.executeUpdate() == 1);
        } catch (Exception e) {
            throw new XError("remove " + table.getName() + " key " + Arrays.toString(key), e);
        }
    }

    @Override
    public boolean commit(Map<Table<?>, TableData> allTableDatas) {
        if (batch) {
            return batchCommit(allTableDatas);
        } else {
            // Each row goes through replace or remove on its own connection in auto-commit mode,
            // so rows already written stay written if a later one throws.
            for (Map.Entry<Table<?>, TableData> e : allTableDatas.entrySet()) {
                Table<?> table = e.getKey();
                TableData data = e.getValue();
                int n = data.keys.size();
                for (int i = 0; i < n; i++) {
                    byte[] key = (byte[]) data.keys.get(i);
                    byte[] value = (byte[]) data.values.get(i);
                    // A null value marks a deletion.
                    if (value != null) {
                        replace(table, key, value);
                    } else {
                        remove(table, key);
                    }
                }
            }
        }
        // Reached only when every row succeeded, since replace and remove throw XError on failure.
        return true;
    }

    /**
     * Each table commits in its own transaction. A failing table is rolled back and logged, while
     * other tables still commit and the method returns false.
     */
    private boolean batchCommit(Map<Table<?>, TableData> allTableDatas) {
        boolean succ = true;
        for (Map.Entry<Table<?>, TableData> e : allTableDatas.entrySet()) {
            Table<?> table = e.getKey();
            TableData data = e.getValue();
            try (Connection conn = getConn();) {
                // Remembered so the connection goes back to the pool in the mode it came out in.
                boolean autoCommit = conn.getAutoCommit();
                try {
                    conn.setAutoCommit(false);
                    try (PreparedStatement replaceStmt = conn.prepareStatement("REPLACE INTO `" + table.getName() + "`(id, data) values(?, ?)");
                         PreparedStatement deleteStmt = conn.prepareStatement("delete from `" + table.getName() + "` where id=?");) {
                        Object key, value;
                        int n = data.keys.size();
                        for (int i = 0; i < n; i++) {
                            key = data.keys.get(i);
                            value = data.values.get(i);
                            if (value != null) {
                                replaceStmt.setObject(1, key);
                                replaceStmt.setObject(2, value);
                                replaceStmt.addBatch();
                            } else {
                                deleteStmt.setObject(1, key);
                                deleteStmt.addBatch();
                            }
                        }
                        // All replaces run before all deletes, so a key that appears both with a
                        // value and with null ends up deleted whatever its position in the list.
                        replaceStmt.executeBatch();
                        deleteStmt.executeBatch();
                        conn.commit();
                    }
                } catch (SQLException se) {
                    // Undoes the partial batch of this table only; tables committed earlier in the
                    // loop keep their changes.
                    conn.rollback();
                    throw se;
                } finally {
                    conn.setAutoCommit(autoCommit);
                }
            } catch (Exception e2) {
                Trace.error("commit error!!", e2);
                succ = false;
            }
        }
        return succ;
    }

    @Override
    public void checkpoint() {
    }

    /**
     * Prints every row of the named table to standard output, each column as text; the name is
     * placed into the SQL unquoted.
     */
    public void dump(String tableName) {
        try (Connection conn = getConn();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select * from " + tableName)) {
            System.out.println("Results:");
            int numcols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= numcols; i++) {
                    System.out.print("\t" + rs.getString(i) + "\t");
                }
                System.out.println("");
            }
        } catch (SQLException e) {
            Trace.error(e);
        }
    }

    /**
     * Pairs a pool with its server name and the retry state that getConn reads and updates.
     */
    static class MyDataSource {
        final DataSource dataSource;
        final String server;
        /**
         * System.nanoTime value before which getConn skips this server; zero at first, so a new
         * entry is tried at once.
         */
        long retryNanoTime;
        /**
         * Consecutive failed connection attempts; multiplies the 10-second retry delay.
         */
        int retryTimes;

        MyDataSource(DataSource dataSource, String server) {
            this.dataSource = dataSource;
            this.server = server;
        }

        @Override
        public String toString() {
            return "MyDataSource{" +
                    "dataSource=" + dataSource +
                    ", server='" + server + '\'' +
                    '}';
        }
    }
}
