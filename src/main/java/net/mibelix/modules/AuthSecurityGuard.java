/*
 * Guards login-related chat commands. A LOWEST-priority listener, which Bukkit runs before other
 * priorities, checks each slash command that has at least one argument. It blocks commands from an
 * IP under lockout, rejects weak passwords on register commands, and kicks admins whose IP is not
 * on the trusted list. recordFailedLogin and recordSuccessfulLogin, called from elsewhere, fill
 * and clear the same two IP-keyed maps the listener reads, and expired lockouts are cleared when a
 * command arrives or when cleanup runs.
 */
package net.mibelix.modules;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class AuthSecurityGuard implements Listener {

    private final MibeLix plugin;
    /**
     * Failed login count per IP, removed on success or when an expired lockout is seen.
     */
    private final Map<String, Integer> failedAttemptsPerIp = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which commands from that IP are cancelled.
     */
    private final Map<String, Long> lockoutExpiryPerIp = new ConcurrentHashMap<>();

    private static final Set<String> WEAK_PASSWORDS = new HashSet<>(Arrays.asList(
        "123456", "12345678", "123456789", "password", "pass123", "qwerty",
        "123123", "admin", "admin123", "minecraft", "sunucu", "111111",
        "000000", "default", "welcome", "secret", "iloveyou", "password123",
        "root", "qwertyuiop"
    ));

    public AuthSecurityGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAuthCommand(PlayerCommandPreprocessEvent event) {
        // Every check below is skipped when this switch is false; it defaults to true.
        if (!plugin.getConfig().getBoolean("auth-security.enabled", true)) return;

        Player player = event.getPlayer();
        String message = event.getMessage().trim();
        if (!message.startsWith("/")) return;

        // Strips any number of leading slashes so "//register" parses, then splits on runs of
        // whitespace.
        String cmdStripped = message.replaceFirst("^/+", "").trim();
        String[] parts = cmdStripped.split("\\s+");
        // Commands with no argument leave early, so neither lockout nor the admin IP check applies
        // to them.
        if (parts.length < 2) return;

        String cmd = parts[0].toLowerCase();
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "127.0.0.1";
        long now = System.currentTimeMillis();

        // A lockout blocks every command with an argument, not only login; e.g. 90,500 ms left
        // shows 90s because integer division truncates.
        Long expiry = lockoutExpiryPerIp.get(ip);
        if (expiry != null) {
            if (now < expiry) {
                long secondsLeft = (expiry - now) / 1000;
                event.setCancelled(true);
                player.sendMessage("§8[§cTCG-Security§8] §cToo many failed authentication attempts. Locked for " + secondsLeft + "s.");
                return;
            } else {
                // An expired lockout found here clears both maps, so the next failure counts from
                // 1.
                lockoutExpiryPerIp.remove(ip);
                failedAttemptsPerIp.remove(ip);
            }
        }

        if (cmd.equals("register") || cmd.equals("reg") || cmd.equals("kayit") || cmd.equals("kayıt")) {
            if (plugin.getConfig().getBoolean("auth-security.password-strength.enabled", true)) {
                // Only the first argument is checked; later ones, such as a repeat of the
                // password, are ignored.
                String password = parts[1];
                int minLength = plugin.getConfig().getInt("auth-security.password-strength.min-length", 6);

                if (isWeakPassword(password, player.getName(), minLength)) {
                    event.setCancelled(true);
                    player.sendMessage("§8[§cTCG-Security§8] §cWeak or commonly leaked password! Choose a safer password (min " + minLength + " characters, no simple sequences).");
                    return;
                }
            }
        }

        // Applies to any command with an argument sent by an admin; a missing or empty trusted
        // list turns the check off, and entries match exactly or, ending in a dot or colon, as
        // prefixes.
        if (plugin.getConfig().getBoolean("auth-security.admin-ip-lock.enabled", true)) {
            if (plugin.getAdminManager().isPlayerAdmin(player)) {
                List<String> trustedIps = plugin.getConfig().getStringList("auth-security.admin-ip-lock.trusted-ips");
                if (trustedIps != null && !trustedIps.isEmpty()) {
                    boolean allowed = false;
                    for (String trusted : trustedIps) {
                        if (ip.equals(trusted) || ((trusted.endsWith(".") || trusted.endsWith(":")) && ip.startsWith(trusted))) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) {
                        event.setCancelled(true);
                        plugin.alertAdmins("§4[AdminSecurity] §cUnauthorized IP (" + ip + ") tried to access Admin account " + player.getName());
                        plugin.getStatsManager().recordIncident(player.getName(), "ADMIN_IP_BREACH", "Untrusted IP: " + ip);
                        plugin.kickPlayer(player, "§8[§cTCG-Security§8] §cUntrusted IP address for Administrator account.");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds one failure for the player's IP; at or above max-attempts (default 3) it sets the
     * expiry lockout-minutes ahead (default 10, i.e. 600,000 ms) and kicks. The count is not reset
     * on lockout, so each later failure while locked pushes the expiry forward again.
     */
    public void recordFailedLogin(Player player) {
        if (player == null || player.getAddress() == null) return;
        String ip = player.getAddress().getAddress().getHostAddress();
        int maxAttempts = plugin.getConfig().getInt("auth-security.brute-force.max-attempts", 3);
        int lockoutMinutes = plugin.getConfig().getInt("auth-security.brute-force.lockout-minutes", 10);

        int attempts = failedAttemptsPerIp.getOrDefault(ip, 0) + 1;
        failedAttemptsPerIp.put(ip, attempts);

        if (attempts >= maxAttempts) {
            // The long constant makes the multiplication run in long arithmetic.
            long expiry = System.currentTimeMillis() + (lockoutMinutes * 60000L);
            lockoutExpiryPerIp.put(ip, expiry);

            plugin.alertAdmins("§c[BruteForce] " + player.getName() + " (" + ip + ") locked out for " + lockoutMinutes + " minutes (" + attempts + " failed attempts)");
            plugin.getStatsManager().recordIncident(player.getName(), "BRUTE_FORCE", "Lockout: " + ip);
            plugin.kickPlayer(player, "§8[§cTCG-Security§8] §cAccount locked for " + lockoutMinutes + " minutes due to multiple failed login attempts.");
        }
    }

    /**
     * A successful login clears both the count and any lockout for that IP.
     */
    public void recordSuccessfulLogin(Player player) {
        if (player == null || player.getAddress() == null) return;
        String ip = player.getAddress().getAddress().getHostAddress();
        failedAttemptsPerIp.remove(ip);
        lockoutExpiryPerIp.remove(ip);
    }

    /**
     * Weak means null, shorter than minLength, in the common list ignoring case, containing the
     * username ignoring case, or made of one repeated character; e.g. "aaaaaaaa" and, for Steve,
     * "xSteve99" are both weak.
     */
    public boolean isWeakPassword(String password, String username, int minLength) {
        if (password == null || password.length() < minLength) return true;

        String lower = password.toLowerCase();
        if (WEAK_PASSWORDS.contains(lower)) return true;
        if (username != null && lower.contains(username.toLowerCase())) return true;

        // A one-character password skips the loop and stays marked as same-character.
        boolean sameChar = true;
        for (int i = 1; i < password.length(); i++) {
            if (password.charAt(i) != password.charAt(0)) {
                sameChar = false;
                break;
            }
        }
        return sameChar;
    }

    /**
     * Prunes expired lockouts with their failure counts, as an expired lockout seen at a command
     * is.
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        lockoutExpiryPerIp.entrySet().removeIf(e -> {
            if (now <= e.getValue()) return false;
            failedAttemptsPerIp.remove(e.getKey());
            return true;
        });
    }
}
