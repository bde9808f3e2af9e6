/*
 * Stand-in for the server API's event for a piston retracting.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {
    public BlockPistonRetractEvent(Block block) { super(block); }
}
