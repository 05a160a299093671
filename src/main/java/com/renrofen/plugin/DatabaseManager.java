/*
 * Keeps three lists (blocked IPs, allowed IPs and bypass player names) in a SQLite file or a MySQL
 * server and mirrors each one in an in-memory set. connect() must run before any other call: it
 * opens the connection, creates the tables if they are absent and fills the sets from them.
 * Lookups read only the sets. Each add or remove first checks the set, then makes sure the
 * connection is live, writes the row, and changes the set only after the write succeeds. Player
 * names are stored and compared in lowercase, while IP strings are compared exactly as given.
 */
package com.renrofen.plugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class DatabaseManager {

    private final RenroFen plugin;
    private final DbType type;
    /**
     * Replaced on each connect. disconnect closes it but keeps the reference, and ensureConnected
     * then notices the closed state through isClosed.
     */
    private Connection connection;

    public enum DbType { SQLITE, MYSQL }

    /**
     * Caches of the three tables. The is* lookups consult only these, so they never cost a
     * database round trip. They are plain HashSets.
     */
    private final Set<String> blockedIPs = new HashSet<>();
    private final Set<String> allowedIPs = new HashSet<>();
    /**
     * Holds names lowercased, both when they are loaded and when they are added, which makes
     * bypass lookups case-insensitive.
     */
    private final Set<String> bypassPlayers = new HashSet<>();

    public DatabaseManager(RenroFen plugin) {
        this.plugin = plugin;
        // Any value other than "mysql", compared case-insensitively, selects SQLite. For example,
        // "MySQL" gives MYSQL, while "postgres" or a missing key gives SQLITE.
        String t = plugin.getConfig().getString("database.type", "sqlite").toLowerCase();
        this.type = t.equals("mysql") ? DbType.MYSQL : DbType.SQLITE;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public void connect() throws SQLException {
        // The order matters: the tables must exist before loadCache selects from them, and the log
        // line reports the set sizes just loaded from the database.
        if (type == DbType.SQLITE) connectSQLite();
        else connectMySQL();
        createTables();
        loadCache();
        plugin.getLogger().info("[RenroFen] Database connected (" + type.name() + "). "
                + "Loaded " + blockedIPs.size() + " blocked, "
                + allowedIPs.size() + " allowed, "
                + bypassPlayers.size() + " bypass entries.");
    }

    private void connectSQLite() throws SQLException {
        File folder = plugin.getDataFolder();
        // Creates the data folder if needed. The SQLite driver creates renrofen.db itself the
        // first time it opens the path.
        folder.mkdirs();
        File dbFile = new File(folder, "renrofen.db");
        // Tries the usual driver class name and then an alternative one. It fails only when both
        // are absent, and the SQLException wraps the second ClassNotFoundException.
        try { Class.forName("org.sqlite.JDBC"); }
        catch (ClassNotFoundException e) {
            try { Class.forName("org.xerial.sqlite.JDBC"); }
            catch (ClassNotFoundException e2) {
                throw new SQLException("SQLite JDBC driver not found. Make sure you are running Paper 1.14+ "
                        + "which bundles SQLite.", e2);
            }
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        // WAL journal mode with normal synchronisation
        try (Statement st = connection.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
        }
        plugin.getLogger().info("[RenroFen] SQLite database: " + dbFile.getAbsolutePath());
    }

    private void connectMySQL() throws SQLException {
        String host     = plugin.getConfig().getString("database.mysql.host", "localhost");
        int    port     = plugin.getConfig().getInt("database.mysql.port", 3306);
        String db       = plugin.getConfig().getString("database.mysql.database", "renrofen");
        String user     = plugin.getConfig().getString("database.mysql.username", "root");
        String pass     = plugin.getConfig().getString("database.mysql.password", "");
        boolean ssl     = plugin.getConfig().getBoolean("database.mysql.use-ssl", false);
        int timeout     = plugin.getConfig().getInt("database.mysql.connect-timeout-ms", 5000);

        // Config values go into the URL unescaped. With the defaults the URL points at port 3306
        // on localhost, database renrofen, with SSL off and a 5000 ms connect timeout.
        String url = String.format(
            "jdbc:mysql://%s:%d/%s?useSSL=%b&connectTimeout=%d&autoReconnect=true&characterEncoding=UTF-8",
            host, port, db, ssl, timeout
        );

        // Same two-step driver lookup as for SQLite: the newer class name first, then the older
        // one.
        try { Class.forName("com.mysql.cj.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            try { Class.forName("com.mysql.jdbc.Driver"); }
            catch (ClassNotFoundException e2) {
                throw new SQLException("MySQL JDBC driver not found. "
                        + "Add mysql-connector-java to your server's lib folder.", e2);
            }
        }
        // The credentials are passed as separate arguments and are not part of the URL.
        connection = DriverManager.getConnection(url, user, pass);
        plugin.getLogger().info("[RenroFen] MySQL database: " + host + ":" + port + "/" + db);
    }

    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            // IF NOT EXISTS turns table creation into a no-op on later connects, so existing rows
            // survive. VARCHAR(45) fits the longest textual IPv6 form. The primary key is what
            // lets the insert-ignore statements skip duplicate rows.
            st.execute(
                "CREATE TABLE IF NOT EXISTS renrofen_blocked_ips (" +
                "  ip      VARCHAR(45)  NOT NULL," +
                "  added   BIGINT       NOT NULL DEFAULT 0," +
                "  note    VARCHAR(255) DEFAULT NULL," +
                "  PRIMARY KEY (ip)" +
                ")");
            st.execute(
                "CREATE TABLE IF NOT EXISTS renrofen_allowed_ips (" +
                "  ip      VARCHAR(45)  NOT NULL," +
                "  added   BIGINT       NOT NULL DEFAULT 0," +
                "  note    VARCHAR(255) DEFAULT NULL," +
                "  PRIMARY KEY (ip)" +
                ")");
            // Keyed on name. addBypassPlayer always writes the name lowercased.
            st.execute(
                "CREATE TABLE IF NOT EXISTS renrofen_bypass_players (" +
                "  name    VARCHAR(64)  NOT NULL," +
                "  added   BIGINT       NOT NULL DEFAULT 0," +
                "  PRIMARY KEY (name)" +
                ")");
        }
    }

    private void loadCache() throws SQLException {
        // Clearing first means a reconnect replaces the caches instead of merging stale entries
        // into them.
        blockedIPs.clear(); allowedIPs.clear(); bypassPlayers.clear();
        try (Statement st = connection.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT ip FROM renrofen_blocked_ips")) {
                while (rs.next()) blockedIPs.add(rs.getString("ip"));
            }
            try (ResultSet rs = st.executeQuery("SELECT ip FROM renrofen_allowed_ips")) {
                while (rs.next()) allowedIPs.add(rs.getString("ip"));
            }
            try (ResultSet rs = st.executeQuery("SELECT name FROM renrofen_bypass_players")) {
                while (rs.next()) bypassPlayers.add(rs.getString("name").toLowerCase());
            }
        }
    }

    /**
     * Called before every write. A failed reconnect is only logged, and the calling method then
     * goes on with whatever connection is held at that point. Its SQLException handling turns any
     * resulting failure into a false return.
     */
    private void ensureConnected() {
        try {
            // isValid waits up to 2 seconds. A reconnect closes the old connection and runs the full
            // connect(), which reloads every cache from the database.
            if (connection == null || connection.isClosed() || !connection.isValid(2)) {
                plugin.getLogger().warning("[RenroFen] Database connection lost — reconnecting...");
                disconnect();
                connect();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[RenroFen] Failed to reconnect to database", e);
        }
    }

    // ── Blocked IPs ──────────────────────────────────────────────────────────

    public Set<String> getBlockedIPs() { return blockedIPs; }

    /**
     * Exact string match with no normalisation of the address text.
     */
    public boolean isBlocked(String ip) { return blockedIPs.contains(ip); }

    /**
     * Returns false without touching the database when the IP is already cached. The cache is
     * updated only after executeUpdate returns, so a failed insert leaves the cache unchanged and
     * the method returns false.
     */
    public boolean addBlockedIP(String ip) {
        if (blockedIPs.contains(ip)) return false;
        ensureConnected();
        try {
            // The two dialects spell insert-ignore differently: SQLite uses INSERT OR IGNORE and
            // MySQL uses INSERT IGNORE. In both cases a row already present under the primary key
            // is kept rather than raising an error.
            String sql = type == DbType.SQLITE
                ? "INSERT OR IGNORE INTO renrofen_blocked_ips(ip, added) VALUES(?, ?)"
                : "INSERT IGNORE INTO renrofen_blocked_ips(ip, added) VALUES(?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, ip);
                // Stored as epoch milliseconds in the BIGINT added column.
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
            blockedIPs.add(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[RenroFen] Failed to add blocked IP: " + ip, e);
            return false;
        }
    }

    /**
     * Mirrors addBlockedIP. An IP absent from the cache returns false with no query, and the cache
     * entry is dropped only after the delete runs.
     */
    public boolean removeBlockedIP(String ip) {
        if (!blockedIPs.contains(ip)) return false;
        ensureConnected();
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM renrofen_blocked_ips WHERE ip = ?")) {
            ps.setString(1, ip);
            // The affected-row count is not checked, so the method still returns true when the row
            // was already missing from the table.
            ps.executeUpdate();
            blockedIPs.remove(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[RenroFen] Failed to remove blocked IP: " + ip, e);
            return false;
        }
    }

    // ── Allowed IPs ──────────────────────────────────────────────────────────

    public Set<String> getAllowedIPs() { return allowedIPs; }

    public boolean isAllowedIP(String ip) { return allowedIPs.contains(ip); }

    /**
     * Same steps as addBlockedIP, run against renrofen_allowed_ips. Nothing here checks the
     * blocked list, so one IP can appear in both.
     */
    public boolean addAllowedIP(String ip) {
        if (allowedIPs.contains(ip)) return false;
        ensureConnected();
        try {
            String sql = type == DbType.SQLITE
                ? "INSERT OR IGNORE INTO renrofen_allowed_ips(ip, added) VALUES(?, ?)"
                : "INSERT IGNORE INTO renrofen_allowed_ips(ip, added) VALUES(?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, ip);
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
            allowedIPs.add(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[RenroFen] Failed to add allowed IP: " + ip, e);
            return false;
        }
    }

    /**
     * Same steps as removeBlockedIP, run against the allowed table and cache.
     */
    public boolean removeAllowedIP(String ip) {
        if (!allowedIPs.contains(ip)) return false;
        ensureConnected();
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM renrofen_allowed_ips WHERE ip = ?")) {
            ps.setString(1, ip);
            ps.executeUpdate();
            allowedIPs.remove(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[RenroFen] Failed to remove allowed IP: " + ip, e);
            return false;
        }
    }

    // ── Bypass Players ───────────────────────────────────────────────────────

    public Set<String> getBypassPlayers() { return bypassPlayers; }

    public boolean isBypassPlayer(String name) {
        // Lowercases the argument to match the stored form. For example, "Steve" and "STEVE" both
        // find "steve".
        return bypassPlayers.contains(name.toLowerCase());
    }

    public boolean addBypassPlayer(String name) {
        // The lowercased name is used for the cache check, the row and the cache, so "Steve" and
        // "steve" count as one player. The log message shows the name as it was given.
        String lower = name.toLowerCase();
        if (bypassPlayers.contains(lower)) return false;
        ensureConnected();
        try {
            String sql = type == DbType.SQLITE
                ? "INSERT OR IGNORE INTO renrofen_bypass_players(name, added) VALUES(?, ?)"
                : "INSERT IGNORE INTO renrofen_bypass_players(name, added) VALUES(?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, lower);
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
            bypassPlayers.add(lower);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[RenroFen] Failed to add bypass player: " + name, e);
            return false;
        }
    }

    public boolean removeBypassPlayer(String name) {
        String lower = name.toLowerCase();
        // Lowercased the same way as in addBypassPlayer before the cache check, so the removal
        // ignores case.
        if (!bypassPlayers.contains(lower)) return false;
        ensureConnected();
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM renrofen_bypass_players WHERE name = ?")) {
            ps.setString(1, lower);
            ps.executeUpdate();
            bypassPlayers.remove(lower);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[RenroFen] Failed to remove bypass player: " + name, e);
            return false;
        }
    }

    // ── Disconnect ───────────────────────────────────────────────────────────

    public void disconnect() {
        // Closes the connection without clearing the field. Any error from close is swallowed.
        if (connection != null) {
            try { connection.close(); } catch (SQLException ignored) {}
        }
    }

    public DbType getType() { return type; }
}
