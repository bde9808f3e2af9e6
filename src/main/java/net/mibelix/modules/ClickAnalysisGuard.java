/*
 * Detects auto-clicking from click timing. analyzeClick is called once per click action and keeps
 * one ClickProfile per player UUID, which tracks clicks in the last second (CPS) and the last 20
 * gaps between clicks under 500 ms. A click is reported as blocked when CPS is over the configured
 * maximum, or when fast clicking is so steady that the gaps' standard deviation falls below the
 * configured minimum. Profiles leave the map through removePlayer, or through cleanup once idle
 * over 60 seconds, which also runs when the map grows past 3000.
 */
package net.mibelix.modules;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.entity.Player;

public class ClickAnalysisGuard {

    private final MibeLix plugin;
    private final Map<UUID, ClickProfile> profiles = new ConcurrentHashMap<>();
    private static final int MAX_PROFILES = 3000;

    public ClickAnalysisGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    public boolean analyzeClick(Player player, String actionType) {
        if (player == null) return false;
        if (!plugin.getConfig().getBoolean("packet-protection.auto-clicker.enabled", true)) return false;

        UUID uuid = player.getUniqueId();
        // Only idle profiles are pruned, so the map can stay above the cap if every player is
        // active.
        if (profiles.size() > MAX_PROFILES) cleanup();

        ClickProfile profile = profiles.computeIfAbsent(uuid, k -> new ClickProfile());
        long now = System.currentTimeMillis();
        ClickResult result = profile.recordAndAnalyze(now);

        int maxCps = plugin.getConfig().getInt("packet-protection.auto-clicker.max-cps", 22);
        double minDeviation = plugin.getConfig().getDouble("packet-protection.auto-clicker.min-standard-deviation", 2.2);

        // Strictly greater: with the default 22, a 23rd click inside one second is blocked. This
        // branch alerts on every blocked click with no throttle.
        if (result.cps > maxCps) {
            plugin.alertAdmins(player.getName() + " excessive CPS (" + result.cps + " CPS - " + actionType + " blocked)");
            plugin.getStatsManager().recordIncident(player.getName(), "AUTO_CLICKER", "Excessive CPS: " + result.cps);
            return true;
        }

        // Requires at least 12 CPS and 15 recorded gaps; e.g. gaps all of 80 ms give a deviation
        // of 0, below the default 2.2, so the click is blocked.
        if (result.cps >= 12 && result.samplesCount >= 15 && result.standardDeviation < minDeviation) {
            // Alerts are limited to one per 4 seconds per profile, but every matching click is
            // still blocked.
            if (now - profile.lastMacroAlert > 4000L) {
                profile.lastMacroAlert = now;
                plugin.alertAdmins(player.getName() + " robotic macro/auto-clicker detected (" + result.cps + " CPS, Dev: " + String.format(Locale.US, "%.2f", result.standardDeviation) + "ms)");
                plugin.getStatsManager().recordIncident(player.getName(), "AUTO_CLICKER", "Robotic Macro (Dev: " + String.format(Locale.US, "%.2f", result.standardDeviation) + "ms)");
                plugin.getDiscordWebhook().sendAlert("Auto-Clicker Detected", player.getName(), "Robotic Click Deviation", "Speed: " + result.cps + " CPS | Dev: " + String.format(Locale.US, "%.2f", result.standardDeviation) + "ms", 0xFFAA00);
            }
            return true;
        }

        return false;
    }

    public void removePlayer(UUID uuid) {
        profiles.remove(uuid);
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        profiles.entrySet().removeIf(e -> (now - e.getValue().lastClickTime > 60_000L));
    }

    private static class ClickProfile {
        private final ArrayDeque<Long> clickTimestamps = new ArrayDeque<>(35);
        private final ArrayDeque<Long> intervals = new ArrayDeque<>(20);
        /**
         * Starts at creation time, so the first click's gap is near zero and is dropped when
         * exactly zero.
         */
        private long lastClickTime = System.currentTimeMillis();
        private long lastMacroAlert = 0L;

        /**
         * Synchronized so concurrent calls for one player cannot corrupt the two deques.
         */
        public synchronized ClickResult recordAndAnalyze(long now) {
            long delta = now - lastClickTime;
            lastClickTime = now;

            clickTimestamps.addLast(now);
            // Timestamps older than 1000 ms are dropped, so the size, this click included, is the
            // CPS.
            while (!clickTimestamps.isEmpty() && now - clickTimestamps.peekFirst() > 1000L) {
                clickTimestamps.pollFirst();
            }
            int currentCps = clickTimestamps.size();

            // Zero gaps and pauses of 500 ms or more are left out, and the queue keeps the newest
            // 20.
            if (delta > 0 && delta < 500L) {
                intervals.addLast(delta);
                if (intervals.size() > 20) intervals.pollFirst();
            }

            // The value 99.0 stands whenever fewer than 10 gaps exist.
            double deviation = 99.0;
            int samples = intervals.size();
            if (samples >= 10) {
                double sum = 0.0;
                for (long val : intervals) sum += val;
                double mean = sum / samples;

                double sqSum = 0.0;
                for (long val : intervals) {
                    double diff = val - mean;
                    sqSum += (diff * diff);
                }
                // Population deviation divides by n; e.g. ten gaps alternating 45 and 55 ms give a
                // mean of 50 and a deviation of 5 ms.
                deviation = Math.sqrt(sqSum / samples);
            }

            return new ClickResult(currentCps, deviation, samples);
        }
    }

    private static class ClickResult {
        final int cps;
        final double standardDeviation;
        final int samplesCount;

        ClickResult(int cps, double standardDeviation, int samplesCount) {
            this.cps = cps;
            this.standardDeviation = standardDeviation;
            this.samplesCount = samplesCount;
        }
    }
}
