/*
 * Wraps Bukkit calls whose form differs between server versions, so one build can run on old and
 * new servers. A static block reads the Bukkit version string once into a minor number, and
 * isLegacy and getItemInHand read that number. Each helper tries the newer form first, often
 * through reflection, swallows any failure, then falls back to an older call or a fixed default,
 * so callers rarely see an exception.
 */
package net.mibelix.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Compatibility {
    
    /**
     * Minor version number parsed once at class load, e.g. 16 for a 1.16 server.
     */
    private static final int SERVER_VERSION;
    
    static {
        // Stays 8 when the version does not start with "1." or getBukkitVersion throws, so an
        // unknown server is treated as legacy.
        int version = 8;
        try {
            // The number after "1.", e.g. 16 for "1.16.5-R0.1-SNAPSHOT" and 21 for
            // "1.21.10-R0.1-SNAPSHOT".
            Matcher m = Pattern.compile("^1\\.(\\d+)").matcher(Bukkit.getBukkitVersion());
            if (m.find()) version = Integer.parseInt(m.group(1));
        } catch (Exception ignored) {}
        // Assigned after the try so the final field is set on every path, including the exception
        // path.
        SERVER_VERSION = version;
    }

    public static int getServerVersion() {
        return SERVER_VERSION;
    }

    /**
     * Versions below 13 count as legacy; getItemInHand uses this to pick its call.
     */
    public static boolean isLegacy() {
        return SERVER_VERSION < 13;
    }

    /**
     * Returns the first name that matchMaterial resolves, skipping names it rejects or throws on,
     * and STONE when none resolve, so the result is never null.
     */
    public static Material getMaterial(String... names) {
        for (String name : names) {
            try {
                Material mat = Material.matchMaterial(name);
                if (mat != null) return mat;
            } catch (Exception ignored) {}
        }
        return Material.STONE;
    }

    /**
     * Each name is tried with Sound.valueOf, which throws for unknown names; the first valid one
     * plays at the player's location and ends the loop, and if none is valid nothing plays.
     */
    public static void playSound(Player player, float volume, float pitch, String... names) {
        if (player == null) return;
        
        for (String name : names) {
            try {
                Sound sound = Sound.valueOf(name);
                player.playSound(player.getLocation(), sound, volume, pitch);
                return;
            } catch (Exception ignored) {}
        }
    }

    /**
     * Looks up getLocale on the Player by reflection, then on the spigot() object, and returns
     * "en_US" for a null player or when both lookups fail.
     */
    public static String getPlayerLocale(Player player) {
        if (player == null) return "en_US";
        
        try {
            Method method = player.getClass().getMethod("getLocale");
            Object result = method.invoke(player);
            if (result != null) return result.toString();
        } catch (Exception ignored) {}

        try {
            Object spigot = player.spigot();
            Method method = spigot.getClass().getMethod("getLocale");
            Object result = method.invoke(spigot);
            // A null result from the second lookup returns the default here rather than falling
            // through.
            return result != null ? result.toString() : "en_US";
        } catch (Exception ignored) {}

        return "en_US";
    }

    /**
     * On non-legacy servers it calls getItemInMainHand by reflection; if that fails, or on legacy
     * servers, it uses the deprecated getItemInHand, and returns null when both fail.
     */
    @SuppressWarnings("deprecation")
    public static ItemStack getItemInHand(Player player) {
        if (player == null) return null;
        
        try {
            if (!isLegacy()) {
                Method method = player.getInventory().getClass().getMethod("getItemInMainHand");
                return (ItemStack) method.invoke(player.getInventory());
            }
        } catch (Exception ignored) {}
        
        try {
            return player.getItemInHand();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the recentTps field from the object returned by the server's getServer method, then
     * falls back to Bukkit.spigot().getTPS(), and finally to three values of 20.0; the inner catch
     * takes any Throwable, so linkage errors also fall back.
     */
    public static double[] getTPS() {
        try {
            Method getServer = Bukkit.getServer().getClass().getMethod("getServer");
            Object minecraftServer = getServer.invoke(Bukkit.getServer());
            Field tpsField = minecraftServer.getClass().getField("recentTps");
            return (double[]) tpsField.get(minecraftServer);
        } catch (Exception ignored) {
            try {
                return Bukkit.spigot().getTPS();
            } catch (Throwable ignored2) {
                return new double[]{20.0, 20.0, 20.0};
            }
        }
    }
}
