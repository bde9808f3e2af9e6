/*
 * Stand-in for the server API's block state: a snapshot of a block's type, location and data
 * (a dispenser's data knows its facing).
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.material.Dispenser;
import org.bukkit.material.MaterialData;

public class BlockState {
    private final Location location;
    private final Material type;
    private final BlockFace facing;

    public BlockState(Block block) {
        this.location = block.getLocation();
        this.type = block.getType();
        this.facing = block.getWorld().getFacing(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Location getLocation() { return location.clone(); }
    public Material getType() { return type; }

    public MaterialData getData() {
        return type == Material.DISPENSER ? new Dispenser(facing) : new MaterialData();
    }
}
