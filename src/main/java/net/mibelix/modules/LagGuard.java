/*
 * Throttles lag sources per chunk as Bukkit events arrive. Redstone changes and piston moves are
 * counted per chunk in one-second windows and neutralised once a configured limit is passed.
 * Entity and item spawns are cancelled when the chunk already holds too many entities. Counters
 * live in concurrent maps keyed by "world:x:z", are created on first use, and are pruned by
 * cleanupOldData whenever a map grows past MAX_MAP_ENTRIES; settings are re-read from the config
 * on every event.
 */
package net.mibelix.modules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.Chunk;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

public class LagGuard implements Listener {
    private final MibeLix plugin;

    // One-second window trackers: (now - windowStart > 1000) resets counter
    private final Map<String, WindowRateCounter> redstoneCounters = new ConcurrentHashMap<>();
    private final Map<String, WindowRateCounter> pistonCounters = new ConcurrentHashMap<>();
    /**
     * Last alert time per key. Redstone uses the bare chunk key and pistons prefix it with
     * "piston:", so each kind has its own ten-second throttle per chunk.
     */
    private final Map<String, Long> lastAlertTime = new ConcurrentHashMap<>();
    /**
     * One counter for every chunk in every world. It zeroes redstone changes once more than 500
     * arrive in a window, independent of the per-chunk limit.
     */
    private final WindowRateCounter globalRedstoneCounter = new WindowRateCounter();

    private static final int MAX_MAP_ENTRIES = 2000;

    public LagGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        if (!plugin.getConfig().getBoolean("lag-protection.redstone-limiter.enabled", true))
            return;

        // Checked before the chunk counter, so changes stopped here are not counted against any
        // chunk and raise no alert.
        if (globalRedstoneCounter.incrementAndCheck(500)) {
            // BlockRedstoneEvent cannot be cancelled, so the change is suppressed by forcing the
            // new current to zero.
            event.setNewCurrent(0);
            return;
        }

        Chunk chunk = event.getBlock().getChunk();
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        int maxTicks = plugin.getConfig().getInt("lag-protection.redstone-limiter.max-ticks-per-chunk", 200);

        // Pruning only drops entries idle for over 20 seconds. While many chunks stay busy the map
        // can remain above the cap, and pruning then runs on every event.
        if (redstoneCounters.size() > MAX_MAP_ENTRIES)
            cleanupOldData();

        WindowRateCounter counter = redstoneCounters.computeIfAbsent(chunkKey, k -> new WindowRateCounter());
        // With the default 200, calls 1 to 200 in a window pass. From the 201st on, the current is
        // zeroed until the window rolls over.
        if (counter.incrementAndCheck(maxTicks)) {
            event.setNewCurrent(0);
            long now = System.currentTimeMillis();
            Long last = lastAlertTime.get(chunkKey);
            // Only the notification is throttled; every event over the limit is still suppressed.
            // Admins, stats and the webhook hear at most once per ten seconds per chunk.
            if (last == null || now - last > 10000) {
                lastAlertTime.put(chunkKey, now);
                plugin.alertAdmins("Anti-Lag: [" + chunkKey + "] High frequency Redstone Clock stopped.");
                plugin.getStatsManager().recordIncident("RedstoneClock", "REDSTONE_LAG", "Chunk: " + chunkKey);
                plugin.getDiscordWebhook().sendAlert("Redstone Clock Blocked", "World",
                        "Excessive Redstone Signal", "Location: " + chunkKey, 0xFFAA00);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        handlePiston(event.getBlock().getChunk(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        handlePiston(event.getBlock().getChunk(), event);
    }

    /**
     * Extend and retract share one counter per chunk. Over the limit the move is cancelled
     * outright; with the default 60, the 61st move within a window is cancelled.
     */
    private void handlePiston(Chunk chunk, Cancellable event) {
        if (!plugin.getConfig().getBoolean("lag-protection.piston-limiter.enabled", true))
            return;

        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        int maxMoves = plugin.getConfig().getInt("lag-protection.piston-limiter.max-piston-moves-per-chunk", 60);

        if (pistonCounters.size() > MAX_MAP_ENTRIES)
            cleanupOldData();

        WindowRateCounter counter = pistonCounters.computeIfAbsent(chunkKey, k -> new WindowRateCounter());
        if (counter.incrementAndCheck(maxMoves)) {
            event.setCancelled(true);
            long now = System.currentTimeMillis();
            Long last = lastAlertTime.get("piston:" + chunkKey);
            if (last == null || now - last > 10000) {
                lastAlertTime.put("piston:" + chunkKey, now);
                plugin.alertAdmins("Anti-Lag: [" + chunkKey + "] Piston lag machine frozen.");
                plugin.getStatsManager().recordIncident("PistonLoop", "REDSTONE_LAG", "Chunk: " + chunkKey);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!plugin.getConfig().getBoolean("lag-protection.chunk-entity-limiter.enabled", true))
            return;
        Chunk chunk = event.getLocation().getChunk();
        int max = plugin.getConfig().getInt("lag-protection.chunk-entity-limiter.max-entities-per-chunk", 100);
        // Every entity loaded in the chunk, players included, counts toward the limit. With the
        // default 100, a spawn is cancelled once the chunk already holds 101. Item spawns are
        // onItemSpawn's, with its headroom.
        if (chunk.getEntities().length > max && !(event instanceof ItemSpawnEvent)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!plugin.getConfig().getBoolean("lag-protection.chunk-entity-limiter.enabled", true))
            return;
        Chunk chunk = event.getLocation().getChunk();
        int max = plugin.getConfig().getInt("lag-protection.chunk-entity-limiter.max-entities-per-chunk", 100);
        // Dropped items get 20 entities of headroom over the shared limit: with the default 100
        // they are cancelled only from 121 entities.
        if (chunk.getEntities().length > (max + 20)) {
            event.setCancelled(true);
        }
    }

    /**
     * Sweeps all three maps, whichever handler triggered it. Alert times are kept for 45 seconds,
     * longer than their ten-second throttle, so dropping one never lets an alert fire early.
     */
    public void cleanupOldData() {
        long now = System.currentTimeMillis();
        // Clean up trackers that haven't been active in the last 20 seconds to free up
        // memory
        redstoneCounters.entrySet().removeIf(e -> (now - e.getValue().lastUpdate) > 20000);
        pistonCounters.entrySet().removeIf(e -> (now - e.getValue().lastUpdate) > 20000);
        lastAlertTime.entrySet().removeIf(e -> (now - e.getValue()) > 45000);
    }

    /**
     * Helper inner class for thread-safe rate limiting.
     * Resets every 1 second (20 ticks).
     */
    private static class WindowRateCounter {
        private int count = 0;
        private long windowStart = System.currentTimeMillis();
        private long lastUpdate = System.currentTimeMillis();

        /**
         * Fixed one-second window. The first call after more than 1000 ms starts a new window with
         * count 1 and always passes; otherwise the count grows and the call returns true once it
         * exceeds max. Synchronized because one counter is shared through the map by every caller
         * for that chunk.
         */
        public synchronized boolean incrementAndCheck(int max) {
            long now = System.currentTimeMillis();
            lastUpdate = now;
            if (now - windowStart > 1000) {
                count = 1;
                windowStart = now;
                return false;
            }
            count++;
            return count > max;
        }
    }
}
