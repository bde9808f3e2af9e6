/*
 * Keeps every recorded incident as a row of the mibelix_logs table so staff can look up past
 * violations after a restart. init reads the database section of config.yml and opens either the
 * SQLite file database.db in the plugin data folder or a MySQL server, creates the table if it is
 * missing and deletes rows older than the retention period; if any of that fails, a warning is
 * logged and logging stays off. logIncident hands each write to a scheduler worker thread, and the
 * two queries, which callers run on worker threads themselves, return the newest rows first. One
 * connection is shared by all those threads, so every use of it is synchronized on this manager.
 */
package net.mibelix.modules;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.mibelix.MibeLix;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class DatabaseManager {

    private final MibeLix plugin;
    /**
     * Null while logging is off: before init, when disabled or when connecting failed, and after
     * close.
     */
    private Connection connection;

    /**
     * Thread-safe, unlike SimpleDateFormat, because queries run on several worker threads.
     */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public DatabaseManager(MibeLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Connects as the database section says, creates the table and deletes rows older than
     * retention-days. Time is stored as epoch milliseconds and the table has no auto id, so the
     * same SQL runs on SQLite and MySQL/MariaDB.
     */
    public synchronized void init() {
        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("database.enabled", true)) return;
        try {
            if ("MYSQL".equalsIgnoreCase(config.getString("database.type", "SQLITE"))) {
                connection = DriverManager.getConnection("jdbc:mysql://"
                        + config.getString("database.mysql.host", "localhost") + ":"
                        + config.getInt("database.mysql.port", 3306) + "/"
                        + config.getString("database.mysql.database", "mibelix")
                        + "?useSSL=" + config.getBoolean("database.mysql.use-ssl", false),
                        config.getString("database.mysql.username", "root"),
                        config.getString("database.mysql.password", ""));
            } else {
                plugin.getDataFolder().mkdirs();
                connection = DriverManager.getConnection("jdbc:sqlite:"
                        + new File(plugin.getDataFolder(), "database.db").getAbsolutePath());
            }
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS mibelix_logs (log_time BIGINT NOT NULL, "
                        + "player_name VARCHAR(64), threat_type VARCHAR(64), details TEXT)");
            }
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM mibelix_logs WHERE log_time < ?")) {
                ps.setLong(1, System.currentTimeMillis() - config.getInt("database.retention-days", 30) * 86_400_000L);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[Database] Connection failed, incident logging disabled: " + e.getMessage());
            close();
        }
    }

    /**
     * Writes one row stamped with the current time on a worker thread; does nothing while logging
     * is off.
     */
    public void logIncident(String playerName, String type, String details) {
        if (connection == null) return;
        long time = System.currentTimeMillis();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (this) {
                if (connection == null) return;
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO mibelix_logs (log_time, player_name, threat_type, details) VALUES (?, ?, ?, ?)")) {
                    ps.setLong(1, time);
                    ps.setString(2, playerName);
                    ps.setString(3, type);
                    ps.setString(4, details);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().warning("[Database] Could not log incident: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns at most limit incidents of one player, newest first; the name matches in any case.
     */
    public List<LogEntry> queryPlayerHistory(String playerName, int limit) {
        return query("WHERE LOWER(player_name) = LOWER(?) ", playerName, limit);
    }

    /**
     * Returns at most limit incidents of all players, newest first.
     */
    public List<LogEntry> queryRecentLogs(int limit) {
        return query("", null, limit);
    }

    /**
     * Closes the connection and turns logging off; writes still queued are dropped.
     */
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            connection = null;
        }
    }

    /**
     * Runs the shared SELECT with an optional player filter; blocks, so callers use a worker
     * thread. An empty list means no rows, logging off or a failed query.
     */
    private synchronized List<LogEntry> query(String filter, String playerName, int limit) {
        List<LogEntry> entries = new ArrayList<>();
        if (connection == null) return entries;
        try (PreparedStatement ps = connection.prepareStatement("SELECT log_time, player_name, threat_type, details "
                + "FROM mibelix_logs " + filter + "ORDER BY log_time DESC LIMIT ?")) {
            int index = 1;
            if (playerName != null) ps.setString(index++, playerName);
            ps.setInt(index, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(new LogEntry(rs.getString(2), rs.getString(3), rs.getString(4),
                            TIME_FORMAT.format(Instant.ofEpochMilli(rs.getLong(1)))));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[Database] Query failed: " + e.getMessage());
        }
        return entries;
    }

    /**
     * One stored incident as the history and logs subcommands print it.
     */
    public static class LogEntry {
        public final String playerName;
        public final String threatType;
        public final String details;
        public final String formattedTime;

        private LogEntry(String playerName, String threatType, String details, String formattedTime) {
            this.playerName = playerName;
            this.threatType = threatType;
            this.details = details;
            this.formattedTime = formattedTime;
        }
    }
}
