/*
 * Stand-in for the server API's event for a piston extending.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPistonExtendEvent extends BlockEvent implements Cancellable {
    public BlockPistonExtendEvent(Block block) { super(block); }
}
