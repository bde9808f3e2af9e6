/*
 * Static check that returns true only when the admin manager lists the player, and false when the
 * player, plugin instance or manager is null.
 */
package net.mibelix.modules;

import net.mibelix.MibeLix;

import org.bukkit.entity.Player;

public class BypassManager {

    public static boolean isBypassed(Player player) {
        if (player == null) return false;
        MibeLix plugin = MibeLix.getInstance();
        if (plugin != null && plugin.getAdminManager() != null) {
            return plugin.getAdminManager().isPlayerAdmin(player);
        }
        return false;
    }
}
