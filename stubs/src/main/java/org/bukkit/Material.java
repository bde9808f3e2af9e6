/*
 * Stand-in for the server API's materials: current names only, enough for the plug-in's checks
 * and for the items and blocks the stand-in's console lines create.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, BARRIER, COMMAND_BLOCK, CHAIN_COMMAND_BLOCK, STRUCTURE_BLOCK,
    JIGSAW, DEBUG_STICK, LIGHT, CHEST, TRAPPED_CHEST, FURNACE, BLAST_FURNACE, HOPPER, DISPENSER, DROPPER,
    ANVIL, BEACON, SHULKER_BOX, WHEAT, CARROTS, POTATOES, FARMLAND, RED_BED, WHITE_BED, REDSTONE,
    REDSTONE_WIRE, REDSTONE_BLOCK, REDSTONE_TORCH, TORCH, OAK_TRAPDOOR, IRON_TRAPDOOR, PISTON, NETHER_PORTAL,
    END_PORTAL, END_GATEWAY, OBSIDIAN, WATER_BUCKET, LAVA_BUCKET, BOOK, WRITABLE_BOOK, WRITTEN_BOOK,
    DIAMOND_SWORD, DIAMOND_PICKAXE, OAK_SAPLING, BROWN_MUSHROOM, OAK_SIGN, LEVER, STONE_BUTTON, SUGAR_CANE,
    TNT, NETHER_STAR, PAPER, EMERALD, BOW, ARROW, FIREWORK_ROCKET, GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE;

    /** Accepts any case, spaces for underscores and a minecraft: prefix; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
