/*
 * Builds a 54-slot admin dashboard and applies the clicks made inside it. openGui checks admin
 * rights, frames the inventory with glass panes, then places a server status item, fourteen config
 * toggles, an incident feed, a language selector and reload/reset buttons. The inventory is tagged
 * with a GuardHolder, so onInventoryClick can tell dashboard clicks from all other inventories and
 * map each slot to an action. Every action saves or reloads plugin state and then calls openGui
 * again, so the player always sees a freshly built view rather than edited items.
 */
package net.mibelix.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.mibelix.MibeLix;
import net.mibelix.api.Compatibility;
import net.mibelix.config.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI Interface to configure security options directly in-game and check server stats.
 */
public class GuardGui implements Listener {

    /**
     * Gives access to the config, language, admin, stats and threat services that both the view
     * and the click handler use.
     */
    private final MibeLix plugin;

    public GuardGui(MibeLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Custom InventoryHolder used to recognize MibeLix Dashboards.
     */
    public static class GuardHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Opens the main 54-slot interactive admin dashboard GUI for a player.
     */
    public void openGui(Player player) {
        // The admin check comes before anything is built, so non-admins only get the no-permission
        // message.
        LanguageManager lm = plugin.getConfigManager().getLanguageManager();
        if (!plugin.getAdminManager().isPlayerAdmin(player)) {
            player.sendMessage(lm.get("no_permission"));
            return;
        }

        // The second argument is a built-in title passed along with the language key.
        String title = lm.get("gui_title", "§8[§6TCG§8-§cGuard§8] §0Dashboard");
        
        // The custom holder marks this inventory as a dashboard
        Inventory inv = Bukkit.createInventory(new GuardHolder(), 54, title);

        // 1. Fill borders with decorative panes
        // Compatibility.getMaterial receives a legacy and a modern material name, and the short
        // value is passed through createItem as the item's damage value.
        ItemStack grayPane = createItem(Compatibility.getMaterial("STAINED_GLASS_PANE", "GRAY_STAINED_GLASS_PANE"), 1, (short) 7, " ", null);
        ItemStack blackPane = createItem(Compatibility.getMaterial("STAINED_GLASS_PANE", "BLACK_STAINED_GLASS_PANE"), 1, (short) 15, " ", null);

        // Marks every slot in row 0 (0–8), row 5 (45–53), column 0 (i % 9 == 0) and column 8 (i %
        // 9 == 8) as border, which gives 26 slots, with the four corners black. For example, slot
        // 18 is border and slot 20 is not. Slots 4 and 49 are border slots, so the status item and
        // the reset button placed later overwrite their panes, which is why the frame must be
        // drawn first.
        for (int i = 0; i < 54; i++) {
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, (i == 0 || i == 8 || i == 45 || i == 53) ? blackPane : grayPane);
            }
        }

        // 2. Server Sağlık ve İstatistikler
        StatsManager stats = plugin.getStatsManager();
        ThreatIntelligence threatIntel = plugin.getThreatIntelligence();

        // Defaults to 20.0 when Compatibility returns an empty array and caps higher readings at
        // 20.0, so a reading of 21.3 is shown as 20.00.
        double tps = 20.0;
        double[] tpsArr = Compatibility.getTPS();
        if (tpsArr.length > 0) {
            tps = Math.min(20.0, tpsArr[0]); // 20.0 ile sınırla
        }
        String tpsColor;
        // Thresholds: 19.0 and above is green, 16.0 up to 19.0 is yellow, anything lower is red.
        // For example, 17.3 falls into the yellow band, and the status label below uses the same
        // bands.
        if (tps >= 19.0) {
            tpsColor = "§a";
        } else if (tps >= 16.0) {
            tpsColor = "§e";
        } else {
            tpsColor = "§c";
        }
        String tpsStatus;
        if (tps >= 19.0) {
            tpsStatus = "§a(Good)";
        } else if (tps >= 16.0) {
            tpsStatus = "§e(Fair)";
        } else {
            tpsStatus = "§c(Lag)";
        }

