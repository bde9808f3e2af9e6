/*
 * Stand-in for the server API's legacy dispenser data: which way it faces.
 */
package org.bukkit.material;

import org.bukkit.block.BlockFace;

public class Dispenser extends MaterialData {
    private final BlockFace facing;

    public Dispenser(BlockFace facing) {
        this.facing = facing;
    }

    public BlockFace getFacing() { return facing; }
}
