/*
 * Screens player logins for bot behaviour using per-IP and per-subnet state kept in concurrent
 * maps. The handshake hook stores an arrival time per IP. analyzeConnection, run later at login,
 * first rejects quarantined IPs, then compares the login with that stored time, then counts joins
 * per subnet. Either detection quarantines the IP, alerts staff and records a stats incident. A
 * subnet flood also starts a timed attack mode that tightens the subnet limit, and cleanupOldData
 * prunes all three maps by age.
 */
package net.mibelix.modules;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

public class ThreatIntelligence {

    private final MibeLix plugin;

    // Storage to track handshake request timings
    private final Map<String, Long> handshakeTimestamps = new ConcurrentHashMap<String, Long>();
    // Tracks IP addresses connecting from specific IP subnets (to detect
    // distributed botnets)
    private final Map<String, SubnetTracker> subnetTrackers = new ConcurrentHashMap<String, SubnetTracker>();

    // Maps Suspect IP -> System timestamp when quarantine expires
    private final Map<String, Long> quarantinedIps = new ConcurrentHashMap<String, Long>();

    // Adaptive attack tracking
    private volatile boolean underAttack = false;
    /**
     * Millisecond deadline after which isUnderAttack turns attack mode off; each trigger pushes it
     * forward.
     */
    private volatile long attackModeExpires = 0;
    private volatile int loginsPassedUnderAttack = 0;

    /**
     * Above this size, a new handshake triggers a prune of all three maps.
     */
    private static final int MAX_MAP_ENTRIES = 5000;

