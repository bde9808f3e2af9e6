/*
 * Stand-in for the server API's YAML configuration, on SnakeYAML: block style, two spaces a level.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    public void loadFromString(String text) {
        values.clear();
        Object root = new Yaml().load(text);
        if (root instanceof Map) ((Map<?, ?>) root).forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** A file that is missing or no valid YAML gives an empty configuration, with a warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Bukkit.getServer().print("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
