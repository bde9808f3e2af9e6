/*
 * Counts blocked incidents into six category totals and keeps a rolling list of the latest twenty,
 * each stamped with the time of day. Detection code calls recordIncident with a type string. The
 * switch maps several type names onto one counter, the record is appended to the bounded list, and
 * the same data goes to the plugin's database manager when one is present. Getters expose the
 * counters, their sum and the live recent list for display.
 */
package net.mibelix.modules;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.mibelix.MibeLix;

public class StatsManager {

    private final MibeLix plugin;
    /**
     * Atomic counters let incidents be recorded from several threads without locking; the shown
     * code only ever increments them.
     */
    private final AtomicLong blockedCrashes = new AtomicLong(0);
    private final AtomicLong blockedBots = new AtomicLong(0);
    private final AtomicLong blockedPacketFloods = new AtomicLong(0);
    private final AtomicLong blockedNbtExploits = new AtomicLong(0);
    private final AtomicLong blockedRedstoneLags = new AtomicLong(0);
    private final AtomicLong blockedCommands = new AtomicLong(0);

    private final List<IncidentRecord> recentIncidents = new CopyOnWriteArrayList<IncidentRecord>();
    /**
     * Formats only the time of day, so records from different days carry no date.
     */
    private final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final int MAX_RECENT = 20;

    public StatsManager(MibeLix plugin) {
        this.plugin = plugin;
    }

    public void recordIncident(String playerName, String type, String details) {
        // The upper-cased copy only picks the counter; the stored record keeps the caller's
        // original spelling. A type that matches no case, e.g. "SPAM", bumps no counter but is
        // still listed and logged.
        String normalizedType = type.toUpperCase();
        switch (normalizedType) {
            case "CRASH":
            case "LOG4J":
                blockedCrashes.incrementAndGet();
                break;
            case "BOT":
            case "BOTNET_SUBNET":
                blockedBots.incrementAndGet();
                break;
            case "PACKET_FLOOD":
            case "AUTO_CLICKER":
            case "FAST_BREAK":
            case "FAST_PLACE":
            case "NETTY_FRAME":
                blockedPacketFloods.incrementAndGet();
                break;
            case "NBT_EXPLOIT":
            case "DUPLICATION":
                blockedNbtExploits.incrementAndGet();
                break;
            case "REDSTONE_LAG":
                blockedRedstoneLags.incrementAndGet();
                break;
            case "COMMAND":
                blockedCommands.incrementAndGet();
                break;
        }

        // Dropping index 0 before adding keeps at most MAX_RECENT entries, oldest first: with 20
        // stored, the oldest goes and the new one becomes the 20th.
        if (recentIncidents.size() >= MAX_RECENT) {
            recentIncidents.remove(0);
        }
        recentIncidents.add(new IncidentRecord(playerName, type, details, LocalTime.now().format(timeFormat)));

        // Persistent storage via the database manager
        if (plugin != null && plugin.getDatabaseManager() != null) {
            plugin.getDatabaseManager().logIncident(playerName, type, details);
        }
    }

    public long getBlockedCrashes() {
        return blockedCrashes.get();
    }

    public long getBlockedBots() {
        return blockedBots.get();
    }

    public long getBlockedPacketFloods() {
        return blockedPacketFloods.get();
    }

    public long getBlockedNbtExploits() {
        return blockedNbtExploits.get();
    }

    public long getBlockedRedstoneLags() {
        return blockedRedstoneLags.get();
    }

    public long getBlockedCommands() {
        return blockedCommands.get();
    }

    /**
     * These are six separate reads, so during concurrent recording the sum may not match the
     * counters at any single moment.
     */
    public long getTotalBlocked() {
        return blockedCrashes.get() + blockedBots.get() + blockedPacketFloods.get()
                + blockedNbtExploits.get() + blockedRedstoneLags.get() + blockedCommands.get();
    }

    /**
     * Returns the backing list itself; a loop over it walks a snapshot, so records added during
     * that loop do not appear in it.
     */
    public List<IncidentRecord> getRecentIncidents() {
        return recentIncidents;
    }

    // ─── Record class ──────────────────────────────────────────────────────
    public static class IncidentRecord {
        private final String playerName;
        private final String type;
        private final String details;
        private final String time;

        public IncidentRecord(String playerName, String type, String details, String time) {
            this.playerName = playerName;
            this.type = type;
            this.details = details;
            this.time = time;
        }

        public String getPlayerName() {
            return playerName;
        }

        public String getType() {
            return type;
        }

        public String getDetails() {
            return details;
        }

        public String getTime() {
            return time;
        }
    }
}
