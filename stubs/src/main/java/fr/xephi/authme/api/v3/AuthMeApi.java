/*
 * Stand-in for AuthMe, plugin and API in one: registered as plugin AuthMe only when the stand-in
 * server starts with --authme. Its /login and /register commands authenticate a player who runs
 * either with an argument; the API answers whether a player has.
 */
package fr.xephi.authme.api.v3;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class AuthMeApi extends JavaPlugin implements CommandExecutor {
    private static AuthMeApi instance;
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();

    public static PluginDescriptionFile description() {
        PluginDescriptionFile d = new PluginDescriptionFile("AuthMe", "5.6.0", AuthMeApi.class.getName());
        d.getCommands().put("login", List.of("l"));
        d.getCommands().put("register", List.of("reg"));
        return d;
    }

    public static AuthMeApi getInstance() { return instance; }

    public boolean isAuthenticated(Player player) { return authenticated.contains(player.getUniqueId()); }

    @Override
    public void onEnable() {
        instance = this;
        getCommand("login").setExecutor(this);
        getCommand("register").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player) || args.length == 0) return false;
        authenticated.add(((Player) sender).getUniqueId());
        sender.sendMessage(command.getName().equals("login") ? "Successful login." : "Successfully registered.");
        return true;
    }
}
