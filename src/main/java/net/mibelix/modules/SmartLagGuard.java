/*
 * Switches an emergency lag mode on and off from the server's TPS and, while it is on, cuts the
 * work that explosions, item drops and mob spawns cause. The mode flag is written only by
 * updateTpsStatus, which has to be called regularly from outside; the event handlers just read it.
 * Two thresholds form a hysteresis band: the mode turns on below one and off only at or above the
 * other, and a TPS between them leaves it unchanged.
 */
package net.mibelix.modules;

import net.mibelix.MibeLix;
import net.mibelix.api.Compatibility;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

/**
 * SmartLagGuard — TPS-aware protection layer.
 *
 * When TPS falls below the configured emergency threshold (default 16),
 * emergency lag mode is enabled: explosion block damage is cleared, item
 * drops and creature spawns in crowded chunks are cancelled. The mode is
 * lifted once TPS reaches the restore threshold (default 19).
 */
public class SmartLagGuard implements Listener {

    private final MibeLix plugin;
    /**
     * Read by the event handlers and isEmergencyLagMode, written only in updateTpsStatus.
     */
    private boolean emergencyLagMode = false;
    /**
     * Time of the last activation alert, used to send at most one every 60 seconds.
     */
    private long lastAlertTime = 0L;

    public SmartLagGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if server is running under emergency lag.
     * Updates emergency state.
     */
    public void updateTpsStatus() {
        if (!plugin.getConfig().getBoolean("smart-lag.enabled", true)) {
            // Turning the feature off also clears an active emergency mode, without an alert.
            emergencyLagMode = false;
            return;
        }

        double[] tps = Compatibility.getTPS();
        // Uses the first value the TPS array returns; an empty array counts as a healthy 20.0.
        double currentTps = tps.length > 0 ? tps[0] : 20.0;

        double threshold = plugin.getConfig().getDouble("smart-lag.emergency-tps-threshold", 16.0);
        if (currentTps < threshold) {
            if (!emergencyLagMode) {
                emergencyLagMode = true;
                long now = System.currentTimeMillis();
                // The activation alert is throttled but the mode still switches. The restore alert
                // below is not throttled.
                if (now - lastAlertTime > 60000) {
                    plugin.alertAdmins("§c🚨 [SmartLag] Low TPS detected (" + String.format("%.2f", currentTps) + "). Emergency Lag Mode activated.");
                    lastAlertTime = now;
                }
            }
        } else if (currentTps >= plugin.getConfig().getDouble("smart-lag.restore-tps-threshold", 19.0)) {
            if (emergencyLagMode) {
                emergencyLagMode = false;
                plugin.alertAdmins("§a🟢 [SmartLag] Server TPS restored (" + String.format("%.2f", currentTps) + "). Restrictions lifted.");
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        if (!emergencyLagMode) return;
        if (!plugin.getConfig().getBoolean("smart-lag.cancel-explosions-under-lag", true)) return;

        // Clear block damage during lag to prevent chain reaction lag.
        event.blockList().clear();
        plugin.getStatsManager().recordIncident("Server", "CRASH", "SmartLag: Explosion Damage Cancelled");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!emergencyLagMode) return;
        if (!plugin.getConfig().getBoolean("smart-lag.limit-item-drops-under-lag", true)) return;

        // Limit dropped items in chunks during lag.
        Chunk chunk = event.getLocation().getChunk();
        // Counts every entity in the chunk, not only dropped items. The 36th entity and beyond
        // stop new drops.
        if (chunk != null && chunk.getEntities().length > 35) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!emergencyLagMode) return;
        
        // Creatures spawned by plugins are left alone.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) return;

        Chunk chunk = event.getLocation().getChunk();
        // Counts all entities in the chunk; more than 50 stops natural and other non-plugin
        // spawns.
        if (chunk != null && chunk.getEntities().length > 50) {
            event.setCancelled(true);
        }
    }

    public boolean isEmergencyLagMode() {
        return emergencyLagMode;
    }
}
