/*
 * Keeps the set of player names treated as admins and stores it as a list in admins.yml in the
 * plugin data folder. Names are checked against a 3 to 16 character pattern and stored in
 * lowercase, so lookups ignore case. load replaces the in-memory set from disk, while addAdmin and
 * removeAdmin write the whole set back only when it changes. The console always counts as admin,
 * and the set is backed by a concurrent map so checks can run while it is being changed.
 */
package net.mibelix.modules;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.mibelix.MibeLix;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AdminManager {
    private final MibeLix plugin;
    /**
     * Holds only lowercase names that passed isValidUsername.
     */
    private final Set<String> authorizedAdmins = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final File adminFile;

    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");

    public AdminManager(MibeLix plugin) {
        this.plugin = plugin;
        this.adminFile = new File(plugin.getDataFolder(), "admins.yml");
    }

    /**
     * Clearing first means names dropped from the file vanish on reload; a missing file is created
     * with an empty list. Null or invalid entries are skipped without notice, and a read error is
     * only logged, keeping any names added before it.
     */
    public void load() {
        authorizedAdmins.clear();
        if (!adminFile.exists()) {
            save();
            return;
        }
        try {
            FileConfiguration config = YamlConfiguration.loadConfiguration(adminFile);
            List<String> list = config.getStringList("authorized-admins");
            if (list != null) {
                for (String name : list) {
                    if (name != null && isValidUsername(name)) {
                        // Lowercasing makes "Steve" and "steve" one entry.
                        authorizedAdmins.add(name.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error loading admins.yml: " + e.getMessage());
        }
    }

    /**
     * Overwrites the file with the whole set, in set iteration order; a failed write is only
     * logged, so the in-memory change stays even though it was not stored.
     */
    public void save() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            FileConfiguration config = new YamlConfiguration();
            config.set("authorized-admins", new ArrayList<>(authorizedAdmins));
            config.save(adminFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Error saving admins.yml: " + e.getMessage());
        }
    }

    public boolean isAdmin(CommandSender sender) {
        if (sender == null) return false;
        // Console is always admin; a sender that is neither console nor player is never admin.
        if (sender instanceof ConsoleCommandSender) return true;
        if (sender instanceof Player) {
            return isPlayerAdmin((Player) sender);
        }
        return false;
    }

    public boolean isPlayerAdmin(Player player) {
        if (player == null) return false;
        String name = player.getName();
        return authorizedAdmins.contains(name.toLowerCase());
    }

    /**
     * Returns false for an invalid name or one already present, and saves only when the set
     * actually grew.
     */
    public boolean addAdmin(String name) {
        if (!isValidUsername(name)) return false;
        boolean added = authorizedAdmins.add(name.toLowerCase());
        if (added) save();
        return added;
    }

    /**
     * Removal skips the pattern check: any non-null name is lowercased and removed if present.
     */
    public boolean removeAdmin(String name) {
        if (name == null) return false;
        boolean removed = authorizedAdmins.remove(name.toLowerCase());
        if (removed) save();
        return removed;
    }

    /**
     * Read-only view that reflects later changes to the set.
     */
    public Set<String> getAuthorizedAdmins() {
        return Collections.unmodifiableSet(authorizedAdmins);
    }

    public boolean isValidUsername(String name) {
        if (name == null || name.length() < 3 || name.length() > 16) return false;
        // Pattern allows letters, digits and underscore only, 3 to 16 of them.
        return USERNAME_PATTERN.matcher(name).matches();
    }
}
