/*
 * Cancels a fixed set of exploit-style commands from non-admin players and answers with the
 * unknown-command message, so the player is not told that anything was caught. Each hit alerts
 * admins, records an incident and adds a strike for the player's UUID. Strikes are kept only while
 * each hit comes within 30 seconds of the previous one. At three strikes, if kicking is enabled,
 * it sends a webhook alert, quarantines the IP for 300 and kicks the player.
 */
package net.mibelix.modules;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Intercepts commands used by attackers to probe or exploit the server.
 * Replies with the unknown-command message while counting strikes against the sender.
 */
public class HoneypotGuard implements Listener {

    private final MibeLix plugin;
    /**
     * Both maps are keyed by player UUID and use ConcurrentHashMap. The strike count and the time
     * of the last strike are stored separately and updated together on each hit.
     */
    private final Map<UUID, Integer> honeypotStrikes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastStrikeTime = new ConcurrentHashMap<>();

    // Blacklist of attacker commands
    private static final Set<String> HONEYPOT_COMMANDS = new HashSet<>(Arrays.asList(
            "//calc", "//eval", "/.", "/pex promote", "/pex user *", "/system", "/eval", 
            "/plugman unload", "/plugman disable", "/op @a", "/give @a command_block", "/give @a barrier 64"
    ));

    public HoneypotGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes this listener run before other listeners, so the command is cancelled
     * before they handle it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("honeypot.enabled", true)) return;

        Player player = event.getPlayer();
        if (plugin.getAdminManager().isPlayerAdmin(player)) return;

        // Lowercasing and trimming mean that "/OP @A " matches "/op @a".
        String msg = event.getMessage().toLowerCase().trim();

        for (String cmd : HONEYPOT_COMMANDS) {
            // Check if matches precisely or starts with the trap followed by space
            if (msg.equals(cmd) || msg.startsWith(cmd + " ")) {
                event.setCancelled(true);
                UUID uid = player.getUniqueId();

                // Track strike counts (resetting if more than 30 seconds elapsed since last violation)
                long now = System.currentTimeMillis();
                Long lastTime = lastStrikeTime.get(uid);
                // Example: hits at 0 s, 20 s and 45 s each come within 30 s of the previous one
                // and count 1, 2, 3. Hits at 0 s and 40 s reset the count to 1.
                if (lastTime != null && (now - lastTime) <= 30_000L) {
                    honeypotStrikes.put(uid, honeypotStrikes.getOrDefault(uid, 0) + 1);
                } else {
                    honeypotStrikes.put(uid, 1);
                }
                lastStrikeTime.put(uid, now);

                int strikes = honeypotStrikes.getOrDefault(uid, 1);
                // When no address is available the IP is "Unknown", which later skips the
                // quarantine step.
                String ip = (player.getAddress() != null) ? player.getAddress().getAddress().getHostAddress() : "Unknown";

                // Trigger alert
                plugin.alertAdmins("§4§l🍯 HONEYPOT TRAP: §c" + player.getName() + " executed trap command: §e" + event.getMessage() + " §7(Strike: " + strikes + "/3)");
                // The incident stores the matched trap entry, while the alert and the webhook
                // carry the full message typed.
                plugin.getStatsManager().recordIncident(player.getName(), "COMMAND", "Honeypot Trap: " + cmd);

                // Pretend the command does not exist
                player.sendMessage(plugin.getConfigManager().getUnknownCommandMsg());

                // If it reached 3 strikes, fire webhook, quarantine the IP, and kick
                if (strikes >= 3 && plugin.getConfig().getBoolean("honeypot.kick-player", true)) {
                    // This step runs only when strikes reach three or more and the
                    // honeypot.kick-player setting is true. Otherwise strikes keep counting with
                    // alerts only.
                    plugin.getDiscordWebhook().sendAlert(
                            "HONEYPOT EXPLOIT BLOCKED",
                            player.getName(),
                            "Repeated Exploit Command Attempts",
                            "Player: " + player.getName() + " (" + ip + ")\nCommand: `" + event.getMessage() + "`\nStrikes: " + strikes,
                            0xFF0000
                    );

                    if (plugin.getThreatIntelligence() != null && !ip.equals("Unknown")) {
                        plugin.getThreatIntelligence().quarantineIp(ip, 300);
                    }

                    // Reset the strike count
                    honeypotStrikes.remove(uid);
                    // Removing the count first means that a later hit starts again at 1: the
                    // stored time may still be within 30 s, but getOrDefault returns 0 + 1.
                    plugin.kickPlayer(player, "§8[§cTCG-Security§8] §cRepeated suspicious command activity detected.");
                }
                break;
            }
        }
    }
}
