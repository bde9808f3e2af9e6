/*
 * Stand-in for the server API's item stack: a material, an amount, its meta (made on first use,
 * of the kind the material carries), its enchantments and NBT tag. The legacy damage value the
 * plug-in passes is not kept.
 */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private Material type;
    private final int amount;
    private ItemMeta meta;
    private final Map<String, Integer> enchantments = new HashMap<>();
    private final Map<String, Object> tag = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1, (short) 0); }
    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public Map<String, Integer> getEnchantments() { return enchantments; }
    /** The item's NBT tag as plain nested maps, lists and values. */
    public Map<String, Object> getTag() { return tag; }
    public boolean hasItemMeta() { return meta != null; }
    public void setItemMeta(ItemMeta meta) { this.meta = meta; }

    public ItemMeta getItemMeta() {
        if (meta == null) {
            String n = type.name();
            meta = n.endsWith("_BOOK") ? new BookMeta() : type == Material.FIREWORK_ROCKET ? new FireworkMeta()
                    : n.endsWith("SHULKER_BOX") ? new BlockStateMeta() : new ItemMeta();
        }
        return meta;
    }
}
