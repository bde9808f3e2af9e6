/*
 * Screens connections, server-list pings, commands, chat, book and sign edits, inventory clicks
 * and item drops as a Bukkit listener, cancelling or rewriting the event and reporting through the
 * plugin's alert, incident-stats and webhook services. Most handlers return at once for players
 * BypassManager reports as bypassed, though the command handler first applies its Log4j and AuthMe
 * checks. Two maps hold per-IP ping times and per-player command times; entries leave them only in
 * onPlayerQuit and cleanupOldData, so without periodic calls to cleanupOldData the ping map only
 * grows. Within a handler each check ends it early, so the order of checks decides which response
 * wins.
 */
package net.mibelix.modules;

import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;
import net.mibelix.config.ConfigManager;
import net.mibelix.config.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.ItemStack;

public class EventGuard implements Listener {

    private final MibeLix plugin;
    /**
     * Host address string to the time in ms of its last ping that was not throttled; throttled
     * pings leave the stored time unchanged.
     */
    private final Map<String, Long> pingFlooderMap = new ConcurrentHashMap<>();
    /**
     * Player UUID to the time in ms of the last command that passed the cooldown; only non-admins
     * are ever written here.
     */
    private final Map<UUID, Long> cmdCooldownMap = new ConcurrentHashMap<>();