    public ThreatIntelligence(MibeLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Records the handshake arrival time used by the timing protection.
     */
    public void recordHandshake(InetSocketAddress address) {
        if (address == null || address.getAddress() == null)
            return;
        String ip = address.getAddress().getHostAddress();
        handshakeTimestamps.put(ip, System.currentTimeMillis());

        // Periodic cleanup when the map grows too large to prevent heap leakage
        if (handshakeTimestamps.size() > MAX_MAP_ENTRIES) {
            cleanupOldData();
        }
    }

    /**
     * Executes automated threat analysis tree.
     * 
     * @return null if allowed, or a kick reason string if blocked.
     */
    public String analyzeConnection(String playerName, InetAddress address) {
        if (address == null)
            return "§cInvalid IP address.";
        String ip = address.getHostAddress();
        long currentTime = System.currentTimeMillis();

        // 1. Is this IP quarantined previously for suspicious activity?
        Long quarantineExpiry = quarantinedIps.get(ip);
        if (quarantineExpiry != null) {
            if (currentTime < quarantineExpiry) {
                // Integer division rounds down, so 90,500 ms left is shown as 90 seconds.
                long remainingSeconds = (quarantineExpiry - currentTime) / 1000;
                return plugin.getConfigManager().getLanguageManager().get("quarantine_msg").replace("{seconds}",
                        String.valueOf(remainingSeconds));
            } else {
                // An expired entry is removed on the spot, so the IP goes on to the other checks.
                quarantinedIps.remove(ip);
            }
        }

        // Local test connection (localhost / 127.0.0.1 / 192.168 / 10.) bypass
        boolean isLocal = ip.equals("127.0.0.1") || ip.equals("localhost") ||
                ip.startsWith("192.168.") || ip.startsWith("10.");

        // 2. Timing Handshake Bot Check (0ms Exploit)
        if (!isLocal && plugin.getConfig().getBoolean("anti-bot.timing-protection.enabled", true)) {
            // remove lets each stored handshake time count for one login only. With no stored
            // time, e.g. no handshake seen or one already used, the check is skipped.
            Long handshakeStart = handshakeTimestamps.remove(ip);
            if (handshakeStart != null) {
                long elapsed = currentTime - handshakeStart;
                int minDurationMs = plugin.getConfig().getInt("anti-bot.timing-protection.min-handshake-duration-ms",
                        25);

                // With the default 25 ms, a handshake at t and a login at t+10 give elapsed 10,
                // which quarantines the IP for 120 seconds and refuses it.
                if (elapsed < minDurationMs) {
                    // Zero ms Bot detected!
                    quarantineIp(ip, 120); // Quarantine for 2 minutes
                    plugin.alertAdmins("§4[Anti-Bot] §c" + playerName + " (" + ip + ") 0.0ms Handshake Bot blocked ("
                            + elapsed + "ms)");

                    plugin.getStatsManager().recordIncident(playerName, "BOT",
                            "0ms Handshake Timing (" + elapsed + "ms)");
                    plugin.getDiscordWebhook().sendAlert("0ms Handshake Bot Blocked", playerName,
                            "Handshake Timing Exploit", "IP: " + maskIp(ip) + " | Elapsed: " + elapsed + "ms", 0xFF0000);

                    return plugin.getConfigManager().getLanguageManager().get("timing_bot_msg");
                }
            }
        }

        // 3. Subnet Flood Check (Distributed Bot Flood)
        if (!isLocal && plugin.getConfig().getBoolean("anti-bot.subnet-protection.enabled", true)) {
            String subnet = extractSubnet(ip);
            // computeIfAbsent creates one tracker per subnet atomically, so concurrent joins from
            // the same subnet share a counter.
            SubnetTracker tracker = subnetTrackers.computeIfAbsent(subnet, k -> new SubnetTracker());

            // Read through isUnderAttack, which ends attack mode once its time is past.
            int maxJoins = isUnderAttack()
                    ? plugin.getConfig().getInt("anti-bot.subnet-protection.max-joins-under-attack", 2)
                    : plugin.getConfig().getInt("anti-bot.subnet-protection.max-joins-per-subnet-per-minute", 6);

            if (tracker.recordAndCheck(maxJoins)) {
                // Subnet Flood Detected! Quarantine the joining IP
                quarantineIp(ip, 180);
                triggerAttackMode(); // Instantly switch into high-defense mode

                plugin.alertAdmins("§4[Anti-Bot] §c" + subnet + " distributed botnet flood blocked.");

                plugin.getStatsManager().recordIncident(playerName, "BOTNET_SUBNET", "Subnet Limit: " + subnet);
                return plugin.getConfigManager().getLanguageManager().get("subnet_flood_msg");
            }
        }

        if (isUnderAttack()) {
            // Counts logins that pass every check while attack mode is on.
            loginsPassedUnderAttack++;
        }

        return null; // Safe, allow login
    }

    /**
     * Enables adaptive extra-strict attack mode protection for the configured
     * number of seconds.
     */
    public synchronized void triggerAttackMode() {
        long currentTime = System.currentTimeMillis();
        int durationSecs = plugin.getConfig().getInt("anti-bot.attack-mode.duration-seconds", 60);
        // Each call resets the deadline to now plus the duration, so repeated floods keep the mode
        // on; the default of 60 gives 60,000 ms.
        attackModeExpires = currentTime + (durationSecs * 1000L);

        // The alerts, webhook message and network sync fire only when the mode goes from off to
        // on, not when it is extended.
        if (!underAttack) {
            underAttack = true;
            plugin.alertAdmins("§c🚨 [TCG-Security] Dynamic Attack Mode Activated.");
            plugin.getDiscordWebhook().sendAlert("ATTACK MODE ACTIVATED",
                    "Security Shield", "Bot Flood Detected", "Duration: " + durationSecs + "s", 0xFF0000);

            // Sync attack mode to the rest of the network
            if (plugin.getProxyBridge() != null) {
                plugin.getProxyBridge().syncAttackModeToNetwork();
            }
        }
    }

    /**
     * Quarantines an IP address for specified seconds.
     */
    public void quarantineIp(String ip, int seconds) {
        if (ip == null)
            return;
        quarantinedIps.put(ip, System.currentTimeMillis() + (seconds * 1000L));
    }

    /**
     * Checks if the server is currently under automated high-defense.
     */
    public boolean isUnderAttack() {
        // The unsynchronised test keeps the common path lock-free. The second test, inside the
        // lock that triggerAttackMode also holds, makes sure a trigger racing with expiry is not
        // undone and that the restore alert is sent once.
        if (underAttack && System.currentTimeMillis() > attackModeExpires) {
            synchronized (this) {
                if (underAttack && System.currentTimeMillis() > attackModeExpires) {
                    underAttack = false;
                    plugin.alertAdmins("§a🛡️ [TCG-Security] Attack ended. Normal mode restored.");
                }
            }
        }
        return underAttack;
    }

    /**
     * Extracts subnet from IP:
     * - IPv4: "203.0.113.4" -> "203.0.113.0/24"
     * - IPv6: "2001:db8:1234:5678::1" -> "2001:db8:1234::/48"
     */
    public static String extractSubnet(String ip) {
        if (ip == null)
            return "unknown";
        // Any string containing a dot is treated as IPv4 and its last part is dropped; IPv6 keeps
        // the first three groups. Input matching neither form, e.g. "abc", comes back unchanged
        // and becomes its own key.
        if (ip.contains(".")) {
            // IPv4
            int lastDot = ip.lastIndexOf('.');
            if (lastDot > 0) {
                return ip.substring(0, lastDot) + ".0/24";
            }
        } else if (ip.contains(":")) {
            // IPv6
            String[] parts = ip.split(":");
            if (parts.length >= 3) {
                return parts[0] + ":" + parts[1] + ":" + parts[2] + "::/48";
            }
        }
        return ip;
    }

    // Mask IPv4 for Discord webhook alerts
    private String maskIp(String ip) {
        if (ip == null)
            return "***";
        int lastDot = ip.lastIndexOf('.');
        if (lastDot > 0) {
            return ip.substring(0, lastDot) + ".***";
        }
        return ip;
    }

    // Cleans up old metadata to maintain low heap consumption
    public void cleanupOldData() {
        long currentTime = System.currentTimeMillis();
        // Handshake timings older than 30 seconds
        handshakeTimestamps.entrySet().removeIf(entry -> currentTime - entry.getValue() > 30000L);
        // Inactive subnet trackers older than 1 minute
        subnetTrackers.entrySet().removeIf(entry -> currentTime - entry.getValue().lastJoinTime > 60000L);
        // Expired IP quarantines
        quarantinedIps.entrySet().removeIf(entry -> currentTime > entry.getValue());
    }

    public void clearAll() {
        handshakeTimestamps.clear();
        subnetTrackers.clear();
        quarantinedIps.clear();
        // Resets the flag but leaves attackModeExpires and loginsPassedUnderAttack as they are.
        underAttack = false;
    }

    /**
     * Rate tracker for a specific Subnet.
     */
    private static class SubnetTracker {
        /**
         * The window starts when the tracker is created; count holds the joins seen in the current
         * 60-second window.
         */
        private int count = 0;
        private long windowStart = System.currentTimeMillis();
        private long lastJoinTime = System.currentTimeMillis();

        public synchronized boolean recordAndCheck(int maxJoins) {
            long currentTime = System.currentTimeMillis();
            lastJoinTime = currentTime;

            // Reset counting window every 60 seconds
            if (currentTime - windowStart > 60000L) {
                count = 1;
                windowStart = currentTime;
                return false;
            }

            count++;
            // With maxJoins 6, a new tracker's first seven joins within a minute give counts 1 to
            // 7. Only the seventh returns true, and so does every later join in that window.
            return count > maxJoins;
        }
    }
}
