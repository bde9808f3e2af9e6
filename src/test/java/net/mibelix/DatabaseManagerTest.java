package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import net.mibelix.modules.StatsManager;

class DatabaseManagerTest extends ServerTest {

    /** Records incidents as the detections do and waits until the worker threads stored them. */
    private void record(int count, String player) throws Exception {
        int before = MibeLix.getInstance().getDatabaseManager().queryRecentLogs(1000).size();
        StatsManager stats = MibeLix.getInstance().getStatsManager();
        for (int i = 0; i < count; i++) {
            stats.recordIncident(player, "BOT", "incident " + i);
            Thread.sleep(2);
        }
        long end = System.currentTimeMillis() + 5000;
        while (MibeLix.getInstance().getDatabaseManager().queryRecentLogs(1000).size() < before + count
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Runs a logs or history line and returns the entry lines its worker thread prints. */
    private List<String> entries(String line) throws Exception {
        int from = h.lines.size();
        h.run(line);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<String> out = h.since(from);
            if (out.stream().anyMatch(l -> l.contains("No security"))) return List.of(out.get(out.size() - 1));
            if (out.stream().filter(l -> l.startsWith("-----")).count() == 2) {
                return out.subList(3, out.size() - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to " + line);
    }

    @Test
    void incidentsAreListedNewestFirstAndKeptOverARestart() throws Exception {
        assertEquals(List.of("[TCG-Security] No security logs recorded yet."), entries("guard logs"));
        record(35, "Steve");
        record(1, "Alex");

        List<String> logs = entries("guard logs");
        assertEquals(8, logs.size());
        assertTrue(logs.get(0).matches("» \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] Alex - BOT \\(incident 0\\)"), logs.get(0));
        assertTrue(logs.get(1).endsWith("Steve - BOT (incident 34)"));
        assertEquals(12, entries("guard logs 12").size());
        assertEquals(30, entries("guard logs 50").size());
        assertEquals(8, entries("guard logs abc").size());

        List<String> history = entries("guard history steve");
        assertEquals(8, history.size());
        assertTrue(history.get(0).endsWith("] BOT | incident 34"), history.get(0));
        assertEquals(List.of("[TCG-Security] No security violations recorded for Bob."), entries("guard history Bob"));

        h.restart();
        assertEquals(30, entries("guard logs 30").size());
    }

    @Test
    void rowsPastTheRetentionAreDeletedAtInit() throws Exception {
        h.run("stop");
        long day = 86_400_000L;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(h.dataFolder, "database.db"));
                PreparedStatement ps = c.prepareStatement("INSERT INTO mibelix_logs VALUES (?, ?, ?, ?)")) {
            for (Object[] row : new Object[][] {{31, "Old"}, {29, "Recent"}}) {
                ps.setLong(1, System.currentTimeMillis() - (Integer) row[0] * day);
                ps.setString(2, (String) row[1]);
                ps.setString(3, "BOT");
                ps.setString(4, "aged row");
                ps.executeUpdate();
            }
        }
        h.start();
        List<String> logs = entries("guard logs");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).contains("Recent - BOT (aged row)"));
    }

    @Test
    void loggingIsOffWhenDisabledOrTheDatabaseCannotBeReached() throws Exception {
        h.config("database.enabled", false);
        h.restart();
        MibeLix.getInstance().getStatsManager().recordIncident("Steve", "BOT", "incident 0");
        assertEquals(List.of("[TCG-Security] No security logs recorded yet."), entries("guard logs"));

        h.config("database.enabled", true);
        h.config("database.type", "MYSQL");
        h.config("database.mysql.host", "127.0.0.1");
        h.config("database.mysql.port", 1);
        h.restart();
        h.await("[MibeLix] [Database] Connection failed, incident logging disabled", 100);
        h.await("MibeLix Enterprise v1.0.0 Enabled.", 100);
        MibeLix.getInstance().getStatsManager().recordIncident("Steve", "BOT", "incident 0");
        assertEquals(List.of("[TCG-Security] No security violations recorded for Steve."), entries("guard history Steve"));
    }

    /** Needs the MariaDB server .ci/run starts; MIBELIX_MYSQL names it as HOST:PORT. */
    @Test
    @EnabledIfEnvironmentVariable(named = "MIBELIX_MYSQL", matches = ".+:\\d+")
    void mysqlKeepsIncidents() throws Exception {
        String[] server = System.getenv("MIBELIX_MYSQL").split(":");
        h.config("database.type", "MYSQL");
        h.config("database.mysql.host", server[0]);
        h.config("database.mysql.port", Integer.parseInt(server[1]));
        h.config("database.mysql.database", "mibelix_test");
        h.config("database.mysql.username", "mibelix");
        h.config("database.mysql.password", "mibelix");
        h.restart();
        String name = "Maria" + (System.currentTimeMillis() % 100000);
        record(2, name);
        h.restart();
        List<String> history = entries("guard history " + name);
        assertEquals(2, history.size());
        assertTrue(history.get(0).endsWith("] BOT | incident 1"));
    }
}
