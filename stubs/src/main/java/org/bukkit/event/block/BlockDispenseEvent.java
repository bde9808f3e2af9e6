/*
 * Stand-in for the server API's event for a dispenser firing.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    public BlockDispenseEvent(Block block) { super(block); }
}
