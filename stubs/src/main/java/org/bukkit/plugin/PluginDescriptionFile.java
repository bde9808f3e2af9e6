/*
 * Stand-in for the server API's plugin.yml reader: name, version, main class and the commands
 * with their aliases.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> map = new Yaml().load(in);
        // Missing keys give the text "null" here; the real reader throws
        // InvalidDescriptionException.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        Object cmds = map.get("commands");
        if (cmds instanceof Map) {
            ((Map<String, Object>) cmds).forEach((cmd, body) -> {
                List<String> aliases = new ArrayList<>();
                Object a = body instanceof Map ? ((Map<String, Object>) body).get("aliases") : null;
                if (a instanceof List) ((List<Object>) a).forEach(x -> aliases.add(String.valueOf(x)));
                else if (a != null) aliases.add(String.valueOf(a));
                commands.put(cmd, aliases);
            });
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    /**
     * Gives alias lists, where the real method gives each command's attribute map.
     */
    public Map<String, List<String>> getCommands() { return commands; }
}
