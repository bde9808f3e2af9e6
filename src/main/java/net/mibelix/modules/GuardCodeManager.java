/*
 * Keeps operator and admin players locked until they enter a personal code. Codes are stored as
 * SHA-256 hex digests of the lowercased name, a colon and the code, in admin_codes.yml. load()
 * reads them into an in-memory map, and save() writes the whole map back after every change. A
 * correct verifyCode adds the player's UUID to a session set, and isGuardCodeRequired checks that
 * set. Until then, the listeners cancel movement, commands, block edits, interaction, inventory
 * clicks, drops and melee, and send a rate-limited prompt. Quitting clears all per-player state,
 * so every login needs the code again.
 */
package net.mibelix.modules;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;
import net.mibelix.api.Compatibility;
import net.mibelix.config.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GuardCodeManager implements Listener {

    private final MibeLix plugin;
    private final File codeFile;
    /**
     * Keys are always lowercased, so lookups ignore name case; values are hex digests, or the
     * hashCode fallback string from hashPassword.
     */
    private final Map<String, String> hashedCodes = new ConcurrentHashMap<>(); // playerNameLower -> hashedCode
    /**
     * Holds UUIDs verified this session; it is never saved, so a restart or rejoin requires the
     * code again.
     */
    private final Set<UUID> verifiedSessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Counts wrong codes per player; the count is cleared on success, on resetCode and on quit.
     */
    private final Map<UUID, Integer> failedAttempts = new ConcurrentHashMap<>();
    /**
     * Holds the time of each player's last prompt in milliseconds, for the 2500 ms cooldown in
     * promptPlayer.
     */
    private final Map<UUID, Long> lastPromptTime = new ConcurrentHashMap<>();

    // Commands that OP/admin players can use before verifying their GuardCode
    private static final Set<String> ALLOWED_COMMANDS = new HashSet<>(Arrays.asList(
            "login", "l", "register", "reg", "kayit", "kay\u0131t", "authme", "guardcode", "gcode", "tcguardcode", "2fa" // AuthMe and plugin commands
    ));

    public GuardCodeManager(MibeLix plugin) {
        this.plugin = plugin;
        // The file is only built here; nothing is read until load() is called.
        this.codeFile = new File(plugin.getDataFolder(), "admin_codes.yml");
    }

    public void load() {
        // Clearing first stops entries deleted from the file from staying in memory; if the file
        // is missing, save() writes the now empty map.
        hashedCodes.clear();
        if (!codeFile.exists()) {
            save(); // Create default
            return;
        }
        try {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(codeFile);
            if (cfg.isConfigurationSection("codes")) {
                for (String key : cfg.getConfigurationSection("codes").getKeys(false)) {
                    String hash = cfg.getString("codes." + key);
                    if (hash != null) {
                        // Keys from the file are lowercased so mixed-case names still match, and
                        // null values are skipped; if an exception occurs, a warning is logged and
                        // the entries read so far stay.
                        hashedCodes.put(key.toLowerCase(), hash);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error loading admin_codes.yml: " + e.getMessage());
        }
    }

    public void save() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            // A fresh config is built from the map on every save, so the file mirrors memory
            // exactly and any other keys in it are dropped.
            FileConfiguration cfg = new YamlConfiguration();
            for (Map.Entry<String, String> entry : hashedCodes.entrySet()) {
                cfg.set("codes." + entry.getKey(), entry.getValue());
            }
            cfg.save(codeFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Error saving admin_codes.yml: " + e.getMessage());
        }
    }

    public boolean isGuardCodeRequired(Player p) {
        if (p == null) return false;
        // The feature is on when the config key is absent.
        if (!plugin.getConfig().getBoolean("admin-guardcode.enabled", true)) return false;

        boolean isOp = p.isOp();
        boolean isPlayerAdmin = plugin.getAdminManager().isPlayerAdmin(p);
        // Players who are neither op nor admin are never gated.
        if (!isOp && !isPlayerAdmin) return false;

        // Once verified, a player stays verified until quit or resetCode.
        return !verifiedSessions.contains(p.getUniqueId());
    }

    public boolean hasCodeSet(String playerName) {
        if (playerName == null) return false;
        return hashedCodes.containsKey(playerName.toLowerCase());
    }

    public boolean setCode(String playerName, String tcCode) {
        // Codes shorter than 4 characters are rejected. The name is part of the hashed text, so
        // "Steve" with "1234" hashes "steve:1234", and the same code gives another digest for
        // another player. An existing code is overwritten without checking the old one, and the
        // session is not marked verified.
        if (playerName == null || tcCode == null || tcCode.length() < 4) return false;
        String hash = hashPassword(playerName.toLowerCase() + ":" + tcCode);
        hashedCodes.put(playerName.toLowerCase(), hash);
        save();
        return true;
    }

    public boolean resetCode(String playerName) {
        if (playerName == null) return false;
        // Returns whether a code existed, and rewrites the file only in that case.
        boolean removed = (hashedCodes.remove(playerName.toLowerCase()) != null);
        if (removed) save();
        
        // Clear the online player's session and prompt again
        Player target = Bukkit.getPlayerExact(playerName);
        // getPlayerExact finds only an online player with that exact name. Their session state is
        // cleared even when no code was stored, and removing lastPromptTime lets the prompt below
        // skip the cooldown.
        if (target != null) {
            verifiedSessions.remove(target.getUniqueId());
            failedAttempts.remove(target.getUniqueId());
            lastPromptTime.remove(target.getUniqueId());
            // The prompt is sent only if the player is still op or admin and the feature is
            // enabled.
            if (isGuardCodeRequired(target)) {
                promptPlayer(target);
            }
        }
        return removed;
    }

    public boolean verifyCode(Player p, String tcCode) {
        if (p == null || tcCode == null) return false;

        // Lowercased to match the keys written by setCode and load.
        String playerNameLower = p.getName().toLowerCase();
        String storedHash = hashedCodes.get(playerNameLower);

        // A player with no stored code fails without a failure being counted.
        if (storedHash == null) {
            return false;
        }

        String inputHash = hashPassword(playerNameLower + ":" + tcCode);
        if (storedHash.equals(inputHash)) {
            verifiedSessions.add(p.getUniqueId());
            failedAttempts.remove(p.getUniqueId());
            return true;
        } else {
            // Failed
            int attempts = failedAttempts.getOrDefault(p.getUniqueId(), 0) + 1;
            failedAttempts.put(p.getUniqueId(), attempts);
            
            // With the default of 5, the fifth wrong code alerts admins, records an incident and
            // kicks. The counter is not cleared here; the quit handler removes it.
            int maxAttempts = plugin.getConfig().getInt("admin-guardcode.max-failed-attempts", 5);
            if (attempts >= maxAttempts) {
                plugin.alertAdmins("\u00A74[GuardCode] \u00A7c" + p.getName() + " failed GuardCode verification " + attempts + " times! Kicking...");
                plugin.getStatsManager().recordIncident(p.getName(), "GUARDCODE_FAIL", "Failed code attempts: " + attempts);
                plugin.kickPlayer(p, plugin.getConfigManager().getLanguageManager().get("guardcode_kick_failed"));
            }
            return false;
        }
    }

    /**
     * SHA-256 gives 32 bytes, so the result is 64 lowercase hex characters.
     */
    private String hashPassword(String pass) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = md.digest(pass.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                String hex = Integer.toHexString(0xff & b);
                // toHexString drops leading zeros, so a byte of 0x0a would be "a". Padding keeps
                // two characters per byte, so each digest has one fixed form.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            // Fallback to the string's hashCode, should never happen
            return String.valueOf(pass.hashCode());
        }
    }

    // --- Prompt ---

    public void promptPlayer(Player p) {
        if (p == null) return;
        
        // Worked case: a prompt at t=1000 blocks one at t=3000 (2000 < 2500), while one at t=3500
        // is shown.
        long now = System.currentTimeMillis();
        Long lastPrompt = lastPromptTime.get(p.getUniqueId());
        // Cooldown to avoid spamming chat too much while they move/interact
        if (lastPrompt != null && (now - lastPrompt) < 2500) {
            return;
        }
        
        // The time is recorded before the message is sent, so repeated events within the window
        // send nothing.
        lastPromptTime.put(p.getUniqueId(), now);

        LanguageManager lang = plugin.getConfigManager().getLanguageManager();
        
        // Tells players with no code to set one and the others to enter theirs.
        if (!hasCodeSet(p.getName().toLowerCase())) {
            p.sendMessage(lang.get("guardcode_prompt_set"));
        } else {
            p.sendMessage(lang.get("guardcode_prompt_enter"));
        }
        
        Compatibility.playSound(p, 0.8f, 0.8f, "NOTE_BASS", "BLOCK_NOTE_BLOCK_BASS"); // Warning buzz
    }

    // --- Listeners ---

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The requirement is checked at join, but the prompt runs 10 ticks later. promptPlayer
        // does not check the requirement again.
        if (isGuardCodeRequired(p)) {
            // Delay 10 ticks before prompting
            Bukkit.getScheduler().runTaskLater(plugin, () -> promptPlayer(p), 10L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        // MONITOR runs after all other priorities. Clearing the three stores means a rejoin starts
        // unverified with zero failures.
        UUID id = e.getPlayer().getUniqueId();
        verifiedSessions.remove(id);
        failedAttempts.remove(id);
        lastPromptTime.remove(id);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (isGuardCodeRequired(p)) {
            Location from = e.getFrom();
            Location to = e.getTo();
            // A null destination leaves the event unchanged.
            if (to == null) return;
            
            // Allow rotation (looking around), but block XYZ movement
            if (from.getBlockX() != to.getBlockX() || from.getBlockZ() != to.getBlockZ() || from.getBlockY() != to.getBlockY()) {
                // Only block coordinates are compared, so looking around and moving within one
                // block pass. Crossing a block boundary sends the player back to the start.
                e.setTo(from); // Teleport them back
                promptPlayer(p);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        // ignoreCancelled is not set, so this also runs for commands another listener has already
        // cancelled.
        if (!isGuardCodeRequired(p)) return;

        String msg = e.getMessage().trim();
        // Messages without a leading slash pass through unchanged.
        if (!msg.startsWith("/")) return;

        // Example: "//Plugin:Login pw" becomes "plugin:login pw", then "plugin:login". The next
        // line then reduces it to "login", which is allowed.
        String cmd = msg.replaceFirst("^/+", "").trim().split("\\s+")[0].toLowerCase();
        if (cmd.contains(":")) cmd = cmd.substring(cmd.indexOf(':') + 1);

        // Any other command is cancelled and prompts the player.
        if (!ALLOWED_COMMANDS.contains(cmd)) {
            e.setCancelled(true);
            promptPlayer(p);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockBreak(org.bukkit.event.block.BlockBreakEvent e) {
        // Block breaking, placing, interaction and drops are cancelled the same way while the code
        // is required.
        if (isGuardCodeRequired(e.getPlayer())) {
            e.setCancelled(true);
            promptPlayer(e.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent e) {
        if (isGuardCodeRequired(e.getPlayer())) {
            e.setCancelled(true);
            promptPlayer(e.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (isGuardCodeRequired(e.getPlayer())) {
            e.setCancelled(true);
            promptPlayer(e.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        // Only clicks made by a Player are checked.
        if (e.getWhoClicked() instanceof Player) {
            Player p = (Player) e.getWhoClicked();
            if (isGuardCodeRequired(p)) {
                e.setCancelled(true);
                promptPlayer(p);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onItemDrop(org.bukkit.event.player.PlayerDropItemEvent e) {
        if (isGuardCodeRequired(e.getPlayer())) {
            e.setCancelled(true);
            promptPlayer(e.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamage(org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        // Blocked only when the damager itself is a Player who has not yet entered the code.
        if (e.getDamager() instanceof Player) {
            Player p = (Player) e.getDamager();
            if (isGuardCodeRequired(p)) {
                e.setCancelled(true);
                promptPlayer(p);
            }
        }
    }
}
