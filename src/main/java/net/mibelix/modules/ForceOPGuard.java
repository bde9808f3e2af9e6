/*
 * Watches the server's operator list and OP commands: init loads whitelisted names or UUIDs from
 * config, records the current operators as a baseline and starts a repeating main-thread task that
 * compares the live operator set with that baseline. An operator that is in neither the baseline
 * nor the whitelist is de-opped, removed from the admin list, reported to admins, the Discord
 * webhook and incident stats, and kicked if online. Player OP commands from senders who are
 * neither whitelisted nor admins are cancelled at LOWEST priority, while console OP commands are
 * only reported. Each completed check replaces the baseline with the operators it left in place.
 */
package net.mibelix.modules;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * ForceOPGuard — Güvenlik Modülü
 *
 * Amaç:
 * - Yetkisiz kişilere Operatör (OP) yetkisi verilmesini engellemek.
 * - Yetkili adminlerin listesini tutup, bu listede olmayan biri OP aldığında alarm üretmek ve otomatik olarak yetkiyi sökmek.
 * - Konsoldan verilen OP komutlarını adminlere bildirmek.
 */
public class ForceOPGuard implements Listener {

    private final MibeLix plugin;
    // Geçerli adminlerin listesi (Snapshot)
    private final Set<UUID> opSnapshot = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Config'den yüklenecek güvenli adminler (lowercase)
    private final Set<String> whitelistedOps = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Matched exactly against the lowercased first word of a player command, slash included.
     */
    private static final Set<String> OP_COMMANDS = new HashSet<>(Arrays.asList(
            "/op", "/deop", "/minecraft:op", "/minecraft:deop",
            "/bukkit:op", "/bukkit:deop"
    ));

    public ForceOPGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    // ── Başlat: config yükle + snapshot al + tick checker başlat ──
    public void init() {
        // The whitelist and baseline are loaded before the timer starts, otherwise every existing
        // operator would look new on the first run; runTaskTimer runs the check on the main thread
        // with a 100-tick delay and period.
        loadWhitelist();
        takeSnapshot();
        // Snapshot checker (yavaş, sürekli izler — 5 saniyede bir)
        Bukkit.getScheduler().runTaskTimer(plugin, this::checkOpSnapshot, 100L, 100L);
    }

    public void loadWhitelist() {
        // Reloading clears first, so names removed from config stop being whitelisted; entries are
        // trimmed and lowercased to match the lowercase name and UUID comparisons below.
        whitelistedOps.clear();
        List<String> list = plugin.getConfig().getStringList("force-op-protection.whitelisted-ops");
        if (list != null) {
            for (String name : list) {
                if (name != null && !name.trim().isEmpty()) {
                    whitelistedOps.add(name.trim().toLowerCase());
                }
            }
        }
    }

    public void takeSnapshot() {
        // Resets the baseline to the operators present now, so none of them can be flagged as new
        // by the next check.
        opSnapshot.clear();
        try {
            for (OfflinePlayer op : Bukkit.getOperators()) {
                if (op != null && op.getUniqueId() != null) {
                    opSnapshot.add(op.getUniqueId());
                }
            }
        } catch (Exception ignored) {}
    }

