/*
 * Builds every protection module once when the plugin is enabled, registers the listener modules
 * with the server's plugin manager, starts a TPS poller and a cleanup timer, and tears the
 * stateful modules down on disable. Each module receives this instance and reaches the others
 * through the getters at the bottom, so while an earlier module's constructor runs, the getter for
 * a module built later still returns null. onCommand routes the admin roster, GuardCode and
 * dashboard commands by the command's registered name, checking console-only and permission rules
 * before it reads any arguments. kickPlayer and alertAdmins are shared helpers that can also go
 * out through the proxy bridge.
 */
package net.mibelix;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import net.mibelix.api.Compatibility;
import net.mibelix.config.ConfigManager;
import net.mibelix.config.LanguageManager;
import net.mibelix.modules.AdminManager;
import net.mibelix.modules.AntiBotManager;
import net.mibelix.modules.AuthSecurityGuard;
import net.mibelix.modules.ClickAnalysisGuard;
import net.mibelix.modules.DatabaseManager;
import net.mibelix.modules.DiscordWebhook;
import net.mibelix.modules.EventGuard;
import net.mibelix.modules.FastInteractGuard;
import net.mibelix.modules.ForceOPGuard;
import net.mibelix.modules.GuardCodeManager;
import net.mibelix.modules.GuardGui;
import net.mibelix.modules.HoneypotGuard;
import net.mibelix.modules.LagGuard;
import net.mibelix.modules.NbtValidator;
import net.mibelix.modules.NettyPipelineGuard;
import net.mibelix.modules.PacketGuard;
import net.mibelix.modules.PatcherGuard;
import net.mibelix.modules.ProxyBridge;
import net.mibelix.modules.RateLimiter;
import net.mibelix.modules.SmartLagGuard;
import net.mibelix.modules.StatsManager;
import net.mibelix.modules.ThreatIntelligence;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as the executor for every command bound in onEnable, so onCommand has to branch on the
 * command name, since the same method receives all of them.
 */
public class MibeLix extends JavaPlugin implements CommandExecutor {

    /**
     * Set at the very start of onEnable and never cleared in onDisable, so it is null before the
     * first enable and still holds the old instance after disable.
     */
    private static MibeLix instance;
    /**
     * Module references are assigned only in onEnable; any one stays null if enable stops before
     * reaching it, which is why onDisable null-checks each one.
     */
    private ConfigManager configManager;
    private AdminManager adminManager;
    private RateLimiter rateLimiter;
    private NbtValidator nbtValidator;
    private AntiBotManager antiBotManager;
    /**
     * Stays null when ProtocolLib is absent or when its constructor throws; no getter exposes it.
     */
    private PacketGuard packetGuard;
    private EventGuard eventGuard;
    private LagGuard lagGuard;
    private GuardGui guardGui;
    private StatsManager statsManager;
    private DiscordWebhook discordWebhook;
    private PatcherGuard patcherGuard;
    private NettyPipelineGuard nettyPipelineGuard;
    private ClickAnalysisGuard clickAnalysisGuard;
    private FastInteractGuard fastInteractGuard;
    private ThreatIntelligence threatIntelligence;
    private DatabaseManager databaseManager;
    private ProxyBridge proxyBridge;
    private ForceOPGuard forceOPGuard;
    private HoneypotGuard honeypotGuard;
    private SmartLagGuard smartLagGuard;
    private AuthSecurityGuard authSecurityGuard;
    private GuardCodeManager guardCodeManager;

