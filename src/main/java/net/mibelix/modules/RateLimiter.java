/*
 * Counts actions per player in fixed one-second windows, with separate counters for all packets,
 * for each packet type, for commands and for chat. Each check method creates the player's counter
 * on first use, increments it and returns true once the window's count goes over the given limit.
 * Callers pass the limit on every call, so one counter can be checked against different limits.
 * Only the global packet check prunes the maps, and only when they grow large; cleanupPlayer and
 * clearAll remove entries explicitly.
 */
package net.mibelix.modules;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * RateLimiter — Per-player packet/action rate limiting.
 *
 * Tracks packets per second per player across multiple packet categories.
 */
public class RateLimiter {

    // player UUID → counter; specific counters are keyed by packet type as well
    private final Map<UUID, WindowCounter> globalPacketCounters = new ConcurrentHashMap<>();
    /**
     * Two levels of maps, player then packet type, each created on demand.
     */
    private final Map<UUID, Map<String, WindowCounter>> specificPacketCounters = new ConcurrentHashMap<>();
    private final Map<UUID, WindowCounter> commandCounters = new ConcurrentHashMap<>();
    private final Map<UUID, WindowCounter> chatCounters = new ConcurrentHashMap<>();

    /**
     * Only the global map's size is compared with this limit; the other maps are pruned at the
     * same moment.
     */
    private static final int MAX_ENTRIES = 3000;

    public RateLimiter() {}

    // ── Global Packet Rate ────────────────────────────────────────────────────

    public boolean checkGlobalPacketRate(UUID player, int maxPerSec) {
        // Pruning happens before the player's own counter is created, so a new entry is never
        // removed on the same call.
        checkCapacity();
        return globalPacketCounters
            .computeIfAbsent(player, k -> new WindowCounter())
            .incrementAndCheck(maxPerSec);
    }

    // ── Specific Packet Rate ──────────────────────────────────────────────────

    public boolean checkSpecificPacketRate(UUID player, String packetType, int maxPerSec) {
        return specificPacketCounters
            .computeIfAbsent(player, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(packetType, k -> new WindowCounter())
            .incrementAndCheck(maxPerSec);
    }

    // ── Command Rate Limit ────────────────────────────────────────────────────

    public boolean checkCommandRate(UUID player, int maxPerSec) {
        return commandCounters
            .computeIfAbsent(player, k -> new WindowCounter())
            .incrementAndCheck(maxPerSec);
    }

    // ── Chat Rate Limit ───────────────────────────────────────────────────────

    public boolean checkChatRate(UUID player, int maxPerSec) {
        return chatCounters
            .computeIfAbsent(player, k -> new WindowCounter())
            .incrementAndCheck(maxPerSec);
    }

    // ── Capacity & Cleanup ────────────────────────────────────────────────────

    private void checkCapacity() {
        if (globalPacketCounters.size() > MAX_ENTRIES) {
            // Keeps only UUIDs of players the server reports as online, in all four maps.
            globalPacketCounters.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
            specificPacketCounters.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
            commandCounters.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
            chatCounters.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
        }
    }

    public void cleanupPlayer(UUID player) {
        globalPacketCounters.remove(player);
        specificPacketCounters.remove(player);
        commandCounters.remove(player);
        chatCounters.remove(player);
    }

    public void clearAll() {
        globalPacketCounters.clear();
        specificPacketCounters.clear();
        commandCounters.clear();
        chatCounters.clear();
    }

    // ── WindowCounter — fixed 1-second window ─────────────────────────────────

    public static class WindowCounter {
        /**
         * Counts events in the current window, starting from the counter's creation time.
         */
        private int count = 0;
        private long windowStart = System.currentTimeMillis();

        public synchronized boolean incrementAndCheck(int maxPerSec) {
            long now = System.currentTimeMillis();
            // A gap of more than 1000 ms starts a new window that already counts this call, and
            // that call is always allowed. With a limit of 3, calls one to three in a window
            // return false and the fourth returns true.
            if (now - windowStart > 1000) {
                count = 1;
                windowStart = now;
                return false;
            }
            count++;
            return count > maxPerSec;
        }

        public synchronized int getCount() { return count; }
    }
}