    private void checkOpSnapshot() {
        // While the check is disabled the baseline is not updated, so operators granted in that
        // time are treated as new, and revoked unless whitelisted, once it is enabled again.
        if (!plugin.getConfig().getBoolean("force-op-protection.enabled", true)) return;
        try {
            Set<UUID> currentOps = new HashSet<>();
            for (OfflinePlayer op : Bukkit.getOperators()) {
                if (op != null && op.getUniqueId() != null) {
                    currentOps.add(op.getUniqueId());
                }
            }

            // 1) OP'si alınan oyuncuları admin listesinden düşür
            for (UUID uuid : opSnapshot) {
                // Operators in the baseline who are no longer operators lose their admin entry,
                // looked up by name; a UUID whose name cannot be resolved is skipped.
                if (!currentOps.contains(uuid)) {
                    OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                    String name = (offline != null && offline.getName() != null) ? offline.getName() : null;
                    if (name != null) {
                        plugin.getAdminManager().removeAdmin(name);
                    }
                }
            }

            // 2) Whitelist'te olmayan yeni OP'lerin yetkisini otomatik olarak al
            for (OfflinePlayer op : Bukkit.getOperators()) {
                if (op == null || op.getUniqueId() == null) continue;
                UUID uuid = op.getUniqueId();

                // With no known name the UUID string stands in, and whitelist membership holds if
                // either the lowercase name or the lowercase UUID is listed.
                String playerName = op.getName() != null ? op.getName().toLowerCase() : uuid.toString();
                boolean isNew = !opSnapshot.contains(uuid);
                boolean isWhitelisted = whitelistedOps.contains(playerName) || 
                        whitelistedOps.contains(uuid.toString().toLowerCase());

                // Example: the baseline holds A and two new operators appear, B not whitelisted
                // and C whitelisted; B is de-opped, left out of the new baseline and kicked if
                // online, while C enters the baseline and is not examined again.
                if (isNew && !isWhitelisted) {
                    String realName = op.getName() != null ? op.getName() : uuid.toString();

                    // KRİTİK ALARM MESAJI
                    plugin.alertAdmins(
                            "\u00a74\u00a7l⚠ ALARM: \u00a7cUnexpected OP modification detected! Player: \u00a7e" + realName);

                    plugin.getDiscordWebhook().sendAlert(
                            "CRITICAL: FORCE-OP DETECTED",
                            realName,
                            "Unauthorized OP Promotion",
                            "Player: " + realName + " (" + uuid + ")\nAction: OP revoked automatically!",
                            0xFF0000 // Kırmızı (Kritik Hata)
                    );
                    
                    // Yetkiyi geri al; snapshot'a girmez, yeniden OP alırsa yine yeni sayılır
                    op.setOp(false);
                    currentOps.remove(uuid);
                    // Admin listesinden de (eğer yanlışlıkla eklendiyse) sil
                    plugin.getAdminManager().removeAdmin(realName);

                    plugin.alertAdmins("\u00a7a✓ \u00a7fOP permission revoked for " + realName);
                    plugin.getStatsManager().recordIncident(realName, "CRASH", "Unauthorized Force-OP");

                    // Only an online player object can be kicked; an offline operator is just
                    // de-opped.
                    if (op.isOnline() && op instanceof Player) {
                        plugin.kickPlayer((Player) op,
                                "\u00a78[\u00a7cTCG-Security\u00a78] \u00a7cUnauthorized OP modification detected.");
                    }
                }
            }
            // Replacing the baseline after the loop means a removed operator's admin cleanup
            // happens once, and an accepted new operator is not reported again.
            opSnapshot.clear();
            opSnapshot.addAll(currentOps);
        } catch (Exception ignored) {}
    }

    // ── Komutları anında izleyip gerçek zamanlı düzeltiyoruz ──
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        if (!plugin.getConfig().getBoolean("force-op-protection.enabled", true)) return;

        // The label keeps its slash and is lowercased, so "/OP Steve" gives "/op" with parts[1]
        // "Steve".
        String[] parts = e.getMessage().trim().split("\\s+");
        String label = parts[0].toLowerCase();
        if (!OP_COMMANDS.contains(label)) return;

        Player sender = e.getPlayer();
        String sName = sender.getName().toLowerCase();
        String sUuid = sender.getUniqueId().toString().toLowerCase();

        // Güvenli admin ya da yetkili admin ise izin ver
        if (whitelistedOps.contains(sName) || whitelistedOps.contains(sUuid) ||
                plugin.getAdminManager().isPlayerAdmin(sender)) {
            
            // Güvenli admin deop atıyorsa takipten çıkar
            if ((label.equals("/deop") || label.equals("/minecraft:deop") || label.equals("/bukkit:deop")) && parts.length >= 2) {
                // After an authorized deop the named target leaves the admin list at once; an
                // authorized op is not tracked here, and the timer check later revokes it unless
                // the target is whitelisted.
                plugin.getAdminManager().removeAdmin(parts[1]);
            }
            return;
        }

        // Unauthorized senders get the unknown-command reply, while admins are alerted and the
        // attempt is recorded as an incident.
        e.setCancelled(true);
        plugin.alertAdmins("§c[ForceOP] " + sender.getName() + " unauthorized OP command attempt: " + e.getMessage());
        plugin.getStatsManager().recordIncident(sender.getName(), "COMMAND", "Unauthorized OP: " + label);
        sender.sendMessage(plugin.getConfigManager().getUnknownCommandMsg());
    }

    // ── Konsol üzerinden verilen OP komutlarını izle ──
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent e) {
        // MONITOR priority only observes: console commands are never cancelled here, just
        // reported. They carry no slash, and the trailing space in each prefix means a bare "op"
        // with no target is not matched.
        if (!plugin.getConfig().getBoolean("force-op-protection.enabled", true)) return;
        String cmd = e.getCommand().trim();
        String lower = cmd.toLowerCase();

        if (lower.startsWith("op ") || lower.startsWith("deop ") ||
                lower.startsWith("minecraft:op ") || lower.startsWith("minecraft:deop ") ||
                lower.startsWith("bukkit:op ") || lower.startsWith("bukkit:deop ")) {
            
            plugin.alertAdmins("§e[Console] OP Command: §f" + e.getCommand());

            // Konsoldan verilen Deop komutlarında adminler listesinden hemen sildir
            if (lower.startsWith("deop ") || lower.startsWith("minecraft:deop ") || lower.startsWith("bukkit:deop ")) {
                // The target name goes to removeAdmin exactly as typed, without lowercasing.
                String[] parts = cmd.split("\\s+");
                if (parts.length >= 2) {
                    plugin.getAdminManager().removeAdmin(parts[1]);
                }
            }
        }
    }
}
