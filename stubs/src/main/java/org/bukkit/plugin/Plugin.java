/*
 * Stand-in for the server API's plugin: its description, data folder and logger, which prints
 * [Name] text through the server. The stand-in server sets these up with init before enabling.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;

public class Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;

    public void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        String name = description.getName();
        this.logger = Logger.getLogger("standin.plugin." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                // A throwable prints only as its toString, without the stack trace the server's
                // log would show.
                String text = r.getMessage() + (r.getThrown() != null ? " " + r.getThrown() : "");
                Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(text));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public String getName() { return description.getName(); }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public Server getServer() { return Bukkit.getServer(); }
    public void onEnable() {}
    public void onDisable() {}
}
