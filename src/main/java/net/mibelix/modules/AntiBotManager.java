/*
 * Screens each incoming connection and returns a kick message to refuse it, or null to let it in.
 * Checks run in a fixed order and stop at the first failure: feature switch, address present,
 * proxy allowlist, name length, name regex, invisible characters, a global joins-per-second
 * counter, a per-IP joins-per-minute tracker, and finally the threat intelligence service. The
 * global counter is guarded by synchronized(this), and per-IP trackers live in a concurrent map
 * held near MAX_IP_ENTRIES. The name regex is compiled only in the constructor and updatePattern,
 * so a changed config regex takes effect only after updatePattern runs.
 */
package net.mibelix.modules;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.mibelix.MibeLix;
import net.mibelix.config.ConfigManager;

public class AntiBotManager {

    private final MibeLix plugin;
    private final Map<String, IpJoinTracker> ipTrackers = new ConcurrentHashMap<>();
    /**
     * Upper bound on tracked IPs, checked before each new tracker is added.
     */
    private static final int MAX_IP_ENTRIES = 3000;
    /**
     * Joins counted in the current one-second window, restarted by the first join after the window
     * ends.
     */
    private volatile int globalJoinsThisSecond = 0;
    private volatile long lastGlobalReset = System.currentTimeMillis();
    /**
     * Set when the global limit is passed and cleared only at the next window restart.
     */
    private volatile boolean underAttack = false;

    private Pattern compiledNamePattern;

    public AntiBotManager(MibeLix plugin) {
        this.plugin = plugin;
        updatePattern();
    }

    /**
     * If the configured regex fails to compile, the built-in 3 to 16 character pattern is used
     * instead.
     */
    public void updatePattern() {
        try {
            compiledNamePattern = Pattern.compile(plugin.getConfigManager().getNameRegex());
        } catch (Exception e) {
            compiledNamePattern = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");
        }
    }

    public String checkConnection(String playerName, InetAddress address) {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isAntiBotEnabled()) return null;

        // A connection with no address is refused with the bot message.
        if (address == null) return config.getKickMessageBot();

        String ipStr = address.getHostAddress();

        if (config.isEnforceProxyOnly()) {
            boolean isProxy = false;
            for (String allowed : config.getAllowedProxyIps()) {
                // A full address matches only itself; an entry ending in a dot or colon, such as
                // "10.", is a prefix.
                if (ipStr.equals(allowed) || ((allowed.endsWith(".") || allowed.endsWith(":")) && ipStr.startsWith(allowed))) {
                    isProxy = true;
                    break;
                }
            }
            if (!isProxy) return config.getLanguageManager().get("proxy_only");
        }

        // The length check comes first, so a null name never reaches the matcher.
        if (playerName == null || playerName.length() < 3 || playerName.length() > 16) {
            return config.getKickMessageExploit();
        }

        if (compiledNamePattern != null && !compiledNamePattern.matcher(playerName).matches()) {
            return config.getKickMessageExploit();
        }

        if (config.isBlockInvisibleNames() && hasInvisibleCharacters(playerName)) {
            return config.getKickMessageExploit();
        }

        long now = System.currentTimeMillis();
        // The lock makes the counter update and window reset one atomic step across concurrent
        // logins.
        synchronized (this) {
            // With a limit of 5, the first join after a 1000 ms gap resets the count to 1, joins 2
            // to 5 pass, and the sixth and every later join in that window are refused, each with
            // its own alert and incident.
            if (now - lastGlobalReset > 1000L) {
                globalJoinsThisSecond = 1;
                lastGlobalReset = now;
                underAttack = false;
            } else {
                globalJoinsThisSecond++;
                int limit = config.getMaxGlobalJoinsPerSecond();
                if (globalJoinsThisSecond > limit) {
                    underAttack = true;
                    plugin.alertAdmins("Anti-Bot: Global join flood (" + globalJoinsThisSecond + "/s) - Attack Shield Active");
                    plugin.getStatsManager().recordIncident("BotSwarm", "BOT", "Global Join Flood (" + globalJoinsThisSecond + "/s)");
                    return config.getKickMessageBot();
                }
            }
        }

        // Idle trackers are purged first; if the map is still over the cap, every tracker is
        // dropped, which resets all per-IP counts.
        if (ipTrackers.size() > MAX_IP_ENTRIES) {
            cleanupOldEntries();
            if (ipTrackers.size() > MAX_IP_ENTRIES) {
                ipTrackers.clear();
            }
        }

        IpJoinTracker tracker = ipTrackers.computeIfAbsent(ipStr, k -> new IpJoinTracker());
        // An IP over its per-minute limit is quarantined for 120 through threat intelligence and
        // refused.
        if (tracker.recordAndCheck(config.getMaxJoinsPerIpPerMinute())) {
            plugin.alertAdmins("Anti-Bot: Excessive joins from " + ipStr);
            plugin.getStatsManager().recordIncident(playerName, "BOT", "IP Rate Exceeded: " + ipStr);
            plugin.getThreatIntelligence().quarantineIp(ipStr, 120);
            return config.getKickMessageBot();
        }

        // Last check: a non-null message from threat intelligence becomes the kick reason.
        String threatMessage = plugin.getThreatIntelligence().analyzeConnection(playerName, address);
        if (threatMessage != null) {
            return threatMessage;
        }

        return null;
    }

    /**
     * Flags ISO control characters, whitespace, zero-width space, zero-width non-joiner,
     * zero-width joiner and the byte order mark.
     */
    private boolean hasInvisibleCharacters(String name) {
        for (char c : name.toCharArray()) {
            if (Character.isISOControl(c) || Character.isWhitespace(c)) {
                return true;
            }
            if (c == '\u200B' || c == '\u200C' || c == '\u200D' || c == '\uFEFF') {
                return true;
            }
        }
        return false;
    }

    public boolean isUnderAttack() { return underAttack; }

    /**
     * Drops trackers whose last join is more than 60 seconds old.
     */
    public void cleanupOldEntries() {
        long now = System.currentTimeMillis();
        ipTrackers.entrySet().removeIf(entry -> (now - entry.getValue().lastJoinTime > 60_000L));
    }

    /**
     * lastGlobalReset is left unchanged, so the current one-second window continues with the count
     * at zero.
     */
    public void clear() {
        ipTrackers.clear();
        globalJoinsThisSecond = 0;
        underAttack = false;
    }

    /**
     * Fixed, not sliding, one-minute window per IP, starting when the tracker is created or at the
     * first join after 60 seconds. With a limit of 3, joins one to three pass and a fourth in the
     * same window returns true.
     */
    private static class IpJoinTracker {
        private int count = 0;
        private long windowStart = System.currentTimeMillis();
        private long lastJoinTime = System.currentTimeMillis();

        public synchronized boolean recordAndCheck(int limit) {
            long now = System.currentTimeMillis();
            // Updated before the window check so cleanupOldEntries sees every join, refused ones
            // included.
            lastJoinTime = now;
            if (now - windowStart > 60_000L) {
                // The first join of a new window always passes, whatever the limit.
                count = 1;
                windowStart = now;
                return false;
            }
            count++;
            return count > limit;
        }
    }
}
