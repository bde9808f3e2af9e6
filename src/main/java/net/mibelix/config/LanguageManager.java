/*
 * Builds the table of player-facing text for one of three languages: English, Turkish or Spanish.
 * It first fills the table with built-in strings for the chosen language. If the YAML file for
 * that language does not exist, it writes those strings out to create it. It then reads that file,
 * and each string it holds replaces the built-in value under the same key. Callers look up text by
 * key through get, which turns '&' codes into colours and leaves placeholders such as {player} for
 * the caller to fill in. The table holds nothing until load is called, and each call to load
 * rebuilds it from scratch.
 */
package net.mibelix.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.mibelix.MibeLix;
import net.mibelix.util.ColorUtil;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds one language at a time in a single mutable map; switching language means changing the
 * plugin config and calling load again, not creating a new instance.
 */
public class LanguageManager {

    /**
     * Owning plugin, used only inside load to read the "language" setting and to find the data
     * folder that holds the lang directory.
     */
    private final MibeLix plugin;
    /**
     * Starts as "en", so getCurrentLanguage reports English even before load has run; after load
     * it is always one of "en", "tr" or "es".
     */
    private String currentLanguage = "en";
    /**
     * Key to message text for the current language only. Built-in values are kept with their raw
     * '&' or '§' codes, while values read from the YAML file are stored already colorized.
     */
    private final Map<String, String> messages = new HashMap<String, String>();