        Runtime runtime = Runtime.getRuntime();
        // Heap figures are integer megabytes (1048576 bytes each). With 512 used and 2048 max,
        // ramPercent is 512*100/2048 = 25. A max of 0 is divided as 1 to avoid division by zero.
        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxMB = runtime.maxMemory() / 1048576L;
        int ramPercent = (int) ((usedMB * 100) / (maxMB > 0 ? maxMB : 1));

        // One attack flag picks both the threat line in the lore and the material of the status
        // icon at slot 4.
        boolean isUnderAttack = threatIntel.isUnderAttack();
        String attackStatus;
        if (isUnderAttack) {
            attackStatus = lm.get("gui_threat_attack");
        } else {
            attackStatus = lm.get("gui_threat_normal");
        }

        List<String> statusLore = new ArrayList<>();
        statusLore.add(lm.get("gui_radar_desc"));
        statusLore.add("");
        // Localized templates carry {placeholders} that are filled by plain string replacement, so
        // a key whose text lacks a placeholder simply shows no value.
        statusLore.add(lm.get("gui_version").replace("{version}", String.valueOf(Compatibility.getServerVersion())));
        statusLore.add(lm.get("gui_active_lang").replace("{lang}", lm.getCurrentLanguage().toUpperCase()));
        statusLore.add(lm.get("gui_tps").replace("{color}", tpsColor).replace("{tps}", String.format(Locale.US, "%.2f", tps)).replace("{status}", tpsStatus));
        statusLore.add(lm.get("gui_ram").replace("{used}", String.valueOf(usedMB)).replace("{max}", String.valueOf(maxMB)).replace("{percent}", String.valueOf(ramPercent)));
        statusLore.add(lm.get("gui_players").replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size())).replace("{max}", String.valueOf(Bukkit.getMaxPlayers())));
        statusLore.add("");
        statusLore.add(lm.get("gui_threat_level").replace("{status}", attackStatus));
        statusLore.add(lm.get("gui_total_blocked").replace("{count}", String.valueOf(stats.getTotalBlocked())));

        ItemStack statusItem;
        if (isUnderAttack) {
            statusItem = createItem(Compatibility.getMaterial("REDSTONE_BLOCK", "TNT"), 1, (short) 0, lm.get("gui_radar_title"), statusLore);
        } else {
            statusItem = createItem(Compatibility.getMaterial("NETHER_STAR", "BEACON"), 1, (short) 0, lm.get("gui_radar_title"), statusLore);
        }
        inv.setItem(4, statusItem);

        // 3. Güvenlik Modülleri (Row 2)
        inv.setItem(10, createToggleItem(lm.get("gui_mod_netty"), plugin.getConfig().getBoolean("packet-protection.netty-pipeline-shield", true), Collections.singletonList(lm.get("gui_mod_netty_desc")), lm));
        // Each toggle shows the config boolean at the same path that onInventoryClick flips for
        // that slot, so slot numbers and paths must be changed in both places together.
        inv.setItem(11, createToggleItem(lm.get("gui_mod_click"), plugin.getConfig().getBoolean("packet-protection.auto-clicker.enabled", true), Collections.singletonList(lm.get("gui_mod_click_desc")), lm));
        inv.setItem(12, createToggleItem(lm.get("gui_mod_bot"), plugin.getConfig().getBoolean("anti-bot.enabled", true), Collections.singletonList(lm.get("gui_mod_bot_desc")), lm));
        inv.setItem(13, createToggleItem(lm.get("gui_mod_fastbreak"), plugin.getConfig().getBoolean("packet-protection.fast-interact.block-fast-break", true), Collections.singletonList(lm.get("gui_mod_fastbreak_desc")), lm));
        inv.setItem(14, createToggleItem(lm.get("gui_mod_lag"), plugin.getConfig().getBoolean("lag-protection.redstone-limiter.enabled", true), Collections.singletonList(lm.get("gui_mod_lag_desc")), lm));
        inv.setItem(15, createToggleItem(lm.get("gui_mod_forceop"), plugin.getConfig().getBoolean("force-op-protection.enabled", true), Collections.singletonList(lm.get("gui_mod_forceop_desc")), lm));
        inv.setItem(16, createToggleItem(lm.get("gui_mod_honeypot"), plugin.getConfig().getBoolean("honeypot.enabled", true), Collections.singletonList(lm.get("gui_mod_honeypot_desc")), lm));

        // 4. Güvenlik Modülleri (Row 3)
        inv.setItem(19, createToggleItem(lm.get("gui_mod_nbt"), plugin.getConfig().getBoolean("nbt-protection.block-illegal-items", true), Collections.singletonList(lm.get("gui_mod_nbt_desc")), lm));
        inv.setItem(20, createToggleItem(lm.get("gui_mod_probe"), plugin.getConfig().getBoolean("command-protection.block-probe-commands", true), Collections.singletonList(lm.get("gui_mod_probe_desc")), lm));
        inv.setItem(21, createToggleItem(lm.get("gui_mod_reach"), plugin.getConfig().getBoolean("reach-protection.enabled", true), Collections.singletonList(lm.get("gui_mod_reach_desc")), lm));
        inv.setItem(22, createToggleItem(lm.get("gui_mod_smartlag"), plugin.getConfig().getBoolean("smart-lag.enabled", true), Collections.singletonList(lm.get("gui_mod_smartlag_desc")), lm));
        inv.setItem(23, createToggleItem(lm.get("gui_mod_proxy"), plugin.getConfig().getBoolean("proxy-bridge.enabled", true), Collections.singletonList(lm.get("gui_mod_proxy_desc")), lm));
        // The default used here for display is false, while the other toggles show true when the
        // key is absent.
        inv.setItem(24, createToggleItem(lm.get("gui_mod_webhook"), plugin.getConfig().getBoolean("discord-webhook.enabled", false), Collections.singletonList(lm.get("gui_mod_webhook_desc")), lm));
        inv.setItem(25, createToggleItem(lm.get("gui_mod_db"), plugin.getConfig().getBoolean("database.enabled", true), Collections.singletonList(lm.get("gui_mod_db_desc")), lm));

        // 5. Canlı Olay Besleme Paneli
        List<String> incidentLore = new ArrayList<>();
        incidentLore.add(lm.get("gui_feed_header"));
        incidentLore.add("");
        // The loop adds at most five records in the order the list returns them: count is tested
        // before incrementing, so records 0–4 are added and the loop breaks on the sixth.
        List<StatsManager.IncidentRecord> history = stats.getRecentIncidents();
        if (!history.isEmpty()) {
            int count = 0;
            for (StatsManager.IncidentRecord rec : history) {
                if (count++ >= 5) break;
                incidentLore.add("§8[§e" + rec.getTime() + "§8] §c" + rec.getPlayerName() + " §8- §f" + rec.getType() + " §7(" + rec.getDetails() + ")");
            }
        } else {
            incidentLore.add(lm.get("gui_feed_empty"));
        }
        inv.setItem(38, createItem(Compatibility.getMaterial("PAPER", "EMPTY_MAP"), 1, (short) 0, lm.get("gui_feed_title"), incidentLore));

        // 6. Dil Paneli (Dinamik)
        String currentLang = lm.getCurrentLanguage();
        // Lists the three languages that the click handler cycles through and puts the filled
        // marker on the one the language manager reports as current.
        List<String> langLore = new ArrayList<>();
        langLore.add(lm.get("gui_active_lang").replace("{lang}", currentLang.toUpperCase()));
        langLore.add("");
        langLore.add((currentLang.equals("en") ? "§a▶ " : "§8▷ ") + "§fEnglish (en)");
        langLore.add((currentLang.equals("tr") ? "§a▶ " : "§8▷ ") + "§fTürkçe (tr)");
        langLore.add((currentLang.equals("es") ? "§a▶ " : "§8▷ ") + "§fEspañol (es)");
        langLore.add("");
        langLore.add(lm.get("gui_click_to_cycle"));
        // Three candidate material names are passed, so older and newer servers each get a
        // book-like icon.
        inv.setItem(40, createItem(Compatibility.getMaterial("BOOK_AND_QUILL", "WRITABLE_BOOK", "BOOK"), 1, (short) 0, lm.get("gui_btn_lang"), langLore));

        // 7. Eylem Butonları
        inv.setItem(42, createItem(Compatibility.getMaterial("EMERALD", "SLIME_BALL"), 1, (short) 0, lm.get("gui_btn_reload"), Collections.singletonList(lm.get("gui_btn_reload_desc"))));
        // Slot 49 sits in the bottom border, so the reset button replaces the pane drawn there.
        inv.setItem(49, createItem(Compatibility.getMaterial("BARRIER", "REDSTONE"), 1, (short) 0, lm.get("gui_btn_reset"), Collections.singletonList(lm.get("gui_btn_reset_desc"))));

        // The sound plays after the inventory is opened, and openGui runs again after every
        // action, so each click is followed by this sound plus any action sound.
        player.openInventory(inv);
        Compatibility.playSound(player, 1.0f, 1.2f, "CHEST_OPEN", "BLOCK_CHEST_OPEN");
    }

    /**
     * Builds a toggle item on the first material Compatibility resolves from four names and passes
     * 10 when enabled or 8 when disabled as the damage value. The description is copied into a new
     * ArrayList because callers pass Collections.singletonList, which cannot be appended to.
     */
    private ItemStack createToggleItem(String title, boolean enabled, List<String> desc, LanguageManager lm) {
        Material mat = Compatibility.getMaterial("INK_SACK", "DYE", "WOOL", "STAINED_CLAY");
        short damage = enabled ? (short) 10 : (short) 8;
        List<String> lore = new ArrayList<>(desc);
        lore.add("");
        lore.add(lm.get("gui_state") + (enabled ? lm.get("gui_state_enabled") : lm.get("gui_state_disabled")));
        lore.add(lm.get("gui_click_to_toggle"));
        return createItem(mat, 1, damage, title, lore);
    }

    private ItemStack createItem(Material material, int amount, short damage, String title, List<String> lore) {
        // A null material falls back to STONE, so a failed lookup still produces a visible item.
        Material actualMat = material != null ? material : Material.STONE;
        ItemStack item = new ItemStack(actualMat, amount, damage);
        ItemMeta meta = item.getItemMeta();
        // When the item has no meta, it is returned without a name or lore.
        if (meta != null) {
            meta.setDisplayName(title);
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // The holder test is the only thing that identifies a dashboard, and the click is
        // cancelled before any other check, so items can never be moved in or out of it, even by
        // non-player clickers.
        if (e.getView() == null || e.getInventory() == null) return;
        
        // Detect inventory via our custom InventoryHolder
        if (!(e.getInventory().getHolder() instanceof GuardHolder)) return;

        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return;

        Player player = (Player) e.getWhoClicked();
        LanguageManager lm = plugin.getConfigManager().getLanguageManager();

        // Admin rights are checked again on every click, so a player who loses them while the
        // dashboard is open has it closed.
        if (!plugin.getAdminManager().isPlayerAdmin(player)) {
            player.closeInventory();
            return;
        }

        // Raw slots 0–53 are the dashboard itself, and clicks in the player's own inventory below
        // it have raw slots of 54 or more and are ignored after being cancelled.
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= 54) return;

        if (slot == 10) {
            toggleConfig("packet-protection.netty-pipeline-shield", player);
        } else if (slot == 11) {
            toggleConfig("packet-protection.auto-clicker.enabled", player);
        } else if (slot == 12) {
            toggleConfig("anti-bot.enabled", player);
        } else if (slot == 13) {
            toggleConfig("packet-protection.fast-interact.block-fast-break", player);
        } else if (slot == 14) {
            toggleConfig("lag-protection.redstone-limiter.enabled", player);
        } else if (slot == 15) {
            toggleConfig("force-op-protection.enabled", player);
        } else if (slot == 16) {
            toggleConfig("honeypot.enabled", player);
        } else if (slot == 19) {
            toggleConfig("nbt-protection.block-illegal-items", player);
        } else if (slot == 20) {
            toggleConfig("command-protection.block-probe-commands", player);
        } else if (slot == 21) {
            toggleConfig("reach-protection.enabled", player);
        } else if (slot == 22) {
            toggleConfig("smart-lag.enabled", player);
        } else if (slot == 23) {
            toggleConfig("proxy-bridge.enabled", player);
        } else if (slot == 24) {
            toggleConfig("discord-webhook.enabled", player);
        } else if (slot == 25) {
            toggleConfig("database.enabled", player);
        } else if (slot == 40) {
            // Cycles en → tr → es → en, and any other stored value goes to en. For example, "TR"
            // is lowercased to "tr" and becomes "es".
            String currentLang = plugin.getConfig().getString("language", "en").toLowerCase();
            String nextLang;
            if (currentLang.equals("en")) {
                nextLang = "tr";
            } else if (currentLang.equals("tr")) {
                nextLang = "es";
            } else {
                nextLang = "en";
            }

            // The order matters: the new language is stored and saved, the localized config file
            // is written, and only then is the config reloaded, so the reload picks up the new
            // language.
            plugin.getConfig().set("language", nextLang);
            plugin.saveConfig();
            plugin.getConfigManager().saveLocalizedConfigFile(nextLang);
            plugin.getConfigManager().load();

            // The language manager is fetched again here instead of using lm, so the confirmation
            // is shown in the newly selected language.
            player.sendMessage(plugin.getConfigManager().getLanguageManager().get("lang_changed_msg").replace("{lang}", nextLang.toUpperCase()));
            Compatibility.playSound(player, 1.0f, 1.4f, "ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP");
            openGui(player);
        } else if (slot == 42) {
            // Reloads config, the admin list and the anti-bot pattern. The confirmation uses lm,
            // which was fetched before the reload.
            plugin.getConfigManager().load();
            plugin.getAdminManager().load();
            plugin.getAntiBotManager().updatePattern();
            player.sendMessage(lm.get("config_reloaded"));
            Compatibility.playSound(player, 1.0f, 1.5f, "LEVEL_UP", "ENTITY_PLAYER_LEVELUP");
            openGui(player);
        } else if (slot == 49) {
            // Clears all threat data held by ThreatIntelligence and then redraws, so the status
            // item reflects the cleared state.
            plugin.getThreatIntelligence().clearAll();
            player.sendMessage(lm.get("reset_quarantine_msg"));
            Compatibility.playSound(player, 1.0f, 1.3f, "ANVIL_USE", "BLOCK_ANVIL_USE");
            openGui(player);
        }
    }

    /**
     * Inverts a boolean config path, treating a missing key as true, so the first click on an
     * absent key writes false. The config is saved and reloaded, then the dashboard is rebuilt so
     * the toggle shows the new state.
     */
    private void toggleConfig(String path, Player player) {
        // Absent keys count as on, as the toggles show them, except the webhook, which is off.
        boolean val = plugin.getConfig().getBoolean(path, !path.equals("discord-webhook.enabled"));
        plugin.getConfig().set(path, !val);
        plugin.saveConfig();
        plugin.getConfigManager().load();
        Compatibility.playSound(player, 1.0f, 1.2f, "CLICK", "UI_BUTTON_CLICK");
        openGui(player);
    }
}
