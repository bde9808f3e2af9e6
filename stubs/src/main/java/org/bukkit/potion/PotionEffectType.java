/*
 * Stand-in for the server API's potion effect types: the one the plug-in asks about.
 */
package org.bukkit.potion;

public class PotionEffectType {
    public static final PotionEffectType FAST_DIGGING = new PotionEffectType();
}