    @Override
    public void onEnable() {
        instance = this;

        // 1. Managers
        this.configManager = new ConfigManager(this);
        // Loaded before anything else because the closing log line and every reply in onCommand
        // take their text from the language manager it holds.
        this.configManager.load();

        this.adminManager = new AdminManager(this);
        // The admin roster is loaded before any listener is registered, so no event handler runs
        // an admin check against a roster that has not been loaded.
        this.adminManager.load();

        this.databaseManager = new DatabaseManager(this);
        // The connection opened here is released by close() in onDisable; the history and logs
        // subcommands query it.
        this.databaseManager.init();

        this.proxyBridge = new ProxyBridge(this);
        // Registered early because kickPlayer and alertAdmins may call it as soon as the listeners
        // below start receiving events.
        this.proxyBridge.register();

        // 2. Guard Modules
        this.rateLimiter = new RateLimiter();
        // The modules built in this group are only constructed here and are not registered as
        // listeners in this group.
        this.nbtValidator = new NbtValidator(this);
        this.threatIntelligence = new ThreatIntelligence(this);
        this.antiBotManager = new AntiBotManager(this);
        this.statsManager = new StatsManager(this);
        this.discordWebhook = new DiscordWebhook(this);
        this.clickAnalysisGuard = new ClickAnalysisGuard(this);
        this.fastInteractGuard = new FastInteractGuard(this);
        // Built together with the non-listener modules but registered as a listener only further
        // down, after PatcherGuard.
        this.nettyPipelineGuard = new NettyPipelineGuard(this);

        this.forceOPGuard = new ForceOPGuard(this);
        // init runs before registration, so the guard's setup is finished before its first event
        // arrives; /guard reload later re-reads its whitelist through loadWhitelist.
        this.forceOPGuard.init();
        // registerEvents needs the object to implement Bukkit's Listener; the registration lasts
        // until the plugin is disabled.
        getServer().getPluginManager().registerEvents(forceOPGuard, this);

        this.honeypotGuard = new HoneypotGuard(this);
        getServer().getPluginManager().registerEvents(honeypotGuard, this);

        this.smartLagGuard = new SmartLagGuard(this);
        // Besides handling events, this module is polled by the two-second TPS timer scheduled
        // below.
        getServer().getPluginManager().registerEvents(smartLagGuard, this);

        // Register Bukkit Listeners
        this.eventGuard = new EventGuard(this);
        // EventGuard's stored data is trimmed by the one-minute cleanup task.
        getServer().getPluginManager().registerEvents(this.eventGuard, this);

        this.lagGuard = new LagGuard(this);
        getServer().getPluginManager().registerEvents(this.lagGuard, this);

        this.patcherGuard = new PatcherGuard(this);
        getServer().getPluginManager().registerEvents(this.patcherGuard, this);

        getServer().getPluginManager().registerEvents(this.nettyPipelineGuard, this);

        this.authSecurityGuard = new AuthSecurityGuard(this);
        getServer().getPluginManager().registerEvents(this.authSecurityGuard, this);

        this.guardCodeManager = new GuardCodeManager(this);
        // Codes are loaded before registration, so hasCodeSet and verification see stored codes
        // from the first join event onward.
        this.guardCodeManager.load();
        getServer().getPluginManager().registerEvents(this.guardCodeManager, this);

        // Initialize GUI Manager
        this.guardGui = new GuardGui(this);
        // The inventory view that /guard gui opens; it is registered so that it receives its own
        // events.
        getServer().getPluginManager().registerEvents(this.guardGui, this);

        // 3. ProtocolLib setup
        if (getServer().getPluginManager().getPlugin("ProtocolLib") != null) {
            // Any exception from construction or registration is logged, and enable continues
            // without packet filtering. packetGuard is then either null or built but not
            // registered.
            try {
                this.packetGuard = new PacketGuard(this);
                this.packetGuard.register();
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "ProtocolLib initialization error:", e);
            }
        } else {
            // Only a warning is logged; every other module still starts.
            getLogger().warning("ProtocolLib not detected. Low-level packet filters disabled.");
        }

