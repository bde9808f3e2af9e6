/*
 * Static helpers that turn ampersand colour codes into Bukkit chat colours or strip colours,
 * treating null input as empty.
 */
package net.mibelix.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class ColorUtil {

    public static String colorize(String text) {
        if (text == null)
            return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Builds a new list and leaves the input untouched; null elements become empty strings.
     */
    public static List<String> colorize(List<String> list) {
        if (list == null)
            return new ArrayList<String>();
        List<String> result = new ArrayList<String>();
        for (String s : list) {
            result.add(colorize(s));
        }
        return result;
    }

    public static String stripColor(String text) {
        if (text == null)
            return "";
        return ChatColor.stripColor(text);
    }
}