    /**
     * The constructor does no I/O; until load is called the map is empty and every get(key) simply
     * returns the key itself.
     */
    public LanguageManager(MibeLix plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Lowercasing lets a config value such as "TR" or "Es" match; for example "ES" becomes
        // "es", while "de" fails the check below and becomes "en".
        this.currentLanguage = plugin.getConfig().getString("language", "en").toLowerCase();
        
        // Fallback to English if invalid
        if (!currentLanguage.equals("en") && !currentLanguage.equals("tr") && !currentLanguage.equals("es")) {
            // Only the three languages with built-in tables are accepted, so loadBuiltinDefaults
            // and the file name below never see any other code.
            this.currentLanguage = "en";
        }

        // Clearing is needed because a key that only the previous language's file held would
        // otherwise survive a reload into another language.
        messages.clear();
        
        // 1. Load the built-in defaults as absolute safety floor
        loadBuiltinDefaults(currentLanguage);

        // 2. Check/Load corresponding lang YAML file override
        File langFolder = new File(plugin.getDataFolder(), "lang");
        // The return value of mkdirs is not checked; if the directory cannot be made, the save
        // below fails quietly and the exists check afterwards skips the file read.
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        // The file name is derived from the validated code, so "tr" resolves to
        // lang/messages_tr.yml inside the plugin's data folder.
        File langFile = new File(langFolder, "messages_" + currentLanguage + ".yml");
        if (!langFile.exists()) {
            // This runs after the built-in defaults are loaded, so the new file is a copy of them.
            // A file that already exists is never overwritten, and any built-in key missing from
            // an older file still comes through from the defaults loaded above.
            saveDefaultLangFile(langFile, currentLanguage);
        }

        // Checked again because saveDefaultLangFile swallows every exception; if writing failed,
        // the map simply keeps the built-in defaults.
        if (langFile.exists()) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(langFile);
            // With deep key listing, section paths are returned as well as leaves, so a nested
            // entry "a.b" yields both "a" and "a.b".
            for (String key : config.getKeys(true)) {
                // Skips section nodes and non-string values such as numbers or lists, so a
                // non-string entry leaves the built-in value for that key in place.
                if (config.isString(key)) {
                    // File values overwrite built-in values for the same key and add new keys;
                    // they are colorized here and again by get when they are read.
                    messages.put(key, ColorUtil.colorize(config.getString(key)));
                }
            }
        }
    }

    /**
     * Lookup with no fallback text: a key absent from both the built-in table and the file comes
     * back unchanged, so for example a missing "kick_bot" shows the literal text kick_bot.
     */
    public String get(String key) {
        String msg = messages.get(key);
        // A null here means the key is absent, because every value the map holds comes from a
        // string literal or from a key that passed the isString check.
        if (msg == null) {
            return key;
        }
        // Colorizing happens on every read because the built-in entries are stored with raw '&'
        // codes; placeholders such as {player} are returned as they are for the caller to replace.
        return ColorUtil.colorize(msg);
    }

    /**
     * Same as get(key), but a missing key yields the caller's text instead of the key.
     */
    public String get(String key, String defaultMessage) {
        String msg = messages.get(key);
        if (msg == null) {
            // The caller's default gets the same colour-code treatment, so it may use '&' codes
            // just like the stored messages.
            return ColorUtil.colorize(defaultMessage);
        }
        return ColorUtil.colorize(msg);
    }

    /**
     * Picks the built-in table; any value other than "tr" or "es" falls through to English,
     * although load has already narrowed the value to the three codes.
     */
    private void loadBuiltinDefaults(String lang) {
        if ("tr".equals(lang)) {
            loadTurkishDefaults();
        } else if ("es".equals(lang)) {
            loadSpanishDefaults();
        } else {
            // Each table only puts entries and never clears, so this relies on load having cleared
            // the map first.
            loadEnglishDefaults();
        }
    }

    // ==========================================
    //  1. ENGLISH HARDCODED DEFAULTS
    // ==========================================
    private void loadEnglishDefaults() {
        // Chat strings in this table use '&' colour codes, which get turns into colours; the GUI
        // strings further down are written with '§' directly.
        messages.put("prefix", "&8[&6TC&8-&cGuard&8]");
        messages.put("no_permission", "&8[&cTCG-Security&8] &cYou do not have permission to use this.");
        messages.put("only_console", "&8[&cTCG-Security&8] &cThis command can ONLY be executed from the server CONSOLE!");
        messages.put("only_players", "&cThis command can only be executed by in-game players.");
        messages.put("config_reloaded", "&8[&aTCG-Security&8] &aConfiguration and security lists reloaded successfully.");
        // {player} is left in the text as written; nothing in this class replaces it.
        messages.put("admin_added", "&8[&aTCG-Security&8] &aPlayer &e{player} &ahas been added to authorized MibeLix administrators.");
        messages.put("admin_removed", "&8[&cTCG-Security&8] &cPlayer &e{player} &ahas been removed from authorized MibeLix administrators.");
        messages.put("admin_already_exists", "&8[&eTCG-Security&8] &ePlayer &f{player} &eis already an authorized administrator.");
        messages.put("admin_not_found", "&8[&eTCG-Security&8] &ePlayer &f{player} &ewas not found in the administrator list.");
        messages.put("admin_list_header", "&8[&6TCG-Security&8] &eAuthorized MibeLix Administrators ({count}):");
        // The 3 to 16 character range appears here only as message text; nothing in this class
        // checks username length.
        messages.put("invalid_username", "&8[&cTCG-Security&8] &cInvalid player username (Must be 3-16 characters).");
        messages.put("auth_required", "&8[&6TCG-Security&8] &cPlease authenticate first: &e/login <password>");
        messages.put("command_cooldown", "&8[&cTCG-Security&8] &cYou are sending commands too quickly!");
        // Unlike the other chat entries, this one carries no bracketed prefix tag.
        messages.put("command_blocked", "&6Unknown command. Type &c/help &6for help.");
        messages.put("kick_exploit", "&8[&cSecurity&8] &cInvalid packet or exploit detected.");
        messages.put("kick_bot", "&8[&cSecurity&8] &cConnection rejected (Anti-Bot Protection). Please retry.");
        messages.put("kick_spam", "&8[&cSecurity&8] &cChat or packet spam detected.");
        messages.put("kick_packet_flood", "&8[&cSecurity&8] &cPacket limit exceeded.");
        messages.put("kick_illegal_item", "&8[&cSecurity&8] &cIllegal NBT item detected and removed.");
        messages.put("proxy_only", "&8[&cTCG-Security&8] &cDirect connection disallowed. Please join through the network proxy.");
        // {seconds} is a placeholder the caller fills in; the quarantine length itself is not
        // defined here.
        messages.put("quarantine_msg", "&8[&cTCG-Shield&8] &cYour IP is temporarily quarantined due to suspicious bot activity ({seconds}s).");
        // The two-minute wait is fixed text, with no placeholder, so it does not follow any
        // configured value.
        messages.put("subnet_flood_msg", "&8[&cTCG-Shield&8] &cToo many connections from your subnet. Please wait 2 minutes.");
        messages.put("timing_bot_msg", "&8[&cTCG-Shield&8] &cConnection was too fast (Bot detected). Please retry.");
        messages.put("lang_changed_msg", "&8[&aTCG-Security&8] &aLanguage changed to: &e{lang}");
        messages.put("reset_quarantine_msg", "&8[&aTCG-Security&8] &aAll IP quarantines and attack states have been reset.");
        
        // GuardCode English
        messages.put("guardcode_prompt_set", "&8[&6TCG-Security&8] &cYou MUST set your administrator GuardCode! &eUsage: /guardcode set <pin>");
        // The two GuardCode prompts are separate keys, one for setting a code and one for entering
        // it, and the text of each names its own command form.
        messages.put("guardcode_prompt_enter", "&8[&6TCG-Security&8] &cSecurity verification required! Please enter your GuardCode: &e/guardcode <pin>");
        messages.put("guardcode_set_success", "&8[&aTCG-Security&8] &aGuardCode successfully set! Your session is now verified.");
        messages.put("guardcode_verify_success", "&8[&aTCG-Security&8] &aGuardCode verified! Full administrator access unlocked.");
        messages.put("guardcode_wrong", "&8[&cTCG-Security&8] &cIncorrect GuardCode! Please try again: &e/guardcode <pin>");
        messages.put("guardcode_already_set", "&8[&cTCG-Security&8] &cYou have already set a GuardCode! To reset, use console: &eguardcode-reset <username>");
        messages.put("guardcode_reset_success", "&8[&aTCG-Security&8] &aGuardCode for player &e{player} &ahas been reset.");
        messages.put("guardcode_kick_failed", "&8[&cTCG-Security&8] &cToo many failed GuardCode verification attempts.");

        // GUI Panels English
        messages.put("gui_title", "§8[§6TCG§8-§cGuard§8] §0Radar & Dashboard");
        messages.put("gui_radar_title", "§6§lMibeLix Live Threat Radar");
        messages.put("gui_radar_desc", "§7Live Server Performance & Security Radar");
        // The literal "1." comes before the {version} placeholder, so the caller supplies only
        // what follows that prefix.
        messages.put("gui_version", "§f» Version: §a1.{version} §7(Universal Single-JAR)");
        messages.put("gui_active_lang", "§f» Active Language: §e{lang}");
        // {color} is a placeholder just like {tps} and {status}, so the caller supplies the colour
        // code for the TPS value.
        messages.put("gui_tps", "§f» Live TPS: {color}{tps} {status}");
        // The '%' in front of {percent} is plain display text; nothing in this class treats the
        // string as a format pattern.
        messages.put("gui_ram", "§f» Memory (RAM): §e{used}MB / {max}MB §8(§7%{percent}§8)");
        messages.put("gui_players", "§f» Online Players: §b{online}§7/{max}");
        // The attack and normal threat strings are full status texts, likely meant for the
        // {status} slot in gui_threat_level.
        messages.put("gui_threat_attack", "§c🚨 UNDER ATTACK (%100 SHIELD)");
        messages.put("gui_threat_normal", "§a🟢 Normal (Secure)");
        messages.put("gui_threat_level", "§f» Threat Level: {status}");
        messages.put("gui_total_blocked", "§f» Total Blocked Threats: §c{count}");
        // Ends with a space, so text the caller joins onto it, such as the enabled or disabled
        // label, appears after a gap.
        messages.put("gui_state", "§fState: ");
        messages.put("gui_state_enabled", "§aENABLED");
        messages.put("gui_state_disabled", "§cDISABLED");
        messages.put("gui_click_to_toggle", "§eClick to toggle.");
        // The toggle and cycle hints are kept as separate keys from the module names and
        // descriptions, so a caller can build an item description from several entries.
        messages.put("gui_click_to_cycle", "§eClick to cycle language.");

        // GUI Modules English
        messages.put("gui_mod_netty", "§e§lNetty Pipeline Shield");
        messages.put("gui_mod_netty_desc", "§7Filters corrupt frames, decoder exceptions & socket byte floods.");
        messages.put("gui_mod_click", "§e§lAuto-Clicker & Macro Guard");
        // Thresholds such as 22+ CPS are only descriptive text here; no detection limit is read
        // from or enforced by this class.
        messages.put("gui_mod_click_desc", "§7Blocks 22+ CPS & standard deviation macro patterns.");
        messages.put("gui_mod_bot", "§e§lAnti-Bot & Subnet Guard");
        messages.put("gui_mod_bot_desc", "§7Prevents 0.0ms handshake bots and /24 CIDR botnet swarms.");
        messages.put("gui_mod_fastbreak", "§e§lFastBreak & FastPlace");
        messages.put("gui_mod_fastbreak_desc", "§7Stops impossible block break and fast block place exploits.");
        messages.put("gui_mod_lag", "§e§lRedstone & Anti-Lag");
        messages.put("gui_mod_lag_desc", "§7Freezes redstone clocks & piston lag loop machines.");
        messages.put("gui_mod_forceop", "§e§lForce-OP & Backdoor Shield");
        messages.put("gui_mod_forceop_desc", "§7Monitors operator snapshots and instantly revokes rogue OPs.");
        messages.put("gui_mod_honeypot", "§e§lHoneypot Griefer Trap");
        messages.put("gui_mod_honeypot_desc", "§7Lures and auto-quarantines hackers probing trap commands.");
        messages.put("gui_mod_nbt", "§e§lDeep NBT & Item Protection");
        messages.put("gui_mod_nbt_desc", "§7Cleans shulker bombs, firework particles & illegal NBT tags.");
        messages.put("gui_mod_probe", "§e§lCommand Probe Shield");
        messages.put("gui_mod_probe_desc", "§7Blocks plugin leaks (/pl, /?) and colon syntax execution.");
        messages.put("gui_mod_reach", "§e§lReach & Interaction Distance");
        messages.put("gui_mod_reach_desc", "§7Blocks opening chests, anvils and beacons beyond max reach.");
        messages.put("gui_mod_smartlag", "§e§lSmart-Lag Emergency Saver");
        // The 16.0 TPS figure is display text only and is not tied to any value in this class.
        messages.put("gui_mod_smartlag_desc", "§7Cancels explosions and drops when TPS drops below 16.0.");
        messages.put("gui_mod_proxy", "§e§lProxy Edge Bridge");
        messages.put("gui_mod_proxy_desc", "§7Syncs network kicks and attack mode across Bungee/Velocity.");
        messages.put("gui_mod_webhook", "§e§lDiscord Webhook Integration");
        messages.put("gui_mod_webhook_desc", "§7Dispatches rich embed alerts to your Discord staff channel.");
        messages.put("gui_mod_db", "§e§lPersistent Forensics Database");
        messages.put("gui_mod_db_desc", "§7Zero-config async SQLite/MySQL logging for forensics analysis.");

        // Feed Section
        messages.put("gui_feed_title", "§e§lLive Incident Feed");
        messages.put("gui_feed_header", "§7Recent Security Incidents:");
        // Shown when the feed has nothing to list; the check mark is a non-ASCII character and is
        // kept as written in the default file.
        messages.put("gui_feed_empty", "§8[§a✓§8] §7No violations recorded yet.");

        // Buttons
        messages.put("gui_btn_lang", "§b§lChange Language");
        messages.put("gui_btn_reload", "§a§lReload Configuration");
        messages.put("gui_btn_reload_desc", "§7Click to reload config.yml, admins.yml and translations.");
        messages.put("gui_btn_reset", "§c§lReset Quarantine & Attack Mode");
        // Last English entry; the Turkish and Spanish tables below use the same key names.
        messages.put("gui_btn_reset_desc", "§7Click to clear all IP quarantines and reset attack status.");
    }

    // ==========================================
    //  2. TURKISH HARDCODED DEFAULTS
    // ==========================================
    private void loadTurkishDefaults() {
        // The Turkish table reuses the same keys and placeholders as English, so callers can fill
        // {player}, {count} and the rest without knowing the active language.
        messages.put("prefix", "&8[&6TC&8-&cGuard&8]");
        messages.put("no_permission", "&8[&cTCG-Güvenlik&8] &cBu işlemi yapmak için yetkiniz bulunmuyor.");
        // The text for each key differs by language, but its colour codes and bracketed tag follow
        // the same pattern as the English entry.
        messages.put("only_console", "&8[&cTCG-Güvenlik&8] &cBu komut YALNIZCA sunucu KONSOLUNDAN çalıştırılabilir!");
        messages.put("only_players", "&cBu komut sadece oyun içinden kullanılabilir.");
        messages.put("config_reloaded", "&8[&aTCG-Güvenlik&8] &aYapılandırma ve güvenlik listeleri başarıyla yenilendi.");
        messages.put("admin_added", "&8[&aTCG-Güvenlik&8] &e{player} &aadlı kullanıcı yetkili MibeLix yöneticilerine eklendi.");
        messages.put("admin_removed", "&8[&cTCG-Güvenlik&8] &e{player} &aadlı kullanıcı yetkili yöneticiler listesinden çıkarıldı.");
        messages.put("admin_already_exists", "&8[&eTCG-Güvenlik&8] &f{player} &azaten yetkili bir yönetici.");
        messages.put("admin_not_found", "&8[&eTCG-Güvenlik&8] &f{player} &ayönetici listesinde bulunamadı.");
        messages.put("admin_list_header", "&8[&6TCG-Güvenlik&8] &eYetkili MibeLix Yöneticileri ({count}):");
        messages.put("invalid_username", "&8[&cTCG-Güvenlik&8] &cGeçersiz kullanıcı adı (3-16 karakter olmalıdır).");
        messages.put("auth_required", "&8[&6TCG-Güvenlik&8] &cLütfen önce giriş yapın: &e/login <şifre>");
        messages.put("command_cooldown", "&8[&cTCG-Güvenlik&8] &cKomutları çok hızlı gönderiyorsunuz!");
        // This message names a different help command than the English and Spanish versions; the
        // text is returned exactly as written.
        messages.put("command_blocked", "&6Bilinmeyen komut. Yardım için &c/yardim &6yazınız.");
        messages.put("kick_exploit", "&8[&cGüvenlik&8] &cGeçersiz paket veya exploit tespit edildi.");
        messages.put("kick_bot", "&8[&cGüvenlik&8] &cBağlantı reddedildi (Anti-Bot Koruması).");
        messages.put("kick_spam", "&8[&cGüvenlik&8] &cSpam tespit edildi.");
        messages.put("kick_packet_flood", "&8[&cGüvenlik&8] &cAşırı paket gönderimi (Packet Flood).");
        messages.put("kick_illegal_item", "&8[&cGüvenlik&8] &cYasaklı veya hasarlı eşya temizlendi.");
        messages.put("proxy_only", "&8[&cTCG-Güvenlik&8] &cLütfen ana sunucu proxy adresinden bağlanın.");
        messages.put("quarantine_msg", "&8[&cTCG-Kalkan&8] &cIP adresiniz bot şüphesiyle geçici olarak karantinaya alındı ({seconds} sn).");
        messages.put("subnet_flood_msg", "&8[&cTCG-Kalkan&8] &cBulunduğunuz IP bloğundan aşırı bağlantı algılandı. Lütfen 2 dakika bekleyin.");
        messages.put("timing_bot_msg", "&8[&cTCG-Kalkan&8] &cBağlantı çok hızlı gerçekleşti (Bot Tespiti). Lütfen tekrar deneyin.");
        messages.put("lang_changed_msg", "&8[&aTCG-Güvenlik&8] &aDil başarıyla değiştirildi: &e{lang}");
        messages.put("reset_quarantine_msg", "&8[&aTCG-Güvenlik&8] &aTüm IP karantinaları ve saldırı kalkanı sıfırlandı.");
        
        // GuardCode Türkçe
        messages.put("guardcode_prompt_set", "&8[&6TCG-Güvenlik&8] &cYönetici güvenlik kodunuzu (GuardCode) belirlemelisiniz! &eKullanım: /guardcode set <kod>");
        messages.put("guardcode_prompt_enter", "&8[&6TCG-Güvenlik&8] &cYönetici doğrulaması gerekli! Lütfen güvenlik kodunuzu girin: &e/guardcode <kod>");
        messages.put("guardcode_set_success", "&8[&aTCG-Güvenlik&8] &aGüvenlik kodu (GuardCode) başarıyla ayarlandı! Oturumunuz doğrulandı.");
        messages.put("guardcode_verify_success", "&8[&aTCG-Güvenlik&8] &aGüvenlik kodu doğrulandı! Yönetici yetkileriniz aktif edildi.");
        messages.put("guardcode_wrong", "&8[&cTCG-Güvenlik&8] &cHatalı güvenlik kodu! Lütfen tekrar deneyin: &e/guardcode <kod>");
        messages.put("guardcode_already_set", "&8[&cTCG-Güvenlik&8] &cZaten bir güvenlik kodunuz var! Sıfırlamak için konsoldan: &eguardcode-reset <kullanıcı>");
        messages.put("guardcode_reset_success", "&8[&aTCG-Güvenlik&8] &e{player} &aadlı kullanıcının güvenlik kodu sıfırlandı.");
        messages.put("guardcode_kick_failed", "&8[&cTCG-Güvenlik&8] &cÇok fazla hatalı güvenlik kodu denemesi yapıldı.");

        // GUI Türkçe
        messages.put("gui_title", "§8[§6TCG§8-§cGuard§8] §0Radar & Kontrol Paneli");
        messages.put("gui_radar_title", "§6§lMibeLix Canlı Tehdit Radarı");
        messages.put("gui_radar_desc", "§7Canlı Sunucu Performansı & Güvenlik Radarı");
        // Keeps the same literal "1." before {version} as the English text, so one caller value
        // works for every language.
        messages.put("gui_version", "§f» Sürüm: §a1.{version} §7(Evrensel Tek JAR)");
        messages.put("gui_active_lang", "§f» Aktif Dil: §e{lang}");
        messages.put("gui_tps", "§f» Canlı TPS: {color}{tps} {status}");
        messages.put("gui_ram", "§f» Bellek (RAM): §e{used}MB / {max}MB §8(§7%{percent}§8)");
        messages.put("gui_players", "§f» Çevrimiçi Oyuncu: §b{online}§7/{max}");
        messages.put("gui_threat_attack", "§c🚨 SALDIRI MODU AKTİF (%100 KALKAN)");
        messages.put("gui_threat_normal", "§a🟢 Normal (Güvenli)");
        messages.put("gui_threat_level", "§f» Tehdit Durumu: {status}");
        messages.put("gui_total_blocked", "§f» Toplam Engellenen Tehdit: §c{count}");
        messages.put("gui_state", "§fDurum: ");
        messages.put("gui_state_enabled", "§aAKTİF");
        // The enabled and disabled labels carry their own colour codes, so the caller adds no
        // colour of its own.
        messages.put("gui_state_disabled", "§cDEVRE DIŞI");
        messages.put("gui_click_to_toggle", "§eDurumu değiştirmek için tıklayın.");
        messages.put("gui_click_to_cycle", "§eDili değiştirmek için tıklayın.");

        // Türkçe Modüller
        messages.put("gui_mod_netty", "§e§lNetty Boru Hattı Kalkanı");
        messages.put("gui_mod_netty_desc", "§7Bozuk frame, decoder hataları ve soket taşmalarını filtreler.");
        messages.put("gui_mod_click", "§e§lAuto-Clicker & Makro Koruması");
        messages.put("gui_mod_click_desc", "§722+ CPS ve standart sapma makro düzenlerini engeller.");
        messages.put("gui_mod_bot", "§e§lAnti-Bot & Subnet Koruması");
        messages.put("gui_mod_bot_desc", "§70.0ms handshake botlarını ve /24 CIDR botnet saldırılarını önler.");
        messages.put("gui_mod_fastbreak", "§e§lFastBreak & FastPlace");
        messages.put("gui_mod_fastbreak_desc", "§7İmkansız hızda blok kırma ve hızlı blok koyma hilelerini durdurur.");
        messages.put("gui_mod_lag", "§e§lRedstone & Anti-Lag");
        messages.put("gui_mod_lag_desc", "§7Aşırı hızlı redstone saatlerini ve piston lag makinelerini dondurur.");
        messages.put("gui_mod_forceop", "§e§lForce-OP & Arka Kapı Kalkanı");
        messages.put("gui_mod_forceop_desc", "§7Operator anlık görüntüsünü izler ve izinsiz OP yetkilerini anında siler.");
        messages.put("gui_mod_honeypot", "§e§lBal Küpü Griefer Tuzağı");
        messages.put("gui_mod_honeypot_desc", "§7Hile komutlarını deneyen saldırganları otomatik karantinaya alır.");
        messages.put("gui_mod_nbt", "§e§lDerin NBT & Eşya Koruması");
        messages.put("gui_mod_nbt_desc", "§7Shulker bombalarını, havai fişek crash ve yasaklı NBT etiketlerini temizler.");
        messages.put("gui_mod_probe", "§e§lKomut Bilgi Sızdırmazlığı");
        messages.put("gui_mod_probe_desc", "§7Eklenti listeleme (/pl, /?) ve kolon syntax komutlarını engeller.");
        messages.put("gui_mod_reach", "§e§lReach & Etkileşim Menzili");
        messages.put("gui_mod_reach_desc", "§7Sandık, örs ve fenerleri uzaktan açma hilelerini engeller.");
        messages.put("gui_mod_smartlag", "§e§lAkıllı TPS & Lag Kurtarıcısı");
        // The apostrophe in this text is stored as is; the YAML writer takes care of quoting it
        // when the default file is saved.
        messages.put("gui_mod_smartlag_desc", "§7TPS 16.0'ın altına düştüğünde patlama ve eşya droplarını iptal eder.");
        messages.put("gui_mod_proxy", "§e§lProxy Ağ Köprüsü");
        messages.put("gui_mod_proxy_desc", "§7Bungee/Velocity ağında saldırganı tüm sunuculardan atar.");
        messages.put("gui_mod_webhook", "§e§lDiscord Webhook Bildirimleri");
        messages.put("gui_mod_webhook_desc", "§7Güvenlik alarmlarını Discord yetkili kanalına Embed olarak iletir.");
        messages.put("gui_mod_db", "§e§lAdli Bilişim Veritabanı");
        messages.put("gui_mod_db_desc", "§7Tüm ihlalleri sıfır gecikmeyle SQLite veya MySQL'e kaydeder.");

        // Feed
        messages.put("gui_feed_title", "§e§lCanlı İhlal Akışı");
        messages.put("gui_feed_header", "§7Son Gerçekleşen Güvenlik Olayları:");
        messages.put("gui_feed_empty", "§8[§a✓§8] §7Henüz kaydedilen bir ihlal yok.");

        // Buttons
        messages.put("gui_btn_lang", "§b§lDili Değiştir");
        messages.put("gui_btn_reload", "§a§lYapılandırmayı Yenile");
        messages.put("gui_btn_reload_desc", "§7config.yml, admins.yml ve çevirileri yeniden yüklemek için tıklayın.");
        messages.put("gui_btn_reset", "§c§lKarantina & Saldırı Modunu Sıfırla");
        // Last Turkish entry; the table ends with the same button keys as the English one.
        messages.put("gui_btn_reset_desc", "§7Tüm IP karantinalarını ve saldırı kalkanını sıfırlamak için tıklayın.");
    }

    // ==========================================
    //  3. SPANISH HARDCODED DEFAULTS
    // ==========================================
    private void loadSpanishDefaults() {
        // The Spanish table mirrors the Turkish key set, including timing_bot_msg, with the same
        // placeholders.
        messages.put("prefix", "&8[&6TC&8-&cGuard&8]");
        messages.put("no_permission", "&8[&cTCG-Seguridad&8] &cNo tienes permiso para ejecutar este comando.");
        messages.put("only_console", "&8[&cTCG-Seguridad&8] &c¡Este comando SOLO se puede ejecutar desde la CONSOLA del servidor!");
        messages.put("only_players", "&cEste comando solo puede ser ejecutado por jugadores en el juego.");
        messages.put("config_reloaded", "&8[&aTCG-Seguridad&8] &aConfiguración y listas de seguridad recargadas con éxito.");
        messages.put("admin_added", "&8[&aTCG-Seguridad&8] &aEl jugador &e{player} &aha sido añadido a los administradores autorizados de MibeLix.");
        messages.put("admin_removed", "&8[&cTCG-Seguridad&8] &cEl jugador &e{player} &aha sido eliminado de los administradores de MibeLix.");
        messages.put("admin_already_exists", "&8[&eTCG-Seguridad&8] &eEl jugador &f{player} &eya es un administrador autorizado.");
        messages.put("admin_not_found", "&8[&eTCG-Seguridad&8] &eEl jugador &f{player} &eno fue encontrado en la lista de administradores.");
        messages.put("admin_list_header", "&8[&6TCG-Seguridad&8] &eAdministradores Autorizados de MibeLix ({count}):");
        messages.put("invalid_username", "&8[&cTCG-Seguridad&8] &cNombre de usuario inválido (Debe tener entre 3 y 16 caracteres).");
        messages.put("auth_required", "&8[&6TCG-Seguridad&8] &cPor favor autentícate primero: &e/login <contraseña>");
        messages.put("command_cooldown", "&8[&cTCG-Seguridad&8] &c¡Estás enviando comandos demasiado rápido!");
        // The Spanish text points to /help, as the English one does.
        messages.put("command_blocked", "&6Comando desconocido. Escribe &c/help &6para ayuda.");
        messages.put("kick_exploit", "&8[&cSeguridad&8] &cPaquete inválido o exploit detectado.");
        messages.put("kick_bot", "&8[&cSeguridad&8] &cConexión rechazada (Protección Anti-Bot).");
        messages.put("kick_spam", "&8[&cSeguridad&8] &cSpam de chat o paquetes detectado.");
        messages.put("kick_packet_flood", "&8[&cSeguridad&8] &cLímite de paquetes excedido.");
        messages.put("kick_illegal_item", "&8[&cSeguridad&8] &cObjeto NBT ilegal detectado y eliminado.");
        messages.put("proxy_only", "&8[&cTCG-Seguridad&8] &cConexión directa no permitida. Conéctese a través del proxy.");
        messages.put("quarantine_msg", "&8[&cTCG-Escudo&8] &cSu IP está temporalmente en cuarentena por actividad sospechosa de bots ({seconds}s).");
        messages.put("subnet_flood_msg", "&8[&cTCG-Escudo&8] &cDemasiadas conexiones desde su subred. Espere 2 minutos.");
        // The Spanish counterpart of the English and Turkish timing_bot_msg entries.
        messages.put("timing_bot_msg", "&8[&cTCG-Escudo&8] &cHandshake demasiado rápido (Bot detectado).");
        messages.put("lang_changed_msg", "&8[&aTCG-Seguridad&8] &aIdioma cambiado con éxito a: &e{lang}");
        messages.put("reset_quarantine_msg", "&8[&aTCG-Seguridad&8] &aTodas las cuarentenas de IP y estados de ataque han sido restablecidos.");

        // GuardCode Español
        messages.put("guardcode_prompt_set", "&8[&6TCG-Seguridad&8] &c¡DEBES establecer tu GuardCode de administrador! &eUso: /guardcode set <código>");
        messages.put("guardcode_prompt_enter", "&8[&6TCG-Seguridad&8] &c¡Verificación de seguridad requerida! Introduce tu GuardCode: &e/guardcode <código>");
        messages.put("guardcode_set_success", "&8[&aTCG-Seguridad&8] &a¡GuardCode establecido con éxito! Tu sesión ha sido verificada.");
        messages.put("guardcode_verify_success", "&8[&aTCG-Seguridad&8] &a¡GuardCode verificado! Acceso de administrador desbloqueado.");
        messages.put("guardcode_wrong", "&8[&cTCG-Seguridad&8] &c¡GuardCode incorrecto! Inténtalo de nuevo: &e/guardcode <código>");
        messages.put("guardcode_already_set", "&8[&cTCG-Seguridad&8] &c¡Ya has establecido un GuardCode! Para restablecerlo desde consola: &eguardcode-reset <usuario>");
        messages.put("guardcode_reset_success", "&8[&aTCG-Seguridad&8] &aEl GuardCode del jugador &e{player} &aha sido restablecido.");
        messages.put("guardcode_kick_failed", "&8[&cTCG-Seguridad&8] &cDemasiados intentos fallidos de verificación de GuardCode.");

        // GUI Español
        messages.put("gui_title", "§8[§6TCG§8-§cGuard§8] §0Radar y Panel de Control");
        messages.put("gui_radar_title", "§6§lRadar de Amenazas en Vivo MibeLix");
        messages.put("gui_radar_desc", "§7Radar de Rendimiento y Seguridad del Servidor");
        messages.put("gui_version", "§f» Versión: §a1.{version} §7(JAR Único Universal)");
        messages.put("gui_active_lang", "§f» Idioma Activo: §e{lang}");
        messages.put("gui_tps", "§f» TPS en Vivo: {color}{tps} {status}");
        // Uses the same {used}, {max} and {percent} placeholders as the other languages, so the
        // caller that fills them needs no change per language.
        messages.put("gui_ram", "§f» Memoria (RAM): §e{used}MB / {max}MB §8(§7%{percent}§8)");
        messages.put("gui_players", "§f» Jugadores Online: §b{online}§7/{max}");
        messages.put("gui_threat_attack", "§c🚨 BAJO ATAQUE (ESCUDO %100)");
        messages.put("gui_threat_normal", "§a🟢 Normal (Seguro)");
        messages.put("gui_threat_level", "§f» Nivel de Amenaza: {status}");
        messages.put("gui_total_blocked", "§f» Amenazas Bloqueadas: §c{count}");
        messages.put("gui_state", "§fEstado: ");
        messages.put("gui_state_enabled", "§aACTIVADO");
        messages.put("gui_state_disabled", "§cDESACTIVADO");
        messages.put("gui_click_to_toggle", "§eHaz clic para cambiar.");
        messages.put("gui_click_to_cycle", "§eHaz clic para cambiar de idioma.");

        // Módulos Español
        messages.put("gui_mod_netty", "§e§lEscudo de Canal Netty");
        messages.put("gui_mod_netty_desc", "§7Filtra tramas corruptas, excepciones de decodificador y desbordamientos.");
        messages.put("gui_mod_click", "§e§lAuto-Clicker y Macros");
        messages.put("gui_mod_click_desc", "§7Bloquea 22+ CPS y patrones de macros por desviación estándar.");
        messages.put("gui_mod_bot", "§e§lAnti-Bot y Subred");
        messages.put("gui_mod_bot_desc", "§7Detiene bots de handshake 0.0ms y ataques de subred /24 CIDR.");
        messages.put("gui_mod_fastbreak", "§e§lFastBreak y FastPlace");
        messages.put("gui_mod_fastbreak_desc", "§7Detiene velocidades imposibles de rotura y colocación de bloques.");
        messages.put("gui_mod_lag", "§e§lRedstone y Anti-Lag");
        messages.put("gui_mod_lag_desc", "§7Congela relojes de redstone rápidos y máquinas de pistones.");
        messages.put("gui_mod_forceop", "§e§lProtección Force-OP");
        messages.put("gui_mod_forceop_desc", "§7Supervisa operadores y revoca permisos de OP no autorizados.");
        messages.put("gui_mod_honeypot", "§e§lTrampa para Griefer (Honeypot)");
        messages.put("gui_mod_honeypot_desc", "§7Pone en cuarentena automática a hackers que prueban comandos trampa.");
        messages.put("gui_mod_nbt", "§e§lProtección NBT y Objetos");
        messages.put("gui_mod_nbt_desc", "§7Limpia cajas shulker bomba, fuegos artificiales y etiquetas ilegales.");
        messages.put("gui_mod_probe", "§e§lProtección de Comandos");
        messages.put("gui_mod_probe_desc", "§7Bloquea filtraciones de plugins (/pl, /?) y sintaxis de dos puntos.");
        messages.put("gui_mod_reach", "§e§lAlcance e Interacción");
        // Spanish descriptions are sometimes shorter than the English ones, but each key is still
        // present, so no GUI lookup falls back to the raw key.
        messages.put("gui_mod_reach_desc", "§7Bloquea apertura remota de cofres, yunques y balizas.");
        messages.put("gui_mod_smartlag", "§e§lAhorro de Lag de Emergencia");
        messages.put("gui_mod_smartlag_desc", "§7Cancela explosiones y drops cuando el TPS cae por debajo de 16.0.");
        messages.put("gui_mod_proxy", "§e§lPuente de Red Proxy");
        messages.put("gui_mod_proxy_desc", "§7Sincroniza expulsiones y modo de ataque en toda la red Bungee/Velocity.");
        messages.put("gui_mod_webhook", "§e§lIntegración Discord Webhook");
        messages.put("gui_mod_webhook_desc", "§7Envía alertas con formato Embed a tu canal de Discord.");
        messages.put("gui_mod_db", "§e§lBase de Datos Forense");
        messages.put("gui_mod_db_desc", "§7Registra incidentes de seguridad en SQLite o MySQL sin generar lag.");

        // Registro Español
        messages.put("gui_feed_title", "§e§lRegistro de Incidentes en Vivo");
        messages.put("gui_feed_header", "§7Incidentes de Seguridad Recientes:");
        messages.put("gui_feed_empty", "§8[§a✓§8] §7No hay infracciones registradas.");

        // Botones Español
        messages.put("gui_btn_lang", "§b§lCambiar Idioma");
        messages.put("gui_btn_reload", "§a§lRecargar Configuración");
        messages.put("gui_btn_reload_desc", "§7Haz clic para recargar config.yml, admins.yml y traducciones.");
        messages.put("gui_btn_reset", "§c§lRestablecer Cuarentena y Ataque");
        // Last Spanish entry; after this the map holds the complete built-in set that
        // saveDefaultLangFile may write out.
        messages.put("gui_btn_reset_desc", "§7Haz clic para borrar cuarentenas de IP y reiniciar estado de ataque.");
    }

    /**
     * Writes every entry currently in the map to the given file, so it must run after
     * loadBuiltinDefaults and before the file's own values are merged, or the file would not match
     * the built-in set. The lang argument is not used inside the method.
     */
    private void saveDefaultLangFile(File file, String lang) {
        try {
            // A fresh, empty configuration, so the file holds only the keys set below.
            FileConfiguration config = new YamlConfiguration();
            // Write the currently loaded defaults with section signs turned back into '&' codes
            for (Map.Entry<String, String> entry : messages.entrySet()) {
                config.set(entry.getKey(), entry.getValue().replace('\u00A7', '&'));
            }
            // Any failure, such as a missing lang directory or denied write, is caught and
            // dropped; load then finds no file and keeps the built-in values.
            config.save(file);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the validated language code: "en" before load is first called, and afterwards
     * whichever of the three codes load settled on.
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
}