        // 4. Scheduled tasks
        // TPS updater every 2 seconds
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Runs on the main thread. With a 40-tick delay and period, the first update comes 40
            // ticks after enable and then every 40 ticks, which is two seconds at 20 TPS.
            smartLagGuard.updateTpsStatus();
        }, 40L, 40L);

        // Cleanup every 1 minute
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Runs every 1200 ticks off the main thread, so these cleanups can run at the same
            // time as event handlers that use the same modules.
            antiBotManager.cleanupOldEntries();
            threatIntelligence.cleanupOldData();
            eventGuard.cleanupOldData();
            lagGuard.cleanupOldData();
            clickAnalysisGuard.cleanup();
            fastInteractGuard.cleanup();
        }, 20L * 60L, 20L * 60L);

        // 5. Commands & Aliases
        if (getCommand("mibelix") != null) getCommand("mibelix").setExecutor(this);
        // getCommand returns null for a name that the plugin descriptor does not declare, so each
        // binding is guarded on its own and a missing command does not stop enable.
        if (getCommand("guard") != null) getCommand("guard").setExecutor(this);
        if (getCommand("guard-add") != null) getCommand("guard-add").setExecutor(this);
        if (getCommand("guard-remove") != null) getCommand("guard-remove").setExecutor(this);
        if (getCommand("guard-list") != null) getCommand("guard-list").setExecutor(this);
        if (getCommand("guardcode") != null) getCommand("guardcode").setExecutor(this);
        if (getCommand("guardcode-reset") != null) getCommand("guardcode-reset").setExecutor(this);

        // Reads the version from the plugin descriptor and the language code from the language
        // manager loaded first in this method.
        getLogger().info("MibeLix Enterprise v" + getDescription().getVersion() + " Enabled. Language: " + configManager.getLanguageManager().getCurrentLanguage().toUpperCase());
    }

    @Override
    public void onDisable() {
        // Null checks cover a disable that follows an enable that failed partway. Pipeline
        // handlers are removed first, before the database is closed and the in-memory trackers are
        // cleared.
        if (nettyPipelineGuard != null) nettyPipelineGuard.uninjectAll();
        if (databaseManager != null) databaseManager.close();
        if (rateLimiter != null) rateLimiter.clearAll();
        if (antiBotManager != null) antiBotManager.clear();
        if (threatIntelligence != null) threatIntelligence.clearAll();
        getLogger().info("MibeLix disabled.");
    }

    /**
     * Returns whatever instance onEnable last stored.
     */
    public static MibeLix getInstance() {
        return instance;
    }

    /**
     * Returns true for every name it handles, even on bad input, so Bukkit does not print the
     * descriptor's usage text for them; only an unmatched name returns false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName gives the registered command name rather than the typed label; lower-casing
        // makes the equality checks below case-insensitive.
        String name = command.getName().toLowerCase();
        LanguageManager lang = configManager.getLanguageManager();

        // 1. guard-add
        if (name.equals("guard-add")) {
            // Roster changes are console-only, so not even an OP player can add, remove or list
            // admins in-game.
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage(lang.get("only_console"));
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage("§cUsage: /guard-add <username>");
                return true;
            }
            String adminName = args[0];
            // The username check is made only when adding; removal below takes any name as given.
            if (!adminManager.isValidUsername(adminName)) {
                sender.sendMessage(lang.get("invalid_username"));
                return true;
            }
            // A false result is reported as the name already being on the roster.
            if (adminManager.addAdmin(adminName)) {
                sender.sendMessage(lang.get("admin_added").replace("{player}", adminName));
            } else {
                sender.sendMessage(lang.get("admin_already_exists").replace("{player}", adminName));
            }
            return true;
        }

        // 2. guard-remove
        if (name.equals("guard-remove")) {
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage(lang.get("only_console"));
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage("§cUsage: /guard-remove <username>");
                return true;
            }
            String adminName = args[0];
            if (adminManager.removeAdmin(adminName)) {
                sender.sendMessage(lang.get("admin_removed").replace("{player}", adminName));
            } else {
                sender.sendMessage(lang.get("admin_not_found").replace("{player}", adminName));
            }
            return true;
        }

        // 3. guard-list
        if (name.equals("guard-list")) {
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage(lang.get("only_console"));
                return true;
            }
            Set<String> admins = adminManager.getAuthorizedAdmins();
            // The {count} placeholder in the header is replaced with the roster size before the
            // names are listed one per line.
            sender.sendMessage(lang.get("admin_list_header").replace("{count}", String.valueOf(admins.size())));
            for (String admin : admins) {
                sender.sendMessage("§8» §a" + admin);
            }
            return true;
        }

        // 4. guardcode / gcode / 2fa
        if (name.equals("guardcode") || name.equals("gcode") || name.equals("tcguardcode") || name.equals("2fa")) {
            // GuardCodes are tied to a player name, so the console and command blocks are turned
            // away.
            if (!(sender instanceof Player)) {
                sender.sendMessage(lang.get("only_players"));
                return true;
            }
            Player player = (Player) sender;
            
            // Restrict access to players that are OP or registered admins
            boolean isOp = player.isOp();
            // Either flag is enough, so an OP who is not on the roster still gets through.
            boolean isAdminAuthorized = adminManager.isPlayerAdmin(player);
            
            if (!isOp && !isAdminAuthorized) {
                sender.sendMessage(lang.get("no_permission"));
                return true;
            }

            // With no arguments the player only gets a prompt: to set a code if none exists, or to
            // enter it otherwise.
            if (args.length == 0) {
                if (!guardCodeManager.hasCodeSet(player.getName())) {
                    sender.sendMessage(lang.get("guardcode_prompt_set"));
                } else {
                    sender.sendMessage(lang.get("guardcode_prompt_enter"));
                }
                return true;
            }

            // Every reset spelling is refused here, even for OPs and admins; resets run only
            // through the console commands further down.
            if (args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("sifirla") || args[0].equalsIgnoreCase("sıfırla")) {
                // Only console can reset codes
                sender.sendMessage(lang.get("only_console"));
                return true;
            }

            if (args[0].equalsIgnoreCase("set")) {
                if (args.length < 2) {
                    sender.sendMessage(lang.get("guardcode_prompt_set"));
                    return true;
                }
                // A stored code is changed only after a console reset, verified or not
                if (guardCodeManager.hasCodeSet(player.getName())) {
                    sender.sendMessage(lang.get("guardcode_already_set"));
                    return true;
                }
                String code = args[1];
                // The only rule on the code is its length: "abc" is rejected and "abcd" is
                // accepted. No upper limit or character check is applied here.
                if (code.length() < 4) {
                    sender.sendMessage("§8[§cTCG-Security§8] §cGuardCode must be at least 4 characters long.");
                    return true;
                }
                guardCodeManager.setCode(player.getName(), code);
                // Automatically verify it right after setting to unblock them immediately
                guardCodeManager.verifyCode(player, code);
                sender.sendMessage(lang.get("guardcode_set_success"));
                Compatibility.playSound(player, 1.0f, 1.5f, "LEVEL_UP", "ENTITY_PLAYER_LEVELUP");
                return true;
            }

            // Verify code input
            String code = args[0];
            if (guardCodeManager.verifyCode(player, code)) {
                sender.sendMessage(lang.get("guardcode_verify_success"));
                Compatibility.playSound(player, 1.0f, 1.4f, "ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP");
            } else {
                sender.sendMessage(lang.get("guardcode_wrong"));
                Compatibility.playSound(player, 1.0f, 0.7f, "ANVIL_USE", "BLOCK_ANVIL_USE");
            }
            return true;
        }

        // 4.5 guardcode-reset / gcode-reset / resetcode / tcguardcode-reset
        if (name.equals("guardcode-reset") || name.equals("gcode-reset") || name.equals("resetcode") || name.equals("tcguardcode-reset")) {
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage(lang.get("only_console"));
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage("§cUsage: /guardcode-reset <username>");
                return true;
            }
            String targetName = args[0];
            // A false result means the target has no stored code, which gives the fallback message
            // below.
            if (guardCodeManager.resetCode(targetName)) {
                sender.sendMessage(lang.get("guardcode_reset_success").replace("{player}", targetName));
            } else {
                sender.sendMessage("§8[§cTCG-Security§8] §cPlayer §e" + targetName + " §cdoes not have a registered GuardCode.");
            }
            return true;
        }

        // 5. mibelix / guard dashboard commands
        if (name.equals("mibelix") || name.equals("guard")) {
            // Console-only GuardCode reset
            if (args.length > 0 && (args[0].equalsIgnoreCase("resetcode") || args[0].equalsIgnoreCase("codereset") || args[0].equalsIgnoreCase("guardcode-reset"))) {
                if (!(sender instanceof ConsoleCommandSender)) {
                    sender.sendMessage(lang.get("only_console"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /guard resetcode <username>");
                    return true;
                }
                String targetName = args[1];
                if (guardCodeManager.resetCode(targetName)) {
                    sender.sendMessage(lang.get("guardcode_reset_success").replace("{player}", targetName));
                } else {
                    sender.sendMessage("§8[§cTCG-Security§8] §cPlayer §e" + targetName + " §cdoes not have a registered GuardCode.");
                }
                return true;
            }

            // Every dashboard subcommand after this point needs isAdmin to accept the sender,
            // whether that is a player or the console.
            if (!adminManager.isAdmin(sender)) {
                sender.sendMessage(lang.get("no_permission"));
                return true;
            }

            // Handle mibelix gui command
            if (args.length > 0 && args[0].equalsIgnoreCase("gui")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(lang.get("only_players"));
                    return true;
                }
                guardGui.openGui((Player) sender);
                return true;
            }

            // Handle mibelix reload command
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // Only these four reloads run; modules are not rebuilt, so a setting a module
                // reads only in its constructor is not picked up again until the plugin is enabled
                // again.
                configManager.load();
                adminManager.load();
                antiBotManager.updatePattern();
                if (forceOPGuard != null) forceOPGuard.loadWhitelist();
                sender.sendMessage(lang.get("config_reloaded"));
                return true;
            }

            // Handle mibelix history command
            if (args.length > 1 && (args[0].equalsIgnoreCase("history") || args[0].equalsIgnoreCase("gecmis"))) {
                String targetName = args[1];
                sender.sendMessage("§8[§eTCG-Security§8] §eSearching history for " + targetName + "...");
                // The lookup runs on a scheduler worker thread, and the replies are sent from that
                // thread once the query returns.
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    // At most 8 entries are requested for the target.
                    List<DatabaseManager.LogEntry> entries = databaseManager.queryPlayerHistory(targetName, 8);
                    if (entries.isEmpty()) {
                        sender.sendMessage("§8[§aTCG-Security§8] §aNo security violations recorded for " + targetName + ".");
                        return;
                    }
                    sender.sendMessage("§8§m----------------------------------------------------");
                    sender.sendMessage("§8[§c§lTCG-Security§8] §e" + targetName + " Violation History (" + entries.size() + "):");
                    for (DatabaseManager.LogEntry entry : entries) {
                        sender.sendMessage("§8» §7[" + entry.formattedTime + "] §c" + entry.threatType + " §8| §f" + entry.details);
                    }
                    sender.sendMessage("§8§m----------------------------------------------------");
                });
                return true;
            }

            // Handle mibelix logs command
            if (args.length > 0 && (args[0].equalsIgnoreCase("logs") || args[0].equalsIgnoreCase("loglar"))) {
                // Defaults to 8 and is capped at 30: "/guard logs 50" lists 30, "/guard logs 12"
                // lists 12, and "/guard logs abc" keeps 8 because the parse error is swallowed.
                int limit = 8;
                if (args.length > 1) {
                    try { limit = Math.min(30, Integer.parseInt(args[1])); } catch (Exception ignored) {}
                }
                // Copied into a variable that is never reassigned, because the lambda below can
                // only capture effectively final locals.
                int finalLimit = limit;
                sender.sendMessage("§8[§eTCG-Security§8] §eListing last " + finalLimit + " logs...");
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    List<DatabaseManager.LogEntry> entries = databaseManager.queryRecentLogs(finalLimit);
                    if (entries.isEmpty()) {
                        sender.sendMessage("§8[§aTCG-Security§8] §aNo security logs recorded yet.");
                        return;
                    }
                    sender.sendMessage("§8§m----------------------------------------------------");
                    sender.sendMessage("§8[§6§lTCG-Security§8] §eRecent Security Incidents:");
                    for (DatabaseManager.LogEntry entry : entries) {
                        sender.sendMessage("§8» §7[" + entry.formattedTime + "] §e" + entry.playerName
                                + " §8- §c" + entry.threatType + " §8(§7" + entry.details + "§8)");
                    }
                    sender.sendMessage("§8§m----------------------------------------------------");
                });
                return true;
            }

            // Handle mibelix stats command
            if (args.length > 0 && args[0].equalsIgnoreCase("stats")) {
                sender.sendMessage("§8§m----------------------------------------------------");
                sender.sendMessage("§8[§6§lTCG-Security§8] §eSecurity Statistics");
                // Each counter is read from StatsManager when the command runs; none is cached
                // here.
                sender.sendMessage("§8» §fBlocked Crashes: §c" + statsManager.getBlockedCrashes());
                sender.sendMessage("§8» §fBlocked Bots: §c" + statsManager.getBlockedBots());
                sender.sendMessage("§8» §fPacket Floods: §c" + statsManager.getBlockedPacketFloods());
                sender.sendMessage("§8» §fIllegal NBT: §c" + statsManager.getBlockedNbtExploits());
                sender.sendMessage("§8» §fRedstone Lags: §c" + statsManager.getBlockedRedstoneLags());
                // Attack mode is read live from ThreatIntelligence.
                sender.sendMessage("§8» §fAttack Mode: " + (threatIntelligence.isUnderAttack() ? "§c🚨 ACTIVE" : "§a🟢 Normal"));
                sender.sendMessage("§8» §fTotal Blocked: §e" + statsManager.getTotalBlocked());
                sender.sendMessage("§8§m----------------------------------------------------");
                return true;
            }

            // Default Dashboard
            sender.sendMessage("§8§m----------------------------------------------------");
            sender.sendMessage("§8[§6§lTCG-Security§8] §eMibeLix Enterprise Dashboard");
            // The shown version is "1." followed by whatever Compatibility.getServerVersion
            // returns.
            sender.sendMessage("§8» §fVersion: §a1." + Compatibility.getServerVersion() + " §7(Universal)");
            sender.sendMessage("§8» §fLanguage: §e" + lang.getCurrentLanguage().toUpperCase());
            sender.sendMessage("§8» §fMax Packets/s: §e" + configManager.getMaxPacketsPerSecond());
            sender.sendMessage("§8» §fAnti-Bot: " + (configManager.isAntiBotEnabled() ? "§aActive" : "§cDisabled"));
            // Read straight from the plugin config with a default of true, not through
            // ConfigManager like the lines around it.
            sender.sendMessage("§8» §fForce-OP Guard: " + (getConfig().getBoolean("force-op-protection.enabled", true) ? "§aActive" : "§cDisabled"));
            sender.sendMessage("§8» §fAttack Mode: " + (threatIntelligence.isUnderAttack() ? "§c🚨 ACTIVE" : "§aNormal"));
            sender.sendMessage("§8» §fTotal Blocked: §c" + statsManager.getTotalBlocked());
            sender.sendMessage("§8» §e/guard gui §8| §e/guard reload §8| §e/guard stats");
            sender.sendMessage("§8§m----------------------------------------------------");
            return true;
        }

        // Reached only for a name none of the branches above matched; Bukkit then sends the
        // command's usage message.
        return false;
    }

    /**
     * Kicks a player and optionally notifies the network proxy.
     */
    public void kickPlayer(Player player, String message) {
        // Does nothing for a null or offline player.
        if (player != null && player.isOnline()) {
            // The proxy kick is sent right away, while the local kick is scheduled on the main
            // thread through runTask, so this method can be called from async code.
            if (proxyBridge != null && getConfig().getBoolean("proxy-bridge.kick-from-network", true)) {
                proxyBridge.kickFromNetwork(player.getName(), message);
            }
            Bukkit.getScheduler().runTask(this, () -> player.kickPlayer(message));
        }
    }

    /**
     * Sends an alert to all online admins and logs it to the console.
     */
    public void alertAdmins(String message) {
        // The tagged message goes to players and the console; the proxy gets the untagged text.
        String finalMsg = "§8[§cTCG-Security§8] §7" + message;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only the roster check through isPlayerAdmin is used here, so an OP who is not on the
            // roster gets no in-game alert.
            if (adminManager.isPlayerAdmin(p)) {
                p.sendMessage(finalMsg);
            }
        }
        // Color codes are stripped so that the console log shows plain text.
        getLogger().info(ChatColor.stripColor(finalMsg));
        if (proxyBridge != null && getConfig().getBoolean("proxy-bridge.broadcast-staff-alerts", true)) {
            // Network broadcast is on unless proxy-bridge.broadcast-staff-alerts is set to false,
            // and it sends the raw message without the prefix.
            proxyBridge.broadcastNetworkAlert(ChatColor.stripColor(message));
        }
    }

    // Getters
    public ConfigManager getConfigManager() { return configManager; }
    /**
     * Plain accessors for the references set in onEnable; before enable, or for a step that
     * failed, they return null.
     */
    public AdminManager getAdminManager() { return adminManager; }
    public RateLimiter getRateLimiter() { return rateLimiter; }
    public NbtValidator getNbtValidator() { return nbtValidator; }
    public AntiBotManager getAntiBotManager() { return antiBotManager; }
    public ThreatIntelligence getThreatIntelligence() { return threatIntelligence; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public ProxyBridge getProxyBridge() { return proxyBridge; }
    public ForceOPGuard getForceOPGuard() { return forceOPGuard; }
    public HoneypotGuard getHoneypotGuard() { return honeypotGuard; }
    public SmartLagGuard getSmartLagGuard() { return smartLagGuard; }
    public StatsManager getStatsManager() { return statsManager; }
    public DiscordWebhook getDiscordWebhook() { return discordWebhook; }
    public PatcherGuard getPatcherGuard() { return patcherGuard; }
    public NettyPipelineGuard getNettyPipelineGuard() { return nettyPipelineGuard; }
    public ClickAnalysisGuard getClickAnalysisGuard() { return clickAnalysisGuard; }
    public FastInteractGuard getFastInteractGuard() { return fastInteractGuard; }
    public AuthSecurityGuard getAuthSecurityGuard() { return authSecurityGuard; }
    public GuardCodeManager getGuardCodeManager() { return guardCodeManager; }
}