    public EventGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent e) {
        // AntiBotManager returns null to allow the connection, or else the kick text to show; no
        // Player exists yet at pre-login, so no bypass check is possible here.
        String disallowMessage = plugin.getAntiBotManager().checkConnection(e.getName(), e.getAddress());
        if (disallowMessage != null) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, disallowMessage);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent e) {
        Player p = e.getPlayer();
        if (BypassManager.isBypassed(p)) return;

        // The same connection check runs again at login, now skipping bypassed players, so a
        // non-bypassed player passes through checkConnection twice per join.
        String disallowMessage = plugin.getAntiBotManager().checkConnection(p.getName(), e.getAddress());
        if (disallowMessage != null) {
            e.disallow(PlayerLoginEvent.Result.KICK_OTHER, disallowMessage);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        if (BypassManager.isBypassed(p)) return;

        ConfigManager cfg = plugin.getConfigManager();

        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null) {
            if (cfg.isReachProtectionEnabled()) {
                String typeName = e.getClickedBlock().getType().name();
                // Matching is by substring of the material name, so variants such as
                // TRAPPED_CHEST, ENDER_CHEST, BLAST_FURNACE or CHIPPED_ANVIL count as inventory
                // blocks too.
                boolean isInventory = typeName.contains("CHEST") || typeName.contains("SHULKER") ||
                        typeName.contains("HOPPER") || typeName.contains("DISPENSER") ||
                        typeName.contains("DROPPER") || typeName.contains("FURNACE") ||
                        typeName.contains("ANVIL") || typeName.contains("BEACON");

                if (isInventory) {
                    // Squared distance from the player's feet position to the block centre avoids
                    // a square root; feet at (0,64,0) and a block at (5,64,0) give centre
                    // (5.5,64.5,0.5) and 30.25 + 0.25 + 0.25 = 30.75, which passes if the
                    // configured squared limit is 36.
                    double distSq = p.getLocation().distanceSquared(e.getClickedBlock().getLocation().add(0.5, 0.5, 0.5));
                    if (distSq > cfg.getMaxInteractionDistanceSquared()) {
                        e.setCancelled(true);
                        plugin.alertAdmins(p.getName() + " inventory reach attempt blocked.");
                        plugin.getStatsManager().recordIncident(p.getName(), "CRASH", "Inventory Reach");
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onServerListPing(ServerListPingEvent e) {
        InetAddress address = e.getAddress();
        // A ping without an address cannot be keyed, so it is neither throttled nor recorded.
        if (address == null) return;
        String ip  = address.getHostAddress();
        long   now = System.currentTimeMillis();

        Long lastPing = pingFlooderMap.get(ip);
        // Returning before the put keeps the last allowed time, so the 80 ms window counts from
        // that ping: pings at 0, 50 and 100 ms are allowed, shielded, then allowed again because
        // 100 - 0 is not under 80.
        if (lastPing != null && (now - lastPing) < 80) {
            e.setMotd("§cServer Security Shield");
            e.setMaxPlayers(0);
            return;
        }

        // The attack MOTD applies only to pings that were not throttled, and the player count is
        // left as it is.
        if (plugin.getThreatIntelligence().isUnderAttack()) {
            e.setMotd("§c[TCG] Attack Shield Active");
        }

        pingFlooderMap.put(ip, now);
    }

    /**
     * HIGHEST priority runs after lower-priority handlers such as ForceOPGuard's LOWEST one, and
     * since ignoreCancelled is not set this handler also sees commands that were already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent e) {
        Player p   = e.getPlayer();
        // Tam komutu trim'le — alt çizgi korunacak
        String msg = e.getMessage().trim();

        // Only slash-prefixed messages are inspected; plain chat passes through untouched.
        if (!msg.startsWith("/")) return;

        // Unicode boşlukları tek boşluğa indir (Zero-Width Space vb.)
        // \u00A0 = Non-breaking space, \u2000-\u200B = Unicode boşluklar
        String stripped = msg.replaceAll("[\\s\\u00A0\\u2000-\\u200B\\u202F\\uFEFF]+", " ");
        stripped = stripped.replaceFirst("^/+", ""); // Tüm başındaki / kaldır
        // After collapsing whitespace and removing every leading slash, "/ plugins" and "//wand"
        // become "plugins" and "wand", so extra slashes or a space after the slash do not change
        // the command name.
        stripped = stripped.trim();

        // A message made only of slashes and spaces, such as "/" or "// ", is cancelled here
        // before any other check, bypassed players included.
        if (stripped.isEmpty()) { e.setCancelled(true); return; }

        // Sadece boşlukta böl (alt çizgi korunur)
        String command = stripped.split(" ")[0].toLowerCase();

        ConfigManager cfg = plugin.getConfigManager();
        LanguageManager lang = cfg.getLanguageManager();

        // ── Log4J Command JNDI (CVE-2021-44228) ─────────────────
        if (plugin.getNbtValidator().containsLog4jExploit(msg)) {
            // The Log4j scan looks at the raw message rather than the stripped one, and it runs
            // before the auth gate and the bypass check, so it applies to every player.
            e.setCancelled(true);
            plugin.kickPlayer(p, cfg.getKickMessageExploit());
            plugin.alertAdmins("§4[LOG4J] §c" + p.getName() + " command JNDI attack blocked: /" + command);
            plugin.getStatsManager().recordIncident(p.getName(), "LOG4J", "Command JNDI: /" + command);
            plugin.getDiscordWebhook().sendAlert("Log4J Attack Blocked", p.getName(), "JNDI Injection (CVE-2021-44228)", "Command: /" + command, 0xFF0000);
            return;
        }

        // ── AuthMe Entegrasyonu Login Bağımlılığı ─────────────────
        if (isAuthMeInstalled()) {
            // The AuthMe gate also comes before the bypass check; while AuthMe is loaded and the
            // player is not logged in, only the listed auth commands go through.
            if (!isPlayerAuthenticated(p)) {
                // Sadece şifre/kayıt komutlarına izin ver
                boolean isAuthCommand = false;
                // The first word must equal one of these exactly after lowercasing; the last entry
                // is spelled with a dotless i (U+0131).
                String[] authCmds = {"login", "l", "giris", "register", "reg", "kayit", "kay\u0131t"};
                for (String cmd : authCmds) {
                    if (command.equals(cmd)) {
                        isAuthCommand = true;
                        break;
                    }
                }

                if (!isAuthCommand) {
                    e.setCancelled(true);
                    p.sendMessage(lang.get("auth_required"));
                    return;
                }
            }
        }

        // Bypassed players skip everything below; admins skip it only when the raw message starts
        // with two slashes, such as "//set stone", while a normal "/help" from an admin still goes
        // through the colon and probe checks.
        if (BypassManager.isBypassed(p) || (plugin.getAdminManager().isPlayerAdmin(p) && msg.startsWith("//"))) return;

        // ── Komut cooldown ───────────────────────
        if (!plugin.getAdminManager().isPlayerAdmin(p)) {
            // Only accepted commands refresh the stamp: with a 1000 ms cooldown, commands at 0,
            // 400 and 1000 ms are accepted, rejected, accepted. The stamp is written before the
            // colon, probe and whitelist checks, so a command they block still starts the
            // cooldown.
            UUID  uuid    = p.getUniqueId();
            Long  last    = cmdCooldownMap.get(uuid);
            long  now     = System.currentTimeMillis();
            if (last != null && (now - last) < cfg.getCommandCooldownMs()) {
                e.setCancelled(true);
                p.sendMessage(lang.get("command_cooldown"));
                return;
            }
            cmdCooldownMap.put(uuid, now);
        }

        // ── Colon syntax (minecraft:help, bukkit:version vb.) ──
        if (cfg.isBlockColonSyntax() && command.contains(":")) {
            // Only the first word is tested for a colon, so "minecraft:help" is caught here and
            // answered with the unknown-command text.
            e.setCancelled(true);
            p.sendMessage(cfg.getUnknownCommandMsg());
            plugin.getStatsManager().recordIncident(p.getName(), "COMMAND", "Colon Syntax: " + stripped);
            return;
        }

        // ── Probe komut bloklama (plugins, version vb.) ────────
        if (cfg.isBlockProbeCommands() && cfg.getForbiddenCommands().contains(command)) {
            // Forbidden entries are compared with the lowercase command name without its slash, so
            // they only match when stored in that form.
            e.setCancelled(true);
            p.sendMessage(cfg.getUnknownCommandMsg());
            plugin.alertAdmins(p.getName() + " tried probe command: /" + command);
            plugin.getStatsManager().recordIncident(p.getName(), "COMMAND", "Forbidden Command: /" + command);
            return;
        }

        // ── Whitelist modu (config: use-command-whitelist) ─────
        if (cfg.isUseCommandWhitelist() && !plugin.getAdminManager().isPlayerAdmin(p)) {
            // Admins are exempt from the whitelist; a command that is not listed is refused
            // quietly, with no alert and no incident record.
            if (!cfg.getAllowedCommands().contains(command)) {
                e.setCancelled(true);
                p.sendMessage(cfg.getUnknownCommandMsg());
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (BypassManager.isBypassed(p)) return;
        ConfigManager cfg = plugin.getConfigManager();
        String msg = e.getMessage();

        // Length is checked first, so an over-long message is refused with the spam text before
        // the Log4j scan runs.
        if (msg.length() > cfg.getMaxChatLength()) {
            e.setCancelled(true);
            p.sendMessage(cfg.getPrefix() + " " + cfg.getKickMessageSpam());
            return;
        }

        if (plugin.getNbtValidator().containsLog4jExploit(msg)) {
            e.setCancelled(true);
            plugin.kickPlayer(p, plugin.getConfigManager().getKickMessageExploit());
            plugin.alertAdmins("§4[LOG4J] §c" + p.getName() + " chat JNDI attack blocked");
            plugin.getStatsManager().recordIncident(p.getName(), "LOG4J", "Chat JNDI Injection");
            plugin.getDiscordWebhook().sendAlert("Log4J Attack Blocked", p.getName(), "JNDI Injection (CVE-2021-44228)", "From chat channel", 0xFF0000);
            return;
        }

        // Chat uses its own toggle, isBlockChatTranslationExploit, separate from the sign check's
        // isBlockTranslationCrash; a match drops the message with an alert but no kick.
        if (cfg.isBlockChatTranslationExploit() && plugin.getNbtValidator().containsTranslationCrash(msg)) {
            e.setCancelled(true);
            plugin.alertAdmins(p.getName() + " sent chat translation crash string");
            return;
        }

        // A true result from checkChatRate means the per-second limit was exceeded; the message is
        // cancelled with the spam text rather than a kick.
        if (plugin.getRateLimiter().checkChatRate(p.getUniqueId(), cfg.getMaxChatPerSecond())) {
            e.setCancelled(true);
            p.sendMessage(cfg.getPrefix() + " " + cfg.getKickMessageSpam());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBookEdit(PlayerEditBookEvent e) {
        Player p = e.getPlayer();
        if (BypassManager.isBypassed(p)) return;

        // The validator inspects the meta the edit would save; an illegal book cancels the edit
        // and kicks the editor.
        if (plugin.getNbtValidator().isIllegalBook(e.getNewBookMeta())) {
            e.setCancelled(true);
            plugin.kickPlayer(p, plugin.getConfigManager().getKickMessageExploit());
            plugin.alertAdmins(p.getName() + " Book exploit attempt blocked");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSignChange(SignChangeEvent e) {
        Player p = e.getPlayer();
        if (BypassManager.isBypassed(p)) return;

        ConfigManager cfg = plugin.getConfigManager();
        // Sign lines are indices 0 to 3; each is capped at the configured length and then tested
        // on its original, untruncated text, so a crash string past the cap still blanks the line.
        for (int i = 0; i < 4; i++) {
            String line = e.getLine(i);
            if (line == null) continue;

            if (line.length() > cfg.getMaxSignLineLength()) {
                e.setLine(i, line.substring(0, cfg.getMaxSignLineLength()));
                plugin.alertAdmins(p.getName() + " sign line truncated");
            }

            if (cfg.isBlockTranslationCrash() && plugin.getNbtValidator().containsTranslationCrash(line)) {
                e.setLine(i, ""); // Zararlıyı boşaltıyoruz
                plugin.alertAdmins(p.getName() + " sign translation crash string cleared");
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        if (BypassManager.isBypassed(p)) return;

        // Clicks made in creative mode are not validated.
        if (p.getGameMode() == GameMode.CREATIVE) return;

        ItemStack item = e.getCurrentItem();
        if (item != null && plugin.getNbtValidator().isIllegalItem(item)) {
            e.setCancelled(true);
            // Besides cancelling the click, the stack returned by getCurrentItem is set to AIR.
            item.setType(Material.AIR);
            plugin.alertAdmins(p.getName() + " illegal item cleared from inventory");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onItemDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (BypassManager.isBypassed(p)) return;

        ItemStack item = e.getItemDrop().getItemStack();
        if (plugin.getNbtValidator().isIllegalItem(item)) {
            // The drop goes ahead with its entity removed: cancelling it would hand the item back.
            e.getItemDrop().remove();
            plugin.alertAdmins(p.getName() + " illegal item drop cancelled");
        }
    }

    /**
     * Runs at default priority and drops this player's rate-limit and command-cooldown state.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        plugin.getRateLimiter().cleanupPlayer(uuid);
        cmdCooldownMap.remove(uuid);
    }

    // ── AuthMe Entegrasyon Yardımcıları ───────────────────────
    private boolean isAuthMeInstalled() {
        // AuthMe is looked up by plugin name on every call, so it is detected whether it loads
        // before or after this plugin.
        return Bukkit.getPluginManager().getPlugin("AuthMe") != null;
    }

    private boolean isPlayerAuthenticated(Player p) {
        try {
            // AuthMe's API is reached through reflection: the class is loaded by name, getInstance
            // gives the instance, and isAuthenticated is invoked with the player; any exception,
            // such as a missing class or a changed method, lands in the catch.
            Class<?> classApi = Class.forName("fr.xephi.authme.api.v3.AuthMeApi");
            Object instance = classApi.getMethod("getInstance").invoke(null);
            return (boolean) classApi.getMethod("isAuthenticated", Player.class).invoke(instance, p);
        } catch (Exception e) {
            return true; // Reflection başarısız olursa engelleme, izin ver
        }
    }

    // ── Periyodik temizlik ─────────
    public void cleanupOldData() {
        // Nothing here schedules this method; whoever calls it decides how often the maps are
        // trimmed.
        long now = System.currentTimeMillis();

        // 30+ saniyedir ping göndermeyen IP'leri temizle
        pingFlooderMap.entrySet().removeIf(e -> (now - e.getValue()) > 30_000);

        // Offline oyuncuların komut cooldown'larını temizle
        cmdCooldownMap.entrySet().removeIf(e ->
                Bukkit.getPlayer(e.getKey()) == null);
    }
}
