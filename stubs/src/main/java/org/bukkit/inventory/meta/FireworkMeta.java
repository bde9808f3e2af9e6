/*
 * Stand-in for the server API's firework meta: its power and effects.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta {
    private int power = 1;
    private final List<FireworkEffect> effects = new ArrayList<>();

    public int getPower() { return power; }
    public void setPower(int power) { this.power = power; }
    public int getEffectsSize() { return effects.size(); }
    public List<FireworkEffect> getEffects() { return effects; }
}
