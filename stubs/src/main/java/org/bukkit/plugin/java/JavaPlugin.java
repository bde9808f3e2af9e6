/*
 * Stand-in for the server API's Java plugin base: config.yml in the data folder, and the commands
 * plugin.yml declares (null for any other name).
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin extends Plugin {
    private FileConfiguration config;
    private final Map<String, Command> commands = new HashMap<>();

    @Override
    public void init(PluginDescriptionFile description, File dataFolder) {
        super.init(description, dataFolder);
        description.getCommands().forEach((name, aliases) -> commands.put(name, new Command(name, aliases)));
    }

    /**
     * Exact name only; the real one lower-cases it and also finds aliases.
     */
    public Command getCommand(String name) { return commands.get(name); }
    public Map<String, Command> getCommands() { return commands; }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File file = new File(getDataFolder(), "config.yml");
        // Takes no defaults from the jar's config.yml, unlike the real method.
        config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
