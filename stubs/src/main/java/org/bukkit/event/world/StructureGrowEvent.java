/*
 * Stand-in for the server API's growth event: the blocks a tree or mushroom would become.
 */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class StructureGrowEvent extends Event implements Cancellable {
    private final World world;
    private final List<BlockState> blocks;

    public StructureGrowEvent(World world, List<BlockState> blocks) {
        this.world = world;
        this.blocks = blocks;
    }

    public World getWorld() { return world; }
    public List<BlockState> getBlocks() { return blocks; }
}
